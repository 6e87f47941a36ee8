import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 11: the tunes played by the loop through ScreenSwitcher, and the options' switches. */
public class SoundTest {

	static int active() throws Exception {
		return (Integer) MenuTest.field(ScreenSwitcher.class, null, "activeId");
	}

	static Player player(int id) throws Exception {
		return ((Player[]) MenuTest.field(ScreenSwitcher.class, null, "players"))[id];
	}

	static void waitInput() throws Exception {
		Thread.sleep(Math.max(0, (Long) MenuTest.field(GameCanvas.class, null, "inputDelay") - System.currentTimeMillis()));
	}

	@Before
	public void start() throws Exception {
		Emulator.start();
		waitInput();
		GameCanvas.messageState = -1;
		ScreenSwitcher.reset();
		ScreenSwitcher.queued = -1;
	}

	/** The main menu with its tune playing, as after the start. */
	static void menuTune() throws Exception {
		GameCanvas.setState(-3);
		Emulator.frames(2);
		assertEquals(0, active());
		assertEquals(Player.STARTED, player(0).getState());
	}

	@After
	public void soundOn() {
		ScreenSwitcher.setSoundEnabled(true);
		ScreenSwitcher.setVibrationEnabled(false);
	}

	/** A battle met on the map (the bandit's step 0) makes tune 1 current; auto battle runs it to its end. */
	@Test
	public void battleTunePlaysByTheLoopAndStopsAtTheEnd() throws Exception {
		menuTune();
		Emulator.newGame(0);
		assertEquals(-1, active());
		BattleController.autoBattle = false;
		for (int k = 0; k < GameState.mobs.length; k++) {
			if (GameState.mobs[k].index == 4) {
				BattleController.hero = GameState.mobs[k];
			}
		}
		BattleController.nextStep = 0;
		Emulator.frames(3);
		assertEquals(-5, GameCanvas.lastScreen);
		assertEquals(1, active());
		assertEquals(Player.STARTED, player(1).getState());

		waitInput();
		Emulator.press(-6);
		assertEquals(7, GameCanvas.lastScreen);
		MenuTest.pick(-1);
		for (int k = 0; k < 50 && GameCanvas.lastScreen == -5; k++) {
			Emulator.frames(1);
		}
		assertTrue(GameCanvas.lastScreen == 15 || GameCanvas.lastScreen == 16);
		Emulator.frames(3);
		assertEquals(-1, active());
		assertNotEquals(Player.STARTED, player(1).getState());
		waitInput();
		Emulator.fire();
	}

	/** Options: sound off stops the main menu's tune and nothing plays; on again, it plays; vibration switches. */
	@Test
	public void optionsSwitchSoundAndVibration() throws Exception {
		menuTune();
		MenuTest.pick(602);
		assertEquals(2, GameCanvas.lastScreen);
		MenuTest.pick(614);
		assertFalse(ScreenSwitcher.isSoundEnabled());
		assertEquals(-1, active());
		assertNotEquals(Player.STARTED, player(0).getState());
		Emulator.press(-7);
		Emulator.frames(5);
		assertEquals(-3, GameCanvas.lastScreen);
		assertEquals(-1, active());

		MenuTest.pick(602);
		MenuTest.pick(615);
		assertTrue(ScreenSwitcher.isSoundEnabled());
		MenuTest.pick(617);
		assertTrue(ScreenSwitcher.isVibrationEnabled());
		assertEquals(616, MenuTest.rows()[1]);
		MenuTest.pick(616);
		assertFalse(ScreenSwitcher.isVibrationEnabled());
		Emulator.press(-7);
		Emulator.frames(3);
		assertEquals(0, active());
		assertEquals(Player.STARTED, player(0).getState());
	}

	/**
	 * A tune queued just before ScreenSwitcher.reset must not start after it: here the menu's
	 * tune, ended (its 45.3 s passed) and queued again in the frame before the class is picked.
	 */
	@Test
	public void newGameSilencesAQueuedMenuTune() throws Exception {
		menuTune();
		Field duration = ScreenSwitcher.class.getDeclaredField("duration");
		duration.setAccessible(true);
		duration.set(null, 0L);
		Emulator.newGame(0);
		assertEquals(-4, GameCanvas.lastScreen);
		assertEquals(-1, active());
	}
}
