/*
 * Plays sound ids 0 to 2. The parallel arrays KIND, DURATION and VIBRATE_OVERRIDE describe each
 * id, and MIDI players are created once from resources named after the id. Only one sound plays at
 * a time: play stops the active player first and stores the time it will finish in duration.
 * queueSound uses that time to accept a new request only after it has passed, and stopPlayer
 * resets it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ScreenSwitcher {

	// ************************************************
	// Constants
	// ************************************************

	private static final int TYPE_MIDI = 1;
	private static final int TYPE_VIB = 2;
	
	private static final int DURATION_GLOW = 45300;
	private static final int DURATION_START = 15700;
	
	private static final short[] KIND = {
		TYPE_MIDI,
		TYPE_MIDI,
		TYPE_VIB
	};
	
	private static final int[] DURATION = {
		DURATION_GLOW,
		DURATION_START,
		0
	};
	
	private static final boolean[] VIBRATE_OVERRIDE = {
		false,
		false,
		true
	};

	// ************************************************
	// Variables
	// ************************************************

	private static boolean soundEnabled = true;
	private static boolean vibrationEnabled = false;
	
	private static int activeId = -1;
	private static int currentId = -1;

	private static long duration = 0;
	public static int queued = -1;

	private static Player[] players = new Player[3];

	// ************************************************
	// Methods
	// ************************************************

	public static final void preload() {
		preloadAll();
	}

	private static final void preloadAll() {
		// preget approriate sound
		for(int i = 0; i < 3; i++) {
			if(KIND[i] == TYPE_MIDI) {
				loadPlayer(i);
			}
		}
	}

	private static final void loadPlayer(int id) {
		try {
			// preloaded
			if(players[id] != null) {
				return;
			}

			// get inputstream
			DataInputStream dis;
			// A missing resource leaves the slot null and creation errors are ignored, so play
			// later skips that id.
			if((dis = GameCanvas.openResource(id + ".mid")) != null) {
				players[id] = Manager.createPlayer(dis, "audio/midi");
				players[id].realize();
			}
		} catch(Exception e) {
		}
	}

	public static final void queueSound(int id) {
		// if completed
		if(System.currentTimeMillis() - duration > 0) {
			// launch
			queued = id;
		}
	}

	public static final void play(int id) {
		if(id < 0) {
			return;
		}

		// trigger vibration
		if(isVibrationEnabled() && VIBRATE_OVERRIDE[id]) {
			try {
				Display.getDisplay(MainMidlet.instance).vibrate(500);
				return;
			} catch(Exception e) {
				vibrationEnabled = false;
			}
		}

		// trigger sound
		if(isSoundEnabled() && KIND[id] == TYPE_MIDI && players[id] != null) {
			stopPlayer();

			try {
				players[id].stop();
				players[id].start();
			} catch(Exception e) {
				return;
			}
			

			// The end time is set once the player has started. Id 0 started at time t blocks
			// queueSound until t + 45300 ms.
			duration = DURATION[id] + System.currentTimeMillis();
			activeId = id;
		}
	}

	public static void setCurrentSound(int arg) {
		currentId = arg;
	}

	public static void replayCurrent() {
		if(currentId != -1) {
			queueSound(currentId);
		}
	}

	public static void reset() {
		currentId = -1;
		stopPlayer();
	}

	public static final void stopPlayer() {
		try {
			// Clearing activeId and duration after the player is deallocated lets the next queued
			// sound through right away.
			if(activeId >= 0) {
				players[activeId].stop();
				players[activeId].deallocate();

				activeId = -1;
				duration = 0;
			}
		} catch(Exception e) {
		}
	}
	// ************************************************
	// Toggles
	// ************************************************

	public static synchronized boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static final void setSoundEnabled(boolean enabled) {
		stopPlayer();
		soundEnabled = enabled;
	}

	public static final boolean isVibrationEnabled() {
		return vibrationEnabled;
	}

	public static final void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
	}
}
