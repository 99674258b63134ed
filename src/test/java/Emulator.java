import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game's Main in MicroEmulator, headless and in this JVM, on a 208x208 device. Main is
 * loaded by the test's own class loader (--appclassloader system), so tests read and set the
 * game's static fields directly; the game paints on MicroEmulator's event thread, so state it
 * touches there is best changed through onEventThread. Records go to {@link #rms}, a temporary
 * folder of this JVM; getAppProperty answers from the jar's manifest.
 */
public final class Emulator {
    public static final File rms;
    /** The jar's manifest, which also serves as the JAD. */
    private static final File jad = new File("src/main/manifest/MANIFEST.MF");
    private static int paints;
    private static ClassLoader loader;

    static {
        try {
            // One folder for the whole JVM, so records written before restart() are still there
            // after it.
            rms = Files.createTempDirectory("rms").toFile();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                // Files go first because the folder can only be deleted once it is empty.
                for (File f : rms.listFiles()) {
                    f.delete();
                }
                rms.delete();
            }));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Builds Main with the test's own class loader, calls startApp and waits for its first frame.
     */
    public static void start() {
        run("--appclassloader", "system");
    }

    /** The main menu: the MIDlet is started (once per JVM) and its sound prompt answered yes. */
    public static void mainMenu() {
        // Only the first call in a JVM starts the game and answers the sound prompt with the right
        // soft key. Later calls only switch the scene.
        if (MIDletBridge.getCurrentMIDlet() == null) {
            start();
            frames(2);
            press(-7);
        }
        // Runs on the event thread because the game paints and changes scenes there.
        onEventThread(() -> Main.instance.setScene(Config.resultScreen, (byte) 1));
    }

    /**
     * Starts the MIDlet again as a new run of the program: its classes come from a new class loader,
     * so every static field starts anew, and the record store is kept. Read that run's state with get.
     */
    public static ClassLoader restart() {
        // With an explicit class path, MicroEmulator loads Main through a new loader, unlike
        // start's system loader.
        run("--appclasspath", Main.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        return loader;
    }

    /** A static field of a game class in the current run: get("Audio", "musicState"). */
    public static Object get(String cls, String field) {
        return get(cls + "." + field);
    }

    /**
     * A field reached from a game class of the current run by a path of fields, private ones too:
     * get("Config.settingsMenu.toggles").
     */
    public static Object get(String path) {
        String[] names = path.split("\\.");
        Object owner = null;
        try {
            // Resolving through loader picks the current run's class, not the test's own copy,
            // once restart() has run.
            Class<?> c = Class.forName(names[0], true, loader);
            for (int i = 1; i < names.length; i++) {
                // With owner still null, the first name is read as a static field. A null before
                // the last name fails the lookup, and that is reported as an AssertionError naming
                // the path.
                owner = field(c, names[i]).get(owner);
                c = owner == null ? null : owner.getClass();
            }
        } catch (Exception e) {
            throw new AssertionError(path, e);
        }
        return owner;
    }

    /** Sets the field at the end of a path, as get reads it. */
    public static void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        // A single dot means a static field of the named class. Otherwise the owner is the object
        // that get finds at the path up to the last dot.
        Object owner = path.indexOf('.') == dot ? null : get(path.substring(0, dot));
        try {
            Class<?> c = owner == null ? Class.forName(path.substring(0, dot), true, loader) : owner.getClass();
            field(c, path.substring(dot + 1)).set(owner, value);
        } catch (Exception e) {
            throw new AssertionError(path, e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // Superclasses are searched too, so inherited private fields are found. A field in a
        // subclass hides one of the same name further up.
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Canvas canvas() {
        // Looked up on every call, so after a restart it is the new run's canvas.
        return (Canvas) get("GameCanvas", "current");
    }

    private static void key(String method, int key) {
        onEventThread(() -> {
            try {
                // getMethod finds only public methods, so the canvas class must declare these key
                // handlers public.
                canvas().getClass().getMethod(method, int.class).invoke(canvas(), key);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * When a run ends, MicroEmulator shows its launcher, whose event thread would paint the next run
     * too, also while that run loads on its own (reading "/d" twice). So the run on screen is ended
     * first, as it ends itself, and the launcher's event thread is stopped before the next run.
     */
    private static void run(String option, String value) {
        MIDlet shown = MIDletBridge.getCurrentMIDlet();
        if (shown != null && !(shown instanceof Launcher)) {
            // The game is ended on its own event thread, the way it ends itself.
            onEventThread(shown::notifyDestroyed);
        }
        // Waits at most 3 s for the launcher to appear. On the first run there is nothing shown,
        // so the loop is skipped.
        for (long end = System.currentTimeMillis() + 3000; shown != null && System.currentTimeMillis() < end; Thread.yield()) {
            if (MIDletBridge.getCurrentMIDlet() instanceof Launcher) {
                try {
                    // Cancelling the launcher's dispatcher keeps its event thread from painting
                    // the next run.
                    Field dispatcher = field(Display.class, "eventDispatcher");
                    ((EventDispatcher) dispatcher.get(Display.getDisplay(MIDletBridge.getCurrentMIDlet()))).cancel();
                } catch (Exception e) {
                    // A launcher that has ended has no display.
                }
                break;
            }
        }
        new Headless(); // its Common becomes the emulator MIDletBridge talks to
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        // Every run gets the same rms folder, which is how saved records reach the next run.
        emulator.setRecordStoreManager(new FileRecordStoreManager() {
            protected File getSuiteFolder() {
                return rms;
            }
        });
        // A 208x208 screen, which the pixel tests in LevelLoadTest count on.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "208", "208",
                option, value, "--propertiesjad", jad.getPath(), "Main")), null, J2SEDevice.class);
        // Each repaint of this run's display counts as one frame for frames().
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> painted());
        emulator.initMIDlet(true);
        if (MIDletBridge.getCurrentMIDlet() == null || !"Main".equals(MIDletBridge.getCurrentMIDlet().getClass().getName())) {
            throw new AssertionError("Main did not start; MicroEmulator logged why above");
        }
        // get and set resolve game classes through this loader.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Waits for the first frame, so no caller finds an unpainted screen.
        frames(1);
    }

    private static synchronized void painted() {
        paints++;
        Emulator.class.notifyAll();
    }

    /** Waits until the screen has been painted n more times, asking the canvas to repaint. */
    public static void frames(int n) {
        // Empties the event queue first. Otherwise a paint already queued would end the wait
        // early.
        onEventThread(() -> { }); // a paint already under way is not one of the n
        synchronized (Emulator.class) {
            long end = System.currentTimeMillis() + 10000;
            // The target is fixed on entry; e.g. with paints at 7 and n at 2, it returns once
            // paints reaches 9.
            for (int target = paints + n; paints < target; ) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the screen was not painted for 10 s");
                }
                // Asks for a repaint on every pass, because a paused or idle game may not repaint
                // by itself.
                canvas().repaint();
                try {
                    // wait releases the monitor, so painted() can count and wake this thread.
                    Emulator.class.wait(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Presses the key on the event thread and holds it for one frame, so that scenes that poll
     * the key state see it, then releases it and waits a frame.
     */
    public static void press(int key) {
        key("keyPressed", key);
        frames(1);
        key("keyReleased", key);
        frames(1);
    }

    /** Runs r on MicroEmulator's event thread after the events already queued, and waits for it. */
    public static void onEventThread(Runnable r) {
        Throwable[] thrown = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs r after the events already queued, so key events sent before it have
        // been handled.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                // Kept and thrown again on the test thread, so an assertion failing inside r fails
                // the test.
                thrown[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("the event thread did not get to the queued work in 10 s");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (thrown[0] != null) {
            throw new AssertionError("thrown on the event thread", thrown[0]);
        }
    }
}
