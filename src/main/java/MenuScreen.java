/*
 * Draws a scrolling vertical menu whose rows come from per-type tables or, for menu type 3, from
 * GameData save pages, and turns key presses into cursor moves and scene switches. tick fills the
 * action and back-target tables from Config, so it has to run before onCommand opens types 1 or 2.
 * onCommand then picks the rows, resets selection and scrolling, and sets state 4. render redraws
 * everything in state 4, moves to state 5, and after that only repaints the cursor strip. onKey
 * moves selectedIndex, shifts scrollOffset by whole rows and sets state 4 again whenever the view
 * scrolls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuScreen
extends Scene {
    public int itemCount;
    public int selectedIndex;
    /**
     * Vertical shift in pixels added to every row and to the cursor; each row scrolled changes it
     * by rowPitch plus, on index 3, that row's extra line height.
     */
    public int scrollOffset;
    /**
     * Index of the top row in view; scrolling changes it one row at a time, and wrapping the
     * selection resets it.
     */
    public byte firstVisible;
    /**
     * Number of rows that fit in the content area, capped at itemCount; the down key scrolls when
     * the selection reaches firstVisible plus this value.
     */
    public byte visibleCount;
    /**
     * 4 means the background and all rows are redrawn on the next render; 5 means only the cursor
     * strip is redrawn.
     */
    public byte state;
    private KeyRepeater keyRepeater;
    public Graphics graphics;
    /** Items currently displayed, for the active index. */
    public int[] pageIds;
    public Screen[] pageActions;
    public byte[] pageFlags;
    /**
     * Row ids for menu types 1 and 2, each with a parallel flag array; a row's flag is passed to
     * setScene together with its action screen.
     */
    public static int[] pageIdsA = new int[]{42, 43};
    public static byte[] pageFlagsA = new byte[]{0, 0};
    /**
     * The 0 at position 2 marks a row that can't be chosen: select ignores ids of 0, and the up
     * and down keys jump over row 2 on index 2.
     */
    public static int[] pageIdsB = new int[]{57, 58, 0, 50, 51, 56, 367};
    public static byte[] pageFlagsB = new byte[]{14, 1, 0, 3, 5, 14, 3};
    /**
     * Indexed by the menu type given to onCommand; positions 0 and 3 hold no table, and type 3
     * takes its rows from GameData instead.
     */
    public static int[][] pageIdTable = new int[][]{null, pageIdsA, pageIdsB, null};
    public static byte[][] pageFlagTable = new byte[][]{null, pageFlagsA, pageFlagsB, null};
    public static Screen[] actionsA;
    public static Screen[] actionsB;
    /**
     * Screens to open for each row, built by tick with the same layout as pageIdTable.
     */
    public static Screen[][] actionTable;
    /**
     * Filled by initLayout for menu type 3 only: each save page's wrapped lines, the running extra
     * height of all slots up to and including each one, and each slot's own extra height.
     */
    private Vector[] rowItems;
    private int[] rowOffsets;
    private int[] rowHeights;
    private int totalOffset;
    private int totalRows;

    /**
     * itemCount is still 0 here, so visibleCount starts at 0 until onCommand recomputes it; the
     * polled value of the 100 ms key repeater picks the cursor frame in drawCursor.
     */
    public MenuScreen() {
        super.frames = new short[][]{{0, 23, 37, 367, 41}, {0, 6, 0, 0, 7}, {0, 10, 10, 6, 11}};
        super.indices = new byte[]{0, 1, 0, 2, 0};
        this.firstVisible = 0;
        this.visibleCount = (byte)Math.min(Scene.contentHeight/Config.rowPitch, this.itemCount);
        this.keyRepeater = new KeyRepeater(true, 100L);
        Main.instance.repaint();
    }

    /**
     * Until this runs, actionTable is null, so onCommand for types 1 and 2 relies on it. subScenes
     * holds the screen the back key opens for each index.
     */
    public final void tick() {
        actionsA = new Screen[]{Config.titleScreen, Config.titleScreen};
        actionsB = new Screen[]{Config.resultScreen, Config.resultScreen, Config.titleScreen, Config.screenManager, Config.screenManager, Config.resultScreen, Config.menuScreen};
        MenuScreen.actionTable = new Screen[][]{null, MenuScreen.actionsA, MenuScreen.actionsB, null};
        super.subScenes = new Screen[]{Config.titleScreen, Config.resultScreen, Config.titleScreen, Config.menuScreen, Config.titleScreen};
    }

    public boolean onCommand(byte menuType) {
        super.onCommand(menuType);
        // Type 3 sizes the menu to the save slots and builds the multi-line layout before
        // visibleCount is computed; other types, unless this is a SaveMenu, take all three row
        // tables from the static arrays.
        if (menuType == 3) {
            this.itemCount = GameData.slotCount;
            this.pageIds = GameData.savePageIds;
            this.initLayout();
        } else if (!(this instanceof SaveMenu)) {
            this.pageIds = MenuScreen.pageIdTable[menuType];
            this.pageActions = MenuScreen.actionTable[menuType];
            this.pageFlags = MenuScreen.pageFlagTable[menuType];
            this.itemCount = this.pageIds.length;
        }
        super.backgroundFrame = 43;
        this.selectedIndex = 0;
        this.firstVisible = 0;
        // Type 3 rows are counted as three font lines taller, e.g. contentHeight 200, rowPitch 20,
        // line height 10: 200/(20+30) gives 4 rows, then capped by itemCount.
        int rowExtra = menuType == 3 ? BitmapFont.getLineHeight(0)*3 : 0;
        this.visibleCount = (byte)Math.min(Scene.contentHeight/(Config.rowPitch + rowExtra), this.itemCount);
        this.scrollOffset = 0;
        this.state = 4;
        this.keyRepeater.reset();
        // Wakes any thread waiting on this menu's monitor once the new rows and selection are in
        // place.
        synchronized (this) {
            this.notifyAll();
        }
        // The text column x is read from element 0 of layout 44; drawRow and drawCursor place text
        // and cursor relative to it.
        Config.rowTextX = Display2.elemX(44, 0);
        return true;
    }

    /**
     * Wraps each save page to 80 pixels in font 0 and records how much taller than one line each
     * slot is. rowOffsets is a running total, so drawRow can push row n below the extra lines of
     * all earlier rows. Example with line height 10 and slots of 2, 1 and 3 lines: rowHeights 10,
     * 0, 20; rowOffsets 10, 10, 30; totalRows 6.
     */
    private void initLayout() {
        this.totalOffset = 0;
        this.totalRows = 0;
        this.rowOffsets = new int[GameData.slotCount];
        this.rowHeights = new int[GameData.slotCount];
        this.rowItems = new Vector[GameData.slotCount];
        for (byte slot = 0; slot < GameData.slotCount; ++slot) {
            this.rowItems[slot] = BitmapFont.splitLines(this.pageIds[slot], 80, 0);
            if (slot > 0) {
                this.rowOffsets[slot] = this.rowOffsets[slot - 1] + BitmapFont.getLineHeight(0)*(this.rowItems[slot].size() - 1);
            } else {
                this.rowOffsets[slot] = BitmapFont.getLineHeight(0)*(this.rowItems[slot].size() - 1);
            }
            this.rowHeights[slot] = BitmapFont.getLineHeight(0)*(this.rowItems[slot].size() - 1);
            this.totalOffset += this.rowOffsets[slot];
            this.totalRows += this.rowItems[slot].size();
        }
    }

    /**
     * Rows sit rowPitch apart from the top of the content area, plus scrollOffset and a 3 pixel
     * margin. Index 3 draws the prewrapped lines, moved down by the extra height of all earlier
     * rows; other indexes draw a single string.
     */
    public void drawRow(int row) {
        if (this.index == 3) {
            int extraY = row > 0 ? this.rowOffsets[row - 1] : 0;
            BitmapFont.drawLines(this.pageIds[row], Config.rowTextX + 2, this.scrollOffset + Scene.contentY + Config.rowPitch*row + 3 + extraY, 0, 0, GameCanvas.graphics, 0, -1, this.rowItems[row]);
            return;
        }
        int style = 0;
        // On index 2, rows 5 and 6 use style 1 while the same conditions that make onKey ignore
        // them hold: stage not cleared, or no save slots.
        if (this.index == 2 && (row == 5 && !GameData.stageCleared || row == 6 && GameData.slotCount == 0)) {
            style = 1;
        }
        BitmapFont.drawString(style, this.pageIds[row], Config.rowTextX + 2, this.scrollOffset + Scene.contentY + Config.rowPitch*row + 3, 0);
    }

    /**
     * Each call polls the repeater; values 0 to 6 map to parts 106 to 112, and 6 also resets the
     * repeater so the sequence starts again. Any other value leaves part 0. The cursor sits half a
     * part-106 width left of the text column, at the selected row's y computed the same way as in
     * drawRow.
     */
    public final void drawCursor() {
        int cursorPart = 0;
        if (this.itemCount == 0) {
            return;
        }
        switch (this.keyRepeater.poll()) {
            case 0: {
                cursorPart = 106;
                break;
            }
            case 1: {
                cursorPart = 107;
                break;
            }
            case 2: {
                cursorPart = 108;
                break;
            }
            case 3: {
                cursorPart = 109;
                break;
            }
            case 4: {
                cursorPart = 110;
                break;
            }
            case 5: {
                cursorPart = 111;
                break;
            }
            case 6: {
                cursorPart = 112;
                this.keyRepeater.reset();
                break;
            }
        }
        int extraY = 0;
        if (this.index == 3) {
            extraY = this.selectedIndex > 0 ? this.rowOffsets[this.selectedIndex - 1] : 0;
        }
        Display2.drawPart(this.graphics, cursorPart, Config.rowTextX - 2 - (Display2.partWidth(106) >> 1), this.scrollOffset + Scene.contentY + this.selectedIndex*Config.rowPitch + 3 + extraY, 17);
    }

    /**
     * State 4 draws with a full-screen clip and draws every row, then falls through into state 5
     * with no break, so the same frame also draws the cursor. State 5 redraws the Scene only in
     * the strip left of the text column before drawing the cursor.
     */
    public final void render(Graphics graphics) {
        this.graphics = graphics;
        switch (this.state) {
            case 4: {
                Scene.clipX = 0;
                Scene.clipY = 0;
                Scene.clipWidth = CarouselMenu.width;
                Scene.clipHeight = CarouselMenu.height;
                super.render(graphics);
                if (this.index == 4) {
                    GameHud.drawButton(1, 0, 6, false);
                }
                graphics.setColor(8421504);
                graphics.setClip(Scene.contentX, Scene.contentY, Scene.contentWidth, Scene.contentHeight);
                int row = 0;
                while (row < this.itemCount) {
                    this.drawRow(row++);
                }
                this.state = 5;
            }
            case 5: {
                Scene.clipX = Scene.contentX;
                Scene.clipY = Scene.contentY;
                Scene.clipWidth = Config.rowTextX - Scene.contentX;
                Scene.clipHeight = Scene.contentHeight;
                super.render(graphics);
                this.drawCursor();
            }
        }
        // Requesting a repaint on every frame keeps the cursor animation running.
        Main.instance.repaint();
    }

    public void onKey(int key) {
        switch (key) {
            // Back key: index 3 ignores it; other indexes open their subScenes entry with the
            // matching indices flag.
            case 4: {
                if (this.index == 3) break;
                // Waits until no other thread holds this monitor.
                synchronized (this) {
                }
                Main.instance.setScene(this.subScenes[this.index], this.indices[this.index]);
                break;
            }
            // Select keys: rows whose id is 0 do nothing, and index 3 always returns to its
            // subScenes entry instead of opening a per-row action.
            case 3:
            case 8:
            case 53: {
                if (this.pageIds[this.selectedIndex] == 0) break;
                // Waits until no other thread holds this monitor.
                synchronized (this) {
                }
                if (this.index == 3) {
                    Main.instance.setScene(this.subScenes[this.index], this.indices[this.index]);
                    break;
                }
                // Row 1 of index 2 clears the level scene and loads image 2 before its action
                // screen opens.
                if (this.index == 2 && this.selectedIndex == 1) {
                    LevelScene.clearScene();
                    Display2.loadImage(2);
                }
                // Rows 5 and 6 are blocked under the conditions that make drawRow use style 1; row
                // 0 also clears the paused flag and calls Board.gcAndCount after switching.
                switch (this.selectedIndex) {
                    case 0: {
                        LevelScene.paused = false;
                        Main.instance.setScene(this.pageActions[this.selectedIndex], this.pageFlags[this.selectedIndex]);
                        Board.gcAndCount();
                        break;
                    }
                    case 5: {
                        if (!GameData.stageCleared) break;
                        GameData.openMap();
                        Main.instance.setScene(this.pageActions[this.selectedIndex], this.pageFlags[this.selectedIndex]);
                        break;
                    }
                    case 6: {
                        if (GameData.slotCount == 0) break;
                        Main.instance.setScene(this.pageActions[this.selectedIndex], this.pageFlags[this.selectedIndex]);
                        break;
                    }
                    default: {
                        Main.instance.setScene(this.pageActions[this.selectedIndex], this.pageFlags[this.selectedIndex]);
                        Main.instance.repaint();
                    }
                }
                break;
            }
            // Up: moving above firstVisible scrolls the view one row, by rowPitch plus, on index
            // 3, the extra height of the row coming into view.
            case 1:
            case 50: {
                if (this.selectedIndex != 0) {
                    --this.selectedIndex;
                    int extraHeight = 0;
                    if (this.index == 3) {
                        extraHeight = this.rowHeights[this.selectedIndex];
                    }
                    if (this.selectedIndex < this.firstVisible) {
                        --this.firstVisible;
                        this.scrollOffset += extraHeight + Config.rowPitch;
                        this.state = 4;
                    }
                    // Index 2 jumps over the empty row 2 so it can't be selected.
                    if (this.index == 2 && this.selectedIndex == 2) {
                        --this.selectedIndex;
                    }
                    if (this.index == 3) {
                        this.selectedIndex = Math.min(GameData.slotCount - 1, this.selectedIndex);
                    }
                } else {
                    // From the top the selection wraps to the last row and the view moves to show
                    // it; e.g. 7 items, visibleCount 5, rowPitch 20: firstVisible 1, scrollOffset
                    // -20. Index 3 counts each row as rowPitch plus three font lines.
                    this.selectedIndex = this.itemCount - 1;
                    if (this.index == 3) {
                        this.selectedIndex = Math.min(GameData.slotCount - 1, this.selectedIndex);
                    }
                    this.firstVisible = (byte)Math.max(this.selectedIndex - this.visibleCount, 0);
                    int rowExtra = this.index == 3 ? BitmapFont.getLineHeight(0)*3 : 0;
                    this.scrollOffset = -this.firstVisible*(Config.rowPitch + rowExtra);
                    this.state = 4;
                }
                Main.instance.repaint();
                break;
            }
            // Down: on index 3 the view scrolls one row earlier, and each scroll subtracts the
            // extra height of the row leaving the top.
            case 6:
            case 56: {
                if (this.selectedIndex != this.itemCount - 1) {
                    int earlyRows = this.index == 3 ? 1 : 0;
                    if (this.selectedIndex == this.firstVisible + this.visibleCount - earlyRows) {
                        ++this.firstVisible;
                        int extraHeight = 0;
                        if (this.index == 3) {
                            extraHeight = this.rowHeights[this.firstVisible - 1];
                        }
                        this.scrollOffset -= extraHeight + Config.rowPitch;
                        this.state = 4;
                    }
                    ++this.selectedIndex;
                    if (this.index == 2 && this.selectedIndex == 2) {
                        ++this.selectedIndex;
                    }
                    if (this.index == 3) {
                        this.selectedIndex = Math.min(GameData.slotCount - 1, this.selectedIndex);
                    }
                } else {
                    // From the last row the selection wraps to 0 and scrolling resets.
                    this.selectedIndex = 0;
                    this.firstVisible = (byte)this.selectedIndex;
                    this.scrollOffset = 0;
                    this.state = 4;
                }
                Main.instance.repaint();
                break;
            }
        }
    }
}
