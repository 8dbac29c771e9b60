package albevio;

import static albevio.Host.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** Playing levels with keys: the crawl, campaign, arcade, the pause menu and the sounds. */
public class PlayTest {

    private static final String GS = "unnamed.GameState";

    /** The first play of a run starts with the text crawl, which reveals its text and starts play; later plays skip it. */
    @Test
    public void textCrawlComesBeforeTheFirstPlayOnly() throws Exception {
        try (Host host = Host.start().toStartMenu()) {
            host.keys(DOWN, FIRE);
            String crawl = host.s(45);
            host.await("part of the crawl text", () -> host.texts().stream()
                    .anyMatch(t -> t.length() > 1 && t.length() < crawl.length() && crawl.startsWith(t)));
            host.awaitLevel();
            host.go(23, SOFT_RIGHT);
            host.go(24, UP, FIRE);
            host.go(2, FIRE);
            host.go(5, FIRE, FIRE);
            host.keys(DOWN, FIRE);
            boolean[] crawled = {false};
            host.await("play again", () -> (crawled[0] |= host.state() == 25) || host.get("AlbeVio.AlbeVio_2", "activeHandler") == host.level());
            assertFalse(crawled[0]);
        }
    }

    /** Level 1's board; the cursor picks and joins pieces into a ring, a customer takes it, the delivery scores; the win is recorded. */
    @Test
    public void campaignLevelDeliversARingAndTheWinIsRecorded() throws Exception {
        try (Host host = Host.start().toStartMenu()) {
            host.go(22, FIRE);
            host.go(16, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
            host.key(FIRE);
            host.awaitLevel();
            Object level = host.level();
            assertEquals(3, host.num(level, "targetCount"));
            assertEquals(12, host.num(((Object[]) host.get(level, "cells"))[20], "type"));

            host.await("six pieces on the board", () -> host.units(0).size() >= 6);
            long end = System.currentTimeMillis() + 40000;
            while (host.get(level, "flyingNode") == null && host.num(level, "piecesCleared") == 0) {
                assertTrue("a ring made in time", System.currentTimeMillis() < end);
                Object pick = nextPick(host, host.get(level, "selectedNode"));
                if (pick != null) {
                    host.pointAt(pick);
                    if (host.get(level, "cursorNode") == pick) {
                        host.key(FIRE);
                    }
                }
            }
            host.await("the ring delivered", () -> host.num(level, "hammerHits") == 1 && host.num(level, "piecesCleared") == 1);
            int score = host.num(level, "score");
            assertTrue("score " + score, score >= 250);
            assertEquals(String.valueOf(score), host.get(level, "scoreText"));
            assertEquals(" 1", host.get(level, "levelText"));

            host.go(17, '1', '3', '#');
            assertEquals(score, host.gs("getScore", 0));
            assertEquals(1, host.gs("getUnlockedLevel"));
            assertEquals(0, host.gs("getSlotResult", 0));
            assertEquals(1, host.gs("getEnergy"));
            assertTrue(host.texts().containsAll(Arrays.asList(String.valueOf(score), host.s(81))));
        }
    }

    /** The on-board unit nearest to the selected one that it can join, or the head when nothing is selected. */
    private static Object nextPick(Host host, Object selected) {
        Object pick = null;
        int best = Integer.MAX_VALUE;
        for (Object unit : host.units(0)) {
            int distance = selected == null ? -host.num(unit, "remaining")
                    : Math.abs(host.num(unit, "remaining") - host.num(selected, "remaining"));
            boolean joins = selected == null || unit != selected && host.num(unit, "unitType") == host.num(selected, "unitType")
                    && (host.num(unit, "slotMask") & host.num(selected, "slotMask")) == 0;
            if (joins && host.get(host.get(unit, "track"), "occupant") == unit && distance < best) {
                pick = unit;
                best = distance;
            }
        }
        return pick;
    }

    /** A column reaching its end loses the level: its pieces are cleared away, the lost screen spends a rank and shows it. */
    @Test
    public void columnReachingItsEndLosesTheLevel() throws Exception {
        try (Host host = Host.start().toStartMenu()) {
            host.gs("setCurrentSlot", 1);
            host.gs("recordScore");
            host.go(16, FIRE);
            host.key(FIRE);
            host.awaitLevel();
            assertEquals(2, host.gs("getCurrentSlot"));
            host.await("the lost screen", () -> host.state() == 18, 90000);
            host.awaitState(18);
            assertEquals(0, host.num(host.level(), "blockedColumn"));
            assertTrue(host.num(host.level(), "clearCount") > 0);
            assertEquals(0, host.gs("getEnergy"));
            assertTrue(host.texts().containsAll(Arrays.asList(host.s(103), host.s(80))));
            host.go(16, FIRE);
        }
    }

    /** Arcade has no customers; its end screen enters table 2 and shows score and time; fire plays again. */
    @Test
    public void arcadeEndsWithScoreTimeAndTableTwo() throws Exception {
        try (Host host = Host.start().toStartMenu()) {
            ((int[]) host.get(GS, "highScores"))[9] = 0; // the last place of table 2 is open to any score
            host.keys(DOWN, FIRE);
            host.awaitLevel();
            host.await("pieces on the board", () -> host.units(0).size() >= 3);
            assertEquals(0, host.num(host.level(), "enemyCount"));
            host.go(19, '1', '3', '#');
            assertEquals(host.get(GS, "playerName"), ((String[]) host.get(GS, "highScoreNames"))[9]);
            assertTrue(host.texts().containsAll(Arrays.asList(host.s(106), "0", host.s(107),
                    (String) host.get("unnamed.GameScreen", "clockText"), host.s(4))));
            host.key(FIRE);
            host.awaitLevel();
            assertEquals(false, host.get(GS, "debugMode"));
        }
    }

    /** The pause menu stops the level; resume, help, sound on/off and quit to the menu after a confirm. */
    @Test
    public void pauseMenuResumesHelpsSwitchesSoundAndQuits() throws Exception {
        try (Host host = Host.start().toStartMenu()) {
            host.keys(DOWN, FIRE);
            host.awaitLevel();
            Object level = host.level();
            host.go(23, SOFT_RIGHT);
            assertEquals(true, host.get(level, "paused"));
            Object time = host.get("AlbeVio.AlbeVio_2", "mTime");
            Thread.sleep(300);
            assertEquals(time, host.get("AlbeVio.AlbeVio_2", "mTime"));
            host.key(FIRE);
            host.awaitLevel();
            assertEquals(false, host.get(level, "paused"));

            host.go(23, SOFT_RIGHT);
            host.go(4, DOWN, FIRE);
            host.go(23, SOFT_RIGHT);
            host.keys(DOWN, FIRE);
            assertEquals(true, host.get(GS, "soundEnabled"));
            assertTrue(host.texts().contains(host.s(49)));
            host.go(24, DOWN, FIRE);
            host.go(23, RIGHT, FIRE);
            host.go(24, FIRE);
            host.go(2, FIRE);
            assertNull(((Object[]) host.get(level, "columns"))[0]);
        }
    }

    /** With sound on a pick plays its effect through Application.playSound; off, it is silent; in loop mode the tracks loop. */
    @Test
    public void soundsPlayWhenOnAndLoopInLoopMode() throws Exception {
        try (Host host = Host.start().toMainMenu(SOFT_LEFT)) {
            host.go(5, FIRE, FIRE);
            host.keys(DOWN, FIRE);
            host.awaitLevel();
            int[] playing = (int[]) host.get("AlbeVio.Application", "soundIds");
            host.await("a piece on the board", () -> !host.units(0).isEmpty());
            for (int i = 0; i < 5 && host.get(host.level(), "selectedNode") == null; i++) {
                host.pointAt(host.units(0).get(0));
                host.key(FIRE);
            }
            assertEquals(13, playing[0]);
            assertEquals('R', ((byte[]) ((Map<?, ?>) host.get("AlbeVio.Application", "soundCache")).get(13))[0]);

            host.go(23, SOFT_RIGHT);
            host.keys(DOWN, DOWN, FIRE, UP, UP, FIRE);
            host.awaitLevel();
            assertEquals(false, host.get(GS, "soundEnabled"));
            playing[0] = 0;
            host.keys(FIRE, FIRE);
            assertNotNull(host.get(host.level(), "selectedNode"));
            assertEquals(0, playing[0]);

            host.set(GS, "loopMode", true);
            host.go(23, SOFT_RIGHT);
            host.keys(DOWN, DOWN, FIRE);
            assertEquals(8, playing[0]);
            host.keys(UP, UP, FIRE);
            host.awaitLevel();
            host.go(19, '1', '3', '#');
            assertEquals(9, playing[0]);
        }
    }
}
