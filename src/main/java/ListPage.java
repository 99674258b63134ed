import javax.microedition.lcdui.Graphics;

/**
 * Character sheet: the level, three selectable stats with their points, five modifiers, free
 * points and an experience bar.
 */
public final class ListPage implements Screen {
   public byte selected;

   public ListPage(ScreenManager manager) {
   }

   public final void tick() {
   }

   public final void render(Graphics graphics) {
      Layout.draw(graphics, 41, 0, 0);
      graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      Layout.draw(BackBuffer.graphics, 80, 0, 0);
      Layout.draw(BackBuffer.graphics, 79, 0, 0);
      byte[] text = GlyphText.concat(GlyphText.glyphBytes(39), GlyphText.numberBytes(GameData.level));
      int x = Layout.getX(42, 0);
      int y = Layout.getY(42, 0);
      GlyphText.drawBytes(0, text, 0, text.length, x, y, 4);
      byte[] values = statValues();
      short[] modifiers = modifierValues();
      int secondStyle = 0;
      // Style 0 marks the selected row and style 1 the others; the same rule is repeated for each
      // stat row.
      int style = this.selected == 0?0:1;
      GlyphText.drawGlyph(style, 68, Layout.getX(42, 2), Layout.getY(42, 2), 4);
      x = Layout.getX(42, 3);
      y = Layout.getY(42, 3);
      text = GlyphText.numberBytes(values[0]);
      GlyphText.drawBytes(style, text, 0, text.length, x, y, 6);
      if(this.selected == 0) {
         // Glyph 67 is drawn 10 pixels right of the selected stat's value.
         GlyphText.drawGlyph(style, 67, x + 10, y, 5);
      }

      secondStyle = this.selected == 1?0:1;
      GlyphText.drawGlyph(secondStyle, 74, Layout.getX(42, 4), Layout.getY(42, 4), 4);
      x = Layout.getX(42, 5);
      y = Layout.getY(42, 5);
      text = GlyphText.numberBytes(values[1]);
      GlyphText.drawBytes(secondStyle, text, 0, text.length, x, y, 6);
      if(this.selected == 1) {
         GlyphText.drawGlyph(secondStyle, 67, x + 10, y, 5);
      }

      style = this.selected == 2?0:1;
      GlyphText.drawGlyph(style, 75, Layout.getX(42, 6), Layout.getY(42, 6), 4);
      x = Layout.getX(42, 7);
      y = Layout.getY(42, 7);
      text = GlyphText.numberBytes(values[2]);
      GlyphText.drawBytes(style, text, 0, text.length, x, y, 6);
      if(this.selected == 2) {
         GlyphText.drawGlyph(style, 67, x + 10, y, 5);
      }

      short[] digits;
      short value;
      // The labelled block picks the suffix for the fifth modifier; break skips the 104 assignment
      // when the value is negative.
      lastRow: {
         (digits = GlyphText.toDigits(modifiers[0], true))[digits.length - 1] = modifiers[0] < 0?(short)130:(short)104;
         GlyphText.drawAligned(digits, Layout.getX(42, 14), Layout.getY(42, 14), 10);
         (digits = GlyphText.toDigits(modifiers[1], true))[digits.length - 1] = -2;
         GlyphText.drawAligned(digits, Layout.getX(42, 15), Layout.getY(42, 15), 10);
         (digits = GlyphText.toDigits(modifiers[2], true))[digits.length - 1] = modifiers[2] < 0?(short)130:(short)104;
         GlyphText.drawAligned(digits, Layout.getX(42, 16), Layout.getY(42, 16), 10);
         (digits = GlyphText.toDigits(modifiers[3], true))[digits.length - 1] = modifiers[3] < 0?(short)130:(short)104;
         GlyphText.drawAligned(digits, Layout.getX(42, 17), Layout.getY(42, 17), 10);
         value = modifiers[4];
         digits = GlyphText.toDigits(value, true);
         if(value < 0) {
            value = 130;
            break lastRow;
         }

         value = 104;
      }

      digits[digits.length - 1] = value;
      GlyphText.drawAligned(digits, Layout.getX(42, 18), Layout.getY(42, 18), 10);
      text = GlyphText.concat(GlyphText.glyphBytes(77), GlyphText.numberBytes(values[4]));
      GlyphText.drawBytes(1, text, 0, text.length, Layout.getX(42, 12), Layout.getY(42, 12), 4);
      // maxLoad is stored in tenths; see ActionPage.
      text = GlyphText.concat(GlyphText.numberBytes(GameData.maxLoad / 10), GlyphText.glyphBytes(64));
      x = Layout.getX(42, 13);
      y = Layout.getY(42, 13);
      GlyphText.drawBytes(0, text, 0, text.length, x, y, 5);
      // The bar spans three layout pieces; its height is split into three stripes, dark, light,
      // dark.
      int barWidth = Layout.getRect(41, 5, 8)[2] + Layout.getRect(41, 5, 9)[2] + Layout.getRect(41, 5, 10)[2];
      int stripeHeight = Layout.getRect(41, 5, 8)[3] / 3 - 1;
      int barX = Layout.getRect(41, 5, 8)[0];
      int barY = Layout.getRect(41, 5, 8)[1] + stripeHeight + 2;
      int darkGreen = 1594115;
      int lightGreen = 2670136;
      BackBuffer.graphics.setColor(darkGreen);
      // The fill grows with level in steps of a tenth of the bar, so level 10 fills it fully and
      // higher levels overflow it.
      BackBuffer.graphics.fillRect(barX, barY, barWidth * GameData.level / 10, stripeHeight / 3);
      BackBuffer.graphics.setColor(lightGreen);
      BackBuffer.graphics.fillRect(barX, barY + stripeHeight / 3, barWidth * GameData.level / 10, stripeHeight / 3);
      BackBuffer.graphics.setColor(darkGreen);
      BackBuffer.graphics.fillRect(barX, barY + stripeHeight * 2 / 3, barWidth * GameData.level / 10, stripeHeight / 3);
      Hud.drawButton(1, 0, 391, true);
      Hud.drawButton(0, 1, 6, true);
   }

   public final void onKey(int key) {
      switch(key) {
      case 1:
         this.selected = (byte)(this.selected - 1);
         // Selection wraps across the three stats in both directions.
         if(this.selected == -1) {
            this.selected = 2;
         }
         break;
      case 3:
         Main.instance.setScene(Config.mainMenu, (byte)2);
         break;
      case 4:
         // selected is always 0 to 2 here, matching the stat indices.
         GameData.raiseStat(this.selected);
         break;
      case 6:
         this.selected = (byte)(this.selected + 1);
         if(this.selected > 2) {
            this.selected = 0;
         }
      }

      Main.instance.repaint2();
   }

   public final boolean onCommand(byte command) {
      return true;
   }

   // The three stats, an unused slot, the points still free and the level.
   private static byte[] statValues() {
      // Free points are level minus the sum of the three stats; the byte sum wraps above 127.
      byte spent = (byte)(GameData.stats[0] + GameData.stats[1] + GameData.stats[2]);
      return new byte[]{GameData.stats[0], GameData.stats[1], GameData.stats[2], 0, (byte)(GameData.level - spent), (byte)GameData.level};
   }

   private static short[] modifierValues() {
      return new short[]{(short)GameData.attackBonus, GameData.hitChance, (short)GameData.defenseBonus, (short)GameData.speedBonus, (short)GameData.luckBonus};
   }
}
