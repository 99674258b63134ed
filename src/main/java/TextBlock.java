import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text panel with a heading, a list of label and value lines, and a body that scrolls slowly
 * when it overflows.
 */
public final class TextBlock
implements Screen {
    public int boundsX;
    public int boundsY;
    public int offsetX;
    public int right;
    public int areaX;
    public int areaWidth;
    public int areaY;
    public int areaHeight;
    public int scrollY;
    public int lineIndex;
    public int lineY;
    public int lineHeight;
    public int lineCount;
    public byte[] lineFlags;
    public int lineCursor;
    private static int elapsedTicks;
    private static int startTime;
    /** Elapsed time, since startTime, of the last scroll step. */
    public static int lastScroll;
    public byte[][] textLines;
    public byte[][] lineStyles;
    public static Vector wrappedLines = new Vector();

    public final void tick() {
        this.lineCount = -1;
        this.lineFlags = null;
        this.lineCursor = -1;
    }

    public static void resetTimer() {
        elapsedTicks = 0;
        startTime = (int)System.currentTimeMillis();
        TextBlock.lastScroll = 0;
    }

    public final void render(Graphics graphics) {
        int n = 0;
        // The heading is drawn first; the text area starts below it.
        this.areaY = this.offsetX + this.measureText(0, this.lineCount);
        this.areaHeight = this.right - this.areaY;
        int n2 = this.layoutLines(this.lineFlags);
        this.lineY = this.drawWrapped(1, this.lineCursor, n2, true)[0];
        // Scrolling starts after 3000 ms and then moves a quarter line every 200 ms; e.g.
        // lineHeight 12 moves 3 pixels per step.
        if (this.lineY >= this.areaHeight && (n = (int)(System.currentTimeMillis() - (long)startTime)) >= 3000) {
            if (n - TextBlock.lastScroll >= 200) {
                TextBlock.lastScroll = n;
                elapsedTicks += this.lineHeight/4;
                // When the body's end rises above half the area, the timer restarts and the text
                // goes back to the top.
                if (n2 - elapsedTicks + this.lineY < n2 + this.areaHeight/2) {
                    TextBlock.resetTimer();
                }
            }
        }
        Main.instance.repaint2();
    }

    public final void onKey(int n) {
    }

    public final boolean onCommand(byte by) {
        return true;
    }

    public final void setOffset(int n, int n2, int n3) {
        this.boundsX = n;
        this.boundsY = n2;
        this.offsetX = n3;
    }

    public final void setBounds(int n, int n2, int n3, int n4) {
        this.areaX = n;
        this.areaY = n2;
        this.areaWidth = n3;
        this.areaHeight = n4;
        this.right = n4 + n2;
    }

    private int layoutLines(byte[] byArray) {
        if (byArray == null) {
            return 0;
        }
        int n = 0;
        int n2 = BitmapFont.getOffsetX(1) + 0;
        int n3 = 0;
        for (int i = 0; i < byArray.length; ++i) {
            int n4;
            // Lines with value -1 are hidden.
            if (byArray[i] == -1) continue;
            int[] nArray = this.drawText(1, this.textLines[i], n3, true);
            n = n3 + nArray[0];
            byte[] byArray2 = BitmapFont.concat(BitmapFont.toDecimalBytes(byArray[i]), this.lineStyles[i]);
            int n5 = BitmapFont.textWidth(1, byArray2, 0, byArray2.length);
            // If the value does not fit beside the label's last line, it goes on a new line.
            if (this.areaWidth - nArray[1] <= n5) {
                n += n2;
            }
            this.drawText(1, byArray2, n, false);
            n3 = n4 = n + n2;
        }
        return n3 + n2;
    }

    private int[] drawText(int n, byte[] byArray, int n2, boolean bl) {
        if (byArray == null) {
            return new int[]{0, 0};
        }
        this.lineHeight = 0 + BitmapFont.getOffsetX(n);
        GameCanvas.graphics.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
        int n3 = 0;
        int n4 = 0;
        this.lineIndex = 0;
        byte by = BitmapFont.getByte(63, 0);
        int[] nArray = new int[2];
        do {
            n4 = BitmapFont.fitCharCount(n, byArray, n3, this.areaWidth);
            // Breaks at the last separator byte before the fit limit, unless none lies after the
            // segment start.
            if (byArray[n4] != by && n4 < byArray.length - 1) {
                int n5 = BitmapFont.lastIndexOfByte(byArray, by, n4);
                n4 = n5 == -1 || n5 == n3 ? n4 : n5;
            }
            BitmapFont.drawBytes(n, byArray, n3, n4 + 1, bl ? this.areaX : this.areaX + this.areaWidth, this.areaY + n2 + this.lineIndex*this.lineHeight + this.scrollY, bl ? 0 : 10);
            if (n4 == byArray.length - 1) {
                nArray[1] = BitmapFont.textWidth(n, byArray, n3, n4);
            }
            ++this.lineIndex;
            n3 = n4;
        } while (n4 < byArray.length - 1);
        // Returns the total height drawn and the width of the final line.
        nArray[0] = this.lineHeight*this.lineIndex;
        return nArray;
    }

    private int measureText(int n, int n2) {
        if (n2 == -1) {
            return 0;
        }
        byte[] byArray = BitmapFont.getSegmentBytes(n2);
        int n3 = 0;
        int n4 = 0;
        int n6 = 0;
        byte by = BitmapFont.getByte(63, 0);
        do {
            n4 = BitmapFont.fitCharCount(n, byArray, n3, (this.boundsY - this.boundsX));
            if (byArray[n4] != by && n4 < byArray.length - 1) {
                int n5 = BitmapFont.indexOfInSegment(n2, by, n4);
                n4 = n5 == -1 ? n4 : n5;
            }
            BitmapFont.drawBytes(n, byArray, n3, n4 + 1, this.boundsX, this.offsetX + n6*(0 + BitmapFont.getOffsetX(n)), 0);
            ++n6;
            n3 = n4;
        } while (n4 < byArray.length - 1);
        return n6*(0 + BitmapFont.getOffsetX(n));
    }

    private int[] drawWrapped(int n, int n2, int n3, boolean bl) {
        if (n2 == -1) {
            return new int[]{0, 0};
        }
        wrappedLines = BitmapFont.splitLines(n2, this.areaWidth, n);
        this.lineHeight = 0 + BitmapFont.getOffsetX(n);
        GameCanvas.graphics.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
        int[] nArray = new int[2];
        BitmapFont.drawLines(n2, bl ? this.areaX : this.areaX + this.areaWidth, this.areaY + n3 + this.lineIndex*this.lineHeight + this.scrollY - elapsedTicks, 0, n, GameCanvas.graphics, 0, -1, wrappedLines);
        nArray[0] = BitmapFont.getOffsetX(n)*wrappedLines.size();
        return nArray;
    }
}
