/*
 * Plays one MIDI track at a time from the MIDlet's resources, through a single static current
 * player. init must run first, because createPlayer reads the stored MIDlet and registers the one
 * listener instance on every player. Each play method returns at once when music is disabled.
 * Otherwise it stops the current track, creates the new one, optionally sets a loop count, and
 * starts it, ignoring any exception. The listener closes stopped or finished players and clears
 * the current reference when it matches, so the play methods never close players themselves.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class MusicPlayer implements PlayerListener
{
	private static boolean enabled = true;
	private static Player currentPlayer = null;
	private static MusicPlayer instance;
	private static MIDlet midlet;
  
	/**
	 * Throws if the resource cannot be opened as MIDI. Callers swallow this, which leaves
	 * currentPlayer at its previous value.
	 */
	public static Player createPlayer(String resource) throws Exception {
		Player player = Manager.createPlayer(midlet.getClass().getResourceAsStream(resource), "audio/midi");
		player.addPlayerListener(instance);
		return player;
	}
  
	public static void init(MIDlet aMidlet) {
		midlet = aMidlet;
		instance = new MusicPlayer();
	}
  
	/**
	 * Disabling stops the current track; enabling starts nothing until a play method is called.
	 */
	public static void setEnabled(boolean on) {
		enabled = on;
		if ((!on) && (currentPlayer != null)) {
			try {
				currentPlayer.stop();
			} catch (Exception ex) {
			}
		}
	}
	
	public static void playTitle() {
		if (!enabled)
			return;
		try {
			if (currentPlayer != null)
				currentPlayer.stop();
			currentPlayer = createPlayer("/title.mid");
			// The title track is asked to play 8 times; a started player refuses setLoopCount.
			currentPlayer.setLoopCount(8);
			currentPlayer.start();
		} catch (Exception ex) {
		}
	}

	public static void stopMusic() {
		if (currentPlayer != null)
		{
			try {
				currentPlayer.stop();
			} catch (Exception ex) {
			}
			// The reference is dropped even if stop failed; closing is left to the listener's
			// STOPPED handling.
			currentPlayer = null;
		}
	}

	public static void stopAndReset() {
		stopMusic();
	}

	public static void playBattleOne() {
		if (!enabled)
			return;
		
		try {
			if (currentPlayer != null)
				currentPlayer.stop();
			currentPlayer = createPlayer("/battlemode1.mid");
			currentPlayer.start();
		} catch (Exception ex) {
		}
	}

	public static void playBattleTwo() {
		if (!enabled)
			return;
		try {
			if (currentPlayer != null)
				currentPlayer.stop();
			currentPlayer = createPlayer("/battlemode2.mid");
			currentPlayer.start();
		} catch (Exception ex) {
		}
	}

	public static void playPickup() {
		if (!enabled)
			return;
		try {
			if (currentPlayer != null)
				currentPlayer.stop();
			currentPlayer = createPlayer("/item.mid");
			currentPlayer.start();
		} catch (Exception ex) {
		}
	}

	public static void playLevelOne() {
		if (!enabled)
			return;
		try {
			if (currentPlayer != null)
				currentPlayer.stop();
			currentPlayer = createPlayer("/d1.mid");
			currentPlayer.start();
		} catch (Exception ex) {
		}
	}

	public static void playLevelTwo() {
		if (!enabled)
			return;
		try {
			if (currentPlayer != null)
				currentPlayer.stop();
			currentPlayer = createPlayer("/d2.mid");
			currentPlayer.start();
		} catch (Exception ex) {
		}
	}

	public static void playHeroDies() {
		if (!enabled)
			return;
		try {
			if (currentPlayer != null)
				currentPlayer.stop();
			currentPlayer = createPlayer("/herodies.mid");
			currentPlayer.start();
		} catch (Exception ex) {
		}
	}

	public static void playMagicalGate() {
		if (!enabled)
			return;
		try {
			if (currentPlayer != null)
				currentPlayer.stop();
			currentPlayer = createPlayer("/magicalgate.mid");
			// The loop count is set before start, so this track plays twice.
			currentPlayer.setLoopCount(2);
			currentPlayer.start();
		} catch (Exception ex) {
		}
	}

	public static void playWiseman() {
		if (!enabled)
			return;
		try {
			if (currentPlayer != null)
				currentPlayer.stop();
			currentPlayer = createPlayer("/wiseman.mid");
			currentPlayer.setLoopCount(2);
			currentPlayer.start();
		} catch (Exception ex) {
		}
	}

	public static void playEnding() {
		if (!enabled)
			return;
		try {
			if (currentPlayer != null)
				currentPlayer.stop();
			currentPlayer = createPlayer("/ending.mid");
			currentPlayer.setLoopCount(2);
			currentPlayer.start();
		} catch (Exception ex) {
		}
	}

	/**
	 * Events are compared by reference, which matches the PlayerListener constants. A track that
	 * ended and is not started or that stopped is closed, and is no longer current if it
	 * was.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (((event == END_OF_MEDIA) && (player.getState() != Player.STARTED)) || (event == STOPPED)) {
			if (player == currentPlayer)
				currentPlayer = null;
			player.close();
		}
	}
}
