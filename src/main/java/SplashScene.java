/*
 * Screen that runs the game loop from its own render. Each paint updates game data, updates and
 * renders the level in selected states, and draws the HUD, then at once requests another repaint.
 * advance clears the level, loads display assets and opens the result screen. The constructor sets
 * loaded to 8 and loads the "timers" help section.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class SplashScene implements Screen {
	public byte loaded;
	
	static {
		new ArithmeticException();
	}
	
	public SplashScene() {
        new Random();
        new KeyRepeater(true, 10L);
        new KeyRepeater(true, false, 100L);
        new KeyRepeater(false, 100L);
        this.loaded = 8;

        HelpScene.loadSection("timers");
    }

    public final void tick() {
    }

    public static void advance() {
        LevelScene.clearScene();
        Display2.loadAssets();

        Main.instance.setScene(Config.resultScreen, (byte) 1);
        Main.instance.repaint();
    }

    public final void render(Graphics g) {
        draw();
        // Requesting a repaint from inside render schedules the next frame, which keeps the loop
        // running.
        Main.instance.repaint();
    }

    public final void onKey(int key) {
    }

    public final boolean onCommand(byte command) {
        return true;
    }

    private static void draw() {
        try {
        	if (GameCanvas.paused) {
                // While paused, nothing is updated or drawn.
                return;
            }
        	
        	GameData.update();
            // The level is updated and rendered only in these seven states; in others only the HUD
            // is drawn.
            if (LevelScene.state == 2 || LevelScene.state == 1 || LevelScene.state == 0 || LevelScene.state == -2 || LevelScene.state == 13 || LevelScene.state == 11 || LevelScene.state == 4) {
                LevelScene.update();
                LevelScene.render(GameCanvas.graphics);
            }
            GameHud.render();
        } catch (Exception e) {
        	e.printStackTrace();
            return;
        }
    }
}
