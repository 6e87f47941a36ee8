import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 7: a battle met on the map, fought by the keys, by a spell and by auto battle, won and lost. */
public class BattleTest {

	/** A new game with the hero of class cls (1 has mana), on the map. */
	static void start(int cls) throws Exception {
		Emulator.start();
		Thread.sleep(600); // the key delay an earlier battle's end may have left
		Emulator.newGame(cls);
		assertEquals(-4, GameCanvas.lastScreen);
	}

	/** Meets the map actor of this index as walking into it does: its step runs (dialogs closed) up to the battle. */
	static void meet(int index) {
		for (int k = 0; k < 9 && (GameCanvas.messageState != -1 || BattleController.scriptLength != 0); k++) {
			Emulator.fire(); // messages shown on the way back, and the rest of a script sequence
			Emulator.frames(2);
		}
		for (int k = 0; k < GameState.mobs.length; k++) {
			if (GameState.mobs[k].index == index) {
				BattleController.hero = GameState.mobs[k];
			}
		}
		BattleController.nextStep = BattleController.hero.scriptStep;
		Emulator.frames(2);
		if (GameCanvas.messageState != -1) {
			Emulator.fire();
			Emulator.frames(2);
		}
		assertEquals("the battle met on the map waits for the keys", -5, GameCanvas.lastScreen);
	}

	/** Moves the board cursor with the arrows to col,row. */
	static void aim(int col, int row) {
		for (int k = 0; k < 20 && (GameCanvas.cursorX != col || GameCanvas.cursorY != row); k++) {
			GameCanvas.recordTime = 0;
			Emulator.press(GameCanvas.cursorX < col ? Canvas.RIGHT : GameCanvas.cursorX > col ? Canvas.LEFT
					: GameCanvas.cursorY < row ? Canvas.DOWN : Canvas.UP);
		}
		assertEquals(col * 7 + row, GameCanvas.cursorX * 7 + GameCanvas.cursorY);
	}

	static void framesWhile(int screen) {
		for (int k = 0; k < 200 && GameCanvas.lastScreen == screen; k++) {
			Emulator.frames(1);
		}
	}

	@Test
	public void handFoughtTurnWalksTheActiveStackAndPassesTheTurn() throws Exception {
		start(0);
		GameState.removeItem(0, 0); // the knights (top initiative) lead the army, on tile 0,1: never walled in
		meet(4); // the bandit: a dialog, then the battle
		Unit knight = BattleController.units[BattleController.activeUnit];
		assertEquals("setupBattle's first: the knights of army slot 0", 0, knight.level);
		int goal = -1;
		for (int t = 0; t < 49; t++) {
			int d = BattleController.getDistance(t % 7, t / 7);
			if (d >= 1 && d <= knight.range && GameState.findSpriteAt(BattleController.units, t % 7, t / 7) == -1) {
				goal = t;
			}
		}
		aim(goal % 7, goal / 7);
		Emulator.fire();
		assertTrue(knight.moving);
		for (int k = 0; k < 100 && knight.ready; k++) {
			Emulator.frames(1);
		}
		assertEquals(goal, knight.col + knight.row * 7);
		assertFalse(knight.ready);
		assertNotSame(knight, BattleController.units[BattleController.activeUnit]);
	}

	@Test
	public void spellFromManaTakesItsTargetAndItsManaAndTheNextBattleStillTakesKeys() throws Exception {
		start(1);
		GameState.addItem(2, 2, 1, 0); // Fire Arrow: 20 damage to one foe for 2 mana
		meet(4);
		Unit foe = null;
		for (Unit u : BattleController.units) {
			if (!u.friendly) { // one foe left, with the 20 the arrow takes
				u.addAmmo(u.row == 2 ? 20 - u.stock : -u.stock);
				foe = u.row == 2 ? u : foe;
			}
		}
		int mana = GameState.getStatPoints();
		Emulator.press(-6);
		assertEquals(7, GameCanvas.lastScreen);
		Emulator.fire(); // its first row: the arrow from mana
		aim(6, 2);
		Emulator.fire();
		Emulator.frames(25);
		assertEquals(0, foe.stock);
		assertFalse(foe.visible);
		assertEquals(mana - 2, GameState.getStatPoints());
		framesWhile(-5);
		assertEquals(15, GameCanvas.lastScreen);
		Thread.sleep(600);
		Emulator.fire();
		meet(-100); // the wandering militia: a plain battle
		Emulator.press(-6);
		assertEquals("a battle after one won by a spell must take the keys", 7, GameCanvas.lastScreen);
	}

	@Test
	public void autoBattleRunsToItsEndWithRewardsAndWritesTheLossesBack() throws Exception {
		start(0);
		meet(4);
		Unit[] fought = BattleController.units;
		for (Unit u : fought) {
			if (!u.friendly) { // each foe's stack cut to one: the win does not rest on the rolls
				u.addAmmo(BattleController.getUnitCost(u.typeId) - u.stock);
			}
		}
		fought[0].addAmmo(-fought[0].stock); // army slot 0 lost, slot 2 wounded
		fought[2].addAmmo(-100);
		int gold = GameState.gold;
		int exp = GameState.experience;
		Emulator.press(-6);
		Emulator.fire(); // the only row: auto battle
		framesWhile(-5);
		assertEquals(15, GameCanvas.lastScreen);
		assertTrue(new String(GameCanvas.textBuffer, "ISO-8859-1").contains("Gold:"));
		assertTrue(GameState.gold > gold);
		assertTrue(GameState.experience > exp);
		int left = 0;
		for (Unit u : fought) {
			if (u.friendly && u.count > 0) {
				left++;
				assertEquals(u.typeId, GameState.getSlotItemId(0, u.level));
				assertEquals(u.count, GameState.getSlotCount(0, u.level));
			}
		}
		assertEquals(left, GameState.getStat(0));
		Thread.sleep(600);
		Emulator.fire();
		assertEquals(-4, GameCanvas.lastScreen);
		meet(-100);
		assertEquals("the next battle starts with its first stack, the knights now in slot 0", 0,
				BattleController.units[BattleController.activeUnit].level);
	}

	@Test
	public void lostBattleShowsScreen16AndEndsTheGame() throws Exception {
		start(0);
		GameState.removeItem(0, 0);
		while (GameState.getStat(0) > 1) {
			GameState.removeItem(0, 1);
		}
		GameState.setSlotCount(0, 0, 1); // a single knight: the first to act, and lost to any foes
		meet(4);
		Emulator.press(-6);
		Emulator.fire();
		framesWhile(-5);
		assertEquals(16, GameCanvas.lastScreen);
		Thread.sleep(600);
		Emulator.fire();
		assertEquals(0, GameCanvas.lastScreen);
		assertNull(GameState.mobs);
		start(0);
		meet(4);
		Emulator.frames(3);
		assertEquals("a battle after a lost auto battle is fought by hand", -5, GameCanvas.lastScreen);
	}
}
