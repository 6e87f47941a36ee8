import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Issue 3: the battle rules that rest on the Unit members BattleController calls under other names. */
public class BattleRulesTest {

	/** A stack as setupBattle builds one; side 0 is the hero's. */
	static Unit stack(int kind, int count, int side, int col, int row) {
		return new Unit(kind, count, side, col, row, null, true, side == 0 ? 0 : -1);
	}

	/** These stacks on the board of a battle met on the map, the first to act. Columns 0, 5, 6 and rows 0, 5, 6 hold no obstacles. */
	static void board(Unit... stacks) {
		BattleController.units = stacks;
		BattleController.activeUnit = 0;
		stacks[0].selected = true;
		BattleController.needSelect = false;
		BattleController.actionDone = false;
		BattleController.drawBoard();
	}

	/** The active stack aims at col,row and fires; frames play until the next stack has the turn. */
	static void strike(int col, int row) throws Exception {
		Unit actor = BattleController.units[BattleController.activeUnit];
		BattleTest.aim(col, row);
		Thread.sleep(600);
		Emulator.fire();
		for (int k = 0; k < 60 && actor.ready; k++) {
			Emulator.frames(1);
		}
		assertFalse(actor.ready);
	}

	@Test
	public void meleeStrikeIsHitBackOnceARoundAndNotByAStunnedStack() throws Exception {
		BattleTest.start(0);
		BattleTest.meet(4);
		// knights (initiative 5) strike militia (3); the archers (4) take the turn after them
		Unit first = stack(3, 8, 0, 0, 6);
		Unit second = stack(3, 8, 0, 1, 5);
		Unit foe = stack(0, 30, 1, 1, 6);
		board(first, second, foe, stack(1, 10, 0, 6, 6));
		strike(1, 6);
		assertTrue(foe.stock < 300);
		assertTrue("hit back", first.stock < 240);
		int stock = foe.stock;
		strike(1, 6);
		assertTrue(foe.stock < stock);
		assertEquals("one hit back a round", 240, second.stock);

		Unit stunned = stack(0, 30, 1, 1, 6);
		stunned.addStatus(0, 1);
		board(first = stack(3, 8, 0, 0, 6), stunned, stack(1, 10, 0, 6, 6));
		strike(1, 6);
		assertTrue(stunned.stock < 300);
		assertEquals("no hit back while stunned", 240, first.stock);
	}

	@Test
	public void shotBeyondTheShootingRangeDoesHalfTheDamage() throws Exception {
		BattleTest.start(0);
		BattleTest.meet(4);
		int[] loss = new int[2];
		for (int beyond = 0; beyond < 2; beyond++) {
			Unit archers = stack(1, 10, 0, 0, 6);
			archers.sightRange = archers.moveRange = 5; // minimum = maximum damage: no roll
			Unit foe = stack(0, 50, 1, 3 + 3 * beyond, 6);
			board(archers, foe);
			assertEquals(beyond == 0, BattleController.getDistance(foe.col, foe.row) <= archers.rank);
			strike(foe.col, foe.row);
			loss[beyond] = 500 - foe.stock;
		}
		assertTrue(loss[0] > 1);
		assertEquals(loss[0] / 2, loss[1]);
	}

	@Test
	public void effectsRunOutAfterTheirRoundsAndGiveTheirStatsBack() throws Exception {
		BattleTest.start(0);
		BattleTest.meet(4);
		Unit knights = stack(3, 8, 0, 0, 6);
		board(knights, stack(0, 10, 1, 6, 0));
		int attack = knights.hitPoints;
		int shot = knights.shield;
		int defence = knights.attackPower;
		int shotDefence = knights.attackBonus;
		knights.addModifier(3, 1, 2); // attacks +2 for one round
		knights.addModifier(4, 2, 3); // defences +3 for two rounds
		assertEquals(attack + 2, knights.hitPoints);
		assertEquals(shot + 2, knights.shield);
		assertEquals(defence + 3, knights.attackPower);
		assertEquals(shotDefence + 3, knights.attackBonus);
		nextRound();
		assertEquals(attack, knights.hitPoints);
		assertEquals(shot, knights.shield);
		assertEquals(defence + 3, knights.attackPower);
		nextRound();
		assertEquals(defence, knights.attackPower);
		assertEquals(shotDefence, knights.attackBonus);
		assertEquals(-1, knights.indexOfStatus(4));
		knights.addModifier(4, 2, 3);
		knights.addModifier(4, 2, 3); // the same effect again takes the place of the first
		assertEquals(defence + 3, knights.attackPower);
		knights.removeModifier(knights.indexOfStatus(4));
		assertEquals(-1, knights.indexOfStatus(4));
	}

	@Test
	public void foundItemRollsOnlyThePrefixesItsRecordAllows() throws Exception {
		Emulator.start();
		int low = GameState.recordOffsets[4] - 1; // the low byte of the Short Sword's prefix bits
		byte bits = GameState.recordData[low];
		GameState.recordData[low] = (byte) 0x86; // prefixes 2, 3 and 8
		try {
			for (int k = 0; k < 200; k++) {
				int prefix = GameState.rollRecordBonus(3);
				assertTrue("prefix " + prefix, prefix == 0 || prefix == 2 || prefix == 3 || prefix == 8);
			}
		} finally {
			GameState.recordData[low] = bits;
		}
	}

	/** Passes the turns, as a finished action does, until every stack has had one and a new round begins. */
	static void nextRound() {
		for (int k = 0; k < 9; k++) {
			BattleController.needSelect = true;
			Emulator.frames(1);
			boolean fresh = true;
			for (Unit u : BattleController.units) {
				fresh &= u.ready;
			}
			if (fresh) {
				return;
			}
		}
		fail("no new round");
	}
}
