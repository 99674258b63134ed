import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scrollable text page with a scrollbar; textSegment 31 switches it to a fixed list of eight
 * item names instead.
 */
public final class ItemList extends Scene {

    public short textSegment;
    private static final short[] itemIds = {392, 393, 379, 380, 381, 382, 383, 384};
    public int scrollOffset;
    public int lineCount;
    public Vector lines;


    public ItemList() {
        super.frames = new short[][]{{0, 24, 25, 17}, {0, 0, 0, 0}, {0, 1, 1, 1}, {0, 30, 31, 35}};
        this.scrollOffset = contentY;
        this.lineCount = 0;
        this.lines = new Vector();
    }

    public final void tick() {
        // Built in tick, not the constructor, because the Config scenes it refers to do not exist
        // yet when this scene is created.
        super.subScenes = new Screen[]{Config.titleScreen, Config.resultScreen, Config.resultScreen, Config.resultScreen};
    }

    public final boolean onCommand(byte command) {
        super.onCommand(command);
        // frames row 3 maps the command to the text segment to show, e.g. command 1 shows segment
        // 24.
        this.textSegment = super.frames[3][command];
        super.backgroundFrame = 43;
        this.lineCount = 0;
        // Each opening starts at the top of the text.
        this.scrollOffset = contentY;
        return true;
    }

    private static void drawItemNames() {
        for (byte i = 0; i < 8; i++) {
            int x = CarouselMenu.width / 2 - BitmapFont.getWidthOfSegment(1, itemIds[i]) / 2;

            BitmapFont.drawString(1, itemIds[i], x, contentY + Config.rowHeight * i, 0);
        }
    }

    public final void render(Graphics g) {
        clipX = 0;
        clipY = 0;
        clipWidth = CarouselMenu.width;
        clipHeight = CarouselMenu.height;
        super.render(g);
        
        if (this.textSegment == 31) {
        	drawItemNames();
        	return;
        }
        
        // Lines are split again on every render; lineCount is the line count that scrolling and
        // the scrollbar use.
        this.lines = BitmapFont.splitLines(this.textSegment, contentWidth + 15, 1);
        this.lineCount = 0;
        g.setClip(contentX, contentY, contentWidth + 15, contentHeight);
        g.setColor(8421504);
        this.lineCount = this.lines.size();

        BitmapFont.drawLines(this.textSegment, contentX + 5, this.scrollOffset, 0, 1, GameCanvas.graphics, 0, -1, this.lines);

        g.setClip(0, 0, CarouselMenu.width, CarouselMenu.height);
        this.drawScrollbar();
    }

    private void drawScrollbar() {
        // range is the scrollable distance in pixels, the text height plus one line minus the
        // visible height. It is zero or negative when the text fits.
        int range = (this.lineCount + 1) * BitmapFont.getLineHeight(1) - contentHeight;
        int offset = ArrayUtil.abs(this.scrollOffset - contentY);
        int barX = contentX + contentWidth + 10;
        int barY = Display2.elemRect(43, 4, 0)[1] + 5;

        GameCanvas.graphics.setColor(8421504);
        GameCanvas.graphics.drawRect(barX, barY, 5, 148);
        // A text that fits has nothing to scroll, so the track has no thumb.
        if (range <= 0) {
            return;
        }
        // Thumb height is one line's share of a 148-pixel track.
        int thumbHeight = 148 * BitmapFont.getLineHeight(1) / range;
        int thumbX = barX;
        int thumbY = barY + (148 - thumbHeight) * offset / range;
        // Near the end of the range, the leftover gap is added so the thumb reaches the bottom.
        if (ArrayUtil.abs(range - offset) < BitmapFont.getLineHeight(1)) {
            thumbY += range - offset;
        }
        GameCanvas.graphics.fillRect(thumbX, thumbY, 5, thumbHeight);
    }

    public final void onKey(int key) {
        switch (key) {
            case 1:
                // Scrolling up stops once the first line is back at contentY.
                if (this.scrollOffset < contentY) {
                    this.scrollOffset += BitmapFont.getLineHeight(1);
                }
                Main.instance.repaint();
                return;
            case 3:
                Main.instance.setScene(this.subScenes[this.index], (byte) 1);
                break;
            case 6:
                // Scrolling down continues only while the last line is still below the visible
                // area.
                if (this.scrollOffset + this.lineCount * BitmapFont.getLineHeight(1) > contentY + contentHeight) {
                    this.scrollOffset -= BitmapFont.getLineHeight(1);
                }
                Main.instance.repaint();
                return;
            default:
                break;
        }
    }
}
