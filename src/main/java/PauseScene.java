/*
 * A character picker: it lays out the glyphs of font segment 60 in a five-column grid and lets the
 * cursor move over them. The selected bytes are appended to an eight-byte buffer drawn above the
 * grid. The soft keys either delete the last byte or leave, or save the buffer as a new slot and
 * then open Config.board with argument 5.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PauseScene extends IntroScene {

	public static final int rowHeight = Config.rowHeight + 4;

	public byte cursor;
	public byte[] collected = new byte[8];

	public int count;

	public final boolean onCommand (final byte id) {
		// With three slots already in use, the record store and save-menu entry 0 are removed
		// before the inherited command runs.
		if (Main.instance.slotCount == 3) {
			try {
				RecordStore.deleteRecordStore ("qpmrsp");
			} catch (RecordStoreException ex) {
				ex.printStackTrace ();
			}
			((SaveMenu) Config.saveMenu).delete ((byte) 0);
			Display2.saveProgress ();
		}
		super.onCommand (id);
		count = 0;

		return true;
	}

	public final void render (final Graphics g) {
		super.render (g);
		BitmapFont.drawBytes (0, collected, 0, count, Scene.contentX + (Scene.contentWidth >> 1), Scene.contentY, 9);
		g.setColor (0);
		g.fillRect (CarouselMenu.width / 4, CarouselMenu.height / 4 - 5, 2 * CarouselMenu.width / 4, 2 * CarouselMenu.height / 4 + 5);
		final short glyphOffset = BitmapFont.glyphOffsets[60];
		for (int i = 0; i < BitmapFont.getSegmentLength (60); ++i) {
			final int x = Scene.contentX + i % 5 * (Scene.contentWidth / 5) + 3;
			final int y = Scene.contentY + i / 5 * rowHeight + 3;
			BitmapFont.drawBytes (0, BitmapFont.glyphData, glyphOffset + i, glyphOffset + i + 1, x, y, 0);
		}
		g.setColor (0x808080);
		g.drawRect (Scene.contentX + cursor % 5 * (Scene.contentWidth / 5), Scene.contentY + cursor / 5 * rowHeight, Config.glyphWidth + 6,
		   Config.glyphHeight + 6);
	}

	public final void onKey (final int key) {
		switch (key) {
		default:
			break;

		case -5:
		case 53:
			// Input stops silently once all eight bytes are filled.
			if (count >= collected.length) {
				return;
			}
			final short glyphOffset = BitmapFont.glyphOffsets[60];
			final byte ch = BitmapFont.glyphData[glyphOffset + cursor];
			collected[count++] = ch;
			break;

		case -3:
			if (cursor > 0)
				--cursor;
			break;

		case -4:
			if (cursor < BitmapFont.getSegmentLength (60) - 1)
				++cursor;
			break;

		case -1:
			if (cursor / 5 > 0)
				cursor -= 5;
			break;

		case -2:
			// Moves down one row, then undoes it if that passes the last glyph; with 12 glyphs,
			// cursor 8 goes to 13 and back to 8.
			if (cursor / 5 < BitmapFont.getSegmentLength (60) / 5)
				cursor += 5;
			if (cursor >= BitmapFont.getSegmentLength (60))
				cursor -= 5;
			break;

		// Deletes one byte, or returns to resultScreen when the buffer is empty.
		case -6:
			if (count > 0)
				count = Math.max (0, count - 1);
			else {
				Main.instance.setScene (Config.resultScreen, (byte) 1);
			}
			break;

		case -7:
			Main.instance.saveSlot (collected, (byte) count);
			// Selects slot index slotCount minus 1, read after saveSlot has run.
			Main.instance.selectedSlot = (byte) (Main.instance.slotCount - 1);
			Main.instance.setScene (Config.board, (byte) 5);
			break;
		}
		Main.instance.repaint ();
	}
}
