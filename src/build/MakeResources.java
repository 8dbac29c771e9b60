import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Build tool: {@code java src/build/MakeResources.java <dataDir> <outDir>} (run by the build in
 * generate-resources) writes the resource table {@code 0}, the one pack {@code 1} and a placeholder
 * {@code N.png} per image id into outDir, and stops the build naming file and line when a source
 * is wrong. Sources are UTF-8 text; '#' starts a comment (in the string tables only at line start):
 * - strings.{en,fr,de,it,es}.txt, resources 0..4: "id text", "\n" a line break, unlisted ids
 *   empty; written as an unsigned short count (at least 137) and a writeUTF string per id. All five
 *   list the same ids.
 * - sounds.txt, resources 5..14: "id milliseconds", silent WAV (RIFF, PCM 8 kHz 8-bit mono).
 * - fonts.txt, resources 92, 93 and images 16, 17: "font image widthsId height glyphWidth
 *   spaceWidth RRGGBB"; the table is first char 32, count 224, height and 224 widths, the image a
 *   strip as wide as the widths add up to.
 * - images.txt, N.png and resource 95: "id frameWidth frameHeight frames RRGGBB", one flat colour,
 *   frames left to right; bytes 2n and 2n+1 of 95 are image n's frame width and height.
 * - levels.txt, resource 94: named 5x5 boards and a line per level, 26 records of 41 bytes (see its
 *   header); every board is walked as GameScreen.buildLevel walks it.
 * - layout.txt, resource 96: ten lines "name values...", each a signed short count and shorts.
 * Table (Application.loadResourceTable): unsigned short count 97, then per id an int of the 20-bit
 * offset in /1 and the top 12 bits of the 20-bit length, then the length's low byte. Resource 0
 * is at offset 0 (an offset of 0 starts a pack); ids with no data get offset 0xfffff.
 */
public class MakeResources {

    static final int TABLE_SIZE = 97;
    static final String[] LANGUAGES = {"en", "fr", "de", "it", "es"};

    static Path dataDir;
    static Path outDir;
    static final byte[][] resources = new byte[TABLE_SIZE][];

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java MakeResources.java <dataDir> <outDir>");
            System.exit(2);
        }
        dataDir = Path.of(args[0]);
        outDir = Path.of(args[1]);
        try {
            Files.createDirectories(outDir);
            makeStrings();
            makeSounds();
            makeFonts();
            resources[94] = makeLevels();
            resources[95] = makeImages();
            resources[96] = makeLayout();
            writeTableAndPack();
        } catch (BadData e) {
            System.err.println("MakeResources: " + e.getMessage());
            System.exit(1);
        }
    }

    /** A mistake in a source file. */
    static final class BadData extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadData(String message) {
            super(message);
        }
    }

    /** One source line that is not blank or a comment, kept with its place for messages. */
    record Line(String file, int lineNo, String text) {
        String[] tokens() {
            return text.strip().split("\\s+");
        }

        BadData error(String message) {
            return new BadData(file + ":" + lineNo + ": " + message);
        }

        int number(String token, int min, int max) {
            int v = token.matches("-?[0-9]{1,6}") ? Integer.parseInt(token) : Integer.MIN_VALUE;
            if (v < min || v > max) {
                throw error("'" + token + "' is not a number in " + min + ".." + max);
            }
            return v;
        }
    }

    static List<Line> read(String file, boolean trailingComments) throws IOException {
        List<Line> lines = new ArrayList<>();
        List<String> all = Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8);
        for (int i = 0; i < all.size(); i++) {
            String text = all.get(i);
            int hash = text.indexOf('#');
            if (hash == 0 || trailingComments && hash > 0) {
                text = text.substring(0, hash);
            }
            if (!text.isBlank()) {
                lines.add(new Line(file, i + 1, text));
            }
        }
        return lines;
    }

    static void makeStrings() throws IOException {
        TreeSet<Integer> englishIds = null;
        for (int lang = 0; lang < LANGUAGES.length; lang++) {
            String file = "strings." + LANGUAGES[lang] + ".txt";
            TreeMap<Integer, String> texts = new TreeMap<>();
            for (Line line : read(file, false)) {
                String[] parts = line.text().split(" ", 2);
                int id = line.number(parts[0], 0, 9999);
                String text = parts.length > 1 ? parts[1].strip().replace("\\n", "\n") : "";
                if (texts.put(id, text) != null) {
                    throw line.error("id " + id + " given twice");
                }
            }
            if (englishIds == null) {
                englishIds = new TreeSet<>(texts.keySet());
            } else if (!englishIds.equals(texts.keySet())) {
                TreeSet<Integer> differ = new TreeSet<>(englishIds);
                differ.addAll(texts.keySet());
                TreeSet<Integer> both = new TreeSet<>(englishIds);
                both.retainAll(texts.keySet());
                differ.removeAll(both);
                throw new BadData(file + ": ids " + differ + " are in only one of it and strings.en.txt");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int count = Math.max(137, texts.lastKey() + 1);
            out.writeShort(count);
            for (int id = 0; id < count; id++) {
                out.writeUTF(texts.getOrDefault(id, ""));
            }
            resources[lang] = bytes.toByteArray();
        }
    }

    static void makeSounds() throws IOException {
        for (Line line : read("sounds.txt", true)) {
            String[] t = line.tokens();
            if (t.length != 2) {
                throw line.error("expected: id milliseconds");
            }
            int id = line.number(t[0], 5, 14);
            int samples = 8 * line.number(t[1], 1, 10000);
            ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples);
            wav.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
            // PCM, mono, 8000 samples and bytes a second, 1 byte a sample frame, 8 bits
            wav.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000);
            wav.putShort((short) 1).putShort((short) 8);
            wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
            while (wav.hasRemaining()) {
                wav.put((byte) 0x80); // silence for unsigned 8-bit samples
            }
            resources[id] = wav.array();
        }
    }

    static void makeFonts() throws IOException {
        for (Line line : read("fonts.txt", true)) {
            String[] t = line.tokens();
            if (t.length != 7) {
                throw line.error("expected: font image widthsId height glyphWidth spaceWidth RRGGBB");
            }
            int height = line.number(t[3], 1, 255);
            int glyph = line.number(t[4], 1, 255);
            int space = line.number(t[5], 1, 255);
            byte[] table = new byte[3 + 224];
            Arrays.fill(table, (byte) glyph);
            table[0] = 32;
            table[1] = (byte) 224;
            table[2] = (byte) height;
            table[3] = (byte) space;
            resources[line.number(t[2], 92, 93)] = table;
            writeImage(line, line.number(t[1], 0, 127), space + 223 * glyph, height, t[6]);
        }
    }

    static byte[] makeImages() throws IOException {
        TreeMap<Integer, int[]> sizes = new TreeMap<>();
        for (Line line : read("images.txt", true)) {
            String[] t = line.tokens();
            if (t.length != 5) {
                throw line.error("expected: id frameWidth frameHeight frames RRGGBB");
            }
            int id = line.number(t[0], 0, 127);
            int[] size = {line.number(t[1], 1, 255), line.number(t[2], 1, 255)};
            if (sizes.put(id, size) != null) {
                throw line.error("image " + id + " given twice");
            }
            writeImage(line, id, size[0] * line.number(t[3], 1, 64), size[1], t[4]);
        }
        byte[] table = new byte[2 * sizes.lastKey() + 2];
        sizes.forEach((id, size) -> {
            table[2 * id] = (byte) size[0];
            table[2 * id + 1] = (byte) size[1];
        });
        return table;
    }

    static void writeImage(Line line, int id, int width, int height, String colour) throws IOException {
        if (!colour.matches("[0-9A-Fa-f]{6}")) {
            throw line.error("colour '" + colour + "' is not RRGGBB");
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[width];
        Arrays.fill(row, Integer.parseInt(colour, 16));
        for (int y = 0; y < height; y++) {
            image.setRGB(0, y, width, 1, row, 0, width);
        }
        ImageIO.write(image, "png", outDir.resolve(id + ".png").toFile());
    }

    static byte[] makeLayout() throws IOException {
        String[] names = {"cellX", "cellY", "cellWidths", "cellHeights", "slotX", "slotY",
            "offsetX", "offsetY", "unused1", "unused2"};
        int[] counts = {25, 25, 25, 25, 5, 5, 6, 6, 0, 0};
        List<Line> lines = read("layout.txt", true);
        if (lines.size() != names.length) {
            throw new BadData("layout.txt: expected the ten arrays " + Arrays.toString(names));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < names.length; i++) {
            Line line = lines.get(i);
            String[] t = line.tokens();
            if (!t[0].equals(names[i]) || t.length - 1 != counts[i]) {
                throw line.error("expected " + names[i] + " with " + counts[i] + " values");
            }
            out.writeShort(counts[i]);
            for (int k = 1; k < t.length; k++) {
                out.writeShort(line.number(t[k], -32768, 32767));
            }
        }
        return bytes.toByteArray();
    }

    // ---- levels ----

    /** Board symbols by cell kind 0..14 (box-drawing pieces as escapes); kind 10 does not exist. */
    static final String KINDS = ".\u2502\u2500\u250c\u2510\u2514\u2518v><?UDRL";
    static final String[] DIRECTION = {"down", "up", "left", "right"};
    /** Per lane kind 11..14, the direction a path moves from the partner into the lane. */
    static final int[] LANE_ENTRY = {1, 0, 3, 2};
    /** Per piece type 1..6 (see levels.txt), bit d set: a path moving in direction d can enter it. */
    static final int[] ENTRIES = {0, 0b0011, 0b1100, 0b0110, 0b1010, 0b0101, 0b1001};
    static final StringBuilder pathLengths = new StringBuilder();

    static byte[] makeLevels() throws IOException {
        Map<String, byte[]> boards = new HashMap<>();
        Map<Integer, byte[]> records = new TreeMap<>();
        List<Line> lines = read("levels.txt", true);
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            String[] t = line.tokens();
            if (t[0].equals("board") && t.length == 2 && i + 5 < lines.size()) {
                byte[] board = new byte[25];
                for (int cell = 0; cell < 25; cell += 5) {
                    Line row = lines.get(++i);
                    String[] cells = row.tokens();
                    for (int col = 0; col < 5; col++) {
                        int kind = cells.length == 5 && cells[col].length() == 1 ? KINDS.indexOf(cells[col]) : -1;
                        if (kind < 0 || kind == 10) {
                            throw row.error("a board row is five of " + KINDS.replace("?", ""));
                        }
                        board[cell + col] = (byte) kind;
                    }
                }
                boards.put(t[1], board);
            } else if (t[0].equals("level") && t.length > 3) {
                int level = line.number(t[1], 1, 26);
                if (records.put(level, levelRecord(line, t, level, boards)) != null) {
                    throw line.error("level " + level + " given twice");
                }
            } else {
                throw line.error("expected 'board NAME' and five rows, or 'level N board NAME ...'");
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int level = 1; level <= 26; level++) {
            if (!records.containsKey(level)) {
                throw new BadData("levels.txt: level " + level + " is missing");
            }
            out.writeBytes(records.get(level));
        }
        System.out.println("MakeResources: boards checked; path lengths (level:columns)" + pathLengths);
        return out.toByteArray();
    }

    /**
     * "level N board B target T cooldown C0..C4 masks M0..M2 trophy B specials S0..S5" as the 41
     * bytes GameScreen.initLevelState reads: target, cooldowns, masks, trophy, specials, board.
     */
    static byte[] levelRecord(Line line, String[] t, int level, Map<String, byte[]> boards) {
        String[] keys = {"board", "target", "cooldown", "masks", "trophy", "specials"};
        int[] counts = {1, 1, 5, 3, 1, 6};
        byte[] record = new byte[41];
        int at = 2;
        int pos = 0;
        for (int k = 0; k < keys.length; k++) {
            if (at + counts[k] >= t.length || !t[at].equals(keys[k])) {
                throw line.error("expected '" + keys[k] + "' and " + counts[k] + " value(s) here");
            }
            for (int n = 1; k > 0 && n <= counts[k]; n++) {
                record[pos++] = (byte) line.number(t[at + n], 0, 255);
            }
            at += counts[k] + 1;
        }
        if (at != t.length) {
            throw line.error("unexpected '" + t[at] + "'");
        }
        byte[] board = boards.get(t[3]);
        if (board == null) {
            throw line.error("no board named " + t[3] + " above this line");
        }
        System.arraycopy(board, 0, record, 16, 25);
        int columns = checkBoard(line, "board " + t[3] + ": ", board, level);

        if (level <= 25 && record[0] == 0) {
            throw line.error("a campaign level needs a target of at least 1");
        }
        if (record[1] != 0 && record[2] != 0 && record[3] != 0 && record[4] != 0) {
            throw line.error("no colour has cooldown 0, so GameScreen.spawnEnemy never finds a customer");
        }
        int trophy = record[9] & 0xff;
        if (trophy > 16 || Integer.bitCount(trophy) > 1) {
            throw line.error("trophy must be 0, 1, 2, 4, 8 or 16");
        }
        // Each piece goes to the first column whose mask has its slot, and spawnPieces puts trophy
        // pieces up to (released * 6 / columns - 1) units back from a column's tail: an even split
        // of the slots gives every column that many new units.
        int taken = 0;
        for (int c = 0; c < 3; c++) {
            int mask = record[6 + c] & 0xff;
            if (c >= columns ? mask != 0 : Integer.bitCount(mask) != 6 / columns || (mask & taken) != 0) {
                throw line.error("with " + columns + " column(s) the masks must split slots 0..5 evenly"
                        + " (63 | 7 56 | 3 12 48 ...), unused columns 0");
            }
            taken |= mask;
        }
        if (level == 26 && columns != 1) {
            throw line.error("arcade has one column: GameScreen gives pieces to column 0 only");
        }
        return record;
    }

    /**
     * Walks a board as GameScreen.buildLevel does: start markers in cell order make the columns,
     * lanes lock their partner cell, and a column runs from its first cell, turning at corners
     * (nextDirection), until it leaves a locked cell; that step must go into the locked cell's own
     * lane. Fails on a path that leaves the board, reaches an empty cell, a cell already used or a
     * piece from a side it has no opening on, and on cells no path uses. Returns the column count.
     */
    static int checkBoard(Line line, String name, byte[] board, int level) {
        int[] type = new int[25];
        boolean[] locked = new boolean[25];
        int[] owner = new int[25];
        Arrays.fill(owner, -1);
        List<int[]> starts = new ArrayList<>(); // {first cell, direction, marker cell}
        int lanes = 0;
        for (int i = 0; i < 25; i++) {
            int kind = board[i];
            type[i] = kind == 9 ? 2 : kind;
            if (kind >= 7 && kind <= 9) {
                int first = kind == 9 ? i : step(i, kind == 7 ? 0 : 3);
                if (first < 0) {
                    throw line.error(name + "the start at cell " + i + " has its first cell off the board");
                }
                owner[i] = starts.size();
                starts.add(new int[] {first, kind == 7 ? 0 : kind == 8 ? 3 : 2, i});
            } else if (kind >= 11) {
                int partner = step(i, LANE_ENTRY[kind - 11] ^ 1);
                if (partner < 0) {
                    throw line.error(name + "the lane at cell " + i + " has its partner off the board");
                }
                locked[partner] = true;
                lanes++;
            }
        }
        if (starts.isEmpty() || starts.size() > 3 || lanes != starts.size()) {
            throw line.error(name + "a board has 1 to 3 columns and one lane per column, not "
                    + starts.size() + " starts and " + lanes + " lanes");
        }
        pathLengths.append(' ').append(level).append(':');
        for (int c = 0; c < starts.size(); c++) {
            int cell = starts.get(c)[0];
            int dir = starts.get(c)[1];
            String column = name + "the column starting at cell " + starts.get(c)[2];
            if (!opens(dir, type[cell]) || owner[cell] >= 0 && board[cell] != 9) {
                throw line.error(column + " has no track piece to start on in cell " + cell);
            }
            int length = 0;
            while (true) {
                owner[cell] = c;
                length++;
                dir = turn(dir, type[cell]);
                int next = step(cell, dir);
                if (next < 0) {
                    throw line.error(column + " leaves the board moving " + DIRECTION[dir] + " from cell " + cell);
                }
                if (locked[cell]) {
                    if (board[next] < 11 || LANE_ENTRY[board[next] - 11] != dir) {
                        throw line.error(column + " ends at locked cell " + cell + " but moves "
                                + DIRECTION[dir] + " into cell " + next + ", which is not its lane");
                    }
                    owner[next] = c;
                    break;
                }
                if (board[next] == 0) {
                    throw line.error(column + " runs into empty cell " + next);
                }
                if (owner[next] >= 0 || board[next] > 6) {
                    throw line.error(column + " runs into cell " + next + ", which is no free track piece");
                }
                if (!opens(dir, type[next])) {
                    throw line.error(column + " enters cell " + next + " moving " + DIRECTION[dir]
                            + " through a side its piece has no opening on");
                }
                cell = next;
            }
            pathLengths.append(c == 0 ? "" : "/").append(length);
        }
        for (int i = 0; i < 25; i++) {
            if (board[i] != 0 && owner[i] < 0) {
                throw line.error(name + "cell " + i + " is on no column's path");
            }
        }
        return starts.size();
    }

    /** The cell one step from cell in dir (0 down, 1 up, 2 left, 3 right), or -1 off the board. */
    static int step(int cell, int dir) {
        int row = cell / 5 + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
        int col = cell % 5 + (dir == 3 ? 1 : dir == 2 ? -1 : 0);
        return row < 0 || row > 4 || col < 0 || col > 4 ? -1 : row * 5 + col;
    }

    /** GameScreen.nextDirection: the direction a path leaves a piece of type it entered moving dir. */
    static int turn(int dir, int type) {
        switch (type) {
            case 3: return dir == 1 ? 3 : 0;
            case 4: return dir == 3 ? 0 : 2;
            case 5: return dir == 0 ? 3 : 1;
            case 6: return dir == 0 ? 2 : 1;
            default: return dir;
        }
    }

    /** Whether a path moving dir enters a piece of type through one of its two open sides. */
    static boolean opens(int dir, int type) {
        return type >= 1 && type <= 6 && (ENTRIES[type] >> dir & 1) != 0;
    }

    static void writeTableAndPack() throws IOException {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        ByteArrayOutputStream tableBytes = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(tableBytes);
        table.writeShort(TABLE_SIZE);
        for (int id = 0; id < TABLE_SIZE; id++) {
            byte[] data = resources[id];
            int offset = data == null ? 0xfffff : pack.size();
            int length = data == null ? 0 : data.length;
            // Application.seekResource starts a new pack at every offset of 0: only resource 0 has it.
            if (data != null && (id == 0) != (offset == 0) || offset > 0xfffff || length > 0xfffff) {
                throw new BadData("resource " + id + " does not fit the table (offset " + offset
                        + ", length " + length + ")");
            }
            table.writeInt(offset << 12 | length >>> 8);
            table.writeByte(length);
            if (data != null) {
                pack.writeBytes(data);
            }
        }
        Files.write(outDir.resolve("0"), tableBytes.toByteArray());
        Files.write(outDir.resolve("1"), pack.toByteArray());
        System.out.println("MakeResources: wrote " + outDir + ": table 0, pack 1 (" + pack.size() + " bytes), images");
    }
}
