/*
 * Runs a dialog scene over a black box: each of the four frame rows holds values per index, and
 * row 3 gives the label drawn in the box's center. Key 4 opens subScenes[index] with command
 * indices[index], and key 3 opens children[index] with command childCommands[index]. tick builds
 * both target arrays from the Config screen fields as they stand then, so a key press uses the
 * screens recorded at the last tick.
 */
import javax.microedition.lcdui.Graphics;

public class IntroScene extends Scene {

   public IntroScene() {
      // Each inner array has six entries, matching the six targets and commands per index.
      frames = new short[][]{{0, 21, 18, 27, 19, 16}, {0, 7, 4, 4, 4, 7}, {0, 2, 3, 3, 3, 2}, {0, 28, 33, 32, 34, 16}};
      childCommands = new byte[]{(byte)0, (byte)1, (byte)1, (byte)10, (byte)1, (byte)2};
      indices = new byte[]{(byte)0, (byte)1, (byte)14, (byte)1, (byte)16, (byte)2};
   }

   public final void tick() {

      this.children = new Screen[]{Config.titleScreen, Config.board, Config.resultScreen, Config.titleScreen, Config.resultScreen, Config.board};
      this.subScenes = new Screen[]{Config.titleScreen, Config.resultScreen, Config.titleScreen, Config.resultScreen, Config.resultScreen, Config.menuScreen};
   }

   public boolean onCommand(byte command) {
      super.onCommand(command);
      this.backgroundFrame = 49;
      return true;
   }

   public void render(Graphics g) {
      clipX = 0;
      clipY = 0;
      clipWidth = CarouselMenu.width;
      clipHeight = CarouselMenu.height;
      super.render(g);
      g.setColor(0);
      // The box covers the middle half of the canvas and reaches 5 pixels higher, so for a 240 by
      // 320 canvas it is at 60,75 and is 120 by 165.
      g.fillRect(CarouselMenu.width / 4, CarouselMenu.height / 4 - 5, 2 * CarouselMenu.width / 4, 2 * CarouselMenu.height / 4 + 5);
      // PauseScene subclasses keep the box but skip the label.
      if(!(this instanceof PauseScene)) {
         BitmapFont.drawString(0, this.frames[3][index], contentX + (contentWidth >> 1), contentY + (contentHeight >> 1), 9);
      }

   }

   public void onKey(int key) {
      if(key == 4) {
         Main.instance.setScene(this.subScenes[index], this.indices[index]);
      } else if(key == 3) {
         Main.instance.setScene(this.children[index], this.childCommands[index]);
      }

   }
}
