package unnamed;

/**
 * One cell of GameScreen's 5x5 board. Track cells are linked into a column's path by buildLevel;
 * a unit walks the cell's points, from its spawn cell towards its lane.
 */
public final class PathSegment {

    /**
     * x, y pairs of each track piece's path across a 21-pixel cell, pieces 1 to 6 one after
     * another, in the order the walk treats as forward: 1 top to bottom, 2 left to right, 3
     * bottom to right, 4 left to bottom, 5 top to right, 6 left to top.
     */
    public static final int[] points;
    /** Start of each piece's pairs in points and its point count, indexed by type. */
    private static final int[] pointBase = new int[7];
    private static final int[] pointCount = new int[7];

    static {
        // Corner arcs have radius 10 around the corner their two sides share; angles in degrees,
        // y pointing down.
        int[] arcs = {20, 20, 180, 270, 0, 20, 270, 360, 20, 0, 180, 90, 0, 0, 90, 0};
        int corner = 16;
        points = new int[2 * (2 * 21 + 4 * corner)];
        int n = 0;
        for (int type = 1; type <= 6; type++) {
            pointBase[type] = n;
            if (type <= 2) {
                for (int i = 0; i < 21; i++) {
                    points[n++] = type == 1 ? 10 : i;
                    points[n++] = type == 1 ? i : 10;
                }
            } else {
                int a = (type - 3) * 4;
                for (int i = 0; i < corner; i++) {
                    double angle = Math.toRadians(arcs[a + 2] + (arcs[a + 3] - arcs[a + 2]) * i / (double) (corner - 1));
                    points[n++] = arcs[a] + (int) Math.floor(10 * Math.cos(angle) + 0.5);
                    points[n++] = arcs[a + 1] + (int) Math.floor(10 * Math.sin(angle) + 0.5);
                }
            }
            pointCount[type] = (n - pointBase[type]) / 2;
        }
    }

    public int index;
    /** Board kind: 0 empty, 1 to 6 track pieces, 7 to 9 start markers, 11 to 14 lanes. */
    public int type;
    public Sprite sprite;
    /** Top-left of the cell; the path's points are relative to it. */
    public int x;
    public int y;
    /** Unit standing on this cell, if any. */
    public Unit occupant;
    public PathSegment prev;
    public PathSegment next;
    /** Point count of the cell's piece, set by buildLevel from computeWeight. */
    public int weight;
    /** The column's spawn cell, where a cleared column starts again. */
    public boolean spawn;
    /** The walk travels this cell against its point order. */
    public boolean reversed;
    /** The column's last cell, beside its lane: a unit cannot leave it. */
    public boolean closed;

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getPointBase() {
        return type >= 1 && type <= 6 ? pointBase[type] : 0;
    }

    public final int computeWeight() {
        return type >= 1 && type <= 6 ? pointCount[type] : 0;
    }

    public final void markReversed() {
        reversed = true;
    }

    public final void markSpawn() {
        spawn = true;
    }

    public final void lock() {
        closed = true;
    }

    /**
     * Forgets the level's links, flags and unit; buildLevel sets the piece and sprite of every cell
     * again, and until then the old board can still be drawn.
     */
    public final void clear() {
        occupant = null;
        prev = null;
        next = null;
        weight = 0;
        spawn = false;
        reversed = false;
        closed = false;
    }
}
