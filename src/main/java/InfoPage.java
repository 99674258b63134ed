/*
 * Runs the shop screen, where current points at whichever of the host's two lists has focus.
 * render draws the focused item's description, weight and price, the carried load and the money,
 * then draws both lists and a cursor only on the focused one. Keys 1 and 6 switch focus, keys 2
 * and 5 scroll, and keys 4 and 8 buy or sell, after which both lists are refreshed. onCommand must
 * run first: it places the text box, fills both lists, links them into a cycle and focuses the
 * inventory list.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Shop screen with two lists: inventoryList holds the inventory to sell, otherList the shop items to
 * buy.
 */
public final class InfoPage implements Screen {
   public ScreenManager host;
   public Screen current;

   public InfoPage(ScreenManager host) {
      this.host = host;
   }

   public final void tick() {
   }

   public final void render(Graphics graphics) {
      short[] items;
      int index;
      // The shop list reads altSelection and the inventory reads selection, so each list keeps its
      // own cursor.
      if(this.current == this.host.otherList) {
         items = GameData.traderItems;
         index = ScrollMenu.altSelection;
      } else {
         items = GameData.inventory;
         index = ScrollMenu.selection;
      }

      Display2.drawFrame(graphics, 47, 0, 0);
      graphics.setClip(0, 0, CarouselMenu.width, CarouselMenu.height);
      // Only the description box is drawn when current is neither a ScrollMenu nor a TextBlock.
      if(this.current instanceof ScrollMenu) {
         this.host.textBlock.bodySegment = ActionPage.lineFor(items[index]);
         this.host.textBlock.render(graphics);
      } else if(this.current instanceof TextBlock) {
         this.host.textBlock.render(graphics);
      }

      int x = 0;
      int y = 0;
      graphics.setClip(0, 0, CarouselMenu.width, CarouselMenu.height);
      Display2.drawFrame(graphics, 83, 0, 0);
      Display2.drawFrame(graphics, 77, 0, 0);
      if(this.current == this.host.inventoryList) {
         GameHud.drawButton(1, 0, 375, true);
      } else {
         GameHud.drawButton(1, 0, 376, true);
      }

      GameHud.drawButton(0, 1, 6, true);
      BitmapFont.drawString(1, 309, Display2.elemX(48, 6), Display2.elemY(48, 6), 5);
      BitmapFont.drawString(1, 310, Display2.elemX(48, 10), Display2.elemY(48, 10), 5);
      byte[] load = BitmapFont.concat(BitmapFont.concat(BitmapFont.toSignedDecimalBytes(GameData.currentLoad), BitmapFont.getSegmentBytes(65)), BitmapFont.concat(BitmapFont.toDecimalBytes(GameData.maxLoad / 10), BitmapFont.getSegmentBytes(64)));
      x = Display2.elemX(48, 12);
      y = Display2.elemY(48, 12);
      BitmapFont.drawBytesReplacing(1, load, 0, load.length, x, y, 5);
      byte[] text = BitmapFont.concat(BitmapFont.toSignedDecimalBytes(GameData.weightOf(items[index])), BitmapFont.getSegmentBytes(64));
      x = Display2.elemX(48, 7);
      y = Display2.elemY(48, 7);
      BitmapFont.drawBytesReplacing(1, text, 0, text.length, x, y, 5);
      // The inventory list shows the price at half, rounded down by integer division: a price of
      // 75 shows as 37.
      int price = this.current == this.host.inventoryList?GameData.priceOf(items[index]) / 2:GameData.priceOf(items[index]);
      text = BitmapFont.concat(BitmapFont.toDecimalBytes(price), BitmapFont.getSegmentBytes(66));
      x = Display2.elemX(48, 11);
      y = Display2.elemY(48, 11);
      BitmapFont.drawBytes(1, text, 0, text.length, x, y, 5);
      short[] digits;
      (digits = BitmapFont.toDigitChars(GameData.money, false))[digits.length - 1] = 105;
      BitmapFont.drawAligned(digits, Display2.elemX(48, 13), Display2.elemY(48, 13), 3);
      // The mode is a shared static, so it is set just before each list renders: 5 for the
      // inventory, 6 for the shop.
      ScrollMenu.mode = 5;
      this.host.inventoryList.render(graphics);
      if(this.current == this.host.inventoryList) {
         this.host.inventoryList.drawCursor(graphics);
      }

      ScrollMenu.mode = 6;
      this.host.otherList.render(graphics);
      if(this.current == this.host.otherList) {
         this.host.otherList.drawCursor(graphics);
      }

   }

   /**
    * Casts current to ScrollMenu, so callers check that type first; the next links set in
    * onCommand make the focus alternate between the two lists.
    */
   private void switchList() {
      this.current = ((ScrollMenu)this.current).next;
      TextBlock.resetTimer();
   }

   public final void onKey(int key) {
      switch(key) {
      // Keys 1 and 6 both switch lists when a list has focus; otherwise the key goes to the
      // focused screen.
      case 1:
         if(this.current instanceof ScrollMenu) {
            this.switchList();
            break;
         }

         this.current.onKey(key);
         break;
      case 2:
      case 5:
         // Sets the mode before the list handles the key, so the scroll uses the right list's
         // layout.
         if(this.current == this.host.inventoryList) {
            ScrollMenu.mode = 5;
         }

         if(this.current == this.host.otherList) {
            ScrollMenu.mode = 6;
         }

         this.current.onKey(key);
         break;
      case 3:
         // Leaving the shop runs Board.gcAndCount before moving to the result screen with command
         // 14.
         Board.gcAndCount();
         Main.instance.setScene(Config.resultScreen, (byte)14);
         break;
      case 4:
      case 8:
         // A slot holding -1 is not bought. After a purchase current is still the shop list, so
         // the sell branch below is skipped.
         if(this.current == this.host.otherList && GameData.traderItems[ScrollMenu.altSelection] != -1) {
            GameData.buy(GameData.traderItems[ScrollMenu.altSelection]);
            this.host.otherList.onCommand((byte)6);
            this.host.inventoryList.onCommand((byte)5);
            // Once the shop has no items left, the screen closes just as it does on key 3.
            if(GameData.traderItems.length == 0) {
               Board.gcAndCount();
               Main.instance.setScene(Config.resultScreen, (byte)14);
               break;
            }
         }

         if(this.current == this.host.inventoryList) {
            // Sells the item under the inventory cursor, then both lists are rebuilt so their
            // contents match GameData.
            GameData.sell(GameData.inventory[ScrollMenu.selection]);
            this.host.inventoryList.onCommand((byte)5);
            this.host.otherList.onCommand((byte)6);
         }
         break;
      case 6:
         if(this.current instanceof ScrollMenu) {
            this.switchList();
            break;
         }

         this.current.onKey(key);
      }

      Main.instance.repaint();
   }

   public final boolean onCommand(byte command) {
      this.host.textBlock.tick();
      int x1 = Display2.elemX(48, 2);
      int x2 = Display2.elemX(48, 3);
      int top = Display2.elemY(48, 2);
      int bottom = Display2.elemY(48, 5);
      this.host.textBlock.setOffset(x1, x2, top);
      x1 = Display2.elemX(48, 4);
      x2 = Display2.elemX(48, 5);
      // The text box spans from element 4 to element 5 across, and from the top of element 2 to
      // element 5 down.
      this.host.textBlock.setBounds(x1, top, x2 - x1, bottom - top);
      this.host.inventoryList.onCommand((byte)5);
      // Links the two lists into a cycle so switchList alternates between them.
      this.host.inventoryList.next = this.host.otherList;
      this.host.otherList.onCommand((byte)6);
      this.host.otherList.next = this.host.inventoryList;
      // Focus always starts on the inventory list each time the screen opens.
      this.current = this.host.inventoryList;
      return true;
   }
}
