/**
 * Save-slot menu on top of MenuScreen that holds up to three byte arrays and draws each as a row
 * of text. Main.slotCount is the shared count of filled slots. store, delete and onCommand copy it
 * into itemCount, and store and delete also recompute how many rows fit.
 */
public final class SaveMenu extends MenuScreen {

    public byte[][] saves;

    public SaveMenu() {
        this.saves = new byte[3][];
        super.pageIds = new int[3];
    }

    public final boolean onCommand(byte command) {
        super.onCommand(command);
        super.itemCount = Main.instance.slotCount;
        return true;
    }

    public final void drawRow(int row) {
        BitmapFont.drawBytes(0, this.saves[row], 0, this.saves[row].length, Config.rowTextX + 2, contentY + Config.rowHeight * row + 3, 0);
    }

    /**
     * With three slots already full, the new data takes the last slot.
     */
    public final void store(byte[] data) {
        // With fewer than three saves the data goes to the next free slot; with three, slot 2 is
        // replaced and the count stays 3.
        this.saves[Math.min(Main.instance.slotCount, 2)] = data;
        if (++Main.instance.slotCount > 3) {
            Main.instance.slotCount = 3;
        }
        this.itemCount = Main.instance.slotCount;
        // visibleCount is the number of rows that fit in contentHeight, capped by the item count.
        super.visibleCount = (byte) Math.min(contentHeight / Config.rowHeight, this.itemCount);
    }

    public final void delete(byte index) {
        // Later slots shift down one place; deleting index 0 of 3 copies saves[1..2] into
        // saves[0..1].
        if (index < Main.instance.slotCount - 1) {
            System.arraycopy(this.saves, index + 1, this.saves, index, Main.instance.slotCount - index - 1);
        }
        --Main.instance.slotCount;
        super.itemCount = Main.instance.slotCount;
        super.visibleCount = (byte) Math.min(contentHeight / Config.rowHeight, super.itemCount);
        // Any remembered selection is cleared, because indices after the deleted slot have moved.
        Main.instance.selectedSlot = -1;
    }

    public final void onKey(int key) {
        switch (key) {
            case 3:
            case 8:
            	// Keys 3 and 8 remember the highlighted row and open the result screen with
            	// argument 14. Key 4 returns with argument 1.
            	Main.instance.selectedSlot = (byte) super.selectedIndex;
                synchronized (this) {
				}
                Main.instance.setScene(Config.resultScreen, (byte) 14);
                break;
            case 4:
                synchronized (this) {
                }
                Main.instance.setScene(Config.resultScreen, (byte) 1);
                Main.instance.repaint();
                break;
            default:
                super.onKey(key);
                break;
        }
    }

}
