package game;

import javax.microedition.media.Manager;

/**
 * Loops the music while sound is enabled.
 */
public final class SoundManager {

	private static SoundManager instance;
	public boolean enabled;
	private javax.microedition.media.Player player;

	public static SoundManager getInstance() {
		if (instance == null) instance = new SoundManager();
		return instance;
	}

	public void play(String music) {
		stop();
		if (!enabled) return;
		try {
			player = Manager.createPlayer(SoundManager.class.getResourceAsStream(music), "audio/midi");
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
			// a phone that can't play it: the game goes on silently
			player = null;
		}
	}

	public void stop() {
		if (player != null) player.close();
		player = null;
	}
}
