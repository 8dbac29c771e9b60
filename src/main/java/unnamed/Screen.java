package unnamed;

import AlbeVio.AlbeVio_2;
import AlbeVio.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One node of the widget tree every menu is built from: a root, a row or column group, a panel
 * that lays its children over each other, a spacer, a text, an image, a filled box, the name
 * field or a scroll panel. Each node has a natural size and is given a rectangle by its parent.
 * The builders and setters only mark the tree dirty; draw lays the whole tree out from its root
 * when it is dirty and then draws it, so a screen can be built in any order.
 */
public final class Screen {

    private static final int ROOT = 0;
    private static final int COLUMN = 1;
    private static final int ROW = 2;
    private static final int PANEL = 3;
    private static final int SPACER = 4;
    private static final int TEXT = 5;
    private static final int IMAGE = 6;
    private static final int BOX = 7;
    private static final int INPUT = 8;
    private static final int SCROLL = 9;

    /** Text flags: 16 centres each line in the node, 256 wraps the text to the width it gets. */
    private static final int CENTRED = 16;
    private static final int WRAP = 256;

    /** Letters UP and DOWN step through in the name field. */
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ ";

    /** String shown by text and input nodes; the text crawl writes it directly. */
    public String text;

    private final int kind;
    private Screen parent;
    private final Vector children = new Vector();
    /** Kept on the root only: something changed since the last layout. */
    private boolean dirty;

    /** Take a share of the free room: spacers, and groups and viewports built with true. */
    private boolean grows;
    /** Panels: Graphics anchor bits aligning non-growing children; no bits on an axis centres. */
    private int childAnchor;
    /** Own Graphics anchor bits; where set they override the parent's alignment. */
    private int anchor;
    private int marginLeft, marginTop, marginRight, marginBottom;
    private int paddingLeft, paddingRight, depth;
    private boolean visible = true;

    /** Natural size from measure, including margins, padding and depth. */
    private int naturalW, naturalH;
    /** Rectangle given by the parent, including margins. */
    private int x, y, w, h;

    private int flags;
    private int font = 1;
    /** Lines of text as last split, and the string they were split from. */
    private String[] lines = new String[0];
    private String linesOf;

    private Sprite sprite;
    private int boxW, boxH, colour;

    /** Name field: letter under the cursor; the mark shows for the first half of each period. */
    private int cursor, maxLength, blinkColour, blinkMs;

    /** Scroll panels: content offset (zero or negative), content size and the arrow sprites. */
    private int scrollX, scrollY, contentW, contentH;
    private Sprite downArrow, upArrow;

    private Screen(int kind) {
        this.kind = kind;
    }

    // ==================== Builders ====================

    /** A root with fixed bounds; its children are laid over each other like a panel. */
    public static Screen create(int x, int y, int w, int h) {
        Screen root = new Screen(ROOT);
        root.x = x;
        root.y = y;
        root.w = w;
        root.h = h;
        root.dirty = true;
        return root;
    }

    public static Screen addVerticalGroup(Screen parent, boolean grows) {
        Screen node = add(parent, new Screen(COLUMN));
        node.grows = grows;
        return node;
    }

    public static Screen addHorizontalGroup(Screen parent, boolean grows) {
        Screen node = add(parent, new Screen(ROW));
        node.grows = grows;
        return node;
    }

    public static Screen addPanel(Screen parent, int childAnchor) {
        Screen node = add(parent, new Screen(PANEL));
        node.childAnchor = childAnchor;
        return node;
    }

    /** Takes an equal share of the free room in its group; its own children are laid over it. */
    public static Screen addSpacer(Screen parent) {
        Screen node = add(parent, new Screen(SPACER));
        node.grows = true;
        return node;
    }

    public static Screen addText(Screen parent, int textId, int flags) {
        return addString(parent, Application.getString(textId), flags);
    }

    public static Screen addString(Screen parent, String text, int flags) {
        Screen node = add(parent, new Screen(TEXT));
        node.text = text;
        node.flags = flags;
        return node;
    }

    /** One frame of image imageId; the node draws its sprite only while the sprite is active. */
    public static Screen addImage(Screen parent, int imageId) {
        Screen node = add(parent, new Screen(IMAGE));
        node.sprite = new Sprite(imageId);
        // Positions are given as the frame's top-left corner.
        node.sprite.setRefPoint(0, 0);
        node.sprite.setActive(true);
        return node;
    }

    /** A filled w x h rectangle; its children are laid over it. */
    public static Screen addBox(Screen parent, int w, int h, int colour) {
        Screen node = add(parent, new Screen(BOX));
        node.boxW = w;
        node.boxH = h;
        node.colour = colour;
        return node;
    }

    /** The name field: one line of text edited letter by letter with the direction keys. */
    public static Screen addTextInput(Screen parent, int font, String text, int maxLength, int flags) {
        Screen node = add(parent, new Screen(INPUT));
        node.font = font;
        node.flags = flags;
        node.maxLength = maxLength;
        // The cursor needs a letter to sit on.
        if (text == null || text.length() == 0) {
            text = LETTERS.substring(0, 1);
        }
        node.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        return node;
    }

    /** A growing viewport that clips its content and shows it moved by the scroll offset. */
    public static Screen addScrollPanel(Screen parent, boolean grows) {
        Screen node = add(parent, new Screen(SCROLL));
        node.grows = grows;
        return node;
    }

    private static Screen add(Screen parent, Screen node) {
        node.parent = parent;
        parent.children.addElement(node);
        parent.invalidate();
        return node;
    }

    // ==================== Setters ====================

    /** Style 2 draws with font 2, the header font. */
    public Screen setStyle(int style) {
        font = style;
        invalidate();
        return this;
    }

    public void setTextId(int id) {
        text = Application.getString(id);
        invalidate();
    }

    /** Row markers: a selected marker is drawn, an unselected one is hidden but keeps its room. */
    public void setSelected(boolean selected) {
        setVisible(selected);
    }

    /** Hidden nodes keep their room but are not drawn, and report a level of 0. */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Screen setPaddingLeft(int n) {
        paddingLeft = n;
        invalidate();
        return this;
    }

    public Screen setPaddingRight(int n) {
        paddingRight = n;
        invalidate();
        return this;
    }

    public void setMargins(int l, int t, int r, int b) {
        marginLeft = l;
        marginTop = t;
        marginRight = r;
        marginBottom = b;
        invalidate();
    }

    public void setSize(int w, int h) {
        boxW = w;
        boxH = h;
        invalidate();
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
        invalidate();
    }

    /** Room kept free at the bottom of the node, e.g. for the corner icons of the base layer. */
    public void setDepth(int n) {
        depth = n;
        invalidate();
    }

    public void setScrollArrows(Sprite down, Sprite up) {
        downArrow = down;
        upArrow = up;
        updateArrows();
    }

    public void setCursorBlink(int colour, int ms) {
        blinkColour = colour;
        blinkMs = ms;
    }

    // ==================== Queries ====================

    public Screen getChild(int index) {
        return index >= 0 && index < children.size() ? (Screen) children.elementAt(index) : null;
    }

    public Sprite getSprite() {
        return sprite;
    }

    /** Laid-out height while visible, 0 while hidden. */
    public int getVisibleHeight() {
        return visible ? h : 0;
    }

    /** What was typed, without trailing spaces. */
    public String getText() {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == ' ') {
            end--;
        }
        return text.substring(0, end);
    }

    // ==================== Input and scrolling ====================

    /**
     * UP and DOWN step the letter under the cursor, LEFT and RIGHT move the cursor, and RIGHT past
     * the last letter appends a blank one while there is room. In name entry LayoutTable hands on
     * the keys unmapped: the pad's 2, 8, 4, 6 (64, 4096, 256, 1024) and the arrows' direction bits
     * (1, 2, 4, 8) both steer. Other codes change nothing.
     */
    public void handleKey(int code) {
        if (code == 64 || code == 1 || code == 4096 || code == 2) {
            int letter = Math.max(0, LETTERS.indexOf(text.charAt(cursor)));
            StringBuffer edited = new StringBuffer(text);
            edited.setCharAt(cursor, LETTERS.charAt(SoundLoader.wrapIndex(letter + (code == 64 || code == 1 ? 1 : -1), LETTERS.length())));
            text = edited.toString();
        } else if ((code == 256 || code == 4) && cursor > 0) {
            cursor--;
        } else if ((code == 1024 || code == 8) && cursor < text.length() - 1) {
            cursor++;
        } else if ((code == 1024 || code == 8) && text.length() < maxLength) {
            // A blank letter: left as it is, getText drops it again.
            text = new StringBuffer(text).append(' ').toString();
            cursor++;
        } else {
            // LayoutTable sends 0 every frame: no relayout for it.
            return;
        }
        // The field's width follows its text.
        invalidate();
    }

    /** Moves the content by (dx, dy), never past its ends. */
    public void scroll(int dx, int dy) {
        scrollX += dx;
        scrollY += dy;
        clampScroll();
    }

    private void clampScroll() {
        scrollX = Math.min(0, Math.max(scrollX, Math.min(0, w - insetW() - contentW)));
        scrollY = Math.min(0, Math.max(scrollY, Math.min(0, innerH() - contentH)));
        updateArrows();
    }

    /** Each arrow shows only while there is more content in its direction. */
    private void updateArrows() {
        if (downArrow != null) {
            downArrow.setActive(scrollY > innerH() - contentH);
            upArrow.setActive(scrollY < 0);
        }
    }

    // ==================== Layout ====================

    /** Lays the tree out now. */
    public void refresh() {
        Screen root = root();
        root.measure(root.w);
        root.place(root.x, root.y, root.w, root.h);
        root.dirty = false;
    }

    private Screen root() {
        Screen node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        return node;
    }

    private void invalidate() {
        root().dirty = true;
    }

    /** Spacers, scroll panels and flagged groups grow; a panel grows when a child of it does. */
    private boolean isGrowing() {
        if (kind == PANEL) {
            for (int i = 0; i < children.size(); i++) {
                if (getChild(i).isGrowing()) {
                    return true;
                }
            }
        }
        return grows;
    }

    private int insetW() {
        return marginLeft + paddingLeft + marginRight + paddingRight;
    }

    private int innerH() {
        return h - marginTop - marginBottom - depth;
    }

    /**
     * Computes the natural size bottom-up. availW is the width the parent can give, which wrapped
     * text needs to know how many lines it takes.
     */
    private void measure(int availW) {
        int innerW = availW - insetW();
        int cw = 0;
        int ch = 0;
        if (kind == TEXT || kind == INPUT) {
            splitLines(innerW);
            for (int i = 0; i < lines.length; i++) {
                cw = Math.max(cw, SoundLoader.stringWidth(lines[i], font, true));
            }
            ch = lines.length * SoundLoader.fontHeight(font);
        } else if (kind == IMAGE) {
            cw = sprite.getWidth();
            ch = sprite.getHeight();
        } else if (kind == BOX || kind == ROOT) {
            cw = kind == BOX ? boxW : w;
            ch = kind == BOX ? boxH : h;
            for (int i = 0; i < children.size(); i++) {
                getChild(i).measure(cw);
            }
        } else {
            for (int i = 0; i < children.size(); i++) {
                Screen child = getChild(i);
                child.measure(innerW);
                cw = kind == ROW ? cw + child.naturalW : Math.max(cw, child.naturalW);
                ch = kind == COLUMN ? ch + child.naturalH : Math.max(ch, child.naturalH);
            }
            // A viewport asks for no height of its own: it takes the free room.
            if (kind == SCROLL) {
                ch = 0;
            }
        }
        naturalW = cw + insetW();
        naturalH = ch + marginTop + marginBottom + depth;
    }

    /** Places the node in the rectangle its parent gives, then its children inside it. */
    private void place(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        int ix = x + marginLeft + paddingLeft;
        int iy = y + marginTop;
        int iw = w - insetW();
        int ih = innerH();
        if (kind == ROW || kind == COLUMN) {
            placeInLine(ix, iy, iw, ih);
            return;
        }
        contentW = 0;
        contentH = 0;
        for (int i = 0; i < children.size(); i++) {
            Screen child = getChild(i);
            if (child.isGrowing()) {
                // Content in a viewport may be taller than it; that is what scrolling is for.
                child.place(ix, iy, iw, kind == SCROLL ? Math.max(ih, child.naturalH) : ih);
            } else {
                child.place(ix + alignX(child, childAnchor, iw - child.naturalW),
                        iy + alignY(child, childAnchor, ih - child.naturalH), child.naturalW, child.naturalH);
            }
            contentW = Math.max(contentW, child.x + child.w - ix);
            contentH = Math.max(contentH, child.y + child.h - iy);
        }
        if (kind == SCROLL) {
            clampScroll();
        }
    }

    /**
     * Lays the children of a row or column one after another. Growing children share the free
     * room equally; across the line, groups, spacers and viewports stretch and the rest keep their
     * natural size, centred unless their anchor says otherwise.
     */
    private void placeInLine(int ix, int iy, int iw, int ih) {
        boolean row = kind == ROW;
        int free = row ? iw : ih;
        int growing = 0;
        for (int i = 0; i < children.size(); i++) {
            Screen child = getChild(i);
            free -= row ? child.naturalW : child.naturalH;
            if (child.isGrowing()) {
                growing++;
            }
        }
        free = Math.max(0, free);
        int pos = row ? ix : iy;
        for (int i = 0; i < children.size(); i++) {
            Screen child = getChild(i);
            int size = row ? child.naturalW : child.naturalH;
            if (child.isGrowing()) {
                int share = free / growing;
                free -= share;
                growing--;
                size += share;
            }
            boolean stretch = child.kind == ROW || child.kind == COLUMN || child.kind == SPACER
                    || child.kind == SCROLL;
            if (row) {
                int ch = stretch ? ih : child.naturalH;
                child.place(pos, iy + alignY(child, 0, ih - ch), size, ch);
            } else {
                int cw = stretch ? iw : child.naturalW;
                child.place(ix + alignX(child, 0, iw - cw), pos, cw, size);
            }
            pos += size;
        }
    }

    /** Offset in free room: the child's own anchor bits first, then the parent's, else centred. */
    private static int alignX(Screen child, int parentBits, int free) {
        int bits = (child.anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) != 0 ? child.anchor : parentBits;
        return (bits & Graphics.LEFT) != 0 ? 0 : (bits & Graphics.RIGHT) != 0 ? free : free / 2;
    }

    private static int alignY(Screen child, int parentBits, int free) {
        int bits = (child.anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) != 0 ? child.anchor : parentBits;
        return (bits & Graphics.TOP) != 0 ? 0 : (bits & Graphics.BOTTOM) != 0 ? free : free / 2;
    }

    // ==================== Text ====================

    /** Splits text at '\n' and, with the wrap flag, at the spaces that keep lines within maxW. */
    private void splitLines(int maxW) {
        linesOf = text;
        Vector out = new Vector();
        String rest = text == null ? "" : text;
        while (true) {
            int end = rest.indexOf('\n');
            String line = end < 0 ? rest : rest.substring(0, end);
            if ((flags & WRAP) != 0) {
                line = wrap(line, maxW, out);
            }
            out.addElement(line);
            if (end < 0) {
                break;
            }
            rest = rest.substring(end + 1);
        }
        lines = new String[out.size()];
        out.copyInto(lines);
    }

    /** Moves the full lines of one paragraph into out and returns the last, shorter line. */
    private String wrap(String line, int maxW, Vector out) {
        while (line.length() > 1 && SoundLoader.stringWidth(line, font, true) > maxW) {
            // Longest prefix that fits, at least one character so the loop always ends.
            int fit = 1;
            while (fit < line.length() && SoundLoader.stringWidth(line.substring(0, fit + 1), font, true) <= maxW) {
                fit++;
            }
            int space = line.lastIndexOf(' ', fit);
            if (space > 0) {
                out.addElement(line.substring(0, space));
                line = line.substring(space + 1);
            } else {
                out.addElement(line.substring(0, fit));
                line = line.substring(fit);
            }
        }
        return line;
    }

    // ==================== Drawing ====================

    /** Lays the tree out first if anything changed since the last layout, then draws it. */
    public void draw(Graphics g) {
        if (root().dirty) {
            refresh();
        }
        paint(g);
    }

    private void paint(Graphics g) {
        if (!visible) {
            return;
        }
        int ix = x + marginLeft + paddingLeft;
        int iy = y + marginTop;
        int iw = w - insetW();
        if (kind == BOX) {
            g.setColor(colour);
            g.fillRect(ix, iy, iw, innerH());
        } else if (kind == IMAGE && sprite.isActive()) {
            sprite.setPosition(ix, iy);
            sprite.paint(g);
        } else if (kind == TEXT || kind == INPUT) {
            paintText(g, ix, iy, iw);
        }
        if (kind == SCROLL) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.clipRect(ix, iy, iw, innerH());
            g.translate(scrollX, scrollY);
            paintChildren(g);
            g.translate(-scrollX, -scrollY);
            g.setClip(cx, cy, cw, ch);
        } else {
            paintChildren(g);
        }
    }

    private void paintChildren(Graphics g) {
        for (int i = 0; i < children.size(); i++) {
            getChild(i).paint(g);
        }
    }

    private void paintText(Graphics g, int ix, int iy, int iw) {
        if (text != linesOf) {
            // The string was replaced directly: split it for this frame, size it on the next.
            splitLines(iw);
            invalidate();
        }
        int lineH = SoundLoader.fontHeight(font);
        if (kind == INPUT && blinkMs > 0 && AlbeVio_2.mTime % blinkMs < blinkMs / 2) {
            int left = (flags & CENTRED) != 0 ? ix + (iw - SoundLoader.stringWidth(text, font, true)) / 2 : ix;
            String letter = text.substring(cursor, cursor + 1);
            g.setColor(blinkColour);
            g.fillRect(left + SoundLoader.stringWidth(text.substring(0, cursor), font, true), iy,
                    Math.max(SoundLoader.stringWidth(letter, font, true), lineH / 2), lineH);
        }
        SoundLoader.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            if ((flags & CENTRED) != 0) {
                SoundLoader.drawString(g, lines[i], ix + iw / 2, iy + i * lineH, Graphics.TOP | Graphics.HCENTER);
            } else {
                SoundLoader.drawString(g, lines[i], ix, iy + i * lineH, 0);
            }
        }
    }
}
