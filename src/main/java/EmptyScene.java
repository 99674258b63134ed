/*
 * Placeholder screen that draws frame 49 with the text "Empty scene" centered, and goes back to
 * the menu screen on key 3.
 */
import javax.microedition.lcdui.Graphics;

public final class EmptyScene implements Screen {

    public EmptyScene(ScreenManager sm) {
    }

    public final void tick() {

    }

    public final void render(Graphics g) {
    	Display2.drawFrame(g, 49, 0, 0);

        g.setClip(0, 0, CarouselMenu.width, CarouselMenu.height);
        // Anchor 17 is HCENTER | TOP, so the text's top-centre sits at the screen centre.
        g.drawString("Empty scene", CarouselMenu.width / 2, CarouselMenu.height / 2, 17);
    }

    public final void onKey(int key) {
        switch (key) {
            // Code 3 is what GameCanvas.mapSoftKey gives for the right soft key. It opens
            // menuScreen with argument 2, and every key ends in a repaint.
            case 3:
                Main.instance.setScene(Config.menuScreen, (byte) 2);
            default:
                break;
        }
        Main.instance.repaint();
    }

    public final boolean onCommand(byte command) {
        return true;
    }
}
