/*
 * Drives the intro from launch to the main menu: it waits on the intro's load phases, checks that
 * the screen's first child shows the loader's images 81 and then 82, checks the sound question's
 * texts, answers it with the left soft key, then checks that loading finished and the menu preload
 * table and cursor exist.
 */
package albevio;

import static albevio.Host.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {

    /** Splash 81, splash 82, the sound question, the images preloaded, then the main menu. */
    @Test
    public void introShowsSplashesAsksForSoundAndPreloads() throws Exception {
        try (Host host = Host.start()) {
            Object intro = host.layoutTable();
            host.await("splash 81", () -> host.state() == 1 && host.num(intro, "loadPhase") == 1);
            Thread.sleep(50);
            assertSame(host.call("unnamed.SoundLoader", "getImage", 81), splash(host));
            host.await("splash 82", () -> host.num(intro, "loadPhase") == 2);
            Thread.sleep(50);
            assertSame(host.call("unnamed.SoundLoader", "getImage", 82), splash(host));
            host.await("the sound question", () -> host.num(intro, "phase") == 3);
            Thread.sleep(50);
            assertTrue(host.texts().containsAll(Arrays.asList(host.s(74), host.s(47), host.s(48))));

            // The left soft key answers the sound question; the next assertion shows that it turns
            // sound on.
            host.go(2, SOFT_LEFT);
            assertEquals(true, host.get("unnamed.GameState", "soundEnabled"));
            // Equal counts mean every image was loaded before the menu appeared.
            assertEquals(host.num(intro, "totalCount"), host.num(intro, "loadedCount"));
            byte[] preload = (byte[]) host.get("unnamed.LayoutTable", "menuPreload");
            // The first byte must be the array length minus two, so a 7-byte table starts with 5.
            assertEquals(preload.length - 2, preload[0]);
            assertNotNull(host.get("unnamed.LayoutTable", "cursor"));
        }
    }

    /**
     * The splash shown is the image on the sprite of the screen's first child.
     */
    private static Object splash(Host host) {
        Object node = host.call(host.get("unnamed.GameState", "screen"), "getChild", 0);
        return host.get(host.get(node, "sprite"), "image");
    }
}
