/*
 * Runs the game's front end as one state machine: each integer state is a screen with a run method
 * that update calls once per frame. On the first frame after a change (stateEntered) the run
 * method builds its screen through the build helpers, sets how many entries the direction keys
 * cycle through, and then waits for actionPressed. handleKey and dispatchKey set that flag, move
 * selectedIndex and act at once on the back code. setState pushes the previous state and selection
 * on a fixed stack, and popState restores them. paint draws the screen tree plus sprites for some
 * states. The constructor enters state 0, whose initGame loads saved data and then enters
 * startState.
 */
package unnamed;

import AlbeVio.Application;
import AlbeVio.AlbeVio_2;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Every screen of the front end is one state number here; the public methods feed input, advance
 * the current state and draw it, sharing the fields below between calls.
 */
public final class LayoutTable implements InputHandler, GameConstants {

    /**
     * Filled by loadResources from resource 96, in declaration order; cellX and cellY give the
     * top-left of each of the 25 level cells (index 0..24), and the cursor sits at that point plus
     * (4, 3).
     */
    public static int[] cellX;
    public static int[] cellY;
    public static int[] cellWidths;
    public static int[] cellHeights;
    /**
     * Positions of the five bubbles on the board screen (state 8); paint and placeItemSlot index
     * them 0..4.
     */
    public static int[] slotX;
    public static int[] slotY;
    /**
     * Where Unit draws its six slots around its position, indexed by slot; read from resource 96
     * after the bubble positions.
     */
    public static int[] offsetX;
    public static int[] offsetY;

    /**
     * True while the pause screen (state 26) is up; pause() checks it so a second call does not
     * enter state 26 again and push it.
     */
    private boolean paused = false;

    /**
     * Current screen; update and dispatchKey switch on it. 0 runs initGame, 1 the intro, 2 the
     * main menu. States below 2 are never pushed onto stateStack.
     */
    private int state = 0;
    /**
     * State entered once initGame has finished; set by the constructor and by restartAt.
     */
    private int startState = 1;

    /**
     * Set by setState and popState; each run method sees it true on its first frame, builds its
     * screen and clears it.
     */
    private boolean stateEntered = true;
    /**
     * Set when the text crawl (state 25) completes; runGameStart sends play to state 25 until
     * then.
     */
    private boolean crawlShown = false;

    /**
     * Thirteen slots of {state, selectedIndex}. setState pushes while stackDepth is below 13,
     * popState reads slot stackDepth - 1. clearStateStack writes -1 into every slot.
     */
    private int[][] stateStack = {{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}};
    private int stackDepth = 0;
    /**
     * State that resumeState enters once a name is confirmed; both callers that enter name entry
     * set it to 5 first.
     */
    private int returnState = 2;

    /**
     * Text ids picked by GameState.getEnergy(), so the rank must lie in 0..9 wherever these are
     * indexed.
     */
    private static final int[] rankGlyphs = {80, 81, 82, 83, 84, 85, 86, 87, 88, 89};
    /**
     * Milliseconds each intro splash stays up; added to AlbeVio_2.mTime to set stateDeadline.
     */
    private short stateDuration = 2000;
    private long stateDeadline = 0L;

    /**
     * Step inside the intro, 0 to 6; paint also uses it to keep a white background until phase 3.
     */
    private int phase = 0;

    /**
     * Answer to the intro's two-choice question; handed to GameState.setSoundEnabled when the
     * intro ends.
     */
    private boolean soundWanted = false;

    /**
     * Content column made by buildLayout (or the crawl panel); builders append their rows to it
     * after buildLayout returns.
     */
    private Screen mainGroup = null;

    /**
     * Background grid made on demand by ensureTileGrid and drawn first in paint; clearScreen drops
     * it, so the next builder creates a fresh one.
     */
    private TileGrid tileGrid = null;

    /**
     * Row labels of the two-entry menus; buildButtons makes one row and one marker per entry.
     */
    private static final int[] modeGlyphs = {52, 53};
    private static final int[] continueGlyphs = {54, 55};
    /**
     * Hint text ids for the seven main-menu entries, indexed by selectedIndex; columnCount 7 in
     * runMainMenu matches its length.
     */
    private static final int[] menuGlyphs = {56, 58, 59, 57, 61, 60, 62};
    /**
     * Row labels of the pause menu, in selectedIndex order 0..3.
     */
    private static final int[] buttonGlyphs = {69, 61, 63, 62};
    /**
     * Row labels of the settings screen (state 7), entries 0, 1 and 2.
     */
    private static final int[] settingsGlyphs = {66, 63, 65};
    /**
     * Selection markers of the current menu, one per row; updateSelection unmarks
     * buttons[previousIndex] and marks buttons[selectedIndex], so every row that navigation can
     * reach needs one. clearScreen empties all five.
     */
    private static Screen[] buttons = {null, null, null, null, null};
    /**
     * Labels kept so they can be changed in place: updateSelection rewrites hintText, toggleSound
     * soundLabel, nextLanguage languageLabel.
     */
    private static Screen hintText = null;
    private static Screen soundLabel = null;
    private static Screen languageLabel = null;
    /**
     * Scroll panel of the info and text pages; scrollPage moves it.
     */
    private static Screen pagePanel = null;

    /**
     * How many entries UP/DOWN (rowCount) or LEFT/RIGHT (columnCount) cycle through; zero turns
     * that axis off. setState and popState reset both, and each run method sets them when it
     * builds.
     */
    private static int rowCount = 0;
    private static int columnCount = 0;
    /**
     * Highlighted entry. previousIndex holds the entry before the last move so updateSelection can
     * unmark it.
     */
    private static int selectedIndex = 0;
    private static int previousIndex = 0;

    /**
     * Set by the confirm codes in dispatchKey and consumed by the current run method. handleKey
     * clears it on every press, so another key press before the next update drops it.
     */
    private static boolean actionPressed = false;
    /**
     * -1 after UP, 1 after DOWN, 0 otherwise; the info and text pages scroll by it on the next
     * update.
     */
    private static int scrollDirection = 0;

    /**
     * Units drawn over the board's bubbles in state 8. buildTrophyBoard creates slot n once bit 1
     * << n of GameState.getFlags() is set, bit 1 for slot 0 up to bit 16 for slot 4.
     */
    public static Unit slotBadge0 = null;
    public static Unit slotBadge1 = null;
    public static Unit slotBadge2 = null;
    public static Unit slotBadge3 = null;
    public static Unit slotBadge4 = null;

    /**
     * Text field of state 21; dispatchKey forwards keys to it while that state is active.
     */
    private Screen nameInput = null;

    /**
     * One sprite per level cell, 25 in all, filled by buildCellGrid and drawn in state 16 once
     * cellsReady is true.
     */
    private Sprite[] cellSprites = new Sprite[25];

    /**
     * Marker on the selected level cell; created when the intro ends, before any screen that moves
     * it.
     */
    public static Sprite cursor = null;

    public Sprite[] layerSprites = null;
    public Sprite[] overlaySprites = null;

    /**
     * False until buildCellGrid has filled cellSprites; paint returns early in state 16 while it
     * is false.
     */
    private boolean cellsReady = false;

    public Sprite tileSprite = null;
    /**
     * Both are created once by buildTrophyBoard and kept through clearScreen, unlike the screen
     * tree.
     */
    public Sprite bubbleSprite = null;
    public Sprite badgeSprite = null;

    /**
     * Level cell under the cursor, 0..24; RIGHT stops at GameState.getUnlockedLevel() and at 24.
     */
    private int selectedCell = 0;

    /**
     * Layout of each set: [0] is the flag id given to GameState.isUnlocked and setUnlocked, [1]
     * the unlocked-level count that selects the set, then pairs whose second value is a text id
     * shown by scrollBy. This set has 7 pairs, the other three one pair each.
     */
    private static final int[] storyAt0 = {0, 0, 0, 93, 0, 94, 0, 95, 1, 96, 0, 97, 1, 98, -1, 99};
    private static final int[] storyAt8 = {1, 8, 1, 100};
    private static final int[] storyAt16 = {2, 16, 1, 101};
    private static final int[] storyAt25 = {3, 25, 2, 102};

    private boolean delayDone = false;

    /**
     * Set picked by selectStory; scrollBy reads it, so it must be non-null whenever state 22
     * runs.
     */
    private int[] storyPages = storyAt0;

    /**
     * Page of storyPages shown in state 22; going below 0 pops back, going past the last pair sets
     * the flag and enters exitState.
     */
    private int scrollOffset = 0;
    /**
     * State entered after the last page of state 22.
     */
    private int exitState = 0;

    /**
     * In the intro, the loading steps done so far; in the text crawl, the frame count that sets
     * how many characters show.
     */
    private int loadedCount = 0;
    /**
     * Step count from SoundLoader.countPreload(menuPreload); the intro's progress is
     * loadedCount * 100 / totalCount.
     */
    private int totalCount = 0;
    /**
     * Fill box of the loading bar, resized by updateLoadingBar.
     */
    private Screen loadingBar = null;
    /**
     * Makes each intro splash build once: phase 1 builds while it is 0, phase 2 while it is 1.
     */
    private int loadPhase = 0;
    /**
     * Padding base set to 25 by initGame; builders use fractions of it, e.g. 25 / 4 = 6, 25 / 5 =
     * 5, 25 / 6 = 4 in integer division.
     */
    private int layoutUnit = 0;

    /**
     * Id lists ending in -1, handed to SoundLoader.preloadNext and countPreload; the intro
     * steps through menuPreload and the text crawl waits on playPreload.
     */
    public static byte[] playPreload = {0, 47, 21, 22, 23, 49, 48, 32, 45, 31, 30, 55, 50, 56, 57, 25, 29, 56, 57, 25, 33, 58, 59, 46, 20, 44, 43, 19, 18, 83, 88, 86, 84, 87, 85, 24, -1};

    public static byte[] menuPreload = {0, 77, 60, 63, 28, 40, 42, 39, 35, 34, 38, 70, 75, 27, 26, 76, 68, 24, 62, 61, 41, 69, 37, 36, 78, 79, 80, 83, 88, 84, 86, 85, 87, -1};

    /**
     * setState(0) runs while state is still 0, so nothing is pushed; the first update then runs
     * initGame, which moves on to startState.
     */
    public LayoutTable(int startState) {
        setState(0);
        this.startState = startState;
    }

    /**
     * Like the constructor but on a live instance; from a state of 2 or more, setState(0) pushes
     * that state first unless it is 16, 20 or 21.
     */
    public final void restartAt(int startState) {
        setState(0);
        this.startState = startState;
    }

    public final int passThrough(int keyCode) {
        return keyCode;
    }

    /**
     * Only presses are acted on. Outside name entry a nonzero dx or dy replaces keyCode with the
     * matching direction code, dx taking precedence over dy.
     */
    public final void handleKey(int keyCode, boolean pressed, int dx, int dy) {

        // Cleared on every call, so a scroll lasts while its key is held; a pending confirm is
        // cleared by the next press only, so its own release does not drop it before update.
        scrollDirection = 0;

        if (pressed) {
            actionPressed = false;
            // outside name entry, directions are mapped to the navigation key codes
            if (state != 21) {
                if (dx == -1) {
                    keyCode = 256;
                } else if (dx == 1) {
                    keyCode = 1024;
                } else if (dy == -1) {
                    keyCode = 64;
                } else if (dy == 1) {
                    keyCode = 4096;
                }
            }
            // All pressed input, mapped or not, goes through dispatchKey.
            dispatchKey(keyCode);
        }
    }

    /**
     * Runs one frame of the current state. A number with no case, such as 13, does nothing.
     */
    public final void update() {
        switch (state) {
            case 0:
                initGame();
                return;
            case 1:
                runIntro();
                return;
            case 2:
                runMainMenu();
                return;
            case 3:
                runInfoPage();
                return;
            case 4:
                runTextPage();
                return;
            case 5:
                runStartMenu();
                return;
            case 6:
                runQuitConfirm();
                return;
            case 7:
                runSettings();
                return;
            case 8:
                runBoard();
                return;
            case 9:
                runContinueMenu();
                return;
            case 10:
                runResetConfirm();
                return;
            case 11:
                runCampaignScores();
                return;
            case 12:
                runArcadeScores();
                return;
            case 14:
                runScoresMenu();
                return;
            case 15:
                runGameStart();
                return;
            case 16:
                runLevelStart();
                return;
            case 17:
                runLevelWon();
                return;
            case 18:
                runLevelLost();
                return;
            case 19:
                runArcadeEnd();
                return;
            case 20:
                runNewGameConfirm();
                return;
            case 21:
                runNameEntry();
                return;
            case 22:
                runScrollPanel();
                return;
            case 23:
                runPauseMenu();
                // Behind the pause menu the level map's timers still advance by the frame delta,
                // once the map exists.
                if (GameState.levelMap != null) {
                    GameState.levelMap.advanceTimers(AlbeVio_2.mDeltaTime);
                    return;
                }
                break;
            case 24:
                runQuitToMenu();
                return;
            case 25:
                runTextCrawl();
                break;
            case 26:
                runPaused();
                return;
            default:
                break;
        }
    }

    public final void pause() {
        GameState.stopSound();
        // Skipped when already paused and in the intro or pause menu; otherwise the host timer is
        // frozen and state 26 is entered, which pushes the current state (if 2 or more) so
        // runPaused can pop back to it.
        if (!paused && state != 26 && state != 1 && state != 23) {
            AlbeVio_2.mTimePaused = true;
            setState(26);
        }
    }

    /**
     * Only stops sound; play continues when runPaused sees a confirm.
     */
    public final void resume() {
        GameState.stopSound();
    }

    /**
     * Draw order: background fill, tile grid, screen tree, state-specific sprites, then the base
     * layer on top.
     */
    public final void paint(Graphics graphics) {
        // White while still in state 0 or 1 before phase 3, the splash phases; blue for everything
        // later.
        if (state < 2 && phase < 3) {
            graphics.setColor(0xFFFFFF);
        } else {
            graphics.setColor(0x00AAFF);
        }
        // The fill covers the whole 128 by 160 area each frame.
        graphics.fillRect(0, 0, 128, 160);


        // After the intro, if GameState.screenReady is false only the loading text is drawn. clearScreen
        // sets screenReady false and every builder sets it true when done, so the text covers frames
        // between a teardown and a finished screen.
        if (state > 1 && !GameState.screenReady) {
            drawLoading(graphics);
            return;
        }


        if (tileGrid != null) {
            tileGrid.draw(graphics);
        }


        if (GameState.getScreen() != null) {
            GameState.getScreen().draw(graphics);
        }


        // Board screen: eight tiles 22 pixels apart along the top, a bubble at each of the five
        // slots, the badge beside slot 4, then the units of unlocked slots.
        if (state == 8) {

            if (tileSprite != null) {
                for (int i = 0; i < 8; i++) {
                    tileSprite.setPosition(i * 22, 0);
                    tileSprite.paint(graphics);
                }
            }

            if (bubbleSprite != null) {
                for (int i = 0; i < 5; i++) {
                    bubbleSprite.setPosition(slotX[i], slotY[i]);
                    bubbleSprite.paint(graphics);
                }
            }

            if (badgeSprite != null) {
                // Badge sits 6 right and 1 down from the fifth bubble's position.
                badgeSprite.setPosition(slotX[4] + 6, slotY[4] + 1);
                badgeSprite.paint(graphics);
            }

            if (slotBadge0 != null) {
                slotBadge0.render(graphics);
            }
            if (slotBadge1 != null) {
                slotBadge1.render(graphics);
            }
            if (slotBadge2 != null) {
                slotBadge2.render(graphics);
            }
            if (slotBadge3 != null) {
                slotBadge3.render(graphics);
            }
            if (slotBadge4 != null) {
                slotBadge4.render(graphics);
            }
        }


        if (state == 16) {
            // Until buildCellGrid finishes, nothing more is drawn in state 16, not even the base
            // layer below.
            if (!cellsReady) {
                return;
            }


            for (int i = 0; i < 25; i++) {
                if (cellSprites[i] != null) {
                    cellSprites[i].paint(graphics);
                }
            }

            if (cursor != null) {
                cursor.paint(graphics);
            }
        }


        // Drawn last and only past the intro, when the screen tree has a first child.
        if (GameState.getScreen() != null && GameState.getScreen().getChild(0) != null && state > 1) {
            GameState.getBaseLayer().draw(graphics);
        }
    }

    /**
     * Centers string 118 at y 80: x = (128 - width) / 2, so a 60-pixel string starts at x 34.
     */
    public static void drawLoading(Graphics graphics) {
        SoundLoader.setFont(1);
        int textWidth = SoundLoader.stringWidth(Application.getString(118), 1, true);
        int x = (128 - textWidth) / 2;
        SoundLoader.drawString(graphics, Application.getString(118), x, 80, 0);
    }

    // --- handleKey helpers ---
    private void dispatchKey(int keyCode) {
        // Direction codes move the selection or go to the name field; the other listed codes
        // either set actionPressed for the current run method or act at once.
        switch (keyCode) {
            case 64: // UP
                if (!actionPressed) {
                    // In name entry the key goes to the text field once its screen is built.
                    // Elsewhere the selection steps back over rowCount entries and updateSelection
                    // moves the marker.
                    if (state == 21) {
                        if (!stateEntered) {
                            nameInput.handleKey(keyCode);
                        }
                    } else if (rowCount > 0) {
                        previousIndex = selectedIndex;
                        // selectedIndex - 1 and rowCount go through SoundLoader.wrapIndex; the
                        // guard above keeps rowCount positive here.
                        selectedIndex = SoundLoader.wrapIndex(selectedIndex - 1, rowCount);
                        updateSelection();
                    }
                    // Set even when rowCount is 0, which is how the scrolling pages get their
                    // direction.
                    scrollDirection = -1;
                    return;
                }
                break;

            case 4096: // DOWN
                if (!actionPressed) {
                    if (state == 21) {
                        if (!stateEntered) {
                            nameInput.handleKey(keyCode);
                        }
                    } else if (rowCount > 0) {
                        previousIndex = selectedIndex;
                        selectedIndex = SoundLoader.wrapIndex(selectedIndex + 1, rowCount);
                        updateSelection();
                    }
                    scrollDirection = 1;
                    return;
                }
                break;

            case 256: // LEFT
                if (!actionPressed) {
                    if (state == 21) {
                        if (!stateEntered) {
                            nameInput.handleKey(keyCode);
                        }
                        return;
                    }
                    // On the level grid LEFT moves the cursor one cell back with no wrap; at cell
                    // 0 it does nothing. The +4, +3 offset matches buildCellGrid.
                    if (state == 16) {
                        if (selectedCell > 0) {
                            selectedCell--;
                            int cx = cellX[selectedCell] + 4;
                            int cy = cellY[selectedCell] + 3;
                            cursor.setPosition(cx, cy);
                            return;
                        }
                    } else if (columnCount > 0) {
                        previousIndex = selectedIndex;
                        selectedIndex = SoundLoader.wrapIndex(selectedIndex - 1, columnCount);
                        updateSelection();
                        return;
                    }
                }
                break;

            case 1024: // RIGHT
                if (!actionPressed) {
                    if (state == 21) {
                        if (!stateEntered) {
                            nameInput.handleKey(keyCode);
                        }
                        return;
                    }
                    if (state == 16) {
                        // RIGHT stops at the unlocked count and at the last cell: with 3 levels
                        // unlocked the cursor can reach cell 3, the fourth.
                        if (selectedCell < GameState.getUnlockedLevel() && selectedCell < 24) {
                            selectedCell++;
                            int cx = cellX[selectedCell] + 4;
                            int cy = cellY[selectedCell] + 3;
                            cursor.setPosition(cx, cy);
                            return;
                        }
                    } else if (columnCount > 0) {
                        previousIndex = selectedIndex;
                        selectedIndex = SoundLoader.wrapIndex(selectedIndex + 1, columnCount);
                        updateSelection();
                        return;
                    }
                }
                break;

            // In name entry this code goes to the text field instead of confirming.
            case 512:
                if (state == 21) {
                    if (!stateEntered) {
                        nameInput.handleKey(keyCode);
                    }
                    return;
                }
                actionPressed = true;
                return;

            case 65536:
                actionPressed = true;
                return;

            // During the intro question (phase 3) this answers with soundWanted true and moves to
            // phase 4; in every state it also confirms.
            case AlbeVio_2.SK_OK:
                if (state == 1 && phase == 3) {
                    soundWanted = true;
                    phase++;
                }
                actionPressed = true;
                return;

            // Acts at once rather than through actionPressed. It answers the intro question with
            // soundWanted false, opens the quit dialog from the main menu, closes the pause menu,
            // confirms on the pause screen, returns to the main menu from screens 16 to 19, pages
            // back in state 22, and otherwise pops.
            case AlbeVio_2.SK_CANCEL:
                if (state == 1 && phase == 3) {
                    soundWanted = false;
                    phase++;
                    return;
                }
                if (state == 2) {
                    setState(6);
                    return;
                }
                if (state == 23) {
                    // Same steps as entry 0 of runPauseMenu: rebuild an empty screen, restart
                    // sound, take one stack entry off without restoring it, and give the display
                    // back to the level map.
                    clearScreen();
                    GameState.resumeSound();
                    stackDepth--;
                    GameState.levelMap.onLevelEnd();
                    AlbeVio_2.setInputHandler(GameState.levelMap);
                    return;
                }
                if (state == 26) {
                    actionPressed = true;
                    return;
                }
                if (state == 16) {
                    setState(2);
                    return;
                }
                if (state == 17) {
                    // From state 17 this returns to the menu only while fewer than 30 levels are
                    // unlocked; at 30 it does nothing.
                    if (GameState.getUnlockedLevel() < 30) {
                        setState(2);
                        return;
                    }
                    break;
                }
                if (state == 18 || state == 19) {
                    setState(2);
                    return;
                }
                if (state == 22) {
                    scrollBy(-1);
                    return;
                }
                // States 0, 1 and 25 ignore the code since they push nothing to return to.
                if (state != 1 && state != 25 && state != 0) {
                    popState();
                    return;
                }
                break;

            default:
                // Other codes reach the text field only after its screen has been built, that is
                // once stateEntered is cleared.
                if (state == 21 && !stateEntered) {
                    nameInput.handleKey(keyCode);
                }
                break;
        }
    }

    /**
     * The main menu swaps its hint text; the list menus move the marker from
     * buttons[previousIndex] to buttons[selectedIndex]. States with no markers fall to default and
     * do nothing.
     */
    private void updateSelection() {
        switch (state) {
            case 2:
                hintText.setTextId(menuGlyphs[selectedIndex]);
                return;
            case 5:
                buttons[previousIndex].setSelected(false);
                buttons[selectedIndex].setSelected(true);
                return;
            case 6:
                buttons[previousIndex].setSelected(false);
                buttons[selectedIndex].setSelected(true);
                return;
            case 7:
                buttons[previousIndex].setSelected(false);
                buttons[selectedIndex].setSelected(true);
                return;
            case 9:
                buttons[previousIndex].setSelected(false);
                buttons[selectedIndex].setSelected(true);
                return;
            case 10:
                buttons[previousIndex].setSelected(false);
                buttons[selectedIndex].setSelected(true);
                return;
            case 14:
                buttons[previousIndex].setSelected(false);
                buttons[selectedIndex].setSelected(true);
                return;
            case 20:
                buttons[previousIndex].setSelected(false);
                buttons[selectedIndex].setSelected(true);
                return;
            case 23:
                buttons[previousIndex].setSelected(false);
                buttons[selectedIndex].setSelected(true);
                return;
            case 24:
                buttons[previousIndex].setSelected(false);
                buttons[selectedIndex].setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * Pushes {state, selectedIndex} unless leaving states 0, 1, 16, 20 or 21 or the stack is full,
     * so popState never returns to those screens; for the pause screen (26) 16, 20 and 21 are
     * pushed too, so runPaused pops back to them. Example: main menu with entry 3 selected calls
     * setState(14); slot 0 becomes {2, 3} and stackDepth 1.
     */
    void setState(int newState) {
        if (this.state >= 2 && (newState == 26 || this.state != 20 && this.state != 21 && this.state != 16) && stackDepth < stateStack.length) {
            stackDepth++;
            stateStack[stackDepth - 1][0] = this.state;
            stateStack[stackDepth - 1][1] = selectedIndex;
        }

        this.state = newState;
        // The new state starts with a fresh build, no pending confirm, entry 0 and both counts at
        // zero until its run method sets them.
        stateEntered = true;
        actionPressed = false;
        rowCount = 0;
        columnCount = 0;
        selectedIndex = 0;
    }

    /**
     * Used once a name is confirmed, to go on to the state saved in returnState.
     */
    private void resumeState() {
        setState(returnState);
    }

    /**
     * Restores the screen and its selection; stateEntered makes that run method rebuild with the
     * saved entry marked. Needs stackDepth of at least 1.
     */
    private void popState() {
        state = stateStack[stackDepth - 1][0];
        selectedIndex = stateStack[stackDepth - 1][1];
        stackDepth--;
        stateEntered = true;
        actionPressed = false;
        rowCount = 0;
        columnCount = 0;
    }

    /**
     * The main menu calls this on each entry, so going back from deeper screens unwinds at most to
     * the main menu.
     */
    private void clearStateStack() {
        stackDepth = 0;
        for (int i = 0; i < stateStack.length; i++) {
            stateStack[i][0] = -1;
            stateStack[i][1] = -1;
        }
    }

    // --- initGame ---
    private void initGame() {
        // The init block runs only while GameState.initialized is false and then sets it, so a restart
        // through restartAt skips loading and only resets layoutUnit and enters startState.
        if (stateEntered) {
            stateEntered = false;

            if (!GameState.initialized) {
                GameState.start();
                GameState.initialize();
                GameState.load();

                // A stored language index past the end of GameConstants.languages falls back to 0.
                if (GameState.localeIndex >= GameConstants.languages.length) {
                    GameState.localeIndex = 0;
                }
                Application.selectLanguage(GameState.localeIndex);

                GameState.initialized = true;
            }

            layoutUnit = 25;
            setState(startState);
        }
    }

    // --- Resource readers ---
    private static int[] readShortArray(DataInputStream stream) throws Exception {
        int count = stream.readShort();
        int[] values = new int[count];
        for (int i = 0; i < values.length; i++) {
            values[i] = stream.readShort();
        }
        return values;
    }

    /**
     * Resource 96 holds ten arrays in a fixed order; the first eight fill the position tables and
     * the unit slot offsets, the last two are read only to move through the stream. Any exception
     * ends loading at that point, leaving later tables as they were.
     */
    private static void loadResources() {
        try {
            LayoutData.frameSizes = Application.getResourceAsByteArray(95);
            DataInputStream in;
            cellX = readShortArray(in = Application.getResourceAsStream(96));
            cellY = readShortArray(in);
            cellWidths = readShortArray(in);
            cellHeights = readShortArray(in);
            slotX = readShortArray(in);
            slotY = readShortArray(in);
            offsetX = readShortArray(in);
            offsetY = readShortArray(in);

            readShortArray(in);
            readShortArray(in);
            in.close();
        } catch (Exception ex) {
            return;
        }
    }

    // ==================== Scene methods ====================
    private void runIntro() {
        // Start-up in phases: cues and loading, two timed splashes, a two-choice question, then a
        // loading bar. Every frame in which SoundLoader.preloadNext(menuPreload) returns
        // false adds one to loadedCount, and that count drives the bar.
        if (stateEntered) {
            stateEntered = false;
            phase = 0;
            loadedCount = 0;
            totalCount = 0;

            // totalCount divides the progress below, so countPreload must give a nonzero count.
            totalCount += SoundLoader.countPreload(menuPreload);
        }
        switch (phase) {
            // Phase 0: load fonts, layout tables and the first splash image
            case 0:
                SoundLoader.preloadImage(16);
                SoundLoader.preloadImage(17);
                GameState.initFonts();

                LayoutTable.loadResources();
                SoundLoader.preloadImage(81);
                loadPhase = 0;
                phase = 1;
                GameState.screenReady = true;
                break;

            // Phase 1: first splash image
            case 1:
                if (loadPhase == 0) {
                    loadPhase = 1;
                    // The splash stays at least stateDuration ms from its first frame, and loading
                    // keeps stepping meanwhile.
                    stateDeadline = AlbeVio_2.mTime + stateDuration;
                    GameState.initScreen();

                    Screen.addImage(GameState.getScreen(), 81);
                }

                if (AlbeVio_2.mTime >= stateDeadline) {
                    SoundLoader.releaseImage(81);
                    SoundLoader.preloadImage(82);
                    phase = 2;
                    break;
                } else {
                    // Each unmatched frame is one loading step.
                    if (!SoundLoader.preloadNext(menuPreload)) {
                        loadedCount++;
                    }
                    break;
                }


            // Phase 2: second splash image, then the yes/no question
            case 2:
                // loadPhase moves to 2 here so this splash is built once.
                if (loadPhase == 1) {
                    loadPhase = 2;
                    stateDeadline = AlbeVio_2.mTime + stateDuration;
                    GameState.initScreen();

                    Screen.addImage(GameState.getScreen(), 82);
                }

                if (AlbeVio_2.mTime >= stateDeadline) {
                    SoundLoader.releaseImage(82);
                    GameState.initScreen();
                    // Question layout: text 74 above a row holding 47 and 48 at either end; the
                    // answer comes from key code 2097152 or 4194304.
                    Screen column = Screen.addVerticalGroup(GameState.getScreen(), true);
                    Screen.addText(Screen.addSpacer(column), 74, 16);

                    Screen row = Screen.addHorizontalGroup(column, false);
                    Screen.addText(row, 47, 0);
                    Screen.addSpacer(row);
                    Screen.addText(row, 48, 0);

                    phase = 3;
                    break;
                } else {
                    if (!SoundLoader.preloadNext(menuPreload)) {
                        loadedCount++;
                    }
                    break;
                }

            // Phase 3: keep loading while waiting for an answer
            case 3:
                if (!SoundLoader.preloadNext(menuPreload)) {
                    loadedCount++;
                }
                break;

            // Phase 4: build the loading screen if anything is left to load
            case 4:
                // If loading already caught up during the splashes and the question, this screen
                // is never built and phase 5 follows directly.
                if (loadedCount < totalCount) {
                    buildLayout(-1, true);


                    Screen.addSpacer(mainGroup);


                    Screen.addImage(mainGroup, 77);


                    Screen.addSpacer(mainGroup);

                    buildLoadingBar(mainGroup);


                    Screen.addSpacer(mainGroup);


                    GameState.getBaseLayer();

                    GameState.setLayers(false, false);
                }
                phase = 5;
                break;
            // Phase 5: finish loading
            case 5:
                if (!SoundLoader.preloadNext(menuPreload)) {
                    loadedCount++;
                    break;
                } else {
                    phase = 6;
                    break;
                }

            default:
                break;
        }

        // Update loading bar progress
        int percent = loadedCount * 100 / totalCount;
        updateLoadingBar(percent);

        // Once fully loaded and answered, switch to the main menu
        if (percent >= 100 && phase > 3) {
            cursor = new Sprite(24);
            GameState.setSoundEnabled(soundWanted);
            setState(2);
        }
    }

    /**
     * Seven entries cycled with LEFT/RIGHT; each selectedIndex maps to one state. Entry 0 enters
     * name entry when there is no saved game, with returnState 5 so confirming lands in the start
     * menu; otherwise state 9.
     */
    private void runMainMenu() {
        if (stateEntered) {
            clearStateStack();

            stateEntered = false;
            buildMainMenu();
            rowCount = 0;
            columnCount = 7;
        }

        if (actionPressed) {
            actionPressed = false;

            switch (selectedIndex) {
                case 0:
                    if (!GameState.isSaveValid()) {
                        returnState = 5;
                        setState(21);
                        return;
                    }
                    setState(9);
                    return;
                case 1:
                    setState(8);
                    return;
                case 2:
                    setState(7);
                    return;
                case 3:
                    setState(14);
                    return;
                case 4:
                    setState(4);
                    return;
                case 5:
                    setState(3);
                    return;
                case 6:
                    setState(6);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A scrolling text page; both counts are zero, so UP/DOWN only set scrollDirection, which
     * scrolls it on the next update.
     */
    private void runInfoPage() {
        if (stateEntered) {
            stateEntered = false;
            buildScrollPage(5, 1);
            rowCount = 0;
            columnCount = 0;
            // The build frame returns early, so a scroll asked for in it is acted on only if the
            // key comes again.
            return;
        }

        if (scrollDirection != 0) {
            scrollPage();
        }
    }

    /**
     * Same as runInfoPage with header 20 and text 0.
     */
    private void runTextPage() {
        if (stateEntered) {
            stateEntered = false;
            buildScrollPage(20, 0);
            rowCount = 0;
            columnCount = 0;
            return;
        }

        if (scrollDirection != 0) {
            scrollPage();
        }
    }

    /**
     * The header depends on whether slot 0 has a result (not -1). Entry 0 opens the level grid in
     * level-select mode; entry 1 starts play with that mode off.
     */
    private void runStartMenu() {
        if (stateEntered) {
            stateEntered = false;

            if (GameState.getSlotResult(0) != -1) {
                buildButtons(6, modeGlyphs);
            } else {
                buildButtons(12, modeGlyphs);
            }

            rowCount = 2;
            columnCount = 0;
        }

        if (actionPressed) {
            actionPressed = false;

            switch (selectedIndex) {
                case 0:
                    GameState.debugMode = true;
                    setState(16);
                    return;
                case 1:
                    GameState.debugMode = false;
                    setState(15);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Yes (0) saves records, tears down the screen, turns sound off and exits the application; No
     * (1) returns to the pushed state.
     */
    private void runQuitConfirm() {
        if (stateEntered) {
            stateEntered = false;
            buildDialog(13, 76);
            rowCount = 0;
            columnCount = 2;
        }

        if (actionPressed) {
            switch (selectedIndex) {
                case 0:
                    GameState.saveRecords();
                    clearScreen();
                    GameState.screen = null;
                    GameState.setSoundEnabled(false);
                    Application.exit();
                    break;

                case 1:
                    popState();
                    break;

                default:
                    break;
            }

            actionPressed = false;
        }

    }

    /**
     * Entries 0 and 1 change language or sound and stay on this screen; entry 2 opens state 10.
     */
    private void runSettings() {
        if (stateEntered) {
            stateEntered = false;
            buildSettings();
            rowCount = 3;
            columnCount = 0;
        }

        if (actionPressed) {
            actionPressed = false;

            if (selectedIndex == 0) {
                nextLanguage();
                return;
            }

            if (selectedIndex == 1) {
                toggleSound();
                return;
            }

            if (selectedIndex == 2) {
                setState(10);
            }
        }

    }

    /**
     * Two entries, opening the score pages 11 and 12.
     */
    private void runScoresMenu() {

        if (stateEntered) {
            stateEntered = false;
            rowCount = 2;
            columnCount = 0;
            buildButtons(8, modeGlyphs);
        }

        if (actionPressed) {
            actionPressed = false;

            switch (selectedIndex) {
                case 0:
                    setState(11);
                    return;
                case 1:
                    setState(12);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Static screen; both counts are zero, so only the back code leaves it.
     */
    private void runBoard() {
        if (stateEntered) {
            stateEntered = false;
            rowCount = 0;
            columnCount = 0;
            buildTrophyBoard();
        }
    }

    /**
     * Scores 0..4 under header 9; the confirm is consumed and does nothing.
     */
    private void runCampaignScores() {
        if (stateEntered) {
            stateEntered = false;

            buildScoreList(9, 0);

            rowCount = 0;
            columnCount = 0;
        }

        if (actionPressed) {
            actionPressed = false;
        }

    }

    /**
     * Scores 5..9 under header 10; the confirm is consumed and does nothing.
     */
    private void runArcadeScores() {
        if (stateEntered) {
            buildScoreList(10, 1);
            stateEntered = false;
            rowCount = 0;
            columnCount = 0;
        }

        if (actionPressed) {
            actionPressed = false;
        }

    }

    /**
     * Reached from main-menu entry 0 when a saved game exists; entry 0 goes to the start menu,
     * entry 1 to the confirm dialog, state 20.
     */
    private void runContinueMenu() {
        if (stateEntered) {
            stateEntered = false;
            rowCount = 2;
            columnCount = 0;

            buildButtons(13, continueGlyphs);
        }

        if (actionPressed) {
            actionPressed = false;

            switch (selectedIndex) {
                case 0:
                    setState(5);
                    return;
                case 1:
                    setState(20);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * On Yes with a saved game, the game is reset and records saved; any confirm then pops back.
     */
    private void runResetConfirm() {
        if (stateEntered) {
            stateEntered = false;
            rowCount = 0;
            columnCount = 2;
            buildDialog(13, 79);
        }

        if (actionPressed) {
            if (GameState.isSaveValid() && selectedIndex == 0) {
                GameState.resetGame();
                GameState.saveRecords();
            }

            actionPressed = false;
            popState();
        }

    }

    /**
     * Reveals string 45 over a full-screen box, its length growing by one character per frame,
     * until SoundLoader.preloadNext(playPreload) returns true; then crawlShown is set and
     * state 15 starts play.
     */
    private void runTextCrawl() {
        if (stateEntered) {
            stateEntered = false;
            clearScreen();
            mainGroup = Screen.addPanel(GameState.getScreen(), 0);
            Screen.addBox(mainGroup, 128, 160, 0x98EB);
            loadedCount = 0;
            GameState.screenReady = true;
            // The build frame returns here, so matching starts on the following update.
            GameState.setLayers(false, false);
            return;
        }

        if (SoundLoader.preloadNext(playPreload)) {
            crawlShown = true;
            mainGroup.getChild(1).text = Application.getString(45);
            setState(15);
            return;
        }

        // reveal the text one more character per frame
        clearScreen();
        mainGroup = Screen.addPanel(GameState.getScreen(), 0);
        Screen.addBox(mainGroup, 128, 160, 0x98EB);
        GameState.screenReady = true;
        String text = Application.getString(45);
        // The shown length wraps: with a 5-character string and loadedCount 7, 7 % 5 + 1 = 3
        // characters show.
        String shown = text.substring(0, loadedCount % text.length() + 1);
        Screen.addString(mainGroup, shown, 16).setStyle(2);
        loadedCount++;
    }

    /**
     * Detours to the crawl (state 25) until it has been seen once, and the crawl returns here.
     * Then it empties the stack, reuses or creates GameState.levelMap and hands the display to it;
     * the state stays 15 with nothing left to do.
     */
    private void runGameStart() {
        if (stateEntered) {
            stateEntered = false;
            GameState.stopSound();

            if (!crawlShown) {
                setState(25);
                return;
            }

            clearScreen();
            stackDepth = 0;

            if (GameState.levelMap == null) {
                GameState.levelMap = new GameScreen();
            } else {
                GameState.levelMap.restart();
            }

            AlbeVio_2.setInputHandler(GameState.levelMap);
        }

    }

    /**
     * Picks the set whose [1] equals the unlocked count, 0, 8, 16 or 25; any other count leaves
     * storyPages null and returns false.
     */
    private boolean selectStory() {
        int unlocked = GameState.getUnlockedLevel();
        storyPages = null;

        if (unlocked == storyAt0[1]) {
            storyPages = storyAt0;
            return true;
        } else if (unlocked == storyAt8[1]) {
            storyPages = storyAt8;
            return true;
        } else if (unlocked == storyAt16[1]) {
            storyPages = storyAt16;
            return true;
        } else if (unlocked == storyAt25[1]) {
            storyPages = storyAt25;
            return true;
        } else {
            return false;
        }
    }

    private void runLevelStart() {
        if (stateEntered) {
            stateEntered = false;
            cellsReady = false;
            selectStory();

            // A matched set whose flag is still clear shows its pages first, in state 22 with
            // exitState 16; scrollBy sets the flag after the last page, so each set shows once.
            if (storyPages != null && !GameState.isUnlocked(storyPages[0])) {
                exitState = 16;
                setState(22);
                // Runs the first frame of state 22 now so its first page is built in this update.
                runScrollPanel();
                return;
            }

            buildCellGrid();
            GameState.setLayers(true, true);
            rowCount = 0;
            columnCount = 0;
        }

        if (actionPressed) {
            actionPressed = false;
            // Cells count from 0 and levels from 1: cell 0 selects level 1.
            GameState.setCurrentSlot(selectedCell + 1);
            setState(15);
        }
    }

    /**
     * Records the finished level's result and score, then shows total, best, rank and result rows.
     * At 30 unlocked levels the layers change and the back code no longer leaves; a confirm
     * returns to the level grid.
     */
    private void runLevelWon() {
        if (stateEntered) {
            stateEntered = false;
            GameState.setCurrentSlot(GameState.currentSlot);
            GameState.insertHighScore(true);
            GameState.recordScore();
            buildLevelWon();

            if (GameState.getUnlockedLevel() == 30) {
                GameState.setLayers(true, false);
            }

            rowCount = 0;
            columnCount = 0;
        }

        if (actionPressed) {
            actionPressed = false;
            setState(16);
        }

    }

    /**
     * Spends energy once on entry, then shows the rank screen; a confirm returns to the level
     * grid.
     */
    private void runLevelLost() {
        if (stateEntered) {
            stateEntered = false;
            GameState.spendEnergy();
            buildLevelLost();
            rowCount = 0;
            columnCount = 0;
        }

        if (actionPressed) {
            actionPressed = false;
            setState(16);
        }

    }

    /**
     * Whether insertHighScore(false) reports a new entry picks the closing text; a confirm
     * restarts play (state 15) with level-select mode off.
     */
    private void runArcadeEnd() {
        if (stateEntered) {
            stateEntered = false;
            boolean inserted = GameState.insertHighScore(false);
            GameState.saveGame();
            buildArcadeEnd(inserted);
            rowCount = 0;
            columnCount = 0;
        }

        if (actionPressed) {
            actionPressed = false;
            GameState.debugMode = false;
            setState(15);
        }

    }

    /**
     * Yes saves records and opens name entry with returnState 5; No pops back.
     */
    private void runNewGameConfirm() {
        if (stateEntered) {
            stateEntered = false;
            buildDialog(13, 75);
            rowCount = 0;
            columnCount = 2;
        }

        if (actionPressed) {
            actionPressed = false;

            switch (selectedIndex) {
                case 0:
                    GameState.saveRecords();
                    returnState = 5;
                    setState(21);
                    return;
                case 1:
                    popState();
                    break;
                default:
                    break;
            }

        }

    }

    /**
     * Directions and code 512 go to the field, so selectedIndex stays 0 and a confirm stores the
     * name, clears the high scores, saves and enters returnState.
     */
    private void runNameEntry() {
        if (stateEntered) {
            stateEntered = false;
            buildNameInput();
            rowCount = 0;
            columnCount = 0;
        }

        // The field gets code 0 every frame in addition to forwarded keys.
        nameInput.handleKey(0);

        if (actionPressed) {
            actionPressed = false;

            switch (selectedIndex) {
                case 0:
                    GameState.playerName = nameInput.getText();
                    GameState.resetHighScores();
                    GameState.saveRecords();
                    resumeState();
                    return;
                default:
                    popState();
                    break;
            }
        }

    }

    /**
     * Shows page 0 on entry; each confirm moves on with scrollBy(1), and the back code moves back
     * with scrollBy(-1).
     */
    private void runScrollPanel() {
        if (stateEntered) {
            stateEntered = false;
            rowCount = 0;
            columnCount = 0;
            scrollOffset = 0;
            scrollBy(0);
            GameState.setLayers(true, true);
            delayDone = false;
        }

        if (!delayDone) {
            delayDone = true;
        }

        if (actionPressed && delayDone) {
            actionPressed = false;
            scrollBy(1);
        }

    }

    /**
     * Builds the page for scrollOffset from storyPages pairs: offset 0 shows the text at index 3,
     * offset 1 at index 5. With storyAt0's 7 pairs offsets 0..6 are pages, and 7 sets the flag
     * and enters exitState. A negative offset pops back.
     */
    private void scrollBy(int delta) {
        scrollOffset += delta;

        if (scrollOffset < 0) {
            popState();
            return;
        }

        int maxIndex = storyPages.length;
        maxIndex -= 2;

        // entries after the two header values come in pairs; the second of each pair is the text id
        if (scrollOffset < maxIndex >> 1) {
            // Example: offset 2 gives entryIndex 6, so the text id comes from index 7.
            int entryIndex = 2 + (scrollOffset << 1);
            Screen.addText(buildPageBox(), storyPages[entryIndex + 1], 272);
            return;
        }

        // Setting the flag here stops runLevelStart from showing this set again.
        GameState.setUnlocked(storyPages[0], true);
        setState(exitState);
    }

    /**
     * Entry 0 resumes the level, 1 opens the text page, 2 toggles sound, 3 opens the quit-to-menu
     * dialog (state 24).
     */
    private void runPauseMenu() {
        if (stateEntered) {
            stateEntered = false;
            buildPauseMenu();
            rowCount = 4;
            columnCount = 0;
        }

        if (actionPressed) {
            actionPressed = false;

            if (selectedIndex == 0) {
                clearScreen();
                GameState.resumeSound();
                // Takes one stack entry off without restoring it, matching the back-code path.
                stackDepth--;
                GameState.levelMap.onLevelEnd();
                AlbeVio_2.setInputHandler(GameState.levelMap);
                return;
            }

            if (selectedIndex == 1) {
                setState(4);
                return;
            }

            if (selectedIndex == 2) {
                toggleSound();
                return;
            }

            if (selectedIndex == 3) {
                setState(24);
            }
        }

    }

    /**
     * A confirm clears both pause flags, restarts sound and pops to the state pause() interrupted.
     */
    private void runPaused() {
        if (stateEntered) {
            stateEntered = false;
            buildPaused();
            paused = true;
        }

        if (actionPressed) {
            actionPressed = false;
            AlbeVio_2.mTimePaused = false;
            paused = false;
            GameState.resumeSound();
            popState();
        }

    }

    /**
     * One-row menu whose only marker, buttons[0], ends selected.
     */
    private void buildPaused() {
        buildLayout(22, true);

        Screen.addSpacer(mainGroup);

        Screen panel = Screen.addPanel(mainGroup, 0);

        Screen.addSpacer(mainGroup);

        Screen column = Screen.addVerticalGroup(createFrame(panel, 1, 13, 3, 0xDCFF, 0x98EB), true);
        column.setPaddingLeft(layoutUnit / 3);

        Screen row = Screen.addHorizontalGroup(column, false);
        buttons[0] = Screen.addImage(row, 61);
        buttons[0].setSelected(false);
        Screen.addText(row, buttonGlyphs[0], 0);
        Screen.addSpacer(row);
        buttons[0].setSelected(true);
    }

    /**
     * Yes saves records, resets the level map, unfreezes the host timer and returns to the main
     * menu; No pops back.
     */
    private void runQuitToMenu() {
        if (stateEntered) {
            stateEntered = false;
            buildDialog(13, 76);
            rowCount = 0;
            columnCount = 2;
        }

        if (actionPressed) {
            switch (selectedIndex) {
                case 0:
                    GameState.saveRecords();
                    GameState.levelMap.reset();
                    AlbeVio_2.mTimePaused = false;
                    setState(2);
                    break;
                case 1:
                    popState();
                    break;
                default:
                    break;
            }
            actionPressed = false;
        }
    }

    // Helper: Cleanup/reset
    private void clearScreen() {
        GameState.screenReady = false;
        GameState.initScreen();

        tileGrid = null;
        mainGroup = null;
        hintText = null;

        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = null;
        }

        languageLabel = null;
        soundLabel = null;
        pagePanel = null;

        slotBadge0 = null;
        slotBadge1 = null;
        slotBadge2 = null;
        slotBadge3 = null;
        slotBadge4 = null;

        nameInput = null;

        if (cellSprites != null) {
            for (int i = 0; i < 25; i++) {
                cellSprites[i] = null;
            }
        }

        if (state == 15) {
            tileGrid = null;
        }

        // Asks for a collection right after the old screen's objects are dropped.
        System.gc();
    }

    // --- UI builders ---
    private void buildLayout(int headerGlyph, boolean hasBars) {
        clearScreen();
        ensureTileGrid();

        Screen root;
        Screen mainCol = Screen.addVerticalGroup(root = Screen.addPanel(GameState.getScreen(), 3), true);

        if (headerGlyph != -1) {
            Screen gridRow = Screen.addVerticalGroup(mainCol, true);
            Screen col = Screen.addPanel(gridRow, 1);

            if (hasBars) {
                Screen.addImage(col, 62);
            }

            Screen header = Screen.addText(col, headerGlyph, 16);
            header.setStyle(2);
        }

        mainGroup = Screen.addVerticalGroup(mainCol, true);
        mainGroup.setDepth(GameState.getMaxLayerHeight());
        GameState.setLayers(true, true);
    }

    /**
     * Two-choice dialog: text messageGlyph over a row of marker, 47, 48, marker. Callers set columnCount
     * 2, so LEFT/RIGHT switch between buttons[0] and buttons[1]; the marker for selectedIndex is
     * set last, so a restored index 1 shows marked.
     */
    private void buildDialog(int headerGlyph, int messageGlyph) {
        buildLayout(headerGlyph, true);

        Screen.addSpacer(mainGroup);

        Screen root = Screen.addPanel(mainGroup, 0);

        Screen.addSpacer(mainGroup);

        Screen layout = Screen.addVerticalGroup(createFrame(root, 1, 13, 3, 0xDCFF, 0x98EB), true);

        Screen message = Screen.addVerticalGroup(layout, true);
        Screen btnRow = Screen.addHorizontalGroup(layout, true);
        Screen.addSpacer(message);
        Screen.addText(message, messageGlyph, 272);
        Screen.addSpacer(message);
        Screen.addSpacer(btnRow);

        if (buttons[0] == null) {
            buttons[0] = Screen.addImage(btnRow, 61);
        }

        Screen.addText(btnRow, 47, 16);
        Screen.addSpacer(btnRow);
        Screen.addText(btnRow, 48, 16);

        if (buttons[1] == null) {
            buttons[1] = Screen.addImage(btnRow, 61);
        }

        Screen.addSpacer(btnRow);

        buttons[0].setSelected(false);
        buttons[1].setSelected(false);
        buttons[selectedIndex].setSelected(true);
    }

    /**
     * Three rows with markers buttons[0..2]; rows 0 and 1 keep their value labels for in-place
     * changes. The language label's text id is 132 plus the index, e.g. index 2 shows 134.
     */
    private void buildSettings() {
        buildLayout(15, true);

        Screen.addSpacer(mainGroup);

        Screen root = Screen.addPanel(mainGroup, 0);

        Screen.addSpacer(mainGroup);

        Screen layout = Screen.addVerticalGroup(createFrame(root, 1, 13, 8, 0xDCFF, 0x98EB), true);

        Screen row = Screen.addHorizontalGroup(layout, false);
        buttons[0] = Screen.addImage(row, 61);
        buttons[0].setSelected(false);
        Screen.addText(row, settingsGlyphs[0], 0);
        languageLabel = Screen.addText(row, 132 + GameState.localeIndex, 0);
        Screen.addText(row, 72, 0);
        Screen.addSpacer(row);

        row = Screen.addHorizontalGroup(layout, false);
        buttons[1] = Screen.addImage(row, 61);
        buttons[1].setSelected(false);
        Screen.addText(row, settingsGlyphs[1], 0);

        if (GameState.soundEnabled) {
            soundLabel = Screen.addText(row, 49, 0);
        } else {
            soundLabel = Screen.addText(row, 50, 0);
        }

        Screen.addText(row, 72, 0);
        Screen.addSpacer(row);

        row = Screen.addHorizontalGroup(layout, false);
        buttons[2] = Screen.addImage(row, 61);
        buttons[2].setSelected(false);
        Screen.addText(row, settingsGlyphs[2], 0);
        Screen.addSpacer(row);
        buttons[selectedIndex].setSelected(true);
    }

    /**
     * Five labeled rows starting at pageIndex * 5: page 0 shows scores 0..4, page 1 scores 5..9.
     */
    private void buildScoreList(int headerGlyph, int pageIndex) {
        buildLayout(headerGlyph, true);
        Screen.addSpacer(mainGroup);
        int startIndex = 5 * pageIndex;

        for (int i = 0; i < 5; i++) {
            Screen cell = Screen.addPanel(mainGroup, 0);
            Screen.addSpacer(mainGroup);
            buildLabeledValue(cell, GameState.highScoreNames[startIndex + i], GameState.getHighScore(startIndex + i));
        }

        GameState.setLayers(false, true);
    }

    /**
     * Image 75 behind a row with the label at the left and the number at the right, each padded by
     * layoutUnit / 4.
     */
    private void buildLabeledValue(Screen parent, String text, int number) {
        ensureTileGrid();
        Screen.addImage(parent, 75);
        Screen stacked = Screen.addHorizontalGroup(parent, true);
        Screen labelCell = Screen.addString(stacked, text, 0);
        labelCell.setPaddingLeft(layoutUnit / 4);
        Screen.addSpacer(stacked);

        Screen val = Screen.addString(stacked, Integer.toString(number), 0);
        val.setPaddingRight(layoutUnit / 4);
    }

    /**
     * Puts the background and title in the screen tree; bubbles, badge and slot units are drawn by
     * paint in state 8. Each slot unit is made once, with GameState.activeMask holding its bit at
     * construction; later visits only place it again.
     */
    private void buildTrophyBoard() {
        clearScreen();

        Screen root;
        Screen.addBox(root = Screen.addPanel(GameState.getScreen(), 3), 128, 160, 0x18A8D6);

        Screen col = Screen.addVerticalGroup(root, true);
        col.setAnchor(20);
        Screen tiles = Screen.addHorizontalGroup(col, false);
        Screen.addSpacer(col);
        Screen.addHorizontalGroup(col, false);

        for (int i = 0; i < 8; i++) {
            Screen sub = Screen.addVerticalGroup(tiles, false);
            Screen.addImage(sub, 78);
        }

        if (bubbleSprite == null) {
            bubbleSprite = new Sprite(79);
        }

        if (badgeSprite == null) {
            badgeSprite = new Sprite(80);
        }

        Screen titlePanel = Screen.addPanel(root, 3);
        Screen container = Screen.addVerticalGroup(titlePanel, true);
        Screen labelCell = Screen.addText(container, 17, 16);
        labelCell.setStyle(2);

        Screen.addSpacer(container);

        byte upgrades = GameState.getFlags();

        // Example: flags 5 (bits 1 and 4) create units for slots 0 and 2.
        if ((upgrades & 1) != 0 && slotBadge0 == null) {
            GameState.activeMask = 1;
            slotBadge0 = new Unit(107);
        }

        if (slotBadge0 != null) {
            placeItemSlot(slotBadge0, 0);
        }

        if ((upgrades & 2) != 0 && slotBadge1 == null) {
            GameState.activeMask = 2;
            slotBadge1 = new Unit(107);
        }

        if (slotBadge1 != null) {
            placeItemSlot(slotBadge1, 1);
        }

        if ((upgrades & 4) != 0 && slotBadge2 == null) {
            GameState.activeMask = 4;
            slotBadge2 = new Unit(107);
        }

        if (slotBadge2 != null) {
            placeItemSlot(slotBadge2, 2);
        }

        if ((upgrades & 8) != 0 && slotBadge3 == null) {
            GameState.activeMask = 8;
            slotBadge3 = new Unit(107);
        }

        if (slotBadge3 != null) {
            placeItemSlot(slotBadge3, 3);
        }

        if ((upgrades & 16) != 0 && slotBadge4 == null) {
            GameState.activeMask = 16;
            slotBadge4 = new Unit(107);
        }

        if (slotBadge4 != null) {
            placeItemSlot(slotBadge4, 4);
        }

        GameState.setLayers(false, true);
        GameState.screenReady = true;
    }

    /**
     * x is the slot's left edge plus half the bubble width, e.g. slot x 10 with a 20-wide bubble
     * gives 20; bubbleSprite must already exist.
     */
    private void placeItemSlot(Unit item, int slotIdx) {
        item.setPosition(slotX[slotIdx] + bubbleSprite.getWidth() / 2, slotY[slotIdx]);
    }

    /**
     * Builds 25 cell sprites from the slot results: 0, 1 or 2 picks that frame of sprite 68, any
     * other result uses sprite 69.
     */
    private void buildCellGrid() {
        clearScreen();

        Screen.addBox(Screen.addPanel(GameState.getScreen(), 3), 128, 160, 0x168B10);

        selectedCell = -1;
        int cursorX = 0;
        int cursorY = 0;

        for (int i = 0; i < 25; i++) {
            int result = GameState.getSlotResult(i);
            int x = cellX[i];
            int y = cellY[i];

            // the cursor starts on the first unplayed cell, or on the last cell
            if ((result == -1 || i == 24) && selectedCell == -1) {
                selectedCell = i;
                cursorX = x + 4;
                cursorY = y + 3;
            }

            if (result != 0 && result != 1 && result != 2) {
                cellSprites[i] = new Sprite(69);
                cellSprites[i].setPosition(x, y);
            } else {
                cellSprites[i] = new Sprite(68);
                cellSprites[i].setFrame(result);
                cellSprites[i].setPosition(x, y);
            }
        }

        if (selectedCell != -1) {
            // Records the cell under the cursor as the current slot.
            GameState.setCurrentSlot(selectedCell);
        } else {
            cursorX = cellX[0] + 4;
            cursorY = cellY[0] + 3;
            GameState.setCurrentSlot(25);
        }

        // cursor exists from the end of the intro.
        cursor.setPosition(cursorX, cursorY);
        cellsReady = true;
        GameState.screenReady = true;
    }

    /**
     * The field starts with the stored name, or string 129 when the stored name is empty.
     */
    private void buildNameInput() {
        buildLayout(21, true);

        Screen.addSpacer(mainGroup);

        Screen panel = Screen.addPanel(mainGroup, 0);

        Screen.addSpacer(mainGroup);

        Screen inner;
        Screen.addSpacer(inner = Screen.addVerticalGroup(createFrame(panel, 1, 20, 3, 0xDCFF, 0x98EB), true));

        Screen.addText(inner, 90, 0);

        Screen.addSpacer(inner);

        Screen inputPanel = Screen.addPanel(inner, 0);
        Screen.addImage(inputPanel, 76);

        Screen.addSpacer(inner);

        nameInput = Screen.addTextInput(inputPanel, 1, GameState.playerName.equals("") ? Application.getString(129) : GameState.playerName, 6, 0);
        nameInput.setCursorBlink(0xFFFF00, 500);

        Screen firstRow = Screen.addHorizontalGroup(inner, false);
        firstRow.setAnchor(4);

        Screen secondRow = Screen.addHorizontalGroup(inner, false);
        secondRow.setAnchor(4);

        Screen thirdRow = Screen.addHorizontalGroup(inner, true);
        thirdRow.setAnchor(4);

        Screen.addText(secondRow, 91, 0);
        Screen.addText(firstRow, 92, 0);
    }

    /**
     * Builds an empty framed box for one page of state 22 and returns it; scrollBy puts the page
     * text in it.
     */
    private Screen buildPageBox() {
        clearScreen();
        buildLayout(-1, true);
        Screen.addSpacer(mainGroup);
        Screen root = Screen.addPanel(mainGroup, 0);
        Screen.addSpacer(mainGroup);
        return createFrame(root, 1, 20, 3, 0xDCFF, 0x98EB);
    }

    /**
     * Image 77, then a row with two frames of image 27 around the hint panel; hintText shows the
     * hint for the current selectedIndex and updateSelection changes it as the selection moves.
     */
    private void buildMainMenu() {
        buildLayout(-1, true);

        Screen.addSpacer(mainGroup);

        Screen.addImage(mainGroup, 77);

        Screen.addSpacer(mainGroup);

        Screen row = Screen.addHorizontalGroup(mainGroup, true);

        Screen.addSpacer(mainGroup);
        Screen.addSpacer(row);

        Screen.addImage(row, 27).getSprite().setFrame(0);

        Screen hintPanel;
        Screen.addImage(hintPanel = Screen.addPanel(row, 0), 62);

        if (hintText == null) {
            hintText = Screen.addText(hintPanel, menuGlyphs[0], 16);
        }

        hintText.setTextId(menuGlyphs[selectedIndex]);

        Screen.addImage(row, 27).getSprite().setFrame(1);
        Screen.addSpacer(row);
    }

    /**
     * Four rows with markers 0..3; row 2 also holds soundLabel so toggleSound can change it in
     * place.
     */
    private void buildPauseMenu() {
        buildLayout(22, true);

        Screen.addSpacer(mainGroup);

        Screen right = Screen.addPanel(mainGroup, 0);

        Screen.addSpacer(mainGroup);

        Screen inner = Screen.addVerticalGroup(createFrame(right, 1, 13, 3, 0xDCFF, 0x98EB), true);
        inner.setPaddingLeft(layoutUnit / 3);

        right = Screen.addHorizontalGroup(inner, false);
        buttons[0] = Screen.addImage(right, 61);
        buttons[0].setSelected(false);
        Screen.addText(right, buttonGlyphs[0], 0);
        Screen.addSpacer(right);

        right = Screen.addHorizontalGroup(inner, false);
        buttons[1] = Screen.addImage(right, 61);
        buttons[1].setSelected(false);
        Screen.addText(right, buttonGlyphs[1], 0);
        Screen.addSpacer(right);

        right = Screen.addHorizontalGroup(inner, false);
        buttons[2] = Screen.addImage(right, 61);
        buttons[2].setSelected(false);
        Screen.addText(right, buttonGlyphs[2], 0);

        if (GameState.soundEnabled) {
            soundLabel = Screen.addText(right, 49, 0);
        } else {
            soundLabel = Screen.addText(right, 50, 0);
        }

        Screen.addText(right, 72, 0);
        Screen.addSpacer(right);

        right = Screen.addHorizontalGroup(inner, false);
        buttons[3] = Screen.addImage(right, 61);
        buttons[3].setSelected(false);
        Screen.addText(right, buttonGlyphs[3], 0);
        Screen.addSpacer(right);
        buttons[selectedIndex].setSelected(true);
    }

    /**
     * Switches the sound setting and the label between 50 (off) and 49 (on); soundLabel must
     * exist, which holds for its callers, the settings and pause menus.
     */
    private static void toggleSound() {
        if (GameState.soundEnabled) {
            soundLabel.setTextId(50);
            GameState.setSoundEnabled(false);
        } else {
            soundLabel.setTextId(49);
            GameState.setSoundEnabled(true);
        }

        GameState.resumeSound();
    }

    /**
     * Steps the language with wrap, e.g. with 3 languages index 2 goes to 0, applies it, saves
     * records, and rebuilds the menu so all its text appears in the new language. A failure while
     * saving is printed and then ignored.
     */
    private void nextLanguage() {
        if (++GameState.localeIndex >= GameConstants.languages.length) {
            GameState.localeIndex = 0;
        }

        languageLabel.setTextId(132 + GameState.localeIndex);
        Application.selectLanguage(GameState.localeIndex);

        try {
            GameState.saveRecords();
        } catch (Throwable t) {
            t.toString();
            System.out.println(t.toString());
        }

        // Rebuilding keeps selectedIndex, so the marker stays on the language row.
        buildSettings();
    }

    /**
     * Rows for total score, best score, rank digit and the current level's result; the result sits
     * at slot getCurrentSlot() - 1, since levels count from 1.
     */
    private void buildLevelWon() {
        buildLayout(11, true);

        Screen.addSpacer(mainGroup);
        Screen scoreRow;
        Screen.addImage(scoreRow = Screen.addPanel(mainGroup, 0), 75);
        Screen scoreLine;
        Screen.addText(scoreLine = Screen.addHorizontalGroup(scoreRow, false), 77, 0).setPaddingLeft(layoutUnit / 5);
        Screen.addSpacer(scoreLine);
        Screen.addString(scoreLine, Integer.toString(GameState.getCurrentScore()), 0).setPaddingRight(layoutUnit / 5);

        Screen.addSpacer(mainGroup);
        Screen bestRow;
        Screen.addImage(bestRow = Screen.addPanel(mainGroup, 0), 75);
        Screen bestLine;
        Screen.addText(bestLine = Screen.addHorizontalGroup(bestRow, false), 78, 0).setPaddingLeft(layoutUnit / 5);
        Screen.addSpacer(bestLine);
        Screen.addString(bestLine, Integer.toString(GameState.getHighScore(0)), 0).setPaddingRight(layoutUnit / 5);

        // getEnergy() indexes rankGlyphs, so it must be 0..9.
        int rankGlyph = rankGlyphs[GameState.getEnergy()];
        Screen.addSpacer(mainGroup);
        Screen rankRow;
        Screen.addImage(rankRow = Screen.addPanel(mainGroup, 0), 75);
        Screen.addText(rankRow, rankGlyph, 16);

        Screen.addSpacer(mainGroup);
        Screen resultRow;
        Screen.addImage(resultRow = Screen.addPanel(mainGroup, 0), 75);
        Screen resultLine;
        Screen.addString(resultLine = Screen.addHorizontalGroup(resultRow, false), Application.getString(46), 0).setPaddingLeft(layoutUnit / 6);
        Screen.addSpacer(resultLine);
        int result = GameState.getSlotResult(GameState.getCurrentSlot() - 1);
        Screen.addImage(resultLine, 70).getSprite().setFrame(result);
        Screen.addSpacer(mainGroup);
    }

    /**
     * Below GameState.maxEnergy it shows texts 103 and 104 with the rank digit; at maxEnergy, text 2
     * instead.
     */
    private void buildLevelLost() {
        buildLayout(23, true);

        Screen.addSpacer(mainGroup);

        Screen panel = Screen.addPanel(mainGroup, 0);

        Screen.addSpacer(mainGroup);

        Screen column = Screen.addVerticalGroup(createFrame(panel, 1, 13, 1, 0xDCFF, 0x98EB), true);

        if (GameState.getEnergy() != GameState.maxEnergy) {
            Screen.addText(column, 103, 272);
            Screen.addSpacer(column);
            Screen.addText(column, 104, 16);
            Screen rankPanel;
            Screen.addImage(rankPanel = Screen.addPanel(column, 0), 76);
            Screen.addText(rankPanel, rankGlyphs[GameState.getEnergy()], 0);
        } else {
            Screen.addText(column, 2, 272);
        }

        Screen.addSpacer(column);
        Screen keys;
        Screen.addText(keys = Screen.addHorizontalGroup(column, false), 70, 0);
        Screen.addSpacer(keys);
        Screen.addText(keys, 71, 0);
        keys.setDepth(10);
    }

    /**
     * Stores the level score string in GameScreen.scoreText before showing it; the time row shows
     * GameScreen.clockText as it already is.
     */
    private void buildArcadeEnd(boolean newRecord) {
        buildLayout(10, true);

        Screen.addSpacer(mainGroup);

        Screen panel = Screen.addPanel(mainGroup, 0);

        Screen.addSpacer(mainGroup);

        Screen column;
        Screen.addSpacer(column = Screen.addVerticalGroup(createFrame(panel, 1, 13, 3, 0xDCFF, 0x98EB), true));

        Screen scorePanel;
        Screen.addImage(scorePanel = Screen.addPanel(column, 3), 75);
        Screen scoreLine;
        Screen.addText(scoreLine = Screen.addHorizontalGroup(scorePanel, true), 106, 0).setPaddingLeft(layoutUnit / 6);
        Screen.addSpacer(scoreLine);
        GameScreen.scoreText = Integer.toString(GameState.getCurrentScore());
        Screen.addString(scoreLine, GameScreen.scoreText, 0).setPaddingRight(layoutUnit / 6);
        Screen.addSpacer(column);
        Screen.addSpacer(column);

        Screen timePanel;
        Screen.addImage(timePanel = Screen.addPanel(column, 3), 75);
        Screen timeLine;
        Screen.addText(timeLine = Screen.addHorizontalGroup(timePanel, true), 107, 0).setPaddingLeft(layoutUnit / 6);
        Screen.addSpacer(timeLine);
        Screen.addString(timeLine, GameScreen.clockText, 0).setPaddingRight(layoutUnit / 6);
        Screen.addSpacer(column);
        Screen.addSpacer(column);

        if (newRecord) {
            Screen.addText(column, 4, 272);
        } else {
            Screen.addText(column, 105, 272);
        }

        Screen.addSpacer(column);
        Screen keys;
        Screen.addText(keys = Screen.addHorizontalGroup(column, false), 70, 0);
        Screen.addSpacer(keys);
        Screen.addText(keys, 71, 0);
        keys.setDepth(10);
    }

    /**
     * A 110-wide frame box and a fill box of width 0 laid over it with the same margins;
     * updateLoadingBar(0) starts the fill empty.
     */
    private void buildLoadingBar(Screen parent) {
        Screen stacked, container;

        Screen.addSpacer(container = Screen.addHorizontalGroup(stacked = Screen.addPanel(parent, 0), false));
        Screen tray = Screen.addPanel(container, 0);
        Screen.addSpacer(container);
        Screen frame = Screen.addBox(tray, 110, 8, 0x00AAFF);
        Screen fillRow = Screen.addHorizontalGroup(tray, false);
        loadingBar = Screen.addBox(tray, 0, 8, 0xF7D104);
        loadingBar.setMargins(1, 0, 5, 0);
        frame.setMargins(1, 0, 5, 0);
        Screen.addSpacer(fillRow);
        Screen.addImage(stacked, 63);
        updateLoadingBar(0);
        System.gc();
    }

    /**
     * Fill width is percent of 110 rounded down: 50 gives 55, 75 gives 82; out-of-range values, or
     * no bar, leave it unchanged.
     */
    private void updateLoadingBar(int percent) {
        if (percent >= 0 && percent <= 100 && loadingBar != null) {
            int w = percent * 110;
            w /= 100;
            loadingBar.setSize(w, 8);
            loadingBar.setAnchor(36);
        }
    }

    /**
     * Moves the panel vertically by GameState.getScrollStep() times scrollDirection, so a zero
     * direction does not move it.
     */
    private static void scrollPage() {
        pagePanel.scroll(0, GameState.getScrollStep() * scrollDirection);
    }

    // Draws a framed box with an offset shadow and returns the inner box.
    private static Screen createFrame(Screen parent, int cellW, int cellH, int gridX, int color, int shadow) {
        int sx = SoundLoader.toScreenX(100 - (cellW << 1));
        int sy = SoundLoader.toScreenY(100 - (cellH << 1));

        Screen.addBox(parent, sx, sy, color);
        int ex = SoundLoader.toScreenX(100 - (cellW + 1 << 1));
        int ey = SoundLoader.toScreenY(100 - (cellH + 1 << 1));

        // Keeps the shadow inset equal on both axes: each gap keeps only its even part, then the
        // smaller gap widens to match. Example: x values 120 and 116, y values 90 and 87 give gaps
        // 4 and 2, so dy drops from 88 to 86 and both gaps are 4.
        int dx = ex + (sx - ex) % 2;
        int dy = ey + (sy - ey) % 2;
        if (sx - dx != sy - dy) {
            if (sx - dx < sy - dy) {
                dx -= Math.abs((sx - dx) - (sy - dy));
            } else {
                dy -= Math.abs((sx - dx) - (sy - dy));
            }
        }

        Screen.addBox(parent, dx, dy, shadow);
        int gx = SoundLoader.toScreenX(100 - (cellW + gridX << 1));
        int gy = SoundLoader.toScreenY(100 - (cellH + gridX << 1));

        return Screen.addBox(parent, gx, gy, shadow);
    }

    /**
     * Builds the grid once with (5, 14, 60), every cell (i, j) for i below 5 and j below 14 set to
     * 1; screenReady is set true on every call.
     */
    private void ensureTileGrid() {
        if (tileGrid == null) {
            tileGrid = new TileGrid(5, 14, 60);
            tileGrid.setOrigin(0, 0);
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 14; j++) {
                    tileGrid.setCell(i, j, 1);
                }
            }
        }
        GameState.screenReady = true;
    }

    /**
     * Text textId in a scroll panel inside a framed box, with two frames of image 26 handed to the
     * panel as its arrows; pagePanel is kept for scrollPage.
     */
    private void buildScrollPage(int headerGlyph, int textId) {
        buildLayout(headerGlyph, true);
        Screen.addSpacer(mainGroup);

        Screen section = Screen.addPanel(mainGroup, 0);

        Screen frame = createFrame(section, 1, 13, 3, 0xDCFF, 0x98EB);
        pagePanel = Screen.addScrollPanel(frame, true);

        Screen content = Screen.addVerticalGroup(pagePanel, true);
        content.setAnchor(17);
        Screen.addText(content, textId, 256);

        Screen arrows = Screen.addHorizontalGroup(mainGroup, true);
        Screen upArrow = Screen.addImage(arrows, 26);
        upArrow.getSprite().setFrame(0);
        Screen downArrow = Screen.addImage(arrows, 26);
        downArrow.getSprite().setFrame(1);
        pagePanel.setScrollArrows(downArrow.getSprite(), upArrow.getSprite());

        GameState.setLayers(false, true);
        Screen.addSpacer(mainGroup);
    }

    /**
     * One row and one marker per glyph id; the marker at selectedIndex starts selected, so a
     * screen restored by popState shows its saved entry. The rows go into a new group in the
     * panel, not into the box createFrame returns.
     */
    private void buildButtons(int headerGlyph, int[] glyphIds) {
        buildLayout(headerGlyph, true);

        Screen.addSpacer(mainGroup);

        Screen right = Screen.addPanel(mainGroup, 0);

        Screen.addSpacer(mainGroup);

        createFrame(right, 1, 30, 3, 0xDCFF, 0x98EB);

        right = Screen.addVerticalGroup(right, false);

        if (glyphIds != null) {
            for (int i = 0; i < glyphIds.length; i++) {
                Screen row = Screen.addHorizontalGroup(right, false);

                if (buttons[i] == null) {
                    buttons[i] = Screen.addImage(row, 61);
                }

                if (i == selectedIndex) {
                    buttons[i].setSelected(true);
                } else {
                    buttons[i].setSelected(false);
                }

                Screen.addText(row, glyphIds[i], 0);
                Screen.addSpacer(row);
            }
        }
    }

}
