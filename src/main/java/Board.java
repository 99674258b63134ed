/*
 * Drives the loading splash and a transition screen that runs one command's action before
 * switching scenes. onCommand picks a render branch, an action code and a next scene from three
 * parallel tables. render draws that branch and calls advance, which either loads all game data
 * (branch 1) or runs the action and calls setScene (branch 2). nextScenes is only filled by tick,
 * so a nonzero command needs tick to have run first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board implements Screen {

	/**
	 * These tables are indexed by command id and must stay the same length (11). stateKinds picks
	 * the render branch, stateCodes the action and nextArgs the argument for the next scene.
	 */
	public static final byte[] stateKinds;
	public static final byte[] stateCodes = { 0, 3, 6, 4, 7, 5, 5, 9, 10, 11, 12 };

	static {
		stateKinds = new byte[] { 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
	}

	public static Screen[] nextScenes;
	public static final byte[] nextArgs;

	static {
		nextArgs = new byte[] { 1, 2, 2, 1, 14, 14, 1, 14, 14, 14, 14 };
	}
	private Image image;
	private byte state;
	private byte code;
	private Screen nextScene;
	private byte nextArg;
	private KeyRepeater timer;
	public byte ticks;

	public Board (final Image img) {
		state = 1;
		timer = new KeyRepeater (false, 3000L);
		image = img;
	}

	/**
	 * Id 0 keeps the previous target scene. For example, id 3 gives branch 2, code 4
	 * (saveSettings), Config.resultScreen and argument 1.
	 */
	public final boolean onCommand (final byte id) {
		state = Board.stateKinds[id];
		code = Board.stateCodes[id];
		if (id != 0) {
			nextScene = Board.nextScenes[id];
			nextArg = Board.nextArgs[id];
		}
		return true;
	}

	public final void tick () {

		Board.nextScenes = new Screen[] { Config.titleScreen, Config.menuScreen, Config.menuScreen, Config.resultScreen, Config.titleScreen, Config.resultScreen, Config.settingsMenu, Config.resultScreen, Config.resultScreen, Config.resultScreen, Config.resultScreen };
	}

	public static void gcAndCount () {
		System.gc ();
		GameHud.frameCounter++;
	}

	public final void render (final Graphics g) {

		switch (state) {
		default:
			break;
		// The first frame only draws the splash and repaints so that it is visible; the second
		// frame, with ticks at 2, starts loading.
		case 1:
			g.drawImage (image, 0, 0, 0);
			if (++ticks > 1) {
				advance ();
				break;
			}
			Main.instance.repaint ();
			break;

		case 2:
			g.setColor (0);
			g.fillRect (0, 0, CarouselMenu.width, CarouselMenu.height);
			// Draws string 41 of font 0 near the centre before the blocking action runs in
			// advance.
			BitmapFont.drawString (0, 41, CarouselMenu.width / 2 - 20, CarouselMenu.height / 2 - BitmapFont.getLineHeight (0) / 2, 0);
			advance ();
			Main.instance.repaint ();
			break;
		}
	}

	private void advance () {
		switch (state) {

		default:
			break;

		case 1:
			loadGame ();
			Display2.images[0] = null;
			System.gc ();
			// A musicState of 1 goes to the intro scene with argument 4; any other value goes
			// straight to resultScreen with argument 1.
			if (Audio.musicState == 1) {
				Main.instance.setScene (Config.introScene, (byte) 4);
			} else {
				Main.instance.setScene (Config.resultScreen, (byte) 1);
			}
			break;

		case 2:
			runAction ();
			Main.instance.setScene (nextScene, nextArg);
			break;
		}
	}

	private void runAction () {
		switch (code) {
		default:
			break;

		case 4:
			Display2.saveSettings ();
			break;

		case 5:
			Display2.saveProgress ();
			break;

		case 8:
			Display2.showHelp ();
			break;

		case 11:
			LevelScene.setState ((short) -2);
			LevelScene.reset ();
			break;

		case 12:
			Display2.resetProgress ();
			GameHud.loadButtonPositions ();
			GameData.reset ();
			break;
		}
		Display2.loadState = 0;
	}

	public final void onKey (final int key) {

	}

	/**
	 * Reads fonts 0 and 1, the font tables and the level data from one stream in that order. An
	 * exception is printed, and loading still goes on with the digit glyphs, scenes, saves and
	 * assets.
	 */
	private void loadGame () {
		Display2.loadState = 1;
		if (Display2.loadState == 1) {
			try {
				BitmapFont.readFont (Display2.dataStream, 0);
				BitmapFont.readFont (Display2.dataStream, 1);
				BitmapFont.readTables (Display2.dataStream);
				Display2.readLevelData (Display2.dataStream);
				Config.glyphHeight = BitmapFont.getLineHeight (1);
				Config.glyphWidth = BitmapFont.charWidth (1, 10);
			} catch (Exception ex) {
				ex.printStackTrace ();
			}
			BitmapFont.initDigitGlyphs ();
			Main.instance.initScenes ();
			Display2.loadSaves ();
			Display2.loadAssets ();
		}
		Main.instance.repaint ();
		// Blocks the caller, yielding, until the timer created in the constructor reports 0.
		while (timer.poll () != 0) {
			Thread.yield ();
		}
		image = null;
		Display2.loadPhase = 0;
		Display2.loadState = 8;
	}
}
