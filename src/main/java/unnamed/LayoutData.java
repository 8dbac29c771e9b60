package unnamed;

/**
 * Sprite frame table from resource 95: for image id n, byte 2n is the frame width and byte 2n + 1
 * the frame height, unsigned; 0 takes the whole image.
 */
public final class LayoutData {

    public static byte[] frameSizes = null;
}
