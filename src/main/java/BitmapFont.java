import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All font state is static and indexed by font number 0 or 1; segment text lives in one shared
 * byte pool addressed through glyphOffsets.
 */
public final class BitmapFont {

    public static short[] glyphOffsets;
    public static byte[] glyphData;

    /**
     * Per-font glyph metrics, one entry per glyph index, filled by readFont.
     */
    public static final byte[][] sourceX = new byte[2][];
    public static final byte[][] sourceY = new byte[2][];
    public static final byte[][] glyphWidths = new byte[2][];
    public static final byte[] lineHeight = new byte[2];
    public static final byte[] defaultWidth = new byte[2];
    public static final byte[] spacing = new byte[2];
    public static final Image[] sheets = new Image[2];

    /**
     * Shift amounts for anchor selector 0, 1, 2: shifting by 31 leaves 0 for any width below 2^31,
     * 1 halves, 0 keeps the full width.
     */
    private static final int[] shiftTable = { 31, 1, 0 };

    /**
     * Rebuilds a PNG image from the stored chunk bodies: the signature, then
     * IHDR, PLTE, tRNS and IDAT, closed by an empty IEND chunk.
     */
    private static Image readImage(DataInputStream stream) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        // PNG signature.
        out.writeInt(0x89504E47);
        out.writeInt(0x0D0A1A0A);
        copyChunk(stream, out, 0x49484452); // IHDR
        copyChunk(stream, out, 0x504C5445); // PLTE
        copyChunk(stream, out, 0x74524E53); // tRNS
        copyChunk(stream, out, 0x49444154); // IDAT
        // IEND has zero length and no data, so its length, type and fixed CRC are written
        // directly.
        out.writeInt(0);
        out.writeInt(0x49454E44); // IEND
        out.writeInt(0xAE426082);
        // Collects garbage before decoding so the image allocation has the most free heap.
        System.gc();
        return Image.createImage(buffer.toByteArray(), 0, buffer.size());
    }

    /** Loads the shared glyph offset table and the concatenated glyph data. */
    public static final void readTables(DataInputStream s) throws Exception {
        // Segment n spans glyphData[glyphOffsets[n]] up to glyphOffsets[n + 1], so the table holds
        // one more entry than there are segments.
        glyphOffsets = readShorts(s, s.readUnsignedShort());
        glyphData = readByteArray(s, s.readUnsignedShort());
    }

    /** Loads metrics for one font and decodes its sprite sheet (once). */
    public static final void readFont(DataInputStream s, int font) throws Exception {
        // A font that already has a sheet is not reread and its bytes are not consumed, so the
        // caller must not pass the stream for an already loaded font.
        if (sheets[font] == null) {
            int glyphCount = s.readUnsignedByte();
            sourceX[font] = readByteArray(s, glyphCount);
            sourceY[font] = readByteArray(s, glyphCount);
            glyphWidths[font] = readByteArray(s, glyphCount);
            lineHeight[font] = s.readByte();
            defaultWidth[font] = s.readByte();
            spacing[font] = s.readByte();
            sheets[font] = readImage(s);
        }
    }

    /** Draws a whole text segment with the given alignment flags. */
    public static final void drawString(int font, int segment, int x, int y, int flags) {
        drawBytes(font, glyphData, glyphOffsets[segment], glyphOffsets[segment + 1], x, y, flags);
    }

    /**
     * Draws the bytes from {@code start} to {@code end}. Bits 0-1 of
     * {@code flags} select horizontal alignment (1 = centre, 2 = right), the
     * bits above select vertical alignment the same way.
     */
    public static final void drawBytes(int font, byte[] text, int start, int end, int x, int y, int flags) {
        int dx = x, dy = y;
        if ((flags & 3) != 0) {
            dx = x + shiftOffset(flags & 3, measureLine(font, text, start, end));
        }
        // Any bit above bits 0-1 turns on vertical alignment by the line height.
        if (flags > 3) {
            dy = y + shiftOffset(flags >>> 2, getLineHeight(font));
        }
        for (int i = start; i < end; i++) {
            dx += drawGlyph(font, text[i], dx, dy);
        }
    }

    /** Like {@link #drawBytes}, but draws glyph 93 for every byte of -1. */
    public static final void drawBytesReplacing(int font, byte[] text, int start, int end, int x, int y, int flags) {
        int dx = x, dy = y;
        if ((flags & 3) != 0) {
            dx = x + shiftOffset(flags & 3, measureLine(font, text, start, end));
        }
        if (flags > 3) {
            dy = y + shiftOffset(flags >>> 2, getLineHeight(font));
        }
        for (int i = start; i < end; i++) {
            if (text[i] == -1) {
                dx += drawGlyph(font, 93, dx, dy);
            } else {
                dx += drawGlyph(font, text[i], dx, dy);
            }
        }
    }

    /** Formats {@code value} as decimal text and draws it with the same flags. */
    public static final void drawNumber(int font, int value, int x, int y, int flags) {
        // Ten digits hold any non-negative int, for example 2147483647.
        byte[] digits = new byte[10];
        int digitCount = writeDecimal(digits, value);
        drawBytes(font, digits, 0, digitCount, x, y, flags);
    }

    /** Advance width of glyph {@code c} in {@code font}, including spacing. */
    public static final int charWidth(int font, int c) {
        // Bytes -128 to -13 map to glyph indices 116 to 243, while -12 to -1 stay negative and
        // advance by the default width without drawing.
        if (c <= -13) {
            c &= 255;
        }
        return c < 0 ? defaultWidth[font] + spacing[font] : glyphWidths[font][c] + spacing[font];
    }

    /** Total advance width of a byte string. */
    public static final int textWidth(int font, byte[] text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += charWidth(font, text[i]);
        }
        return width;
    }

    /**
     * Index before the first glyph from {@code start} at which the running width
     * reaches {@code maxWidth}; the last index of {@code text} if it runs out.
     */
    public static int fitCharCount(int font, byte[] text, int start, int maxWidth) {
        int width = 0;
        try {
            int i;
            // For glyph widths of 5 with spacing 1 and maxWidth 13, the sum reaches 18 on the
            // third glyph, so start + 1 is returned.
            for (i = start; (width += charWidth(font, text[i])) < maxWidth; i++) {
            }
            return i - 1;
        } catch (Exception e) {
            return text.length - 1;
        }
    }

    public static final int getSegmentLength(int segment) {
        return glyphOffsets[segment + 1] - glyphOffsets[segment];
    }

    public static byte getByte(int segment, int pos) {
        return glyphData[glyphOffsets[segment] + pos];
    }

    /**
     * Scans backwards from fromIndex down to, but not including, the first byte of the segment; a
     * fromIndex at or past the segment end returns -1.
     */
    public static int lastIndexOfInSegment(int segment, byte target, int fromIndex) {
        int base = glyphOffsets[segment];
        if (glyphOffsets[segment + 1] <= base + fromIndex) {
            return -1;
        }
        for (int i = base + fromIndex; i > base; i--) {
            if (target == glyphData[i]) {
                return i - base;
            }
        }
        return -1;
    }

    public static int lastIndexOfByte(byte[] data, byte target, int fromIndex) {
        // Index 0 is never checked, so a match there gives -1.
        for (int i = fromIndex; i > 0; i--) {
            if (target == data[i]) {
                return i;
            }
        }
        return -1;
    }

    public static byte[] getSegmentBytes(int segment) {
        if (segment == -1) {
            return null;
        }
        int start = glyphOffsets[segment];
        int end = glyphOffsets[segment + 1];
        byte[] result = new byte[end - start];
        for (int i = 0; i < result.length; i++) {
            result[i] = glyphData[start + i];
        }
        return result;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = a[i];
        }
        for (int j = a.length; j < result.length; j++) {
            result[j] = b[j - a.length];
        }
        return result;
    }

    /** Renders an int as its decimal digit bytes (no sign handling). */
    public static byte[] toDecimalBytes(int value) {
        byte[] buffer = new byte[10];
        int digitCount = writeDecimal(buffer, value);
        byte[] result = new byte[digitCount];
        System.arraycopy(buffer, 0, result, 0, digitCount);
        return result;
    }

    public static byte[] toSignedDecimalBytes(int value) {
        byte[] buffer = new byte[10];
        int digitCount = writeDecimal(buffer, value);
        // One digit gets a leading 0 and a -1 byte, so 7 gives {0, -1, 7}; more digits put the -1
        // before the last digit, so 123 gives {1, 2, -1, 3}.
        byte[] result = new byte[digitCount == 1 ? digitCount + 2 : digitCount + 1];
        System.arraycopy(buffer, 0, result, 0, digitCount);
        if (digitCount != 1) {
            result[digitCount] = result[digitCount - 1];
            result[digitCount - 1] = -1;
        } else {
            result[digitCount + 1] = result[0];
            result[digitCount] = -1;
            result[digitCount - 1] = 0;
        }
        return result;
    }

    /** Draws an array of packed icons centred/right/left aligned and returns the icon height. */
    public static int drawAligned(short[] icons, int x, int y, int alignment) {
        int sx = x;
        switch (alignment) {
            case 3: {
                int width = 0;
                for (int i = 0; i < icons.length; i++) {
                    width += Display2.partWidth(icons[i]);
                }
                sx = x - width / 2;
                Display2.drawPart(GameCanvas.graphics, icons[0], sx, y, alignment);
                for (int i = 1; i < icons.length; i++) {
                    sx += Display2.partWidth(icons[i - 1]) + 1;
                    Display2.drawPart(GameCanvas.graphics, icons[i], sx, y, alignment);
                }
                break;
            }
            case 6:
                Display2.drawPart(GameCanvas.graphics, icons[0], sx, y, alignment);
                for (int i = 1; i < icons.length; i++) {
                    sx += Display2.partWidth(icons[i - 1]) + 1;
                    Display2.drawPart(GameCanvas.graphics, icons[i], sx, y, alignment);
                }
                break;
            case 10:
                Display2.drawPart(GameCanvas.graphics, icons[icons.length - 1], sx, y, alignment);
                for (int i = icons.length - 2; i >= 0; i--) {
                    sx -= Display2.partWidth(icons[i + 1]) + 1;
                    Display2.drawPart(GameCanvas.graphics, icons[i], sx, y, alignment);
                }
                break;
        }
        // icons must be non-empty; the height of the first icon is returned for every case.
        return Display2.partHeight(icons[0]);
    }

    /** Reads {@code count} 16-bit values. */
    private static short[] readShorts(DataInputStream s, int count) throws Exception {
        short[] result = new short[count];
        for (int i = 0; i < count; i++) {
            result[i] = s.readShort();
        }
        return result;
    }

    /** Reads {@code count} bytes. */
    private static byte[] readByteArray(DataInputStream s, int count) throws Exception {
        byte[] result = new byte[count];
        s.readFully(result);
        return result;
    }

    public static short[] digitsPlain;
    public static short[] digitsSigned;

    /**
     * Copies one PNG chunk (data plus CRC) from the source stream to the rebuilt
     * image stream. A length of -1 means the chunk is absent.
     */
    private static final void copyChunk(DataInputStream in, DataOutputStream out, int type) throws Exception {
        // The length is read as a signed short, so -1 flags a missing chunk and lengths above
        // 32767 are not representable.
        int length = in.readShort();
        if (length == -1) {
            return;
        }
        // Four extra bytes take the chunk CRC, which is copied after the data.
        byte[] data = new byte[length + 4];
        in.readFully(data);
        out.writeInt(length);
        out.writeInt(type);
        out.write(data);
    }

    /** Negative shift of {@code value} for an anchor selector (0 none, 1 half, 2 full). */
    private static int shiftOffset(int anchor, int value) {
        return -(value >>> shiftTable[anchor]);
    }

    /**
     * Writes the decimal representation of {@code value} (digits only, values as
     * raw glyph indices) right-aligned into {@code buffer} and returns the number
     * of digits written.
     */
    private static int writeDecimal(byte[] buffer, int value) {
        // The first pass counts digits so the second can write most significant first; 0 writes
        // one digit.
        int digits = 0;
        int rem = value;
        do {
            digits++;
        } while ((rem /= 10) != 0);
        int pos = digits;
        rem = value;
        do {
            pos--;
            // Negative values give negative remainders, hence digits only for non-negative input.
            buffer[pos] = (byte) (rem % 10);
            rem /= 10;
        } while (pos > 0);
        return digits;
    }

    private static int drawGlyph(int font, int glyphIndex, int x, int y) {
        if (glyphIndex <= -13) {
            glyphIndex &= 255;
        }
        // Negative indices draw nothing but still return an advance.
        if (glyphIndex >= 0) {
            // lineHeight is the source height of every glyph region and anchor 20 is TOP|LEFT.
            GameCanvas.graphics.drawRegion(sheets[font], sourceX[font][glyphIndex], sourceY[font][glyphIndex],
                    glyphWidths[font][glyphIndex], lineHeight[font], 0, x, y, 20);
        }
        return charWidth(font, glyphIndex);
    }

    private static int measureLine(int font, byte[] text, int start, int end) {
        // Removes the trailing spacing after the last glyph so alignment uses the visible width.
        return textWidth(font, text, start, end) - spacing[font];
    }

    public static final int getLineHeight(int font) {
        return lineHeight[font];
    }

    private static int measureRange(int font, byte[] text, int from, int to) {
        int width = 0;
        for (int i = from; i < to; i++) {
            // Adds one pixel per glyph on top of spacing, so widths here exceed textWidth by the
            // glyph count.
            width += charWidth(font, text[i]) + 1;
        }
        return width;
    }

    public static final int getWidthOfSegment(int font, int segment) {
        return measureRange(font, glyphData, glyphOffsets[segment], glyphOffsets[segment + 1]);
    }

    private static int getWidthOfRange(int font, int segment, int from, int to) {
        return measureRange(font, glyphData, from + glyphOffsets[segment], to + glyphOffsets[segment]);
    }

    /** Horizontal anchor from flags: bit0 set = centre, bit3 set = right. */
    private static int alignShiftX(int value, int flags) {
        if ((flags & 1) == 1) {
            return -(value >>> 1);
        } else if ((flags & 8) == 8) {
            return -value;
        }
        return 0;
    }

    /** Vertical anchor from flags: bit1 set = centre, bit5 set = bottom. */
    private static int alignShiftY(int value, int flags) {
        if ((flags & 2) == 2) {
            return -(value >>> 1);
        } else if ((flags & 32) == 32) {
            return -value;
        }
        return 0;
    }

    private static int findIndex(int segment, int target, int fromIndex) {
        int base = glyphOffsets[segment];
        for (int i = base + fromIndex; i < glyphOffsets[segment + 1]; i++) {
            if (glyphData[i] == target) {
                return i - glyphOffsets[segment];
            }
        }
        return -1;
    }

    private static void drawLine(int font, byte[] text, int start, int end, int x, int y, int flags) {
        int dx = x + alignShiftX(measureRange(font, text, start, end), flags);
        int dy = y + alignShiftY(getLineHeight(font), flags);
        for (int i = start; i < end; i++) {
            dx += drawGlyph(font, text[i], dx, dy);
        }
    }

    private static void drawSegment(Graphics g, int font, int segment, int offset, int length, int x, int y, int flags) {
        int start = glyphOffsets[segment] + offset;
        int end = glyphOffsets[segment] + offset + length;
        drawLine(font, glyphData, start, end, x, y, flags);
    }

    private static void drawSegmentLine(int segment, int offset, int length, int x, int y, int flags, int font,
            Graphics g) {
        drawSegment(g, font, segment, offset, length, x, y, flags);
    }

    /**
     * Returns {start, length} pairs relative to the segment; byte -1 marks a newline and -2 a
     * forced break.
     */
    public static Vector splitLines(int segment, int maxWidth, int font) {
        Vector lines = new Vector();
        int lastBreak = 0;
        int pos = 1;
        int nextBreak = 0;
        while (true) {
            int nextNewline = findIndex(segment, -1, pos);
            int nextPageBreak = findIndex(segment, -2, pos);
            int found = getSegmentLength(segment);
            // With no -1 after pos, the -2 alone is the next place to break.
            if (nextPageBreak > 0) {
                found = nextNewline > 0 ? Math.min(nextNewline, nextPageBreak) : nextPageBreak;
            } else if (nextNewline > 0) {
                found = nextNewline;
            }
            if (pos == lastBreak + 1) {
                pos = found;
            }
            // A pending forced break or a range wider than maxWidth closes the current line at
            // pos.
            if (nextBreak != 0 || getWidthOfRange(font, segment, lastBreak, found - 1) > maxWidth) {
                lines.addElement(new int[] { lastBreak, pos - lastBreak });
                lastBreak = pos;
                pos++;
                if (nextBreak != 0) {
                    pos = found + 1;
                }
                nextBreak = 0;
            } else {
                pos = found + 1;
            }
            if (found == getSegmentLength(segment)) {
                if (found - lastBreak > 0) {
                    lines.addElement(new int[] { lastBreak, found - lastBreak });
                }
                return lines;
            }
            // Flags the next pass to break at the page break even when the line fits.
            if (nextPageBreak > 0 && nextPageBreak == found) {
                nextBreak = 1;
            }
        }
    }

    /**
     * Draws pre-split lines (see {@link #splitLines}). {@code lineCount} of -1
     * draws all; bit5 of {@code align} anchors the bottom, bit1 centres
     * vertically.
     */
    public static final void drawLines(int segment, int x, int y, int align, int font,
            Graphics g, int firstLine, int lineCount, Vector lines) {
        if (lineCount == -1) {
            lineCount = lines.size();
        }
        int dx = x;
        int dy = y;
        if ((align & 32) == 32) {
            // Vertical anchoring moves up by the total height of all lines, not only those drawn.
            dy -= lines.size() * getLineHeight(font);
        } else if ((align & 2) == 2) {
            dy -= lines.size() * getLineHeight(font) / 2;
        }
        int[] range = null;
        int lineEnd;
        // Clamps the range so lineCount past the end draws only the remaining lines.
        if ((lineEnd = firstLine + lineCount) > lines.size()) {
            lineEnd = lines.size();
        }
        for (int i = firstLine; i < lineEnd; i++) {
            range = (int[]) lines.elementAt(i);
            drawSegmentLine(segment, range[0], range[1], dx, dy, align, font, g);
            dy += getLineHeight(font);
        }
    }

    /** Fills the digit glyph tables used by {@link #toDigitChars}. */
    public static void initDigitGlyphs() {
        digitsPlain = new short[10];
        digitsPlain[0] = 94;
        digitsPlain[1] = 95;
        digitsPlain[2] = 96;
        digitsPlain[3] = 97;
        digitsPlain[4] = 98;
        digitsPlain[5] = 99;
        digitsPlain[6] = 100;
        digitsPlain[7] = 101;
        digitsPlain[8] = 102;
        digitsPlain[9] = 103;
        digitsSigned = new short[10];
        digitsSigned[0] = 120;
        digitsSigned[1] = 121;
        digitsSigned[2] = 122;
        digitsSigned[3] = 123;
        digitsSigned[4] = 124;
        digitsSigned[5] = 125;
        digitsSigned[6] = 126;
        digitsSigned[7] = 127;
        digitsSigned[8] = 128;
        digitsSigned[9] = 129;
    }

    public static short[] toDigitChars(int number, boolean includeMinus) {
        short[] digits = new short[10];
        int pos = 9;
        short[] glyphs;
        int minusGlyph;
        if (number < 0) {
            glyphs = digitsSigned;
            // Negative numbers use the second glyph set and minus glyph 132; non-negative ones use
            // glyph 119 in that slot.
            minusGlyph = 132;
        } else {
            glyphs = digitsPlain;
            minusGlyph = 119;
        }
        // Math.abs(Integer.MIN_VALUE) stays negative, giving a negative table index.
        number = Math.abs(number);
        do {
            digits[pos--] = glyphs[number % 10];
        } while ((number /= 10) > 0);
        // The result has the digit count plus one slot, or two when includeMinus; with
        // includeMinus false the last slot stays 0.
        short[] result = new short[(9 - pos) + (includeMinus ? 2 : 1)];
        System.arraycopy(digits, pos + 1, result, includeMinus ? 1 : 0, 9 - pos);
        if (includeMinus) {
            result[0] = (short) minusGlyph;
        }
        return result;
    }
}
