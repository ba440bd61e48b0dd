/*
 * Plays one MIDI resource through a single prefetched Player. When the track ends, playerUpdate
 * restarts it only while RaceCanvas.soundOn is 1 and RaceCanvas.loopState is 10. The static
 * playState records the last request: -1 after stop, -2 after close, otherwise the value passed to
 * play. Errors are swallowed, and the null checks mean a failed constructor leaves the other
 * methods doing nothing.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener {

	public Player player;
	public static int playState = -1;
	public VolumeControl volume;

	public MusicPlayer(RaceCanvas root) {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(
					"/Race1.mid"), "audio/midi");
			// A loop count of 1 plays the file once; any repeat comes from playerUpdate.
			player.setLoopCount(1);
			player.prefetch();
			player.addPlayerListener(this);
			volume = (VolumeControl) player.getControl(
					"VolumeControl");
			// A RaceCanvas.volume of 5 gives 100, the top of VolumeControl's range.
			volume.setLevel(RaceCanvas.volume * 20);
		} catch (Exception e) {
			return;
		}
	}

	public final void play(int newState) {
		try {
			if (player != null) {
				playState = newState;
				player.start();
			}
		} catch (Exception e) {
		}
	}

	public final void stop() {
		try {
			// Only a running player is stopped.
			if (player != null && player.getState() == Player.STARTED) {
				playState = -1;
				player.stop();
				player.getMediaTime();
			}
		} catch (Exception e) {
		}
	}

	public final void close() {
		try {
			// Closing twice does nothing.
			if (player != null && player.getState() != Player.CLOSED) {
				playState = -2;
				player.close();
			}
		} catch (Exception e) {
		}
	}

	public final void setVolume(int value) {
		// After close, volume changes are ignored.
		if (playState == -2) return;
		if (player != null && volume != null) volume.setLevel(value);
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		try {
			if (event == PlayerListener.END_OF_MEDIA && RaceCanvas.soundOn == 1
					&& RaceCanvas.loopState == 10) {
				play(0);
			}
		} catch (Exception playerException) {

		}
	}
}
