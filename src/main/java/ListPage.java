/*
 * Shows the character sheet: level, three stats with the selected one highlighted, five modifiers,
 * free points, carry limit and a level bar. Keys 1 and 6 move the selection through the three
 * stats with wrap-around, and key 4 spends a point on the selected stat through
 * GameData.raiseStat. The numbers come from statValues and modifierValues, which read GameData
 * again on each render, so they are never cached.
 */
import javax.microedition.lcdui.Graphics;

public final class ListPage implements Screen {
   /**
    * Ranges from 0 to 2, one value for each stat row.
    */
   public byte selected;

   public ListPage(ScreenManager manager) {
   }

   public final void tick() {
   }

   public final void render(Graphics graphics) {
      Display2.drawFrame(graphics, 41, 0, 0);
      graphics.setClip(0, 0, CarouselMenu.width, CarouselMenu.height);
      Display2.drawFrame(GameCanvas.graphics, 80, 0, 0);
      Display2.drawFrame(GameCanvas.graphics, 79, 0, 0);
      byte[] text = BitmapFont.concat(BitmapFont.getSegmentBytes(39), BitmapFont.toDecimalBytes(GameData.level));
      int x = Display2.elemX(42, 0);
      int y = Display2.elemY(42, 0);
      BitmapFont.drawBytes(0, text, 0, text.length, x, y, 4);
      byte[] values = statValues();
      short[] modifiers = modifierValues();
      int secondStyle = 0;
      // The selected row uses style 0 and the other rows use style 1; the selected row also gets
      // string 67 drawn 10 pixels to the right of its value.
      int style = this.selected == 0?0:1;
      BitmapFont.drawString(style, 68, Display2.elemX(42, 2), Display2.elemY(42, 2), 4);
      x = Display2.elemX(42, 3);
      y = Display2.elemY(42, 3);
      text = BitmapFont.toDecimalBytes(values[0]);
      BitmapFont.drawBytes(style, text, 0, text.length, x, y, 6);
      if(this.selected == 0) {
         BitmapFont.drawString(style, 67, x + 10, y, 5);
      }

      secondStyle = this.selected == 1?0:1;
      BitmapFont.drawString(secondStyle, 74, Display2.elemX(42, 4), Display2.elemY(42, 4), 4);
      x = Display2.elemX(42, 5);
      y = Display2.elemY(42, 5);
      text = BitmapFont.toDecimalBytes(values[1]);
      BitmapFont.drawBytes(secondStyle, text, 0, text.length, x, y, 6);
      if(this.selected == 1) {
         BitmapFont.drawString(secondStyle, 67, x + 10, y, 5);
      }

      style = this.selected == 2?0:1;
      BitmapFont.drawString(style, 75, Display2.elemX(42, 6), Display2.elemY(42, 6), 4);
      x = Display2.elemX(42, 7);
      y = Display2.elemY(42, 7);
      text = BitmapFont.toDecimalBytes(values[2]);
      BitmapFont.drawBytes(style, text, 0, text.length, x, y, 6);
      if(this.selected == 2) {
         BitmapFont.drawString(style, 67, x + 10, y, 5);
      }

      short[] digits;
      short value;
      lastRow: {
         (digits = BitmapFont.toDigitChars(modifiers[0], true))[digits.length - 1] = modifiers[0] < 0?(short)130:(short)104;
         BitmapFont.drawAligned(digits, Display2.elemX(42, 14), Display2.elemY(42, 14), 10);
         (digits = BitmapFont.toDigitChars(modifiers[1], true))[digits.length - 1] = -2;
         BitmapFont.drawAligned(digits, Display2.elemX(42, 15), Display2.elemY(42, 15), 10);
         (digits = BitmapFont.toDigitChars(modifiers[2], true))[digits.length - 1] = modifiers[2] < 0?(short)130:(short)104;
         BitmapFont.drawAligned(digits, Display2.elemX(42, 16), Display2.elemY(42, 16), 10);
         (digits = BitmapFont.toDigitChars(modifiers[3], true))[digits.length - 1] = modifiers[3] < 0?(short)130:(short)104;
         BitmapFont.drawAligned(digits, Display2.elemX(42, 17), Display2.elemY(42, 17), 10);
         value = modifiers[4];
         digits = BitmapFont.toDigitChars(value, true);
         if(value < 0) {
            value = 130;
            break lastRow;
         }

         value = 104;
      }

      digits[digits.length - 1] = value;
      BitmapFont.drawAligned(digits, Display2.elemX(42, 18), Display2.elemY(42, 18), 10);
      // values[4] is the count of points not yet spent.
      text = BitmapFont.concat(BitmapFont.getSegmentBytes(77), BitmapFont.toDecimalBytes(values[4]));
      BitmapFont.drawBytes(1, text, 0, text.length, Display2.elemX(42, 12), Display2.elemY(42, 12), 4);
      text = BitmapFont.concat(BitmapFont.toDecimalBytes(GameData.maxLoad / 10), BitmapFont.getSegmentBytes(64));
      x = Display2.elemX(42, 13);
      y = Display2.elemY(42, 13);
      BitmapFont.drawBytes(0, text, 0, text.length, x, y, 5);
      // The bar spans elements 8, 9 and 10 side by side; its stripes are a third of element 8's
      // height, less 1.
      int barWidth = Display2.elemRect(41, 5, 8)[2] + Display2.elemRect(41, 5, 9)[2] + Display2.elemRect(41, 5, 10)[2];
      int stripeHeight = Display2.elemRect(41, 5, 8)[3] / 3 - 1;
      int barX = Display2.elemRect(41, 5, 8)[0];
      int barY = Display2.elemRect(41, 5, 8)[1] + stripeHeight + 2;
      int darkGreen = 1594115;
      int lightGreen = 2670136;
      GameCanvas.graphics.setColor(darkGreen);
      // The fill grows with the level out of 10: with barWidth 90, level 4 fills 36 pixels. Three
      // bands, each stripeHeight / 3 tall, are stacked in dark, light, dark order.
      GameCanvas.graphics.fillRect(barX, barY, barWidth * GameData.level / 10, stripeHeight / 3);
      GameCanvas.graphics.setColor(lightGreen);
      GameCanvas.graphics.fillRect(barX, barY + stripeHeight / 3, barWidth * GameData.level / 10, stripeHeight / 3);
      GameCanvas.graphics.setColor(darkGreen);
      GameCanvas.graphics.fillRect(barX, barY + stripeHeight * 2 / 3, barWidth * GameData.level / 10, stripeHeight / 3);
      GameHud.drawButton(1, 0, 391, true);
      GameHud.drawButton(0, 1, 6, true);
   }

   public final void onKey(int key) {
      switch(key) {
      case 1:
         // Moving up from the first stat wraps to the third.
         this.selected = (byte)(this.selected - 1);
         if(this.selected == -1) {
            this.selected = 2;
         }
         break;
      case 3:
         Main.instance.setScene(Config.menuScreen, (byte)2);
         break;
      case 4:
         GameData.raiseStat(this.selected);
         break;
      case 6:
         this.selected = (byte)(this.selected + 1);
         if(this.selected > 2) {
            this.selected = 0;
         }
      }

      Main.instance.repaint();
   }

   public final boolean onCommand(byte command) {
      return true;
   }

   // The three stats, an unused slot, the points still free and the level.
   private static byte[] statValues() {
      // Summed as a byte, so with stats 2, 1 and 3 at level 8, spent is 6 and 2 points are left
      // free.
      byte spent = (byte)(GameData.stats[0] + GameData.stats[1] + GameData.stats[2]);
      return new byte[]{GameData.stats[0], GameData.stats[1], GameData.stats[2], 0, (byte)(GameData.level - spent), (byte)GameData.level};
   }

   private static short[] modifierValues() {
      return new short[]{(short)GameData.attackBonus, GameData.hitChance, (short)GameData.defenseBonus, (short)GameData.speedBonus, (short)GameData.luckBonus};
   }
}
