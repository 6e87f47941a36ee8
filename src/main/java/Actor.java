/**
 * A map actor built either from quest record i or from explicit spawn values. While selected, it
 * walks GameCanvas.path one tile at a time, and at the end it starts a fight, shows a message or
 * moves to another map. frameIndex holds the steps still allowed and drops by the steps taken;
 * when it reaches zero, GameState.followId is set to this actor. An enemy actor waits until no
 * battle step is pending and a path exists, and then starts moving.
 */
public final class Actor extends Combatant {

	// ************************************************
	// Variables
	// ************************************************

	public int index;
	public int type;
	public int cost;

	public int scriptStep;

	// ************************************************
	// Constructor
	// ************************************************

	public Actor(int i) {
		index = i;

		col = GameState.getQuestCol(i);
		row = GameState.getQuestRow(i);

		pixelX = col * 16;
		pixelY = row * 16;
		cost = GameState.getQuestType(i);
		type = GameState.getQuestRank(i);

		frameIndex = cost;

		int newId = GameState.getQuestGold(i);
		// Index 0 is the player's actor and takes its sprite from GameState.toOffset(0). Other
		// actors use the low 13 bits as the image id and count as flying when the bits above hold
		// 2.
		friendly = index == 0;

		setSprite(friendly ? GameState.toOffset(0) : newId & 0x1FFF, !friendly && newId >> 13 == 2 );

		frame = 0;
		scriptStep = GameState.getQuestStep(i);

		visible = true;
	}

	public Actor(int i, int posX, int posY, int icon, int kind, int step) {
		index = i;

		col = posX;
		row = posY;

		pixelX = col * 16;
		pixelY = row * 16;
		cost = icon;
		type = kind;

		frameIndex = cost;

		friendly = false;

		// Spawned actors take the state 0 sprite of their unit type.
		setSprite(BattleController.getUnitAttr(type, 0), BattleController.getUnitFlags(type, 0) == 2 );

		frame = 0;
		scriptStep = step;

		visible = true;
	}

	private void setSprite(int newId, boolean isFlying) {
		// An actor with a cost of 0 is drawn without an image. The id 0x1FFF, all ones in 13 bits,
		// also means no image.
		if(cost == 0) {
			// invisible
			imageId = -1;
			airborne = false;
			return;
		}

		imageId = newId;
		if(imageId == 0x1FFF) {
			imageId = -1;
		}

		airborne = isFlying;
	}

	// ************************************************
	// Methods
	// ************************************************

	public final void update() {
		if(!selected) {
			// skip
			return;
		}

		if(moving) {
			arrive: {
				// out of steps or at the end of the path
				if(frame >= frameIndex || frame >= GameCanvas.path.length / 2 - 1) {
					if(frame < frameIndex && frame == GameCanvas.path.length / 2 - 1) {
						// check obstacle
						byte x = GameCanvas.path[frame * 2];
						byte y = GameCanvas.path[frame * 2 + 1];

						int mobIndex = GameState.findSpriteAt(GameState.mobs, x, y);

						// nothing in the way
						if(mobIndex == -1) {
							// keep walking unless the cursor tile is of type 3
							if(GameCanvas.getTileKind(GameCanvas.getTileAt(GameCanvas.getMapData(), GameCanvas.cursorX, GameCanvas.cursorY)) != 3) {
								break arrive;
							}
							GameCanvas.showMessage(518, 79, false, -4);
						} else {
							// execute fight
							BattleController.hero = GameState.mobs[mobIndex].friendly ? GameState.mobs[GameState.selectedIndex] : GameState.mobs[mobIndex];
							BattleController.nextStep = BattleController.hero.scriptStep;

							if(BattleController.hero.index < 0 && BattleController.hero.scriptStep == 0 && BattleController.unitKinds[BattleController.hero.type] < 3 && GameState.worldId < 16 && (BattleController.flags[24] == 0 || GameCanvas.randomInt(1) == 0)) {
								BattleController.nextStep = 4;
							}
						}
					} else {
						// select next map
						GameState.selectedSlot = -1;

						// check map edge
						if(pixelX <= 0) {
							// tileWalls bits 1, 2, 4 and 8 open the left, right, top and bottom
							// edges. An open edge selects the slot 1 or 4 away and moves the actor
							// to the opposite side; a closed edge marks slot 16.
							if((GameState.tileWalls[GameState.worldId] & 1) > 0) {
								GameState.selectedSlot = GameState.worldId - 1;
								pixelX = (GameCanvas.getMapWidth() - 2) * GameCanvas.tileWidth;
							} else {
								// barrier
								GameState.selectedSlot = 16;
							}
						} else if(pixelX >= (GameCanvas.getMapWidth() - 1) * GameCanvas.tileWidth) {
							if((GameState.tileWalls[GameState.worldId] & 2) > 0) {
								GameState.selectedSlot = GameState.worldId + 1;
								pixelX = GameCanvas.tileWidth;
							} else {
								// barrier
								GameState.selectedSlot = 16;
							}
						} else if(pixelY <= 0) {
							if((GameState.tileWalls[GameState.worldId] & 4) > 0) {
								GameState.selectedSlot = GameState.worldId - 4;
								pixelY = (GameCanvas.getMapHeight() - 2) * GameCanvas.tileHeight;
							} else {
								// barrier
								GameState.selectedSlot = 16;
							}
						} else if(pixelY >= (GameCanvas.getMapHeight() - 1) * GameCanvas.tileHeight) {
							if((GameState.tileWalls[GameState.worldId] & 8) > 0) {
								GameState.selectedSlot = GameState.worldId + 4;
								pixelY = GameCanvas.tileHeight;
							} else {
								// barrier
								GameState.selectedSlot = 16;
							}
						}
					}

					moving = false;

					// move
					if(GameState.selectedSlot == 16) {
						// Slot 16 returns the actor to the map's start tile from mapInfo. If that
						// tile is 0,0, the entry point for the current path index is used instead,
						// divided by 8, and the entry points are then cleared.
						col = GameCanvas.mapInfo[3];
						row = GameCanvas.mapInfo[4];

						if(col == 0 && row == 0) {
							col = GameCanvas.entryPoints[GameCanvas.pathIndex * 2] / 8;
							row = GameCanvas.entryPoints[GameCanvas.pathIndex * 2 + 1] / 8;
							GameCanvas.entryPoints = null;
						}
					} else {
						col = pixelX / GameCanvas.tileWidth;
						row = pixelY / GameCanvas.tileHeight;
					}

					GameState.updateQuest(index, col, row, GameState.selectedSlot, -1);
					// The steps walked are charged against the steps left, so 5 left minus 3
					// walked leaves 2.
					frameIndex -= frame;
					if(frameIndex <= 0) {
						// goal
						GameState.followId = index;
					}

					// The destination is kept only for a friendly move that ended with no fight
					// and no map change; otherwise it is cleared.
					if(BattleController.nextStep == -1 && GameState.selectedSlot == -1) {
						if(friendly && GameCanvas.path.length / 2 > frame) {
							GameState.targetX = GameCanvas.path[GameCanvas.path.length - 2];
							GameState.targetY = GameCanvas.path[GameCanvas.path.length - 1];
						}
					} else {
						GameState.targetX = -1;
						GameState.targetY = -1;
					}

					// done
					GameCanvas.path = null;
					frame = 0;

					GameState.setHudCoords(col, row);
					return;
				}
			}

			int spd = 2 << GameState.scale + 1;
			int tx = GameCanvas.path[frame * 2] * GameCanvas.tileWidth;
			int ty = GameCanvas.path[frame * 2 + 1] * GameCanvas.tileHeight;

			int oldY = pixelY;

			pixelX = GameCanvas.approach(pixelX, tx, spd);
			pixelY = GameCanvas.approach(pixelY, ty, spd);


			// The direction is read after approach, so it reflects the distance still to cover: 1
			// right, 2 left, 3 up, 0 down, and -1 once arrived. Horizontal movement takes
			// priority.
			int dir = -1;

			boolean end = mirrored;
			if(pixelX < tx) {
				dir = 1;
				end = false;
			} else if(pixelX > tx) {
				dir = 2;
				end = true;
			} else if(pixelY > ty) {
				dir = 3;
			} else if(pixelY < ty) {
				dir = 0;
			}

			// facing
			if(friendly) {
				if(dir != -1) {
					setSprite(GameState.toOffset(dir), false);
				}
			} else {
				mirrored = end;
			}

			// check if completed
			if(pixelX == tx && pixelY == ty) {
				if(oldY != pixelY) {
					GameState.sortSprites(GameState.mobs);
				}

				// step done
				col = GameCanvas.path[frame * 2];
				row = GameCanvas.path[frame * 2 + 1];

				frame++;
				return;
			}
		} else if(!friendly) {
			// enemy
			// step control
			if(BattleController.nextStep != -1) {
				return;
			}

			if(GameCanvas.path != null) {
				moving = true;
				GameState.setHudCoords(col, row);
				return;
			}

			GameState.followId = index;
		}
	}
}
