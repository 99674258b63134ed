import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Name entry, the save slots in the record store "qpmrsp" and Load game. The store is kept between
 * the test methods of this JVM, so each test empties it and starts the MIDlet as a new run; that
 * run's fields are reached by path, e.g. "Main.instance.slotCount".
 */
public class SaveTest {
    @Test
    public void nameEntryTypesANameAndStoresItInTheSelectedSlot() {
        fresh();
        press(-7);
        toNameEntry();
        assertEquals("PauseScene", sceneName());
        byte[] glyphs = (byte[]) get("BitmapFont.glyphData");
        int grid = ((short[]) get("BitmapFont.glyphOffsets"))[60];
        press(-5);
        press(-4);
        press(-2);
        for (int i = 0; i < 9; i++) {
            press(-5);
        }
        assertEquals("at most 8 characters", 8, num("Main.instance.pauseScene.count"));
        press(-6);
        press(-1);
        press(-3);
        press(-5);
        byte[] name = new byte[8];
        Arrays.fill(name, glyphs[grid + 6]);
        name[0] = name[7] = glyphs[grid];
        press(-7);
        assertEquals("play goes on", "SplashScene", sceneName());
        assertEquals(1, num("Main.instance.slotCount"));
        assertEquals(0, num("Main.instance.selectedSlot"));
        assertArrayEquals(name, slot(0));

        restart();
        assertEquals(1, num("Main.instance.slotCount"));
        assertEquals(0, num("Main.instance.selectedSlot"));
        assertArrayEquals(name, slot(0));
    }

    @Test
    public void travellingToANewStageSavesItInTheSlot() {
        fresh();
        press(-7);
        toNameEntry();
        press(-5);
        press(-7);
        waitForState(2);
        Emulator.onEventThread(() -> {
            boolean[][] killed = (boolean[][]) get("LevelScene.enemyKilled");
            Arrays.fill(killed[num("LevelScene.currentLevel")], true);
            set("GameData.money", 777);
        });
        Emulator.frames(2);
        press(-6);
        for (int i = 0; i < 4; i++) {
            press(-2);
        }
        press(-5);
        assertEquals("the map", 5, num("LevelScene.state"));
        press(-4);
        press(-7);
        waitFor("LevelScene.stage", 1);
        waitFor("LevelScene.state", 2);

        restartToMenu();
        loadGame();
        assertEquals(1, num("LevelScene.stage"));
        assertEquals(777, num("GameData.money"));
        assertTrue(((boolean[][]) get("LevelScene.levelCleared"))[0][0]);
    }

    @Test
    public void loadGameRestoresTheSlotAfterARestart() {
        fresh();
        press(-7);
        toNameEntry();
        Emulator.onEventThread(() -> {
            set("LevelScene.stage", 2);
            ((boolean[]) get("LevelScene.flags"))[5] = true;
            ((boolean[][]) get("LevelScene.levelCleared"))[3][1] = true;
            set("GameData.money", 4321);
            set("GameData.level", 4);
            set("GameData.health", 55);
            set("GameData.stats", new byte[] {1, 2, 0});
        });
        press(-5);
        press(-7);

        restartToMenu();
        // A new game left at the name entry must not write over the selected slot.
        toNameEntry();
        press(-6);
        assertEquals("CarouselMenu", sceneName());
        loadGame();
        assertEquals(0, num("Main.instance.selectedSlot"));
        assertEquals(2, num("LevelScene.stage"));
        assertEquals("stage 2's two sub-levels are loaded", 2, num("LevelScene.levelCount"));
        assertEquals(4321, num("GameData.money"));
        assertEquals(4, num("GameData.level"));
        assertEquals(55, num("GameData.health"));
        assertArrayEquals(new byte[] {1, 2, 0}, (byte[]) get("GameData.stats"));
        assertTrue(((boolean[]) get("LevelScene.flags"))[5]);
        assertTrue(((boolean[][]) get("LevelScene.levelCleared"))[3][1]);
    }

    @Test
    public void aFourthNameDropsTheOldestSlotAndItsProgressFollowsTheNames() {
        fresh();
        press(-7);
        byte[] glyphs = (byte[]) get("BitmapFont.glyphData");
        int grid = ((short[]) get("BitmapFont.glyphOffsets"))[60];
        for (int i = 1; i <= 4; i++) {
            toNameEntry();
            if (i == 4) {
                assertEquals("the oldest slot is dropped when the name entry opens", 2, num("Main.instance.slotCount"));
                assertArrayEquals(new byte[] {glyphs[grid + 2]}, slot(0));
                assertArrayEquals(new byte[] {glyphs[grid + 3]}, slot(1));
            }
            set("GameData.money", 100 * i);
            press(-4);
            press(-5);
            press(-7);
            waitForState(2);
            quitToMenu();
        }

        restartToMenu();
        assertEquals(3, num("Main.instance.slotCount"));
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(new byte[] {glyphs[grid + 2 + i]}, slot(i));
        }
        set("Main.instance.selectedSlot", (byte) -1);
        loadGame();
        assertEquals("none selected: the newest", 400, num("GameData.money"));
        quitToMenu();
        set("Main.instance.selectedSlot", (byte) 0);
        loadGame();
        assertEquals(200, num("GameData.money"));
    }

    @Test
    public void aMissingStoreLeavesNoSlotsAndAnEmptyNameIsStoredOnlyWithOk() {
        fresh();
        assertEquals(0, num("Main.instance.slotCount"));
        assertEquals(-1, num("Main.instance.selectedSlot"));
        assertEquals("the sound prompt", "IntroScene", sceneName());
        press(-7);
        assertSame("no Load game", get("Config.bonusTiles"), get("Config.stageOrder"));

        toNameEntry();
        press(-6);
        assertEquals("CarouselMenu", sceneName());
        assertEquals(0, num("Main.instance.slotCount"));

        toNameEntry();
        press(-7);
        waitForState(2);
        restart();
        assertEquals(1, num("Main.instance.slotCount"));
        assertEquals(0, slot(0).length);
    }

    /** Empties the store and starts the MIDlet as a new run, up to the sound prompt. */
    private static void fresh() {
        for (File f : Emulator.rms.listFiles()) {
            if (!f.getName().endsWith(".jad")) {
                f.delete();
            }
        }
        restart();
    }

    /**
     * Emulator.restart, after the run left behind has exited (destroyApp) and MicroEmulator's launcher,
     * which an exit opens, has come up. Otherwise the launcher comes up while the new run loads, and
     * its first paint draws the new run's loading screen a second time at once, reading "/d" twice.
     */
    private static void restart() {
        if (MIDletBridge.getCurrentMIDlet() != null) {
            Emulator.onEventThread(() -> {
                try {
                    Object main = get("Main.instance");
                    main.getClass().getMethod("destroyApp", boolean.class).invoke(main, true);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
            Emulator.onEventThread(() -> { });
        }
        Emulator.restart();
        Emulator.frames(2);
    }

    /**
     * Emulator.press, through MicroEmulator's own key events: Emulator.press calls keyPressed by
     * reflection, which fails after 15 presses in a restarted run (the JDK then generates an accessor
     * class in the MIDlet's class loader, which cannot define it).
     */
    private static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Emulator.frames(1);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Emulator.frames(1);
    }

    /** A new run of the MIDlet, past the sound prompt to the main menu. */
    private static void restartToMenu() {
        restart();
        press(-7);
    }

    /** From the main menu: New game, then the intro text's right soft key opens the name entry. */
    private static void toNameEntry() {
        press(-5);
        waitForState(14);
        press(-7);
    }

    /** From the main menu: the item after New game, which is Load game when a slot exists. */
    private static void loadGame() {
        while (num("Config.resultScreen.index") != 2) {
            press(-4);
        }
        press(-5);
        waitForState(2);
    }

    private static void quitToMenu() {
        press(-6);
        press(-2);
        press(-5);
        assertEquals("CarouselMenu", sceneName());
    }

    private static void waitForState(int state) {
        waitFor("LevelScene.state", state);
    }

    private static void waitFor(String path, int value) {
        for (long end = System.currentTimeMillis() + 15000; num(path) != value; Emulator.frames(1)) {
            assertTrue(path + " " + num(path) + " did not become " + value, System.currentTimeMillis() < end);
        }
    }

    private static String sceneName() {
        return get("GameCanvas.current.scene").getClass().getName();
    }

    private static byte[] slot(int i) {
        return ((byte[][]) get("Config.progressScreen.saves"))[i];
    }

    private static int num(String path) {
        return ((Number) get(path)).intValue();
    }

    /** A field of this run reached by a path of public fields from a class. */
    private static Object get(String path) {
        String[] p = path.split("\\.");
        Object o = Emulator.get(p[0], p[1]);
        try {
            for (int i = 2; i < p.length; i++) {
                o = o.getClass().getField(p[i]).get(o);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return o;
    }

    private static void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        Object owner = path.indexOf('.') == dot ? null : get(path.substring(0, dot));
        try {
            Class<?> c = owner == null ? Class.forName(path.substring(0, dot), true, Emulator.get("Main", "instance").getClass().getClassLoader()) : owner.getClass();
            c.getField(path.substring(dot + 1)).set(owner, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
