import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Issue 8's menus and screens, the resume (job 1) and the exit (job 12), played with keys. */
public class MenuTest {

	static Object field(Class<?> owner, Object of, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}

	static int[] rows() throws Exception {
		return (int[]) field(GameCanvas.class, null, "listValues");
	}

	/** Moves the list's highlight down to the row holding value, then fires. */
	static void pick(int value) throws Exception {
		for (int k = 0; k < 8 && rows()[GameCanvas.activeEvent] != value; k++) {
			Emulator.press(Canvas.DOWN);
		}
		assertEquals(value, rows()[GameCanvas.activeEvent]);
		Emulator.fire();
		Emulator.frames(1);
	}

	static byte[] message() throws Exception {
		return (byte[]) field(GameCanvas.class, null, "messageText");
	}

	@Before
	public void start() throws Exception {
		Emulator.start();
		Thread.sleep(Math.max(0, (Long) field(GameCanvas.class, null, "inputDelay") - System.currentTimeMillis()));
		GameCanvas.messageState = -1;
	}

	@Test
	public void saveThenContinueRestoresGoldArmyAndPlace() throws Exception {
		if (GameCanvas.hasRecordStore("GRS")) {
			RecordStore.deleteRecordStore("GRS");
		}
		GameCanvas.setState(-3);
		assertArrayEquals(new int[] {600, 602, 603}, rows());
		Emulator.newGame(0);
		for (int k = 0; k < 2; k++) {
			GameCanvas.recordTime = 0;
			Emulator.press(Canvas.RIGHT);
		}
		Emulator.fire();
		Emulator.fire();
		Actor hero = GameState.mobs[GameState.selectedIndex];
		for (int k = 0; k < 100 && hero.moving; k++) {
			Emulator.frames(1);
		}
		assertEquals(6, hero.col);
		int gold = GameState.gold;
		int count = GameState.getSlotCount(0, 0);

		Emulator.press(-6);
		pick(620);
		assertEquals(-4, GameCanvas.messageState);
		assertArrayEquals(GameCanvas.getText(625), message());
		Emulator.fire();
		GameState.gold = 7;
		GameState.setSlotCount(0, 0, 1);
		GameState.updateQuest(0, 9, 9, -1, -1);

		Emulator.press(-6);
		pick(624);
		assertEquals(-3, GameCanvas.lastScreen);
		pick(601);
		assertEquals(-4, GameCanvas.lastScreen);
		assertEquals(gold, GameState.gold);
		assertEquals(count, GameState.getSlotCount(0, 0));
		hero = GameState.mobs[GameState.selectedIndex];
		assertEquals(0, hero.index);
		assertEquals(6, hero.col);
		assertEquals(5, hero.row);
		assertEquals(0, GameState.worldId);
	}

	/** The Merchant's step: his dialog, then screen 14 with the units up to the hero's tier. */
	@Test
	public void shopTakesTheGoldAndFillsTheSlotOrRefuses() throws Exception {
		Emulator.newGame(0);
		for (int k = 0; k < GameState.mobs.length; k++) {
			if (GameState.mobs[k].index == 25) {
				BattleController.hero = GameState.mobs[k];
			}
		}
		BattleController.nextStep = BattleController.hero.scriptStep;
		Emulator.frames(1);
		assertEquals(-4, GameCanvas.messageState);
		Emulator.fire();
		Emulator.frames(2);
		assertEquals(14, GameCanvas.lastScreen);
		// side 0 (units), tier 1: militia, archers, knights
		assertEquals(3, rows().length);
		int knights = GameState.getSlotCount(0, 1);
		assertEquals(3, GameState.getSlotItemId(0, 1));
		pick(2);
		assertEquals(40000 - 30, GameState.gold);
		assertEquals(knights + 1, GameState.getSlotCount(0, 1));

		GameState.gold = 29;
		Emulator.fire();
		assertEquals(14, GameCanvas.messageState);
		assertArrayEquals(GameCanvas.getText(517), message());
		assertEquals(29, GameState.gold);
		assertEquals(knights + 1, GameState.getSlotCount(0, 1));
		Emulator.fire();
		Emulator.press(-7);
		assertEquals(-4, GameCanvas.lastScreen);

		// the item shop (the Armourer's): a new bag slot
		GameState.gold = 100;
		GameCanvas.menuItems = new short[] {1, 1};
		GameCanvas.setState(14);
		assertArrayEquals(new int[] {6, 7, 8}, rows());
		pick(6);
		assertEquals(40, GameState.gold);
		assertEquals(1, GameState.getStat(1));
		assertEquals(3, GameState.getSlotItemId(1, 0));
		assertEquals(1, GameState.getSlotCount(1, 0));
	}

	/**
	 * Stacks above what the leadership carries (as after a leadership item is taken off): buying
	 * into them must not take units away (GameState.addItem's maxFit goes negative).
	 */
	@Test
	public void buyingAboveTheLeadershipLosesNoUnits() throws Exception {
		Emulator.newGame(0);
		GameState.setSlotCount(0, 1, 28);
		GameState.setSlotCount(0, 4, 28);
		GameCanvas.menuItems = new short[] {0, 1};
		GameCanvas.setState(14);
		pick(2);
		assertTrue(GameState.getSlotCount(0, 1) + GameState.getSlotCount(0, 4) >= 56);
	}

	@Test
	public void equippingChangesTheHeroAndNewUnits() throws Exception {
		Emulator.newGame(0);
		GameState.addItem(1, 3, 1, 0);
		GameState.addItem(1, 6, 1, 0);
		int hp = GameState.getMaxHp();
		Unit before = unit();
		Emulator.press(-6);
		pick(622);
		assertEquals(5, GameCanvas.lastScreen);
		// the short sword (attack 1), then the flame blade (attack 2, damage 1) into the same slot
		for (int row = 0; row < 2; row++) {
			Emulator.fire();
			assertEquals(10, GameCanvas.lastScreen);
			Emulator.fire();
			Emulator.press(-7);
			Emulator.press(Canvas.DOWN);
		}
		assertEquals(6, GameState.equipment[0]);
		assertEquals(hp + 2, GameState.getMaxHp());
		Unit after = unit();
		assertEquals(before.hitPoints + 2, after.hitPoints);
		assertEquals(before.sightRange + 1, after.sightRange);
		assertEquals(before.moveRange + 1, after.moveRange);

		Emulator.fire();
		Emulator.fire();
		assertEquals(-1, GameState.equipment[0]);
		assertEquals(hp, GameState.getMaxHp());
	}

	/** A militia stack built as setupBattle builds the army's. */
	static Unit unit() {
		return new Unit(0, 10, 0, 0, 1, new int[] {GameState.getMaxHp(), GameState.getMaxMp(), GameState.getMaxHp(), GameState.getMaxMp(), 0, 0}, true, 0);
	}

	/** Experience for level 4: two level ups without a choice, then screen 8 with class 2's two rewards. */
	@Test
	public void levelUpRewardPickedOnScreen8IsApplied() throws Exception {
		GameCanvas.setState(-3);
		GameCanvas.activeEvent = 0;
		Emulator.fire();
		Emulator.frames(1);
		pick(612);
		Emulator.frames(2);
		GameState.experience = 2000;
		for (int level = 2; level <= 3; level++) {
			Emulator.frames(1);
			assertEquals(-4, GameCanvas.messageState);
			assertEquals(level, GameState.getLevel());
			Emulator.fire();
		}
		Emulator.frames(1);
		assertEquals(8, GameCanvas.messageState);
		Emulator.fire();
		Emulator.frames(1);
		assertEquals(8, GameCanvas.lastScreen);
		assertArrayEquals(new int[] {0, 18}, rows());
		int hp = GameState.getMaxHp();
		int mp = GameState.getMaxMp();
		int power = GameState.getDamageBonus();
		// level 3's own bonus (attack 1, leadership 1) and reward 18 (attack 1, power 2)
		pick(18);
		assertEquals(-4, GameCanvas.lastScreen);
		assertEquals(4, GameState.getLevel());
		assertTrue(GameState.hasFlag(18));
		assertFalse(GameState.hasFlag(0));
		assertEquals(hp + 2, GameState.getMaxHp());
		assertEquals(mp + 1, GameState.getMaxMp());
		assertEquals(power + 2, GameState.getDamageBonus());
		Emulator.frames(2);
		assertEquals(-1, GameCanvas.messageState);
	}

	/** Reward 1 (text 558) gives the hero 2 more steps on the map, whatever was picked before. */
	@Test
	public void stepsRewardGivesItsSteps() throws Exception {
		Emulator.newGame(0);
		int steps = GameState.getQuestType(0);
		GameState.experience = GameState.getExpForLevel(6);
		// level 4: rewards {0, 6}, take 6; level 7: rewards {1, 7}, take 1
		int[] picks = {6, 1};
		for (int k = 0, p = 0; k < 30; k++) {
			Emulator.frames(1);
			if (GameCanvas.lastScreen == 8) {
				pick(picks[p++]);
			} else if (GameCanvas.messageState != -1) {
				Emulator.fire();
			}
		}
		assertEquals(7, GameState.getLevel());
		assertTrue(GameState.hasFlag(1) && GameState.hasFlag(6));
		assertEquals(steps + 2, GameState.getQuestType(0));
	}

	/** Job 1: a second startApp resumes: the same canvas and game, the view rendered anew (showNotify). */
	@Test
	public void secondStartAppResumes() throws Exception {
		Emulator.newGame(0);
		GameCanvas canvas = GameCanvas.instance;
		Actor[] mobs = GameState.mobs;
		Field rendered = GameCanvas.class.getDeclaredField("renderedX");
		rendered.setAccessible(true);
		rendered.set(null, 12345);
		MainMidlet.instance.startApp();
		assertSame(canvas, GameCanvas.instance);
		assertSame(mobs, GameState.mobs);
		assertEquals(-4, GameCanvas.lastScreen);
		assertTrue(12345 != (Integer) rendered.get(null));
		assertSame(canvas, Display.getDisplay(MainMidlet.instance).getCurrent());
	}

	/**
	 * Job 12: the main menu's exit. notifyDestroyed does not end the JVM in MicroEmulator's
	 * headless runner (no --quit), but it destroys the MIDlet's context and closes its players,
	 * which the other tests need; so the exit runs in a JVM of its own (ExitRun) and reports back.
	 */
	@Test
	public void exitDestroysTheMidlet() throws Exception {
		File out = File.createTempFile("exit", ".txt");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), ExitRun.class.getName()).redirectErrorStream(true).redirectOutput(out).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		String report = null;
		for (String line : Files.readAllLines(out.toPath())) {
			report = line.startsWith("EXIT ") ? line : report;
		}
		out.delete();
		// tune 0 playing before; after: stopped, MainMidlet destroyed and notified, the emulator's
		// launcher current, the loop ended, and the JVM still up
		assertEquals("EXIT 0 -1 true true org.microemu.app.launcher.Launcher true", report);
	}

	/** Runs the game with its own loop thread and picks the main menu's exit by keys. */
	public static final class ExitRun {
		static void key(int action) throws Exception {
			int code = GameCanvas.instance.getKeyCode(action);
			GameCanvas.instance.keyPressed(code);
			Thread.sleep(200);
			GameCanvas.instance.keyReleased(code);
			Thread.sleep(200);
		}

		public static void main(String[] args) throws Exception {
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
			for (int k = 0; k < 100 && GameCanvas.lastScreen != -3; k++) {
				Thread.sleep(50);
			}
			Thread.sleep(300);
			Object playing = field(ScreenSwitcher.class, null, "activeId");
			for (int k = 0; k < 3 && rows()[GameCanvas.activeEvent] != 603; k++) {
				key(Canvas.DOWN);
			}
			key(Canvas.FIRE);
			int tick = GameCanvas.tickCount;
			Thread.sleep(300);
			System.out.println("EXIT " + playing + " " + field(ScreenSwitcher.class, null, "activeId") + " " + MainMidlet.destroyed + " "
					+ field(javax.microedition.midlet.MIDlet.class, MainMidlet.instance, "destroyed") + " "
					+ org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName() + " " + (tick == GameCanvas.tickCount));
			System.exit(0);
		}
	}
}
