/*
 * Full-screen canvas that holds the current Screen, passes paint to its render, and passes key
 * presses to its onKey. SplashScene presses go only into the Keys table. CarouselMenu, PauseScene
 * and HelpScene get raw key codes, and all other scenes get codes from mapSoftKey. hideNotify and
 * showNotify set the shared pause flags that the game loop and Main read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

public final class GameCanvas extends Canvas {
    public Screen scene;
    public static GameCanvas current;
    public static boolean paused;
    public static boolean hidden;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SELECT = -5;
    public static Graphics graphics;

    public GameCanvas() {
        super.setFullScreenMode(true);
        GameCanvas.current = this;
        // The Graphics3D singleton and audio players are prepared once here, when the canvas is
        // built.
        LevelScene.graphics3D = Graphics3D.getInstance();
        Audio.loadPlayers();
    }

    public final void keyPressed(final int key) {
        if (this.scene instanceof SplashScene) {
            Keys.setKey(key, true);
            return;
        }
        if (!(this.scene instanceof CarouselMenu) && !(this.scene instanceof PauseScene) && !(this.scene instanceof HelpScene)) {
            this.scene.onKey(mapSoftKey(key));
        }
        else {
            this.scene.onKey(key);
        }
    }

    public final void keyReleased(final int key) {
        if (this.scene instanceof SplashScene) {
            mapSoftKey(key);
        }
        Keys.setKey(key, false);
    }

    public final void paint(final Graphics g) {
    	// Kept in statics so code drawing outside render uses the Graphics of the current paint.
    	GameCanvas.graphics = g;
    	GameHud.graphics = g;
        this.scene.render(g);
        Thread.yield();
    }

    /**
     * Soft keys map to fixed codes: right -7 gives 3, left -6 gives 4 and select -5 gives 8. Any
     * other key becomes its game action.
     */
    public final int mapSoftKey(final int key) {
        switch (key) {
            case KEY_SOFT_RIGHT:
                return 3;
            case KEY_SOFT_LEFT:
                return 4;
            case KEY_SELECT:
                return 8;
            default:
                return super.getGameAction(key);
        }
    }

    /**
     * Unlike mapSoftKey, the select key is not remapped here and goes to the platform mapping.
     */
    public final int getGameAction(final int key) {
        if (key == KEY_SOFT_RIGHT || key == KEY_SOFT_LEFT) {
            if (key == KEY_SOFT_RIGHT) {
                return 3;
            }
            return 4;
        }
        return super.getGameAction(key);
    }

    public final void hideNotify() {
        // The hidden guard makes repeated hide events do the work once; pauseApp uses the same
        // guard.
        if (!GameCanvas.hidden) {
            GameCanvas.paused = true;
            LevelScene.paused = true;
            if (Audio.soundOn) {
                Audio.stopTrack();
            }
            GameCanvas.hidden = true;
            Keys.clear();
            System.gc();
            super.hideNotify();
        }
    }

    public final void showNotify() {
    	GameCanvas.hidden = false;
        LevelScene.paused = false;
        GameCanvas.paused = false;
        System.gc();
        super.showNotify();
        Main.instance.repaint();
    }
}
