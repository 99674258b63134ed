import javax.microedition.lcdui.Graphics;

/**
 * Holds all sub-screens and forwards every call to the one picked by the last command.
 */
public final class ScreenManager
implements Screen {
    public Screen currentScreen;
    public Screen[] screens;
    public ScrollMenu titleRect;
    public ScrollMenu bodyRect;
    public TextBlock textBlock;

    private void buildLayout() {
        int n = Display2.elemX(48, 14);
        int n2 = Display2.elemY(48, 14);
        int n3 = Display2.elemX(48, 1);
        int n4 = Display2.elemY(48, 15);
        this.titleRect = new ScrollMenu(n, n2 + 2, n3 - n, n4 - n2);
        int n5 = Display2.elemX(48, 0);
        int n6 = Display2.elemY(48, 0);
        int n7 = Display2.elemX(48, 1);
        int n8 = Display2.elemY(48, 1);
        this.bodyRect = new ScrollMenu(n5, n6, n7 - n5, n8 - n6);
        this.textBlock = new TextBlock();
        this.textBlock.textLines = new byte[][]{BitmapFont.getSegmentBytes(68), BitmapFont.getSegmentBytes(69), BitmapFont.getSegmentBytes(70), BitmapFont.getSegmentBytes(71), BitmapFont.getSegmentBytes(72), BitmapFont.getSegmentBytes(73), BitmapFont.getSegmentBytes(74), BitmapFont.getSegmentBytes(75)};
        short s = BitmapFont.glyphOffsets[60];
        byte[] byArray = new byte[]{BitmapFont.glyphData[s + 18]};
        // The entries line up one to one with textLines; entry 2 is a single glyph byte.
        this.textBlock.lineStyles = new byte[][]{BitmapFont.getSegmentBytes(76), BitmapFont.getSegmentBytes(76), byArray, BitmapFont.getSegmentBytes(76), BitmapFont.getSegmentBytes(76), BitmapFont.getSegmentBytes(76), BitmapFont.getSegmentBytes(63), BitmapFont.getSegmentBytes(63)};
    }

    public ScreenManager() {
        // The array index is the command byte that selects each screen in onCommand.
        this.screens = new Screen[]{new EmptyScene(this), new EmptyScene(this), new EmptyScene(this), new ActionPage(this), new EmptyScene(this), new ListPage(this), new GameView(this), new InfoPage(this)};
        this.buildLayout();
    }

    public final void tick() {
        int n = 0;
        while (n < this.screens.length) {
            this.screens[n].tick();
            ++n;
        }
    }

    public final void render(Graphics graphics) {
        graphics.setColor(0);
        // Clears the screen before the current screen draws, since screens may draw only part of
        // it.
        graphics.fillRect(0, 0, CarouselMenu.width, CarouselMenu.height);
        this.currentScreen.render(graphics);
    }

    public final void onKey(int n) {
        this.currentScreen.onKey(n);
    }

    public final boolean onCommand(byte by) {
        // The command byte must be a valid index into screens.
        this.currentScreen = this.screens[by];
        this.currentScreen.onCommand(by);
        return true;
    }
}
