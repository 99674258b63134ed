import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet as a player starts it, and the geometry the level code rests on. */
public class StartTest {
    @Test
    public void startShowsTheSplashThenTheSoundPrompt() {
        Emulator.start();
        assertTrue(Main.pendingScene instanceof Board || GameCanvas.current.scene instanceof IntroScene);
        Emulator.frames(2);
        assertSame(Config.boardView, GameCanvas.current.scene);
        assertEquals(4, ((Scene) GameCanvas.current.scene).index);
        assertNull("the splash is dropped after loading", Display2.images[0]);
        assertNotNull(Display2.images[2]);
    }

    @Test
    public void anglesAreInDegreesAndClamped() {
        assertEquals(0.0, ArrayUtil.arcCos(1.0), 1e-6);
        assertEquals(90.0, ArrayUtil.arcCos(0.0), 1e-6);
        assertEquals(60.0, ArrayUtil.arcCos(0.5), 1e-6);
        assertEquals(180.0, ArrayUtil.arcCos(-1.0), 1e-6);
        assertEquals("rounding past -1 still gives a straight angle", 180.0, ArrayUtil.arcCos(-1.0000001), 1e-6);
        assertEquals(5.0f, ArrayUtil.distance2d(0, 0, 3, 4), 1e-6f);
    }
}
