/*
 * Base MIDlet for the game: the subclass supplies the game hooks, while this class does startup,
 * the frame loop, key forwarding and static resource, string and sound helpers. On the first
 * startApp it reads the resource table and strings, builds the full-screen canvas, calls initGame
 * and shows the canvas. The canvas thread repeatedly calls tick, repaints and sleeps to aim at
 * about 100 ms per frame; showNotify starts that thread after resumeGame, and hideNotify stops it
 * and calls pauseGame. The static exiting flag is shared by every path: once set, the loop stops,
 * paints and keys are ignored and destroyApp does not notify again.
 */
package AlbeVio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public abstract class Application extends MIDlet
{
    /**
     * Indexes into softLabels.
     */
    public static final int SOFT_LEFT = 0;
    public static final int SOFT_RIGHT = 1;

    /**
     * Action codes returned by getGameAction and tested by the subclass when it maps keys to
     * buttons.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_UP = 1;
    public static final int ACTION_DOWN = 2;
    public static final int ACTION_LEFT = 3;
    public static final int ACTION_RIGHT = 4;
    public static final int ACTION_FIRE = 5;
    public static final int ACTION_UPLEFT = 6;
    public static final int ACTION_UPRIGHT = 7;
    public static final int ACTION_DOWNLEFT = 8;
    public static final int ACTION_DOWNRIGHT = 9;
    public static final int ACTION_OK = 10;
    public static final int ACTION_CANCEL = 11;
    public static final int ACTION_FUNC_1 = 12;
    public static final int ACTION_FUNC_2 = 13;
    public static final int ACTION_FUNC_3 = 14;

    public abstract void initGame();

    public abstract void resumeGame();

    public abstract void pauseGame();

    public abstract void tick();

    public abstract void paint(Graphics g);

    public abstract void onKeyPressed(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    //
    // MIDlet stuff
    //
    public GameCanvas gameCanvas;

    /**
     * The instance is stored statically so that the static helpers exit, getProperty and navigate
     * can reach the MIDlet.
     */
    public Application()
    {
        instance = this;
        display = Display.getDisplay(this);
    }

    public final void startApp()
    {
        // Only the first startApp sets up the game; a later startApp after a pause finds the
        // canvas already built and does nothing.
        if(gameCanvas == null)
        {
            try
            {
                // Loaded before initGame so the subclass can already use strings and the
                // getResource helpers while it initialises.
                loadResourceTable();

                gameCanvas = new GameCanvas();

                initGame();

                display.setCurrent(gameCanvas);
            }
            catch(Throwable t)
            {
                t.printStackTrace();

                // Any failure during startup ends the MIDlet rather than showing a half-built
                // screen.
                notifyDestroyed();
            }
        }
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        // exit sets exiting before calling notifyDestroyed, so this guard keeps notifyDestroyed
        // from being called twice.
        if(!exiting)
        {
            notifyDestroyed();
        }
    }

    final class GameCanvas extends Canvas implements Runnable
    {
        public Thread thread;

        private final Application owner;

        public GameCanvas()
        {
            owner = Application.this;
            setFullScreenMode(true);
        }


        public final void run()
        {
            // Run as long as this is still the active thread and the application is not being exited.
            // The loop ends when the application is exited or when hideNotify() clears the thread.
            long last = System.currentTimeMillis();
            while((thread == Thread.currentThread()) && !exiting)
            {
                // Update the game logic and input
                owner.tick();
                if(exiting) break;
                repaint();
                serviceRepaints();
                long now = System.currentTimeMillis();
                // Because last is taken after the sleep, the sleep makes up the rest of a 100 ms
                // frame; for example 30 ms of tick and paint gives a 70 ms sleep.
                long next = last + 100;
                long sleep = next - now;
                // The sleep never drops below 20 ms, so a 95 ms frame still sleeps 20 ms and lasts
                // about 115 ms, leaving the system time to deliver key and paint events.
                if(sleep < 20)
                {
                    sleep = 20;
                }
                try
                {
                    Thread.sleep(sleep);
                }
                catch(Throwable t)
                {
                }
                last = System.currentTimeMillis();
            }
        }

        public final void paint(Graphics g)
        {
            if(!exiting)
            {
                owner.paint(g);
            }
        }

        public final void showNotify()
        {
            // A thread is only started when none is running, so repeated showNotify calls don't
            // create a second loop.
            if((thread == null) && !exiting)
            {
                thread = new Thread(this);
                // Resuming comes before start, so the handler is resumed before the first tick of
                // the new thread.
                owner.resumeGame();
                thread.start();
            }
        }

        public final void hideNotify()
        {
            // Clearing the field ends run at its next loop check, because thread no longer equals
            // the running thread.
            thread = null;
            if(!exiting)
            {
                owner.pauseGame();
            }
        }

        public final void keyPressed(int keyCode)
        {
            if(!exiting)
            {
                owner.onKeyPressed(keyCode);
            }
        }

        public final void keyReleased(int keyCode)
        {
            if(!exiting)
            {
                owner.onKeyReleased(keyCode);
            }
        }


    }


    //
    // Utility stuff
    //
    public static Application instance;

    public static Display display;

    public static String[] softLabels = new String[2];

    public static String[] strings;

    public static int[][] resourceTable;

    public static int loadedPackIndex;

    public static byte[] resourceData;

    public static int resourceOffset;

    public static int resourceLength;

    public static Player[] soundPlayers = new Player[1];
    
    public static int[] soundIds = new int[1];
    
    public static long[] soundStartTimes = new long[1];
    
    public static Hashtable soundCache = new Hashtable();

    public static boolean exiting = false;

    /**
     * Paths are resolved from the root of the application jar; a missing resource throws a
     * RuntimeException instead of returning null.
     */
    public static InputStream openResource(String path)
    {
        InputStream in = System.out.getClass().getResourceAsStream(path);
        if(in == null)
        {
            throw new RuntimeException("Resource " + path + " not found.");
        }
        return in;
    }

    private static void loadResourceTable() throws IOException
    {
        DataInputStream din = new DataInputStream(openResource("/0"));
        // The table starts with an unsigned 16-bit entry count; each entry then takes five bytes,
        // an int and one extra byte.
        resourceTable = new int[din.readUnsignedShort()][2];

        for(int i = 0; i < resourceTable.length; ++i)
        {
            int packed = din.readInt();
            byte lengthLow = din.readByte();
            // The top 20 bits of the int are the offset within the pack, and the low 12 bits with
            // the extra byte form a 20-bit length; for example packed 0x00123045 with byte 0x10
            // gives offset 0x123 and length 0x4510.
            resourceTable[i][0] = packed >>> 12 & 0xfffff;
            resourceTable[i][1] = (packed & 0xfff) << 8 | lengthLow & 0xff;
        }

        din.close();

        // Resource 0 holds the default string table: a 16-bit count followed by that many UTF
        // strings.
        din = getResourceAsStream(0);
        strings = new String[din.readUnsignedShort()];
        for(int i = 0; i < strings.length; ++i)
        {
            strings[i] = din.readUTF();
        }
        din.close();
    }

    private static byte[] readResourceBytes(String path) throws IOException
    {
        InputStream in = openResource(path);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // Reads until read returns zero or -1, gathering the whole file.
        while((read = in.read(buffer)) > 0)
        {
            baos.write(buffer, 0, read);
        }
        in.close();
        baos.close();

        return baos.toByteArray();
    }

    private static void seekResource(int resId) throws IOException
    {
        // Pack files are numbered from 1: the first offset-0 entry sets packIndex to 1, so a table
        // with offsets 0, 120, 0, 40 puts resource 3 in pack "/2".
        int packIndex = 0;

        // Every table entry with offset 0 starts a new pack.
        for(int i = 0; ; ++i)
        {
            // resId must be a valid table index, since the loop has no other stop and runs off the
            // array otherwise.
            if(resourceTable[i][0] == 0)
            {
                ++packIndex;
            }
            if(i == resId)
            {
                break;
            }
        }

        // Only one pack is kept in memory; asking for a resource in another pack reads that whole
        // pack file and replaces resourceData.
        if(packIndex != loadedPackIndex)
        {
            resourceData = readResourceBytes("/" + Integer.toString(packIndex));

            loadedPackIndex = packIndex;
        }

        // These two statics are the result of the seek and are read right after by the caller; the
        // callers are synchronized so another seek can't change them in between.
        resourceOffset = resourceTable[resId][0];
        resourceLength = resourceTable[resId][1];
    }

    public static synchronized Image getResourceAsImage(int resId)
    {
        try
        {
            // Images bypass the pack table and load from their own "/<id>.png" file; any failure
            // yields null.
            return Image.createImage("/" + resId + ".png");
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public static synchronized DataInputStream getResourceAsStream(int resId) throws IOException
    {
        seekResource(resId);
        // An offset of 0xfffff marks an entry with no data, reported as null.
        return resourceOffset == 0xfffff ? null :
            new DataInputStream(new ByteArrayInputStream(resourceData, resourceOffset, resourceLength));
    }

    public static synchronized byte[] getResourceAsByteArray(int resId) throws IOException
    {
        seekResource(resId);

        if(resourceOffset == 0xfffff)
            return null;
        else if(resourceData.length == resourceLength)
            return resourceData;
        else
        {
            byte[] data = new byte[resourceLength];
            System.arraycopy(resourceData, resourceOffset, data, 0, resourceLength);
            return data;
        }
    }

    public static void selectLanguage(int resId)
    {
        try
        {
            DataInputStream din = getResourceAsStream(resId);
            // The chosen resource replaces the current string table with the same layout as
            // resource 0.
            strings = new String[din.readUnsignedShort()];
            for(int i = 0; i < strings.length; ++i)
            {
                strings[i] = din.readUTF();
            }
            din.close();

            // For these language resources, single entries are replaced after loading.
            if(resId == 0x3)
            {
                strings[0x47] = "Menu\nprincipale";
            }

            if(resId == 0x1)
            {
                strings[0x47] = "Menu\nprincipal";
            }
            if(resId == 0x4)
            {
                strings[0x32] = "Desact.";
            }
        }
        catch(IOException e)
        {
        }

    }

    public static String getString(int resId)
    {
        return strings[resId];
    }

    public static void playSound(int resId, boolean loop)
    {
        if(exiting) return;
        
        try
        {
            // There is one player slot, so each new sound closes whatever sound was playing
            // before.
            long oldest = Long.MAX_VALUE;
            int oldestIndex = -1;

            // A non-looping sound that already owns a slot is restarted in place.
            for(int i = 0; i < soundPlayers.length; ++i)
            {
                // Only non-looping requests restart in place, so loop is always false here and the
                // loop count is always 1.
                if(soundIds[i] == resId && !loop)
                {
                    soundPlayers[i].stop();
                    soundPlayers[i].setLoopCount(loop ? -1 : 1);
                    soundPlayers[i].start();
                    soundStartTimes[i] = System.currentTimeMillis();
                    return;
                }
                else if(oldestIndex == -1 || soundStartTimes[i] < oldest)
                {
                    // This tracks the slot with the earliest start time
                    // so it can be reused for the new sound.
                    oldestIndex = i;
                    oldest = soundStartTimes[i];
                }
            }

            if(oldestIndex >= 0)
            {
                // Sound bytes are cached by resource id for the life of the application, so each
                // sound is read from its pack only once.
                byte[] sound = (byte[])soundCache.get(new Integer(resId));
                if(sound == null)
                {
                    sound = getResourceAsByteArray(resId);
                    if(sound == null)
                    {
                        return;
                    }
                    soundCache.put(new Integer(resId), sound);
                }

                if(soundPlayers[oldestIndex] != null)
                {
                    soundPlayers[oldestIndex].close();
                }

                soundIds[oldestIndex] = resId;
                String type = "audio/";
                // The media type is chosen from the first bytes of the data; anything that matches
                // none of these is played as a tone sequence.
                if(sound[0] == 'R')
                {
                    type += "x-wav";
                }
                else if(sound[0] == 'I')
                {
                    type += "mpeg";
                }
                else if(sound[0] == 'M' && sound[1] == 'T')
                {
                    type += "midi";
                }
                else if(sound[0] == '#')
                {
                    type += "amr";
                }
                else
                {
                    type += "x-tone-seq";
                }

                soundPlayers[oldestIndex] = Manager.createPlayer(new ByteArrayInputStream(sound), type);

                // A loop count of -1 repeats the sound until it is stopped; 1 plays it once.
                soundPlayers[oldestIndex].setLoopCount(loop ? -1 : 1);

                soundPlayers[oldestIndex].start();
                soundStartTimes[oldestIndex] = System.currentTimeMillis();
            }
        }
        catch(Throwable t)
        {
            // Failures are only printed, so a sound that can't play never stops the game.
            t.printStackTrace();
        }
    }

    public static void stopSound(int resId)
    {
        try
        {
            for(int i = 0; i < soundPlayers.length; ++i)
            {
                // Only the first slot holding that id is stopped; the player is kept for a later
                // restart.
                if(soundIds[i] == resId)
                {
                    if(soundPlayers[i] != null)
                    {
                        soundPlayers[i].stop();
                    }
                    break;
                }
            }
        }
        catch(Throwable t)
        {
        }
    }

    public static void stopAllSound()
    {
        try
        {
            for(int i = 0; i < soundPlayers.length; ++i)
            {
                if(soundPlayers[i] != null)
                {
                    soundPlayers[i].stop();
                }
            }
        }
        catch(Throwable t)
        {
        }
    }

    public static void exit()
    {
        // Set before notifyDestroyed so the frame loop, paint, key forwarding and destroyApp all
        // see the exit at once.
        exiting = true;
        instance.notifyDestroyed();
    }

    public static String getProperty(String name)
    {
        return instance.getAppProperty(name);
    }

    public static void vibrate(int duration)
    {
        display.vibrate(duration);
    }

    public static void setSoftLabel(int index, String label)
    {
        // Indexes outside 0 and 1 are ignored here, and getSoftLabel returns null for them.
        if(index >= 0 && index < 2) softLabels[index] = label;
    }

    public static String getSoftLabel(int index)
    {
  
        return(index >= 0 && index < 2) ? softLabels[index] : null;
    }

    public static boolean navigate(String url) throws ConnectionNotFoundException
    {
        // In MIDP, a true result means the MIDlet must exit before the platform can handle the
        // request.
        return instance.platformRequest(url);
    }

    public static int getGameAction(int key)
    {
        // The negative codes -1 to -5 and the number keys 2, 4, 5, 6 and 8 give the same actions,
        // so either set can steer and fire.
        switch(key)
        {
        case -5:
        case Canvas.KEY_NUM5:
            return Application.ACTION_FIRE;

        case -4:
        case Canvas.KEY_NUM6:
            return Application.ACTION_RIGHT;

        case -3:
        case Canvas.KEY_NUM4:
            return Application.ACTION_LEFT;

        case -2:
        case Canvas.KEY_NUM8:
            return Application.ACTION_DOWN;

        case -1:
        case Canvas.KEY_NUM2:
            return Application.ACTION_UP;

        case Canvas.KEY_POUND:
            return Application.ACTION_FUNC_3;

        case Canvas.KEY_STAR:
            return Application.ACTION_FUNC_1;

        case Canvas.KEY_NUM0:
            return Application.ACTION_FUNC_2;

        case Canvas.KEY_NUM1:
            return Application.ACTION_UPLEFT;

        case Canvas.KEY_NUM3:
            return Application.ACTION_UPRIGHT;

        case Canvas.KEY_NUM7:
            return Application.ACTION_DOWNLEFT;

        case Canvas.KEY_NUM9:
            return Application.ACTION_DOWNRIGHT;
        }

        // -6 and -7 are checked after the switch, and every other key gives ACTION_NONE, so this
        // method never throws.
        if(key == -6)
        {
            return Application.ACTION_OK;
        }
        if(key == -7)
        {
            return Application.ACTION_CANCEL;
        }
        return Application.ACTION_NONE;
    }
}
