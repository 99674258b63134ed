import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet as a player starts it: splash, loading, then the sound prompt. */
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
}
