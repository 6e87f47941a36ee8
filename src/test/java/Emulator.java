import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts MainMidlet once in MicroEmulator's headless runner, then stops its loop thread so that
 * the tests play the frames themselves: keys go to the canvas, frames through GameCanvas.
 */
final class Emulator {

	private static Image screen;
	/** The screen the start reached. */
	static int startScreen;

	static synchronized void start() throws Exception {
		if (screen != null) {
			return;
		}
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
		for (int k = 0; k < 100 && GameCanvas.lastScreen != -3; k++) {
			Thread.sleep(50);
		}
		startScreen = GameCanvas.lastScreen;
		MainMidlet.destroyed = true;
		Thread.sleep(300);
		screen = Image.createImage(176, 220);
	}

	/** Plays n frames, each painted. */
	static void frames(int n) {
		for (int k = 0; k < n; k++) {
			GameCanvas.nextFrame();
			GameCanvas.render(screen.getGraphics());
		}
	}

	/** Presses and releases a key by game action (soft keys: -6 left, -7 right), then plays a frame. */
	static void press(int action) {
		int code = action < 0 ? action : GameCanvas.instance.getKeyCode(action);
		GameCanvas.instance.keyPressed(code);
		frames(1);
		GameCanvas.instance.keyReleased(code);
	}

	static void fire() {
		press(Canvas.FIRE);
	}

	/** From the main menu: a new game with the hero of class cls (1 has mana), on the map. */
	static void newGame(int cls) {
		GameCanvas.setState(-3);
		GameCanvas.activeEvent = 0;
		fire();
		for (int k = 0; k < cls; k++) {
			press(Canvas.DOWN);
		}
		fire();
		frames(2);
	}

	static Graphics graphics() {
		return screen.getGraphics();
	}
}
