/*
 * Base screen that draws a background frame and three text labels chosen by an index. onCommand
 * takes the title, left-label and right-label ids from rows 0, 1 and 2 of frames at that column,
 * so subclasses must fill frames before it runs. The layout rectangle is static and shared by
 * every Scene.
 */
import javax.microedition.lcdui.Graphics;

public class Scene implements Screen {
	public byte backgroundFrame;
	public short[][] frames;
	public Screen[] children;
	public byte[] childCommands;
	public Screen[] subScenes;
	public byte[] indices;
	public short titleText;
	public short leftLabelText;
	public short rightLabelText;
	public byte index;
	public static int contentX;
	public static int contentY;
	public static int contentWidth;
	public static int contentHeight;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	
	public Scene() {
		// Every construction resets the same static layout values.
		Scene.initLayout();
	}

	public boolean onCommand(final byte index) {
		this.titleText = this.frames[0][index];
        this.leftLabelText = this.frames[1][index];
        this.rightLabelText = this.frames[2][index];
        this.index = index;
        return true;
	}
	
	public void tick() {
	}
	
	public void render(final Graphics g) {
		// The clip comes from the static clip fields, which subclasses may set before calling
		// this.
		g.setClip(Scene.clipX, Scene.clipY, Scene.clipWidth, Scene.clipHeight);
        g.setColor(0);
        g.fillRect(0, 0, CarouselMenu.width, CarouselMenu.height);
        Display2.drawFrame(g, this.backgroundFrame, 0, 0);
        // Only SaveMenu and MainMenu get this extra part drawn over the background.
        if (this instanceof SaveMenu || this instanceof MainMenu) {
            Display2.drawPart(g, 22, 2, 187, 20);
        }
        g.setColor(15637809);
        BitmapFont.drawString(0, this.titleText, Config.titleX, Config.titleY, 9);
        BitmapFont.drawString(0, this.leftLabelText, Config.leftLabelX, Config.leftLabelY, 5);
        BitmapFont.drawString(0, this.rightLabelText, Config.rightLabelX, Config.rightLabelY, 5);
        
	}
	
	public void onKey(final int key) {
	}
	
	private static void initLayout() {
		Scene.contentX = 53;
		Scene.contentY = 45;
		Scene.contentWidth = 105;
		Scene.contentHeight = 125;
	}
}
