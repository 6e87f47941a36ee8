import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Test;

/** The map screen (-4): a new game, walking and turns, worlds and their edges, met actors, found items. */
public class MapTest {

	/** The main menu, whatever the tests before left. */
	private static void mainMenu() throws Exception {
		Emulator.start();
		Thread.sleep(600); // a turn passed before defers keys by 500 ms
		leaveTheGame();
	}

	@AfterClass
	public static void leaveTheGame() {
		GameCanvas.messageState = -1;
		GameCanvas.nextScreen = -1;
		BattleController.nextStep = -1;
		GameState.resetState();
		GameCanvas.setState(-3);
	}

	/** A new game with the first class. */
	private static void newGame() throws Exception {
		mainMenu();
		Emulator.newGame(0);
		assertEquals(-4, GameCanvas.lastScreen);
	}

	private static Actor selected() {
		return GameState.mobs[GameState.selectedIndex];
	}

	/** Moves the map cursor by dx, dy with the arrow keys. */
	private static void moveCursor(int dx, int dy) {
		for (int k = 0; k < Math.abs(dx) + Math.abs(dy); k++) {
			while (GameCanvas.scrollActive || GameCanvas.nextScreen != -1) {
				Emulator.frames(1);
			}
			GameCanvas.recordTime = 0;
			Emulator.press(k < Math.abs(dx) ? (dx < 0 ? Canvas.LEFT : Canvas.RIGHT) : (dy < 0 ? Canvas.UP : Canvas.DOWN));
		}
		Emulator.frames(1); // the key is let go
	}

	/** Fire walks the path shown; plays the frames until the hero stands and the turn has passed on. */
	private static void walk() {
		assertNotNull(GameCanvas.path);
		Actor hero = selected();
		Emulator.fire();
		for (int k = 0; k < 100 && hero.moving; k++) {
			Emulator.frames(1);
		}
		Emulator.frames(1);
	}

	/** Points the cursor at col, row, shows the path and walks it turn by turn, as far as it leads. */
	private static void walkTo(int col, int row) throws Exception {
		moveCursor(col - GameCanvas.cursorX, row - GameCanvas.cursorY);
		Emulator.fire();
		int world = GameState.worldId;
		for (int turn = 0; turn < 6 && GameCanvas.path != null && GameState.worldId == world; turn++) {
			walk();
			if (GameCanvas.path != null) {
				Thread.sleep(600); // the next turn takes keys after 500 ms
			}
		}
	}

	@Test
	public void newGameShowsTheHerosWorldWithItsHud() throws Exception {
		mainMenu();
		Emulator.fire(); // new game
		assertEquals(1, GameCanvas.lastScreen);
		Emulator.press(Canvas.DOWN); // the second class, who has mana
		Emulator.fire();
		Emulator.frames(2);
		assertEquals(-4, GameCanvas.lastScreen);
		assertEquals(0, GameState.worldId);
		Actor hero = selected();
		assertEquals(0, hero.index);
		assertEquals(4, hero.col);
		assertEquals(5, hero.row);
		assertEquals(1, GameState.getClassId());
		assertEquals(5, GameState.getStatPoints());
		assertEquals(40000, GameState.gold);
	}

	@Test
	public void walkingAPathThenTheOthersTakeTheirTurns() throws Exception {
		newGame();
		Actor hero = selected();
		moveCursor(3, 3);
		assertEquals(7, GameCanvas.cursorX);
		assertEquals(8, GameCanvas.cursorY);
		Emulator.fire();
		byte[] path = GameCanvas.path;
		assertEquals(12, path.length); // six steps, the start left out
		for (int k = 0, x = 4, y = 5; k < path.length; x = path[k], y = path[k + 1], k += 2) {
			assertEquals(1, Math.abs(path[k] - x) + Math.abs(path[k + 1] - y));
		}
		assertEquals(7, path[10]);
		assertEquals(8, path[11]);

		// four steps a turn: he stops on the fourth tile, the others pass, his next turn keeps the goal
		walk();
		assertEquals(path[6], hero.col);
		assertEquals(path[7], hero.row);
		assertSame(hero, selected());
		assertEquals(4, hero.frameIndex);
		assertEquals(4, GameCanvas.path.length);
		assertEquals(7, GameCanvas.path[2]);
		assertEquals(8, GameCanvas.path[3]);
		Thread.sleep(600);
		walk();
		assertEquals(7, hero.col);
		assertEquals(8, hero.row);
		assertEquals(2, hero.frameIndex);
		assertSame(hero, selected());

		// the right soft key ends his turn: the bandit (7,10), the first in turn order who can reach
		// him, walks up and meets him; then the turn comes back to the hero
		Emulator.press(-7);
		Actor bandit = selected();
		assertEquals(4, bandit.index);
		for (int k = 0; k < 10 && GameCanvas.messageState == -1; k++) {
			Emulator.frames(1);
		}
		assertEquals(7, bandit.col);
		assertEquals(9, bandit.row);
		assertSame(bandit, BattleController.hero);
		assertEquals(-4, GameCanvas.messageState);
		Emulator.frames(2);
		assertSame(hero, selected());
		assertEquals(4, hero.frameIndex);
	}

	@Test
	public void closedAndOpenEdgesAndAMoveStep() throws Exception {
		newGame();
		// world 0 is closed on the left: the hero is put back on the start tile
		moveCursor(-4, 0);
		Emulator.fire();
		walk();
		assertEquals(0, GameState.worldId);
		assertEquals(0, GameState.getQuestWorld(0));
		assertEquals(GameCanvas.mapInfo[3], selected().col);
		assertEquals(GameCanvas.mapInfo[4], selected().row);
		Thread.sleep(600);

		// open on the right: world 1, entered on its left side
		walkTo(15, 5);
		assertEquals(1, GameState.worldId);
		Actor hero = selected();
		assertEquals(0, hero.index);
		assertEquals(1, hero.col);
		assertEquals(5, hero.row);
		assertEquals(1, GameState.getQuestWorld(0));

		// the ferryman (9,9) offers a crossing; its step 5 takes the hero to the isle, world 6
		walkTo(9, 9);
		Emulator.frames(2);
		assertEquals(11, GameCanvas.lastScreen);
		Emulator.fire();
		Emulator.frames(3);
		assertEquals(-4, GameCanvas.lastScreen);
		assertEquals(6, GameState.worldId);
		hero = selected();
		assertEquals(0, hero.index);
		assertEquals(7, hero.col);
		assertEquals(8, hero.row);
	}

	@Test
	public void theElderSpeaksThenHisChoiceLeadsOn() throws Exception {
		newGame();
		walkTo(7, 3);
		assertEquals(18, BattleController.hero.index);
		Emulator.frames(1);
		assertEquals(-4, GameCanvas.messageState); // his greeting
		Emulator.fire();
		assertEquals(-1, GameCanvas.messageState);
		Emulator.frames(2);
		assertEquals(11, GameCanvas.lastScreen);
		assertEquals(2, GameCanvas.menuItems[3]);
		Emulator.fire(); // "Gladly"
		for (int k = 0; k < 5 && GameCanvas.messageState == -1; k++) {
			Emulator.frames(1);
		}
		assertEquals(-4, GameCanvas.lastScreen);
		assertEquals(-4, GameCanvas.messageState); // his thanks
		assertEquals(40000, GameState.gold);
		Emulator.fire();
		Emulator.frames(5); // the sword, the gold, his son sent to world 1, his next step
		assertEquals(40500, GameState.gold);
		assertEquals(1, GameState.getStat(1));
		assertEquals(3, GameState.getSlotItemId(1, 0));
		assertEquals(1, GameState.getQuestWorld(13));
		assertEquals(7, GameState.getQuestCol(13));
		assertEquals(5, GameState.getQuestRow(13));
		assertTrue(GameState.getQuestStep(18) != 13);
		assertEquals(0, BattleController.scriptLength);
	}

	@Test
	public void aFoundItemShowsItsMessageWrappedAndFireClosesIt() throws Exception {
		newGame();
		// as a won battle leaves them: an item record without prefix, then a spell scroll
		short[] found = {(short) (26 | 0xFF00), 0x4000 | 6};
		for (int k = 0; k < found.length; k++) {
			GameState.pendingItem = found[k];
			Emulator.frames(1);
			assertEquals(-4, GameCanvas.messageState);
			assertEquals(-1, GameState.pendingItem);
			assertEquals(1, GameState.getStat(1 + k));
			assertEquals(k == 0 ? found[0] : 6, (short) GameState.getSlotItemId(1 + k, 0));
			byte[] text = MenuTest.message();
			short[] lines = (short[]) MenuTest.field(GameCanvas.class, null, "messageLines");
			byte[] name = k == 0 ? GameState.getRecordBytes(found[0]) : GameCanvas.getText(GameState.getEnemyKind(6));
			assertTrue(name.length > 0);
			assertEquals(new String(name), new String(text, 0, name.length));
			assertEquals(0, lines[0]);
			assertEquals(text.length, lines[lines.length - 1]);
			for (int n = 0; n + 1 < lines.length; n++) {
				assertTrue(GameCanvas.textWidth(text, lines[n], lines[n + 1] - lines[n]) <= GameCanvas.getItemWidth(GameCanvas.fontData, 0));
			}
			Emulator.fire();
			assertEquals(-1, GameCanvas.messageState);
			Emulator.frames(1);
			assertEquals(-4, GameCanvas.lastScreen);
		}
	}
}
