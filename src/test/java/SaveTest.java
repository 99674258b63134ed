/*
 * JUnit tests that drive the game through an emulator with key presses and frame steps, then read
 * and set game fields by path to check that names and progress land in save slots and survive
 * restarts. Each test starts from an emptied record store through fresh, and the helpers below
 * chain menu steps: restartToMenu or fresh, then toNameEntry, then either confirming a name or
 * loadGame. Waits poll one frame at a time, so a state that never arrives fails after fifteen
 * seconds instead of hanging.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import org.junit.Test;

/**
 * Name entry, the save slots in the record store "qpmrsp" and Load game. The store is kept between
 * the test methods of this JVM, so each test empties it and starts the MIDlet as a new run; that
 * run's fields are reached by path, e.g. "Main.instance.slotCount".
 */
public class SaveTest {
    @Test
    public void nameEntryTypesANameAndStoresItInTheSelectedSlot() {
        fresh();
        Emulator.press(-7);
        toNameEntry();
        assertEquals("PauseScene", sceneName());
        byte[] glyphs = (byte[]) Emulator.get("BitmapFont.glyphData");
        // The glyph offset at index 60 is the start of the glyph bytes the expected names are
        // built from.
        int grid = ((short[]) Emulator.get("BitmapFont.glyphOffsets"))[60];
        Emulator.press(-5);
        Emulator.press(-4);
        Emulator.press(-2);
        // Nine presses against a limit of eight, so the last one must be ignored.
        for (int i = 0; i < 9; i++) {
            Emulator.press(-5);
        }
        assertEquals("at most 8 characters", 8, num("Main.instance.pauseScene.count"));
        Emulator.press(-6);
        Emulator.press(-1);
        Emulator.press(-3);
        Emulator.press(-5);
        // The expected name is eight bytes: glyphs[grid] at both ends and glyphs[grid + 6] in the
        // six middle places, matching what the presses above typed.
        byte[] name = new byte[8];
        Arrays.fill(name, glyphs[grid + 6]);
        name[0] = name[7] = glyphs[grid];
        Emulator.press(-7);
        assertEquals("play goes on", "SplashScene", sceneName());
        assertEquals(1, num("Main.instance.slotCount"));
        assertEquals(0, num("Main.instance.selectedSlot"));
        assertArrayEquals(name, slot(0));

        // Restarting proves the slot was written to the record store, not only kept in memory.
        Emulator.restart();
        Emulator.frames(2);
        assertEquals(1, num("Main.instance.slotCount"));
        assertEquals(0, num("Main.instance.selectedSlot"));
        assertArrayEquals(name, slot(0));
    }

    @Test
    public void travellingToANewStageSavesItInTheSlot() {
        fresh();
        Emulator.press(-7);
        toNameEntry();
        Emulator.press(-5);
        Emulator.press(-7);
        waitForState(2);
        // Both changes are made in one block on the event thread, before the frames below let the
        // game see them.
        Emulator.onEventThread(() -> {
            boolean[][] killed = (boolean[][]) Emulator.get("LevelScene.enemyKilled");
            // Marks every enemy of the current level as killed; the check after loading expects
            // levelCleared[0][0].
            Arrays.fill(killed[num("LevelScene.currentLevel")], true);
            // 777 is a value the game would not hold by itself, so finding it after loading shows
            // it came from the slot.
            Emulator.set("GameData.money", 777);
        });
        Emulator.frames(2);
        Emulator.press(-6);
        for (int i = 0; i < 4; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        assertEquals("the map", 5, num("LevelScene.state"));
        Emulator.press(-4);
        Emulator.press(-7);
        waitFor("LevelScene.stage", 1);
        waitFor("LevelScene.state", 2);

        // No explicit save is made; moving to stage 1 must have written the slot, or the loaded
        // stage and money would differ.
        restartToMenu();
        loadGame();
        assertEquals(1, num("LevelScene.stage"));
        assertEquals(777, num("GameData.money"));
        assertTrue(((boolean[][]) Emulator.get("LevelScene.levelCleared"))[0][0]);
    }

    @Test
    public void loadGameRestoresTheSlotAfterARestart() {
        fresh();
        Emulator.press(-7);
        toNameEntry();
        // These values are set before the name is confirmed, so confirming it stores them in the
        // slot.
        Emulator.onEventThread(() -> {
            Emulator.set("LevelScene.stage", 2);
            ((boolean[]) Emulator.get("LevelScene.flags"))[5] = true;
            ((boolean[][]) Emulator.get("LevelScene.levelCleared"))[3][1] = true;
            Emulator.set("GameData.money", 4321);
            Emulator.set("GameData.level", 4);
            Emulator.set("GameData.health", 55);
            Emulator.set("GameData.stats", new byte[] {1, 2, 0});
        });
        Emulator.press(-5);
        Emulator.press(-7);

        restartToMenu();
        // A new game left at the name entry must not write over the selected slot.
        toNameEntry();
        Emulator.press(-6);
        assertEquals("CarouselMenu", sceneName());
        loadGame();
        assertEquals(0, num("Main.instance.selectedSlot"));
        assertEquals(2, num("LevelScene.stage"));
        assertEquals("stage 2's two sub-levels are loaded", 2, num("LevelScene.levelCount"));
        assertEquals(4321, num("GameData.money"));
        assertEquals(4, num("GameData.level"));
        assertEquals(55, num("GameData.health"));
        assertArrayEquals(new byte[] {1, 2, 0}, (byte[]) Emulator.get("GameData.stats"));
        assertTrue(((boolean[]) Emulator.get("LevelScene.flags"))[5]);
        assertTrue(((boolean[][]) Emulator.get("LevelScene.levelCleared"))[3][1]);
    }

    @Test
    public void aFourthNameDropsTheOldestSlotAndItsProgressFollowsTheNames() {
        fresh();
        Emulator.press(-7);
        byte[] glyphs = (byte[]) Emulator.get("BitmapFont.glyphData");
        int grid = ((short[]) Emulator.get("BitmapFont.glyphOffsets"))[60];
        // Each round types a one-glyph name and sets money to 100 times the round, giving round 2
        // the value 200 and round 4 the value 400.
        for (int i = 1; i <= 4; i++) {
            toNameEntry();
            if (i == 4) {
                // On round 4 the first name (glyphs[grid + 1]) is already gone, leaving the names
                // of rounds 2 and 3.
                assertEquals("the oldest slot is dropped when the name entry opens", 2, num("Main.instance.slotCount"));
                assertArrayEquals(new byte[] {glyphs[grid + 2]}, slot(0));
                assertArrayEquals(new byte[] {glyphs[grid + 3]}, slot(1));
            }
            Emulator.set("GameData.money", 100 * i);
            Emulator.press(-4);
            Emulator.press(-5);
            Emulator.press(-7);
            waitForState(2);
            quitToMenu();
        }

        restartToMenu();
        // After the fourth name the three slots hold rounds 2, 3 and 4, in that order.
        assertEquals(3, num("Main.instance.slotCount"));
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(new byte[] {glyphs[grid + 2 + i]}, slot(i));
        }
        // selectedSlot is a byte field, so the value is cast; -1 selects no slot.
        Emulator.set("Main.instance.selectedSlot", (byte) -1);
        loadGame();
        assertEquals("none selected: the newest", 400, num("GameData.money"));
        quitToMenu();
        Emulator.set("Main.instance.selectedSlot", (byte) 0);
        // Slot 0 now holds round 2, so its money is 200.
        loadGame();
        assertEquals(200, num("GameData.money"));
    }

    @Test
    public void aMissingStoreLeavesNoSlotsAndAnEmptyNameIsStoredOnlyWithOk() {
        fresh();
        assertEquals(0, num("Main.instance.slotCount"));
        assertEquals(-1, num("Main.instance.selectedSlot"));
        assertEquals("the sound prompt", "IntroScene", sceneName());
        Emulator.press(-7);
        // With no slots the menu uses the very same label array as the short labels, so Load game
        // is absent.
        assertSame("no Load game", Emulator.get("Config.shortLabels"), Emulator.get("Config.menuLabels"));

        toNameEntry();
        // Leaving the name entry without confirming must store nothing.
        Emulator.press(-6);
        assertEquals("CarouselMenu", sceneName());
        assertEquals(0, num("Main.instance.slotCount"));

        toNameEntry();
        // Confirming with no glyphs typed stores a slot whose name has zero length.
        Emulator.press(-7);
        waitForState(2);
        Emulator.restart();
        Emulator.frames(2);
        assertEquals(1, num("Main.instance.slotCount"));
        assertEquals(0, slot(0).length);
    }

    /** Empties the store and starts the MIDlet as a new run, up to the sound prompt. */
    private static void fresh() {
        // Deletes every file in the store directory except .jad files.
        for (File f : Emulator.rms.listFiles()) {
            if (!f.getName().endsWith(".jad")) {
                f.delete();
            }
        }
        Emulator.restart();
        Emulator.frames(2);
    }

    /** A new run of the MIDlet, past the sound prompt to the main menu. */
    private static void restartToMenu() {
        Emulator.restart();
        Emulator.frames(2);
        Emulator.press(-7);
    }

    /** From the main menu: New game, then the intro text's right soft key opens the name entry. */
    private static void toNameEntry() {
        Emulator.press(-5);
        waitForState(14);
        Emulator.press(-7);
    }

    /** From the main menu: the item after New game, which is Load game when a slot exists. */
    private static void loadGame() {
        // Presses until the menu index reads 2, then selects it and waits for state 2.
        while (num("Config.resultScreen.index") != 2) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
        waitForState(2);
    }

    private static void quitToMenu() {
        Emulator.press(-6);
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals("CarouselMenu", sceneName());
    }

    private static void waitForState(int state) {
        waitFor("LevelScene.state", state);
    }

    private static void waitFor(String path, int value) {
        // Polls one frame per step until the value matches, failing with the last value read once
        // fifteen seconds pass.
        for (long end = System.currentTimeMillis() + 15000; num(path) != value; Emulator.frames(1)) {
            assertTrue(path + " " + num(path) + " did not become " + value, System.currentTimeMillis() < end);
        }
    }

    private static String sceneName() {
        return Emulator.get("GameCanvas.current.scene").getClass().getName();
    }

    private static byte[] slot(int i) {
        return ((byte[][]) Emulator.get("Config.saveMenu.saves"))[i];
    }

    private static int num(String path) {
        // Any Number is widened to int, so byte fields compare as ints; a byte -1 reads as -1.
        return ((Number) Emulator.get(path)).intValue();
    }
}
