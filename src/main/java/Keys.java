/**
 * Key state that the game loop polls: GameCanvas reports raw presses and releases, GameData reads the
 * held and pressed flags once per frame.
 */
public final class Keys {
	public static final int UP = 0;
	public static final int DOWN = 1;
	public static final int LEFT = 2;
	public static final int RIGHT = 3;
	public static final int FIRE = 4;
	public static final int SOFT_LEFT = 5;
	public static final int SOFT_RIGHT = 6;
	public static final int STAR = 7;

	/** A direction held longer than this many milliseconds takes the big aim steps. */
	private static final long FAST_DELAY = 400L;

	public static final boolean[] held = new boolean[8];
	private static final boolean[] latched = new boolean[8];
	private static final long[] since = new long[8];
	public static boolean fastUp;
	public static boolean fastDown;
	public static boolean fastLeft;
	public static boolean fastRight;

	/**
	 * Maps a raw key code to a logical key, -1 for keys the game does not use.
	 */
	private static int logical(final int code) {
		switch (code) {
		case -1:
		case 50:
			return UP;
		case -2:
		case 56:
			return DOWN;
		case -3:
		case 52:
			return LEFT;
		case -4:
		case 54:
			return RIGHT;
		case -5:
		case 53:
			return FIRE;
		case -6:
			return SOFT_LEFT;
		case -7:
			return SOFT_RIGHT;
		case 42:
			return STAR;
		default:
			return -1;
		}
	}

	/**
	 * A press is latched until pressed() reads it, so a tap shorter than a frame is not lost. Every
	 * press is latched, also one whose release never came (MIDP reports repeats apart); since keeps
	 * the first press of a held key.
	 */
	public static void setKey(final int code, final boolean down) {
		// Codes the game does not use return before touching any state, so the arrays are never
		// indexed with -1.
		final int key = logical(code);
		if (key < 0) {
			return;
		}
		// Only a press from the released state restarts the timer, so repeated presses while held
		// keep the fast flag coming.
		if (down && !held[key]) {
			since[key] = System.currentTimeMillis();
		}
		// OR, not assignment: a release in the same frame must not wipe a press that pressed() has
		// not read yet.
		latched[key] |= down;
		held[key] = down;
	}

	public static boolean pressed(final int key) {
		// Reading clears the latch, so each press is reported once, to the first caller only.
		final boolean was = latched[key];
		latched[key] = false;
		return was;
	}

	/**
	 * Called once per frame: a direction held longer than FAST_DELAY sets its fast flag.
	 */
	public static void update() {
		final long now = System.currentTimeMillis();
		// Strictly greater: a key pressed at 1000 ms turns fast from 1401 ms, not at 1400.
		fastUp = held[UP] && now - since[UP] > FAST_DELAY;
		fastDown = held[DOWN] && now - since[DOWN] > FAST_DELAY;
		fastLeft = held[LEFT] && now - since[LEFT] > FAST_DELAY;
		fastRight = held[RIGHT] && now - since[RIGHT] > FAST_DELAY;
	}

	/**
	 * Forgets every key, for the moments a release event can be lost (hidden, paused, a menu opens).
	 */
	public static void clear() {
		// since is left alone; with held now false, the next press writes it again.
		for (int i = 0; i < held.length; ++i) {
			held[i] = false;
			latched[i] = false;
		}
		fastUp = fastDown = fastLeft = fastRight = false;
	}
}
