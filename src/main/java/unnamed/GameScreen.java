/*
 * Runs one level of a game on a 5x5 grid. Level records build track paths, queued pieces move
 * along up to three columns, the player pairs units to merge them, and finished units fly off,
 * either to a matching enemy waiting in one of three lanes or off the top. A small state machine
 * drives everything: update() dispatches on state, pushState and popState keep the two most recent
 * previous states, and each handler uses firstFrame for one-time setup. Construction enters state
 * 1 (sprites), then 2 (level load), then 3 (play); 4 is the pause menu, 6 clears a blocked column,
 * 7 sweeps units back, and 5 runs the end-of-level sequence. handleKey only sets cursor and
 * selection fields, updateLevel acts on them in the next frame, and paint draws from the same
 * fields.
 */
package unnamed;

import AlbeVio.Application;
import AlbeVio.AlbeVio_2;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen implements InputHandler, GameConstants {
    /**
     * Lane anchor points, indexed by lane 0..2. Enemy sprites, hammer and bang effects, the flying
     * unit's destination and the score popup are all placed relative to them. laneY works out to
     * 40, 60 and 80, rising with the lane index.
     */
    public static int[]   laneX = {0, 0, 0};
    public static int[]   laneY = {20 * 2, 30 * 2, 40 * 2};
    /**
     * The last three pressed key codes, oldest first. handleKey shifts it on every press and
     * checks it for the 32, 128, 32768 sequence.
     */
    private int[]         keyHistory = {0, 0, 0};
    /**
     * Selects the handler run by update(): 1 setup, 2 level load, 3 play, 4 pause menu, 5 end
     * sequence, 6 blocked-column clear, 7 sweep.
     */
    private int           state;
    /**
     * Set by pushState and popState so that the handler of a newly entered state can do one-time
     * work; each handler clears it itself.
     */
    private boolean       firstFrame;
    private boolean       paused;
    /**
     * Holds 25 cell kinds in row-major grid order, read from the level record and decoded by
     * buildLevel.
     */
    private byte[]        levelData;
    /**
     * Milliseconds per movement step for each column, recomputed every play frame; columnTimers
     * keeps the unused time carried between frames.
     */
    private int[]         moveDelays;
    private long[]        columnTimers;
    /**
     * The 5x5 grid, indexed row * 5 + col. It is allocated once and reused by every level.
     */
    private PathSegment[] cells;
    private int           columnCount;
    /**
     * The first path segment of each column, filled by buildLevel; cellDirs holds the direction
     * each column's path starts with.
     */
    private PathSegment[] spawnCells;
    private int[]         cellDirs;
    /**
     * Speed level used by the step-delay formulas. Only arcade mode resets it and derives it from
     * deliveries.
     */
    private int           progress;
    /**
     * The grid cell under the cursor, 0..24. It starts at 8, which is row 1, column 3 counting
     * from zero.
     */
    private int           cursorIndex;
    private Sprite        topBarSprite;
    private Sprite        hudSprite;
    private Sprite        bottomSprite;
    /**
     * For each lane, the grid index of its end cell; lanePartnerIndex holds the locked cell paired
     * with it. paintObjects uses both to layer lanes around units.
     */
    private int[]         laneCellIndex;
    private int[]         lanePartnerIndex;
    /**
     * One animated sprite per column, placed at the column's end segment. updateLevel runs it
     * while the column head stands on a closed segment.
     */
    private Sprite[]      pumpSprites;
    private static final int[] pumpFrames = {
        100, 0, 150, 1, 200, 2, 250, 3
    };
    private Animation[]   pumpAnims;
    /**
     * The unit under the cursor. It is null on an empty cell and while a unit is flying.
     */
    private Unit          cursorNode;
    /**
     * The first pick of a merge; targetNode is the second. handleKey sets both, and updateLevel
     * performs or cancels the merge on its next frame.
     */
    private Unit          selectedNode;
    private Unit          targetNode;
    /**
     * Number of piece types that spawnPieces checks for a zero cooldown; initLevelState sets it to
     * 4.
     */
    private int           levelCount;
    /**
     * Counts spawnPieces calls; spawnEnemy only picks a type whose cooldown is below this count.
     */
    private int           tickCount;
    /**
     * Counts six-piece groups queued by spawnPieces; the difference across one call is that call's
     * group count.
     */
    private int           removedCount;
    /**
     * Slot bits for the six type-107 bonus units, in shuffled order; nextPowerIndex counts how
     * many have been placed.
     */
    private int[]         shuffledPieces;
    private int           nextPowerIndex;
    /**
     * Power-up types 101..106 present in this level, packed at the front; bonusTypeCount entries
     * are valid.
     */
    private int[]         typePool;
    /**
     * Bonus value from the level record. It is zeroed when GameState flags already contain it, and
     * reported through setCurrentFlag at the end when a type-107 unit was delivered.
     */
    public int            bonusType;
    /**
     * A finished unit taken off its column and animated by updateLevel. Only one unit flies at a
     * time; other finished units wait.
     */
    private Unit          flyingNode;
    private boolean       flyingStarted;
    private boolean       flyingLanding;
    private int           trailCount;
    private Sprite        trailHead;
    private Sprite[]      trailSprites;
    /**
     * Frames left in the state-7 sweep.
     */
    private int           clearTimer;
    /**
     * Head of each column's doubly linked unit list. The head is the oldest unit, and columnTails
     * holds the newest one queued.
     */
    private Unit[]        columns;
    private Unit[]        columnTails;
    /**
     * Per column, bit n set means a piece with slot n may be queued there.
     */
    private byte[]        columnMask;
    /**
     * A permutation of pending-queue indices, reshuffled for each use.
     */
    private int[]         order;
    /**
     * The pending piece queue: a slot number per entry, with -1 meaning empty. pendingUnitType
     * holds the matching unit type.
     */
    private byte[]        pendingSlot;
    private int[]         pendingUnitType;
    /**
     * Per piece type, the number of queued groups still to pass before the type appears.
     * spawnEnemy skips entries of 255, and spawnPieces only queues a type whose entry is exactly
     * 0.
     */
    private int[]         typeCooldown;
    private int           blockedColumn;
    /**
     * Six values from the level record; only whether each is non-zero is used, to fill typePool.
     */
    private int[]         bonusCounts;
    /**
     * Units delivered this level. In campaign mode the level ends when this reaches targetCount.
     */
    private int           piecesCleared;
    private int           targetCount;
    // Stack of previous states, restored by popState()
    private int[]         stateStack;
    private int           stackTop;
    /**
     * Deliveries per type-107 bonus unit; bonusRemainder accumulates groups queued towards the
     * next one.
     */
    private int           cellsPerBonus;
    private int           bonusRemainder;
    private int           bonusTypeCount;
    private boolean       bonusActive;
    /**
     * Per-lane enemy deadlines as absolute mTime values. Lanes 0..enemyCount-1 are occupied, and
     * removeEnemy keeps them packed at the front.
     */
    private long[]        enemyTimers;
    private int[]         enemyTypes;
    private Sprite[]      enemyBodies;
    private Sprite[]      enemyHats;
    private Sprite[]      enemyFaces;
    /**
     * Per-lane enemy state: 0 walking in, 1 waiting, 2 after the deadline passed, 3 after a
     * matching delivery, 4 walking off.
     */
    private int[]         enemyStates;
    private int           enemyCount;
    /**
     * The mTime at which campaign mode may add another enemy.
     */
    private long          nextSpawnTime;
    private int           spawnToggle;
    /**
     * Height in pixels of each waiting enemy's fill bar; enemyTicks accumulates milliseconds
     * towards the next pixel.
     */
    private int[]         enemyFrame;
    private int[]         enemyTicks;
    /**
     * Round-robin position in typeCooldown used by spawnEnemy to choose the next enemy type.
     */
    private int           scanIndex;
    /**
     * Counts enemies that entered state 3; bangHits counts those that entered state 2. updateState
     * reports both.
     */
    private int           hammerHits;
    private int           bangHits;
    private boolean[]     enemyJustChanged;
    private static final int[] hammerFrames = {
        100, 0, 200, 1, 300, 2
    };
    private static final int[] bangFrames = {
        100, 0, 200, 1, 300, 2
    };
    private Animation[]   hammerAnims;
    private Animation[]   bangAnims;
    private Sprite[]      hammerSprites;
    private Sprite[]      bangSprites;
    /**
     * The lane the flying unit is heading for, or -1. enemyMatched stays true once a matching
     * enemy was found on landing.
     */
    private int           selectedLane;
    private boolean       enemyMatched;
    private boolean       flyingActive;
    /**
     * The y coordinate the trail head is easing towards.
     */
    private int           targetY;
    private int           score;
    /**
     * The mTime at which the last merge finished a unit; addScoreText measures the enemy deadline
     * from it.
     */
    private long          comboStart;
    private int           comboCount;
    /**
     * The mTime until which the type-101 slowdown applies.
     */
    private long          bonusEndTime;
    /**
     * The mTime at which phase 1 of the end sequence may continue.
     */
    private long          countdownEnd;
    private boolean       clearing;
    /**
     * Step of the end-of-level sequence run by updateState.
     */
    private int           phase;
    /**
     * Set when the level ends by reaching the target, by the key sequence or by a frame with
     * timeUp handling in updateState. It is cleared when a blocked column ends the level.
     */
    private boolean       timeUp;
    /**
     * Head of the paint list rebuilt by paintObjects, ordered by posY.
     */
    private Unit          sortedHead;
    private int           comboLength;
    private long          comboTextEnd;
    private int           comboX;
    private int           comboY;
    private long          scoreTextEnd;
    private int           scoreTextX;
    private int           scoreTextY;
    /**
     * Clear animations spawned in state 6; clearCount counts the slots used.
     */
    private Sprite[]      clearSprites;
    private boolean       clearAny;
    private Animation     clearAnim;
    private static final int[] clearFrames = {
        0, 0, 10, 1, 20, 2, 30, 3
    };
    private int           clearCount;
    /**
     * HUD strings, rebuilt only when their values change and drawn by paintHud.
     */
    public static String  comboText = "";
    public static String  levelText = "";
    public static String  bonusPopText = "";
    public static String  scoreText = "";
    public static String  clockText = "";
    private Sprite        backgroundSprite;

    /**
     * Fields start empty; sprites and arrays come later from initGameObjects and initLevelState.
     * pushState(1) puts 0 on the stack and enters state 1.
     */
    public GameScreen() {
        state = 0;
        firstFrame = true;
        paused = false;
        levelData = null;
        moveDelays = null;
        columnTimers = null;
        cells = null;
        spawnCells = null;
        cellDirs = null;
        progress = 0;
        cursorIndex = 8;
        topBarSprite = null;
        hudSprite = null;
        bottomSprite = null;
        laneCellIndex = new int[3];
        lanePartnerIndex = new int[3];
        pumpSprites = null;
        pumpAnims = null;
        cursorNode = null;
        selectedNode = null;
        targetNode = null;
        levelCount = 1;
        tickCount = 0;
        removedCount = 0;
        shuffledPieces = null;
        nextPowerIndex = 0;
        typePool = null;
        bonusType = 0;
        flyingNode = null;
        flyingStarted = false;
        flyingLanding = false;
        trailCount = 0;
        trailHead = null;
        trailSprites = new Sprite[]{
            null, null, null, null, null, null, null, null, null, 
            null, null, null, null, null, null, null
        };
        columns = null;
        columnTails = null;
        columnMask = null;
        order = null;
        pendingSlot = null;
        pendingUnitType = null;
        typeCooldown = null;
        blockedColumn = 0;
        bonusCounts = null;
        stateStack = new int[]{
            -1, -1
        };
        stackTop = -1;
        bonusTypeCount = 0;
        bonusActive = false;
        enemyTimers = null;
        enemyTypes = null;
        enemyBodies = null;
        enemyHats = null;
        enemyFaces = null;
        enemyStates = null;
        enemyCount = 0;
        nextSpawnTime = 0L;
        spawnToggle = 0;
        enemyFrame = null;
        enemyTicks = null;
        scanIndex = 0;
        hammerHits = 0;
        bangHits = 0;
        enemyJustChanged = null;
        hammerAnims = null;
        bangAnims = null;
        hammerSprites = null;
        bangSprites = null;
        selectedLane = -1;
        enemyMatched = false;
        flyingActive = false;
        targetY = 0;
        score = 0;
        comboStart = 0L;
        comboCount = 0;
        bonusEndTime = 0L;
        countdownEnd = 0L;
        clearing = false;
        phase = 0;
        timeUp = false;
        sortedHead = null;
        comboLength = 0;
        comboTextEnd = 0L;
        comboX = 0;
        comboY = 0;
        scoreTextEnd = 0L;
        scoreTextX = 0;
        scoreTextY = 0;
        clearSprites = null;
        clearAny = false;
        clearAnim = null;
        clearCount = 0;
        backgroundSprite = null;
        pushState(1);
    }

    /**
     * Enters state 2, which reloads the level on the next update without recreating sprites. The
     * current state goes onto the stack.
     */
    public final void restart() {
        pushState(2);
    }

    /**
     * Maps raw codes to the codes handleKey tests. 1, 2, 4 and 8 become 64, 4096, 256 and 1024,
     * which step the cursor up a row, down a row, left and right. 512 and the OK soft key become
     * 65536, the select code. Any other code is returned unchanged.
     */
    public final int passThrough(int key) {
        switch(key) {
            case 1:
                key = 16 * 4;
                break;
            case 2:
                key = 16 * 256;
                break;
            case 4:
                key = 256;
                break;
            case 8:
                key = 16 * 64;
                break;
            case 512:
            case AlbeVio_2.SK_OK:
                key = 16 * 4096;
        }
        return key;
    }

    /**
     * Only presses act. The select check and the two movement chains are separate, so a diagonal
     * code moves the cursor by both a column and a row in one press.
     */
    public final void handleKey(int key, boolean pressed, int x, int y) {
        if(pressed) {
            keyHistory[0] = keyHistory[1];
            keyHistory[1] = keyHistory[2];
            keyHistory[2] = key;
            // The first select picks the unit under the cursor. A second select on a different
            // unit names the merge target, and a select on the picked unit again cancels.
            if(key == 65536 && cursorNode != null) {
                if(selectedNode == null) {
                    selectedNode = cursorNode;
                    GameState.playSound(13);
                } else if(selectedNode != cursorNode) {
                    targetNode = cursorNode;
                    // The target is refused when the two units can't merge or the target won't
                    // accept the picked unit's slot mask. The old pick's chain is reset, and the
                    // unit under the cursor becomes the new first pick.
                    if(!targetNode.canMergeWith(selectedNode) || targetNode.canMergeWith(selectedNode) && !targetNode.acceptsInput(selectedNode.slotMask)) {
                        GameState.playSound(13);
                        selectedNode.resetChain();
                        selectedNode.flipped = false;
                        selectedNode = cursorNode;
                        targetNode = null;
                    }
                } else {
                    selectedNode = null;
                    targetNode = null;
                }
            }

            // 256, 32 and 2048 step one cell left unless the cursor is in column 0; 1024, 128 and
            // 8192 step right unless it is in column 4. For example, from index 10, which is
            // column 0, a left press is ignored.
            if(key == 256 || key == 32 || key == 2048) {
                if(cursorIndex % 5 != 0) {
                    --cursorIndex;
                    cursorNode = cells[cursorIndex].occupant;
                }
            } else if(key == 1024 || key == 128 || key == 8192) {
                if(cursorIndex % 5 != 5 - 1) {
                    ++cursorIndex;
                    cursorNode = cells[cursorIndex].occupant;
                }
            }

            // 64, 32 and 128 move up one row when the index is at least 5; 4096, 2048 and 8192
            // move down from rows 0 to 3. For example, from 8, code 2048 goes left to 7 and then
            // down to 12.
            if(key == 64 || key == 32 || key == 128) {
                if(cursorIndex >= 5) {
                    cursorIndex -= 5;
                    cursorNode = cells[cursorIndex].occupant;
                }
            } else if(key == 4096 || key == 2048 || key == 8192) {
                if(cursorIndex < 4 * 5) {
                    cursorIndex += 5;
                    cursorNode = cells[cursorIndex].occupant;
                }
            } else if(key == AlbeVio_2.SK_CANCEL && GameState.screenReady) {
                setPaused(true);
            }

            // Pressing 32, then 128, then 32768 ends the level as if the target were met: timeUp
            // is set and the end sequence starts.
            if(key == 2 * 16384 && keyHistory[0] == 32 && keyHistory[1] == 128) {
                timeUp = true;
                pushState(5);
            }
        }

    }

    private void updateFrame() {
        updateState();
    }

    /**
     * Run by phase 0 of the end sequence. If any column head still has remaining above -5, state 7
     * sweeps the columns back first, and the sequence resumes when that state pops. It then arms a
     * one-second wait for phase 1 and sends every enemy into state 4 so that they walk off.
     */
    private void beginCountdown() {
        int stillRunning = 0;

        for(int column = 0; column < columnCount; ++column) {
            // Each head contributes a 1 to the OR when its remaining is above -5, so one such
            // column is enough to trigger the sweep.
            stillRunning |= columns[column].remaining > 0 - 5?1:0;
        }

        if(stillRunning != 0) {
            pushState(7);
        }

        countdownEnd = AlbeVio_2.mTime + 1000;
        clearing = true;

        for(int lane = 0; lane < enemyCount; ++lane) {
            setEnemyState(lane, 4);
        }

    }

    /**
     * The first call only clears firstFrame. The second creates the long-lived sprites and pushes
     * state 2.
     */
    private void advanceStage() {
        if(firstFrame) {
            firstFrame = false;
        } else {
            initGameObjects();
            pushState(2);
        }
    }

    /**
     * Loads the level record and builds the grid, refreshes the HUD strings, and marks the screen
     * ready so that paint stops drawing the loading view. It then enters play.
     */
    private void startRound() {
        GameState.alternateSound = true;
        initLevelState();
        resetTexts();
        GameState.screenReady = true;
        pushState(3);
    }

    /**
     * Advances the end sequence by one phase per call: score, bonus count, multiplier count, flag,
     * reset, then the end screen. Enemies keep updating throughout so they can finish walking off.
     * It returns true only on the call that shows the end screen, and updateFrame ignores the
     * result.
     */
    private boolean updateState() {
        updateEnemies();
        switch(phase) {
            case 0:
                if(timeUp) {
                    beginCountdown();
                }
                break;
            case 1:
                // Phase 1 holds until the countdown set by beginCountdown passes; the phase
                // counter does not advance while it returns early.
                if(timeUp && AlbeVio_2.mTime < countdownEnd) {
                    return false;
                }

                GameState.setCurrentScore(score);
                break;
            case 2:
                GameState.setCurrentBonus(hammerHits);
                break;
            case 3:
                GameState.setCurrentMultiplier(bangHits);
                break;
            // The flag is 0 when the level was lost. After a win it is the level's bonus value,
            // but only if a type-107 unit was delivered.
            case 4:
                if(!timeUp) {
                    GameState.setCurrentFlag((byte)0);
                } else if(bonusType != 0 && bonusActive) {
                    GameState.setCurrentFlag((byte)bonusType);
                }
                break;
            case 5:
                reset();
                break;
            // The final phase repeats on every call, since phase is not incremented here. In
            // campaign mode screen 17 follows a win and 18 a blocked column; arcade mode always
            // shows 19.
            default:
            if(GameState.soundEnabled && GameState.loopMode) {
                GameState.playSound(9);
            }

            System.gc();
            if(GameState.debugMode) {
                if(timeUp) {
                    showEndScreen(17);
                } else {
                    showEndScreen(18);
                }
            } else {
                showEndScreen(19);
            }

            return true;
        }

        ++phase;
        return false;
    }

    /**
     * State values outside 1..7 do nothing.
     */
    public final void update() {
        switch(state) {
            case 1:
                advanceStage();
                break;
            case 2:
                startRound();
                break;
            case 3:
                updateLevel();
                break;
            case 4:
                showPauseMenu();
                break;
            case 5:
                updateFrame();
                break;
            case 6:
                updateBlockedColumn();
                break;
            case 7:
                updateClear();
                break;
            default:
        }
    }

    /**
     * Pauses only if the game is not already paused, but always stops sound.
     */
    public final void pause() {
        if(!paused) {
            setPaused(true);
        }

        GameState.stopSound();
    }

    public final void resume() {
        GameState.stopSound();
    }

    /**
     * Pausing freezes the AlbeVio_2 clock and pushes state 4 unless the game is already in it.
     * Unpausing pops back to the interrupted state. The stack holds two entries, so pauses and
     * unpauses have to stay paired.
     */
    private void setPaused(boolean pause) {
        GameState.cursorHidden = pause;
        if(pause) {
            paused = true;
            AlbeVio_2.mTimePaused = true;
            if(state != 4) {
                pushState(4);
            }
        } else {
            paused = false;
            AlbeVio_2.mTimePaused = false;
            popState();
        }
    }

    /**
     * Before the level is ready, fills the 128x160 screen and draws the loading graphic.
     * Afterwards it draws the board, then the HUD once its sprite exists, then the cursor unless
     * it is hidden.
     */
    public final void paint(Graphics graphics) {
        if(!GameState.screenReady) {
            graphics.setColor(43775);
            graphics.fillRect(0, 0, 128, 160);
            LayoutTable.drawLoading(graphics);
        } else {
            paintObjects(graphics);
            if(hudSprite != null) {
                paintHud(graphics);
            }

            if(!GameState.cursorHidden && LayoutTable.cursor != null) {
                LayoutTable.cursor.paint(graphics);
            }
        }

    }

    /**
     * Keeps only the two most recent previous states; when both slots are used the older one is
     * dropped by shifting the top down. Trace: the constructor leaves the stack as [0] with state
     * 1, push(2) gives [0, 1] with state 2, and push(3) gives [1, 2] with state 3.
     */
    private void pushState(int newState) {
        if(stackTop >= 1) {
            stateStack[stackTop - 1] = stateStack[stackTop];
        } else {
            ++stackTop;
        }

        stateStack[stackTop] = state;
        state = newState;
        firstFrame = true;
    }

    /**
     * Returns to the top saved state and sets firstFrame again, so the resumed handler repeats its
     * entry work. For example, returning from 4 to 3 makes updateLevel skip one frame.
     */
    private void popState() {
        state = stateStack[stackTop];
        firstFrame = true;
        --stackTop;
    }

    /**
     * On entry, hides the cursor and hands input to the shared layout table showing screen 23. The
     * game stays in state 4 until setPaused(false) pops it, as onLevelEnd does.
     */
    private void showPauseMenu() {
        if(firstFrame) {
            firstFrame = false;
            GameState.cursorHidden = true;
            GameState.layoutTable.setState(23);
            AlbeVio_2.setInputHandler(GameState.layoutTable);
        }

    }

    /**
     * Moves the absolute deadlines that depend on mTime later by delta: all three enemy timers and
     * the next spawn time. Comparisons against mTime then act as if those delta milliseconds had
     * not passed for them.
     */
    public final void advanceTimers(long delta) {
        for(int lane = 0; lane < 3; ++lane) {
            enemyTimers[lane] += delta;
        }

        nextSpawnTime += delta;

    }

    /**
     * Unlinks a unit from its column list, moves the column's head or tail if the unit was at
     * either end, and frees its grid cell. The unit's own prevUnit and nextUnit are left as they
     * were. That is what lets removeByType, mergeAllMatching, updateLevel and reset keep walking a
     * list while removing from it.
     */
    private void removeNode(Unit unit) {
        Unit prev = unit.prevUnit;
        Unit next = unit.nextUnit;
        --Unit.unitCount;

        // The tail check comes before the head check, so a lone unit clears both ends. The search
        // stops at the column whose head was the unit.
        for(int column = 0; column < columnCount; ++column) {
            if(columnTails[column] == unit) {
                columnTails[column] = prev;
            }

            if(columns[column] == unit) {
                columns[column] = next;
                break;
            }
        }

        if(prev != null) {
            prev.nextUnit = next;
        }

        if(next != null) {
            next.prevUnit = prev;
        }

        unit.track.occupant = null;
        System.gc();
    }

    /**
     * Removes every on-track unit of the given type in all columns, including the chosen unit
     * itself. A column's walk stops at its first unit with negative remaining.
     */
    private void removeByType(int type) {
        for(int column = 0; column < columnCount; ++column) {
            for(Unit unit = columns[column]; unit != null && unit.remaining >= 0; unit = unit.nextUnit) {
                if(unit.unitType == type) {
                    removeNode(unit);
                }
            }
        }

        System.gc();
    }

    /**
     * Runs once per play frame, in this order: column speeds, the pending merge, movement and
     * completion, the flying unit, the cursor, enemies in campaign mode, and a refill when a
     * column's queue has run out. It returns early into state 6 when a unit can't move.
     */
    private void updateLevel() {
        if(firstFrame) {
            // Skips the frame after entering or returning to state 3, because pushState and
            // popState both set firstFrame.
            firstFrame = false;
            return;
        }

        updateClockText();

        for(int column = 0; column < columnCount; ++column) {
            // The base step delay falls linearly with progress: 150 ms at progress 0 and 102 ms at
            // 32. The rules below overwrite it in order, so the bonus slowdown wins over the
            // others.
            moveDelays[column] = 150 - 150 * progress / 100;
            // When a column head stands on a closed segment, the column's pump animation runs and
            // its sound plays. In campaign mode the delay becomes 350 - progress. When the head
            // leaves, the pump is rewound and hidden.
            if(columns[column].track.closed) {
                if(GameState.debugMode) {
                    moveDelays[column] = 350 - progress;
                }

                pumpSprites[column].setActive(true);
                pumpSprites[column].start();
                GameState.playSound(14);
            } else if(pumpSprites[column].isActive()) {
                pumpSprites[column].advance();
                pumpSprites[column].rewind();
                pumpSprites[column].setActive(false);
            }

            // A column whose head has remaining below 75 steps every 20 ms.
            if(columns[column].remaining < 75) {
                moveDelays[column] = 20;
            }

            // For 15 s after a type-101 unit finishes, delays become 350 - 350 * progress / 100,
            // for example 350 ms at progress 0 and 238 ms at 32.
            if(AlbeVio_2.mTime < bonusEndTime) {
                moveDelays[column] = 350 - 350 * progress / 100;
            }
        }

        // The picked unit is drawn flipped while it is selected. A pending target is resolved
        // here, one merge per frame.
        if(selectedNode != null) {
            selectedNode.flipped = true;
            if(targetNode != null && selectedNode.canMergeWith(targetNode)) {
                // The mask is read before mergeFrom, because the merge may change it.
                byte mask = selectedNode.slotMask;
                // Type 103 adds a slot to a regular unit (type below 100) and disappears. In both
                // orders the regular unit stays picked. Pairing it with another special unit just
                // drops both picks.
                if(targetNode.unitType == 103) {
                    if(selectedNode.unitType < 100) {
                        selectedNode.addSlot();
                        removeNode(targetNode);
                        targetNode = null;
                    } else {
                        selectedNode = null;
                        targetNode = null;
                    }
                } else if(selectedNode.unitType == 103) {
                    if(targetNode.unitType < 100) {
                        targetNode.addSlot();
                        removeNode(selectedNode);
                        selectedNode = targetNode;
                        targetNode = null;
                    } else {
                        selectedNode = null;
                        targetNode = null;
                    }
                } else if(selectedNode.unitType == 105) {
                    if(targetNode.unitType < 100) {
                        mergeAllMatching(targetNode);
                        removeNode(selectedNode);
                    }

                    selectedNode = null;
                    targetNode = null;
                } else if(targetNode.unitType == 105) {
                    if(selectedNode.unitType < 100) {
                        mergeAllMatching(selectedNode);
                        removeNode(targetNode);
                    }

                    selectedNode = null;
                    targetNode = null;
                } else if(selectedNode.unitType == 106) {
                    if(targetNode.unitType < 100) {
                        removeByType(targetNode.unitType);
                        removeNode(selectedNode);
                    }

                    selectedNode = null;
                    targetNode = null;
                } else if(targetNode.unitType == 106) {
                    if(selectedNode.unitType < 100) {
                        removeByType(selectedNode.unitType);
                        removeNode(targetNode);
                    }

                    selectedNode = null;
                    targetNode = null;
                    System.gc();
                } else if(targetNode.acceptsInput(mask)) {
                    targetNode.mergeFrom(selectedNode);
                    removeNode(selectedNode);
                    comboLength = targetNode.chainLength;
                    if(comboLength > 2) {
                        comboTextEnd = AlbeVio_2.mTime + 1500;
                        comboX = targetNode.posX;
                        comboY = targetNode.posY;
                        comboText = new StringBuffer().append('x').append(Integer.toString(comboLength)).toString();
                    }

                    // A finished target drops the pick and records comboStart for the score bonus.
                    // Otherwise the target becomes the pick, so merges can chain.
                    if(targetNode.isDone()) {
                        selectedNode = null;
                        comboStart = AlbeVio_2.mTime;
                    } else {
                        selectedNode = targetNode;
                    }

                    targetNode = null;
                    GameState.playSound(13);
                    System.gc();
                }
            } else if(targetNode != null) {
                selectedNode.flipped = false;
                selectedNode = null;
                targetNode = null;
            }
        }

        boolean spawnNeeded = false;

        for(int column = 0; column < columnCount; ++column) {
            // Whole steps are taken from the accumulated time and the remainder is kept. With a
            // 150 ms delay and 320 ms accumulated, the column moves 2 steps and keeps 20 ms.
            columnTimers[column] += AlbeVio_2.mDeltaTime;
            int steps = (int)(columnTimers[column] / moveDelays[column]);
            columnTimers[column] %= moveDelays[column];
            // A refill is needed once a column is empty or its tail has reached the track, meaning
            // no queued units wait behind it.
            if(columnTails[column] == null || columnTails[column].remaining >= 0) {
                spawnNeeded = true;
            }

            for(Unit unit = columns[column]; unit != null; unit = unit.nextUnit) {
                int gap = 0;
                int move = steps;
                // An on-track unit more than 22 ahead of the unit behind it holds still this
                // frame. For example, at remaining 60 with its follower at 30, the gap is 30 and
                // it doesn't move.
                if(unit.remaining >= 0 && unit.nextUnit != null) {
                    gap = unit.remaining - unit.nextUnit.remaining;
                }

                if(gap > 22) {
                    move = 0;
                }

                // Units are taken for flight only while nothing else flies; other finished units
                // keep moving until a later frame.
                if(flyingNode == null && unit.isDone()) {
                    int type;
                    // Special units other than 104 and 107 never fly. 101 starts the 15 s
                    // slowdown, 102 starts the state-7 sweep, and the rest are left in place.
                    if((type = unit.unitType) >= 100 && type != 104 && type != 107) {
                        if(type == 101) {
                            bonusEndTime = AlbeVio_2.mTime + 15000;
                            removeNode(unit);
                        } else if(type == 102) {
                            pushState(7);
                            removeNode(unit);
                        }
                    } else {
                        flyingNode = unit;
                        removeNode(unit);
                        System.gc();
                        flyingNode.flipped = false;
                        if(type == 107) {
                            bonusActive = true;
                        }

                        cursorIndex = flyingNode.track.index;
                    }
                }

                // A unit that can't move ends the frame at once: the column is recorded and state
                // 6 clears it and ends the level as lost. Later columns are not processed this
                // frame.
                if(!unit.retreat(move)) {
                    blockedColumn = column;
                    pushState(6);
                    return;
                }

                if(selectedNode == null) {
                    unit.flipped = false;
                }
            }
        }

        // The flight begins on the frame after the unit is taken, and the cursor loses its unit
        // until the flight ends.
        if(flyingNode != null && !flyingActive) {
            cursorNode = null;
            flyingActive = true;
        }

        if(flyingActive) {
            // The trail head starts at the top edge above the unit and aims 17 px above it.
            if(!flyingStarted) {
                trailHead.setPosition(flyingNode.posX, 0);
                flyingStarted = true;
                flyingLanding = false;
                selectedLane = -1;
                enemyMatched = false;
                targetY = flyingNode.posY - 17;
            }

            int headY = trailHead.getY();
            int headX = trailHead.getX();
            int step;
            // Each frame covers half the remaining distance plus one pixel, rounded away from
            // zero. From 0 towards 80 the head visits 41, 61, 71, 76 and 79; then the step is 0
            // and the unit lands.
            if((step = (targetY - headY) / 2) > 0) {
                ++step;
            } else if(step < 0) {
                --step;
            }

            if(!flyingLanding && step > 1) {
                headY += step;
            } else if(!flyingLanding && step <= 1) {
                headY = flyingNode.posY;
                flyingLanding = true;

                for(int lane = 0; lane < enemyCount; ++lane) {
                    if(enemyTypes[lane] == flyingNode.unitType && enemyStates[lane] == 1) {
                        selectedLane = lane;
                        enemyMatched = true;
                        break;
                    }
                }

                if(selectedLane == -1) {
                    targetY = 0;
                } else {
                    targetY = laneY[selectedLane];
                }
            } else if(flyingLanding) {
                if(selectedLane != -1) {
                    headX += (laneX[selectedLane] - headX) / 2;
                    headY += step;
                    flyingNode.setPosition(headX, headY + 17);
                    if(headY > laneY[selectedLane] - 38) {
                        addScoreText(selectedLane, flyingNode.chainLength);
                        setEnemyState(selectedLane, 3);
                        selectedLane = -1;
                        targetY = 0;
                    }
                } else {
                    headY += step;
                    if(!enemyMatched) {
                        flyingNode.setPosition(flyingNode.posX, headY + 17);
                    }

                    if(headY < 10) {
                        flyingStarted = false;
                        flyingLanding = false;
                        enemyMatched = false;
                        flyingActive = false;
                        addScore(flyingNode.chainLength);
                        selectedLane = -1;
                        flyingNode = null;
                        ++piecesCleared;
                        updateLevelText();
                        if(!timeUp) {
                            GameState.playSound(6);
                        }
                    }
                }
            }

            // Trail segments stack upward from 5 px above the head. With headY 65 and 10-px
            // segments, trailCount is 60 / 10 + 1 = 7, with tops at 50, 40 and so on down to -10,
            // so the last one runs past the top edge.
            trailHead.setRefPoint(5, 5);
            trailHead.setPosition(headX, headY);
            trailHead.setActive(true);
            trailCount = headY - 5;
            trailCount /= trailSprites[0].getHeight();
            ++trailCount;

            for(int segment = 0; segment < trailCount; ++segment) {
                int segmentY = headY - 5 - (segment + 1) * trailSprites[segment].getHeight();
                trailSprites[segment].setRefPoint(5, 0);
                trailSprites[segment].setPosition(headX, segmentY);
                trailSprites[segment].setActive(true);
            }
        } else {
            trailCount = 0;
        }

        // After a flight, or when the cell's unit is gone, the cursor takes whatever unit now
        // occupies its cell.
        if(cursorNode == null) {
            cursorNode = cells[cursorIndex].occupant;
        }

        // A unit in state 6 is not offered to the cursor.
        if(cursorNode != null && cursorNode.state == 6) {
            cursorNode = null;
        }

        // The cursor follows an on-track unit and takes over its cell index, so arrow keys
        // continue from where the unit has moved. Otherwise it sits on the cell's own position.
        if(cursorNode != null && cursorNode.remaining >= 0 && flyingNode == null) {
            LayoutTable.cursor.setPosition(cursorNode.posX, cursorNode.posY);
            cursorIndex = cursorNode.track.index;
        } else {
            LayoutTable.cursor.setPosition(cells[cursorIndex].x + 10, cells[cursorIndex].y + 5);
        }

        if(GameState.debugMode) {
            // Enemies arrive in campaign mode only. A new one comes every 15 s while fewer than three
            // are present, or at once when none is present, and only while the target still needs
            // more deliveries.
            if(AlbeVio_2.mTime >= nextSpawnTime && enemyCount < 3 || enemyCount == 0) {
                if(enemyCount < targetCount - piecesCleared) {
                    spawnEnemy();
                    nextSpawnTime = AlbeVio_2.mTime + 15000;
                }
            }

            // Enemies don't update while a unit flies, so selectedLane keeps pointing at the same
            // enemy; removeEnemy would otherwise shift the lanes down.
            if(!flyingActive) {
                updateEnemies();
            }
        }

        // The refill runs last, after all movement and removals of this frame.
        if(spawnNeeded) {
            spawnPieces();
        }
    }

    /**
     * Folds every other on-track unit of the same type, whose slot mask the given unit accepts,
     * into it, and removes each one absorbed.
     */
    private void mergeAllMatching(Unit unit) {
        for(int column = 0; column < columnCount; ++column) {
            for(Unit other = columns[column]; other != null && other.remaining >= 0; other = other.nextUnit) {
                if(other != unit && other.unitType == unit.unitType && unit.acceptsInput(other.slotMask)) {
                    unit.mergeFrom(other);
                    removeNode(other);
                }
            }
        }

    }

    /**
     * The cleared count is padded to the HUD width: "007" and "042" in arcade mode, " 7" in
     * campaign mode. Reaching targetCount in campaign mode ends the level. In arcade mode, progress
     * is piecesCleared * 64 / 100, so 50 deliveries give 32.
     */
    private void updateLevelText() {
        if(GameState.debugMode) {
            if(piecesCleared >= 10) {
                levelText = Integer.toString(piecesCleared);
            } else {
                levelText = new StringBuffer().append(" ").append(piecesCleared).toString();
            }
        } else if(piecesCleared >= 100) {
            levelText = Integer.toString(piecesCleared);
        } else if(piecesCleared >= 10) {
            levelText = new StringBuffer().append("0").append(piecesCleared).toString();
        } else {
            levelText = new StringBuffer().append("00").append(piecesCleared).toString();
        }

        if(GameState.debugMode && piecesCleared == targetCount) {
            timeUp = true;
            pushState(5);
            GameState.playSound(5);
        }

        if(!GameState.debugMode) {
            progress = piecesCleared * 64 / 100;
        }

    }

    /**
     * Sets comboCount from how much of the enemy's 60 s deadline remained when the unit was
     * finished, scaled to 0..100. For example, a deadline at 70000 ms and comboStart at 40000 give
     * 30000 * 100 / 60000 = 50, shown as "50x3" for a chain of 3 for 1.5 s.
     */
    private void addScoreText(int lane, int combo) {
        comboCount = (int)(enemyTimers[lane] - comboStart) * 100 / 60000;
        scoreTextX = laneX[lane];
        scoreTextY = laneY[lane];
        bonusPopText = new StringBuffer().append(Integer.toString(comboCount)).append("x").append(combo).toString();
        scoreTextEnd = AlbeVio_2.mTime + 1500;
    }

    /**
     * Adds 50 per chain link plus comboCount per link beyond the first, then clears comboCount.
     * For example, a chain of 3 with comboCount 50 scores 150 + 100 = 250. A call with -1 while
     * comboCount is 0 subtracts 50.
     */
    private void addScore(int combo) {
        score += combo * 50;
        score += (combo - 1) * comboCount;
        scoreText = Integer.toString(score);
        comboCount = 0;
    }

    /**
     * Formats mTime as mm:ss, for example 75300 ms as "01:15". Minutes above 99 print with three
     * digits.
     */
    private static void updateClockText() {
        int totalSeconds = AlbeVio_2.mTime / 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60;
        clockText = "";
        if(minutes < 10) {
            clockText = new StringBuffer().append(clockText).append('0').toString();
        }

        clockText = new StringBuffer().append(clockText).append(minutes).toString();
        clockText = new StringBuffer().append(clockText).append(":").toString();
        if(seconds < 10) {
            clockText = new StringBuffer().append(clockText).append('0').toString();
        }

        clockText = new StringBuffer().append(clockText).append(seconds).toString();
    }

    /**
     * Runs for up to 125 frames. Each frame, units push forward 11 pixels while closer than 22 to
     * the unit ahead. A column whose head has passed -10 is moved back to its spawn
     * segment, with units placed at -22, -44 and so on, so it re-enters from the start.
     */
    private void updateClear() {
        if(firstFrame) {
            firstFrame = false;
            clearTimer = 125;
            return;
        }

        for(int column = 0; column < columnCount; ++column) {
            for(Unit unit = columns[column]; unit != null; unit = unit.nextUnit) {
                int gap = 0;
                if(unit.prevUnit != null) {
                    gap = unit.prevUnit.remaining - unit.remaining;
                }

                if(gap < 22) {
                    unit.advance(11);
                }
            }
        }

        --clearTimer;
        int cleared = 0;

        for(int column = 0; column < columnCount; ++column) {
            if(columns[column].remaining <= 0 - 10) {
                ++cleared;

                PathSegment start;
                for(start = columns[column].track; !start.spawn; start = start.prev) {
                }

                int offset = -22;
                for(Unit unit = columns[column]; unit != null; unit = unit.nextUnit) {
                    unit.track = start;
                    unit.remaining = offset;
                    unit.trackPos = 0;
                    offset -= 22;
                }
            }
        }

        if(clearTimer <= 0 || cleared == columnCount) {
            if(stateStack[stackTop] == 3) {
                GameState.screenReady = true;
            } else {
                GameState.screenReady = false;
            }

            popState();
        }
    }

    /**
     * Removes every unit in every column, walking from tail to head, which works because
     * removeNode keeps the removed unit's prevUnit. It then clears every grid cell and empties
     * spawnCells, so getCell returns null until buildLevel runs again.
     */
    public final void reset() {
        for(int column = 0; column < columnCount; ++column) {
            for(Unit unit = columnTails[column]; unit != null; unit = unit.prevUnit) {
                removeNode(unit);
            }

            columnTails[column] = null;
        }

        piecesCleared = 0;
        if(cells != null) {
            for(int i = 0; i < cells.length; ++i) {
                if(cells != null) {
                    cells[i].clear();
                }
            }
        }

        for(int i = 0; i < spawnCells.length; ++i) {
            spawnCells[i] = null;
        }

    }

    /**
     * Clears a blocked column one unit per frame, then waits for the clear animations, then ends
     * the level as lost through state 5.
     */
    private void updateBlockedColumn() {
        if(firstFrame) {
            firstFrame = false;
            clearing = true;
            int count = 0;

            for(Unit unit = columns[blockedColumn]; unit != null && unit.remaining >= 0; unit = unit.nextUnit) {
                ++count;
            }

            // One animation slot per unit on the track, plus one.
            clearSprites = new Sprite[count + 1];
            clearCount = 0;
            return;
        }

        Unit unit;
        // A head that has not reached the track ends the removal; queued units stay in place.
        if((unit = columns[blockedColumn]) != null && unit.remaining < 0) {
            unit = null;
        }

        if(unit != null) {
            // The removed unit is replaced by a clear animation at its position, with its
            // reference point at (20, 22).
            clearSprites[clearCount] = new Sprite(30);
            clearSprites[clearCount].setRefPoint(10 * 2, 11 * 2);
            clearSprites[clearCount].setPosition(unit.posX, unit.posY);
            clearSprites[clearCount].setAnimation(clearAnim, 1);
            clearSprites[clearCount].setActive(true);
            GameState.playSound(7);
            ++clearCount;
            removeNode(unit);
            return;
        }

        clearAny = false;

        for(int i = 0; i < clearCount; ++i) {
            if(!clearSprites[i].isFinished()) {
                clearAny = true;
            }
        }

        // clearing makes sure the push happens only once. timeUp false makes campaign mode show
        // screen 18.
        if(!clearAny && clearing) {
            clearing = false;
            timeUp = false;
            pushState(5);
        }
    }

    /**
     * Hands input to the shared layout table showing the given end screen.
     */
    private static void showEndScreen(int screen) {
        GameState.alternateSound = false;
        GameState.layoutTable.setState(screen);
        AlbeVio_2.setInputHandler(GameState.layoutTable);
    }

    /**
     * Returns the first path segment of the given column, or null after reset.
     */
    public final PathSegment getCell(int index) {
        return spawnCells[index];
    }

    /**
     * Creates the sprites that last across levels: three lanes of enemy parts and effects, the
     * grid, the trail, the HUD parts and the clear animation. Of the 16 trail slots, 15 get
     * sprites here.
     */
    private void initGameObjects() {
        backgroundSprite = new Sprite(47);
        enemyBodies = new Sprite[3];
        enemyHats = new Sprite[3];
        enemyFaces = new Sprite[3];
        hammerSprites = new Sprite[3];
        bangSprites = new Sprite[3];
        hammerAnims = new Animation[3];
        bangAnims = new Animation[3];

        for(int lane = 0; lane < 3; ++lane) {
            enemyFaces[lane] = new Sprite(25);
            enemyBodies[lane] = new Sprite(56);
            enemyHats[lane] = new Sprite(57);
            hammerSprites[lane] = new Sprite(58);
            hammerAnims[lane] = Sprite.createAnimation(hammerFrames);
            bangSprites[lane] = new Sprite(59);
            bangAnims[lane] = Sprite.createAnimation(bangFrames);
        }

        allocateCells();
        trailHead = new Sprite(49);

        for(int i = 0; i < 15; ++i) {
            trailSprites[i] = new Sprite(48);
        }

        hudSprite = new Sprite(50);
        topBarSprite = new Sprite(55);
        bottomSprite = new Sprite(89);
        clearAnim = Sprite.createAnimation(clearFrames);
    }

    /**
     * Resets per-level fields, loads the level record, builds the grid and first queue, places the
     * HUD, and finally zeroes the clock. Arrays are created fresh, so any byte not read from the
     * record stays zero.
     */
    private void initLevelState() {
        score = 0;
        comboStart = 0L;
        comboCount = 0;
        bonusEndTime = 0L;
        countdownEnd = 0L;
        clearing = false;
        phase = 0;
        timeUp = false;
        typeCooldown = new int[4];
        bonusCounts = new int[6];
        typePool = new int[5 + 1];
        levelData = new byte[25];
        enemyTypes = new int[3];
        enemyStates = new int[3];
        enemyFrame = new int[3];
        enemyTicks = new int[3];
        enemyTimers = new long[3];
        enemyJustChanged = new boolean[3];
        columnMask = new byte[3];
        moveDelays = new int[3];
        columnTimers = new long[3];
        columns = new Unit[3];
        columnTails = new Unit[3];
        order = new int[7 * 4];
        pendingSlot = new byte[7 * 4];
        pendingUnitType = new int[7 * 4];

        // -1 marks an empty queue entry.
        for(int i = 0; i < pendingSlot.length; ++i) {
            pendingSlot[i] = -1;
        }

        this.shuffledPieces = new int[6];
        GameState.cursorHidden = false;
        phase = 0;
        levelCount = 4;
        piecesCleared = 0;
        selectedNode = null;
        flyingNode = null;
        flyingActive = false;
        backgroundSprite.setPosition(0, 0);
        selectedLane = -1;
        comboTextEnd = 0L;
        scoreTextEnd = 0L;
        enemyCount = 0;
        paused = false;

        for(int lane = 0; lane < enemyTypes.length; ++lane) {
            enemyTypes[lane] = -1;
            enemyTimers[lane] = 0L;
            enemyStates[lane] = 0;
            enemyFrame[lane] = 0;
            enemyJustChanged[lane] = false;
            hammerSprites[lane].setActive(false);
            hammerSprites[lane].setPosition(laneX[lane] - 11, laneY[lane] - 10);
            bangSprites[lane].setActive(false);
            bangSprites[lane].setPosition(laneX[lane] - 16, laneY[lane] - 10);
        }

        nextSpawnTime = AlbeVio_2.mTime + 15000;

        // Each level record is 41 bytes: target count, five cooldowns (the fifth is read and
        // dropped), three column masks, the bonus value, six bonus counts and 25 cell kinds, so 1
        // + 5 + 3 + 1 + 6 + 25 = 41. Slot n starts at byte 41 * (n - 1), and arcade mode always
        // reads slot 26.
        try {
            InputStream stream = Application.getResourceAsStream(94);
            if(!GameState.debugMode) {
                GameState.currentSlot = 26;
                progress = 0;
                score = 0;
            } else {
                // Campaign mode starts the score from the value stored for the level before the
                // highest unlocked one.
                score = GameState.getScore(GameState.getUnlockedLevel() - 1);
            }

            bangHits = 0;
            hammerHits = 0;
            stream.skip(41 * (GameState.currentSlot - 1));
            targetCount = stream.read();

            for(int i = 0; i < 5; ++i) {
                if(i >= 4) {
                    stream.read();
                } else {
                    typeCooldown[i] = stream.read();
                }
            }

            for(int i = 0; i < 3; ++i) {
                byte mask = (byte)stream.read();
                // Bits 6 and 7 are forced into every campaign column mask, so units with slot 6 or
                // 7 can go to any column.
                columnMask[i] = (byte)(mask | 1 << 6 | 1 << 7);
            }

            bonusType = stream.read();
            // A bonus already present in the GameState flags is disabled for this level.
            if((GameState.getFlags() & bonusType) != 0) {
                bonusType = 0;
            }

            for(int i = 0; i < bonusCounts.length; ++i) {
                bonusCounts[i] = stream.read();
            }

            for(int i = 0; i < 25; ++i) {
                levelData[i] = (byte)stream.read();
            }

            stream.close();
        } catch (IOException e) {
        } catch (Throwable e) {
        }

        buildLevel();

        for(int i = 0; i < pendingSlot.length; ++i) {
            pendingSlot[i] = -1;
        }

        // With a bonus, the six slot bits are shuffled and one bonus unit is planned per
        // cellsPerBonus groups. targetCount 20 gives 3, and a targetCount below 6 gives 0, which
        // is raised to 1.
        if(bonusType != 0) {
            for(int i = 0; i < 6; ++i) {
                order[i] = i;
            }

            shuffle(order, 6);

            for(int i = 0; i < 6; ++i) {
                this.shuffledPieces[i] = Unit.slotBitIndex[order[i]];
            }

            nextPowerIndex = 0;
            cellsPerBonus = targetCount / 6;
            if(cellsPerBonus == 0) {
                cellsPerBonus = 1;
            }

            bonusRemainder = 0;
        }

        // Outside campaign mode, the level record is replaced by fixed values. Column 0 accepts every
        // type, the other columns accept only bits 6 and 7, and targetCount is 0.
        if(!GameState.debugMode) {
            typeCooldown[0] = 0;
            typeCooldown[1] = 0;
            typeCooldown[2] = 5;
            typeCooldown[3] = 12;
            columnMask[0] = -1;
            columnMask[1] = (byte)(1 << 6 | 1 << 7);
            columnMask[2] = (byte)(1 << 6 | 1 << 7);
            targetCount = 0;
        }

        bonusTypeCount = 0;

        // Each non-zero bonus count i adds type 101 + i. Counts {0, 2, 0, 1, 0, 0} give typePool
        // {102, 104} and bonusTypeCount 2.
        for(int i = 0; i < bonusCounts.length; ++i) {
            if(bonusCounts[i] != 0) {
                typePool[bonusTypeCount] = 100 + i + 1;
                ++bonusTypeCount;
            }
        }

        System.gc();
        spawnPieces();
        flyingStarted = false;
        flyingLanding = false;
        trailCount = 0;
        // The HUD sprite sits in the bottom-right corner of the 128x160 screen.
        hudSprite.setPosition(128 - hudSprite.getWidth(), 160 - hudSprite.getHeight());
        topBarSprite.setPosition(0, 0);
        bottomSprite.setPosition(0, 147);
        clearCount = 0;
        clearSprites = null;
        clearAnim = Sprite.createAnimation(clearFrames);
        cursorIndex = 8;
        if(LayoutTable.cursor != null) {
            LayoutTable.cursor.setPosition(cells[cursorIndex].x + 14, cells[cursorIndex].y + 14);
        }

        // The level clock restarts at zero after setup. The clock text and the timers read
        // AlbeVio_2.mTime, which counts from here.
        AlbeVio_2.mTime = 0;
    }

    private Unit getNode(int column) {
        return columns[column];
    }

    /**
     * Inserts into the paint list in ascending posY. A unit with the same posY as others goes
     * after them, so ties keep their insertion order. Each insert walks the list from the head.
     */
    private void insertSorted(Unit unit) {
        if(sortedHead == null) {
            sortedHead = unit;
            unit.sortedNext = null;
        } else {
            Unit before = null;

            Unit current;
            for(current = sortedHead; current != null && unit.posY >= current.posY; current = current.sortedNext) {
                before = current;
            }

            if(current == sortedHead) {
                unit.sortedNext = current;
                sortedHead = unit;
            } else if(current == null) {
                before.sortedNext = unit;
                unit.sortedNext = null;
            } else {
                unit.sortedNext = current;
                before.sortedNext = unit;
            }
        }
    }

    /**
     * Draws in painter's order: background, grid cells, on-track units sorted top to bottom with
     * lane layers interleaved, then the flying unit, pumps, trail, enemies and clear animations.
     */
    private void paintObjects(Graphics graphics) {
        backgroundSprite.paint(graphics);
        if(cells != null) {
            for(int i = 0; i < 25; ++i) {
                if(cells[i] != null && cells[i].sprite != null) {
                    cells[i].sprite.paint(graphics);
                }
            }
        }

        // The sorted list is rebuilt on every paint; queued units and the flying unit are left
        // out.
        sortedHead = null;

        for(int column = 0; column < columnCount; ++column) {
            for(Unit unit = columnTails[column]; unit != null; unit = unit.prevUnit) {
                if(unit != flyingNode && unit.remaining >= 0) {
                    insertSorted(unit);
                }
            }
        }

        boolean[] lanePainted = new boolean[columnCount];

        for(int i = 0; i < lanePainted.length; ++i) {
            lanePainted[i] = false;
        }

        // Each lane's back layer is painted just before the first unit whose posY is below the
        // lane's depth line, so lower units overlap it. The depth is the lane sprite's y, or the
        // partner cell's y for a type-11 lane. The lane loop runs columnCount times.
        Unit unit = sortedHead;
        while(unit != null) {
            int overLane = -1;

            for(int lane = 0; lane < columnCount; ++lane) {
                if(!lanePainted[lane]) {
                    int depth = cells[laneCellIndex[lane]].sprite.getY();
                    if(cells[laneCellIndex[lane]].type == 11) {
                        depth = cells[lanePartnerIndex[lane]].y;
                    }

                    if(unit.posY > depth) {
                        paintLane(graphics, lane, (byte)0);
                        lanePainted[lane] = true;
                    }
                }

                // When the unit is a column head standing on a lane's end cell or partner cell,
                // that lane's front layer is painted right after the unit.
                Unit head;
                if((head = getNode(lane)) != null && unit == head) {
                    int index = head.track.index;

                    for(int other = 0; other < columnCount; ++other) {
                        if(index == lanePartnerIndex[other] || index == laneCellIndex[other]) {
                            overLane = other;
                        }
                    }
                }
            }

            unit.render(graphics);
            unit = unit.sortedNext;
            if(overLane >= 0) {
                paintLane(graphics, overLane, (byte)1);
            }
        }

        // Lanes that no unit passed are painted at the end.
        for(int lane = 0; lane < columnCount; ++lane) {
            if(!lanePainted[lane]) {
                paintLane(graphics, lane, (byte)0);
            }
        }

        if(flyingNode != null) {
            flyingNode.render(graphics);
        }

        for(int i = 0; i < columnCount; ++i) {
            if(pumpSprites[i] != null && pumpSprites[i].isActive()) {
                pumpSprites[i].paint(graphics);
            }
        }

        if(flyingStarted) {
            trailHead.paint(graphics);

            for(int i = 0; i < trailCount; ++i) {
                trailSprites[i].paint(graphics);
            }
        }

        // A waiting enemy shows hat, fill bar and face; state 3 shows the hammer effect and state
        // 2 the bang effect.
        for(int i = 0; i < enemyCount; ++i) {
            if(enemyTypes[i] != -1) {
                enemyBodies[i].paint(graphics);
                if(enemyStates[i] == 1) {
                    enemyHats[i].paint(graphics);
                    graphics.setColor(0, 0, 255);
                    // The fill bar is 18 px wide and enemyFrame px tall. It grows one pixel each
                    // time enemyTicks passes 4285 ms, roughly 14 px over the 60 s wait.
                    graphics.fillRect(enemyHats[i].getX() + 1, enemyHats[i].getY() + 1, 18, enemyFrame[i]);
                    enemyFaces[i].paint(graphics);
                } else if(enemyStates[i] == 3) {
                    hammerSprites[i].paint(graphics);
                } else if(enemyStates[i] == 2) {
                    bangSprites[i].paint(graphics);
                }
            }
        }

        if(clearCount > 0) {
            for(int i = 0; i < clearCount; ++i) {
                if(!clearSprites[i].isFinished()) {
                    clearSprites[i].paint(graphics);
                }
            }
        }

    }

    /**
     * Layer 0 is the lane's back: frame 0, then frame 1 over it for kinds 13 and 14, and the
     * partner cell for kind 11. Layer 1 is the front drawn over a column head: frame 0 for kind 12
     * and frame 1 otherwise. Kind 11 has no front layer.
     */
    private void paintLane(Graphics graphics, int lane, byte layer) {
        int cellIndex = laneCellIndex[lane];
        if(layer == 0) {
            cells[cellIndex].sprite.setFrame(0);
            cells[cellIndex].sprite.paint(graphics);
            if(cells[cellIndex].type == 14 || cells[cellIndex].type == 13) {
                cells[cellIndex].sprite.setFrame(1);
                cells[cellIndex].sprite.paint(graphics);
            }

            if(cells[cellIndex].type == 11) {
                cells[lanePartnerIndex[lane]].sprite.paint(graphics);
            }
        } else if(cells[cellIndex].type != 11) {
            if(cells[cellIndex].type == 12) {
                cells[cellIndex].sprite.setFrame(0);
            } else {
                cells[cellIndex].sprite.setFrame(1);
            }

            cells[cellIndex].sprite.paint(graphics);
        }

    }

    /**
     * Draws the bars and HUD, the delivery count (as "count/target" in campaign mode), the
     * labelled score and the clock, plus any timed popups.
     */
    private void paintHud(Graphics graphics) {
        SoundLoader.setFont(1);
        topBarSprite.paint(graphics);
        bottomSprite.paint(graphics);
        hudSprite.paint(graphics);
        if(GameState.debugMode) {
            SoundLoader.drawString(graphics, new StringBuffer().append(levelText).append("/").append(targetCount).toString(), 92, 1, 0);
        } else {
            SoundLoader.drawString(graphics, levelText, 92, 1, 0);
        }

        SoundLoader.drawString(graphics, new StringBuffer().append(Application.getString(116)).append(" ").append(scoreText).toString(), 1, 1, 0);
        SoundLoader.drawString(graphics, clockText, 3, 148, 0);
        // After the campaign target is met, string 117 is centred at y 80. A width of 60 gives x =
        // (128 - 60) / 2 = 34.
        if(GameState.debugMode && piecesCleared >= targetCount) {
            int width = SoundLoader.stringWidth(Application.getString(117), 1, true);
            SoundLoader.drawString(graphics, Application.getString(117), (128 - width) / 2, 80, 0);
        }

        // The popups move on every paint, the combo text one pixel up and right and the score
        // popup one pixel up, so their speed follows the paint rate.
        if(comboTextEnd > AlbeVio_2.mTime) {
            SoundLoader.drawString(graphics, comboText, comboX, comboY, 0);
            ++comboX;
            --comboY;
        }

        if(scoreTextEnd > AlbeVio_2.mTime) {
            SoundLoader.drawString(graphics, bonusPopText, scoreTextX, scoreTextY, 0);
            --scoreTextY;
        }

    }

    /**
     * Campaign mode starts the count text at " 0 " and arcade mode at "000".
     */
    private void resetTexts() {
        scoreText = Integer.toString(score);
        updateClockText();
        if(GameState.debugMode) {
            levelText = " 0 ";
        } else {
            levelText = "000";
        }

    }

    /**
     * Allocates the grid and per-column arrays only on the first call.
     */
    private void allocateCells() {
        if(cells != null) {
            return;
        } else {
            cells = new PathSegment[25];

            for(int i = 0; i < 25; ++i) {
                cells[i] = new PathSegment();
            }

            spawnCells = new PathSegment[3];
            cellDirs = new int[3];
            pumpSprites = new Sprite[3];
            pumpAnims = new Animation[3];
        }
    }

    /**
     * Decodes the 25 cell kinds into sprites and positions, records column starts and lanes, then
     * walks each column's path to link its segments and place its pump.
     */
    private void buildLevel() {
        if(cells == null) {
            allocateCells();
        }

        columnCount = 0;
        int dataIndex = 0;
        int cellIndex = 0;
        int laneCount = 0;

        for(int row = 0; row < 5; ++row) {
            for(int col = 0; col < 5; ++col) {
                PathSegment cell;
                (cell = cells[cellIndex]).index = cellIndex;
                byte kind = levelData[dataIndex];
                ++dataIndex;
                if(kind == 0) {
                    // Cells sit on a 21-px pitch from (11, 16). Index 7, which is row 1, column 2,
                    // is at (53, 37).
                    cell.setPosition(col * 21 + 11, row * 21 + 16);
                    cell.sprite = null;
                } else if(kind > 6) {
                    switch(kind) {
                        // Kind 7 starts a column at the cell below it (index + 5), heading in
                        // direction 0. Direction codes are 0 for index + 5, 1 for index - 5, 2 for
                        // index - 1 and 3 for index + 1.
                        case 7: {
                            cell.sprite = null;
                            cell.sprite = new Sprite(21);
                            cell.sprite.setRefPoint(1, 11);
                            int px = 11 + col * 21 - 2;
                            int py = 16 + row * 21 + 3;
                            cell.setPosition(px, py);
                            cell.sprite.setPosition(px, py);
                            cell.sprite.setFrame(0);
                            cell.type = 7;
                            cell.prev = null;
                            cell.next = null;
                            spawnCells[columnCount] = cells[cellIndex + 5];
                            spawnCells[columnCount].markSpawn();
                            cellDirs[columnCount] = 0;
                            ++columnCount;
                            break;
                        }
                        // Kind 8 starts a column at the cell to its right, heading in direction 3.
                        case 8: {
                            cell.sprite = null;
                            cell.sprite = new Sprite(21);
                            cell.sprite.setRefPoint(1, 11);
                            int px = 11 + col * 21;
                            int py = 16 + row * 21;
                            cell.setPosition(px, py);
                            cell.sprite.setPosition(px, py);
                            cell.sprite.setFrame(2);
                            cell.type = 8;
                            cell.prev = null;
                            cell.next = null;
                            spawnCells[columnCount] = cells[cellIndex + 1];
                            spawnCells[columnCount].markSpawn();
                            cellDirs[columnCount] = 3;
                            ++columnCount;
                            break;
                        }
                        // Kind 9 starts a column at the cell itself, heading in direction 2; its
                        // type is rewritten to 2 so the path walk treats it as an ordinary
                        // segment.
                        case 9: {
                            cell.sprite = null;
                            cell.sprite = new Sprite(21);
                            cell.sprite.setRefPoint(1, 11);
                            int px = 11 + col * 21 - 1;
                            int py = 16 + row * 21;
                            cell.setPosition(px, py);
                            cell.sprite.setPosition(px, py);
                            cell.sprite.setFrame(1);
                            cell.type = 9;
                            cell.prev = null;
                            cell.next = null;
                            cells[cellIndex].type = 2;
                            spawnCells[columnCount] = cells[cellIndex];
                            spawnCells[columnCount].markSpawn();
                            cellDirs[columnCount] = 2;
                            ++columnCount;
                            break;
                        }
                        case 11: {
                            cell.sprite = null;
                            cell.sprite = new Sprite(23);
                            cell.sprite.setRefPoint(0, 0);
                            int px = 11 + col * 21;
                            int py = 16 + row * 21;
                            cell.setPosition(px, py);
                            cell.sprite.setPosition(px, py);
                            cell.sprite.setFrame(0);
                            cell.type = 11;
                            cell.prev = null;
                            cell.next = null;
                            // Each lane spans two cells. The partner cell is locked so no track
                            // uses it, and both indices are kept for painting. laneCount is not
                            // bounded here; laneCellIndex and lanePartnerIndex hold three entries.
                            cells[cellIndex + 5].lock();
                            laneCellIndex[laneCount] = cellIndex;
                            lanePartnerIndex[laneCount] = cellIndex + 5;
                            ++laneCount;
                            break;
                        }
                        // Kind 12 locks the cell above it as its partner.
                        case 12: {
                            cell.sprite = null;
                            cell.sprite = new Sprite(23);
                            cell.sprite.setRefPoint(0, 15);
                            int px = 11 + col * 21;
                            int py = 16 + row * 21;
                            cell.setPosition(px, py);
                            cell.sprite.setPosition(px, py);
                            cell.sprite.setFrame(0);
                            cell.type = 12;
                            cell.prev = null;
                            cell.next = null;
                            cells[cellIndex - 5].lock();
                            laneCellIndex[laneCount] = cellIndex;
                            lanePartnerIndex[laneCount] = cellIndex - 5;
                            ++laneCount;
                            break;
                        }
                        // Kind 13 locks the cell to its left as its partner.
                        case 13: {
                            cell.sprite = null;
                            cell.sprite = new Sprite(22);
                            cell.sprite.setRefPoint(0, 15);
                            int px = 11 + col * 21 - 1;
                            int py = 16 + row * 21;
                            cell.setPosition(px, py);
                            cell.sprite.setPosition(px, py);
                            cell.sprite.setFrame(0);
                            cell.type = 13;
                            cell.prev = null;
                            cell.next = null;
                            cells[cellIndex - 1].lock();
                            laneCellIndex[laneCount] = cellIndex;
                            lanePartnerIndex[laneCount] = cellIndex - 1;
                            ++laneCount;
                            break;
                        }
                        // Kind 14 locks the cell to its right as its partner, and its sprite is
                        // drawn 8 px left of the grid position.
                        case 14: {
                            cell.sprite = null;
                            cell.sprite = new Sprite(22);
                            cell.sprite.setRefPoint(-25, 15);
                            int px = 11 + col * 21 - 8;
                            int py = 16 + row * 21;
                            cell.setPosition(px, py);
                            cell.sprite.setPosition(px, py);
                            cell.sprite.setFrame(0);
                            cell.type = 14;
                            cell.prev = null;
                            cell.next = null;
                            cells[cellIndex + 1].lock();
                            laneCellIndex[laneCount] = cellIndex;
                            lanePartnerIndex[laneCount] = cellIndex + 1;
                            ++laneCount;
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    // Kinds 1 to 6 are track pieces drawn with frame kind - 1.
                    cell.type = kind;
                    cell.sprite = null;
                    cell.sprite = new Sprite(31);
                    cell.sprite.setRefPoint(0, 0);
                    int px = 11 + col * 21;
                    int py = 16 + row * 21;
                    cell.setPosition(px, py);
                    cell.sprite.setPosition(px, py);
                    cell.sprite.setFrame(kind - 1);
                }

                ++cellIndex;
            }
        }

        // Walk each column's path from its spawn cell and link the segments
        for(int column = 0; column < columnCount; ++column) {
            PathSegment cell = spawnCells[column];
            int startDir = cellDirs[column];
            boolean reachedEnd = false;
            // The direction is adjusted for the start cell's own piece before the first link.
            int dir = nextDirection(startDir, cell.type);

            while(!reachedEnd) {
                // The walk stops one segment past the first closed segment. The segment reached
                // then is the column's end, and its kind chooses the pump sprite and offset.
                if(cell.closed) {
                    reachedEnd = true;
                }

                cell.weight = cell.computeWeight();
                PathSegment following;
                // Each step links the current segment to its neighbour in direction dir. Moves in
                // directions 1 and 2 mark the segment reversed, except a type-6 segment left
                // through direction 1; a type-3 segment left through direction 0 is marked too.
                switch(dir) {
                    case 0:
                        if(cell.type == 3) {
                            cell.markReversed();
                        }

                        following = cells[cell.index + 5];
                        cell.next = following;
                        following.prev = cell;
                        break;
                    case 1:
                        if(cell.type != 6) {
                            cell.markReversed();
                        }

                        following = cells[cell.index - 5];
                        cell.next = following;
                        following.prev = cell;
                        break;
                    case 2:
                        cell.markReversed();
                        following = cells[cell.index - 1];
                        cell.next = following;
                        following.prev = cell;
                        break;
                    case 3:
                        following = cells[cell.index + 1];
                        cell.next = following;
                        following.prev = cell;
                        break;
                    default:
                        following = null;
                        break;
                }

                dir = nextDirection(dir, following.type);
                cell = following;
                if(reachedEnd) {
                    switch(cell.type) {
                        case 11:
                            pumpSprites[column] = new Sprite(33);
                            pumpSprites[column].setPosition(cell.x - 5, cell.y - 6);
                            break;
                        case 12:
                            pumpSprites[column] = new Sprite(33);
                            pumpSprites[column].setPosition(cell.x - 5, cell.y - 21);
                            break;
                        case 13:
                            pumpSprites[column] = new Sprite(32);
                            pumpSprites[column].setPosition(cell.x - 5, cell.y - 22);
                            break;
                        case 14:
                            pumpSprites[column] = new Sprite(32);
                            pumpSprites[column].setPosition(cell.x + 10 * 2, cell.y - 21);
                            break;
                        default:
                            break;
                    }

                    pumpAnims[column] = Sprite.createAnimation(pumpFrames);
                    pumpSprites[column].setAnimation(pumpAnims[column], 2);
                    pumpSprites[column].rewind();
                    pumpSprites[column].setActive(false);
                }
            }
        }

    }

    /**
     * Turns a direction at a corner piece; straight and other pieces keep it. Type 3 turns 1 into
     * 3 and anything else into 0; type 4 turns 3 into 0, else 2; type 5 turns 0 into 3, else 1;
     * type 6 turns 0 into 2, else 1.
     */
    private static int nextDirection(int dir, int type) {
        int result = dir;
        switch(type) {
            case 3:
                if(dir == 1) {
                    result = 3;
                } else {
                    result = 0;
                }
                break;
            case 4:
                if(dir == 3) {
                    result = 0;
                } else {
                    result = 2;
                }
                break;
            case 5:
                if(dir == 0) {
                    result = 3;
                } else {
                    result = 1;
                }
                break;
            case 6:
                if(dir == 0) {
                    result = 2;
                } else {
                    result = 1;
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Swaps each of the first count entries with a randomly chosen entry among the first count.
     */
    private static void shuffle(int[] values, int count) {
        for(int i = 0; i < count; ++i) {
            int other = Math.abs(SoundLoader.random.nextInt()) % count;
            int temp = values[i];
            values[i] = values[other];
            values[other] = temp;
        }

    }

    /**
     * Queues six pieces for every type whose cooldown has reached zero and deals them to columns
     * in shuffled order. In campaign mode it then converts some units, counted back from a
     * column's tail, into bonus and power-up units.
     */
    private void spawnPieces() {
        System.gc();
        ++tickCount;
        int previousRemoved = this.removedCount;
        // The order table holds levelCount * 6 + 4 entries; with levelCount 4 that is 28, the size
        // of order, pendingSlot and pendingUnitType. Each ready level queues six pieces of types 4, 3,
        // 5, 2, 1, 0, all tagged with that level.
        int slots = this.levelCount * 6 + 4;

        for(int i = 0; i < slots; ++i) {
            order[i] = i;
        }

        // All 28 queue indices are shuffled, not just the filled ones, so empty entries are
        // scattered among the picks.
        shuffle(order, slots);
        int pending = 0;

        for(int level = 0; level < this.levelCount; ++level) {
            if(typeCooldown[level] != 255 && typeCooldown[level] == 0) {
                pendingSlot[pending] = 4;
                pendingUnitType[pending] = level;
                ++pending;
                pendingSlot[pending] = 3;
                pendingUnitType[pending] = level;
                ++pending;
                pendingSlot[pending] = 5;
                pendingUnitType[pending] = level;
                ++pending;
                pendingSlot[pending] = 2;
                pendingUnitType[pending] = level;
                ++pending;
                pendingSlot[pending] = 1;
                pendingUnitType[pending] = level;
                ++pending;
                pendingSlot[pending] = 0;
                pendingUnitType[pending] = level;
                ++pending;
                ++this.removedCount;
            }
        }

        // The number of six-piece groups queued in this call.
        int added = this.removedCount - previousRemoved;

        // Every cooldown drops by this call's group count and stops at zero, so a type with
        // cooldown 5 appears after five groups of other types.
        for(int i = 0; i < typeCooldown.length; ++i) {
            typeCooldown[i] -= added;
            if(typeCooldown[i] < 0) {
                typeCooldown[i] = 0;
            }
        }

        int orderIndex = 0;

        // Each round offers the same shuffled entry to the columns in index order. A piece goes to
        // the lowest-numbered column whose mask has its slot bit, and the entry is cleared; an
        // entry no column accepts stays set.
        for(int slot = 0; slot < slots; ++slot) {
            for(int column = 0; column < columnCount; ++column) {
                int pick = order[orderIndex];
                byte type = pendingSlot[pick];
                byte mask = columnMask[column];
                if(type != -1 && (mask & 1 << type) != 0) {
                    if(columnTails[column] != null) {
                        columnTails[column] = columnTails[column].attachAfter(pendingUnitType[pick], pendingSlot[pick], 0, column);
                    } else {
                        columns[column] = new Unit(pendingUnitType[pick], pendingSlot[pick], 0, column);
                        columnTails[column] = columns[column];
                    }

                    pendingSlot[order[orderIndex]] = -1;
                }
            }

            ++orderIndex;
        }

        if(GameState.debugMode) {
            if(bonusType != 0) {
                bonusRemainder += added;
                // Bonus units are due once enough groups have accumulated, or when removedCount is
                // within 3 of the target. For example, cellsPerBonus 3 and remainder 4 place 4 / 3
                // + 1 = 2 units and keep 1.
                if(bonusRemainder >= cellsPerBonus || removedCount > targetCount - 3) {
                    int count = bonusRemainder / cellsPerBonus;
                    bonusRemainder %= cellsPerBonus;
                    ++count;

                    for(int n = 0; n < count; ++n) {
                        if(nextPowerIndex < 6) {
                            int column = 0;
                            if(columnCount > 1) {
                                // A bonus unit goes to the first column whose mask has its slot
                                // bit.
                                while((columnMask[column] & 1 << shuffledPieces[nextPowerIndex]) == 0) {
                                    ++column;
                                }
                            }

                            // The unit converted is 1 to added * 6 / columnCount - 1 steps back
                            // from the tail. With one group and two columns that is 1 or 2 steps.
                            int depth = Math.abs(SoundLoader.random.nextInt()) % (added * 6 / columnCount - 1) + 1;
                            Unit unit = columnTails[column];

                            for(int step = 0; step < depth; ++step) {
                                unit = unit.prevUnit;
                            }

                            unit.convertTo(107, (byte)shuffledPieces[nextPowerIndex], 0, column);
                            ++nextPowerIndex;
                        }
                    }
                }
            }

            if(bonusTypeCount == 0) {
                return;
            }

            // One power-up per two groups queued, so a single group adds none.
            int count = added / 2;

            for(int n = 0; n < count; ++n) {
                int column = 0;
                int pick = Math.abs(SoundLoader.random.nextInt()) % bonusTypeCount;
                byte slotType;
                // Type 104 takes a random slot bit and goes to the first column accepting it.
                if(typePool[pick] == 104) {
                    byte bit = (byte)(Math.abs(SoundLoader.random.nextInt()) % 6);
                    slotType = Unit.slotBitIndex[bit];
                    if(columnCount > 1) {
                        while((columnMask[column] & 1 << slotType) == 0) {
                            ++column;
                        }
                    }
                } else if(typePool[pick] != 102 && typePool[pick] != 101) {
                    column = Math.abs(SoundLoader.random.nextInt()) % columnCount;
                    slotType = Unit.slotBitIndex[0];
                } else {
                    column = Math.abs(SoundLoader.random.nextInt()) % columnCount;
                    slotType = -1;
                    Unit carrier;
                    if((carrier = columnTails[column]) != null) {
                        int depth = Math.abs(SoundLoader.random.nextInt()) % (added * 6 / columnCount);

                        for(int step = 0; step < depth && carrier.prevUnit != null; ++step) {
                            carrier = carrier.prevUnit;
                        }

                        carrier.convertTo(typePool[pick], (byte)-1, 0, column);
                        column = Math.abs(SoundLoader.random.nextInt()) % columnCount;
                        slotType = 64;
                    }
                }

                // The converted unit lies a random distance back from the tail, but never past the
                // column head.
                Unit target = columnTails[column];
                int depth = Math.abs(SoundLoader.random.nextInt()) % (added * 6 / columnCount);

                for(int step = 0; step < depth && target.prevUnit != null; ++step) {
                    target = target.prevUnit;
                }

                target.convertTo(typePool[pick], slotType, 0, column);
            }
        }
    }

    /**
     * Marks the screen ready and leaves the pause state, returning to the interrupted state.
     */
    public final void onLevelEnd() {
        GameState.screenReady = true;
        setPaused(false);
    }

    /**
     * Adds an enemy in the next free lane (index enemyCount), choosing types round-robin. A type
     * is eligible when its cooldown is not 255 and is below tickCount.
     */
    private void spawnEnemy() {
        if(enemyCount >= 3) {
            return;
        }

        int candidate;
        do {
            candidate = scanIndex;
            int cooldown;
            if((cooldown = typeCooldown[scanIndex]) == 255 || cooldown >= tickCount) {
                candidate = -1;
            }

            ++scanIndex;
            if(scanIndex >= typeCooldown.length) {
                scanIndex = 0;
            }
        } while(candidate == -1);

        enemyTypes[enemyCount] = candidate;
        enemyStates[enemyCount] = 0;
        // The enemy gets 60 s from now; state 1 restarts this deadline when it is entered.
        enemyTimers[enemyCount] = AlbeVio_2.mTime + 60000;
        // Body frames alternate 0 and 1 between successive enemies; the body starts 13 px left of
        // the lane's x.
        enemyBodies[enemyCount].setFrame(spawnToggle++ % 2);
        enemyBodies[enemyCount].setPosition(laneX[enemyCount] - 13, laneY[enemyCount]);
        enemyFaces[enemyCount].setFrame(candidate);
        enemyFrame[enemyCount] = 0;
        enemyTicks[enemyCount] = 0;
        ++enemyCount;
    }

    /**
     * Clears a lane, delays the next spawn by 15 s, and packs the lanes in one pass. Removing lane
     * 0 with three enemies moves lane 1 into 0 at i = 0, then lane 2 into 1 at i = 1. Sprites are
     * swapped rather than copied, so each lane keeps its own sprite objects.
     */
    private void removeEnemy(int lane) {
        enemyTypes[lane] = -1;
        enemyTimers[lane] = 0L;
        nextSpawnTime = AlbeVio_2.mTime + 15000;

        for(int i = 0; i < 2; ++i) {
            if(enemyTypes[i] == -1) {
                enemyTypes[i] = enemyTypes[i + 1];
                enemyTimers[i] = enemyTimers[i + 1];
                enemyStates[i] = enemyStates[i + 1];
                enemyFrame[i] = enemyFrame[i + 1];
                enemyTicks[i] = enemyTicks[i + 1];
                Sprite face = enemyFaces[i];
                Sprite body = enemyBodies[i];
                enemyBodies[i] = enemyBodies[i + 1];
                enemyBodies[i + 1] = body;
                Sprite hat = enemyHats[i];
                enemyHats[i] = enemyHats[i + 1];
                enemyFaces[i] = enemyFaces[i + 1];
                enemyJustChanged[i] = enemyJustChanged[i + 1];
                enemyTypes[i + 1] = -1;
                enemyTimers[i + 1] = 0L;
                enemyHats[i + 1] = hat;
                enemyFaces[i + 1] = face;
            }
        }

        --enemyCount;
    }

    /**
     * Marks the change so that updateEnemies runs the new state's entry work once.
     */
    private void setEnemyState(int lane, int newState) {
        enemyJustChanged[lane] = true;
        enemyStates[lane] = newState;
    }

    /**
     * Moves each enemy through its states by 3 px per frame. A shifted enemy in state 1 sits below
     * its new lane's laneY and climbs until it reaches it.
     */
    private void updateEnemies() {
        for(int lane = 0; lane < enemyCount; ++lane) {
            int x = enemyBodies[lane].getX();
            int y = enemyBodies[lane].getY();
            switch(enemyStates[lane]) {
                case 0:
                    if(enemyJustChanged[lane]) {
                        enemyJustChanged[lane] = false;
                    }

                    // Walking in from 13 px left of the lane takes five frames (-10, -7, -4, -1,
                    // then clamped to 0); the next frame enters state 1.
                    if(x < laneX[lane]) {
                        x += 3;
                        if(x > laneX[lane]) {
                            x = laneX[lane];
                        }

                        enemyBodies[lane].setPosition(x, y);
                        enemyHats[lane].setPosition(x + 9, y - 14);
                        enemyFaces[lane].setPosition(x + 9 + 3, y - 14 + 2);
                    } else {
                        setEnemyState(lane, 1);
                        GameState.playSound(11);
                    }
                    break;
                case 1:
                    if(enemyJustChanged[lane]) {
                        enemyJustChanged[lane] = false;
                        enemyTimers[lane] = AlbeVio_2.mTime + 60000;
                        enemyTicks[lane] = 0;
                        enemyFrame[lane] = 0;
                    }

                    if(y > laneY[lane]) {
                        y -= 3;
                        if(y < laneY[lane]) {
                            y = laneY[lane];
                        }

                        enemyBodies[lane].setPosition(x, y);
                        enemyHats[lane].setPosition(x + 9, y - 14);
                        enemyFaces[lane].setPosition(x + 9 + 3, y - 14 + 2);
                    }

                    // enemyTicks is reset to 0 rather than reduced, so each bar pixel takes a
                    // little over 4285 ms.
                    enemyTicks[lane] += AlbeVio_2.mDeltaTime;
                    if(enemyTicks[lane] > 4285) {
                        ++enemyFrame[lane];
                        enemyTicks[lane] = 0;
                    }

                    if(AlbeVio_2.mTime >= enemyTimers[lane]) {
                        setEnemyState(lane, 2);
                    }
                    break;
                // On entry, counts the hit and shows the bang effect for 1 s. After that, the
                // score loses one addScore(-1) penalty if it is at least 100, and the enemy walks
                // off.
                case 2:
                    if(enemyJustChanged[lane]) {
                        ++bangHits;
                        enemyJustChanged[lane] = false;
                        enemyTimers[lane] = AlbeVio_2.mTime + 1000;
                        if(!timeUp) {
                            GameState.playSound(10);
                        }

                        bangSprites[lane].setActive(true);
                        bangSprites[lane].setAnimation(bangAnims[lane], 2);
                    }

                    if(AlbeVio_2.mTime >= enemyTimers[lane]) {
                        if(score >= 100) {
                            addScore(-1);
                        }

                        bangSprites[lane].setActive(false);
                        setEnemyState(lane, 4);
                    }
                    break;
                // On entry, counts the hit and shows the hammer effect for 1 s; then the enemy
                // walks off.
                case 3:
                    if(enemyJustChanged[lane]) {
                        enemyJustChanged[lane] = false;
                        ++hammerHits;
                        if(!timeUp) {
                            GameState.playSound(12);
                        }

                        enemyTimers[lane] = AlbeVio_2.mTime + 1000;
                        hammerSprites[lane].setActive(true);
                        hammerSprites[lane].setAnimation(hammerAnims[lane], 2);
                    }

                    if(AlbeVio_2.mTime >= enemyTimers[lane]) {
                        hammerSprites[lane].setActive(false);
                        setEnemyState(lane, 4);
                    }
                    break;
                case 4:
                    // Walking off from x 0 takes four frames to reach -12, and the enemy is
                    // removed on the next one. The return skips the remaining lanes for this
                    // frame, since their indices have just shifted.
                    if(x <= -12) {
                        removeEnemy(lane);
                        return;
                    }

                    x -= 3;
                    enemyBodies[lane].setPosition(x, y);
                    enemyHats[lane].setPosition(x + 9, y - 14);
                    enemyFaces[lane].setPosition(x + 9 + 3, y - 14 + 2);
                    break;
                default:
                    break;
            }
        }

    }
}
