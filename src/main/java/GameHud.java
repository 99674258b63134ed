/*
 * Draws the in-game overlay and the full-screen modes of a MIDP game. Each frame render() picks
 * one screen from LevelScene.state and GameData flags and calls the matching private draw method.
 * loadImages() must succeed first, because it fills the image arrays and the 17 map slot positions
 * that the weapon, crosshair, frame and map drawing index into. The start methods (startMapRoute,
 * startCredits, startNumberPopup, resetTimers, loadDialogueLines) record a start time or rebuild
 * wrapped text. The draw methods then advance their animations from elapsed time or frame counts
 * kept in shared static fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHud {
    /**
     * Holds the reference GameCanvas.graphics had when this class was initialized; a later
     * reassignment of that field is not seen here.
     */
    public static Graphics graphics = GameCanvas.graphics;
    public static final int screenWidth = CarouselMenu.width;
    public static final int screenHeight = CarouselMenu.height;
    /**
     * Sized to the four images loadImages reads and indexed by GameData.selectedSlot and
     * GameData.activeSlot, so those must stay in 0..3.
     */
    public static Image[] weaponImages = new Image[4];
    /**
     * Indexed by the crosshair panel that render passes (0, 1 or 2).
     */
    public static Image[] crosshairImages = new Image[3];
    private static Image lockImage;
    private static Image damageImage;
    public static Image muzzleFlashImage;
    public static Image frameImage;
    public static Image antiRadImage;
    /**
     * Set only after every image has loaded, so a failed attempt is retried on the next loadImages
     * call.
     */
    public static boolean loaded = false;
    public static int[] mapSlotPos0;
    public static int[] mapSlotPos1; 
    public static int[] mapSlotPos2;
    public static int[] mapSlotPos3;
    public static int[] mapSlotPos4;
    public static int[] mapSlotPos5;
    public static int[] mapSlotPos6;
    public static int[] mapSlotPos7;
    public static int[] mapSlotPos8;
    public static int[] mapSlotPos9;
    public static int[] mapSlotPos10;
    public static int[] mapSlotPos11;
    public static int[] mapSlotPos12;
    public static int[] mapSlotPos13;
    public static int[] mapSlotPos14;
    public static int[] mapSlotPos15;
    public static int[] mapSlotPos16;
    /**
     * Seventeen {x, y} pairs indexed by stage or slot number, read by the map screen and the route
     * animation.
     */
    public static int[][] mapSlotPositions;
    /**
     * Cleared by drawStatusBars once LevelScene.gameTime reaches damageFlashEnd, so damageFlashEnd
     * is in gameTime units.
     */
    public static boolean damageFlash;
    public static int damageFlashEnd;
    /**
     * Wrapped lines for each GameData.itemIds entry at the same index; entries whose id is -1 stay
     * null.
     */
    private static Vector[] textLines;
    /**
     * Frames counted before the answer list starts scrolling by itself in the special dialogue
     * mode; reset by loadDialogueLines and at the end of each scroll pass.
     */
    public static int scrollTicks;
    /**
     * scrollOffset, scrollY and lastScroll drive the description scroll; lastScroll is the elapsed
     * time of the last 200 ms step.
     */
    public static int scrollOffset;
    public static int scrollY;
    private static int startTime;
    public static int lastScroll;
    /**
     * Answer list band: for a 208-pixel-tall screen menuTop is 110 and menuBottom is 176.
     */
    private static final int menuTop;
    private static final int menuBottom;
    /**
     * Pixels the answer list is shifted up so the focused answer fits above menuBottom.
     */
    private static int scrollAdjust;
    /**
     * Focus index seen on the previous row drawn, used to detect a focus change.
     */
    private static byte lastSelection;
    /**
     * Set once the focused overflowing answer has been scrolled into view, so the shift is
     * computed only once per focus.
     */
    private static boolean scrolledToSelected;
    /**
     * routeActive is set by startMapRoute and cleared when the marker reaches its target;
     * routeFrom is then -1, which matches no map slot.
     */
    public static boolean routeActive;
    public static boolean routeDone;
    public static int routeStartTime;
    public static byte routeFrom;
    /**
     * Half the screen width, used as the wrap width for the map info text.
     */
    public static final int centerX;
    /**
     * Holds the previous frame's info text, whose size sets the next frame's text height.
     */
    public static Vector infoLines;
    private static Vector hintLines;
    public static int frameCounter;
    public static boolean creditsDone;
    private static Vector creditLines;
    /**
     * Credits scroll duration in milliseconds, 2000 per line after the first.
     */
    private static int creditsScrollRange;
    private static int creditsStartTime;
    public static boolean showLockIcon;
    /**
     * The popup stays up while numberPopupTicks, counted once per render call, has not passed
     * ArrayUtil.maxTicks.
     */
    public static boolean numberPopupActive;
    private static byte numberPopupTicks;

    static {
        // The three Font.getFont results are discarded; only the derived layout constants below
        // are kept.
        Font.getFont(0, 2, 16);
        Font.getFont(0, 0, 8);
        Font.getFont(0, 1, 8);
        menuTop = screenHeight / 2 + 6;
        menuBottom = menuTop + 66;
        centerX = screenWidth / 2;
        infoLines = new Vector();
        hintLines = new Vector();
        creditLines = new Vector();
    }

    /**
     * Reads x and y of elements 4 to 19 of Display2 element group 40 into one pair per slot; must
     * run before any map drawing indexes mapSlotPositions.
     */
    public static void loadButtonPositions() {
        mapSlotPos0 = new int[]{Display2.elemRect(40, 4, 0)[0], Display2.elemRect(40, 4, 0)[1]};
        mapSlotPos1 = new int[]{Display2.elemRect(40, 5, 0)[0], Display2.elemRect(40, 5, 0)[1]};
        mapSlotPos2 = new int[]{Display2.elemRect(40, 6, 0)[0], Display2.elemRect(40, 6, 0)[1]};
        mapSlotPos4 = new int[]{Display2.elemRect(40, 8, 0)[0], Display2.elemRect(40, 8, 0)[1]};
        mapSlotPos3 = new int[]{Display2.elemRect(40, 7, 0)[0], Display2.elemRect(40, 7, 0)[1]};
        mapSlotPos5 = new int[]{Display2.elemRect(40, 9, 0)[0], Display2.elemRect(40, 9, 0)[1]};
        mapSlotPos6 = new int[]{Display2.elemRect(40, 10, 0)[0], Display2.elemRect(40, 10, 0)[1]};
        mapSlotPos7 = new int[]{Display2.elemRect(40, 11, 0)[0], Display2.elemRect(40, 11, 0)[1]};
        mapSlotPos8 = new int[]{Display2.elemRect(40, 12, 0)[0], Display2.elemRect(40, 12, 0)[1]};
        mapSlotPos9 = new int[]{Display2.elemRect(40, 13, 0)[0], Display2.elemRect(40, 13, 0)[1]};
        mapSlotPos10 = new int[]{Display2.elemRect(40, 14, 0)[0], Display2.elemRect(40, 14, 0)[1]};
        mapSlotPos11 = new int[]{Display2.elemRect(40, 15, 0)[0], Display2.elemRect(40, 15, 0)[1]};
        mapSlotPos12 = new int[]{Display2.elemRect(40, 16, 0)[0], Display2.elemRect(40, 16, 0)[1]};
        mapSlotPos13 = new int[]{Display2.elemRect(40, 17, 0)[0], Display2.elemRect(40, 17, 0)[1]};
        mapSlotPos14 = new int[]{Display2.elemRect(40, 18, 0)[0], Display2.elemRect(40, 18, 0)[1]};
        mapSlotPos15 = new int[]{Display2.elemRect(40, 19, 0)[0], Display2.elemRect(40, 19, 0)[1]};
        // mapSlotPos16 reuses index 19, so slots 15 and 16 sit at the same point.
        mapSlotPos16 = new int[]{Display2.elemRect(40, 19, 0)[0], Display2.elemRect(40, 19, 0)[1]};
        // Array order follows the field names, so index n is mapSlotPosN whatever order the fields
        // were filled in.
        mapSlotPositions = new int[][]{mapSlotPos0, mapSlotPos1, mapSlotPos2, mapSlotPos3, mapSlotPos4, mapSlotPos5, mapSlotPos6, mapSlotPos7, mapSlotPos8, mapSlotPos9, mapSlotPos10, mapSlotPos11, mapSlotPos12, mapSlotPos13, mapSlotPos14, mapSlotPos15, mapSlotPos16};
    }

    /**
     * Loads HUD images once: first the map positions, then seven images from the /g2d archive,
     * then five separate PNG files.
     */
    public static void loadImages() {
        int i = 0; 
        if (loaded) {
        	return;
        }
        // Positions are reloaded on every attempt until the images succeed, since the loaded check
        // guards both.
        loadButtonPositions();
        try {
            // Four weapon images then three crosshair images are read in order from one archive, so the
            // counts must match its contents.
            ArrayUtil.open("/g2d");
            i = 0;
            while (i < 4) {
                weaponImages[i] = ArrayUtil.nextImage();
                ++i;
            }
            i = 0;
            while (i < 3) {
                crosshairImages[i] = ArrayUtil.nextImage();
                ++i;
            }
            ArrayUtil.close();
            frameImage = Image.createImage("/fr_game.png");
            lockImage = Image.createImage("/lock.png");
            damageImage = Image.createImage("/dmgL.png");
            muzzleFlashImage = Image.createImage("/wm.png");
            antiRadImage = Image.createImage("/antirad.png");
            // Not reached if any load throws, so images loaded before the failure stay set while
            // loaded stays false.
            loaded = true;
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Draws the selected weapon icon at the bottom right, adding a muzzle flash and the reload and
     * switch slide animations driven by LevelScene.gameTime.
     */
    private static void drawWeapon(final byte icon) {
        // Baseline for the icon's bottom edge, 10 pixels below the top of frame 8 measured from
        // the screen bottom.
        final int top = screenHeight - Display2.frameHeight(8) + 10;
        int x = screenWidth - GameHud.weaponImages[icon].getWidth();
        int y = top - GameHud.weaponImages[icon].getHeight();
        // showMarker is cleared after one draw, so it gives a single flash frame; recoiling keeps
        // the flash for as long as it stays true.
        if (LevelScene.recoiling || GameData.showMarker) {
            int dx = 0;
            int dy = 0;
            switch (icon) {
                case 1: {
                    dx = 25; dy = 10; break;
                }
                case 2: {
                    dx = 10; dy = 25; break;
                }
                case 3: {
                    dx = 10; dy = 20; break;
                }
                default: {
                    break;
                }
            }
            // Flash is centred at an icon-specific offset from the icon's top-left, e.g. (x + 25,
            // y + 10) for icon 1, using y before any reload or switch shift.
            graphics.drawImage(GameHud.muzzleFlashImage, x + dx - (GameHud.muzzleFlashImage.getWidth() >> 1), y + dy - (GameHud.muzzleFlashImage.getHeight() >> 1), 0);
            GameData.showMarker = false;
        }
        if (GameData.reloading) {
            final int elapsed = (int)LevelScene.gameTime - GameData.reloadStart;
            final short duration = GameData.reloadDuration;
            // Once elapsed passes the duration the flag is cleared and the icon draws at rest this
            // frame.
            if (elapsed <= duration) {
                // Example for the first half: top - height 100, duration 1000, elapsed 250 gives y
                // = 100 + 25 = 125.
                if (elapsed <= duration / 2) {
                    // First half of the reload moves the icon down in proportion to elapsed time;
                    // the second half recomputes y from top instead of adding, so the motion is
                    // not continuous at the midpoint.
                    y += (top - GameHud.weaponImages[icon].getHeight()) * elapsed / duration;
                } else {
                    // Example for the second half: height 40, elapsed 750 of 1000 gives y = top -
                    // 30, 10 pixels below rest, reaching rest as elapsed nears the duration.
                    y = top - GameHud.weaponImages[icon].getHeight() * elapsed / duration;
                }
            } else {
                GameData.reloading = false;
            }
        }
        if (GameData.switchingWeapon) {
            final int elapsed = (int)LevelScene.gameTime - GameData.switchStart;
            final short duration = GameData.switchDuration;
            if (elapsed <= duration) {
                if (elapsed <= duration / 2) {
                    // In the first half of the switch animation only the active slot's icon is
                    // drawn, sliding from its resting row, and the method returns before the
                    // selected icon is drawn.
                    final int activeY = top - GameHud.weaponImages[GameData.activeSlot].getHeight() + (top - GameHud.weaponImages[GameData.activeSlot].getHeight() - 10) * elapsed / duration;
                    final int activeX = screenWidth - GameHud.weaponImages[GameData.activeSlot].getWidth();
                    GameHud.graphics.drawImage(GameHud.weaponImages[GameData.activeSlot], activeX, activeY, 0);
                    return;
                }
                // Same rise as the reload's second half; when both animations run, this assignment
                // replaces the reload's y.
                y = top - GameHud.weaponImages[icon].getHeight() * elapsed / duration;
            } else {
                GameData.switchingWeapon = false;
            }
        }
        graphics.drawImage(GameHud.weaponImages[icon], x, y, 0);
    }

    /**
     * Centres the chosen crosshair on screen; panel 0 also shows a text label for the aimed object
     * above it.
     */
    private static void drawCrosshair(final byte panel) {
        final int x = screenWidth / 2 - GameHud.crosshairImages[panel].getWidth() / 2;
        final int y = screenHeight / 2 - GameHud.crosshairImages[panel].getHeight() / 2;
        GameHud.graphics.drawImage(GameHud.crosshairImages[panel], x, y, 0);
        if (LevelScene.findHitObject() && panel == 0) {
        	short key;
			// The object's flag goes through the same table as dialogue speakers; flags with no
			// entry give -1 and no label.
			if((key = mapKeyToIcon(LevelScene.getObjectFlag(LevelScene.hitObjectIndex))) == -1) {
				return;
			}
            // Label is centred on the screen, 5 pixels right, with its baseline one line above the
            // crosshair top.
            BitmapFont.drawString(0, key, screenWidth / 2 - BitmapFont.getWidthOfSegment(0, key) / 2 + 5, y - BitmapFont.getLineHeight(0), 0);
        }
    }

    /**
     * Drawn only while LevelScene.returning holds, so render may choose it and still draw nothing.
     */
    private static void drawLockIcon() {
        if (LevelScene.returning) {
            graphics.drawImage(GameHud.lockImage, screenWidth / 2 - GameHud.lockImage.getWidth() / 2, screenHeight / 2 - GameHud.lockImage.getHeight() / 2, 0);
        }
    }

    /**
     * Draws the damage edge overlay and a three-row health bar; compact places the bar at element
     * 6 of group 37 and skips the damage overlay.
     */
    public static void drawStatusBars(final boolean compact) {
        if (GameHud.frameImage == null) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (damageFlash && !compact) {
            // The flag expires here but the overlay is still drawn this frame.
            if (LevelScene.gameTime >= damageFlashEnd) {
                damageFlash = false;
            }
            // Shooting shows the overlay on both edges, having a target only the left, and
            // otherwise only the right.
            if (LevelScene.shooting) {
                graphics.drawImage(GameHud.damageImage, 0, screenHeight / 2 - GameHud.damageImage.getHeight() / 2, 0);
                // Transform 2 is Sprite.TRANS_MIRROR, so the right-edge copy is the left image
                // flipped horizontally.
                graphics.drawRegion(GameHud.damageImage, 0, 0, GameHud.damageImage.getWidth(), GameHud.damageImage.getHeight(), 2, screenWidth - GameHud.damageImage.getWidth(), screenHeight / 2 - GameHud.damageImage.getHeight() / 2, 0);
            } else if (LevelScene.hasTarget()) {
                graphics.drawImage(GameHud.damageImage, 0, screenHeight / 2 - GameHud.damageImage.getHeight() / 2, 0);
            } else {
                graphics.drawRegion(GameHud.damageImage, 0, 0, GameHud.damageImage.getWidth(), GameHud.damageImage.getHeight(), 2, screenWidth - GameHud.damageImage.getWidth(), screenHeight / 2 - GameHud.damageImage.getHeight() / 2, 0);
            }
        }
        // Bar length scales health to a 55-pixel maximum, e.g. 30 of 60 gives 27; maxHealth must be
        // non-zero or this throws ArithmeticException.
        final int barLength = 55 * GameData.health / GameData.maxHealth;
        int x;
        int y;
        if (compact) {
            x = Display2.elemRect(37, 6, 0)[0] + Display2.frameWidth(10);
            y = Display2.elemRect(37, 6, 0)[1] + Display2.frameHeight(10) / 2 - 1;
        } else {
            x = Display2.elemRect(10, 1, 0)[0] + 1;
            y = Display2.elemRect(10, 1, 0)[1] + Display2.frameHeight(10) / 2 - 1;
        }
        int color = 0;
        // Three 1-pixel rows, the outer two in one colour and the middle in another; 3 * row / 3
        // is just row, so they stack on consecutive lines.
        for (byte row = 0; row < 3; row++) {
            switch (row) {
                case 0: {
                    color = 9251614;
                    break;
                }
                case 1: {
                    color = 15704963;
                    break;
                }
                case 2: {
                    color = 9251614;
                    break;
                }
            }
            graphics.setColor(color);
            graphics.fillRect(x, y + 3 * row / 3, barLength, 1);
        }
    }

    /**
     * Draws the anti-radiation icon and a bar for the remaining invulnerable time, full at 20000:
     * 10000 gives 55 * 10000 / 20000 = 27 pixels.
     */
    private static void drawProgressBar() {
        final int x = Display2.elemRect(11, 0, 0)[0];
        final int y = Display2.elemRect(11, 1, 0)[1] + Display2.frameHeight(11) / 2 - 1;
        final int barX = Display2.elemRect(11, 1, 0)[0] + 1;
        final int barLength = 55 * GameData.invulnerableTime / 20000;
        // The icon's top is lifted by the same half-frame offset added to y, so it lines up with
        // the top of frame 11 of element 1.
        graphics.drawImage(GameHud.antiRadImage, x, y - (Display2.frameHeight(11) / 2 - 1), 0);
        int color = 0;
        for (byte row = 0; row < 3; row++) {
            switch (row) {
                case 0: {
                    color = 1594115;
                    break;
                }
                case 1: {
                    color = 2670136;
                    break;
                }
                case 2: {
                    color = 1594115;
                    break;
                }
            }
            graphics.setColor(color);
            graphics.fillRect(barX, y + 3 * row / 3, barLength, 1);
        }
    }

    /**
     * Draws the bottom strip, the HUD frame, the soft-key labels and the ammo counter for the
     * selected slot.
     */
    private static void drawBottomBar() {
        if (GameHud.frameImage == null) {
            return;
        }
        graphics.setColor(0);
        // Black strip of half frame 7's height along the bottom edge, drawn before the frame image
        // so the frame covers it.
        graphics.fillRect(0, screenHeight - (Display2.frameHeight(7) >> 1), screenWidth, Display2.frameHeight(7) >> 1);
        graphics.drawImage(GameHud.frameImage, 0, 0, 0);
        final int baseX = screenWidth / 2 - 36 + 7;
        final int baseY = screenHeight - Display2.frameHeight(12);
        drawButton(1, 0, 1, true);
        final int iconId;
        // Right key label depends on what is aimed at: an object first, then a spawn point,
        // otherwise the default label.
        if (GameData.objectAimed) {
            iconId = 388;
        } else if (GameData.spawnAimed) {
            iconId = 38;
        } else {
            iconId = 389;
        }
        drawButton(1, 0, 1, true);
        drawButton(0, 1, iconId, true);
        final int digitWidth = BitmapFont.getWidthOfSegment(1, 377);
        // Ammo is right-aligned against the separator at baseX + 24: with digitWidth 5, 7 rounds
        // start 6 pixels left and 15 rounds start 10 pixels left.
        final int numberX = baseX + 24 - ((GameData.ammo[GameData.selectedSlot] / 10 > 0) ? (digitWidth * 2) : (digitWidth + 1));
        final int textY = baseY + Display2.frameHeight(12) / 2 - BitmapFont.getLineHeight(1) / 2;
        BitmapFont.drawNumber(1, GameData.ammo[GameData.selectedSlot], numberX, textY, 0);
        BitmapFont.drawString(1, 377, baseX + 24, textY, 0);
        final int magazineX = baseX + 24 + digitWidth;
        int magazineSize = 0;
        // The number after the separator is a fixed size per slot; any slot outside 0..3 shows 0.
        switch (GameData.selectedSlot) {
            case 0: {
                magazineSize = 12;
                break;
            }
            case 1: {
                magazineSize = 30;
                break;
            }
            case 2: {
                magazineSize = 20;
                break;
            }
            case 3: {
                magazineSize = 25;
                break;
            }
        }
        BitmapFont.drawNumber(1, magazineSize, magazineX, textY, 0);
    }

    /**
     * Rebuilds textLines from GameData.itemIds, wrapped to 150 pixels in font 0; must run before
     * the dialogue screen reads textLines.
     */
    public static void loadDialogueLines() {
        GameHud.scrollTicks = 0;
        final int listCount = GameData.itemIds.length;
        GameHud.textLines = new Vector[listCount];
        for (byte index = 0; index < listCount; index++) {
            if (GameData.itemIds[index] != -1) {
                GameHud.textLines[index] = BitmapFont.splitLines(GameData.itemIds[index], 150, 0);
            }
        }
    }

    /**
     * Restarts the 4-second hold before the dialogue description starts scrolling.
     */
    public static void resetTimers() {
        startTime = (int)System.currentTimeMillis();
        scrollOffset = 0;
        lastScroll = 0;
    }

    /**
     * Shows the selected description in a 150 by 65 box; text longer than the box scrolls up after
     * a hold, then jumps back to the top.
     */
    private static void drawScrollingList() {
        final int rowHeight = BitmapFont.getLineHeight(0);
        // Rows that fit the 66-pixel box, e.g. 5 for a 12-pixel line height.
        final int rowsPerPage = 66 / rowHeight;
        // Description rows sit at even indices of textLines, so selectedRow * 2 picks the
        // description and drawAnswers uses the odd slot after it.
        final int totalHeight = BitmapFont.getLineHeight(0) * GameHud.textLines[GameData.selectedRow * 2].size();
        if (GameHud.textLines[GameData.selectedRow * 2].size() > rowsPerPage) {
            int elapsed;
            // Truncating both times to int still gives the right elapsed value for short spans;
            // steps come every 200 ms after 4000 ms, each moving a quarter line, 3 pixels for a
            // 12-pixel line.
            if ((elapsed = (int)(System.currentTimeMillis() - startTime)) >= 4000 && elapsed - lastScroll >= 200) {
                lastScroll = elapsed;
                scrollOffset += rowHeight / 4;
                scrollY = 12 + rowHeight - scrollOffset;
                // After the whole text has moved past, the position and timers reset, so the hold
                // repeats before the next pass.
                if (scrollOffset > totalHeight) {
                    scrollY = 12 + rowHeight;
                    resetTimers();
                }
            }
        } else {
            // Short descriptions stay fixed one line below y = 12.
            scrollY = 12 + rowHeight;
        }
        // Clip starts where unscrolled text begins, so lines scrolled above it are hidden.
        GameHud.graphics.setClip(10, 12 + rowHeight, 150, 65);
        BitmapFont.drawLines(GameData.itemIds[GameData.selectedRow * 2], 10, scrollY, 0, 0, GameHud.graphics, 0, -1, GameHud.textLines[GameData.selectedRow * 2]);
    }

    /**
     * Lists the answer rows for the selected entry below the description, highlighting the focused
     * one and shifting the list so an overflowing focused answer fits.
     */
    private static void drawAnswers() {
        // Speaker 21 turns on a mode where all rows use font 0 and overflowing text scrolls on a
        // timer instead of following focus.
        final int special = (GameData.speaker == 21) ? 1 : 0;
        GameHud.graphics.setClip(10, GameHud.menuTop, 150, 65);
        if (!GameData.hideList && GameData.rowSizes.length != 0) {
            int extra = 0;
            int rowY = GameHud.menuTop;
            // rowSizes[firstRow] gives how many rows to draw; later entries decide how far each
            // next row's slot skips ahead.
            final byte rowCount = GameData.rowSizes[GameData.firstRow];
            for (byte row = 0; row < rowCount; row++) {
                int font = (row != GameData.focusIndex && special == 0) ? 1 : 0;
                // Example: row 0 uses slot (selectedRow * 2) + 1; if the next size entry is 1 the
                // next row's slot is two further, if it is 3 then extra grows by 4 and the slot is
                // eight further.
                final int slot = (GameData.selectedRow + extra) * 2 + 1;
                byte rowSize = (GameData.firstRow + 1 + extra > GameData.rowSizes.length - 1) ? 0 : GameData.rowSizes[GameData.firstRow + 1 + extra];
                extra += ((rowSize > 1) ? (rowSize + 1) : rowSize);
                // Rewrapped every frame because the row's font can differ from the one used by
                // loadDialogueLines.
                GameHud.textLines[slot] = BitmapFont.splitLines(GameData.itemIds[slot], 150, font);
                final int lineHeight = BitmapFont.getLineHeight(font);
                final int lineY = rowY;
                // Compared inside the loop, so only the first row of a frame can see a focus
                // change.
                final boolean changed = GameData.focusIndex != GameHud.lastSelection;
                GameHud.lastSelection = GameData.focusIndex;
                if (changed) {
                    scrolledToSelected = false;
                }
                // True when this row's text would reach menuBottom from its unshifted position.
                final boolean overflow = lineY + GameHud.textLines[slot].size() * lineHeight >= GameHud.menuBottom;
                boolean atTop;
                // Clears the shift when the focused row would start above menuTop, e.g. after
                // focus moves back up.
                if ((atTop = (lineY - scrollAdjust < GameHud.menuTop)) && row == GameData.focusIndex && special == 0) {
                    scrollAdjust = 0;
                }
                // Overflowing rows are drawn in font 1 until the focused one has been scrolled
                // into view.
                if (overflow && !scrolledToSelected) {
                    font = 1;
                }
                if (special != 0) {
                    font = 0;
                }
                // in the special mode overflowing text scrolls by itself after a short delay
                if (special != 0 && overflow) {
                    ++scrollTicks;
                    if (scrollTicks >= 50) {
                        // Moves up an eighth of a line per frame after 50 frames, and wraps back
                        // when the text bottom rises to menuTop + 33.
                        scrollAdjust += lineHeight >> 3;
                        if (lineY + GameHud.textLines[slot].size() * lineHeight - scrollAdjust <= GameHud.menuTop + 33) {
                            scrollAdjust = 0;
                            scrollTicks = 0;
                        }
                    }
                }
                BitmapFont.drawLines(GameData.itemIds[slot], 10, lineY - scrollAdjust, 0, font, GameHud.graphics, 0, -1, GameHud.textLines[slot]);
                // Next row starts half a line below this one: two 10-pixel lines give a step of
                // 25.
                rowY = lineY + GameHud.textLines[slot].size() * lineHeight + lineHeight / 2;
                // Sets the shift so the focused row's bottom meets menuBottom and stops drawing
                // this frame; the next frame draws with the shift.
                if (overflow && row == GameData.focusIndex && !scrolledToSelected && special == 0) {
                    scrollAdjust = lineY + GameHud.textLines[slot].size() * lineHeight - GameHud.menuBottom;
                    scrolledToSelected = true;
                    return;
                }
            }
        }
    }

    /**
     * Maps GameData.speaker to a header text id, with -1 for speakers outside 4..21.
     */
    private static short currentKeyIcon() {
        switch (GameData.speaker) {
            case 4: {
                return 340;
            }
            case 5: {
                return 339;
            }
            case 6: {
                return 337;
            }
            case 7: {
                return 338;
            }
            case 8: {
                return 343;
            }
            case 9: {
                return 345;
            }
            case 10: {
                return 344;
            }
            case 11: {
                return 348;
            }
            case 12: {
                return 350;
            }
            case 13: {
                return 349;
            }
            case 14: {
                return 351;
            }
            case 15: {
                return 342;
            }
            case 16: {
                return 341;
            }
            case 17: {
                return 347;
            }
            case 18: {
                return 346;
            }
            case 19: {
                return 352;
            }
            case 20: {
                return 353;
            }
            case 21: {
                return 387;
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Same table as currentKeyIcon, entry for entry, applied to an object flag for the crosshair
     * label.
     */
    private static short mapKeyToIcon(short key) {
        switch (key) {
	        case 4: {
	            return 340;
	        }
	        case 5: {
	            return 339;
	        }
	        case 6: {
	            return 337;
	        }
	        case 7: {
	            return 338;
	        }
	        case 8: {
	            return 343;
	        }
	        case 9: {
	            return 345;
	        }
	        case 10: {
	            return 344;
	        }
	        case 11: {
	            return 348;
	        }
	        case 12: {
	            return 350;
	        }
	        case 13: {
	            return 349;
	        }
	        case 14: {
	            return 351;
	        }
	        case 15: {
	            return 342;
	        }
	        case 16: {
	            return 341;
	        }
	        case 17: {
	            return 347;
	        }
	        case 18: {
	            return 346;
	        }
	        case 19: {
	            return 352;
	        }
	        case 20: {
	            return 353;
	        }
	        case 21: {
	            return 387;
	        }
	        default: {
	            return -1;
	        }
        }
    }

    /**
     * Clears the screen and, once both item arrays exist, draws the dialogue frame, speaker
     * header, back key, description and answers in that order.
     */
    private static void drawDialogue() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameHud.screenWidth, screenHeight);
        if (GameData.itemIds != null && GameData.rowSizes != null) {
            Display2.drawFrame(graphics, 34, 0, -3);
            int keyY = 5;
            final short keyIcon;
            // The header for id 387 is moved down past 23 pixels plus elements 3, 4 and 5 of
            // Display2 group 1.
            if ((keyIcon = currentKeyIcon()) == 387) {
                keyY = 5 + (23 + Display2.elemRect(1, 3, 0)[3] + Display2.elemRect(1, 4, 0)[3] + Display2.elemRect(1, 5, 0)[3]);
            }
            BitmapFont.drawString(0, keyIcon, 15, keyY, 0);
            drawButton(0, 1, 371, true);
            drawScrollingList();
            drawAnswers();
        }
    }

    /**
     * Draws one soft-key label, left when left is 1 and otherwise right when right is 1; every
     * call in this class passes pressed as true.
     */
    public static void drawButton(final int left, final int right, final int icon, final boolean pressed) {
        if (left == 1) {
            int x;
            int y;
            // Only the unpressed form draws the key frame, and its label sits one pixel lower.
            if (!pressed) {
                Display2.drawFrame(graphics, 7, 0, 0);
                x = Display2.frameWidth(7) / 4;
                y = screenHeight - Display2.frameHeight(7) + 2;
            } else {
                x = Display2.frameWidth(7) / 4;
                y = screenHeight - Display2.frameHeight(7) + 1;
            }
            leftGlyph: {
                if (icon != -1) {
                    // When LevelScene.state is 1 the left label uses font 1.
                    if (LevelScene.state == 1) {
                        BitmapFont.drawString(1, icon, x, y, 0);
                        break leftGlyph;
                    }
                    BitmapFont.drawString(0, icon, x, y, 0);
                }
            }
        } else if (right == 1) {
            int x;
            int y;
            if (!pressed) {
                Display2.drawFrame(graphics, 8, 0, 0);
                x = screenWidth - 3 * Display2.frameWidth(7) / 4;
                y = screenHeight - Display2.frameHeight(7) + 2;
            } else {
                x = screenWidth - 3 * Display2.frameWidth(7) / 4;
                y = screenHeight - Display2.frameHeight(7) + 1;
            }
            if (icon != -1) {
                // The right label uses font 1 in state 1, or when it is 389 and none of items 117,
                // 118 or 119 is held; otherwise font 0.
                if ((icon != 389 || GameData.hasItem((short)117) || GameData.hasItem((short)118) || GameData.hasItem((short)119)) && LevelScene.state != 1) {
                    BitmapFont.drawString(0, icon, x, y, 0);
                } else {
                    BitmapFont.drawString(1, icon, x, y, 0);
                }
            }
        }
    }

    /**
     * Full map screen: background, route animation or target crosshair, stage markers, the info
     * text and the right key.
     */
    private static void drawMapScreen() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Background image 12 is centred horizontally at the top.
        final int x = screenWidth / 2 - Display2.images[12].getWidth() / 2;
        graphics.drawImage(Display2.images[12], x, 0, 0);
        drawRoute();
        graphics.setColor(16711680);
        for (byte slot = 0; slot < 17; ++slot) {
            // Stage markers show for unlocked slots plus the current stage and the route start;
            // all 17 slots need mapSlotPositions loaded first.
            if (GameData.isUnlocked(slot) || slot == LevelScene.stage || slot == GameHud.routeFrom) {
                // Slots whose LevelScene flag is false, other than slot 0, use part 57; the rest
                // use part 58, both offset 5 pixels up and left of the point.
                if (!LevelScene.flags[slot] && slot != 0) {
                    Display2.drawPart(graphics, 57, GameHud.mapSlotPositions[slot][0] - 5, GameHud.mapSlotPositions[slot][1] - 5, 0);
                } else {
                    Display2.drawPart(graphics, 58, GameHud.mapSlotPositions[slot][0] - 5, GameHud.mapSlotPositions[slot][1] - 5, 0);
                }
            }
        }
        drawInfoText();
        drawButton(0, 1, 390, true);
    }

    /**
     * Starts the marker's move from the current stage; drawRoute reads the start time and the
     * target subStage.
     */
    public static void startMapRoute() {
        GameHud.routeStartTime = (int)System.currentTimeMillis();
        GameHud.routeFrom = (byte) LevelScene.stage;
        GameHud.routeActive = true;
    }

    /**
     * Moves a marker from routeFrom to subStage in a straight line, then ends the route; crosshair
     * lines through subStage are drawn on every call.
     */
    private static void drawRoute() {
        graphics.setColor(65280);
        if (GameHud.routeActive) {
            // Both times are int-truncated, and the int subtraction wraps, so the difference is
            // still correct over short spans.
            final int elapsed = (int)System.currentTimeMillis() - GameHud.routeStartTime;
            final int fromX = GameHud.mapSlotPositions[GameHud.routeFrom][0];
            final int fromY = GameHud.mapSlotPositions[GameHud.routeFrom][1];
            final int toX = GameHud.mapSlotPositions[LevelScene.subStage][0];
            final int toY = GameHud.mapSlotPositions[LevelScene.subStage][1];
            // Travel time at 30 pixels per second: a 60 by 80 offset gives distance 100 and 1000 *
            // 100 / 30 = 3333 ms.
            final int duration = 1000 * (int)Math.sqrt((toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY)) / 30;
            // Zero distance gives duration 0 and ends the route at once.
            if (elapsed <= duration && duration > 0) {
                final int posX = fromX + (toX - fromX) * elapsed / duration;
                final int posY = fromY + (toY - fromY) * elapsed / duration;
                Display2.drawPart(graphics, 60, posX, posY, 0);
            } else {
                graphics.drawLine(GameHud.mapSlotPositions[LevelScene.subStage][0], 0, GameHud.mapSlotPositions[LevelScene.subStage][0], GameHud.screenHeight);
                graphics.drawLine(0, GameHud.mapSlotPositions[LevelScene.subStage][1], GameHud.screenWidth, GameHud.mapSlotPositions[LevelScene.subStage][1]);
                // routeDone stays true after the route ends.
                GameHud.routeActive = false;
                GameHud.routeDone = true;
                GameHud.routeFrom = -1;
            }
        }
        graphics.drawLine(GameHud.mapSlotPositions[LevelScene.subStage][0], 0, GameHud.mapSlotPositions[LevelScene.subStage][0], GameHud.screenHeight);
        graphics.drawLine(0, GameHud.mapSlotPositions[LevelScene.subStage][1], GameHud.screenWidth, GameHud.mapSlotPositions[LevelScene.subStage][1]);
    }

    /**
     * Draws the stage description at the bottom left, wrapped to half the screen width, or a
     * fallback text for some stages.
     */
    private static void drawInfoText() {
        // Height comes from infoLines before it is rebuilt below, so it uses the previous frame's
        // line count; the first frame uses 0 lines.
        final int y = screenHeight - Display2.frameHeight(7) - BitmapFont.getLineHeight(0) * (GameHud.infoLines.size() + 1);
        final int textId = GameData.getSlotOffset((byte) LevelScene.subStage) + 354;
        if (LevelScene.subStage == 0) {
            GameHud.infoLines = BitmapFont.splitLines(385, GameHud.centerX, 0);
            BitmapFont.drawLines(385, 5, y, 0, 0, graphics, 0, -1, GameHud.infoLines);
            return;
        }
        // Any stage whose slot offset is 0 or more gets its own text id, 354 plus the offset.
        if (textId >= 354) {
            GameHud.infoLines = BitmapFont.splitLines(textId, GameHud.centerX, 0);
            BitmapFont.drawLines(textId, 5, y, 0, 0, graphics, 0, -1, GameHud.infoLines);
            return;
        }
        // With a negative offset only subStages 1, 6 and 12 show text 386; the others show
        // nothing.
        if (LevelScene.subStage == 1 || LevelScene.subStage == 6 || LevelScene.subStage == 12) {
            GameHud.hintLines = BitmapFont.splitLines(386, GameHud.centerX, 0);
            BitmapFont.drawLines(386, 5, y, 0, 0, graphics, 0, -1, GameHud.hintLines);
        }
    }

    private static void drawGameOver() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameHud.screenWidth, screenHeight);
        // Two centred lines one line height above and below the middle, the second 10 pixels
        // right.
        BitmapFont.drawString(0, 368, GameHud.screenWidth / 2 - BitmapFont.getWidthOfSegment(0, 368) / 2, GameHud.screenHeight / 2 - BitmapFont.lineHeight[0], 0);
        BitmapFont.drawString(0, 369, GameHud.screenWidth / 2 - BitmapFont.getWidthOfSegment(0, 369) / 2 + 10, GameHud.screenHeight / 2 + BitmapFont.lineHeight[0], 0);
    }

    private static void drawDeathScreen() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameHud.screenWidth, screenHeight);
        BitmapFont.drawString(0, 370, GameHud.screenWidth / 2 - BitmapFont.getWidthOfSegment(0, 370) / 2 + 5, GameHud.screenHeight / 2, 0);
    }

    /**
     * Text is placed at a fixed 20 pixels left of centre instead of measured.
     */
    private static void drawLoadingScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameHud.screenWidth, screenHeight);
        BitmapFont.drawString(0, 41, GameHud.screenWidth / 2 - 20, GameHud.screenHeight / 2 - BitmapFont.getLineHeight(0) / 2, 0);
    }

    /**
     * Prepares the credits: wraps text 378 to 115 pixels and backdates the start 3000 ms, so the
     * 6000 ms hold in drawCredits lasts 3000 ms.
     */
    public static void startCredits() {
        GameHud.creditLines = BitmapFont.splitLines(378, 115, 0);
        GameHud.creditsScrollRange = (GameHud.creditLines.size() - 1) * 2000;
        GameHud.creditsStartTime = (int)System.currentTimeMillis() - 3000;
    }

    /**
     * Holds the credits at y = 45, then scrolls them up through a 115 by 130 clip, and sets
     * creditsDone when the scroll time is over.
     */
    private static void drawCredits() {
        final int totalHeight = GameHud.creditLines.size() * BitmapFont.getLineHeight(0);
        int y = 45;
        int elapsed = (int)(System.currentTimeMillis() - GameHud.creditsStartTime);
        boolean scrolling = false;
        if (elapsed >= 6000) {
            elapsed -= 6000;
            scrolling = true;
        }
        final int scrollRange = GameHud.creditsScrollRange;
        if (scrolling) {
            // Past the range the frame is not drawn at all; the caller is expected to react to
            // creditsDone.
            if (elapsed > scrollRange) {
                GameHud.creditsDone = true;
                return;
            }
            // Example: 11 lines of 12 pixels give 20000 ms and 132 pixels; 10000 ms into the
            // scroll y is 45 - 66 = -21.
            y = 45 - totalHeight * elapsed / scrollRange;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        Display2.drawFrame(graphics, 43, 0, 0);
        graphics.setClip(56, 45, 115, 130);
        BitmapFont.drawLines(378, 56, y, 0, 0, graphics, 0, -1, GameHud.creditLines);
        // The clip is reset so later drawing, such as the back key, is not cut to the text box.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Restarts the popup's frame count; the value shown is GameData.numberPopupValue.
     */
    public static void startNumberPopup() {
        GameHud.numberPopupTicks = 0;
        GameHud.numberPopupActive = true;
    }

    /**
     * Shows a number with a trailing glyph at the right edge, centred vertically, for
     * ArrayUtil.maxTicks render calls.
     */
    private static void drawNumberPopup() {
        ++GameHud.numberPopupTicks;
        if (GameHud.numberPopupTicks <= ArrayUtil.maxTicks) {
            int digits = 2;
            if (GameData.numberPopupValue < 100) {
                digits = 2;
            }
            // This check also covers values below 100, so any value below 1000 reserves three
            // 6-pixel digit widths, e.g. 250 starts at screenWidth - 18.
            if (GameData.numberPopupValue < 1000) {
                digits = 3;
            }
            if (GameData.numberPopupValue >= 1000) {
                digits = 4;
            }
            final int x = GameHud.screenWidth - 6 * digits;
            final int y = GameHud.screenHeight / 2;
            BitmapFont.drawNumber(0, GameData.numberPopupValue, x, y, 0);
            // The trailing glyph takes the last 6 pixels of the screen width.
            BitmapFont.drawString(0, 66, GameHud.screenWidth - 6, y, 0);
        } else {
            GameHud.numberPopupTicks = 0;
            GameHud.numberPopupActive = false;
        }
    }

    /**
     * Per-frame entry point; the checks run in order, so loading and credits screens draw even
     * when hideHud is set, and the other full screens return before the gameplay HUD.
     */
    public static void render() {
        if (LevelScene.state == 0 || LevelScene.state == 13 || LevelScene.state == -2) {
            drawLoadingScreen();
            return;
        }
        if (LevelScene.state == 14) {
            drawCredits();
            drawButton(0, 1, 371, true);
            return;
        }
        if (GameData.hideHud) {
            return;
        }
        if (LevelScene.state == 11) {
            drawGameOver();
            return;
        }
        if (LevelScene.state == 4) {
            drawDeathScreen();
            return;
        }
        if (LevelScene.state == 5) {
            drawMapScreen();
            return;
        }
        if (LevelScene.state == 9) {
            drawDialogue();
            return;
        }
        // stalkerMode skips the weapon and crosshair but keeps the bars below.
        if (!LevelScene.stalkerMode) {
            // With selection locked, no weapon is drawn and crosshair 2 is used.
            if (!GameData.selectionLocked) {
            	drawWeapon(GameData.selectedSlot);
            	
            	// Crosshair 0 is used when aiming at an object or spawn point; otherwise the lock
            	// icon or crosshair 1 follows showLockIcon.
            	if (LevelScene.findHitObject() || LevelScene.findHitSpawn()) {
                    drawCrosshair((byte)0);
                } else {
                    if (GameHud.showLockIcon) {
                        drawLockIcon();
                    } else {
                        drawCrosshair((byte)1);
                    }
                }
            } else {
                drawCrosshair((byte)2);
            }
        }
        // The frame image is drawn after the weapon, so it covers the bottom of the icon; the bars
        // come after so they show on the frame.
        drawBottomBar();
        drawStatusBars(false);
        if (GameData.invulnerable) {
            drawProgressBar();
        }
        if (GameHud.numberPopupActive) {
            drawNumberPopup();
        }
    }
}
