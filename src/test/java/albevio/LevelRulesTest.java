/*
 * Checks unit and track-cell rules on a live arcade level, reached with keys from the start menu
 * and paused before the test calls the level's methods by reflection. The first test merges units
 * of column 0 by colour and slot bits, including three converted to special kinds. The second
 * rebuilds the depth-sorted draw list and removes queued units. The third walks a fresh unit along
 * the track. The last two resume the level with SOFT_RIGHT and wait for the game to show the
 * result.
 */
package albevio;

import static albevio.Host.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/** Unit and PathSegment rules on the running arcade level (board "spiral", two colours), paused with the right soft key. */
public class LevelRulesTest {

    /** A paused arcade level with pieces on the board. */
    private static Host pausedArcade() throws Exception {
        Host host = Host.start().toStartMenu();
        // After toStartMenu confirms a new name, DOWN then FIRE on the start menu starts the
        // arcade level.
        host.keys(DOWN, FIRE);
        host.awaitLevel();
        // At least two units of column 0 on the board are needed by find and by the draw-list
        // test.
        host.await("pieces on the board", () -> host.units(0).size() >= 2);
        host.go(23, SOFT_RIGHT);
        return host;
    }

    /** acceptsInput, canMergeWith and mergeFrom on the level's units, plain and special. */
    @Test
    public void unitsMergeByColourAndFreeSlots() throws Exception {
        try (Host host = pausedArcade()) {
            // Unlike Host.units, this also keeps queued units with negative remaining, so they can
            // serve as partners or be converted.
            List<Object> column = new ArrayList<>(); // on the board and queued
            for (Object u = ((Object[]) host.get(host.level(), "columns"))[0]; u != null; u = host.get(u, "nextUnit")) {
                column.add(u);
            }
            Object a = column.get(0);
            // find returns the first unit in column order whose slot bits share none with a,
            // either of a's colour (b) or of another colour (other).
            Object b = find(host, column, a, true);
            Object other = find(host, column, a, false);
            assertEquals(true, host.call(a, "canMergeWith", b));
            assertEquals(false, host.call(a, "canMergeWith", other));
            assertEquals(true, host.call(a, "acceptsInput", host.get(b, "slotMask")));
            // A unit rejects bits it already holds, here its whole own mask.
            assertEquals(false, host.call(a, "acceptsInput", host.get(a, "slotMask")));

            // The expected mask is the union of both masks, compared in the low eight bits.
            int mask = host.num(a, "slotMask") | host.num(b, "slotMask");
            Object bCell = host.get(b, "track");
            host.call(a, "mergeFrom", b);
            // After mergeFrom, a is in state 2 with both masks and a chain of 1. b's cell has no
            // occupant, and a refuses b's bits now that they are taken.
            assertEquals(2, host.num(a, "state"));
            assertEquals(mask, host.num(a, "slotMask") & 0xff);
            assertEquals(1, host.num(a, "chainLength"));
            assertNull(host.get(bCell, "occupant"));
            assertEquals(false, host.call(a, "acceptsInput", host.get(b, "slotMask")));
            assertEquals(false, host.call(a, "isDone"));

            // The last three units of the column are converted to kinds 104, 101 and 103 and named
            // by their roles in the test.
            Object wildcard = column.get(column.size() - 1);
            Object slowDown = column.get(column.size() - 2);
            Object extraPart = column.get(column.size() - 3);
            host.call(wildcard, "convertTo", 104, (byte) 5, 0, 0);
            host.call(slowDown, "convertTo", 101, (byte) -1, 0, 0);
            host.call(extraPart, "convertTo", 103, (byte) -1, 0, 0);
            assertEquals(true, host.call(wildcard, "canMergeWith", other));
            assertEquals(true, host.call(other, "canMergeWith", wildcard));
            assertEquals(false, host.call(wildcard, "canMergeWith", slowDown));
            assertEquals(false, host.call(slowDown, "canMergeWith", other));
            assertEquals(true, host.call(extraPart, "canMergeWith", slowDown));
            assertEquals(true, host.call(other, "canMergeWith", extraPart));
            assertEquals(false, host.call(slowDown, "acceptsInput", host.get(slowDown, "slotMask")));
            // The slow-down unit refuses its own mask but accepts a mask of 1.
            assertEquals(true, host.call(slowDown, "acceptsInput", (byte) 1));

            int colour = host.num(other, "unitType");
            host.call(wildcard, "mergeFrom", other);
            // Merging makes the wildcard take the partner's colour. The expected mask keeps bit
            // 0x20 on the wildcard's side next to the partner's bits.
            assertEquals(colour, host.num(wildcard, "unitType"));
            assertEquals(2, host.num(wildcard, "state"));
            assertEquals(0x20 | host.num(other, "slotMask"), host.num(wildcard, "slotMask") & 0xff);
        }
    }

    /**
     * The draw list keeps depth order; when a column's queued units leave, its tail steps back onto the board, the
     * merge-all walk stops at the column's end, and new pieces join behind it again.
     */
    @Test
    public void drawListAndColumnStayLinkedWhenUnitsLeave() throws Exception {
        try (Host host = pausedArcade()) {
            Object level = host.level();
            Object[] drawn = {host.units(0).get(0), host.units(0).get(1), null};
            drawn[2] = host.get(drawn[1], "nextUnit");
            // Clearing sortedHead starts an empty draw list, so only these three units are linked.
            host.set(level, "sortedHead", null);
            // Inserted at depths 10, 30 and 20, they must come out as drawn[0], drawn[2],
            // drawn[1]: ordered by posY, not by insertion order.
            int[] depth = {10, 30, 20};
            for (int i = 0; i < 3; i++) {
                host.set(drawn[i], "posY", depth[i]);
                host.call(level, "insertSorted", drawn[i]);
            }
            assertSame(drawn[0], host.get(level, "sortedHead"));
            assertSame(drawn[2], host.get(drawn[0], "sortedNext"));
            assertSame(drawn[1], host.get(drawn[2], "sortedNext"));

            List<Object> board = host.units(0);
            Object last = board.get(board.size() - 1);
            List<Object> queued = new ArrayList<>();
            // Queued units behind the last board unit are collected back to front, so removeNode
            // takes the column's end first.
            for (Object u = host.get(last, "nextUnit"); u != null; u = host.get(u, "nextUnit")) {
                queued.add(0, u);
            }
            assertFalse(queued.isEmpty());
            for (Object u : queued) {
                host.call(level, "removeNode", u);
            }
            // After the removals the column's tail is the last board unit again.
            assertSame(last, ((Object[]) host.get(level, "columnTails"))[0]);
            // mergeAllMatching from the head must return, which shows its walk ends at the tail.
            host.call(level, "mergeAllMatching", board.get(0));

            host.key(SOFT_RIGHT);
            host.awaitLevel();
            // Passes once the column's end is the tail again and is off the board (remaining below
            // 0), so new pieces were linked behind it.
            host.await("new pieces queued behind the column", () -> {
                Object u = ((Object[]) host.get(level, "columns"))[0];
                while (host.get(u, "nextUnit") != null) {
                    u = host.get(u, "nextUnit");
                }
                return u == ((Object[]) host.get(level, "columnTails"))[0] && host.num(u, "remaining") < 0;
            });
        }
    }

    /** The first unit of the column other than from that is (or is not) of its colour and holds other slots. */
    private static Object find(Host host, List<Object> column, Object from, boolean sameColour) {
        for (Object u : column) {
            boolean same = host.num(u, "unitType") == host.num(from, "unitType");
            // Any slot bit the two masks share rules a unit out.
            if (u != from && same == sameColour && (host.num(u, "slotMask") & host.num(from, "slotMask")) == 0) {
                return u;
            }
        }
        return null;
    }

    /**
     * retreat walks a unit from the spawn cell over straight and reversed pieces without a jump and stops (false) at the
     * end of the closed cell; updateClear then walks the column back to its spawn cell.
     */
    @Test
    public void unitWalksTheTrackToTheClosedCellAndClearWalksBack() throws Exception {
        try (Host host = pausedArcade()) {
            Object level = host.level();
            Object[] cells = (Object[]) host.get(level, "cells");
            Object spawn = ((Object[]) host.get(level, "spawnCells"))[0];
            assertSame(cells[1], spawn);
            // The unit is built with the four-argument constructor rather than taken from a
            // column.
            Object unit = host.loader.loadClass("unnamed.Unit").getConstructor(int.class, byte.class, int.class, int.class)
                    .newInstance(0, (byte) 0, 0, 0);
            List<Integer> path = new ArrayList<>(Arrays.asList(1));
            TreeSet<Integer> reversed = new TreeSet<>();
            int x = host.num(spawn, "x");
            // The first step must land within 12 of a point 10 below the spawn cell's y.
            int y = host.num(spawn, "y") + 10;
            // retreat(11) returns true while the unit moves. Each step may move at most 12 on
            // either axis, and a path of 30 entries fails a walk that never stops.
            while ((Boolean) host.call(unit, "retreat", 11)) {
                Object cell = host.get(unit, "track");
                int index = host.num(cell, "index");
                if (index != path.get(path.size() - 1)) {
                    path.add(index);
                }
                if ((Boolean) host.get(cell, "reversed")) {
                    reversed.add(index);
                }
                assertTrue("a step without a jump in cell " + index, Math.abs(host.num(unit, "posX") - x) <= 12
                        && Math.abs(host.num(unit, "posY") - y) <= 12 && path.size() < 30);
                x = host.num(unit, "posX");
                y = host.num(unit, "posY");
            }
            // The track spirals inward. It runs right along the top row from 1, down the right
            // column, left along the bottom row, and up to 5. It then goes right to 8 and through
            // 13 and 18 to 17, the closed cell.
            assertEquals(Arrays.asList(1, 2, 3, 4, 9, 14, 19, 24, 23, 22, 21, 20, 15, 10, 5, 6, 7, 8, 13, 18, 17), path);
            assertEquals(new TreeSet<>(Arrays.asList(10, 15, 17, 18, 20, 21, 22, 23, 24)), reversed);
            for (int i = 0; i < 25; i++) {
                // Only cell 17 is closed and only cell 1 is a spawn cell.
                assertEquals("closed " + i, i == 17, host.get(cells[i], "closed"));
                assertEquals("spawn " + i, i == 1, host.get(cells[i], "spawn"));
            }
            // The closed cell still links to cell 12, yet retreat keeps returning false there.
            assertSame(cells[12], host.get(cells[17], "next"));
            assertEquals(false, host.call(unit, "retreat", 11));

            host.key(SOFT_RIGHT);
            host.awaitLevel();
            // '1' and '3' are the cursor's diagonal keys, as in Host.pointAt.
            host.keys('1', '3', '#');
            host.await("the column walked back to its spawn cell", () -> {
                Object head = ((Object[]) host.get(level, "columns"))[0];
                // The column is back when its head sits on the spawn cell at trackPos 0 with
                // remaining -22, and the unit behind it is on the same cell at -44. Both are off
                // the board by Host.units's measure.
                return head != null && host.get(head, "track") == spawn && host.num(head, "remaining") == -22
                        && host.num(head, "trackPos") == 0 && host.num(host.get(head, "nextUnit"), "remaining") == -44
                        && host.get(host.get(head, "nextUnit"), "track") == spawn;
            });
            host.awaitState(19);
        }
    }
}
