package albevio;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs AlbeVio_2 in MicroEmulator's headless device inside the test JVM, through the emulator's
 * own MIDlet class loader, as the start command does. The game's classes live in that loader, so
 * their state is read by reflection; keys go in through the device's display like a player's.
 */
final class Host implements AutoCloseable {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final RecordStoreManager store;
    final MIDlet midlet;
    final ClassLoader loader;

    private Host(RecordStoreManager store) throws Exception {
        this.store = store;
        Common emulator = new Common(new HeadlessContext());
        emulator.initParams(new ArrayList<>(Arrays.asList("AlbeVio.AlbeVio_2")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.setRecordStoreManager(store);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
    }

    /** A fresh start with an empty record store. */
    static Host start() throws Exception {
        return new Host(new MemoryRecordStoreManager());
    }

    /** Ends this MIDlet and starts the game again on the same record store. */
    Host restart() throws Exception {
        close();
        return new Host(store);
    }

    /** Ends the game thread. */
    public void close() throws Exception {
        set("AlbeVio.Application", "exiting", true);
        Thread.sleep(250);
    }

    /** A key pressed and held for a frame, then released, the way a player taps it. */
    void key(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(250);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
    }

    void keys(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            key(keyCode);
        }
    }

    void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (front-end state " + state() + ")");
            }
            Thread.sleep(50);
        }
    }

    /** The front end's screen: LayoutTable's state number. */
    int state() {
        Object layoutTable = get("unnamed.GameState", "layoutTable");
        return layoutTable == null ? -1 : (Integer) get(layoutTable, "state");
    }

    void awaitState(int state) throws InterruptedException {
        await("state " + state, () -> state() == state);
    }

    /** Runs the intro, answers the sound question with no, and waits for the main menu. */
    Host toMainMenu() throws InterruptedException {
        await("the sound question", () -> state() == 1 && (Integer) get(get("unnamed.GameState", "layoutTable"), "phase") == 3);
        key(SOFT_RIGHT);
        awaitState(2);
        return this;
    }

    Object get(String className, String field) {
        try {
            return get(null, loader.loadClass(className), field);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    Object get(Object target, String field) {
        return get(target, target.getClass(), field);
    }

    private static Object get(Object target, Class<?> type, String field) {
        try {
            return field(type, field).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String className, String field, Object value) {
        try {
            field(loader.loadClass(className), field).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of a game class. */
    Object call(String className, String method, Object... args) {
        try {
            return invoke(null, loader.loadClass(className), method, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of a game object. */
    Object call(Object target, String method, Object... args) {
        try {
            return invoke(target, target.getClass(), method, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object invoke(Object target, Class<?> type, String name, Object[] args) throws ReflectiveOperationException {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /** The headless device, as MicroEmulator's Headless start sets it up. */
    private static final class HeadlessContext implements EmulatorContext {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            return false;
        }
    }
}
