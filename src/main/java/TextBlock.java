/*
 * Draws an optional wrapped heading, then rows of label and number pairs, then a wrapped body text
 * that scrolls upward by itself when taller than its area. Callers set the heading range with
 * setOffset, the area with setBounds, and the content fields; tick clears the content so nothing
 * is drawn until it is set again. render recomputes areaY and areaHeight below the heading on
 * every frame, so only bottom from setBounds keeps its value. The scroll offset and its timer are
 * static, shared by all instances, and restarted with resetTimer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextBlock
implements Screen {
    public int headingX1;
    public int headingX2;
    public int headingTop;
    public int bottom;
    public int areaX;
    public int areaWidth;
    public int areaY;
    public int areaHeight;
    public int scrollY;
    public int lineIndex;
    public int lineY;
    public int lineHeight;
    public int headingSegment;
    public byte[] values;
    public int bodySegment;
    /**
     * Pixels the body is moved up; it grows by a quarter line per step and returns to 0 in
     * resetTimer.
     */
    private static int scrollOffset;
    private static int startTime;
    /** Elapsed time, since startTime, of the last scroll step. */
    public static int lastScroll;
    public byte[][] textLines;
    public byte[][] lineStyles;
    public static Vector wrappedLines = new Vector();

    /**
     * -1 and null mark empty content, which drawHeading, layoutLines and drawWrapped treat as zero
     * height.
     */
    public final void tick() {
        this.headingSegment = -1;
        this.values = null;
        this.bodySegment = -1;
    }

    public static void resetTimer() {
        scrollOffset = 0;
        startTime = (int)System.currentTimeMillis();
        TextBlock.lastScroll = 0;
    }

    public final void render(Graphics graphics) {
        int elapsed = 0;
        this.areaY = this.headingTop + this.drawHeading(0, this.headingSegment);
        this.areaHeight = this.bottom - this.areaY;
        int listHeight = this.layoutLines(this.values);
        this.lineY = this.drawWrapped(1, this.bodySegment, listHeight, true)[0];
        // Scrolling starts only when the body is at least as tall as the area and 3000 ms have
        // passed since resetTimer, then steps every 200 ms. It restarts once less than half an
        // area of body remains past the offset, e.g. areaHeight 100, body height 180, line height
        // 12: steps of 3 pixels, reset when scrollOffset reaches 132.
        if (this.lineY >= this.areaHeight && (elapsed = (int)(System.currentTimeMillis() - startTime)) >= 3000) {
            if (elapsed - TextBlock.lastScroll >= 200) {
                TextBlock.lastScroll = elapsed;
                scrollOffset += this.lineHeight/4;
                if (listHeight - scrollOffset + this.lineY < listHeight + this.areaHeight/2) {
                    TextBlock.resetTimer();
                }
            }
        }
        Main.instance.repaint();
    }

    public final void onKey(int key) {
    }

    public final boolean onCommand(byte command) {
        return true;
    }

    public final void setOffset(int x1, int x2, int top) {
        this.headingX1 = x1;
        this.headingX2 = x2;
        this.headingTop = top;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.areaX = x;
        this.areaY = y;
        this.areaWidth = width;
        this.areaHeight = height;
        this.bottom = height + y;
    }

    /**
     * Draws each label left-aligned and its number with suffix at the right edge, returning the
     * total height so the body starts below it. Entries of -1 are skipped without taking space,
     * and index i also picks textLines[i] and lineStyles[i]. The number starts after the label's
     * height and drops one more row when it doesn't fit beside the label's last line; e.g. row
     * height 10, one-line label at rowY 0: valueY 10, or 20 if it doesn't fit, and the next rowY
     * is 20 or 30.
     */
    private int layoutLines(byte[] values) {
        if (values == null) {
            return 0;
        }
        int valueY = 0;
        int rowHeight = BitmapFont.getLineHeight(1);
        int rowY = 0;
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == -1) continue;
            int[] labelSize = this.drawText(1, this.textLines[i], rowY, true);
            valueY = rowY + labelSize[0];
            byte[] valueText = BitmapFont.concat(BitmapFont.toDecimalBytes(values[i]), this.lineStyles[i]);
            int valueWidth = BitmapFont.textWidth(1, valueText, 0, valueText.length);
            if (this.areaWidth - labelSize[1] <= valueWidth) {
                valueY += rowHeight;
            }
            this.drawText(1, valueText, valueY, false);
            rowY = valueY + rowHeight;
        }
        // The returned height includes one more row height after the last row.
        return rowY + rowHeight;
    }

    /**
     * Wraps text to areaWidth, breaking back to the last separator byte before the fit point, and
     * returns the total height and the width of the last line. Keeping the fit point when no
     * separator is found or when the separator is at lineStart avoids a next line that starts
     * where this one did.
     */
    private int[] drawText(int font, byte[] text, int top, boolean leftAligned) {
        if (text == null) {
            return new int[]{0, 0};
        }
        this.lineHeight = BitmapFont.getLineHeight(font);
        GameCanvas.graphics.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
        int lineStart = 0;
        int lineEnd = 0;
        this.lineIndex = 0;
        byte separator = BitmapFont.getByte(63, 0);
        int[] size = new int[2];
        do {
            lineEnd = BitmapFont.fitCharCount(font, text, lineStart, this.areaWidth);
            if (text[lineEnd] != separator && lineEnd < text.length - 1) {
                int breakIndex = BitmapFont.lastIndexOfByte(text, separator, lineEnd);
                lineEnd = breakIndex == -1 || breakIndex == lineStart ? lineEnd : breakIndex;
            }
            BitmapFont.drawBytes(font, text, lineStart, lineEnd + 1, leftAligned ? this.areaX : this.areaX + this.areaWidth, this.areaY + top + this.lineIndex*this.lineHeight + this.scrollY, leftAligned ? 0 : 10);
            if (lineEnd == text.length - 1) {
                size[1] = BitmapFont.textWidth(font, text, lineStart, lineEnd);
            }
            ++this.lineIndex;
            // When the break is a separator, the next line begins at that separator.
            lineStart = lineEnd;
        } while (lineEnd < text.length - 1);
        size[0] = this.lineHeight*this.lineIndex;
        return size;
    }

    /**
     * Wraps the heading to the width between headingX1 and headingX2 the same way as drawText, but
     * finds breaks with lastIndexOfInSegment and sets no clip; its height is what render adds to
     * headingTop to get areaY.
     */
    private int drawHeading(int font, int segment) {
        if (segment == -1) {
            return 0;
        }
        byte[] text = BitmapFont.getSegmentBytes(segment);
        int lineStart = 0;
        int lineEnd = 0;
        int row = 0;
        byte separator = BitmapFont.getByte(63, 0);
        do {
            lineEnd = BitmapFont.fitCharCount(font, text, lineStart, (this.headingX2 - this.headingX1));
            if (text[lineEnd] != separator && lineEnd < text.length - 1) {
                int breakIndex = BitmapFont.lastIndexOfInSegment(segment, separator, lineEnd);
                lineEnd = breakIndex == -1 ? lineEnd : breakIndex;
            }
            BitmapFont.drawBytes(font, text, lineStart, lineEnd + 1, this.headingX1, this.headingTop + row*BitmapFont.getLineHeight(font), 0);
            ++row;
            lineStart = lineEnd;
        } while (lineEnd < text.length - 1);
        return row*BitmapFont.getLineHeight(font);
    }

    /**
     * Wraps with splitLines instead of a manual loop, and subtracts the shared scrollOffset from
     * y, which is what moves the body during auto-scroll.
     */
    private int[] drawWrapped(int font, int segment, int top, boolean leftAligned) {
        if (segment == -1) {
            return new int[]{0, 0};
        }
        wrappedLines = BitmapFont.splitLines(segment, this.areaWidth, font);
        this.lineHeight = BitmapFont.getLineHeight(font);
        GameCanvas.graphics.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
        int[] size = new int[2];
        BitmapFont.drawLines(segment, leftAligned ? this.areaX : this.areaX + this.areaWidth, this.areaY + top + this.lineIndex*this.lineHeight + this.scrollY - scrollOffset, 0, font, GameCanvas.graphics, 0, -1, wrappedLines);
        // The height is the number of wrapped lines times the line height; render compares it with
        // areaHeight to decide whether to scroll.
        size[0] = BitmapFont.getLineHeight(font)*wrappedLines.size();
        return size;
    }
}
