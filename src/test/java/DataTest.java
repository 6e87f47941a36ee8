import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The data walk: every script step that the code or the data names has a valid offset, every text
 * id in use exists, the quests that newGame sets exist and the 16 worlds load.
 */
public class DataTest {

	/** Steps that BattleController names: a plain battle, a wandering stack, and runStep's. */
	private static final int[] CODE_STEPS = {0, 4, 6, 11, 24, 25, 140, 152, 180, 181, 188, 205, 209, 210, 212, 214, 216, 220, 231, 271, 302, 303};

	/** Text ids the code names: ranges as pairs, first and last. */
	private static final int[] CODE_TEXTS = {20, 20, 22, 23, 71, 71, 79, 79, 81, 82, 191, 191, 379, 379, 392, 392, 496, 498, 504, 507, 513, 520, 528, 528, 531, 532,
		557, 575, 600, 607, 610, 617, 620, 636, 640, 648};

	/** runStep numbers (gold amounts -n) that set the next step, so must end a sequence. */
	private static final int[] REDIRECTS = {2, 4, 7, 8, 9, 10, 11, 12, 13, 17};

	private static short[] offsets;
	private static short[] script;

	@Test
	public void everyStepTextQuestAndWorldThatIsNamedExists() throws Exception {
		Emulator.start();
		DataInputStream in = GameCanvas.openResource("q");
		offsets = GameCanvas.readShorts(in, in.readShort());
		script = GameCanvas.readShorts(in, in.readShort());
		in.close();

		GameState.newGame(0);
		assertTrue(GameState.getQuestCount() > 36);
		Deque<Integer> steps = new ArrayDeque<Integer>();
		for (int k = 0; k < CODE_STEPS.length; k++) {
			steps.add(CODE_STEPS[k]);
		}
		for (int k = 0; k < GameState.getQuestCount(); k++) {
			steps.add(GameState.getQuestStep(k));
		}

		// the worlds, their actors and wandering stacks
		for (int world = 0; world < 16; world++) {
			loadWorld(world);
			int width = GameCanvas.getMapWidth();
			int height = GameCanvas.getMapHeight();
			assertEquals(width * height, GameCanvas.getMapData().length);
			assertTrue(GameCanvas.mapInfo[3] > 0 || GameCanvas.entryPoints.length > 0);
			int walls = GameState.tileWalls[world];
			assertTrue("world " + world + " opens off the grid", ((walls & 1) == 0 || world % 4 > 0) && ((walls & 2) == 0 || world % 4 < 3)
					&& ((walls & 4) == 0 || world >= 4) && ((walls & 8) == 0 || world < 12));
			for (int k = 0; k < GameState.mobs.length; k++) {
				Actor actor = GameState.mobs[k];
				if (actor.index != 0) {
					assertWalkable("actor " + actor.index, actor.col, actor.row);
				}
				if (actor.index <= -100) {
					steps.add(actor.scriptStep);
				}
			}
		}

		// the script from the steps named: each step's offset, its kind and the steps and texts it names
		Set<Integer> seen = new HashSet<Integer>();
		Set<Integer> texts = new HashSet<Integer>();
		Deque<Integer> moves = new ArrayDeque<Integer>();
		while (!steps.isEmpty()) {
			int step = steps.poll();
			if (!seen.add(step)) {
				continue;
			}
			int at = offsetOf(step);
			int op = script[at];
			if (op == 3) {
				steps.add((int) script[at + 1]);
			} else if (op == 4 && script[at + 1] < 0 && script[at + 1] > -20) {
				assertTrue("step " + step + " runs no runStep", script[at + 1] >= -18);
			} else if (op == 5) {
				assertTrue("step " + step, script[at + 1] < GameState.getQuestCount());
				moves.add(step);
			} else if (op == 6) {
				texts.add(script[at + 1] & 0xFFFF);
				texts.add(script[at + 2] & 0xFFFF);
				for (int k = 0; k < script[at + 3]; k++) {
					texts.add(script[at + 4 + k * 2] & 0xFFFF);
					steps.add((int) script[at + 5 + k * 2]);
				}
			} else if (op == 12) {
				texts.add(script[at + 1] & 0xFFFF);
			} else if (op == 13) {
				for (int k = 0; k < script[at + 1]; k++) {
					int inner = script[at + 2 + k];
					steps.add(inner);
					// a later step of the sequence would overwrite a choice's pick or a redirect
					int innerOp = script[offsetOf(inner)];
					assertTrue("sequence " + step + " nests " + inner, innerOp != 13);
					assertTrue("sequence " + step + " goes on after " + inner, k == script[at + 1] - 1 || innerOp != 6 && !redirects(offsetOf(inner)));
				}
			} else {
				assertTrue("step " + step + " kind " + op, op == 2 || op == 4 || op >= 7 && op <= 11 || op == 14);
			}
		}

		// where step 5 puts an actor: a walkable tile of a world
		for (int step : moves) {
			int at = offsetOf(step);
			assertTrue("step " + step, script[at + 2] >= 0 && script[at + 2] < 16);
			loadWorld(script[at + 2]);
			assertWalkable("step " + step, script[at + 3], script[at + 4]);
		}

		// texts: the code's own, the unit kinds', the items', the spells' and the script's
		for (int k = 0; k < CODE_TEXTS.length; k += 2) {
			for (int id = CODE_TEXTS[k]; id <= CODE_TEXTS[k + 1]; id++) {
				texts.add(id);
			}
		}
		for (int kind = 0; kind < BattleController.unitKinds.length; kind++) {
			texts.add(BattleController.getUnitIcon(kind));
			texts.add(585 + BattleController.getUnitRange(kind));
			byte[] skills = BattleController.getUnitSkillIds(kind);
			for (int k = 0; skills != null && k < skills.length; k++) {
				texts.add(22 + skills[k]);
			}
		}
		for (int record = 0; record < GameState.recordOffsets.length; record++) {
			if (record >= GameState.recordCount || GameState.getRecordIndex(record) != -1) {
				texts.add(GameState.getRecordIndex(record));
			}
			if (GameState.getRecordKind(record) != -1) {
				texts.add(22 + GameState.getRecordKind(record));
			}
		}
		for (int spell = 0; spell < GameState.getEnemyCount(); spell++) {
			texts.add((int) GameState.getEnemyKind(spell));
		}
		for (int id : texts) {
			assertTrue("text " + id, GameCanvas.getText(id).length > 0);
		}

		GameState.resetState();
		GameCanvas.setState(-3);
	}

	/** Loads a world as the game enters it, with the hero there. */
	private static void loadWorld(int world) {
		short[] before = GameCanvas.mapInfo;
		GameState.updateQuest(0, -1, -1, world, -1);
		GameState.initWorld();
		GameState.enterArea(world);
		assertNotSame("world " + world, before, GameCanvas.mapInfo);
	}

	private static void assertWalkable(String what, int col, int row) {
		assertTrue(what, GameCanvas.inBounds(col, row, GameCanvas.getMapWidth(), GameCanvas.getMapHeight()));
		assertTrue(what, GameCanvas.getTileKind(GameCanvas.getTileAt(GameCanvas.getMapData(), col, row)) < 4);
	}

	private static int offsetOf(int step) {
		assertTrue("step " + step, step >= 0 && step < offsets.length);
		int at = offsets[step];
		assertTrue("step " + step + " at " + at, at >= 0 && at + 1 < script.length);
		return at;
	}

	private static boolean redirects(int at) {
		for (int k = 0; k < REDIRECTS.length; k++) {
			if (script[at] == 4 && script[at + 1] == -REDIRECTS[k]) {
				return true;
			}
		}
		return false;
	}
}
