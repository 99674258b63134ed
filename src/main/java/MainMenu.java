/*
 * Runs the options menu for music and vibration on top of MenuScreen's row handling. The toggles
 * array mirrors the two Audio states; flipping one writes both back to Audio and updates the
 * derived on flags. A row whose toggle holds -1 deletes the save store and the selected slot
 * instead. Key 4 returns to the board, and any other key goes to MenuScreen.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainMenu extends MenuScreen {
   /**
    * Row 0 is music and row 1 is vibration; 1 means on, 0 off and -1 marks a row without a toggle.
    */
   public byte[] toggles = new byte[]{(byte)1, (byte)1};

   public final void initLayout() {
      this.toggles[0] = Audio.musicState;
      this.toggles[1] = Audio.vibrationState;
      // The boolean flags are derived from the stored states, so the two must be updated together.
      Audio.soundOn = Audio.musicState == 1;
      Audio.vibrationOn = Audio.vibrationState == 1;
   }

   public final void onKey(int key) {

      if((key == 3 || key == 8) && this.toggles[this.selectedIndex] != -1) {
         this.toggles[this.selectedIndex] = this.toggles[this.selectedIndex] == 0?(byte)1:(byte)0;
         Audio.musicState = this.toggles[0];
         Audio.vibrationState = this.toggles[1];
         Audio.soundOn = Audio.musicState == 1;
         Audio.vibrationOn = Audio.vibrationState == 1;
         // Turning the sound off stops any track that is playing now rather than waiting for it to
         // end.
         if(!Audio.soundOn) {
            Audio.stopTrack();
         }

         // state is inherited from MenuScreen and set to 4 after each toggle.
         this.state = 4;
      } else if((key == 3 || key == 8) && this.toggles[this.selectedIndex] == -1) {
         try {
            // A failure to delete the record store is printed, and the slot is still cleared and
            // the board still opens.
            RecordStore.deleteRecordStore("qpmrsp");
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }

         ((SaveMenu)Config.saveMenu).delete(Main.instance.selectedSlot);
         Main.instance.setScene(Config.board, (byte)6);
      } else if(key == 4) {
         Main.instance.setScene(Config.board, (byte)3);
      } else {
         super.onKey(key);
      }

      Main.instance.repaint();
   }

   public final void drawRow(int row) {
      super.drawRow(row);
      if(this.toggles[row] != -1) {
         BitmapFont.drawString(1, this.toggles[row] == 0?62:61, Scene.contentX + Scene.contentWidth, Scene.contentY + Config.rowPitch * row + 3, 2);
      }

   }
}
