package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What AlbeVio_2 drives each frame: the front end (LayoutTable) or a running level (GameScreen).
 * Key codes reach handleKey after passThrough has mapped them.
 */
public interface InputHandler {

    void pause();

    void resume();

    int passThrough(int keyCode);

    void handleKey(int keyCode, boolean pressed, int dx, int dy);

    void update();

    void paint(Graphics graphics);
}
