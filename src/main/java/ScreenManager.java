/*
 * Holds eight screens and forwards drawing and keys to whichever one the last command selected.
 * onCommand uses the command byte both as the index into screens and as the command passed on, so
 * it must run before render or onKey, which use currentScreen directly. tick is passed to every
 * screen, not only the current one. The constructor also builds two scroll lists and a text block
 * from layout 48 element positions and font segments, kept as public fields.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenManager
implements Screen {
    public Screen currentScreen;
    public Screen[] screens;
    public ScrollMenu inventoryList;
    public ScrollMenu otherList;
    public TextBlock textBlock;

    /**
     * Each list takes its box from element corners of layout 48, with width as right minus left
     * and height as bottom minus top; the first list starts 2 pixels lower. The text block's
     * labels come from segments 68 to 75, and its suffixes, which TextBlock.layoutLines appends
     * after each number, come from segments 76 and 63 plus one byte of font glyph data for the
     * third row.
     */
    private void buildLayout() {
        int titleLeft = Display2.elemX(48, 14);
        int titleTop = Display2.elemY(48, 14);
        int titleRight = Display2.elemX(48, 1);
        int titleBottom = Display2.elemY(48, 15);
        this.inventoryList = new ScrollMenu(titleLeft, titleTop + 2, titleRight - titleLeft, titleBottom - titleTop);
        int bodyLeft = Display2.elemX(48, 0);
        int bodyTop = Display2.elemY(48, 0);
        int bodyRight = Display2.elemX(48, 1);
        int bodyBottom = Display2.elemY(48, 1);
        this.otherList = new ScrollMenu(bodyLeft, bodyTop, bodyRight - bodyLeft, bodyBottom - bodyTop);
        this.textBlock = new TextBlock();
        this.textBlock.textLines = new byte[][]{BitmapFont.getSegmentBytes(68), BitmapFont.getSegmentBytes(69), BitmapFont.getSegmentBytes(70), BitmapFont.getSegmentBytes(71), BitmapFont.getSegmentBytes(72), BitmapFont.getSegmentBytes(73), BitmapFont.getSegmentBytes(74), BitmapFont.getSegmentBytes(75)};
        short glyphOffset = BitmapFont.glyphOffsets[60];
        byte[] singleGlyph = new byte[]{BitmapFont.glyphData[glyphOffset + 18]};
        this.textBlock.lineStyles = new byte[][]{BitmapFont.getSegmentBytes(76), BitmapFont.getSegmentBytes(76), singleGlyph, BitmapFont.getSegmentBytes(76), BitmapFont.getSegmentBytes(76), BitmapFont.getSegmentBytes(76), BitmapFont.getSegmentBytes(63), BitmapFont.getSegmentBytes(63)};
    }

    public ScreenManager() {
        this.screens = new Screen[]{new EmptyScene(this), new EmptyScene(this), new EmptyScene(this), new ActionPage(this), new EmptyScene(this), new ListPage(this), new GameView(this), new InfoPage(this)};
        this.buildLayout();
    }

    public final void tick() {
        int i = 0;
        while (i < this.screens.length) {
            this.screens[i].tick();
            ++i;
        }
    }

    public final void render(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, CarouselMenu.width, CarouselMenu.height);
        this.currentScreen.render(graphics);
    }

    public final void onKey(int key) {
        this.currentScreen.onKey(key);
    }

    public final boolean onCommand(byte command) {
        this.currentScreen = this.screens[command];
        this.currentScreen.onCommand(command);
        return true;
    }
}
