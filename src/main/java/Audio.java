/*
 * Loads six sound players, MIDI at index 0 and AMR for the rest, and plays them from a background
 * thread that checks a single pending-track slot every 20 ms until Main.exiting turns true.
 * Callers post a track with requestTrack, the thread started by startThread plays it, and
 * stopTrack halts and rewinds the current one. Vibration goes through Main.display and does not
 * use the players.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Audio implements Runnable {

	public static boolean soundOn = true;
	public static boolean vibrationOn = true;
	public static byte musicState = 1;
	public static byte vibrationState = 1;
	public static int pendingTrack = -1;
	private static final Player[] players = new Player[6];
	private static int currentTrack = -1;

	public static Audio instance;

	/**
	 * A player that fails to create or realize is closed and left null, and playTrack then skips
	 * that id.
	 */
	public static final void loadPlayers () {
		for (int i = 0; i < 6; ++i) {
			try {
				if (i == 0) {
					players[i] = Manager.createPlayer (ArrayUtil.open ("/" + i + ".mid"), "audio/midi");
				} else {
					players[i] = Manager.createPlayer (ArrayUtil.open ("/" + i + ".amr"), "audio/amr");
				}
				players[i].realize ();
				final VolumeControl vc = (VolumeControl) players[i].getControl ("VolumeControl");
				if (vc != null) {
					vc.setLevel (100);
				}
			} catch (Exception ex) {
				if (players[i] != null) {
					players[i].close ();
				}
				players[i] = null;
			}
		}
	}

	public static void startThread () {
		new Thread (Audio.instance).start ();
	}

	@Override
	public final void run () {
		while (!Main.exiting) {
			synchronized (this) {
				if (Audio.pendingTrack >= 0) {
					playTrack (Audio.pendingTrack);
					Audio.pendingTrack = -1;
				}
				try {
					Thread.sleep (20L);
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/**
	 * The first request wins: later ids are dropped until run plays the pending one and resets the
	 * slot to -1.
	 */
	public static final void requestTrack (final int trackId) {
		if (Audio.pendingTrack == -1) {
			Audio.pendingTrack = trackId;
		}
	}

	private static void playTrack (final int id) {
		if (id < 0) {
			return;
		}
		if (!Audio.soundOn || Audio.players[id] == null) {
			return;
		}
		// With no track playing, currentTrack is -1, so the indexing throws and the empty catch
		// absorbs it; the start below still runs.
		try {
			Audio.players[Audio.currentTrack].stop ();
			Audio.players[Audio.currentTrack].deallocate ();
			Audio.currentTrack = -1;
		} catch (Exception ex) {
		}

		try {
			Audio.players[id].start ();
			Audio.currentTrack = id;
		} catch (Exception ex) {
		}
	}

	public static void vibrate (final int duration) {
		if (!vibrationOn) {
			return;
		}
		try {
			if (duration == 0) {
				return;
			}
			Main.display.vibrate (duration);
		} catch (Exception ex) {}
	}

	/**
	 * currentTrack is left unchanged, so a later playTrack still stops this player before starting
	 * another.
	 */
	public static final void stopTrack () {
		try {
			Audio.pendingTrack = -1;
			Audio.players[Audio.currentTrack].stop ();
			Audio.players[Audio.currentTrack].setMediaTime (0L);
		} catch (Exception ex) {
		}
	}
}
