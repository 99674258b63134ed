/*
 * Scrolls a single row of item icons left and right, drawing the visible stretch and a cursor
 * rectangle over the selected icon. onCommand resets scrolling, counts the list and sums the icon
 * widths into contentLength. onKey then moves the selection with wrap-around and adjusts two
 * offsets: scrollX, the start of the selected icon within the row, and scrollBase, a zero or
 * negative shift of the whole row. drawList and drawCursor both add these offsets to x. Mode 1
 * also draws equipment slots whose corner positions initPositions loads.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Horizontal icon strip whose item lists and selection are shared statics chosen by mode (1, 3 and
 * 5 use items; 4 uses stashItems; 6 uses traderItems).
 */
public final class ScrollMenu implements Screen {

    /**
     * Corner points for seven slots: entry 2i is the top-left and 2i+1 the bottom-right of slot i,
     * filled by initPositions.
     */
    private int itemX[] = new int[14];
    private int itemY[] = new int[14];

    public ScrollMenu next;

    private int x = 10;
    private int y = 10;
    private int width = CarouselMenu.width - x - x;
    private int height = 30;

    /**
     * Left edge of the selected icon measured from the row start, which is the sum of the widths
     * of the icons before it.
     */
    private int scrollX;
    /**
     * Shift applied to the whole row, zero or negative, chosen so the selected icon stays inside
     * width.
     */
    private int scrollBase;

    /**
     * Kept per instance, while altItemCount and both selections are static and so shared by every
     * ScrollMenu.
     */
    public int itemCount;
    public static int altItemCount;
    public static int selection;
    public static int altSelection;
    /**
     * Sum of icon widths in the current list, set by onCommand and used to jump to the end when
     * the selection wraps.
     */
    public int contentLength;

    public static int mode;

    public ScrollMenu(int x, int y, int width, int height) {
	this.x = x;
	this.y = y;
	this.width = width;
	this.height = height;
    }

    private void initPositions() {
	for (byte i = 0; i < 14; i++) {
	    this.itemX[i] = Display2.elemX(38, i);
	    this.itemY[i] = Display2.elemY(38, i);
	}
    }

    private void drawIcons(Graphics g) {
	g.setClip(0, 0, GameHud.screenWidth, GameHud.screenHeight);
	// Only even entries are used here: each slot icon is drawn at its top-left corner.
	for (byte i = 0; i < 7; i++)
	    if (GameData.slotItems[i] != -1)
		Display2.drawFrame(g, iconForCode(GameData.slotItems[i]), this.itemX[(i * 2)],
			this.itemY[(i * 2)]);
    }

    private void drawHighlight(Graphics g, int index) {
	int color = 15637809;
	g.setClip(0, 0, GameHud.screenWidth, GameHud.screenHeight);
	g.setColor(color);
	g.setStrokeStyle(0);
	// Every slot holding the same code as the selected entry gets a frame sized from its two
	// corner points.
	for (byte i = 0; i < 7; i++)
	    if (GameData.inventory[index] == GameData.slotItems[i]) {
		int x1 = this.itemX[(i * 2)];
		int y1 = this.itemY[(i * 2)];
		int w = this.itemX[(i * 2 + 1)] - x1;
		int h = this.itemY[(i * 2 + 1)] - y1;
		g.drawRect(x1, y1, w, h);
	    }
    }

    private void drawList(Graphics g) {
	int i = 0;
	int rollingWidth = 0;

	switch (mode) {
	case 1:
	    drawIcons(g);
	    // drawIcons widened the clip to the full screen; this narrows it again to start at this.x
	    // so icons scrolled left stay hidden, then falls through to draw the strip 3 pixels lower.
	    g.setClip(this.x, 0, GameHud.screenWidth, GameHud.screenHeight);
	case 3:
	case 5:
	    do {
		int drawX = this.x + rollingWidth + this.scrollBase;
		int yOff = mode == 1 ? 3 : 0;
		Display2.drawFrame(g, iconForCode(GameData.inventory[i]), drawX, this.y + yOff);
		rollingWidth += Display2.frameWidth(iconForCode(GameData.inventory[(i++)]));
		if (i >= this.itemCount)
		    break;
	    } while (rollingWidth + this.scrollBase < this.width);
	    break;
	case 4:
	    do {
		if (GameData.stashItems.length == 0)
		    return;
		Display2.drawFrame(g, iconForCode(GameData.stashItems[i]), this.x + rollingWidth
			+ this.scrollBase, this.y);
		rollingWidth += Display2.frameWidth(iconForCode(GameData.stashItems[(i++)]));
		if (i >= altItemCount)
		    return;
	    } while (rollingWidth + this.scrollBase < this.width);
	    return;
	case 6:
	    do {
		if (GameData.traderItems.length == 0)
		    return;
		Display2.drawFrame(g, iconForCode(GameData.traderItems[i]), this.x + rollingWidth
			+ this.scrollBase, this.y);
		rollingWidth += Display2.frameWidth(iconForCode(GameData.traderItems[(i++)]));
	    } while (i < altItemCount && rollingWidth + this.scrollBase < this.width);
	    break;
	}
    }

    public final void drawCursor(Graphics g) {
	int item = selection;
	short[] items = GameData.inventory;
	switch (mode) {
	case 1:
	case 3:
	case 5:
	    items = GameData.inventory;
	    item = selection;
	    break;
	case 4:
	    items = GameData.stashItems;
	    item = altSelection;
	    break;
	case 6:
	    items = GameData.traderItems;
	    item = altSelection;
	}

	int color = 1106120;
	// Equipped items in mode 1 get the highlight colour and their slot frames; modes 3 to 6 use
	// that colour too.
	if ((mode == 1) && (GameData.isEquipped(GameData.inventory[item]))) {
	    color = 15637809;
	    drawHighlight(g, item);
	}
	if ((mode == 5) || (mode == 6) || (mode == 3) || (mode == 4)) {
	    color = 15637809;
	}
	g.setColor(color);
	g.setStrokeStyle(0);
	int cursorW = Display2.frameWidth(iconForCode(items[item]));
	// Height is capped at ten pixels less than the height of frame 32.
	int cursorH = Math.min(Display2.frameHeight(iconForCode(items[item])),
		Display2.frameHeight(32) - 10);

	g.setClip(this.x, 0, GameHud.screenWidth, GameHud.screenHeight);

	int yOff = mode == 1 ? 3 : 0;
	// Same x formula drawList uses for the selected icon, since scrollX is the summed width of the
	// icons before it.
	g.drawRect(this.x + this.scrollX + this.scrollBase, this.y + yOff, cursorW, cursorH);
    }

    /** Maps an item code to its icon id, or -2 when it has none. */
    private static int iconForCode(short code) {
	switch (code) {
	case 102:
	    return 74;
	case 101:
	    return 73;
	case 103:
	    return 65;
	case 104:
	    return 58;
	case 106:
	    return 57;
	case 107:
	    return 54;
	case 108:
	    return 55;
	case 109:
	    return 56;
	case 110:
	    return 61;
	case 111:
	    return 63;
	case 112:
	    return 64;
	case 113:
	    return 62;
	case 114:
	    return 59;
	case 115:
	    return 60;
	case 116:
	    return 53;
	case 117:
	    return 50;
	case 118:
	    return 51;
	case 119:
	    return 52;
	case 120:
	    return 71;
	case 121:
	    return 67;
	case 122:
	    return 70;
	case 123:
	    return 69;
	case 124:
	    return 68;
	case 125:
	    return 66;
	case 126:
	    return 72;
	}
	return -2;
    }

    public final void onKey(int key) {
	int item = 0;
	int count = 0;
	short[] items = GameData.inventory;
	TextBlock.resetTimer();

	switch (mode) {
	case 1:
	case 3:
	case 5:
	    item = selection;
	    count = itemCount;
	    items = GameData.inventory;
	    break;
	case 4:
	    item = altSelection;
	    count = altItemCount;
	    items = GameData.stashItems;
	    break;
	case 6:
	    item = altSelection;
	    count = altItemCount;
	    items = GameData.traderItems;
	}

	switch (key) {
	case 3:
	    // Key 3 leaves the menu: mode 1 reloads the scene, other modes switch to the result screen
	    // and clear the current object's flag.
	    if (mode == 1)
		Main.instance.reloadScene();
	    else {
		Main.instance.setScene(Config.resultScreen, (byte) 14);
		LevelScene.setObjectFlag(GameData.objectIndex, (short) 0);
	    }
	    break;
	case 2:
	    // Key 2 moves left.
	    item--;
	    if (item < 0) {
		// An empty list keeps the cursor on entry 0, which the screens index.
		item = Math.max(count - 1, 0);
		if (count - 1 > 0) {
		    // On wrapping to the last entry, scrollX becomes its start and scrollBase shifts the
		    // row so its end meets the right edge; contentLength 150 with width 100 gives
		    // scrollBase -50.
		    this.scrollX = (this.contentLength
			    - Display2.frameWidth(iconForCode(items[(count - 1)])));
		    this.scrollBase = (this.contentLength < this.width ? 0 : this.width
			    - this.contentLength);
		}
	    } else {
		this.scrollX -= Display2.frameWidth(iconForCode(items[item]));
		// If the selected icon's start has scrolled past the left edge, shift the row so that
		// start sits exactly at the left edge.
		if (-this.scrollBase > this.scrollX)
		    this.scrollBase = (-this.scrollX);
	    }
	    break;
	// Key 5 moves right: scrollX first advances past the icon being left.
	case 5:
	    if (item < items.length)
		this.scrollX += Display2.frameWidth(iconForCode(items[item]));
	    item++;
	    if (item >= count) {
		item = 0;
		this.scrollBase = 0;
		this.scrollX = 0;
	    } else if ((item < items.length)
		    && (-this.scrollBase + this.width < this.scrollX + Display2
			    .frameWidth(iconForCode(items[item]))))
		this.scrollBase = (-this.scrollX
			- Display2.frameWidth(iconForCode(items[item])) + this.width);
	}

	// Writes back to the shared fields the mode read from, so stash and trader share altSelection.
	switch (mode) {
	case 1:
	case 3:
	case 5:
	    selection = item;
	    itemCount = count;
	    break;
	case 4:
	case 6:
	    altSelection = item;
	    altItemCount = count;
	}

	Main.instance.repaint();
    }

    public final boolean onCommand(byte command) {
	TextBlock.resetTimer();
	System.gc();
	// Every command restarts scrolling from the row start; the list measured follows command,
	// while drawList and onKey follow the static mode.
	this.scrollBase = 0;
	this.scrollX = 0;
	this.contentLength = 0;
	int i = 0;
	try {
	    switch (command) {
	    case 1:
		// Slot corners are loaded only for command 1, which then falls through to count the
		// inventory the same way as 3 and 5.
		initPositions();
	    case 3:
	    case 5:
		selection = 0;
		itemCount = 0;
		// Only the first GameData.listLength inventory entries count, not the whole array.
		while (i < GameData.listLength) {
		    itemCount++;
		    this.contentLength = (this.contentLength
			    + Display2.frameWidth(iconForCode(GameData.inventory[(i++)])));
		}
		break;
	    case 4:
		altItemCount = (altSelection = 0);
		while (i < GameData.stashItems.length) {
		    altItemCount++;
		    this.contentLength = (this.contentLength
			    + Display2.frameWidth(iconForCode(GameData.stashItems[(i++)])));
		}
		break;
	    case 6:
		altItemCount = (altSelection = 0);
		while (i < GameData.traderItems.length) {
		    altItemCount++;
		    this.contentLength = (this.contentLength
			    + Display2.frameWidth(iconForCode(GameData.traderItems[(i++)])));
		}
		break;
	    }

	} catch (Exception e) {
	    // A failure while measuring is printed, and the menu still repaints and reports the
	    // command handled.
	    e.printStackTrace();
	}
	Main.instance.repaint();
	return true;
    }

    public final void tick() {
    }

    public final void render(Graphics g) {
	// Clips to the strip's box; drawList changes the clip for mode 1's slots.
	g.setClip(this.x, this.y, this.width, this.height);
	drawList(g);
    }
}
