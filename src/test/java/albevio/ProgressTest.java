package albevio;

import static albevio.Host.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The saved data in GameState: high scores, level results, the record store. Calls are made while a menu is idle. */
public class ProgressTest {

    private static final String GS = "unnamed.GameState";

    /** The player's name, language and progress survive a restart; play then offers to continue. */
    @Test
    public void savedDataSurvivesARestart() throws Exception {
        try (Host first = Host.start().toStartMenu()) {
            first.gs("setCurrentSlot", 1);
            first.gs("recordScore");
            first.go(2, SOFT_RIGHT);
            first.go(7, RIGHT, RIGHT, FIRE);
            first.key(FIRE);
            try (Host host = first.restart().toMainMenu()) {
                assertEquals("PLAYER", host.get(GS, "playerName"));
                assertEquals(1, host.get(GS, "localeIndex"));
                assertEquals("Oui", host.s(47));
                assertEquals(1, host.gs("getUnlockedLevel"));
                host.go(9, FIRE);
            }
        }
    }

    /** insertHighScore: both tables stay ordered, a tie goes above, a returning player (table 1) only moves up, table 2 takes repeats. */
    @Test
    public void insertHighScoreKeepsBothTablesOrdered() throws Exception {
        try (Host host = Host.start().toMainMenu()) {
            host.set(GS, "playerName", "ZED");
            assertEquals(true, insert(host, true, 6000));
            assertEquals("ACE 10000,BOLT 7500,ZED 6000,COMET 5000,DASH 3000", table(host, 0));
            assertEquals(false, insert(host, true, 5500));
            assertEquals(true, insert(host, true, 7000));
            assertEquals("ACE 10000,BOLT 7500,ZED 7000,COMET 5000,DASH 3000", table(host, 0));
            assertEquals(true, insert(host, true, 9000));
            assertEquals("ACE 10000,ZED 9000,BOLT 7500,COMET 5000,DASH 3000", table(host, 0));
            host.set(GS, "playerName", "NEW");
            assertEquals(false, insert(host, true, 2999));

            assertEquals(true, insert(host, false, 3000));
            assertEquals(true, insert(host, false, 3000));
            assertEquals("FLASH 10000,GIZMO 7500,HALO 5000,NEW 3000,NEW 3000", table(host, 5));
            assertEquals(false, insert(host, false, 2999));
            assertEquals("ACE 10000,ZED 9000,BOLT 7500,COMET 5000,DASH 3000", table(host, 0));
        }
    }

    private static Object insert(Host host, boolean firstTable, int score) {
        host.gs("setCurrentScore", score);
        return host.gs("insertHighScore", firstTable);
    }

    private static String table(Host host, int first) {
        StringBuilder rows = new StringBuilder();
        for (int i = first; i < first + 5; i++) {
            rows.append(i > first ? "," : "").append(((String[]) host.get(GS, "highScoreNames"))[i]).append(' ')
                    .append(host.gs("getHighScore", i));
        }
        return rows.toString();
    }

    /** recordScore: the score, a rank up to the top, the result from bonus and multiplier, the next level unlocked for good. */
    @Test
    public void recordScoreRatesTheLevelAndUnlocksTheNext() throws Exception {
        // bonus, multiplier, result: best = bonus + multiplier, then multiplier * best against 5 * best and 30 * best
        int[][] levels = {{2, 3, 0}, {1, 5, 1}, {0, 29, 1}, {0, 30, 2}};
        try (Host host = Host.start().toMainMenu()) {
            for (int slot = 1; slot <= levels.length; slot++) {
                host.gs("setCurrentSlot", slot);
                host.gs("setCurrentScore", 100 * slot);
                host.gs("setCurrentBonus", levels[slot - 1][0]);
                host.gs("setCurrentMultiplier", levels[slot - 1][1]);
                host.gs("recordScore");
                assertEquals("result of level " + slot, levels[slot - 1][2], host.gs("getSlotResult", slot - 1));
                assertEquals(100 * slot, host.gs("getScore", slot - 1));
                assertEquals(slot, host.gs("getUnlockedLevel"));
                assertEquals(slot, host.gs("getEnergy"));
            }
            host.gs("setCurrentSlot", 1);
            for (int i = 0; i < 6; i++) {
                host.gs("recordScore");
            }
            assertEquals(levels.length, host.gs("getUnlockedLevel"));
            assertEquals(9, host.gs("getEnergy"));
        }
    }

    /** A restart loads every saved field, so saving again writes the same record; resetGame clears progress in memory only; a record of another version is ignored. */
    @Test
    public void saveLoadRoundTripResetAndOtherVersion() throws Exception {
        try (Host first = Host.start().toMainMenu()) {
            first.set(GS, "playerName", "KIM");
            insert(first, true, 9000);
            insert(first, false, 8000);
            for (int slot = 3; slot <= 4; slot++) {
                first.gs("setCurrentSlot", slot);
                first.gs("setCurrentFlag", (byte) (slot * 2));
                first.gs("setCurrentBonus", slot);
                first.gs("recordScore");
            }
            first.gs("setUnlocked", 1, true);
            first.set(GS, "localeIndex", 2);
            first.gs("saveGame");
            byte[] saved = record(first).getRecord(1);
            try (Host second = first.restart().toMainMenu()) {
                assertEquals("KIM", second.get(GS, "playerName"));
                // saveRecords keeps the trophy flags only for slot 3 and up, as the level grid sets it
                second.gs("setCurrentSlot", 4);
                second.gs("saveRecords");
                assertArrayEquals("the record saved again after a restart", saved, record(second).getRecord(1));
                second.gs("resetGame");
                assertEquals(false, second.gs("isSaveValid"));
                assertEquals(0, second.gs("getUnlockedLevel"));
                assertEquals(-1, second.gs("getSlotResult", 3));
                assertEquals((byte) 0, second.gs("getFlags"));
                assertEquals(0, second.gs("getEnergy"));
                assertEquals(false, second.gs("isUnlocked", 1));
                assertEquals("ACE 10000,KIM 9000,BOLT 7500,COMET 5000,DASH 3000", table(second, 0));
                assertArrayEquals(saved, record(second).getRecord(1));
                record(second).setRecord(1, new byte[] {1, 1}, 0, 2);
                try (Host third = second.restart().toMainMenu()) {
                    assertEquals(false, third.gs("isSaveValid"));
                    assertEquals("", third.get(GS, "playerName"));
                    assertEquals(0, third.gs("getUnlockedLevel"));
                    assertEquals("ACE 10000,BOLT 7500,COMET 5000,DASH 3000,ECHO 1500", table(third, 0));
                }
            }
        }
    }

    private static RecordStore record(Host host) throws Exception {
        return host.store.openRecordStore("AlbeVio", false);
    }
}
