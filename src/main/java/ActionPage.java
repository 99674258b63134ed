/*
 * Shows the detail page for the inventory item picked in the shared inventory list. It draws the
 * carried load, the item's weight, the money total and the item's description, then draws the list
 * and cursor on top. A confirm key toggles the item between equipped and unequipped and refreshes
 * the list. onCommand must run before onKey, because it fills in menu and textBlock and places the
 * text box.
 */
import javax.microedition.lcdui.Graphics;

public final class ActionPage implements Screen {
   public ScrollMenu menu;
   public ScreenManager host;
   public TextBlock textBlock;

   public ActionPage(ScreenManager host) {
      this.host = host;
   }

   public final void tick() {
   }

   // Maps an item id to the text line that describes it.
   public static short lineFor(short item) {
      return (short)(311 + (item - 101));
   }

   public final void render(Graphics graphics) {
      Display2.drawFrame(graphics, 37, 0, 0);
      graphics.setClip(0, 0, CarouselMenu.width, CarouselMenu.height);
      GameHud.drawButton(0, 1, 6, true);
      Display2.drawFrame(GameCanvas.graphics, 75, 0, 0);
      Display2.drawFrame(GameCanvas.graphics, 76, 0, 0);
      // Builds "current load, segment 65, maxLoad / 10, segment 64" as one byte string; a maxLoad
      // of 250 shows as 25.
      byte[] text = BitmapFont.concat(BitmapFont.concat(BitmapFont.toSignedDecimalBytes(GameData.currentLoad), BitmapFont.getSegmentBytes(65)), BitmapFont.concat(BitmapFont.toDecimalBytes(GameData.maxLoad / 10), BitmapFont.getSegmentBytes(64)));
      int x = Display2.elemX(38, 20);
      int y = Display2.elemY(38, 20);
      BitmapFont.drawBytesReplacing(1, text, 0, text.length, x, y, 5);
      text = BitmapFont.concat(BitmapFont.toSignedDecimalBytes(GameData.weightOf(GameData.inventory[ScrollMenu.selection])), BitmapFont.getSegmentBytes(64));
      x = Display2.elemX(38, 19);
      y = Display2.elemY(38, 19);
      BitmapFont.drawBytesReplacing(1, text, 0, text.length, x, y, 5);
      short[] digits;
      (digits = BitmapFont.toDigitChars(GameData.money, false))[digits.length - 1] = 105;
      BitmapFont.drawAligned(digits, Display2.elemX(38, 21), Display2.elemY(38, 21), 3);
      GameHud.drawStatusBars(true);
      // Item 116 always gets the 373 button label, even when it is equipped.
      if(GameData.isEquipped(GameData.inventory[ScrollMenu.selection]) && GameData.inventory[ScrollMenu.selection] != 116) {
         GameHud.drawButton(1, 0, 374, true);
      } else {
         GameHud.drawButton(1, 0, 373, true);
      }

      // The description follows ScrollMenu.selection, so it changes as the cursor moves.
      this.host.textBlock.bodySegment = lineFor(GameData.inventory[ScrollMenu.selection]);
      this.host.textBlock.render(graphics);
      // The mode must be set before inventoryList renders, since it is a static shared with other
      // screens.
      ScrollMenu.mode = 1;
      this.host.inventoryList.render(graphics);
      this.host.inventoryList.drawCursor(graphics);
   }

   public final void onKey(int key) {
      switch(key) {
      case 2:
         this.menu.onKey(2);
         break;
      case 3:
         Main.instance.setScene(Config.menuScreen, (byte)2);
         break;
      case 4:
      case 8:
         // The same key equips or unequips depending on the item's current state.
         if(GameData.isEquipped(GameData.inventory[ScrollMenu.selection])) {
            GameData.unequip(GameData.inventory[ScrollMenu.selection]);
         } else {
            GameData.equip(GameData.inventory[ScrollMenu.selection]);
         }

         // Command 1 refreshes the inventory list after the equip change, the same command
         // onCommand uses.
         host.inventoryList.onCommand((byte)1);
         break;
      case 5:
         this.menu.onKey(5);
      }

      Main.instance.repaint();
   }

   public final boolean onCommand(byte command) {
      // Both fields are copied from the host here, so onKey's menu calls depend on this method
      // having run.
      this.textBlock = this.host.textBlock;

      this.textBlock.tick();
      int x1 = Display2.elemX(38, 15);
      int x2 = Display2.elemX(38, 16);
      int top = Display2.elemY(38, 15);
      int bottom = Display2.elemY(38, 18);
      this.textBlock.setOffset(x1, x2, top);
      x1 = Display2.elemX(38, 17);
      x2 = Display2.elemX(38, 18);
      this.textBlock.setBounds(x1, top, x2 - x1, bottom - top);
      this.menu = this.host.inventoryList;
      this.menu.onCommand((byte)1);
      return true;
   }
}
