import javax.microedition.lcdui.Graphics;

/**
 * A screen that takes raw key codes. Nothing opens it; loadSection marks the start-up steps and does
 * nothing.
 */
public final class HelpScene implements Screen {

	public static void loadSection(final String name) {
	}

	public final void tick() {
	}

	public final void render(final Graphics g) {
	}

	public final void onKey(final int key) {
	}

	/**
	 * Every command counts as handled here, so nothing passes it on.
	 */
	public final boolean onCommand(final byte command) {
		return true;
	}
}
