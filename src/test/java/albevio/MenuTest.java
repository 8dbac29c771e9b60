/*
 * Plays the front end with keys through Host and checks where each key sequence leads by the
 * LayoutTable state number that Host.go waits for. toMainMenu ends in state 2, the main menu;
 * toStartMenu passes state 21, the name entry, and ends in 5, the start menu. GameState methods
 * are called before the keys to set scores, progress and flags. GameState fields and Host.store's
 * record store are read after the keys to check the outcome.
 */
package albevio;

import static albevio.Host.*;
import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The front end's screens, played with keys from the main menu. */
public class MenuTest {

    private static final String GS = "unnamed.GameState";

    /** LEFT/RIGHT cycle the seven entries with their hints; fire opens the entry shown. */
    @Test
    public void mainMenuCyclesSevenEntriesAndOpensTheOneShown() throws Exception {
        // Hint string ids for main-menu entries 0 to 6, in entry order.
        int[] hints = {56, 58, 59, 57, 61, 60, 62};
        try (Host host = Host.start().toMainMenu()) {
            Object menu = host.layoutTable();
            for (int i = 1; i <= 8; i++) {
                // Seven RIGHT presses step through 1 to 6 and wrap to 0; the eighth press, LEFT,
                // wraps from 0 back to 6.
                host.key(i < 8 ? RIGHT : LEFT);
                int entry = i < 8 ? i % 7 : 6;
                assertEquals(entry, host.num(menu, "selectedIndex"));
                assertEquals(host.s(hints[entry]), host.get(host.get(menu, "hintText"), "text"));
            }
            // FIRE on entry 6 opens state 6. SOFT_RIGHT returns with entry 6 and its hint still
            // shown.
            host.go(6, FIRE);
            host.go(2, SOFT_RIGHT);
            assertEquals(host.s(62), host.get(host.get(menu, "hintText"), "text"));
            // LEFT three times from entry 6 reaches entry 3, which opens state 14.
            host.go(14, LEFT, LEFT, LEFT, FIRE);
        }
    }

    /** The name is edited with the keys; confirm stores it, resets the high scores, saves, opens the start menu. */
    @Test
    public void nameEntryStoresTheNameResetsHighScoresAndSaves() throws Exception {
        try (Host host = Host.start().toMainMenu()) {
            // A 20000 score goes into the table first, so the reset on confirm can be seen.
            host.gs("setCurrentScore", 20000);
            host.gs("insertHighScore", true);
            host.go(21, FIRE);
            // With no saved game, entry 0 opens the name entry, state 21, and the five keys edit
            // the name before FIRE confirms it.
            host.go(5, UP, '6', DOWN, '6', '2', FIRE);
            assertEquals(1, host.store.openRecordStore("AlbeVio", false).getNumRecords());
            // The inserted score is gone: the top entry is back to 10000 for ACE.
            assertEquals(10000, host.gs("getHighScore", 0));
            assertEquals("ACE", ((String[]) host.get(GS, "highScoreNames"))[0]);
            assertEquals("PLAYER after UP, '6', DOWN, '6', '2'", "QKBYER", host.get(GS, "playerName"));
        }
    }

    /** With a saved game, play offers continue or a new game, which asks first. */
    @Test
    public void savedGameOffersContinueOrNewGameAfterAConfirm() throws Exception {
        try (Host host = Host.start().toStartMenu()) {
            // With a saved game, FIRE on entry 0 opens state 9 instead of the name entry, and FIRE
            // there continues to the start menu.
            host.go(2, SOFT_RIGHT);
            host.go(9, FIRE);
            host.go(5, FIRE);
            host.go(9, SOFT_RIGHT);
            // DOWN and FIRE choose a new game, which asks in state 20. RIGHT and FIRE decline back
            // to 9, FIRE asks again, and the held FIRE below confirms.
            host.go(20, DOWN, FIRE);
            host.go(9, RIGHT, FIRE);
            host.go(20, FIRE);
            host.press(FIRE);
            // Checks the state every millisecond, for up to 5 s, so '6' can be pressed right at
            // the switch.
            for (long end = System.currentTimeMillis() + 5000; host.state() != 21 && System.currentTimeMillis() < end; ) {
                Thread.sleep(1);
            }
            host.press('6'); // in the frame before the name entry is built
            // awaitState can only pass while the screen stays at 21, so the held FIRE and the
            // early '6' must not confirm the name. A fresh FIRE after the release does.
            host.awaitState(21);
            host.release(FIRE);
            host.release('6');
            host.go(5, FIRE);
        }
    }

    /** The start menu opens the campaign (level grid, campaign mode) or arcade. */
    @Test
    public void startMenuOpensCampaignOrArcade() throws Exception {
        try (Host host = Host.start().toStartMenu()) {
            // FIRE on the first start-menu entry leads to state 22 with debugMode set. DOWN and
            // FIRE lead to state 25 with it cleared.
            host.go(22, FIRE);
            assertEquals(true, host.get(GS, "debugMode"));
            host.go(5, SOFT_RIGHT);
            host.go(25, DOWN, FIRE);
            assertEquals(false, host.get(GS, "debugMode"));
        }
    }

    /** Story pages on the first visits (0 and 8 levels won), the cursor over unlocked cells, fire plays that level. */
    @Test
    public void levelGridTellsTheStoryOnceAndPlaysTheChosenUnlockedLevel() throws Exception {
        try (Host host = Host.start().toStartMenu()) {
            // The test reads selectedCell from this one LayoutTable object across state changes.
            Object grid = host.layoutTable();
            host.key(FIRE);
            // With nothing won, pages 93 to 99 come one per FIRE before the grid.
            for (int page = 93; page <= 99; page++) {
                host.awaitState(22);
                assertTrue(host.texts().contains(host.s(page)));
                host.key(FIRE);
            }
            // RIGHT leaves the cursor on cell 0, the only unlocked cell.
            host.go(16, RIGHT);
            assertEquals(0, host.num(grid, "selectedCell"));
            host.go(2, SOFT_RIGHT);
            // Results for slots 1 to 8 count as eight levels won, which adds story page 100 on the
            // next visit.
            for (int slot = 1; slot <= 8; slot++) {
                host.gs("setCurrentSlot", slot);
                host.gs("recordScore");
            }
            // With the saved game from the name entry, FIRE goes through state 9 and the start
            // menu to the story.
            host.go(22, FIRE, FIRE, FIRE);
            assertTrue(host.texts().contains(host.s(100)));
            host.go(16, FIRE);
            // The grid opens on cell 8. RIGHT stays there because cell 9 is locked, LEFT twice
            // reaches 6, and RIGHT ends on 7.
            assertEquals(8, host.num(grid, "selectedCell"));
            host.keys(RIGHT, LEFT, LEFT, RIGHT);
            assertEquals(7, host.num(grid, "selectedCell"));
            host.key(FIRE);
            host.awaitLevel();
            // Cell 7 plays slot 8, whose level has a targetCount of 8.
            assertEquals(8, host.gs("getCurrentSlot"));
            assertEquals(8, host.num(host.level(), "targetCount"));
        }
    }

    /** Hiding the MIDlet brings up the pause screen; shown again, a confirm continues where it was. */
    @Test
    public void hiddenMidletWaitsOnThePauseScreen() throws Exception {
        try (Host host = Host.start().toMainMenu()) {
            Display display = (Display) host.get("AlbeVio.Application", "display");
            Displayable game = display.getCurrent();
            // Showing another Form hides the game, which brings up state 26 and pauses the clock.
            display.setCurrent(new Form("incoming call"));
            host.await("the pause screen", () -> host.state() == 26);
            assertEquals(true, host.get("AlbeVio.AlbeVio_2", "mTimePaused"));
            // Showing the game again leaves it paused; only FIRE leaves state 26, which returns to
            // the main menu with the clock running.
            display.setCurrent(game);
            Thread.sleep(300);
            assertEquals(26, host.state());
            host.go(2, FIRE);
            assertEquals(false, host.get("AlbeVio.AlbeVio_2", "mTimePaused"));

            host.go(21, FIRE);
            display.setCurrent(new Form("incoming call"));
            host.await("the pause screen", () -> host.state() == 26);
            display.setCurrent(game);
            // From the name entry, FIRE on the pause screen returns to state 21.
            host.go(21, FIRE);
        }
    }

    /** The trophy board puts the piece of each earned trophy into its bubble. */
    @Test
    public void trophyBoardShowsTheEarnedTrophies() throws Exception {
        try (Host host = Host.start().toMainMenu()) {
            host.gs("setCurrentSlot", 4);
            host.gs("setCurrentFlag", (byte) 5);
            host.gs("recordScore");
            // RIGHT moves to entry 1, which opens the trophy board, state 8.
            host.go(8, RIGHT, FIRE);
            Object board = host.layoutTable();
            int half = (Integer) host.call(host.get(board, "bubbleSprite"), "getWidth") / 2;
            // Expected badge frames per slot; -1 marks a slot with no badge.
            int[] frames = {1, -1, 3, -1, -1};
            for (int slot = 0; slot < 5; slot++) {
                Object badge = host.get(board, "slotBadge" + slot);
                assertEquals(frames[slot] < 0, badge == null);
                if (badge != null) {
                    // A badge sits half a bubble width right of its slot's x, at the slot's y.
                    assertEquals(((int[]) host.get(board, "slotX"))[slot] + half, host.num(badge, "posX"));
                    assertEquals(((int[]) host.get(board, "slotY"))[slot], host.num(badge, "posY"));
                    assertEquals(frames[slot], host.num(((Object[]) host.get(badge, "slotSprites"))[0], "frame"));
                }
            }
        }
    }

    /** Two high-score pages of five names with their scores. */
    @Test
    public void highScorePagesShowBothTables() throws Exception {
        try (Host host = Host.start().toMainMenu()) {
            // LEFT four times from entry 0 gives entry 3, state 14. FIRE opens page one, state 11,
            // and from 14 DOWN and FIRE open page two, state 12.
            host.go(14, LEFT, LEFT, LEFT, LEFT, FIRE);
            host.go(11, FIRE);
            assertRows(host, 0);
            host.go(14, SOFT_RIGHT);
            host.go(12, DOWN, FIRE);
            assertRows(host, 5);
        }
    }

    private static void assertRows(Host host, int first) {
        List<String> texts = host.texts();
        for (int i = first; i < first + 5; i++) {
            // Each name is looked up in tree order, and its score must be the very next text.
            // indexOf takes the first match.
            int row = texts.indexOf(((String[]) host.get(GS, "highScoreNames"))[i]);
            assertTrue("row " + i, row >= 0);
            assertEquals(String.valueOf(host.gs("getHighScore", i)), texts.get(row + 1));
        }
    }

    /** Settings step through the five languages, switch the sound and reset the progress after a confirm. */
    @Test
    public void settingsChangeLanguageSoundAndResetProgress() throws Exception {
        try (Host host = Host.start().toMainMenu()) {
            // A won slot gives the reset something to clear.
            host.gs("setCurrentSlot", 1);
            host.gs("recordScore");
            host.go(7, RIGHT, RIGHT, FIRE);
            // Each FIRE steps the language, ending on English after five. String 47 and string 15
            // on screen are checked in each one.
            for (String yes : new String[] {"Oui", "Ja", "Sì", "Sí", "Yes"}) {
                host.key(FIRE);
                assertEquals(yes, host.s(47));
                assertTrue(host.texts().contains(host.s(15)));
            }
            assertEquals(0, host.get(GS, "localeIndex"));
            host.keys(DOWN, FIRE);
            // DOWN and FIRE switch sound on, since toMainMenu answered the question with no.
            assertEquals(true, host.get(GS, "soundEnabled"));
            assertTrue(host.texts().contains(host.s(49)));
            // The reset entry asks in state 10. RIGHT and FIRE decline, so level 1 stays unlocked;
            // FIRE then asks again and FIRE confirms.
            host.go(10, DOWN, FIRE);
            host.go(7, RIGHT, FIRE);
            assertEquals(1, host.gs("getUnlockedLevel"));
            host.go(10, FIRE);
            host.go(7, FIRE);
            // After the reset nothing is unlocked, slot 0's result is -1 and energy is 0.
            assertEquals(0, host.gs("getUnlockedLevel"));
            assertEquals(-1, host.gs("getSlotResult", 0));
            assertEquals(0, host.gs("getEnergy"));
        }
    }

    /** The help and about pages scroll with DOWN and UP, not above their top. */
    @Test
    public void helpAndAboutPagesScroll() throws Exception {
        try (Host host = Host.start().toMainMenu()) {
            // LEFT three times from entry 0 opens entry 4, state 4. Back in the menu, RIGHT opens
            // entry 5, state 3.
            host.go(4, LEFT, LEFT, LEFT, FIRE);
            assertScrolls(host);
            host.go(2, SOFT_RIGHT);
            host.go(3, RIGHT, FIRE);
            assertScrolls(host);
        }
    }

    private static void assertScrolls(Host host) throws InterruptedException {
        // Both pages use LayoutTable's static pagePanel. Its scrollY is 0 at the top and goes
        // negative as the text moves up.
        Object page = host.get("unnamed.LayoutTable", "pagePanel");
        Object up = host.get(page, "upArrow");
        assertEquals(0, host.num(page, "scrollY"));
        assertEquals(false, host.get(up, "active"));
        assertEquals(true, host.get(host.get(page, "downArrow"), "active"));
        host.keys(DOWN, DOWN);
        int down = host.num(page, "scrollY");
        assertTrue("scrolled to " + down, down < 0);
        assertEquals(true, host.get(up, "active"));
        host.key(UP);
        assertTrue(host.num(page, "scrollY") > down);
        // Four more UP presses must stop scrollY at 0.
        host.keys(UP, UP, UP, UP);
        assertEquals(0, host.num(page, "scrollY"));
    }

    /** Quit asks first; no goes back, yes saves and ends the MIDlet. */
    @Test
    public void quitAsksThenSavesAndEnds() throws Exception {
        try (Host host = Host.start().toMainMenu()) {
            // SOFT_RIGHT asks to quit, state 6. RIGHT and FIRE answer no, and no record store
            // exists yet.
            host.go(6, SOFT_RIGHT);
            host.go(2, RIGHT, FIRE);
            assertNull(host.store.listRecordStores());
            // LEFT and FIRE on entry 6 ask again, and FIRE alone answers yes.
            host.go(6, LEFT, FIRE);
            host.key(FIRE);
            host.await("the MIDlet to end", () -> (Boolean) host.get("AlbeVio.Application", "exiting"));
            // Quitting wrote record 1 of the AlbeVio store.
            assertNotNull(host.store.openRecordStore("AlbeVio", false).getRecord(1));
        }
    }
}
