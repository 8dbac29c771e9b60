package unnamed;

import AlbeVio.AlbeVio_2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image cut into equal frames laid left to right (sizes from LayoutData.frameSizes), drawn
 * with a chosen point of the frame at its position, optionally mirrored, and optionally playing
 * an Animation on the game clock AlbeVio_2.mTime.
 */
public final class Sprite {

    private final Image image;
    private final int frameWidth;
    private final int frameHeight;
    private int frame;
    private int x;
    private int y;
    private int refX;
    private int refY;
    private boolean flipped;
    private boolean active;

    // Playing state lives here, not in Animation, because sprites share Animation objects.
    private Animation animation;
    private int mode;
    private int startTime;
    private boolean playing;
    private boolean finished;

    public Sprite(int imageId) {
        image = SoundLoader.getImage(imageId);
        byte[] sizes = LayoutData.frameSizes;
        int w = 0;
        int h = 0;
        if (sizes != null && sizes.length >= 2 * imageId + 2) {
            w = sizes[2 * imageId] & 0xff;
            h = sizes[2 * imageId + 1] & 0xff;
        }
        if (w == 0 || h == 0) {
            w = image.getWidth();
            h = image.getHeight();
        }
        frameWidth = w;
        frameHeight = h;
    }

    public static Animation createAnimation(int[] timesAndFrames) {
        return new Animation(timesAndFrames);
    }

    public void paint(Graphics g) {
        advance();
        if (flipped) {
            // Mirrored about the frame, so the reference pixel stays at the position.
            g.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight,
                    javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                    x - (frameWidth - 1 - refX), y - refY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight,
                    javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                    x - refX, y - refY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return frameWidth;
    }

    public int getHeight() {
        return frameHeight;
    }

    public void setRefPoint(int x, int y) {
        refX = x;
        refY = y;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /** Mode 1 plays once, mode 2 repeats; either way playing starts now. */
    public void setAnimation(Animation animation, int mode) {
        this.animation = animation;
        this.mode = mode;
        playing = false;
        start();
    }

    /** Starts from now unless already playing: GameScreen calls it every frame a pump runs. */
    public void start() {
        if (!playing) {
            playing = true;
            finished = false;
            startTime = AlbeVio_2.mTime;
            advance();
        }
    }

    /** Sets the frame the clock calls for; does nothing while stopped. */
    public void advance() {
        if (!playing) {
            return;
        }
        int elapsed = AlbeVio_2.mTime - startTime;
        if (elapsed < 0) {
            // The clock was reset (a level starts at 0): play from now.
            startTime = AlbeVio_2.mTime;
            elapsed = 0;
        }
        if (mode == 1 && elapsed > animation.period) {
            playing = false;
            finished = true;
        } else if (mode == 2 && animation.period > 0) {
            elapsed %= animation.period;
        }
        frame = animation.frameAt(elapsed);
    }

    /** Stops playing and shows the first frame. */
    public void rewind() {
        playing = false;
        finished = false;
        frame = animation.frameAt(-1); // before any pair's time: the first pair's frame
    }

    /** True once a once-played animation has run past its last pair's time. */
    public boolean isFinished() {
        advance();
        return finished;
    }
}
