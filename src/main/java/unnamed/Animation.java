package unnamed;

/**
 * A frame sequence made by Sprite.createAnimation from (time in ms, frame) pairs. It holds no
 * playing state, so several sprites can share one.
 */
public final class Animation {

    private final int[] timesAndFrames;

    /**
     * When a once-played animation ends and a repeating one wraps: the last frame shows as long
     * as the step before it.
     */
    final int period;

    Animation(int[] timesAndFrames) {
        this.timesAndFrames = timesAndFrames;
        int n = timesAndFrames.length;
        period = 2 * timesAndFrames[n - 2] - (n > 2 ? timesAndFrames[n - 4] : 0);
    }

    /** The frame of the last pair whose time has come, or the first pair's frame before that. */
    int frameAt(int elapsed) {
        int frame = timesAndFrames[1];
        for (int i = 2; i < timesAndFrames.length && timesAndFrames[i] <= elapsed; i += 2) {
            frame = timesAndFrames[i + 1];
        }
        return frame;
    }
}
