/*
 * Drives the game inside Emulator to check stage loading. The first test starts a new game with
 * the loop paused so the loading screen can be sampled by pixel colour, then waits for state 14,
 * watches the intro text scroll up and end by itself, and checks the HUD colours once play begins.
 * The second forces every stage from 0 to 16 to reload through state -2, walks each of its
 * sub-levels by clearing the current one and taking spawn point 1, and checks the parsed data and
 * built scene objects. Meanwhile System.err is captured so that anything printed fails the test.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/** A new game loads stage 0 and plays; every stage file loads and holds what its levels need. */
public class LevelLoadTest {

    @Test
    public void newGameLoadsStageZeroShowsTheIntroThenPlaysWithTheHud() {
        Emulator.mainMenu();
        // Pausing before the press keeps the loop from getting past state -2, so the next frames
        // still show the loading screen.
        Emulator.onEventThread(() -> GameCanvas.paused = true); // the loop waits: the loading screen stays up
        Emulator.press(-5); // "New game": Board 9 shows the loading text, then hands over to the loop
        assertSame(Main.instance.splashScene, GameCanvas.current.scene);
        assertEquals(-2, LevelScene.state);
        // The screen has 208 * 208 = 43264 pixels, so over 40000 black pixels means about 92% of
        // it is black.
        assertTrue("the loading screen: black, with its text", pixels(0) > 40000 && pixels(0xF0DCAA) > 0);
        Emulator.onEventThread(() -> GameCanvas.paused = false);
        until(() -> LevelScene.state == 14, 5000);
        assertEquals(0, LevelScene.stage);
        assertFalse(LevelScene.needsRebuild);
        int bottom = textBottom();
        // Waiting for the lowest text row to rise by more than 20 rows, say from 170 to below 150,
        // shows that the text moved up and was not just redrawn.
        until(() -> textBottom() < bottom - 20, 8000); // the intro text scrolls up
        until(() -> GameCanvas.current.scene instanceof PauseScene, 20000); // ... and ends by itself
        Emulator.press(-7);
        assertSame(Main.instance.splashScene, GameCanvas.current.scene);
        Emulator.frames(2);
        assertEquals(2, LevelScene.state);
        // Exact counts bind the test to the current HUD layout: a bar or panel of another size
        // fails here.
        assertEquals("red health bar, full", 55, pixels(0xEFA383));
        assertEquals("crosshair panel", 124, pixels(0xFFFFFF));
        assertTrue("weapon picture", pixels(0xC8C8C8) > 0);
        assertTrue("soft-key label", pixels(0xF0DCAA) > 0);
        assertTrue("magazine count (and the greyed item label)", pixels(0x8C8C8C) > 0);
    }

    @Test
    public void everyStageAndSubLevelLoadsWithWhatItNeeds() throws Exception {
        Emulator.mainMenu();
        Emulator.press(-5);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush sends each write straight into log; the finally block puts the real stream
        // back even when an assertion fails.
        System.setErr(new PrintStream(log, true));
        try {
            for (int s = 0; s <= 16; s++) {
                final int stage = s;
                Emulator.onEventThread(() -> {
                    LevelScene.stage = stage;
                    LevelScene.introDone = false;
                    LevelScene.setState((short) -2);
                });
                until(() -> LevelScene.state == 2, 5000);
                // Stage 16 has 7 sub-levels, stages 2, 3, 10 and 15 have 2, and the rest have 1.
                int count = stage == 16 ? 7 : stage == 2 || stage == 3 || stage == 10 || stage == 15 ? 2 : 1;
                assertEquals("sub-levels of stage " + stage, count, LevelScene.levelCount);
                for (int sub = 0; sub < count; sub++) {
                    String at = "stage " + stage + " sub-level " + (sub + 1);
                    assertEquals(at, sub, LevelScene.currentLevel);
                    assertEquals(at, 0, LevelScene.startIndex);
                    checkData(at, sub, stage);
                    checkBuilt(at);
                    if (sub < count - 1) {
                        // Through the door (spawn point 1) into the next sub-level, once this one is clear.
                        Emulator.onEventThread(() -> {
                            // Both flags are set in the same event-thread task as selectTarget, so
                            // the game never sees the door taken before the level is clear.
                            LevelScene.enemyKilled[LevelScene.currentLevel][0] = true;
                            LevelScene.levelCleared[stage][LevelScene.currentLevel] = true;
                            LevelScene.selectTarget((byte) 0);
                        });
                        final int next = sub + 1;
                        // State 9 is accepted as well because stage 16's last sub-level starts the
                        // chase at once.
                        until(() -> LevelScene.currentLevel == next && (LevelScene.state == 2 || LevelScene.state == 9), 5000);
                    }
                }
            }
            // After the loops, the state left is the one from stage 16's last sub-level.
            assertEquals("stage 16's last sub-level, entered at spawn 1, starts the chase", 9, LevelScene.state);
        } finally {
            System.setErr(err);
        }
        assertEquals("nothing was thrown while loading", "", log.toString());
    }

    /** The level data the stage file gave this sub-level. */
    private static void checkData(String at, int sub, int stage) {
        assertEquals(at + ": spawn points", 2, LevelScene.spawnCountPerLevel[sub]);
        assertEquals(at + ": waypoint", 1, LevelScene.waypointCountPerLevel[sub]);
        for (int p = 0; p < 2; p++) {
            byte[] to = LevelScene.spawnLinks[sub][p];
            // to[0] is a one-based sub-level number and to[1] is spawn point 1 or 2 in it.
            assertTrue(at + ": spawn point " + (p + 1) + " leads to a sub-level", to[0] >= 1 && to[0] <= LevelScene.levelCount);
            assertTrue(at + ": ... and a spawn point there", to[1] == 1 || to[1] == 2);
        }
        assertEquals(at + ": enemies", 1, LevelScene.enemyCount[sub]);
        // Column 8 of an enemy row holds its spawn point; column 7 of an object row holds its
        // flag.
        assertEquals(at + ": the enemy stands at spawn point 2", 2f, LevelScene.enemyData[sub][0][8], 0f);
        assertEquals(at + ": stash", 1f, LevelScene.objectData[sub][0][7], 0f);
        assertEquals(at + ": trader", 2f, LevelScene.objectData[sub][1][7], 0f);
        float speaker = LevelScene.objectData[sub][2][7];
        assertTrue(at + ": speaker", speaker >= 4 && speaker <= 21);
        assertTrue(at + ": tokens", LevelScene.tokenCount[sub] > 0);
        // A levelLinks entry of -1 means no link, and only stage 1 may have one.
        assertEquals(at + ": shooter only on stage 1", stage == 1, LevelScene.levelLinks[sub] != -1);
    }

    /** The built sub-level: camera, ambient light, objects and the enemy with the ids the code finds in pers.m3g. */
    private static void checkBuilt(String at) throws Exception {
        assertNotNull(at + ": camera", LevelScene.camera);
        java.lang.reflect.Field light = LevelScene.class.getDeclaredField("ambientLight");
        light.setAccessible(true);
        assertNotNull(at + ": ambient light", light.get(null));
        for (int i = 0; i < 3; i++) {
            assertNotNull(at + ": object " + i, LevelScene.meshC[i]);
        }
        // The enemy model must contain each of these six node ids.
        for (int id : new int[] {1, 12, 22, 30, 31, 50}) {
            assertNotNull(at + ": enemy part " + id, LevelScene.enemyGroups[0].find(id));
        }
        for (float yaw : LevelScene.objectAimX) {
            assertFalse(at + ": aim angles are numbers", Float.isNaN(yaw));
        }
    }

    private static void until(BooleanSupplier c, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            // The deadline is checked only while the condition is still false, so a condition that
            // already holds never times out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Emulator.frames(1);
        }
    }

    /** How many pixels of the last frame have the colour rgb. */
    private static int pixels(int rgb) {
        int n = 0;
        for (int p : screen()) {
            // The alpha byte is masked off, so only the RGB part is compared.
            n += (p & 0xFFFFFF) == rgb ? 1 : 0;
        }
        return n;
    }

    /** The last screen row with intro text on it, in the text box (x 56..170, y 45..174). */
    private static int textBottom() {
        int[] s = screen();
        for (int i = s.length - 1; i >= 0; i--) {
            // Pixel i sits at row i / 208 and column i % 208. Scanning from the end finds the
            // lowest matching row first, limited to columns 56..170 and rows above 180.
            if ((s[i] & 0xFFFFFF) == 0xF0DCAA && i / 208 < 180 && i % 208 >= 56 && i % 208 < 171) {
                return i / 208;
            }
        }
        return -1;
    }

    private static int[] screen() {
        int[][] data = new int[1][];
        // The image is read on the event thread so it is not copied in the middle of a paint; the
        // one-slot array carries the result out of the lambda.
        Emulator.onEventThread(() -> data[0] = ((BufferedImage) ((J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent()
            .getDisplayImage()).getImage()).getRGB(0, 0, 208, 208, null, 0, 208));
        return data[0];
    }
}
