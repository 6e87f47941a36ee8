/*
 * Starts the game by putting GameCanvas into state -1 and then -3 the first time, resumes the
 * existing canvas on later starts, and stops any playing audio on exit. The static instance is
 * what ScreenSwitcher uses to reach the Display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

	// ************************************************
	// Variables
	// ************************************************

	public static MainMidlet instance;
	public static boolean destroyed = false;
	public static boolean started = false;
	public static String version;
	public static String siteUrl;
	
	// ************************************************
	// Constructor
	// ************************************************

	public MainMidlet() {
		instance = this;
		try {
			// Both fields stay null if the descriptor lacks a property, and also if the lookup
			// throws, because the exception is swallowed.
			MainMidlet.siteUrl = getAppProperty("SiteURL");
			MainMidlet.version = getAppProperty("MIDlet-Version");
		} catch (Exception e) {
		}
	}

	// ************************************************
	// Methods
	// ************************************************

	public final void startApp() {
		// Only the first call builds the game state, in the order -1 then -3. Later calls, such as
		// a resume after a pause, only notify the canvas before it is shown again.
		if(!started) {
			GameCanvas.setState(-1);
			GameCanvas.setState(-3);
			
			started = true;
		} else {
			GameCanvas.instance.showNotify();
		}
		
		Display.getDisplay(this).setCurrent(GameCanvas.instance);
	}

	public final void pauseApp() {
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		ScreenSwitcher.stopPlayer();
		destroyed = true;
		notifyDestroyed();
	}
}
