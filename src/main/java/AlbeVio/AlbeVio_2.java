package AlbeVio;

import javax.microedition.lcdui.Graphics;

import unnamed.GameConstants;
import unnamed.GameState;
import unnamed.InputHandler;
import unnamed.LayoutTable;
import unnamed.SoundLoader;

public class AlbeVio_2 extends Application implements GameConstants
{
    // FOR TEST (FLAG)
    public static boolean ME_GRAPHICS_2D_NOKIA_DIRECT_GRAPHICS = false;
    public static boolean ME_DEBUG_GRAPHICS_2D_SHOW_SPRITE_BOX = false;
    public static boolean ME_DEBUG_GRAPHICS_2D_SHOW_WIDGET_BOX = false;
    public static boolean ME_DEBUG_WIDGET_SHOW_LAYOUT = false;
    public static boolean ME_FIX_J2SE_IOEXCEPTION = false;

    public static final int SK_OK = 1 << 21;
    public static final int SK_CANCEL = 1 << 22;

    /** Time of the previous tick, in milliseconds. */
    private static long lastTickTime;
    public static int mTime;
    public static int mDeltaTime;

    public static boolean mTimePaused;

    /** Active direction pad key bits. */
    public final int mActivePadKeys;
    public final int mActiveNumericPadKeys;
    public int mButtonKeys;
    /** Flags of the currently down/held keys. */
    public static int heldKeys;
    /** Flags of the pressed keys. */
    public static int pressedKeys;

    private static int dirX, dirY;

    public AlbeVio_2()
    {
        // Bit masks: 15 covers the four direction bits 0-3, and 31588351 is tested in publish to
        // decide which non-direction buttons reach the handler.
        mActivePadKeys = 15;
        mActiveNumericPadKeys = 5440;
        mButtonKeys = 31588351;
    }

    //==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--
    // Input
    //==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--

    /**
     * Maximal number of key events in the local event buffer.
     */
    private static int maxEvents = 30;

    private static int[] eventQueue;

    /** Number of events in the local event buffer. */
    private static int eventCount;

    //==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--
    // Members            
    //----------------------------------------------------------------------------------------------------------------

    /** Additional key code mapped to its own button bit. */
    public static int extraKey;

    /** The input handler waiting to be activated. */
    private static InputHandler pendingHandler;

    /** The currently active input handler. */
    private static InputHandler activeHandler;

    /** State Machine flags. */
    private static int flags;

    /** Initialization phase flags. */
    private static int initFlags;

    //==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--
    // Phases            
    //----------------------------------------------------------------------------------------------------------------

    /** Set while the game is paused. */
    private static final int FLAG_PAUSED = 1 << 0;
    /** Set when an error was caught. */
    private static final int FLAG_ERROR = 1 << 2;
    /** Exit was indicated from within the thread. */
    private static final int FLAG_EXIT = 1 << 3;

    /** Screen initialization has started. */
    private static final int FLAG_SCREEN_INIT_PENDING = 1 << 0;
    /** Promoted to FLAG_DRAW_BACKGROUND by the next tick. */
    private static final int FLAG_MODULE_INIT_PENDING = 1 << 1;
    /** Set when the next paint must draw the full background. */
    private static final int FLAG_DRAW_BACKGROUND = 1 << 2;

    //==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--
    // Initialize / deinitialize
    //----------------------------------------------------------------------------------------------------------------

    /**
     * Initializes the screen phases, the event buffer and the first input handler.
     */
    public final void initGame()
    {
        // Sound
        {
            // Setup of the start screen in three steps: paint turns SCREEN_INIT_PENDING into
            // MODULE_INIT_PENDING, tick turns that into DRAW_BACKGROUND, and the next paint
            // draws the full background once and clears it.
            initFlags |= FLAG_SCREEN_INIT_PENDING;
            GameState.initFonts();
        }

        // Screens
        {
            initFlags |= FLAG_MODULE_INIT_PENDING;
            flags = 0;
        }

        // Events
        allocateEvents();

        // The handler only becomes active on the next tick, which copies pendingHandler into
        // activeHandler.
        GameState.layoutTable = new LayoutTable(1);
        setInputHandler(GameState.layoutTable);
    }

    /**
     * Pauses the active input handler.
     */
    public final void pauseGame()
    {
        try
        {
            if((flags & FLAG_PAUSED) == 0)
            {
                flags |= FLAG_PAUSED;

                if(activeHandler != null)
                {
                    activeHandler.pause();
                }
            }
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            flags |= FLAG_ERROR;
        }
    }

    public final void resumeGame()
    {
        // Input is cleared on resume so keys held while hidden do not stay down.
        clearInput();
        try
        {
            if((flags & FLAG_PAUSED) != 0)
            {
                flags &= ~FLAG_PAUSED;

                if(activeHandler != null)
                {
                    activeHandler.resume();
                }
            }
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            flags |= FLAG_ERROR;
        }
    }

    //==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--
    // Event / Input handling            
    //----------------------------------------------------------------------------------------------------------------

    /**
     * Allocates the event buffer.
     */
    private static void allocateEvents() {
        eventQueue = new int[maxEvents];
    }

    public final void onKeyPressed(int key)
    {
        try
        {
            int gameAction = getGameAction(key);
            int button = mapKeyToButton(gameAction, key);

            // Events past the buffer size are dropped until publish empties the buffer.
            if(eventCount < maxEvents)
            {
                // The top bit marks a press; a release stores the button bits alone, so button
                // masks must stay below bit 31.
                eventQueue[eventCount++] = 0x80000000 | button;
            }
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            flags |= FLAG_ERROR;
        }
    }

    public final void onKeyReleased(int key)
    {
        try
        {
            int gameAction = 0;
            try
            {
                // A release keeps going even if the key code has no game action, using action 0.
                gameAction = getGameAction(key);
            }
            catch(IllegalArgumentException e)
            {
            }
            int button = mapKeyToButton(gameAction, key);

            if(eventCount < maxEvents)
            {
                eventQueue[eventCount++] = button;
            }
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            flags |= FLAG_ERROR;
        }
    }

    public int remapButton(int btn)
    {
        if(activeHandler != null) 
            return activeHandler.passThrough(btn);
        else 
	        return btn;
    }

    private static int mapKeyToButton(int gameAction, int key)
    {
        // Set if a numeric key '0'-'9' (0-9).
        if(key >= '0' && key <= '9') {
            // Digits '0'-'9' map to bits 4-13, e.g. '5' gives 1 << 9; '*' and '#' take bits 14 and
            // 15.
            return 1 << (4 + (key - '0'));
        }

        // Set if key is asterik
        if(key == '*') {
            return 1 << 14;
        }

        // Set if key is hash
        if(key == '#') {
            return 1 << 15;
        }
        
        // Set if direction keys
        if(key == -1) {
            return 1;
        }
        if(key == -2) {
            return 2;
        }
        if(key == -3) {
            return 4;
        }
        if(key == -4) {
            return 8;
        }

        // The soft key bits match SK_OK and SK_CANCEL.
        if(key == -6)
            return SK_OK;
        if(key == -7)
            return SK_CANCEL;

        // Set if the extra key.
        if(key == extraKey) {
            return 1 << 23;
        }

        switch(gameAction) {
        case Application.ACTION_FIRE:
            return 1 << 16;
        case Application.ACTION_UPLEFT:
            return 1 << 17;
        case Application.ACTION_UPRIGHT:
            return 1 << 18;
        case Application.ACTION_DOWNLEFT:
            return 1 << 19;
        case Application.ACTION_DOWNRIGHT:
            return 1 << 20;
        }

        return 0;
    }

    public static void clearInput()
    {
        // Clear buffered event
        eventCount = 0;

        pressedKeys = 0;
        heldKeys = 0;
        dirX = 0;
        dirY = 0;
    }


    public void publish()
    {

        for(int i = 0; i < eventCount; i++)
        {
            int requested = eventQueue[i] & 0x7fffffff;
            // Keys that mapped to no button are skipped.
            if(requested == 0) continue;

            boolean pressed = (eventQueue[i] & 0x80000000) != 0;

            int mapped = remapButton(requested);

            if(pressed)
            {
                pressedKeys |= mapped;
                heldKeys |= mapped;
            }
            else
            {
                heldKeys &= ~mapped;
            }

            // Direction presses set the axis at once; a release turns the axis to the opposite key
            // on that axis while it is still held, and resets it otherwise.
            if((mapped & 0x0f) != 0)
            {
                // Track the direction from the pad keys
                if(pressed)
                {
                    switch(mapped & 0x0F)
                    {
                    case 1:
                        dirY = -1;
                        break;
                    case 2:
                        dirY = 1;
                        break;
                    case 4:
                        dirX = -1;
                        break;
                    case 8:
                        dirX = 1;
                        break;
                    }
                }
                else
                {
                    switch(mapped & 0x0F)
                    {
                    case 1:
                        dirY = (heldKeys & 2) != 0 ? 1 : 0;
                        break;
                    case 2:
                        dirY = (heldKeys & 1) != 0 ? -1 : 0;
                        break;
                    case 4:
                        dirX = (heldKeys & 8) != 0 ? 1 : 0;
                        break;
                    case 8:
                        dirX = (heldKeys & 4) != 0 ? -1 : 0;
                        break;
                    }
                }

                // Direction events pass the current direction; other buttons reach the handler
                // only if they are in mButtonKeys.
                activeHandler.handleKey(mapped, pressed, dirX, dirY);
            }
            else if((mapped & mButtonKeys) != 0)
            {
                activeHandler.handleKey(mapped, pressed, 0, 0);
            }            
        }

        // Clear buffered event
        eventCount = 0;
    }

    public static void setInputHandler(InputHandler handler)
    {
        pendingHandler = handler;
    }

    //==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--
    // Engine main methods            
    //----------------------------------------------------------------------------------------------------------------

    public void tick()
    {
        // mDeltaTime is zero on the first tick, while time is paused, or after a gap over one
        // second, so mTime does not jump after a stall.
        long now = System.currentTimeMillis();
        mDeltaTime = (int) (now - lastTickTime);
        if(lastTickTime == 0 || mTimePaused ||
            // a gap of more than one second is not counted
            mDeltaTime > 1000)
        {
            mDeltaTime = 0;
        }

        mTime += mDeltaTime;
        lastTickTime = now;

        try
        {
            if(initFlags != 0)
            {

                if((initFlags & FLAG_MODULE_INIT_PENDING) != 0)
                {
                    initFlags &= ~FLAG_MODULE_INIT_PENDING;
                    initFlags |= FLAG_DRAW_BACKGROUND;
                }
            }

            // A new handler set with setInputHandler takes over here, before input is dispatched,
            // so events go to the new handler.
            if(activeHandler != pendingHandler)
            {
                if(activeHandler != null)
                {

                    activeHandler = null;
                }
                activeHandler = pendingHandler;
            }

            // Dispatch buffered input events
            {
                publish();
            }

            // Throws if no handler was ever set; the catch below only sets FLAG_ERROR.
            activeHandler.update();

            // Check for a requested exit
            if((flags & FLAG_EXIT) != 0)
            {
                exit();
            }
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            flags |= FLAG_ERROR;
        }
    }

    //==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--==--
    // Engine main methods            
    //----------------------------------------------------------------------------------------------------------------

    public synchronized void paint(Graphics g)
    {
        try
        {
            if(initFlags != 0)
            {
                if((initFlags & FLAG_DRAW_BACKGROUND) != 0)
                {
                    SoundLoader.drawBackground(g, SoundLoader.background);
                    initFlags &= ~FLAG_DRAW_BACKGROUND;
                }

                if((initFlags & FLAG_SCREEN_INIT_PENDING) != 0)
                {
                    initFlags |= FLAG_MODULE_INIT_PENDING;
                    initFlags &= ~FLAG_SCREEN_INIT_PENDING;
                }
            }

            SoundLoader.drawForeground(g, SoundLoader.background);
            // The overlay is drawn only when needsRedraw is set, and then the flag is cleared.
            if(SoundLoader.needsRedraw)
            {
                SoundLoader.drawOverlay(g, SoundLoader.background, SoundLoader.overlay);
                SoundLoader.needsRedraw = false;
            }
            if(activeHandler == null)
            {
                return;
            }

            activeHandler.paint(g);
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            flags |= FLAG_ERROR;
        }
        finally
        {
            // pressedKeys holds presses for one frame only and is cleared after each paint, even
            // when painting fails.
            pressedKeys = 0;
        }
    }

}
