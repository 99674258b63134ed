import javax.microedition.lcdui.Graphics;

/**
 * Inventory detail screen: shows load, the selected item's weight, money and description, and
 * toggles equipping of the selected item.
 */
public final class ActionPage implements Screen {
   public ScrollMenu menu;
   public ScreenManager game;
   public TextBlock textBlock;

   public ActionPage(ScreenManager game) {
      this.game = game;
   }

   public final void tick() {
   }

   // Maps an item id to the text line that describes it.
   public static short lineFor(short item) {
      // Item ids start at 101 and text lines at 311, so item 101 maps to line 311 and item 105 to
      // line 315.
      return (short)(311 + (item - 101));
   }

   public final void render(Graphics graphics) {
      Layout.draw(graphics, 37, 0, 0);
      graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      Hud.drawButton(0, 1, 6, true);
      Layout.draw(BackBuffer.graphics, 75, 0, 0);
      Layout.draw(BackBuffer.graphics, 76, 0, 0);
      // Builds "current load, separator, max load / 10, unit"; maxLoad is shown in tenths, so 250
      // prints as 25.
      byte[] text = GlyphText.concat(GlyphText.concat(GlyphText.decimalBytes(GameData.currentLoad), GlyphText.glyphBytes(65)), GlyphText.concat(GlyphText.numberBytes(GameData.maxLoad / 10), GlyphText.glyphBytes(64)));
      int x = Layout.getX(38, 20);
      int y = Layout.getY(38, 20);
      GlyphText.drawBytesReplacing(1, text, 0, text.length, x, y, 5);
      text = GlyphText.concat(GlyphText.decimalBytes(GameData.weightOf(GameData.inventory[ScrollMenu.selection])), GlyphText.glyphBytes(64));
      x = Layout.getX(38, 19);
      y = Layout.getY(38, 19);
      GlyphText.drawBytesReplacing(1, text, 0, text.length, x, y, 5);
      short[] digits;
      (digits = GlyphText.toDigits(GameData.money, false))[digits.length - 1] = 105;
      GlyphText.drawAligned(digits, Layout.getX(38, 21), Layout.getY(38, 21), 3);
      Hud.drawStatusBars(true);
      // Item 116 never shows the unequip label, even while equipped.
      if(GameData.isEquipped(GameData.inventory[ScrollMenu.selection]) && GameData.inventory[ScrollMenu.selection] != 116) {
         Hud.drawButton(1, 0, 374, true);
      } else {
         Hud.drawButton(1, 0, 373, true);
      }

      // Points the shared text block at the description of the selected inventory item before
      // drawing it.
      this.game.textBlock.lineCursor = lineFor(GameData.inventory[ScrollMenu.selection]);
      this.game.textBlock.render(graphics);
      // The mode must be set before titleRect renders, since it is a static shared with other
      // screens.
      ScrollMenu.mode = 1;
      this.game.titleRect.render(graphics);
      this.game.titleRect.drawCursor(graphics);
   }

   public final void onKey(int key) {
      switch(key) {
      case 2:
         this.menu.onKey(2);
         break;
      case 3:
         Main.instance.setScene(Config.mainMenu, (byte)2);
         break;
      case 4:
      case 8:
         if(GameData.isEquipped(GameData.inventory[ScrollMenu.selection])) {
            GameData.unequip(GameData.inventory[ScrollMenu.selection]);
         } else {
            GameData.equip(GameData.inventory[ScrollMenu.selection]);
         }

         // Refreshes the list so its contents reflect the new equip state.
         game.titleRect.onCommand((byte)1);
         break;
      case 5:
         this.menu.onKey(5);
      }

      Main.instance.repaint2();
   }

   public final boolean onCommand(byte b) {
      // Caches the manager's text block and positions it from layout 38, entries 15 to 18, before
      // the list is refreshed.
      this.textBlock = this.game.textBlock;

      this.textBlock.tick();
      int x1 = Layout.getX(38, 15);
      int x2 = Layout.getX(38, 16);
      int top = Layout.getY(38, 15);
      int bottom = Layout.getY(38, 18);
      this.textBlock.setOffset(x1, x2, top);
      x1 = Layout.getX(38, 17);
      x2 = Layout.getX(38, 18);
      this.textBlock.setBounds(x1, top, x2 - x1, bottom - top);
      this.menu = this.game.titleRect;
      this.menu.onCommand((byte)1);
      return true;
   }
}
