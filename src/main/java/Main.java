/*
 * MIDlet entry point that builds the canvas, audio thread and first scenes, and switches between
 * scenes. The constructor shows the board through setScene. initScenes later builds the remaining
 * scenes, stores them in Config and ticks each one. setScene records the requested scene and
 * argument, then switches the canvas only if that scene's onCommand accepts. startApp and pauseApp
 * mirror the canvas's show and hide handling through the shared hidden and paused flags.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {
    public Screen carouselMenu;
    private GameCanvas canvas;
    public static Main instance;
    public static Display display;
    public Screen pauseScene;
    public Screen board;
    public Screen splashScene;
    public byte selectedSlot = -1;
    public Screen screenManager;
    public byte slotCount;
    private Screen menuScene;
    private Screen mainMenu;
    public static boolean exiting;
    private Screen saveMenu;
    private Screen listScene;
    public static Screen pendingScene;
    public static byte pendingArg;
    private Screen introScene;

    public Main() {
        HelpScene.loadSection("players");
        instance = this;
        // getDisplay needs the MIDlet, so instance must be assigned first.
        Main.display = Display.getDisplay(Main.instance);
        this.canvas = new GameCanvas();
        Audio.instance = new Audio();
        Audio.startThread();
        // Each chained assignment stores the same object in Config and in this class's field.
        this.board = (Config.board = new Board(Display2.images[0]));
        this.saveMenu = (Config.saveMenu = new SaveMenu());
        this.mainMenu = (Config.settingsMenu = new MainMenu());
        this.splashScene = new SplashScene();

        Main.display.setCurrent(this.canvas);
        setScene(this.board, (byte) 0);
        
        this.repaint();
    }
    
    /**
     * The Config fields are set before any tick, because ItemList.tick copies Config.titleScreen
     * and Config.resultScreen into its sub-scene table.
     */
    public final void initScenes() {
    	this.introScene = (Config.introScene = new IntroScene());
    	this.pauseScene = new PauseScene();
    	this.listScene = (Config.itemList = new ItemList());
    	this.menuScene = (Config.menuScreen = new MenuScreen());
    	this.screenManager = (Config.screenManager = new ScreenManager());
    	this.carouselMenu = (Config.resultScreen = new CarouselMenu());
        // Must follow the CarouselMenu assignment, or titleScreen would stay null.
        Config.titleScreen = Config.resultScreen;

        // Every scene built above and in the constructor is ticked once, except the splash scene
        // and the save menu.
        this.board.tick();
        this.introScene.tick();
        this.pauseScene.tick();
        this.listScene.tick();
        this.menuScene.tick();
        this.mainMenu.tick();
        this.screenManager.tick();
        this.carouselMenu.tick();
    }

    public final void startApp() {
        // Acts only after a pause. On the first start paused is false, so nothing happens here.
        if (GameCanvas.paused) {
        	GameCanvas.hidden = false;
        	GameCanvas.paused = false;
            LevelScene.paused = false;
            System.gc();
            Main.instance.repaint();
        }
    }

    public final void pauseApp() {
        if (!GameCanvas.hidden) {
        	GameCanvas.paused = true;
            LevelScene.paused = true;
            // Audio is stopped whether or not sound is on, unlike hideNotify.
            Audio.stopTrack();
            GameCanvas.hidden = true;
            Keys.clear();
            System.gc();
        }
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Display2.release();
        Main.exiting = true;
        this.notifyDestroyed();
    }

    public final void setScene(Screen scene, byte arg) {
        Main.pendingScene = scene;
        Main.pendingArg = arg;
        // A false result keeps the current scene, but pendingScene and pendingArg are already
        // overwritten, so reloadScene retries the refused scene.
        if (!scene.onCommand(arg)) {
            return;
        }
        this.canvas.scene = scene;
        this.canvas.repaint();
        System.gc();
    }
    
    public final void reloadScene() {
    	this.setScene(pendingScene, pendingArg);
    }
    
    public final void restoreScene() {
    	// Swaps in the splash scene without calling onCommand or repainting.
    	this.canvas.scene = splashScene;
    }
    
    public final void showScene(Screen scene, byte arg) {
    	// Unlike setScene, the onCommand result is ignored and nothing is recorded for
    	// reloadScene.
    	scene.onCommand(arg);
        this.canvas.scene = scene;
        this.canvas.repaint();
        System.gc();
    }

    public final void saveSlot(byte[] data, byte length) {
        // Only the first length bytes are kept, in a new array that the caller's buffer cannot
        // alter.
        final byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        ((SaveMenu) this.saveMenu).store(copy);
    }

    public final byte[][] getSaveSlots() {
        // Returns the save menu's own array, so changes through it affect the stored slots.
        return ((SaveMenu) this.saveMenu).saves;
    }

    public final void repaint() {
        this.canvas.repaint();
    }
}
