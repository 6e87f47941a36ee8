/*
 * The full-screen canvas and the game loop. setState(-1) builds it and loads the data once,
 * setState(-3) shows the main menu; the loop thread then runs one frame per tick: the script,
 * the screen switch, the current screen's rules and its painting, and the sounds. It also holds
 * the shared helpers the other classes call: numbers and arrays, resources and the record store,
 * texts (byte arrays: bytes from 32 up are characters, -2 a line break, -3 and below an inline
 * sprite), the layout, the placeholder sprites, the map with its camera, and the paths.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	// ************************************************
	// Constants
	// ************************************************

	private static final int WIDTH = 176;
	/**
	 * Screen size in pixels; the off-screen view image is built 20 pixels shorter (HEIGHT - 20),
	 * which is the height screenRect also uses.
	 */
	private static final int HEIGHT = 220;

	// screens of GameCanvas's own menus
	private static final int SCREEN_CLASS = 1;
	private static final int SCREEN_OPTIONS = 2;
	private static final int SCREEN_GAME_MENU = 3;
	private static final int SCREEN_ARMY = 4;
	private static final int SCREEN_BAG = 5;
	private static final int SCREEN_HERO = 6;
	private static final int SCREEN_BATTLE_MENU = 7;
	private static final int SCREEN_LEVEL_UP = 8;
	private static final int SCREEN_UNIT = 9;
	private static final int SCREEN_ITEM = 10;
	private static final int SCREEN_CHOICE = 11;
	private static final int SCREEN_SHOP = 14;
	private static final int SCREEN_WON = 15;
	private static final int SCREEN_LOST = 16;

	/**
	 * Raw key codes of the two soft keys. actionOf maps both to action 0, so handlers tell them
	 * apart by key code and never by game action.
	 */
	private static final int KEY_SOFT_LEFT = -6;
	private static final int KEY_SOFT_RIGHT = -7;

	/**
	 * Indexed by getTileKind (tile & 7), so it needs one entry for each of the eight values of the
	 * low three bits.
	 */
	private static final int[] TILE_COLORS = {0x4C9A2A, 0xC8A060, 0xE8D890, 0x9090FF, 0x2050C0, 0x1E5E1E, 0x8A7A5A, 0x606060};
	/**
	 * drawRange takes color modulo this length, so any non-negative color index picks one of these
	 * three colours.
	 */
	private static final int[] TEXT_COLORS = {0xFFFFFF, 0xFFE060, 0xFF6060};

	// ************************************************
	// Variables
	// ************************************************

	public static GameCanvas instance;

	// screens
	public static int lastScreen = -1;
	/**
	 * A screen asked for during a tick. nextFrame switches to it after input and the script have
	 * run, then resets it to -1, so only the last request made in one tick takes effect.
	 */
	public static int nextScreen = -1;
	/**
	 * -1 while no message box is open; otherwise the screen to go to when FIRE closes it. While it
	 * is not -1, keys go only to the message and the map script and battle turns wait.
	 */
	public static int messageState = -1;
	/** The row a submenu was opened from. */
	private static int selectedRow;
	/** The selected row of the list on screen. */
	public static int activeEvent = -1;

	// input
	public static int pendingInput = 0;
	public static long recordTime = 0;
	public static boolean keyRepeatStart = false;
	public static boolean scrollActive = false;
	public static boolean cursorHidden = false;
	public static int cursorX;
	public static int cursorY;
	/**
	 * The last raw key code from keyPressed. nextFrame takes it once inputDelay has passed, so a
	 * newer press before then replaces it and at most one key is handled per tick.
	 */
	private static int keyEvent = 0;
	/** A held key is let go after the frame that follows its release, so a short tap counts. */
	private static boolean keyReleased = false;
	/**
	 * Clock time in milliseconds before which nextFrame leaves keyEvent alone; setInputDelay sets
	 * it.
	 */
	private static long inputDelay = 0;

	public static int tickCount = 0;
	private static final Random rnd = new Random();

	// texts and layout
	private static byte[][] texts;
	public static byte[] textBuffer;
	public static short[] textIndex;
	public static short[] textSizes;
	public static int scrollOffset = 0;
	/**
	 * Layout read from the "layout" resource, four shorts per area {x, y, width, height}. Areas
	 * used here: 0 the message box, 2 and 3 text panels, 4 the list of a menu screen.
	 */
	public static short[] fontData;
	/**
	 * Its meaning depends on the screen. In battle it is {1}. On the choice screen, [1] is the
	 * title, [2] the text, [3] the option count, [4 + 2r] option r's text and [5 + 2r] its next
	 * script step. In the shop, [0] is the side and [1] the highest item level. On the unit and
	 * item screens it holds what BattleController builds.
	 */
	public static short[] menuItems;
	public static int hudStatsX = 60;
	private static Font font;
	private static byte[] messageText;
	private static short[] messageLines;
	private static int messageTitle;
	private static boolean messageFull;
	/**
	 * -1 means the message box shows no figure beside its title.
	 */
	private static int messageSprite = -1;
	/**
	 * One value per row of the current list. Null means the screen has no list, and the length is
	 * the row count the cursor wraps over. On the army, bag and choice screens the values stay 0,
	 * and only the row index matters there.
	 */
	private static int[] listValues;

	// sprites and clips
	private static short[] sprites;
	/**
	 * One colour per sprite line, at the same row index as the four shorts in sprites.
	 */
	private static int[] spriteColors;
	/**
	 * Maps a sprite id to its row in sprites. Ids that no line defines hold -1.
	 */
	private static short[] spriteRows;
	public static boolean needRedraw = true;
	/**
	 * All clip arrays are {left, top, right, bottom}, not width and height, because applyClip and
	 * intersectClip read them that way.
	 */
	public static int[] screenClip = {0, 48, WIDTH, HEIGHT};
	public static int[] hudClip = {0, 0, WIDTH, 48};
	public static int[] viewRect = {0, 20, WIDTH, HEIGHT};
	public static int[] clipRect = {0, 0, WIDTH, HEIGHT};
	public static int[] screenRect = {0, 0, WIDTH, HEIGHT - 20};
	/**
	 * The selectedIndex and followId seen on the previous map tick. When either one changes,
	 * nextFrame forces a redraw.
	 */
	private static int[] lastTurn = {-1, -1};
	/**
	 * Compared by reference only. loadArea builds a new mobs array whenever it appends, so a new
	 * array makes the view image rebuild.
	 */
	private static Actor[] shownMobs;

	// map
	public static final int tileWidth = 16;
	public static final int tileHeight = 16;
	/**
	 * 11 columns of 16 pixels give 176, the full screen width; loadArea and scrollCamera keep the
	 * camera within width minus this many tiles.
	 */
	public static final int viewColumns = 11;
	public static final int viewRows = 11;
	/**
	 * Five unsigned bytes per area: [0] map width and [1] height in tiles, [2] the number of entry
	 * points, whose col,row pairs are in entryPoints.
	 */
	public static short[] mapInfo;
	public static short[] entryPoints;
	/**
	 * A random index into the entry-point pairs, picked by loadArea.
	 */
	public static int pathIndex;
	private static byte[] mapData;
	public static int cameraX;
	public static int cameraY;
	private static int cameraTargetX;
	private static int cameraTargetY;
	/**
	 * The camera position the view image was last rendered at. The camera is never below 0 after
	 * clamping, so -1 forces the next drawMap to render everything again.
	 */
	private static int renderedX = -1;
	private static int renderedY = -1;
	private static Image mapImage;
	public static Graphics mapGraphics;
	public static int screenOffsetX = 0;
	public static int screenOffsetY = 48;
	public static int originX = 0;
	public static int originY = 48;

	// paths: col,row pairs without the start tile
	public static byte[] path;

	// ************************************************
	// Start
	// ************************************************

	private GameCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * State -1 must come first. It builds the instance, the font, the view image and every table,
	 * then starts the loop thread. Any other value switches screens at once, outside a tick; it
	 * holds the same class lock as nextFrame and render.
	 */
	public static synchronized void setState(int state) {
		if (state == -1) {
			instance = new GameCanvas();
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			mapImage = Image.createImage(WIDTH, HEIGHT - 20);
			mapGraphics = mapImage.getGraphics();
			loadTexts();
			// Four numbers per line, one layout area per line; area k starts at index k * 4.
			fontData = readTable("layout", 4);
			loadSprites();
			GameState.loadSaveFile();
			BattleController.loadTables();
			ScreenSwitcher.preload();
			// The thread starts last, so nextFrame never sees tables that are only partly loaded.
			new Thread(instance).start();
		} else {
			switchScreen(state);
		}
	}

	/**
	 * When the canvas is shown again, renderedX = -1 makes drawMap render the view image anew
	 * before the next paint.
	 */
	public void showNotify() {
		needRedraw = true;
		renderedX = -1;
		repaint();
	}

	// ************************************************
	// Loop
	// ************************************************

	public void run() {
		while (!MainMidlet.destroyed) {
			long start = System.currentTimeMillis();
			nextFrame();
			repaint();
			serviceRepaints();
			try {
				// Aims at a 60 ms tick: a frame that took 20 ms sleeps 40 ms, and one that took 60
				// ms or more still sleeps 5 ms so the event thread gets time.
				Thread.sleep(Math.max(5, 60 - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
			}
		}
	}

	/** One tick: the queued tune, input, the script, the screen switch, the screen's rules, the tune to replay. */
	public static synchronized void nextFrame() {
		tickCount++;
		// the tune queued last frame plays before this frame's rules, which may stop it
		if (ScreenSwitcher.queued != -1) {
			ScreenSwitcher.play(ScreenSwitcher.queued);
			ScreenSwitcher.queued = -1;
		}
		int key = keyEvent;
		// Until inputDelay passes, the key stays in keyEvent and is handled on a later tick rather
		// than dropped.
		if (key != 0 && System.currentTimeMillis() >= inputDelay) {
			keyEvent = 0;
			handleKey(key);
		}
		// The map script runs only on the map, with no message open and no switch pending, so a
		// message or a screen change halts it until it is closed.
		if (lastScreen == -4 && messageState == -1 && nextScreen == -1) {
			BattleController.runScript();
		}
		if (nextScreen != -1) {
			int screen = nextScreen;
			nextScreen = -1;
			switchScreen(screen);
		}
		if (lastScreen == -4) {
			// a script step 5 has just taken the hero out of this world's actors
			if (GameState.selectedSlot == -1) {
				GameState.updateWorld();
			}
			// the HUD's hourglass comes and goes with the turn; a removed actor leaves the view
			if (lastTurn[0] != GameState.selectedIndex || lastTurn[1] != GameState.followId) {
				lastTurn = new int[] {GameState.selectedIndex, GameState.followId};
				needRedraw = true;
			}
			// loadArea and other code that grows mobs make a new array, and that change makes the
			// view image redraw with the new figures.
			if (shownMobs != GameState.mobs) {
				shownMobs = GameState.mobs;
				renderedX = -1;
			}
			if (GameState.selectedSlot != -1 && nextScreen == -1) {
				// an edge walked off or a script move: the hero's world, or this one for slot 16
				int world = GameState.getQuestWorld(0);
				if (world == 16) {
					world = GameState.worldId;
					GameState.updateQuest(0, -1, -1, world, -1);
				}
				// Cleared before enterWorld, so the following tick does not enter the world a
				// second time.
				GameState.selectedSlot = -1;
				enterWorld();
			}
		} else if (lastScreen == -5 && messageState == -1 && BattleController.units != null) {
			BattleController.playTurn(BattleController.autoBattle);
		}
		if (keyReleased) {
			keyReleased = false;
			pendingInput = 0;
		}
		// Runs after the screen's rules, so a tune stopped or changed this tick is the one it
		// sees.
		ScreenSwitcher.replayCurrent();
	}

	protected void paint(Graphics g) {
		render(g);
	}

	/**
	 * The map and the battle are drawn only once their data exists, so a tick on -4 or -5 before
	 * loading paints nothing over the last frame. The message box is drawn over whatever screen is
	 * shown.
	 */
	public static synchronized void render(Graphics g) {
		g.setClip(0, 0, WIDTH, HEIGHT);
		if (lastScreen == -4 && GameState.mobs != null) {
			GameState.render(g);
		} else if (lastScreen == -5 && BattleController.units != null) {
			BattleController.drawScene(g);
		} else if (lastScreen != -4 && lastScreen != -5) {
			drawScreen(g);
		}
		if (messageState != -1) {
			drawMessage(g);
		}
	}

	// ************************************************
	// Screens
	// ************************************************

	private static void switchScreen(int screen) {
		int from = lastScreen;
		lastScreen = screen;
		scrollOffset = 0;
		needRedraw = true;
		renderedX = -1;
		pendingInput = 0;
		listValues = null;
		// Screen 0 is the main menu after a lost game: it also clears the game state.
		if (screen == -3 || screen == 0) {
			if (screen == 0) {
				GameState.resetState();
			}
			ScreenSwitcher.setCurrentSound(0);
			// Continue (601) is offered only when the "GRS" record store exists. selectRow matches
			// main-menu rows by value, not by position, so the shorter list needs no other change.
			listValues = GameCanvas.hasRecordStore("GRS") ? new int[] {600, 601, 602, 603} : new int[] {600, 602, 603};
		} else if (screen == -5) {
			if (from == -4) {
				// a new battle: nothing of the last one's turn is left over
				BattleController.actionDone = false;
				BattleController.needSelect = false;
			}
			// The battle board sits 20 pixels below the top, where the map sits 48 pixels below
			// the top.
			originY = screenOffsetY = 20;
			menuItems = new short[] {1};
			// The board cursor starts on the unit whose turn it is.
			cursorX = BattleController.units[BattleController.activeUnit].col;
			cursorY = BattleController.units[BattleController.activeUnit].row;
			ScreenSwitcher.play(2);
			BattleController.drawBoard();
		} else if (screen == -4) {
			originY = screenOffsetY = 48;
		} else if (screen == SCREEN_WON || screen == SCREEN_LOST) {
			BattleController.autoBattle = false;
		} else if (screen == SCREEN_CLASS) {
			listValues = new int[] {610, 611, 612};
		} else if (screen == SCREEN_OPTIONS) {
			// Each row's label shows the option's current on or off state; selectRow rebuilds this
			// list after a toggle so the label changes.
			listValues = new int[] {ScreenSwitcher.isSoundEnabled() ? 614 : 615, ScreenSwitcher.isVibrationEnabled() ? 616 : 617};
		} else if (screen == SCREEN_GAME_MENU) {
			listValues = new int[] {620, 621, 622, 623, 624};
		} else if (screen == SCREEN_ARMY) {
			// One row per army slot; the values stay 0, and rowText and rowValue read the slot by
			// row index.
			listValues = new int[GameState.getStat(0)];
		} else if (screen == SCREEN_BAG) {
			// Rows run items first, then spells, then the third slot kind. rowText, rowValue and
			// selectRow count the rows in that same order.
			listValues = new int[GameState.getStat(1) + GameState.getStat(2) + GameState.getStat(3)];
		} else if (screen == SCREEN_BATTLE_MENU) {
			listValues = new int[0];
			// Spells are listed only in battle phase 1. Each spell gives a plain row packed as
			// spell | 1 << 16, and when castable (stat points at least its level and a damage
			// bonus above 0) an extra row with the bare id before it. The final -1 row is auto
			// battle. Example: castable spell 5 gives rows 5, then 65541.
			if (BattleController.phase == 1) {
				for (int k = 0; k < GameState.getStat(2); k++) {
					int spell = GameState.getSlotItemId(2, k);
					if (GameState.getStatPoints() >= GameState.getEnemyLevel(spell) && GameState.getDamageBonus() > 0) {
						listValues = appendInt(listValues, spell);
					}
					listValues = appendInt(listValues, spell | 1 << 16);
				}
			}
			listValues = appendInt(listValues, -1);
		} else if (screen == SCREEN_LEVEL_UP) {
			int[] rewards = GameState.getPendingRewards();
			listValues = rewards != null ? rewards : new int[0];
		} else if (screen == SCREEN_CHOICE) {
			listValues = new int[menuItems[3]];
		} else if (screen == SCREEN_SHOP) {
			listValues = new int[0];
			for (int k = 0; k < GameState.getItemCount(); k++) {
				// Keeps the item indexes whose type has the shop's side in its low two bits and a
				// level (type >> 2) no higher than menuItems[1]. Example: type 9 is side 1, level
				// 2.
				if ((GameState.getItemType(k) & 3) == menuItems[0] && GameState.getItemType(k) >> 2 <= menuItems[1]) {
					listValues = appendInt(listValues, k);
				}
			}
		} else if (screen == SCREEN_UNIT) {
			int kind = GameState.getSlotItemId(0, selectedRow);
			int[] bonus = {GameState.getMaxHp(), GameState.getMaxMp(), GameState.getMaxHp(), GameState.getMaxMp()};
			menuItems = BattleController.prepareTileInfo(kind, GameState.getSlotCount(0, selectedRow), bonus, 3);
		} else if (screen == SCREEN_ITEM) {
			int item = GameState.getSlotItemId(1, selectedRow);
			// an item without a prefix (high byte 0xFF) shows with the blank prefix 0
			int prefix = item >> 8 & 255;
			menuItems = BattleController.prepareUnitPanelSimple(item & 255, prefix < GameState.recordCount ? prefix : 0, 3);
		}
		// Every screen opens with row 0 selected; the options screen puts its cursor back after
		// rebuilding itself.
		activeEvent = 0;
	}

	/**
	 * Returns a new array one longer, with value last; src itself is not changed.
	 */
	private static int[] appendInt(int[] src, int value) {
		int[] grown = resizeArray(src, src.length + 1);
		grown[src.length] = value;
		return grown;
	}

	/** Starts the hero's world: its actors from the quests, then the map of that world. */
	private static void enterWorld() {
		GameState.initWorld();
		GameState.enterArea(GameState.worldId);
		nextScreen = -4;
	}

	/**
	 * Clears the map target, the followed actor and the current path, so nothing from an earlier
	 * game steers the hero.
	 */
	private static void startGame() {
		ScreenSwitcher.reset();
		GameState.targetX = -1;
		GameState.targetY = -1;
		GameState.followId = -1;
		path = null;
		enterWorld();
	}

	/**
	 * The order of the checks decides who gets a key. An open message takes every key (FIRE closes
	 * it, UP and DOWN scroll it), then come the map, then the battle, and only then the list
	 * screens.
	 */
	private static void handleKey(int key) {
		int action = actionOf(key);
		if (messageState != -1) {
			if (action == FIRE) {
				int screen = messageState;
				messageState = -1;
				messageText = null;
				needRedraw = true;
				renderedX = -1;
				// Switches only when the message names another screen, so a message that returns
				// to the current screen keeps its list and cursor.
				if (screen != lastScreen) {
					nextScreen = screen;
				}
			} else if (action == UP || action == DOWN) {
				scrollOffset = max(0, scrollOffset + (action == UP ? -1 : 1));
			}
			return;
		}
		if (lastScreen == -4) {
			if (action == FIRE) {
				GameState.activateQuest();
			} else if (key == KEY_SOFT_LEFT) {
				nextScreen = SCREEN_GAME_MENU;
			} else if (key == KEY_SOFT_RIGHT && GameState.worldId < 16 && GameState.mobs[GameState.selectedIndex].friendly && !GameState.mobs[GameState.selectedIndex].moving) {
				// end turn
				GameState.followId = GameState.mobs[GameState.selectedIndex].index;
				path = null;
			}
			return;
		}
		if (lastScreen == -5) {
			if (action == FIRE) {
				BattleController.afterMove();
			} else if ((key == KEY_SOFT_LEFT || key == KEY_SOFT_RIGHT) && (BattleController.phase & 15) == 2) {
				BattleController.phase = 1;
				path = null;
			} else if ((key == KEY_SOFT_LEFT || key == KEY_SOFT_RIGHT) && !BattleController.actionDone) {
				nextScreen = SCREEN_BATTLE_MENU;
			}
			return;
		}
		int rows = listValues == null ? 0 : listValues.length;
		if (action == UP || action == DOWN) {
			if (rows > 0) {
				// Adding rows - 1 moves up without going negative. Example: with 4 rows, UP on row
				// 0 gives (0 + 3) % 4 = 3.
				activeEvent = (activeEvent + (action == UP ? rows - 1 : 1)) % rows;
			} else {
				scrollOffset = max(0, scrollOffset + (action == UP ? -1 : 1));
			}
		} else if (action == FIRE) {
			// On a screen without a list, FIRE passes row -1, and selectRow then sees value 0.
			selectRow(rows > 0 ? activeEvent : -1);
		} else if (key == KEY_SOFT_LEFT && lastScreen == SCREEN_ITEM) {
			selectRow(-1);
		} else if (key == KEY_SOFT_RIGHT || key == KEY_SOFT_LEFT) {
			goBack();
		}
	}

	/**
	 * Screens not named here (main menu, level up, choice, won, lost) ignore the back key.
	 */
	private static void goBack() {
		int screen = lastScreen;
		if (screen == SCREEN_CLASS || screen == SCREEN_OPTIONS) {
			nextScreen = -3;
		} else if (screen == SCREEN_GAME_MENU || screen == SCREEN_SHOP) {
			nextScreen = -4;
		} else if (screen == SCREEN_ARMY || screen == SCREEN_BAG || screen == SCREEN_HERO) {
			nextScreen = SCREEN_GAME_MENU;
		} else if (screen == SCREEN_UNIT) {
			nextScreen = SCREEN_ARMY;
		} else if (screen == SCREEN_ITEM) {
			nextScreen = SCREEN_BAG;
		} else if (screen == SCREEN_BATTLE_MENU) {
			nextScreen = -5;
		}
	}

	/**
	 * With row -1, value is 0 and selectedRow keeps the row the submenu was opened from.
	 */
	private static void selectRow(int row) {
		int screen = lastScreen;
		int value = row >= 0 ? listValues[row] : 0;
		if (row >= 0) {
			selectedRow = row;
		}
		if (screen == -3 || screen == 0) {
			// Rows are matched by their text id. Any other value, 603 included, quits the
			// application.
			if (value == 600) {
				nextScreen = SCREEN_CLASS;
			} else if (value == 601) {
				GameState.loadGame(false);
				startGame();
			} else if (value == 602) {
				nextScreen = SCREEN_OPTIONS;
			} else {
				MainMidlet.instance.destroyApp(true);
			}
		} else if (screen == SCREEN_CLASS) {
			// The row index, 0 to 2, is the class picked from texts 610 to 612.
			GameState.newGame(row);
			startGame();
		} else if (screen == SCREEN_OPTIONS) {
			if (row == 0) {
				ScreenSwitcher.setSoundEnabled(!ScreenSwitcher.isSoundEnabled());
			} else {
				ScreenSwitcher.setVibrationEnabled(!ScreenSwitcher.isVibrationEnabled());
			}
			// Rebuilding the list refreshes the on or off labels, but it also puts the cursor on
			// row 0, so the toggled row is selected again afterwards.
			switchScreen(SCREEN_OPTIONS);
			activeEvent = row;
		} else if (screen == SCREEN_GAME_MENU) {
			if (value == 620) {
				nextScreen = -4;
				// The switch to the map happens later this same tick, and the message about the
				// save's outcome (625 or 626) stays up over it.
				showMessage(GameState.saveGame() ? 625 : 626, 79, false, -4);
			} else if (value == 624) {
				nextScreen = -3;
				GameState.resetState();
			} else {
				nextScreen = value == 621 ? SCREEN_ARMY : value == 622 ? SCREEN_BAG : SCREEN_HERO;
			}
		} else if (screen == SCREEN_ARMY) {
			nextScreen = SCREEN_UNIT;
		} else if (screen == SCREEN_BAG) {
			// Only the first getStat(1) rows, the items, open the item screen; spell and other
			// rows do nothing on FIRE.
			if (row < GameState.getStat(1)) {
				nextScreen = SCREEN_ITEM;
			}
		} else if (screen == SCREEN_ITEM) {
			toggleEquipment((short) GameState.getSlotItemId(1, selectedRow));
		} else if (screen == SCREEN_BATTLE_MENU) {
			nextScreen = -5;
			if (value == -1) {
				BattleController.autoBattle = true;
				needRedraw = true;
			} else {
				// Packs the choice into phase: 2 in the low four bits, the row kind (0 castable, 1
				// plain) from bit 4, and the spell id from bit 8. Example: 65541 gives 2 | 16 |
				// 1280 = 1298.
				BattleController.phase = 2 | (value >> 16) << 4 | (value & 0xFFFF) << 8;
			}
		} else if (screen == SCREEN_LEVEL_UP) {
			GameState.tryLevelUp(value);
			nextScreen = -4;
		} else if (screen == SCREEN_CHOICE) {
			// The option's next script step is the odd entry that follows its text id.
			BattleController.nextStep = menuItems[4 + row * 2 + 1];
			nextScreen = -4;
		} else if (screen == SCREEN_SHOP) {
			int side = menuItems[0];
			int price = GameState.getItemPrice(value);
			// addItem gives how many were added, and the gold paid is that count times the price.
			// When none are added, text 517 is shown and no gold is taken.
			int bought = GameState.addItem(side, GameState.getItemEffect(value), 1, price);
			if (bought > 0) {
				GameState.gold -= bought * price;
				needRedraw = true;
			} else {
				showMessage(517, 79, false, SCREEN_SHOP);
			}
		} else if (screen == SCREEN_WON) {
			nextScreen = -4;
		} else if (screen == SCREEN_LOST) {
			// Screen 0 resets the game state on its way to the main menu.
			nextScreen = 0;
		}
	}

	/** Puts an item into the equipment slot its record names, or takes it off when it is worn. */
	private static void toggleEquipment(short item) {
		// The slot is the record's level modulo the slot count, so any non-negative level lands in
		// range. Example: 3 slots and level 4 give slot 1.
		int slot = GameState.getRecordLevel(item & 255) % GameState.equipment.length;
		GameState.equipment[slot] = GameState.equipment[slot] == item ? -1 : item;
	}

	// ************************************************
	// Painting of GameCanvas's own screens
	// ************************************************

	private static void drawScreen(Graphics g) {
		// Clears the whole screen, draws the title from a chain that falls back to 621, then draws
		// one of three bodies: a panel, scroll text or the list.
		g.setColor(0x102030);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		int screen = lastScreen;
		int title = screen == -3 || screen == 0 ? 604 : screen == SCREEN_CLASS ? 613 : screen == SCREEN_OPTIONS ? 602 : screen == SCREEN_GAME_MENU ? 22
				: screen == SCREEN_ARMY ? 621 : screen == SCREEN_BAG || screen == SCREEN_ITEM ? 622 : screen == SCREEN_HERO ? 623 : screen == SCREEN_BATTLE_MENU ? 23
				: screen == SCREEN_LEVEL_UP ? 516 : screen == SCREEN_SHOP ? 627 : screen == SCREEN_WON ? 628 : screen == SCREEN_LOST ? 629 : screen == SCREEN_CHOICE ? menuItems[1] : 621;
		drawText(g, getText(title), WIDTH / 2, 4, 1, clipRect, 1);
		if (screen == SCREEN_UNIT) {
			// Only the low 13 bits of menuItems[0] are the sprite id.
			drawSprite(g, menuItems[0] & 8191, 8, 28, false, clipRect);
			drawScrollText(g, textBuffer, textSizes, 0, getItemRect(fontData, 2), 0, 0, 0);
			drawText(g, encodeText("" + menuItems[2]), getItemX(fontData, 2), 44, 0, clipRect, 1);
			BattleController.drawUnitItems(g, menuItems, 3, 2);
		} else if (screen == SCREEN_ITEM) {
			int item = GameState.getSlotItemId(1, selectedRow);
			drawText(g, GameState.getRecordBytes(item), WIDTH / 2, 28, 1, clipRect, 0);
			BattleController.drawUnitPanelText(g, menuItems, 3, 0);
			drawLabel(g, indexOf(item, GameState.equipment) != -1 ? 631 : 630, 632);
			// Returns early, so the soft-key labels drawn at the end do not cover the item
			// screen's own labels.
			return;
		} else if (screen == SCREEN_HERO || screen == SCREEN_WON || screen == SCREEN_LOST) {
			byte[] text = screen == SCREEN_HERO ? heroText() : textBuffer;
			// The clamped scroll is stored back, so keys can never move it beyond the text's last
			// page.
			scrollOffset = drawScrollText(g, text, wrapText(text, getItemWidth(fontData, 3)), scrollOffset, getItemRect(fontData, 3), 0, 0, 0);
		} else if (listValues != null) {
			if (screen == SCREEN_CHOICE) {
				drawTextBuffer(g, getText(menuItems[2]), fontData, 2, clipRect, 0);
			}
			int[] rect = getItemRect(fontData, 4);
			for (int row = 0; row < listValues.length; row++) {
				int y = rect[1] + row * lineSpacing();
				if (row == activeEvent) {
					// The highlight is clipped to the list area, so a row below the area's bottom
					// is not filled outside it.
					applyClip(g, rect);
					g.setColor(0x1C44D8);
					g.fillRect(rect[0], y, rect[2] - rect[0], lineSpacing());
				}
				drawText(g, rowText(screen, row), rect[0] + 2, y, 0, rect, 0);
				byte[] right = rowValue(screen, row);
				if (right != null) {
					drawText(g, right, rect[2] - 2, y, 2, rect, 1);
				}
			}
		}
		if (screen == SCREEN_SHOP) {
			// The shop shows the gold left, right-aligned on the bottom line, behind label 607.
			drawText(g, appendText(getText(607), encodeText("" + GameState.gold), (byte) 0), WIDTH - 2, HEIGHT - lineSpacing(), 2, clipRect, 1);
		}
		// The left soft key reads 632 on the menu, army, bag, hero, battle menu, unit and shop
		// screens, and has no label on the main menu, level up, choice, won and lost screens.
		drawLabel(g, screen == -3 || screen == 0 || screen >= SCREEN_LEVEL_UP && screen != SCREEN_UNIT && screen != SCREEN_SHOP ? -1 : 632, -1);
	}

	private static byte[] rowText(int screen, int row) {
		int value = listValues[row];
		if (screen == SCREEN_ARMY) {
			return getText(BattleController.getUnitIcon(GameState.getSlotItemId(0, row)));
		} else if (screen == SCREEN_BAG) {
			int items = GameState.getStat(1);
			int spells = GameState.getStat(2);
			if (row < items) {
				short item = (short) GameState.getSlotItemId(1, row);
				// A worn item gets tag 633 appended with no separator.
				return appendText(GameState.getRecordBytes(item), indexOf(item, GameState.equipment) != -1 ? getText(633) : new byte[0], (byte) -1);
			}
			if (row < items + spells) {
				return getText(GameState.getEnemyKind(GameState.getSlotItemId(2, row - items)));
			}
			return GameState.getRecordBytes(GameState.getSlotItemId(3, row - items - spells));
		} else if (screen == SCREEN_BATTLE_MENU) {
			// The auto-battle row reads 634; a spell row reads the spell's name, followed by 635
			// when castable or 636 for the plain row.
			return value == -1 ? getText(634) : appendTag(getText(GameState.getEnemyKind(value & 0xFFFF)), value >> 16 == 0 ? 635 : 636, (byte) 0);
		} else if (screen == SCREEN_LEVEL_UP) {
			return GameState.buildRewardText(value);
		} else if (screen == SCREEN_CHOICE) {
			return getText(menuItems[4 + row * 2]);
		} else if (screen == SCREEN_SHOP) {
			int id = GameState.getItemEffect(value);
			return menuItems[0] == 0 ? getText(BattleController.getUnitIcon(id)) : menuItems[0] == 2 ? getText(GameState.getEnemyKind(id)) : GameState.getRecordBytes(id);
		}
		return getText(value);
	}

	/**
	 * Text for the list's right-hand column, or null when the row has none.
	 */
	private static byte[] rowValue(int screen, int row) {
		if (screen == SCREEN_ARMY) {
			return encodeText("" + GameState.getSlotCount(0, row));
		} else if (screen == SCREEN_BAG && row >= GameState.getStat(1)) {
			int k = row - GameState.getStat(1);
			return encodeText("" + (k < GameState.getStat(2) ? GameState.getSlotCount(2, k) : GameState.getSlotCount(3, k - GameState.getStat(2))));
		} else if (screen == SCREEN_BATTLE_MENU && listValues[row] != -1) {
			// A castable row shows the spell's level; a plain row shows how many the spell slot
			// holds.
			return encodeText("" + (listValues[row] >> 16 == 0 ? GameState.getEnemyLevel(listValues[row] & 0xFFFF) : GameState.getSlotCount(2, slotOfSpell(listValues[row] & 0xFFFF))));
		} else if (screen == SCREEN_SHOP) {
			return encodeText("" + GameState.getItemPrice(listValues[row]));
		}
		return null;
	}

	/**
	 * Finds a spell's slot index; 0 when no slot holds that id.
	 */
	private static int slotOfSpell(int spell) {
		for (int k = 0; k < GameState.getStat(2); k++) {
			if (GameState.getSlotItemId(2, k) == spell) {
				return k;
			}
		}
		return 0;
	}

	/**
	 * Starts with the class name, then nine values, each on its own line behind its label (text
	 * ids 640 to 648), then each worn item on its own line.
	 */
	private static byte[] heroText() {
		int level = GameState.getLevel();
		byte[] text = getText(610 + GameState.getClassId());
		int[] values = {level, GameState.experience, GameState.getExpForLevel(level), GameState.getStatPoints(), GameState.gold, GameState.getSpeed(), GameState.getMaxHp(), GameState.getMaxMp(), GameState.getDamageBonus()};
		for (int k = 0; k < values.length; k++) {
			text = appendTag(text, 640 + k, (byte) -2);
			text = appendText(text, encodeText("" + values[k]), (byte) 0);
		}
		for (int k = 0; k < GameState.equipment.length; k++) {
			if (GameState.equipment[k] != -1) {
				text = appendText(text, GameState.getRecordBytes(GameState.equipment[k]), (byte) -2);
			}
		}
		return text;
	}

	// ************************************************
	// Input
	// ************************************************

	/** The game action of a key, 0 for the soft keys. */
	private static int actionOf(int key) {
		// The soft keys are checked first, so getGameAction is never asked about them.
		return key == KEY_SOFT_LEFT || key == KEY_SOFT_RIGHT ? 0 : instance.getGameAction(key);
	}

	/**
	 * Runs on the event thread and only records the key. A direction also becomes pendingInput,
	 * held until the key is released, but FIRE, the soft keys and any key while a message is open
	 * are not held.
	 */
	protected void keyPressed(int keyCode) {
		int action = actionOf(keyCode);
		keyEvent = keyCode;
		if (messageState == -1 && action != FIRE && action != 0) {
			keyReleased = false;
			pendingInput = action;
			keyRepeatStart = true;
		}
	}

	/**
	 * Any key's release sets the flag; nextFrame clears pendingInput at the end of the following
	 * tick.
	 */
	protected void keyReleased(int keyCode) {
		keyReleased = true;
	}

	/**
	 * Also drops any held direction, so the delay cannot be skipped by holding a key.
	 */
	public static void setInputDelay(int millis) {
		inputDelay = System.currentTimeMillis() + millis;
		pendingInput = 0;
	}

	// ************************************************
	// Numbers and arrays
	// ************************************************

	/** A random number from 0 to n inclusive (0 when n is not above 0). */
	public static int randomInt(int n) {
		// nextInt(n + 1) gives 0 to n. Example: n = 3 can give 0, 1, 2 or 3.
		return n <= 0 ? 0 : rnd.nextInt(n + 1);
	}

	public static int randomKey() {
		return rnd.nextInt();
	}

	public static int randomBit(int key) {
		// Uses bit 16 of a number from randomKey as a coin toss.
		return (key >>> 16) & 1;
	}

	public static int abs(int v) {
		return v < 0 ? -v : v;
	}

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	/** Moves value toward target by at most step. */
	public static int approach(int value, int target, int step) {
		// Example: approach(10, 3, 4) gives 6, then 3, and stays at 3 after that.
		return value < target ? min(value + step, target) : max(value - step, target);
	}

	/**
	 * Truncates, or pads with zero bytes, to length.
	 */
	public static byte[] copyBytes(byte[] src, int length) {
		byte[] dst = new byte[length];
		System.arraycopy(src, 0, dst, 0, min(length, src.length));
		return dst;
	}

	public static short[] resizeShorts(short[] src, int length) {
		short[] dst = new short[length];
		System.arraycopy(src, 0, dst, 0, min(length, src.length));
		return dst;
	}

	public static int[] resizeArray(int[] src, int length) {
		int[] dst = new int[length];
		System.arraycopy(src, 0, dst, 0, min(length, src.length));
		return dst;
	}

	/** Removes count bytes at pos. */
	public static byte[] cutBytes(byte[] src, int pos, int count) {
		// A mode-1 splice with nothing inserted.
		return insertBytes(src, new byte[0], pos, 1, count);
	}

	/**
	 * The splices: inserted is put at pos; mode 1 first removes count elements there, mode 0
	 * removes none.
	 */
	public static byte[] insertBytes(byte[] src, byte[] inserted, int pos, int mode, int count) {
		int removed = mode == 1 ? count : 0;
		// Example: 10 bytes with 2 removed and 3 inserted give an 11-byte result. pos plus the
		// count removed must not pass src's end, or the array copy throws.
		return (byte[]) splice(src, src.length, inserted, inserted.length, new byte[src.length - removed + inserted.length], pos, removed);
	}

	public static short[] insertShorts(short[] src, short[] inserted, int pos, int mode, int count) {
		int removed = mode == 1 ? count : 0;
		return (short[]) splice(src, src.length, inserted, inserted.length, new short[src.length - removed + inserted.length], pos, removed);
	}

	public static int[] spliceInts(int[] src, int[] inserted, int pos, int mode, int count) {
		int removed = mode == 1 ? count : 0;
		return (int[]) splice(src, src.length, inserted, inserted.length, new int[src.length - removed + inserted.length], pos, removed);
	}

	/** Copies src into dst with removed elements at pos replaced by inserted. */
	private static Object splice(Object src, int length, Object inserted, int count, Object dst, int pos, int removed) {
		// Three copies: the head before pos, the inserted run, then the tail after the removed
		// elements, shifted by the size difference.
		System.arraycopy(src, 0, dst, 0, pos);
		System.arraycopy(inserted, 0, dst, pos, count);
		System.arraycopy(src, pos + removed, dst, pos + count, length - pos - removed);
		return dst;
	}

	/**
	 * Index of the first element equal to value, or -1.
	 */
	public static int indexOf(int value, short[] array) {
		for (int k = 0; k < array.length; k++) {
			if (array[k] == value) {
				return k;
			}
		}
		return -1;
	}

	/** Sorts the figures by their keys, ascending; equal keys keep their order. */
	public static void sortByKeys(Combatant[] items, int[] keys) {
		// An insertion sort that moves keys and items together; it swaps only on strictly greater
		// keys, which keeps equal keys in their order.
		for (int i = 1; i < items.length; i++) {
			for (int j = i; j > 0 && keys[j - 1] > keys[j]; j--) {
				int key = keys[j];
				keys[j] = keys[j - 1];
				keys[j - 1] = key;
				Combatant item = items[j];
				items[j] = items[j - 1];
				items[j - 1] = item;
			}
		}
	}

	// ************************************************
	// Data
	// ************************************************

	public static DataInputStream openResource(String name) {
		// The leading slash looks the name up from the root of the application's resources. The
		// result is null when no resource exists.
		InputStream in = GameCanvas.class.getResourceAsStream("/" + name);
		return in == null ? null : new DataInputStream(in);
	}

	public static short[] readShorts(DataInputStream in, int count) throws java.io.IOException {
		short[] values = new short[count];
		for (int k = 0; k < count; k++) {
			values[k] = in.readShort();
		}
		return values;
	}

	public static byte[] readBytes(DataInputStream in, int count) throws java.io.IOException {
		byte[] values = new byte[count];
		in.readFully(values);
		return values;
	}

	/** A step or text index kept in a script short, read as unsigned. */
	public static int decodeIndex(int value) {
		// Example: a stored short of -1 comes back as 65535.
		return value & 0xFFFF;
	}

	public static boolean saveRecord(ByteArrayOutputStream data, String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] bytes = data.toByteArray();
			// The store holds a single record. Record ids start at 1, so the first save adds it
			// and later saves overwrite record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean hasRecordStore(String name) {
		// listRecordStores returns null when the application has no stores at all, which the loop
		// checks before use.
		String[] names = RecordStore.listRecordStores();
		for (int k = 0; names != null && k < names.length; k++) {
			if (names[k].equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static byte[] readResource(String name) {
		try {
			DataInputStream in = openResource(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Reads in 1 KB blocks until read stops returning bytes. A missing resource or a read
			// error ends in an empty array.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/** Splits a text resource into its lines. */
	private static byte[][] readLines(String name) {
		byte[] data = readResource(name);
		byte[][] lines = new byte[0][];
		int start = 0;
		// Running k up to data.length handles a last line with no newline. A trailing \r is
		// dropped, and empty lines are skipped and take no index.
		for (int k = 0; k <= data.length; k++) {
			if (k == data.length || data[k] == '\n') {
				int end = k > start && data[k - 1] == '\r' ? k - 1 : k;
				if (end > start) {
					byte[][] grown = new byte[lines.length + 1][];
					System.arraycopy(lines, 0, grown, 0, lines.length);
					grown[lines.length] = copyRange(data, start, end);
					lines = grown;
				}
				start = k + 1;
			}
		}
		return lines;
	}

	private static byte[] copyRange(byte[] src, int start, int end) {
		byte[] dst = new byte[end - start];
		System.arraycopy(src, start, dst, 0, dst.length);
		return dst;
	}

	/** Reads a table of whitespace-separated numbers, width numbers a line, as shorts. */
	private static short[] readTable(String name, int width) {
		byte[][] lines = readLines(name);
		// Each line must have at least width space-separated numbers; values are cut to 16 bits.
		short[] table = new short[lines.length * width];
		for (int k = 0; k < lines.length; k++) {
			String[] fields = split(new String(lines[k]));
			for (int f = 0; f < width; f++) {
				table[k * width + f] = (short) Integer.parseInt(fields[f]);
			}
		}
		return table;
	}

	/**
	 * Splits on single spaces and skips empty fields, so "1  2" gives "1" and "2". It keeps at
	 * most 8 fields, and missing ones stay null.
	 */
	private static String[] split(String line) {
		String[] fields = new String[8];
		int count = 0;
		int start = 0;
		for (int k = 0; k <= line.length() && count < fields.length; k++) {
			if (k == line.length() || line.charAt(k) == ' ') {
				if (k > start) {
					fields[count++] = line.substring(start, k);
				}
				start = k + 1;
			}
		}
		return fields;
	}

	/** Texts: one a line, "id text"; a | in a text is a line break. */
	private static void loadTexts() {
		byte[][] lines = readLines("t");
		// Text ids must lie from 0 to 699; getText gives an empty text for ids with no line.
		texts = new byte[700][];
		for (int k = 0; k < lines.length; k++) {
			int space = 0;
			while (space < lines[k].length && lines[k][space] != ' ') {
				space++;
			}
			// The text is whatever follows the first space. A line without a space gives an empty
			// text, and the whole line is read as the id.
			byte[] text = copyRange(lines[k], min(space + 1, lines[k].length), lines[k].length);
			for (int c = 0; c < text.length; c++) {
				if (text[c] == '|') {
					// Turns each | into the line-break byte -2 that wrapRange and drawRange look
					// for.
					text[c] = -2;
				}
			}
			texts[Integer.parseInt(new String(lines[k], 0, space))] = text;
		}
	}

	/** Sprites: one a line, "id width height color shape [mark]". */
	private static void loadSprites() {
		byte[][] lines = readLines("sprites");
		sprites = new short[lines.length * 4];
		spriteColors = new int[lines.length];
		for (int k = 0; k < lines.length; k++) {
			String[] fields = split(new String(lines[k]));
			sprites[k * 4] = (short) Integer.parseInt(fields[0]);
			// Width in the low byte and height in the high byte. Example: 12 by 20 gives 12 | 5120
			// = 5132.
			sprites[k * 4 + 1] = (short) (Integer.parseInt(fields[1]) | Integer.parseInt(fields[2]) << 8);
			sprites[k * 4 + 2] = (short) fields[4].charAt(0);
			// A missing mark is 0. A mark of two or more characters is read as a number, and one
			// character is its own code, so "7" gives 55 while "07" gives 7.
			sprites[k * 4 + 3] = (short) (fields[5] == null ? 0 : fields[5].length() > 1 ? Integer.parseInt(fields[5]) : fields[5].charAt(0));
			// Colours are written in hexadecimal, such as FF0000.
			spriteColors[k] = Integer.parseInt(fields[3], 16);
		}
		// each id's row, so that a draw finds it at once
		spriteRows = new short[0];
		for (int k = 0; k < lines.length; k++) {
			int id = sprites[k * 4];
			if (id >= spriteRows.length) {
				short[] grown = resizeShorts(spriteRows, id + 1);
				for (int n = spriteRows.length; n < grown.length; n++) {
					grown[n] = -1;
				}
				spriteRows = grown;
			}
			spriteRows[id] = (short) k;
		}
	}

	// ************************************************
	// Texts
	// ************************************************

	/** A copy of text id, empty for -1 or an id without text. */
	public static byte[] getText(int id) {
		// Returns a copy, so callers may change or splice the result without touching the table.
		if (id < 0 || id >= texts.length || texts[id] == null) {
			return new byte[0];
		}
		return copyBytes(texts[id], texts[id].length);
	}

	public static byte[] encodeText(String text) {
		return text.getBytes();
	}

	/** Joins two texts with a separator: 0 a space, -2 a line break, -1 none. */
	public static byte[] appendText(byte[] first, byte[] second, byte separator) {
		// Separator 0 stands for a space byte. Any other value except -1 is inserted as it is, so
		// -2 adds a line break.
		byte[] sep = separator == -1 ? new byte[0] : new byte[] {separator == 0 ? (byte) ' ' : separator};
		return insertBytes(insertBytes(first, sep, first.length, 0, 1), second, first.length + sep.length, 0, 1);
	}

	public static byte[] appendTag(byte[] text, int id, byte separator) {
		return appendText(text, getText(id), separator);
	}

	public static byte[] joinTexts(int first, int second, byte separator) {
		return appendText(getText(first), getText(second), separator);
	}

	public static int fontHeight() {
		return font.getHeight();
	}

	public static int lineSpacing() {
		return font.getHeight() + 1;
	}

	private static int charWidth(byte c) {
		// Bytes -3 and below are inline sprites with id -c, as wide as the sprite plus 1 pixel.
		// Other negative bytes, such as the line break -2, take no width.
		if (c <= -3) {
			return spriteSize(-c, 0) + 1;
		}
		return c < 0 ? 0 : font.charWidth((char) (c & 0xFF));
	}

	public static int textWidth(byte[] text, int offset, int length) {
		int width = 0;
		for (int k = offset; k < offset + length; k++) {
			width += charWidth(text[k]);
		}
		return width;
	}

	/** Line starts of text wrapped to width, with the end of text as the last entry. */
	public static short[] wrapText(byte[] text, int width) {
		return wrapRange(text, 0, text.length, width);
	}

	/**
	 * Returns the offsets where each line starts, starting with start and ending with end.
	 * Example: with room for about 10 characters, "aaaa bbbb cccc" wraps after the second space,
	 * giving {0, 10, 14}.
	 */
	public static short[] wrapRange(byte[] text, int start, int end, int width) {
		short[] lines = new short[] {(short) start};
		int lineStart = start;
		int lastSpace = -1;
		int lineWidth = 0;
		for (int k = start; k < end; k++) {
			// A forced break starts a new line and clears the width and the last space seen.
			if (text[k] == -2) {
				lines = insertShorts(lines, new short[] {(short) (k + 1)}, lines.length, 0, 1);
				lineStart = k + 1;
				lastSpace = -1;
				lineWidth = 0;
				continue;
			}
			lineWidth += charWidth(text[k]);
			if (text[k] == ' ') {
				lastSpace = k;
			}
			// Breaks after the last space on this line, or at the current byte when there is none;
			// k > lineStart keeps at least one byte per line. The width is then measured again
			// from the new start through k.
			if (lineWidth > width && k > lineStart) {
				int next = lastSpace > lineStart ? lastSpace + 1 : k;
				lines = insertShorts(lines, new short[] {(short) next}, lines.length, 0, 1);
				lineStart = next;
				lastSpace = -1;
				lineWidth = textWidth(text, next, k + 1 - next);
			}
		}
		return insertShorts(lines, new short[] {(short) end}, lines.length, 0, 1);
	}

	/**
	 * Draws one line of text. Anchor: low 2 bits 0 left, 1 centre, 2 right of x; bits 2-3: 0 top,
	 * 4 middle, 8 bottom at y. Color indexes the text colors.
	 */
	public static void drawText(Graphics g, byte[] text, int x, int y, int anchor, int[] clip, int color) {
		drawRange(g, text, 0, text.length, x, y, anchor, clip, color);
	}

	private static void drawRange(Graphics g, byte[] text, int start, int end, int x, int y, int anchor, int[] clip, int color) {
		// Trailing spaces and line breaks are trimmed before measuring, so centred and
		// right-aligned text ignores them.
		while (end > start && (text[end - 1] == -2 || text[end - 1] == ' ')) {
			end--;
		}
		int width = textWidth(text, start, end - start);
		x -= (anchor & 3) == 1 ? width / 2 : (anchor & 3) == 2 ? width : 0;
		y -= (anchor & 12) == 4 ? fontHeight() / 2 : (anchor & 12) == 8 ? fontHeight() : 0;
		applyClip(g, clip);
		g.setFont(font);
		g.setColor(TEXT_COLORS[color % TEXT_COLORS.length]);
		for (int k = start; k < end; k++) {
			if (text[k] <= -3) {
				drawSprite(g, -text[k], x, y, false, clip);
				// drawSprite changes the clip and colour, so both are set again before the next
				// character.
				applyClip(g, clip);
				g.setColor(TEXT_COLORS[color % TEXT_COLORS.length]);
			} else if (text[k] >= ' ') {
				g.drawChar((char) text[k], x, y, Graphics.TOP | Graphics.LEFT);
			}
			x += charWidth(text[k]);
		}
	}

	/** Draws the wrapped lines from scroll on that fit in rect; returns the scroll kept. */
	public static int drawScrollText(Graphics g, byte[] text, short[] lines, int scroll, int[] rect, int color, int anchor, int top) {
		// The number of whole lines that fit, at least 1, and the largest scroll that still fills
		// the area. Example: 100 pixels at 13 per line fit 7 lines; with 12 lines (13 offsets)
		// scroll stays from 0 to 5.
		int visible = max(1, (rect[3] - rect[1] - top) / lineSpacing());
		scroll = max(0, min(scroll, lines.length - 1 - visible));
		int x = (anchor & 3) == 1 ? (rect[0] + rect[2]) / 2 : rect[0];
		for (int k = 0; k < visible && scroll + k < lines.length - 1; k++) {
			// Only the left-or-centre bit of anchor is passed on; each line is drawn from the top
			// of its own slot.
			drawRange(g, text, lines[scroll + k], lines[scroll + k + 1], x, rect[1] + top + k * lineSpacing(), anchor & 1, rect, color);
		}
		return scroll;
	}

	public static void drawTextBuffer(Graphics g, byte[] text, short[] layout, int area, int[] clip, int color) {
		// The text is cut to both the layout area and the given clip, and is always drawn from its
		// first line.
		int[] rect = intersectClip(getItemRect(layout, area), clip);
		drawScrollText(g, text, wrapText(text, getItemWidth(layout, area)), 0, rect, color, 0, 0);
	}

	/** A message box: text id or bytes, a title id, full screen when flag, and the screen after. */
	public static void showMessage(int textId, int title, boolean flag, int screen) {
		showMessage(getText(textId), title, flag, screen);
	}

	/**
	 * Opens the box without leaving the current screen; messageState keeps the screen to go to
	 * when FIRE closes it.
	 */
	public static void showMessage(byte[] text, int title, boolean flag, int screen) {
		messageText = text;
		messageTitle = title;
		messageFull = flag;
		messageSprite = -1;
		messageLines = wrapText(text, getItemWidth(fontData, 0));
		messageState = screen;
		scrollOffset = 0;
		pendingInput = 0;
	}

	/** A script dialog: the message with the figure of the actor met. */
	public static void showDialog(int textId, int title, boolean flag, int screen) {
		showMessage(textId, title, flag, screen);
		// The figure is the image of BattleController.hero, or none when there is no hero.
		messageSprite = BattleController.hero != null ? BattleController.hero.imageId : -1;
	}

	private static void drawMessage(Graphics g) {
		int[] rect = getItemRect(fontData, 0);
		applyClip(g, clipRect);
		g.setColor(0x000000);
		if (messageFull) {
			g.fillRect(0, 0, WIDTH, HEIGHT);
		}
		// The box runs 4 pixels past the text area on each side and 20 pixels above it, where the
		// title and the optional figure go.
		g.fillRect(rect[0] - 4, rect[1] - 20, rect[2] - rect[0] + 8, rect[3] - rect[1] + 24);
		g.setColor(0xB7FF8B);
		g.drawRect(rect[0] - 4, rect[1] - 20, rect[2] - rect[0] + 8, rect[3] - rect[1] + 24);
		drawText(g, getText(messageTitle), (rect[0] + rect[2]) / 2, rect[1] - 18, 1, clipRect, 1);
		if (messageSprite >= 0) {
			drawSprite(g, messageSprite, rect[0], rect[1] - 19, false, clipRect);
		}
		scrollOffset = drawScrollText(g, messageText, messageLines, scrollOffset, rect, 0, 0, 0);
		// No labels are passed, so drawLabel shows the centred 605 prompt because the message is
		// open.
		drawLabel(g, -1, -1);
	}

	/** Soft-key labels by text id, -1 for none. */
	public static void drawLabel(Graphics g, int left, int right) {
		int y = HEIGHT - lineSpacing();
		if (left != -1) {
			drawText(g, getText(left), 2, y, 0, clipRect, 1);
		}
		if (right != -1) {
			drawText(g, getText(right), WIDTH - 2, y, 2, clipRect, 1);
		}
		// While a message is open and no left label is given, 605 is shown centred on the bottom
		// line.
		if (messageState != -1 && left == -1) {
			drawText(g, getText(605), WIDTH / 2, y, 1, clipRect, 1);
		}
	}

	/** A text by id at x,y; -1,-1 centres it in the top bar. */
	public static void drawIcon(Graphics g, int textId, int x, int y) {
		// An x of -1 centres the text on the screen, and a y of -1 puts it 4 pixels from the top.
		drawText(g, getText(textId), x == -1 ? WIDTH / 2 : x, y == -1 ? 4 : y, x == -1 ? 1 : 0, clipRect, 1);
	}

	public static void drawIconAt(Graphics g, int textId, int x, int y, int anchor, int[] clip, int color) {
		drawText(g, getText(textId), x, y, anchor, clip, color);
	}

	public static void drawSpriteIcon(Graphics g, byte[] icon, int x, int y, int anchor, int[] clip, int color) {
		drawText(g, icon, x, y, anchor, clip, color);
	}

	/** A stat as shown in a panel: the base value, and the value with bonuses (packed above it) when it differs. */
	public static byte[] spriteFrame(int base, int total) {
		// Example: base 10 and total 12 give "10 (12)". A total of 0, or one equal to base, shows
		// just the base.
		return encodeText(total == base || total == 0 ? "" + base : base + " (" + total + ")");
	}

	/** A HUD value on line 0 or 1, behind its label. */
	public static void drawHudValue(Graphics g, byte[] value, int x, int line, int[] clip, int color) {
		int y = 4 + line * lineSpacing();
		drawText(g, getText(606 + line), 4, y, 0, clip, 1);
		drawText(g, value, x, y, 0, clip, color);
	}

	// ************************************************
	// Layout
	// ************************************************

	/** An area's rectangle as {left, top, right, bottom}. */
	public static int[] getItemRect(short[] layout, int area) {
		// Example: the area {4, 30, 100, 50} gives {4, 30, 104, 80}.
		return new int[] {layout[area * 4], layout[area * 4 + 1], layout[area * 4] + layout[area * 4 + 2], layout[area * 4 + 1] + layout[area * 4 + 3]};
	}

	public static int getItemWidth(short[] layout, int area) {
		return layout[area * 4 + 2];
	}

	public static int getItemX(short[] layout, int area) {
		return layout[area * 4];
	}

	// ************************************************
	// Sprites and clips
	// ************************************************

	private static int spriteRow(int id) {
		// -1 for any id outside the table or without a sprite line.
		return id >= 0 && id < spriteRows.length ? spriteRows[id] : -1;
	}

	/** Width (part 0) or height (part 1) of a sprite, 0 for none. */
	private static int spriteSize(int id, int part) {
		int row = spriteRow(id);
		// Example: a packed 5132 gives width 5132 & 255 = 12 and height 5132 >> 8 & 255 = 20.
		return row == -1 ? 0 : sprites[row * 4 + 1] >> part * 8 & 255;
	}

	public static int spriteHeight(int id) {
		return spriteSize(id, 1);
	}

	/** Draws a sprite with its top-left at x,y; mirrored, x is its right edge. */
	public static void drawSprite(Graphics g, int id, int x, int y, boolean mirror, int[] clip) {
		drawSprite(g, id, x, y, mirror ? Graphics.TOP | Graphics.RIGHT : 0, clip, mirror);
	}

	/** Draws a sprite at x,y by a Graphics anchor (0 for top-left). */
	public static void drawSprite(Graphics g, int id, int x, int y, int anchor, int[] clip, boolean mirror) {
		int row = spriteRow(id);
		if (row == -1) {
			return;
		}
		int w = sprites[row * 4 + 1] & 255;
		int h = sprites[row * 4 + 1] >> 8 & 255;
		// The anchor is turned into a top-left corner. Example: HCENTER for a 12-wide sprite moves
		// x left by 6.
		x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
		y -= (anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
		applyClip(g, clip);
		g.setColor(spriteColors[row]);
		int shape = sprites[row * 4 + 2];
		int mark = sprites[row * 4 + 3];
		if (shape == 'R') {
			g.fillRect(x, y, w, h);
		} else if (shape == 'O') {
			g.fillArc(x, y, w, h, 0, 360);
		} else if (shape == 'B') {
			g.drawRect(x, y, w - 1, h - 1);
		} else if (shape == 'H') {
			g.drawLine(x + w / 2, y, x + w - 1, y + h / 4);
			g.drawLine(x + w - 1, y + h / 4, x + w - 1, y + h * 3 / 4);
			g.drawLine(x + w - 1, y + h * 3 / 4, x + w / 2, y + h - 1);
			g.drawLine(x + w / 2, y + h - 1, x, y + h * 3 / 4);
			g.drawLine(x, y + h * 3 / 4, x, y + h / 4);
			g.drawLine(x, y + h / 4, x + w / 2, y);
		} else if (shape == 'X') {
			g.drawLine(x, y, x + w - 1, y + h - 1);
			g.drawLine(x + w - 1, y, x, y + h - 1);
		} else if (shape == 'F') {
			// a frame: a bar of mark pixels at the top, a line round the rest
			g.fillRect(x, y, w, mark);
			g.drawRect(x, y + mark, w - 1, h - mark - 1);
			// For a frame, mark is the bar's height and not a character, so it returns before the
			// mark is drawn.
			return;
		} else {
			// Mirroring swaps a left-pointing triangle for a right-pointing one and back; up and
			// down triangles are not changed.
			boolean right = shape == '>' ^ mirror;
			if (shape == '^') {
				g.fillTriangle(x + w / 2, y, x, y + h - 1, x + w - 1, y + h - 1);
			} else if (shape == 'v') {
				g.fillTriangle(x + w / 2, y + h - 1, x, y, x + w - 1, y);
			} else if (right) {
				g.fillTriangle(x + w - 1, y + h / 2, x, y, x, y + h - 1);
			} else {
				g.fillTriangle(x, y + h / 2, x + w - 1, y, x + w - 1, y + h - 1);
			}
		}
		// A mark above the space character is drawn in black at the centre of the shape, one pixel
		// further left when mirrored.
		if (mark > ' ') {
			g.setColor(0x000000);
			g.setFont(font);
			g.drawChar((char) mark, x + w / 2 + (mirror ? -1 : 0), y + (h - fontHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** Sets the clip {left, top, right, bottom}. */
	public static void applyClip(Graphics g, int[] clip) {
		// Converts {left, top, right, bottom} into the x, y, width and height that setClip takes.
		g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
	}

	public static int[] intersectClip(int[] a, int[] b) {
		return new int[] {max(a[0], b[0]), max(a[1], b[1]), min(a[2], b[2]), min(a[3], b[3])};
	}

	// ************************************************
	// Map
	// ************************************************

	/**
	 * Loads world area from "maps": its size and start tile (mapInfo), entry points, tiles, the
	 * standing figures (GameState.npcs) and the wandering stacks, added to GameState.mobs.
	 */
	public static void loadArea(int area) {
		try {
			// The resource is read in order, the tile walls first and then each area, so every
			// earlier area must be read through to reach the wanted one.
			DataInputStream in = openResource("maps");
			GameState.loadTileWalls(in);
			for (int world = 0; world <= area; world++) {
				short[] info = new short[5];
				for (int k = 0; k < 5; k++) {
					// Read as unsigned bytes, so sizes from 128 to 255 stay positive.
					info[k] = (short) (in.readByte() & 255);
				}
				short[] entries = readShorts(in, info[2] * 2);
				byte[] tiles = readBytes(in, info[0] * info[1]);
				int figures = in.readByte();
				if (world < area) {
					// the worlds before this one: their figures and stacks are skipped unbuilt
					in.skipBytes(figures * 4);
					in.skipBytes(in.readByte() * 6);
					continue;
				}
				mapInfo = info;
				entryPoints = entries;
				mapData = tiles;
				GameState.npcs = new Combatant[figures];
				for (int k = 0; k < figures; k++) {
					GameState.npcs[k] = new Combatant(in.readByte(), in.readByte(), in.readShort());
				}
				int wanderers = in.readByte();
				for (int k = 0; k < wanderers; k++) {
					// Wanderers get ids -100, -101 and so on, and are appended to the actors
					// already in mobs.
					GameState.mobs = appendActor(GameState.mobs, new Actor(-100 - k, in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readShort()));
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Picks one of the entryPoints.length / 2 pairs. randomInt(n - 1) gives 0 to n - 1.
		pathIndex = entryPoints.length > 0 ? randomInt(entryPoints.length / 2 - 1) : 0;
		GameState.sortSprites(GameState.mobs);
		Actor hero = GameState.mobs[GameState.selectedIndex];
		cursorX = hero.col;
		cursorY = hero.row;
		// Centres the view on the hero, then clamps it to the map. Example: a 20-tile-wide map
		// allows 0 to 144; a hero at pixel 40 gives 40 - 88 = -48, which becomes 0.
		cameraX = cameraTargetX = clampCamera(hero.pixelX - viewColumns * tileWidth / 2, getMapWidth() - viewColumns, tileWidth);
		cameraY = cameraTargetY = clampCamera(hero.pixelY - viewRows * tileHeight / 2, getMapHeight() - viewRows, tileHeight);
		scrollActive = false;
		renderedX = -1;
	}

	private static Actor[] appendActor(Actor[] mobs, Actor actor) {
		Actor[] grown = new Actor[mobs.length + 1];
		System.arraycopy(mobs, 0, grown, 0, mobs.length);
		grown[mobs.length] = actor;
		return grown;
	}

	public static byte[] getMapData() {
		return mapData;
	}

	public static int getMapWidth() {
		return mapInfo[0];
	}

	public static int getMapHeight() {
		return mapInfo[1];
	}

	public static int getTileAt(byte[] map, int x, int y) {
		return map[x + y * getMapWidth()];
	}

	public static int getTileAtIndex(byte[] map, int index) {
		return map[index];
	}

	/** The low 3 bits: below 4 walkable, 3 stops a walk, 4 and up blocked. */
	public static int getTileKind(int tile) {
		return tile & 7;
	}

	/** Turn order of a map actor: the hero first, then the quests, then the wandering stacks. */
	public static int getTurnOrder(int id) {
		// The absolute value of the id, so wanderer -100 - k comes at 100 + k.
		return abs(id);
	}

	private static int clampCamera(int value, int tiles, int size) {
		// A map no larger than the view gives a negative limit, which max turns into 0.
		return max(0, min(value, tiles * size));
	}

	public static void scrollCamera(int dx, int dy) {
		cameraTargetX = clampCamera(cameraX + dx, getMapWidth() - viewColumns, tileWidth);
		cameraTargetY = clampCamera(cameraY + dy, getMapHeight() - viewRows, tileHeight);
		// Scrolling starts only when the clamped target differs from the camera; updateAnimation
		// then moves it there.
		scrollActive = cameraTargetX != cameraX || cameraTargetY != cameraY;
	}

	/** Scrolls so that the pixel x,y comes to the middle of the view. */
	public static void centerCamera(int x, int y) {
		// Example: x = 80 gives 80 - 88 + 8 = 0 from the camera, so tile column 5 ends up at the
		// view's middle column.
		scrollCamera(x - viewColumns * tileWidth / 2 + tileWidth / 2 - cameraX, y - viewRows * tileHeight / 2 + tileHeight / 2 - cameraY);
	}

	/** Moves the camera toward its target by speed pixels a tick. */
	public static void updateAnimation(int speed) {
		if (scrollActive) {
			cameraX = approach(cameraX, cameraTargetX, speed);
			cameraY = approach(cameraY, cameraTargetY, speed);
			scrollActive = cameraX != cameraTargetX || cameraY != cameraTargetY;
		}
	}

	/** The map cursor blinks while no key is held. */
	public static void updateEffects(boolean blink) {
		// With blink on and no key held, the cursor is hidden on ticks 12 to 15 of every 16.
		cursorHidden = blink && pendingInput == 0 && tickCount % 16 >= 12;
	}

	/** Renders the whole view into mapGraphics: the map (true) or the empty battle board. */
	public static void refreshView(boolean map) {
		if (map) {
			renderedX = cameraX;
			renderedY = cameraY;
			// One extra column and row is drawn because the camera can stop part-way through a
			// tile.
			invalidateRegion(new int[] {cameraX / tileWidth, cameraY / tileHeight, viewColumns + 1, viewRows + 1}, true);
		} else {
			mapGraphics.setClip(0, 0, WIDTH, HEIGHT);
			mapGraphics.setColor(0x2E5A1C);
			mapGraphics.fillRect(0, 0, WIDTH, HEIGHT);
		}
	}

	/**
	 * Renders the tiles {col, row, columns, rows} into mapGraphics and, with figures, the figures
	 * standing on them, except those walking or flying, which are drawn over it each frame.
	 */
	public static void invalidateRegion(int[] region, boolean figures) {
		// The region is turned into a clip in view-image pixels and cut to screenRect, so figures
		// drawn next cannot paint past the changed tiles.
		int[] clip = intersectClip(new int[] {region[0] * tileWidth - cameraX, region[1] * tileHeight - cameraY,
				(region[0] + region[2] + 1) * tileWidth - cameraX, (region[1] + region[3] + 1) * tileHeight - cameraY}, screenRect);
		applyClip(mapGraphics, clip);
		for (int row = region[1]; row <= region[1] + region[3] && row < getMapHeight(); row++) {
			for (int col = region[0]; col <= region[0] + region[2] && col < getMapWidth(); col++) {
				int tile = getTileAt(mapData, col, row);
				mapGraphics.setColor(TILE_COLORS[getTileKind(tile)]);
				mapGraphics.fillRect(col * tileWidth - cameraX, row * tileHeight - cameraY, tileWidth, tileHeight);
			}
		}
		Combatant[] standing = GameState.npcs;
		// Two passes: the standing figures first, then the map actors, so actors are drawn over
		// them.
		for (int pass = 0; figures && pass < 2; pass++) {
			for (int k = 0; k < standing.length; k++) {
				Combatant c = standing[k];
				if (!c.moving && !c.airborne && c.imageId != -1) {
					c.draw(mapGraphics, c.pixelX - cameraX, c.pixelY - cameraY, clip);
				}
			}
			standing = GameState.mobs;
		}
	}

	public static void drawMap(Graphics g, int[] clip) {
		// The whole view is drawn again only after the camera moved, or after renderedX was reset
		// to -1.
		if (renderedX != cameraX || renderedY != cameraY) {
			refreshView(true);
		}
		renderLayer(g, clip);
	}

	/** Draws the view image (map or board) at the screen offset, within clip. */
	public static void renderLayer(Graphics g, int[] clip) {
		applyClip(g, clip);
		g.drawImage(mapImage, originX, originY, Graphics.TOP | Graphics.LEFT);
	}

	/** The auto battle's screen: the board and its title while the battle is run. */
	public static void renderScreen(Graphics g) {
		g.setClip(0, 0, WIDTH, HEIGHT);
		g.setColor(0x000000);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		renderLayer(g, viewRect);
		drawIcon(g, 634, -1, -1);
	}

	// ************************************************
	// Paths
	// ************************************************

	/** Neighbour offsets as dx,dy pairs: 4 on the map, 6 on the hex board (odd rows shifted right). */
	public static byte[] buildOffsets(int row, int hex) {
		if (hex == 0) {
			return new byte[] {-1, 0, 1, 0, 0, -1, 0, 1};
		}
		// On the hex board, odd rows are shifted right, so their diagonal neighbours are at x and
		// x + 1; even rows use x - 1 and x. Example: row 3 gives offsets 0 and 1.
		int s = (row & 1) == 1 ? 0 : -1;
		return new byte[] {-1, 0, 1, 0, (byte) s, -1, (byte) (s + 1), -1, (byte) s, 1, (byte) (s + 1), 1};
	}

	public static boolean inBounds(int x, int y, int width, int height) {
		return x >= 0 && y >= 0 && x < width && y < height;
	}

	/**
	 * Fills map (values: 100 free, 0 blocked, -100 a foe) with step counts from the start: 1 on
	 * the start, foes reached get their count negative and stop the way; a move type above 0 flies
	 * over everything. Stops once tx,ty is reached.
	 */
	public static void fillReach(byte[] map, int width, int tx, int ty, int sx, int sy, int moveType, int hex) {
		// A breadth-first search, so each cell gets its smallest step count. The queue can hold
		// every cell because each one is enqueued at most once.
		int height = map.length / width;
		int[] queue = new int[map.length];
		int head = 0;
		int tail = 0;
		map[sx + sy * width] = 1;
		queue[tail++] = sx + sy * width;
		while (head < tail) {
			int cell = queue[head++];
			int x = cell % width;
			int y = cell / width;
			// Stops once the target comes off the queue; cells further away are left as they were.
			if (x == tx && y == ty) {
				return;
			}
			byte[] offsets = buildOffsets(y, hex);
			for (int k = 0; k < offsets.length / 2; k++) {
				int nx = x + offsets[k * 2];
				int ny = y + offsets[k * 2 + 1];
				if (!inBounds(nx, ny, width, height)) {
					continue;
				}
				int next = nx + ny * width;
				int steps = map[cell] + 1;
				// Only free cells are entered, or blocked ones when flying. A foe cell gets its
				// count negative and is never queued, so no way passes through it.
				if (map[next] == 100 || moveType > 0 && map[next] == 0) {
					map[next] = (byte) steps;
					queue[tail++] = next;
				} else if (map[next] == -100) {
					map[next] = (byte) -steps;
				}
			}
		}
	}

	/**
	 * The way from one tile to another as col,row pairs without the start tile, over the map
	 * (hex 0) or the battle board (hex 1); null when there is none. The goal may hold a figure.
	 */
	public static byte[] findPath(int sx, int sy, int tx, int ty, int moveType, int hex) {
		// Both builders give the 100, 0, -100 values that fillReach reads; the board is 7 cells
		// wide.
		byte[] map = hex == 1 ? BattleController.buildReachMap() : GameState.buildTileMap(mapData);
		int width = hex == 1 ? 7 : getMapWidth();
		if (!inBounds(tx, ty, width, map.length / width) || tx == sx && ty == sy) {
			return null;
		}
		int goal = tx + ty * width;
		// A blocked goal on a tile of kind below 4, or any blocked goal when flying, is marked as
		// a foe so the way may end on it.
		if (hex == 0 && map[goal] == 0 && getTileKind(getTileAtIndex(mapData, goal)) < 4 || map[goal] == 0 && moveType > 0) {
			map[goal] = -100;
		}
		fillReach(map, width, tx, ty, sx, sy, moveType, hex);
		// The start counts as 1. A result of 100 means unreached, and 0 means blocked and not
		// reached.
		int steps = abs(map[goal]);
		if (steps < 2 || steps == 100) {
			return null;
		}
		// One pair for each tile after the start. Example: a goal 3 moves away holds 4, so the way
		// has 3 tiles and 6 bytes.
		byte[] way = new byte[(steps - 1) * 2];
		int x = tx;
		int y = ty;
		// Walks back from the goal, storing each tile at its place and moving to a neighbour that
		// holds the count one lower. The goal itself may hold a negative count, but its neighbours
		// are checked against k + 1.
		for (int k = steps - 2; k >= 0; k--) {
			way[k * 2] = (byte) x;
			way[k * 2 + 1] = (byte) y;
			byte[] offsets = buildOffsets(y, hex);
			for (int n = 0; n < offsets.length / 2; n++) {
				int nx = x + offsets[n * 2];
				int ny = y + offsets[n * 2 + 1];
				if (inBounds(nx, ny, width, map.length / width) && map[nx + ny * width] == k + 1) {
					x = nx;
					y = ny;
					break;
				}
			}
		}
		return way;
	}
}
