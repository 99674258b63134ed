/*
 * Contract for screens: per-frame update, drawing, key input and commands.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {

    public void tick();

    public void render(Graphics g);

    public void onKey(int key);

    public boolean onCommand(byte command);
}
