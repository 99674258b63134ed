import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The inventory, the character sheet, the stash and the trader on stage 0, reached the
 * way a player reaches them, then the item and stat rules they rest on.
 */
public class InventoryTest {
    /** The stash (flag 1) and the trader (flag 2) seen from spawn point 1 of stage 0. */
    private static final float STASH_YAW = 29.05f, TRADER_YAW = -45f;

    @BeforeClass
    public static void startANewGame() {
        Emulator.start();
        Emulator.frames(2);
        Emulator.press(-7); // sound on
        Emulator.press(-5); // New game
        // Waits at most 300 frames for the intro state, 14.
        for (int i = 0; i < 300 && LevelScene.state != 14; i++) {
            Emulator.frames(1);
        }
        Emulator.press(-7); // past the intro text
        Emulator.press(-5); // one letter of the name
        Emulator.press(-7); // store the slot
        assertInPlay();
    }

    /** Back to play from any of the screens, so that a failed test leaves the next one a game to play. */
    @After
    public void backToPlay() {
        // Closes whatever is open in order: screens first, then the menu.
        if (GameCanvas.current.scene == Config.screenManager) {
            Emulator.press(-7);
        }
        if (GameCanvas.current.scene == Config.menuScreen) {
            Emulator.press(-5); // row 0, resume, after a return to the menu
        }
        assertInPlay();
    }

    @Test
    public void inventoryDescribesAndEquipsTheSelectedItem() {
        hold(101, 117, 116);
        openMenuRow(3);
        ScreenManager screens = (ScreenManager) Config.screenManager;
        assertTrue(screens.currentScreen instanceof ActionPage);
        // Item 101's text is segment 311, and the medkit's is 327.
        assertEquals("item 101's description", 311, screens.textBlock.bodySegment);
        Emulator.press(-4);
        assertEquals(1, ScrollMenu.selection);
        assertEquals("the medkit's description", 327, screens.textBlock.bodySegment);
        Emulator.press(-3);
        Emulator.press(-5); // select equips 101
        assertEquals(101, GameData.slotItems[0]);
        // 101 gives 10 armor, and taking it off brings armor back to 0.
        assertEquals(10, GameData.armor);
        Emulator.press(-6); // the left soft key takes it off
        assertFalse(GameData.isEquipped((short) 101));
        assertEquals(0, GameData.armor);
        // Three items, so going left from row 0 lands on row 2.
        Emulator.press(-3); // wraps round to 116
        assertEquals(2, ScrollMenu.selection);
        Emulator.press(-6); // on; the rebuilt list starts again at its first item
        assertEquals(0, ScrollMenu.selection);
        Emulator.press(-3);
        Emulator.press(-6); // 116 keeps the equip label, so it stays on
        assertTrue(GameData.isEquipped((short) 116));
        // Load is counted in tenths of a kilogram: 40 + 3 + 100 = 143.
        assertEquals("4.0 + 0.3 + 10.0 kg", 143, GameData.currentLoad);
        Emulator.press(-7);
        assertSame(Config.menuScreen, GameCanvas.current.scene);
    }

    @Test
    public void characterSheetRaisesTheChosenStatWhilePointsRemain() {
        hold();
        // At level 2 there are two free points here: strength and agility take them, and endurance
        // finds none.
        Emulator.onEventThread(() -> GameData.level = 2);
        openMenuRow(4);
        ListPage sheet = (ListPage) ((ScreenManager) Config.screenManager).currentScreen;
        Emulator.press(-6); // strength
        assertEquals(1, GameData.stats[0]);
        // 300 tenths is 30 kg: 25 kg with no stats, plus 5 kg for the strength point.
        assertEquals(300, GameData.maxLoad);
        assertEquals(5, GameData.attackBonus);
        assertEquals(55, GameData.hitChance);
        Emulator.press(-2);
        Emulator.press(-6); // agility takes the last free point
        assertEquals(1, GameData.stats[1]);
        assertEquals(5, GameData.defenseBonus);
        Emulator.press(-1);
        Emulator.press(-1); // up from strength wraps to endurance
        assertEquals(2, sheet.selected);
        Emulator.press(-6); // no free points: nothing changes
        assertEquals(0, GameData.stats[2]);
        assertEquals(0, GameData.speedBonus);
        Emulator.press(-7);
        assertSame(Config.menuScreen, GameCanvas.current.scene);
    }

    @Test
    public void stashTradesItemsWithTheInventoryUntilItIsEmpty() {
        hold();
        aimAndOpen(1, STASH_YAW);
        ScreenManager screens = (ScreenManager) Config.screenManager;
        GameView stash = (GameView) screens.currentScreen;
        byte object = GameData.objectIndex;
        // Flag 1 marks the stash; after it is emptied, the flag drops to 0.
        assertEquals(1, LevelScene.getObjectFlag(object));
        assertArrayEquals(tokens(), GameData.stashItems);
        Emulator.press(-3); // left on the empty inventory keeps the cursor in the list
        assertEquals(0, ScrollMenu.selection);
        Emulator.press(-2); // down: the stash
        assertSame(screens.otherList, stash.currentState);
        Emulator.press(-6); // take 117
        assertEquals(1, GameData.listLength);
        assertEquals(117, GameData.inventory[0]);
        // It started with 6 tokens, so 5 remain after taking one.
        assertEquals(5, GameData.stashItems.length);
        Emulator.press(-1); // up: the inventory
        assertSame(screens.inventoryList, stash.currentState);
        Emulator.press(-6); // store it again
        assertEquals(0, GameData.listLength);
        // Stored items go to the end of the stash.
        assertEquals(117, GameData.stashItems[5]);
        Emulator.press(-2);
        // Five more takes leave one item, and taking that one closes the stash.
        for (int i = 0; i < 5; i++) {
            Emulator.press(-6);
        }
        assertSame(stash, screens.currentScreen);
        Emulator.press(-6); // the last item closes the stash
        assertInPlay();
        assertEquals(6, GameData.listLength);
        assertEquals(0, LevelScene.getObjectFlag(object));

        // Setting the flag back to 1 lets the right soft key open the stash again, with the aim
        // still on it.
        Emulator.onEventThread(() -> LevelScene.setObjectFlag(object, (short) 1));
        Emulator.frames(2);
        Emulator.press(-7);
        assertSame(stash, screens.currentScreen);
        Emulator.press(-7); // back closes it too
        assertInPlay();
        assertEquals(0, LevelScene.getObjectFlag(object));
    }

    @Test
    public void traderSellsAtHalfPriceAndBuysUntilTheStockIsGone() {
        hold(101);
        Emulator.onEventThread(() -> GameData.money = 2000);
        aimAndOpen(2, TRADER_YAW);
        ScreenManager screens = (ScreenManager) Config.screenManager;
        InfoPage trader = (InfoPage) screens.currentScreen;
        assertArrayEquals(tokens(), GameData.traderItems);
        // Sold at half price: 300 gives 150, so 2000 becomes 2150.
        Emulator.press(-6); // sell 101 (300) for 150
        assertEquals(2150, GameData.money);
        assertEquals(0, GameData.currentLoad);
        // The sold item goes to the end of the stock, after the 6 tokens.
        assertEquals(101, GameData.traderItems[6]);
        Emulator.press(-2); // down: the stock
        assertSame(screens.otherList, trader.current);
        Emulator.press(-6); // buy 117 for 100
        assertEquals(2050, GameData.money);
        assertEquals(3, GameData.currentLoad);
        assertEquals(117, GameData.inventory[0]);
        Emulator.press(-7); // back
        assertInPlay();
        byte object = LevelScene.hitObjectIndex;
        // Unlike the stash, the trader keeps flag 2 after trading.
        assertEquals("the trader stays open for trade", 2, LevelScene.getObjectFlag(object));

        Emulator.press(-7);
        Emulator.press(-2);
        for (int i = 0; i < 6; i++) {
            // 2050 - 1150 = 900, and the inventory ends with 1 + 6 = 7 items.
            Emulator.press(-6); // 100 + 150 + 300 + 250 + 150 + 200
        }
        assertInPlay();
        assertEquals(900, GameData.money);
        assertEquals(7, GameData.listLength);
    }

    @Test
    public void buyingNeedsMoneyAndLoadRoomAndSellingTakesOffEquipment() {
        hold(116, 116);
        Emulator.onEventThread(() -> {
            GameData.traderItems = new short[] {117, 116};
            GameData.money = 99;
            // 99 is less than the price of 100, so nothing changes.
            GameData.buy((short) 117); // costs 100
            assertEquals(99, GameData.money);
            assertEquals(2, GameData.listLength);
            GameData.money = 5000;
            // altSelection is set to 116's row in the stock.
            ScrollMenu.altSelection = 1;
            GameData.buy((short) 116); // 20 kg + 10 kg > 25 kg
            assertEquals(5000, GameData.money);
            assertEquals(2, GameData.traderItems.length);
            GameData.buy((short) -1);
            ScrollMenu.altSelection = 0;
            GameData.buy((short) 117);
            assertEquals(4900, GameData.money);
            // Two 116s make 200, plus 3 for the medkit: 203.
            assertEquals(203, GameData.currentLoad);
            assertArrayEquals(new short[] {116}, GameData.traderItems);

            GameData.inventory = new short[] {116, 101};
            // Called after replacing the inventory, as hold does, so the item count and load are
            // worked out again.
            GameData.resetRound();
            GameData.equip((short) 101);
            GameData.sell((short) 101);
            // 4900 plus half of 300 makes 5050. Selling also takes off the equipped item and its
            // armor.
            assertEquals(5050, GameData.money);
            assertFalse(GameData.isEquipped((short) 101));
            assertFalse(GameData.hasItem((short) 101));
            assertEquals(0, GameData.armor);
            assertArrayEquals(new short[] {116, 101}, GameData.traderItems);
            GameData.sell((short) 117); // not held
            GameData.sell((short) -1);
            assertEquals(5050, GameData.money);
            assertEquals(1, GameData.listLength);
        });
    }

    @Test
    public void stashTakesEvenPastTheLoadLimitAndStoresOnlyWhatIsHeld() {
        hold(116, 116, 101);
        Emulator.onEventThread(() -> {
            GameData.stashItems = new short[] {116, -1};
            // Load goes from 240 to 340, past the 250 limit: taking from the stash does not check
            // it.
            GameData.takeItem((short) 116); // 30 kg of 25: still taken, the stash drops it anyway
            GameData.takeItem((short) -1);
            assertEquals(4, GameData.listLength);
            assertEquals(340, GameData.currentLoad);
            GameData.equip((short) 101);
            GameData.storeItem((short) 101);
            assertFalse(GameData.hasItem((short) 101));
            assertFalse(GameData.isEquipped((short) 101));
            assertEquals(300, GameData.currentLoad);
            // -1 entries already in the stash stay where they are, and stored items are appended
            // after them.
            assertArrayEquals(new short[] {116, -1, 101}, GameData.stashItems);
            GameData.storeItem((short) 117); // not held
            GameData.storeItem((short) -1);
            assertEquals(3, GameData.stashItems.length);
        });
    }

    @Test
    public void equipmentMovesInAndOutOfTheSevenSlots() {
        hold(101, 103, 117, 116);
        Emulator.onEventThread(() -> {
            GameData.equip((short) 101);
            GameData.equip((short) 103);
            GameData.equip((short) 101); // already on
            // Each item takes the first free slot, and equipping it again adds nothing.
            assertArrayEquals(new short[] {101, 103, -1, -1, -1, -1, -1}, GameData.slotItems);
            assertEquals(15, GameData.armor);
            // 101 gives 10 armor; 103 gives 5 armor and 10 resistance.
            assertEquals(10, GameData.resistance);
            GameData.equip((short) 117); // a medkit is no equipment
            GameData.equip((short) 102); // not held
            GameData.equip((short) -1);
            assertEquals(-1, GameData.slotItems[2]);
            GameData.unequip((short) 101);
            assertArrayEquals(new short[] {-1, 103, -1, -1, -1, -1, -1}, GameData.slotItems);
            assertEquals(5, GameData.armor);
            GameData.equip((short) 116); // the first free slot
            GameData.unequip((short) 116);
            assertEquals(116, GameData.slotItems[0]);
        });
    }

    /** Gives the player exactly these items, nothing equipped and no stat points spent. */
    private static void hold(int... items) {
        Emulator.onEventThread(() -> {
            // At least one element: a single -1 stands for an empty inventory.
            GameData.inventory = new short[Math.max(items.length, 1)];
            GameData.inventory[0] = -1;
            for (int i = 0; i < items.length; i++) {
                GameData.inventory[i] = (short) items[i];
            }
            // Seven slots, with -1 marking a free one.
            GameData.slotItems = new short[] {-1, -1, -1, -1, -1, -1, -1};
            GameData.stats = new byte[3];
            GameData.level = 1;
            GameData.resetRound();
        });
    }

    /** The tokens of the current sub-level: the stash contents and the trader's stock. */
    private static short[] tokens() {
        // The first tokenCount entries of the current sub-level's objectIndex row.
        short[] tokens = new short[LevelScene.tokenCount[LevelScene.currentLevel]];
        System.arraycopy(LevelScene.objectIndex[LevelScene.currentLevel], 0, tokens, 0, tokens.length);
        return tokens;
    }

    /** Opens the in-game menu and selects row 3 or 4 (row 2 is skipped). */
    private static void openMenuRow(int row) {
        // The left soft key opens the menu on row 1, and each down moves one row.
        Emulator.press(-6);
        for (int i = 1; i < row; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.frames(1);
    }

    /**
     * Turns with the left or right arrow, whichever brings aimYaw nearer to yaw, until the crosshair
     * holds an object with the flag, then acts on it.
     */
    private static void aimAndOpen(int flag, float yaw) {
        // -4 is right. Since -7 - key swaps -4 and -3, a turn that moves away from yaw reverses
        // direction.
        int key = -4;
        // Gives up after 80 turns; the asserts below then report the miss.
        for (int i = 0; i < 80 && !(GameData.objectAimed && LevelScene.getObjectFlag(LevelScene.hitObjectIndex) == flag); i++) {
            float before = Math.abs(LevelScene.aimYaw - yaw);
            Emulator.press(key);
            if (Math.abs(LevelScene.aimYaw - yaw) > before) {
                key = -7 - key;
            }
        }
        assertTrue(GameData.objectAimed);
        assertEquals(flag, LevelScene.getObjectFlag(LevelScene.hitObjectIndex));
        // The right soft key acts on the object under the crosshair.
        Emulator.press(-7);
        assertSame(Config.screenManager, GameCanvas.current.scene);
        assertEquals(LevelScene.hitObjectIndex, GameData.objectIndex);
    }


    private static void assertInPlay() {
        Emulator.frames(2);
        // Play is the splash scene in state 2.
        assertTrue(GameCanvas.current.scene instanceof SplashScene);
        assertEquals(2, LevelScene.state);
    }
}
