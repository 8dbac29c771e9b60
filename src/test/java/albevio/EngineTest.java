/*
 * Checks engine pieces of the running game through Host, which runs the MIDlet in the emulator,
 * sends keys through its display and reads or sets game fields by reflection inside the MIDlet
 * loader. Each test starts a fresh Host, reaches the main menu, and ends the game thread when its
 * try block closes. The animation test stops the game thread first, so only the test writes mTime,
 * the shared clock the sprite reads. The pacing test lets the thread run and watches the same
 * field. The resource test compares what Application returns with the text sources under
 * src/main/data.
 */
package albevio;

import static albevio.Host.*;
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/** The engine under the screens: Sprite animation, the Screen layout and the resources Application reads. */
public class EngineTest {

    /** Sprite on the game clock: the frame of the last pair whose time has come; once ends after the period, repeat wraps. */
    @Test
    public void spriteAnimationPicksFramesAndEndsOnceOrRepeats() throws Exception {
        try (Host host = Host.start().toMainMenu()) {
            host.close(); // the game thread stops, so only the test moves the clock
            Object sprite = host.get("unnamed.LayoutTable", "cursor");
            // The array holds time, frame pairs: frame 0 from 100 ms, 1 from 150, 2 from 200 and 3
            // from 250.
            Object animation = host.call("unnamed.Sprite", "createAnimation", (Object) new int[] {100, 0, 150, 1, 200, 2, 250, 3});
            // The clock is set before setAnimation, so the animation counts from 1000.
            host.set("AlbeVio.AlbeVio_2", "mTime", 1000);
            host.call(sprite, "setAnimation", animation, 1);
            // With mode 1, the times are 0 to 301 ms after the start. At 120 ms the pair at 100
            // has come, so the frame is 0; 150 gives 1 and 249 gives 2. From 250 on the frame is
            // 3, and the animation is still running at 300 but reports finished at 301.
            assertEquals("0 0 1 2 3 3 3!", frames(host, sprite, 1000, 1120, 1150, 1249, 1250, 1300, 1301));
            // setAnimation takes the clock as it was last set, 1301, as the start of the repeating
            // run.
            host.call(sprite, "setAnimation", animation, 2);
            // From 1301 these are 310, 460, 550, 599 and 600 ms. The frames fit a 300 ms cycle: 10
            // ms in gives 0, 160 gives 1, 250 and 299 give 3, and 600 wraps to 0, with no finish
            // mark.
            assertEquals("0 1 3 3 0", frames(host, sprite, 1611, 1761, 1851, 1900, 1901));
            assertEquals("0 1", frames(host, sprite, 0, 150)); // a level restarts the clock at 0: play from there
            // rewind is called while the clock reads 150, so 260 is 110 ms in, which gives frame
            // 0.
            host.call(sprite, "rewind");
            assertEquals("0", frames(host, sprite, 260));
        }
    }

    /** The game loop paces frames to 100 ms; a direction released while its opposite is held turns the axis back to that one. */
    @Test
    public void framesArePacedAndHeldDirectionsSteer() throws Exception {
        try (Host host = Host.start().toMainMenu()) {
            int frames = 0;
            Object time = host.get("AlbeVio.AlbeVio_2", "mTime");
            // Polls the clock every 2 ms for 2 s and counts each change as one game frame. At the
            // 100 ms pace that is 20 frames, and the limit of 21 allows one extra change at the
            // edge of the window.
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(2)) {
                Object now = host.get("AlbeVio.AlbeVio_2", "mTime");
                frames += now.equals(time) ? 0 : 1;
                time = now;
            }
            assertTrue("frames in 2 s: " + frames, frames <= 21);

            // UP stays held while DOWN is pressed and released, so dirY must fall back to -1
            // rather than clear.
            host.press(UP);
            host.press(DOWN);
            host.release(DOWN);
            // The 250 ms gives the 100 ms loop at least two frames to read the keys.
            Thread.sleep(250);
            assertEquals(-1, host.get("AlbeVio.AlbeVio_2", "dirY"));
            // UP is released so no key stays held when the game ends.
            host.release(UP);
        }
    }

    /** The sprite's frame at each clock time, "!" once it has finished. */
    private static String frames(Host host, Object sprite, int... times) {
        StringBuilder frames = new StringBuilder();
        for (int time : times) {
            // Each time is written to the clock before isFinished is called, so the frame read is
            // the one for that time. The last time stays in mTime afterwards, and later calls in
            // the test rely on it.
            host.set("AlbeVio.AlbeVio_2", "mTime", time);
            boolean finished = (Boolean) host.call(sprite, "isFinished");
            frames.append(frames.length() > 0 ? " " : "").append(host.num(sprite, "frame")).append(finished ? "!" : "");
        }
        return frames.toString();
    }

    /** Screen through LayoutTable's builders: spacers centre, a panel overlays its children, markers follow the selection, text wraps. */
    @Test
    public void screenLayoutCentresOverlaysMarksAndWraps() throws Exception {
        try (Host host = Host.start().toMainMenu()) {
            // RIGHT twice moves the main menu to entry 2, which opens state 7, the screen
            // MenuTest's settings test opens the same way.
            host.go(7, RIGHT, RIGHT, FIRE);
            Object column = host.get(host.layoutTable(), "mainGroup");
            Object top = child(host, column, 0);
            Object panel = child(host, column, 1);
            Object bottom = child(host, column, 2);
            // The two spacers split the leftover height, so an odd leftover makes them differ by
            // one.
            assertTrue(Math.abs(host.num(top, "h") - host.num(bottom, "h")) <= 1);
            assertEquals(host.num(top, "y") + host.num(top, "h"), host.num(panel, "y"));
            for (int i = 0; i < 3; i++) {
                Object box = child(host, panel, i);
                // Doubling the coordinates keeps the centre check in integers. For example, a box
                // at x 10 and width 20 in a panel at x 0 and width 41 gives 40 against 41, within
                // the tolerance of one.
                assertTrue(Math.abs(2 * host.num(box, "x") + host.num(box, "w") - 2 * host.num(panel, "x") - host.num(panel, "w")) <= 1);
                assertTrue(Math.abs(2 * host.num(box, "y") + host.num(box, "h") - 2 * host.num(panel, "y") - host.num(panel, "h")) <= 1);
            }
            // DOWN moves the marker from row 0 to 1; UP twice goes to 0 and then wraps to row 2.
            assertMarked(host, 0);
            host.key(DOWN);
            assertMarked(host, 1);
            host.keys(UP, UP);
            assertMarked(host, 2);

            // SOFT_RIGHT returns to the main menu with entry 2 still selected. RIGHT twice then
            // reaches entry 4, which opens state 4, the page MenuTest's scroll test opens through
            // entry 4.
            host.go(2, SOFT_RIGHT);
            host.go(4, RIGHT, RIGHT, FIRE);
            Object content = child(host, host.get("unnamed.LayoutTable", "pagePanel"), 0);
            Object help = child(host, content, 0);
            String text = (String) host.get(help, "text");
            String[] lines = (String[]) host.get(help, "lines");
            int width = host.num(content, "w");
            assertTrue(lines.length > text.split("\n").length);
            // Joining the lines with spaces must give the text with its newlines as spaces. So
            // wrapping breaks only at single spaces and drops no characters.
            assertEquals(text.replace('\n', ' '), String.join(" ", lines));
            for (int i = 0; i < lines.length; i++) {
                assertTrue("line fits: " + lines[i], width(host, help, lines[i]) <= width);
                // A line that ends a paragraph may be short. Every other line must be full: adding
                // the next line's first word must overflow the width.
                if (i + 1 < lines.length && !text.contains(lines[i] + "\n")) {
                    String longer = lines[i] + " " + lines[i + 1].split(" ")[0];
                    assertTrue("line as long as fits: " + lines[i], width(host, help, longer) > width);
                }
            }
        }
    }

    private static Object child(Host host, Object node, int index) {
        return ((Vector<?>) host.get(node, "children")).get(index);
    }

    private static int width(Host host, Object node, String line) {
        return (Integer) host.call("unnamed.SoundLoader", "stringWidth", line, host.get(node, "font"), true);
    }

    private static void assertMarked(Host host, int row) {
        // Of the three markers, only the one at the selected row may be visible.
        Object[] markers = (Object[]) host.get("unnamed.LayoutTable", "buttons");
        for (int i = 0; i < 3; i++) {
            assertEquals("marker " + i + " with row " + row + " selected", i == row, host.get(markers[i], "visible"));
        }
    }

    /** Application reads the generated resources back: the five string tables (with selectLanguage's patches) and the 26 level records. */
    @Test
    public void resourcesReadBackAsTheirSources() throws Exception {
        String[] tables = {"en", "fr", "de", "it", "es"};
        try (Host host = Host.start().toMainMenu()) {
            for (int table = 0; table < tables.length; table++) {
                host.call("AlbeVio.Application", "selectLanguage", table);
                Map<Integer, String> patched = new HashMap<>();
                // selectLanguage replaces id 71 in tables 1 and 3 and id 50 in table 4. A null
                // entry means the file's text is expected as written.
                patched.put(71, table == 1 ? "Menu\nprincipal" : table == 3 ? "Menu\nprincipale" : null);
                patched.put(50, table == 4 ? "Desact." : null);
                for (String line : data("strings." + tables[table] + ".txt")) {
                    String[] idText = line.split(" ", 2);
                    int id = Integer.parseInt(idText[0]);
                    // The text after the first space is trimmed, and its literal \n pairs become
                    // newlines before the comparison.
                    String text = patched.get(id) != null ? patched.get(id) : idText[1].trim().replace("\\n", "\n");
                    assertEquals(tables[table] + " " + id, text, host.s(id));
                }
            }

            byte[] records = (byte[]) host.call("AlbeVio.Application", "getResourceAsByteArray", 94);
            // Resource 94 holds the 26 level records back to back, 41 bytes each.
            assertEquals(26 * 41, records.length);
            // A cell's byte is its symbol's index in this string: '.' is 0 and 'L' is 14.
            String kinds = ".│─┌┐└┘v><?UDRL";
            Map<String, byte[]> boards = new HashMap<>();
            int checked = 0;
            List<String> lines = data("levels.txt");
            for (int i = 0; i < lines.size(); i++) {
                String[] t = lines.get(i).trim().split("\\s+");
                if (t[0].equals("board")) {
                    byte[] board = new byte[25];
                    for (int cell = 0; cell < 25; cell++) {
                        // A board line is followed by five rows of five symbols. cell/5 picks the
                        // row and cell%5 the symbol, so cell 7 is row 1, column 2.
                        board[cell] = (byte) kinds.indexOf(lines.get(i + 1 + cell / 5).trim().split("\\s+")[cell % 5]);
                    }
                    boards.put(t[1], board);
                } else if (t[0].equals("level")) {
                    int level = Integer.parseInt(t[1]);
                    byte[] expected = new byte[41];
                    int at = 0;
                    // From the fifth token on, each token starting with a digit fills the next
                    // leading byte of the record; other tokens are skipped.
                    for (int k = 4; k < t.length; k++) {
                        if (Character.isDigit(t[k].charAt(0))) {
                            expected[at++] = (byte) Integer.parseInt(t[k]);
                        }
                    }
                    // Bytes 16 to 40 are the board named in the fourth token, so a board must be
                    // defined in the file before any level that uses it.
                    System.arraycopy(boards.get(t[3]), 0, expected, 16, 25);
                    byte[] record = new byte[41];
                    // Level n starts at byte 41*(n-1): level 1 at 0, level 26 at 1025.
                    System.arraycopy(records, 41 * (level - 1), record, 0, 41);
                    assertArrayEquals("level " + level, expected, record);
                    checked++;
                }
            }
            assertEquals(26, checked);
        }
    }

    /** The lines of a data file under src/main/data that are not comments. */
    private static List<String> data(String file) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("src/main/data", file), StandardCharsets.UTF_8);
        // Drops comment lines, blank lines and lines with fewer than two tokens; board rows stay
        // because they have five tokens.
        lines.removeIf(line -> line.startsWith("#") || line.trim().isEmpty() || line.trim().split("\\s+").length < 2);
        return lines;
    }
}
