import javax.microedition.lcdui.Graphics;

/**
 * Screen that shows two linked item lists (titleRect and bodyRect) plus a text panel; currentState
 * tracks which of them has focus.
 */
public final class GameView implements Screen {
    public ScreenManager game;
    public Screen currentState;

    public GameView(ScreenManager game) {
        this.game = game;
    }

    public final void tick() {
    }

    public final void render(Graphics graphics) {
        int i;
        short[] levelIds;
        // Focus decides the source list: bodyRect reads altItems with altSelection, anything else
        // reads items with selection.
        if (this.currentState == this.game.bodyRect) {
            levelIds = GameData.altItems;
            i = ItemList.altSelection;
        } else {
            levelIds = GameData.items;
            i = ItemList.selection;
        }
        Sprites.drawFrame(graphics, 45, 0, 0);
        graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        if (this.currentState instanceof ItemList) {
            // The text page follows the highlighted item, so it is recomputed on every render
            // before drawing.
            this.game.textBlock.lineCursor = ItemText.pageFor(levelIds[i]);
            this.game.textBlock.render(graphics);
        } else if (this.currentState instanceof MessagePanel) {
            this.game.textBlock.render(graphics);
        }
        // The clip is reset again because the text block may narrow it while drawing.
        graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        Sprites.drawFrame(graphics, 82, 0, 0);
        Sprites.drawFrame(graphics, 77, 0, 0);
        if (this.currentState == this.game.titleRect) {
            SoftKeys.drawButton(1, 0, 372, true);
        } else {
            SoftKeys.drawButton(1, 0, 10, true);
        }
        SoftKeys.drawButton(0, 1, 6, true);
        TextRenderer.drawGlyphRun(1, 309, Sprites.screenX(46, 6), Sprites.screenY(46, 6), 5);
        byte[] toSignedDecimalBytes = TextRenderer.concat(
                TextRenderer.concat(TextRenderer.toSignedDecimalBytes(GameData.gold), TextRenderer.getSegmentBytes(65)),
                TextRenderer.concat(TextRenderer.toDecimalBytes(GameData.points / 10), TextRenderer.getSegmentBytes(64)));
        int screenX = Sprites.screenX(46, 10);
        int screenY = Sprites.screenY(46, 10);
        TextRenderer.drawBytesReplacing(1, toSignedDecimalBytes, 0, toSignedDecimalBytes.length, screenX, screenY, 5);
        byte[] toSignedDecimalBytes2 = TextRenderer.concat(TextRenderer.toSignedDecimalBytes(GameData.getItemCode(levelIds[i])), TextRenderer.getSegmentBytes(64));
        int screenX2 = Sprites.screenX(46, 7);
        int screenY2 = Sprites.screenY(46, 7);
        TextRenderer.drawBytesReplacing(1, toSignedDecimalBytes2, 0, toSignedDecimalBytes2.length, screenX2, screenY2, 5);
        // Both lists share the static ItemList.mode, so it must be set to the right value just
        // before each list renders.
        ItemList.mode = 3;
        this.game.titleRect.render(graphics);
        if (this.currentState == this.game.titleRect) {
            this.game.titleRect.drawCursor(graphics);
        }
        ItemList.mode = 4;
        this.game.bodyRect.render(graphics);
        if (this.currentState == this.game.bodyRect) {
            this.game.bodyRect.drawCursor(graphics);
        }
    }


    private void enterNextState() {
        // Only called when currentState is an ItemList; the cast would throw for a MessagePanel.
        this.currentState = ((ItemList) this.currentState).next;
        MessagePanel.resetTimer();
    }

    public final void onKey(int i) {
        switch (i) {
            case 1:
                if (this.currentState instanceof ItemList) {
                    enterNextState();
                    break;
                }
                this.currentState.onKey(i);
                break;
            case 2:
            case 5:
                // Navigation keys also pass through the shared static mode, so it is set to match
                // the focused list first.
                if (this.currentState == this.game.titleRect) {
                    ItemList.mode = 3;
                }
                if (this.currentState == this.game.bodyRect) {
                    ItemList.mode = 4;
                }
                this.currentState.onKey(i);
                break;
            case 3:
                Sprites.refresh();
                Main.instance.setScene(SceneState.nextScene, (byte) 14);
                LevelScene.setObjectFlag(GameData.flagId, (short) 0);
                break;
            case 4:
            case 8:
                // An entry of -1 in altItems is skipped and never unlocked.
                if (this.currentState == this.game.bodyRect && GameData.altItems[ItemList.altSelection] != -1) {
                    GameData.unlockItem(GameData.altItems[ItemList.altSelection]);
                    // Removing the entry shrinks altItems, so both lists are rebuilt right after.
                    GameData.altItems = ArrayUtil.removeAt(GameData.altItems, ItemList.altSelection);
                    this.game.bodyRect.onCommand((byte) 4);
                    this.game.titleRect.onCommand((byte) 3);
                    // When the last alt item is taken, the flag is cleared and the screen leaves
                    // at once, the same way key 3 does.
                    if (GameData.altItems.length == 0) {
                        LevelScene.setObjectFlag(GameData.flagId, (short) 0);
                        Sprites.refresh();
                        Main.instance.setScene(SceneState.nextScene, (byte) 14);
                        break;
                    }
                }
                if (this.currentState == this.game.titleRect) {
                    // markOwned is only called when isOwned is already true; equipItem runs either
                    // way.
                    if (GameData.isOwned(GameData.items[ItemList.selection])) {
                        GameData.markOwned(GameData.items[ItemList.selection]);
                    }
                    GameData.equipItem(GameData.items[ItemList.selection]);
                    this.game.titleRect.onCommand((byte) 3);
                    this.game.bodyRect.onCommand((byte) 4);
                    break;
                }
                break;
            case 6:
                if (this.currentState instanceof ItemList) {
                    enterNextState();
                    break;
                }
                this.currentState.onKey(i);
                break;
        }
        Main.instance.repaint2();
    }

    /**
     * Resets the screen: the text block gets its offset and bounds from frame 46 points, both
     * lists are rebuilt, and each list is linked to the other so that key 1 or 6 toggles focus.
     */
    public final boolean onCommand(byte b) {
        this.game.textBlock.tick();
        int screenX = Sprites.screenX(46, 2);
        int screenX2 = Sprites.screenX(46, 3);
        int screenY = Sprites.screenY(46, 2);
        int screenY2 = Sprites.screenY(46, 5);
        this.game.textBlock.setOffset(screenX, screenX2, screenY);
        int screenX3 = Sprites.screenX(46, 4);
        int screenX4 = Sprites.screenX(46, 5);
        // Width and height are differences of frame points, for example x 10 to 70 gives a width
        // of 60.
        this.game.textBlock.setBounds(screenX3, screenY, screenX4 - screenX3, screenY2 - screenY);
        this.game.titleRect.onCommand((byte) 3);
        this.game.titleRect.next = this.game.bodyRect;
        this.game.bodyRect.onCommand((byte) 4);
        this.game.bodyRect.next = this.game.titleRect;
        // Focus always starts on titleRect.
        this.currentState = this.game.titleRect;
        return true;
    }
}
