import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

// CarouselMenu: a sliding menu screen whose labels scroll horizontally.
// Transitions move the labels 20px per frame.
// Two item layouts: shortItems (no continue) and fullItems (with continue).
// selectItemSet() switches between them based on Main.instance.slotCount.
// Navigation: left key = previous, right key = next, center = select.
public final class CarouselMenu implements Screen {

    // Position offsets for sliding transitions
    private int labelX;
    private int prevLabelX = Config.centerX;

    // Screen state: 2 and 3 = slide animations, 4 = idle, 5 = show board
    private int state = -1;

    // Active item list (one of fullItems/shortItems)
    private Screen[] items;

    // Parallel action codes for current items
    private byte[] codes;

    // Index of previously-selected item (for smooth label slide)
    private int prevIndex;

    // Total count of current items (7 or 8)
    private int count;

    // Index of first selectable item
    public int firstIndex = 1;

    // Current selected item index
    public int index = firstIndex;

    // Screen dimensions
    public static int width = 208;
    public static int height = 208;

    // Action codes for the full item set
    private static final byte[] fullCodes = {4, 9, 10, 1, 1, 2, 15, 3};

    // Full cached array reference
    private static Screen[] fullItems;

    // Action codes for the short item set
    private static final byte[] shortCodes = {4, 9, 1, 1, 2, 15, 3};

    // Short cached array reference
    private static Screen[] shortItems;

    public CarouselMenu() {
        // The constructor spins 50 ms before setting up; items stays null until tick runs, so
        // select before tick fails.
        busyWait(50L);
		
        // Default to full mode
        this.codes = fullCodes;
        this.state = 4;
        
    }

    // Creates the item arrays.
    public final void tick() {
        // shortItems: indices 0-6
        shortItems = new Screen[]{
            Config.board,
            Config.board,
            Config.settingsMenu,
            Config.itemList,
            Config.itemList,
            this,
            Config.introScene
        };

        // fullItems: indices 0-7
        fullItems = new Screen[]{
            Config.board,
            Config.board,
            Config.board,
            Config.settingsMenu,
            Config.itemList,
            Config.itemList,
            this,
            Config.introScene
        };

        // Tick rebuilds both arrays each call; items stays the set that the codes belong to.
        this.items = this.codes == shortCodes ? shortItems : fullItems;
    }

    // Render menu based on current state.
    public final void render(Graphics gfx) {
        // Unknown states, including the initial -1, draw nothing; state 3 breaks instead of
        // returning, which ends the method the same way.
        switch (state) {
            case 2:
                renderSlideBack(gfx);
                return;

            case 3:
                renderSlideForward(gfx);
                break;

			case 4:
                renderIdle(gfx);
                return;

            case 5:
                // Create new Board and return to idle
                new Board(Display2.images[0]);
                state = 4;
                return;
        }
    }

    // D-pad input handler for menu navigation.
    public final void onKey(int code) {
        // Soft-key mapping runs before the switch, for every key code including ones the switch
        // ignores.
        GameCanvas.current.mapSoftKey(code);

        switch (code) {
            case -5:
            case 53:  // center key: select current item
                // Items and codes are parallel arrays indexed by the same index, so both must hold
                // at least index+1 entries.
                Main.instance.setScene(items[index], codes[index]);
                break;

            case -4:
            case 54:  // right: navigate forward
                moveNext();
                break;

            case -3:
            case 52:  // left: navigate backward
                movePrevious();
                break;
        }

        // Repaints after every key, even unhandled ones, so a started slide gets its first frame
        // drawn.
        Main.instance.repaint();
    }

    // Handles action codes from items[].
    // 0: nothing; 10: exit the MIDlet; 14: restore scene; 15: open store URL and restore scene.
    // 1 and all other codes: refresh the item set and return true; 16 also resets sound and menu.
    public final boolean onCommand(byte action) {
        switch (action) {
            case 0:
                return false;

            case 1:
                Audio.requestTrack(0);
                break;

            case 10: // Full exit
                try {
                    // destroyApp ends with notifyDestroyed; a second call would also end the
                    // launcher MicroEmulator returns to, so it is made only if destroyApp throws.
                    Main.instance.destroyApp(false);
                } catch (MIDletStateChangeException e) {
                    e.printStackTrace();
                    Main.instance.notifyDestroyed();
                }
                return false;

            case 14:
                Main.instance.restoreScene();
                return false;

            case 15: // Platform request + exit
                try {
                    Main.instance.platformRequest(Config.siteUrl);
                    // Any exception from the request or destroyApp is only printed; the scene is
                    // restored either way.
                    Main.instance.destroyApp(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Main.instance.restoreScene();
                return false;

            default:
                break;
        }

        // Choose the item list depending on available slots
        selectItemSet(Main.instance.slotCount > 0);

        if (action == 16) {
            // Reset sound, display and menu items
            Audio.musicState = 0;
            // With 16, sound, display and menu are reset after the item set is chosen.
            Display2.saveSettings();
            ((MainMenu) Config.settingsMenu).initLayout();
        }

        return true;
    }

    // Advance to the next menu item (cycles through indices firstIndex..count-1)
    private void moveNext() {
        // A second press in the same direction is dropped rather than queued, so index moves once
        // per slide.
        if (state == 2) return; // already animating this way — ignore

        prevIndex = index;
        // Wraps from count-1 back to firstIndex, so index 0 is never selected by navigation; with
        // count 8 it cycles 1..7.
        if (index == count - 1) {
            index = firstIndex;
        } else {
            index++;
        }

        if (state == 3) {
            // Interrupt opposite animation: swap offsets
            prevLabelX += labelX;
            labelX = prevLabelX - labelX;
            prevLabelX -= labelX;
        } else {
            // The new label starts one screen width to the right of the old one; at 208 wide with
            // centerX r it starts at 208+r and reaches r after about 11 frames of 20px.
            labelX = width + prevLabelX;
        }
        state = 2;
    }

    // Go to previous menu item (cycles in reverse)
    private void movePrevious() {
        if (state == 3) return; // already animating this way — ignore

        prevIndex = index;
        // Wraps from firstIndex to count-1, mirroring moveNext.
        if (index == firstIndex) {
            index = count - 1;
        } else {
            index--;
        }

        if (state == 2) {
            // Interrupt opposite animation: swap offsets
            prevLabelX += labelX;
            labelX = prevLabelX - labelX;
            prevLabelX -= labelX;
        } else {
            // The new label starts one screen width to the left of the old one.
            labelX = -width + prevLabelX;
        }
        state = 3;
    }

    // Render idle menu (state 4).
    private void renderIdle(Graphics gfx) {
        gfx.setColor(0);
        gfx.fillRect(0, 0, width, height);
        gfx.drawImage(Display2.images[2], width >> 1, height >> 1, 3);
        gfx.setColor(0xEE9D31);
        // Both text and the transition draw at centerX, so an idle label lines up with where a
        // slide ends.
        BitmapFont.drawString(0, Config.menuLabels[index], Config.centerX, Config.footerY, 9);
    }

    // Render slide transition (state 2).
    // Both labels move 20px left per frame until the new one reaches centerX.
    // Always calls repaint() at the end.
    private void renderSlideBack(Graphics gfx) {
        labelX -= 20;
        prevLabelX -= 20;
        // A 1 ms spin sets a floor on frame time so the 20px steps are not drawn too fast.
        busyWait(1L);

        // Clipping to the text band limits redraw to the label strip; the clip is restored to the
        // full screen before returning.
        gfx.setClip(0, Config.listBottomY, width, Config.listTopY);
        gfx.drawImage(Display2.images[2], width >> 1, height >> 1, 3);

        gfx.setColor(0xEE9D31);
        // Draw current item sliding in
        BitmapFont.drawString(0, Config.menuLabels[index], labelX, Config.footerY, 9);
        // Draw previous item sliding out
        BitmapFont.drawString(0, Config.menuLabels[prevIndex], prevLabelX, Config.footerY, 9);

        gfx.setClip(0, 0, width, height);

        // Stops once labelX is at or below centerX; labelX may overshoot by up to 19px and is
        // not snapped, only prevLabelX is reset.
        if (labelX > Config.centerX) {
            // keep animating
            Main.instance.repaint();
            return;
        }

        // Animation complete: snap to final position, return to idle
        prevLabelX = Config.centerX;
        state = 4;
        Main.instance.repaint();
    }

    // Render slide transition (state 3).
    // Both labels move 20px right per frame until the new one reaches centerX.
    // Always calls repaint() at the end.
    private void renderSlideForward(Graphics gfx) {
        labelX += 20;
        prevLabelX += 20;
        busyWait(1L);

        gfx.setClip(0, Config.listBottomY, width, Config.listTopY);
        gfx.drawImage(Display2.images[2], width >> 1, height >> 1, 3);

        gfx.setColor(0xEE9D31);
        // Draw current item sliding in
        BitmapFont.drawString(0, Config.menuLabels[index], labelX, Config.footerY, 9);
        // Draw previous item sliding out
        BitmapFont.drawString(0, Config.menuLabels[prevIndex], prevLabelX, Config.footerY, 9);

        gfx.setClip(0, 0, width, height);

        // Stops once labelX is at or above centerX, the mirror of the leftward test.
        if (labelX < Config.centerX) {
            // keep animating
            Main.instance.repaint();
            return;
        }

        // Animation complete: snap to final position, return to idle
        prevLabelX = Config.centerX;
        state = 4;
        Main.instance.repaint();
    }

    // Spins until the given number of milliseconds has passed.
    private static void busyWait(long millis) {
        long deadline = System.currentTimeMillis() + millis;
		// Blocks the calling thread for the whole wait; nothing else runs meanwhile.
		while (System.currentTimeMillis() < deadline) { }        
    }

    // Select active item set based on slots availability.
    private void selectItemSet(boolean hasSlots) {
        if (hasSlots) {
            this.items = fullItems;
            this.codes = fullCodes;
            Config.menuLabels = Config.fullLabels;
            // Count always matches the chosen array length, 8 for the full set and 7 for the short
            // one.
            this.count = this.items.length;
        } else {
            this.items = shortItems;
            this.codes = shortCodes;
            Config.menuLabels = Config.shortLabels;
            this.count = this.items.length;
        }
    }

}
