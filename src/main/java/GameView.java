/*
 * Runs a two-list transfer screen between the carried inventory and a stash. onCommand must run
 * first: it lays out the shared text panel, rebuilds inventoryList with command 3 and otherList
 * with command 4, links them into a cycle and gives focus to inventoryList. render then reads the
 * focused list's item array and selection index to fill the description panel and the weight
 * figure. onKey moves focus, forwards scrolling to the focused list, moves items between stash and
 * inventory, or leaves to the result screen. Both lists share the static ScrollMenu.mode and
 * selection fields, so each render or key sets mode first.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Screen that shows two linked item lists (inventoryList and otherList) plus a text panel; currentState
 * tracks which of them has focus.
 */
public final class GameView implements Screen {
    public ScreenManager host;
    /**
     * Null until onCommand runs; onKey dereferences it without a check, and render then draws no
     * text panel.
     */
    public Screen currentState;

    public GameView(ScreenManager host) {
        this.host = host;
    }

    public final void tick() {
    }

    public final void render(Graphics graphics) {
        int selected;
        short[] items;
        // Focus decides the source list: otherList reads stashItems with altSelection, anything else
        // reads items with selection.
        if (this.currentState == this.host.otherList) {
            items = GameData.stashItems;
            selected = ScrollMenu.altSelection;
        } else {
            items = GameData.inventory;
            selected = ScrollMenu.selection;
        }
        Display2.drawFrame(graphics, 45, 0, 0);
        graphics.setClip(0, 0, CarouselMenu.width, CarouselMenu.height);
        // With a list focused, the panel body is replaced by the line for the selected item id. A
        // TextBlock focus keeps its current body. Any other focus draws no panel.
        if (this.currentState instanceof ScrollMenu) {
            this.host.textBlock.bodySegment = ActionPage.lineFor(items[selected]);
            this.host.textBlock.render(graphics);
        } else if (this.currentState instanceof TextBlock) {
            this.host.textBlock.render(graphics);
        }
        // The clip is reset after the panel draws, so the frames below are clipped to the full
        // screen and not to whatever the panel left set.
        graphics.setClip(0, 0, CarouselMenu.width, CarouselMenu.height);
        Display2.drawFrame(graphics, 82, 0, 0);
        Display2.drawFrame(graphics, 77, 0, 0);
        // Button 1 shows 372 while inventoryList has focus and 10 otherwise.
        if (this.currentState == this.host.inventoryList) {
            GameHud.drawButton(1, 0, 372, true);
        } else {
            GameHud.drawButton(1, 0, 10, true);
        }
        GameHud.drawButton(0, 1, 6, true);
        BitmapFont.drawString(1, 309, Display2.elemX(46, 6), Display2.elemY(46, 6), 5);
        // Builds the signed current load, segment 65, then maxLoad divided by 10 with integer
        // division, then segment 64. For example, a load of 12 and a maxLoad of 255 draw 12, then
        // 25.
        byte[] loadText = BitmapFont.concat(
                BitmapFont.concat(BitmapFont.toSignedDecimalBytes(GameData.currentLoad), BitmapFont.getSegmentBytes(65)),
                BitmapFont.concat(BitmapFont.toDecimalBytes(GameData.maxLoad / 10), BitmapFont.getSegmentBytes(64)));
        int loadX = Display2.elemX(46, 10);
        int loadY = Display2.elemY(46, 10);
        BitmapFont.drawBytesReplacing(1, loadText, 0, loadText.length, loadX, loadY, 5);
        // Uses the same items array and selected index as the panel, so the weight always matches
        // the focused list's highlighted entry.
        byte[] weightText = BitmapFont.concat(BitmapFont.toSignedDecimalBytes(GameData.weightOf(items[selected])), BitmapFont.getSegmentBytes(64));
        int weightX = Display2.elemX(46, 7);
        int weightY = Display2.elemY(46, 7);
        BitmapFont.drawBytesReplacing(1, weightText, 0, weightText.length, weightX, weightY, 5);
        // Both lists share the static ScrollMenu.mode, so it must be set to the right value just
        // before each list renders.
        ScrollMenu.mode = 3;
        this.host.inventoryList.render(graphics);
        if (this.currentState == this.host.inventoryList) {
            this.host.inventoryList.drawCursor(graphics);
        }
        ScrollMenu.mode = 4;
        this.host.otherList.render(graphics);
        if (this.currentState == this.host.otherList) {
            this.host.otherList.drawCursor(graphics);
        }
    }


    private void enterNextState() {
        // Only called when currentState is an ScrollMenu; the cast would throw for a TextBlock.
        this.currentState = ((ScrollMenu) this.currentState).next;
        TextBlock.resetTimer();
    }

    /**
     * Repaints after every key, including keys with no case.
     */
    public final void onKey(int key) {
        switch (key) {
            // With a list focused, key 1 swaps focus to the other list through the next links that
            // onCommand set. Otherwise the key goes to the focused state.
            case 1:
                if (this.currentState instanceof ScrollMenu) {
                    enterNextState();
                    break;
                }
                this.currentState.onKey(key);
                break;
            case 2:
            case 5:
                if (this.currentState == this.host.inventoryList) {
                    ScrollMenu.mode = 3;
                }
                if (this.currentState == this.host.otherList) {
                    ScrollMenu.mode = 4;
                }
                this.currentState.onKey(key);
                break;
            // Runs gc, switches to the result screen with code 14 and then clears the object flag.
            // The empty-stash path below does the same steps with the flag cleared first.
            case 3:
                Board.gcAndCount();
                Main.instance.setScene(Config.resultScreen, (byte) 14);
                LevelScene.setObjectFlag(GameData.objectIndex, (short) 0);
                break;
            case 4:
            case 8:
                // An entry of -1 in stashItems is skipped and never taken.
                if (this.currentState == this.host.otherList && GameData.stashItems[ScrollMenu.altSelection] != -1) {
                    GameData.takeItem(GameData.stashItems[ScrollMenu.altSelection]);
                    // Removing the entry shrinks stashItems, so both lists are rebuilt right after.
                    GameData.stashItems = ArrayUtil.removeAt(GameData.stashItems, ScrollMenu.altSelection);
                    this.host.otherList.onCommand((byte) 4);
                    this.host.inventoryList.onCommand((byte) 3);
                    if (GameData.stashItems.length == 0) {
                        LevelScene.setObjectFlag(GameData.objectIndex, (short) 0);
                        Board.gcAndCount();
                        Main.instance.setScene(Config.resultScreen, (byte) 14);
                        break;
                    }
                }
                // After a successful take from the stash, focus is still otherList, so this branch
                // never runs on the same key.
                if (this.currentState == this.host.inventoryList) {
                    // unequip is only called when isEquipped is already true; storeItem runs either
                    // way.
                    if (GameData.isEquipped(GameData.inventory[ScrollMenu.selection])) {
                        GameData.unequip(GameData.inventory[ScrollMenu.selection]);
                    }
                    GameData.storeItem(GameData.inventory[ScrollMenu.selection]);
                    this.host.inventoryList.onCommand((byte) 3);
                    this.host.otherList.onCommand((byte) 4);
                    break;
                }
                break;
            case 6:
                if (this.currentState instanceof ScrollMenu) {
                    enterNextState();
                    break;
                }
                this.currentState.onKey(key);
                break;
        }
        Main.instance.repaint();
    }

    /**
     * The command value is ignored, and the result is always true.
     */
    public final boolean onCommand(byte command) {
        this.host.textBlock.tick();
        int x1 = Display2.elemX(46, 2);
        int x2 = Display2.elemX(46, 3);
        int top = Display2.elemY(46, 2);
        int bottom = Display2.elemY(46, 5);
        // The text offset uses the x of elements 2 and 3 and the top of element 2. The bounds span
        // elements 4 to 5 across and 2 to 5 down. For example, x values of 10 and 110 give a width
        // of 100.
        this.host.textBlock.setOffset(x1, x2, top);
        int areaX1 = Display2.elemX(46, 4);
        int areaX2 = Display2.elemX(46, 5);
        this.host.textBlock.setBounds(areaX1, top, areaX2 - areaX1, bottom - top);
        this.host.inventoryList.onCommand((byte) 3);
        // These two links form a two-step cycle, so each enterNextState call alternates between
        // the lists.
        this.host.inventoryList.next = this.host.otherList;
        this.host.otherList.onCommand((byte) 4);
        this.host.otherList.next = this.host.inventoryList;
        // Focus always starts on inventoryList.
        this.currentState = this.host.inventoryList;
        return true;
    }
}
