package unnamed;

import AlbeVio.Application;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine's static helper: the shared random source, index and percent arithmetic, the image
 * cache with its preload sequences, the two bitmap fonts, and the frame hooks AlbeVio_2.paint calls
 * to place the 128x160 game area on the device screen.
 */
public final class SoundLoader {

    /** Shared by GameScreen's shuffles and spawns. */
    public static final Random random = new Random();

    /** Colour of the device screen around the game area; AlbeVio_2 hands it to the frame hooks. */
    public static int background = 0x000000;
    /** Image drawOverlay puts in the border; null draws the border only. */
    public static Image overlay = null;
    /** Set to have the next paint redraw the border; AlbeVio_2.paint clears it. */
    public static boolean needsRedraw = false;

    private static final int GAME_WIDTH = 128;
    private static final int GAME_HEIGHT = 160;

    /** Loaded images keyed by Integer id; releaseImage drops the ones no longer shown. */
    private static final Hashtable images = new Hashtable();

    /**
     * Per font (index 1 or 2): the glyph strip, the first char code, the glyph height, and each
     * glyph's width and x in the strip.
     */
    private static final Image[] fontImages = new Image[3];
    private static final int[] firstChars = new int[3];
    private static final int[] glyphHeights = new int[3];
    private static final int[][] glyphWidths = new int[3][];
    private static final int[][] glyphX = new int[3][];
    /** Font drawString uses, picked by setFont. */
    private static int currentFont = 1;

    /** Device screen size and the top-left of the game area on it, set by measureScreen. */
    private static int screenWidth;
    private static int screenHeight;
    private static int originX;
    private static int originY;

    /** Wraps both ways, so menus cycle: wrapIndex(-1, 7) is 6 and wrapIndex(7, 7) is 0. */
    public static int wrapIndex(int index, int count) {
        return (index % count + count) % count;
    }

    public static int toScreenX(int percent) {
        return percent * GAME_WIDTH / 100;
    }

    public static int toScreenY(int percent) {
        return percent * GAME_HEIGHT / 100;
    }

    /**
     * Returns the cached image, loading it on a miss; a missing image stays uncached and gives
     * null.
     */
    public static Image getImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            image = Application.getResourceAsImage(id);
            if (image != null) {
                images.put(key, image);
            }
        }
        return image;
    }

    public static void preloadImage(int id) {
        getImage(id);
    }

    /** Frees an image shown once, such as the intro splashes. */
    public static void releaseImage(int id) {
        images.remove(new Integer(id));
    }

    /**
     * One preload step per call: sequence[0] counts the ids already loaded, so this loads the next
     * one and returns false, or returns true once the -1 terminator is reached.
     */
    public static boolean preloadNext(byte[] sequence) {
        int next = sequence[sequence[0] + 1];
        if (next == -1) {
            return true;
        }
        preloadImage(next);
        sequence[0]++;
        return false;
    }

    /**
     * The number of false returns preloadNext gives for a fresh sequence, which the intro's
     * loading bar divides by.
     */
    public static int countPreload(byte[] sequence) {
        int count = 0;
        while (sequence[count + 1] != -1) {
            count++;
        }
        return count;
    }

    /**
     * Reads the glyph table: first char code, glyph count, glyph height, then one width per glyph,
     * all unsigned bytes. A font whose table is missing keeps no glyphs and draws nothing.
     */
    public static void loadFont(int imageId, int widthsResourceId, int font) {
        fontImages[font] = getImage(imageId);
        try {
            DataInputStream in = Application.getResourceAsStream(widthsResourceId);
            if (in == null) {
                return;
            }
            firstChars[font] = in.readUnsignedByte();
            int count = in.readUnsignedByte();
            glyphHeights[font] = in.readUnsignedByte();
            int[] widths = new int[count];
            int[] xs = new int[count];
            int x = 0;
            for (int i = 0; i < count; i++) {
                widths[i] = in.readUnsignedByte();
                xs[i] = x;
                x += widths[i];
            }
            in.close();
            glyphWidths[font] = widths;
            glyphX[font] = xs;
        } catch (Exception ex) {
            // An unreadable table leaves the font without glyphs rather than stopping start-up.
        }
    }

    public static void setFont(int font) {
        currentFont = font;
    }

    /**
     * Width drawString gives text in font. wholeText asks for the whole text; every caller passes
     * true, and there is no partial measure.
     */
    public static int stringWidth(String text, int font, boolean wholeText) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            int glyph = glyphIndex(font, text.charAt(i));
            if (glyph >= 0) {
                width += glyphWidths[font][glyph];
            }
        }
        return width;
    }

    public static int fontHeight(int font) {
        return glyphHeights[font];
    }

    /**
     * Draws one line in the current font; anchor takes the Graphics HCENTER/RIGHT and
     * VCENTER/BOTTOM bits, anything else (0 included) is TOP|LEFT.
     */
    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        int font = currentFont;
        Image image = fontImages[font];
        if (image == null || glyphWidths[font] == null) {
            return;
        }
        int height = glyphHeights[font];
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text, font, true) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text, font, true);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        for (int i = 0; i < text.length(); i++) {
            int glyph = glyphIndex(font, text.charAt(i));
            if (glyph < 0) {
                continue;
            }
            int w = glyphWidths[font][glyph];
            if (w > 0) {
                g.drawRegion(image, glyphX[font][glyph], 0, w, height,
                        javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                x += w;
            }
        }
    }

    /**
     * Index of c in font's glyph table, or -1 when the font lacks it ('\n' included), so it is
     * skipped with no width.
     */
    private static int glyphIndex(int font, char c) {
        int[] widths = glyphWidths[font];
        if (widths == null) {
            return -1;
        }
        int glyph = c - firstChars[font];
        return glyph >= 0 && glyph < widths.length ? glyph : -1;
    }

    /**
     * Fills the whole device screen once after start, before the game area is placed on it.
     */
    public static void drawBackground(Graphics g, int background) {
        measureScreen();
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(background);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Every frame: centres the game area on the device screen and clips to it, so the game draws
     * in 0..127 x 0..159 whatever the device size.
     */
    public static void drawForeground(Graphics g, int background) {
        measureScreen();
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.translate(originX, originY);
        g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
    }

    /**
     * Runs after drawForeground: repaints the four strips around the game area and draws overlay at
     * the device's top-left, then restores the game-area clip.
     */
    public static void drawOverlay(Graphics g, int background, Image overlay) {
        g.setClip(-originX, -originY, screenWidth, screenHeight);
        g.setColor(background);
        g.fillRect(-originX, -originY, screenWidth, originY);
        g.fillRect(-originX, GAME_HEIGHT, screenWidth, screenHeight - originY - GAME_HEIGHT);
        g.fillRect(-originX, 0, originX, GAME_HEIGHT);
        g.fillRect(GAME_WIDTH, 0, screenWidth - originX - GAME_WIDTH, GAME_HEIGHT);
        if (overlay != null) {
            g.drawImage(overlay, -originX, -originY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
    }

    /**
     * Reads the device screen size from the current Displayable (the game canvas while painting).
     */
    private static void measureScreen() {
        Displayable current = Application.display.getCurrent();
        screenWidth = current.getWidth();
        screenHeight = current.getHeight();
        originX = (screenWidth - GAME_WIDTH) / 2;
        originY = (screenHeight - GAME_HEIGHT) / 2;
    }
}
