/*
 * Holds shared layout constants, menu label arrays and static references to the game's screens.
 * The static block sets the row metrics once, when the class loads, and the final fields derive
 * from rowHeight and the CarouselMenu canvas size. The screen fields are plain statics that other
 * screens read to switch scenes.
 */
import javax.microedition.lcdui.Font;

public final class Config {
   public static short[] menuLabels;

   /**
    * Same as fullLabels without label 22.
    */
   public static final short[] shortLabels = new short[]{(short)20, (short)21, (short)23, (short)24, (short)25, (short)26, (short)27};

   public static final short[] fullLabels = new short[]{(short)20, (short)21, (short)22, (short)23, (short)24, (short)25, (short)26, (short)27};
   /**
    * Read when the class loads, so Main.instance must already be set by then.
    */
   public static final String siteUrl = Main.instance.getAppProperty("SiteURL");
   public static int rowHeight;
   public static int glyphHeight;
   public static int glyphWidth;
   public static final int headerY;
   public static final int listTopY;
   public static final int listBottomY;
   public static final int centerX;
   public static final int footerY;
   public static int titleX;
   public static int titleY;
   public static int rightLabelX;
   public static int rightLabelY;
   public static int leftLabelX;
   public static int leftLabelY;
   public static int rowTextX;
   public static final int rowPitch;
   public static Screen introScene;
   public static Screen itemList;
   public static Screen menuScreen;
   public static Screen settingsMenu;
   public static Screen saveMenu;
   public static Screen screenManager;
   public static Screen board;
   public static Screen resultScreen;
   public static Screen titleScreen;

   static {
      // The returned Font is discarded.
      Font.getFont(0, 1, 8);
      rowHeight = 15;
      // With rowHeight 15: headerY is 17, listTopY is 19, rowPitch is 21; listBottomY leaves a
      // margin at the bottom equal to listTopY.
      headerY = rowHeight - 1 + 3;
      listTopY = rowHeight + 1 + 3;
      listBottomY = CarouselMenu.height - listTopY;
      centerX = CarouselMenu.width >> 1;
      footerY = CarouselMenu.height - 3;
      rowTextX = 60;
      rowPitch = rowHeight + 6;
   }
}
