package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A grid of cells like MIDP's TiledLayer: a cell holds 0 (empty) or n, which draws frame n - 1 of
 * the image, the frames being the image's sprite frames.
 */
public final class TileGrid {

    private final int[][] cells;
    private final Sprite tileSprite;
    private int originX;
    private int originY;

    public TileGrid(int columns, int rows, int imageId) {
        cells = new int[columns][rows];
        tileSprite = new Sprite(imageId);
    }

    /** Top-left corner of cell (0, 0). */
    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public void setCell(int column, int row, int tile) {
        cells[column][row] = tile;
    }

    public void draw(Graphics g) {
        for (int column = 0; column < cells.length; column++) {
            for (int row = 0; row < cells[column].length; row++) {
                if (cells[column][row] != 0) {
                    tileSprite.setFrame(cells[column][row] - 1);
                    tileSprite.setPosition(originX + column * tileSprite.getWidth(),
                            originY + row * tileSprite.getHeight());
                    tileSprite.paint(g);
                }
            }
        }
    }
}
