/*
 * Models one battle stack. The constructor merges type data from BattleController, stats passed in
 * by the caller and equipment bonuses from GameState. update runs once per tick: it moves the unit
 * along the path, plays chase attacks, ends action animations and, for the selected active enemy
 * or in auto battle, asks BattleController.attackBest to act after an 800 ms pause. Stock is the
 * pool behind count, and addAmmo keeps count as the number of per-unit cost portions it covers.
 * Temporary effects are packed ints in modifiers: addModifier applies them, applyEffects counts
 * them down and removeModifier reverts them.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit extends Combatant {

	// ************************************************
	// Variables
	// ************************************************

	public int level = 0;
	public boolean ready;

	public int typeId;
	public int count;
	public int maxCount;
	/**
	 * Total pool spread over count. It starts as count times the type's per-unit cost, so 12 units
	 * at cost 10 give 120.
	 */
	public int stock;

	public int range;
	public int rank;
	public int mode;

	public int hitPoints;
	public int shield;
	public int attackPower;
	public int attackBonus;
	public int sightRange;
	public int moveRange;
	public int costValue;

	public byte[] skillIds = null;
	/**
	 * Packed entries hold a code in the low 10 bits, a countdown in bits 10–19 that applyEffects
	 * reads, and an amount in bits 20 and up. The array is set back to null when its last entry is
	 * removed.
	 */
	private int[] modifiers = null;

	public int state;
	public int tick;

	public boolean reversed;
	public boolean active;

	public boolean chasing;
	/**
	 * While chasing, this unit is hit at the end of the chase animation. A target left set when
	 * chasing is off is hit once the action animation times out.
	 */
	public Unit target;

	// ************************************************
	// Constructor
	// ************************************************

	public Unit(int unitType, int unitCount, int side, int mapX, int mapY, int[] stats, boolean reversed, int lvl) {
		level = lvl;

		typeId = unitType;
		count = unitCount;
		friendly = side == 0;
		col = mapX;
		row = mapY;
		this.reversed = reversed;
		pixelX = BattleController.tileX(col, row);
		pixelY = BattleController.tileY(row);
		// Only reversed units record maxCount; for the others it stays 0.
		if(this.reversed) {
			maxCount = count;
		}

		stock = count * BattleController.getUnitCost(typeId);

		// priority and range follows
		range = BattleController.getUnitPriority(typeId) + (friendly && GameState.hasFlag(5) ? 2 : 0);

		// init
		setAction(0, -1);
		frameIndex = BattleController.getUnitLevel(typeId);
		rank = BattleController.getUnitSize(typeId);
		skillIds = BattleController.getUnitSkillIds(typeId);

		boolean special = false;
		byte[] skills = new byte[20];
		int cnt = 0;

		// collect from equipment
		for(int i = 0; i < GameState.equipment.length; i++) {
			if(GameState.equipment[i] != -1) {
				if((GameState.equipment[i] & 0xFF) == 26) {
					special = true;
				}
				// get
				int data;
				if((data = GameState.getRecordExtra(GameState.equipment[i] >> 8)) != -1) {
					if(!hasSkill(data)) {
						skills[cnt++] = (byte) GameState.getRecordExtra(GameState.equipment[i] >> 8);
					}
				}
			}
		}

		// merge skills
		skills = GameCanvas.copyBytes(skills, cnt);
		if(skills.length > 0 && friendly) {
			if(skillIds == null) {
				skillIds = skills;
			} else {
				skillIds = GameCanvas.insertBytes(skillIds, skills, skillIds.length, 0, 1);
			}
		}

		// lvl+ if special
		if(rank > 1 && special && friendly) {
			rank++;
		}

		// action
		mode = BattleController.getUnitMoveType(typeId);

		short[] unitStats = BattleController.getUnitSpriteInfo(typeId);
		// With no stats from the caller every bonus is 0, so the type's own values are used.
		if(stats == null) {
			stats = new int[6];
		}

		hitPoints = stats[0] + unitStats[0];
		attackPower = stats[1] + unitStats[1];
		shield = stats[2] + unitStats[2];
		attackBonus = stats[3] + unitStats[3];
		// Integer halving truncates, so a stat of 9 plus a base of 6 gives 7.
		sightRange = (stats[4] + unitStats[4]) / 2; // Calculate average stats
		moveRange = (stats[5] + unitStats[5]) / 2; // Calculate average stats

		costValue = BattleController.getUnitRange(typeId);

		// apply bonus from equip
		int bonus;
		// Equipment stat 7 is added in full after the averaging, to both ranges.
		if((bonus = GameState.sumEquipmentStat(7)) != 0) {
			sightRange += bonus;
			moveRange += bonus;
		}

		// reset
		target = null;
		// Enemies face mirrored by default; update restores this facing whenever the unit stands
		// in state 0.
		mirrored = !friendly;
		visible = true;
		selected = false;
		moving = false;
		frame = 0;
		active = true;
		ready = true;

		// set modifier
		if((bonus = GameState.sumEquipmentStat(2)) > 0 && friendly) {
			addModifier(11, 1023, bonus / 5);
		}

		tick = 0;
	}

	// ************************************************
	// Methods
	// ************************************************

	public final void draw(Graphics g, int offsetX, int offsetY, int[] clip) {
		// The sprite is drawn 8 pixels left of and 16 pixels above the unit's pixel position.
		int drawX = pixelX + offsetX - 8;
		int drawY = pixelY + offsetY - 16;

		super.draw(g, drawX, drawY, clip);

		// Statuses 0 and 1 share one four-frame overlay, sprites 65 to 68, which advances every 5
		// ticks. The second check excludes status 0, so the overlay is drawn only once.
		if(indexOfStatus(0) != -1 && visible) {
			GameCanvas.drawSprite(g, 65 + GameCanvas.tickCount / 5 % 4, drawX + 8, drawY + 8, false, clip);
		}

		if(indexOfStatus(1) != -1 && indexOfStatus(0) == -1 && visible) {
			GameCanvas.drawSprite(g, 65 + GameCanvas.tickCount / 5 % 4, drawX + 8, drawY + 8, false, clip);
		}

		if(state == 3) {
			GameCanvas.drawSprite(g, 166, drawX + 8, drawY + 8, 3, clip, false);
		}

		// The count label is hidden for an empty stack and while moving or chasing. It sits left
		// of the anchor when mirrored, on a red box when status 2 is present, otherwise on a blue
		// box when selected and a black one when not.
		if(count > 0 && !moving && !chasing) {
			byte[] counter = GameCanvas.encodeText(count + "");
			int width = GameCanvas.textWidth(counter, 0, counter.length);

			int height = GameCanvas.fontHeight();
			int x = (drawX + 6) - (mirrored ? width : 0);
			int y = drawY - 4;
			GameCanvas.applyClip(g, clip);

			if(indexOfStatus(2) != -1) {
				g.setColor(0xFF0000);
			} else {
				g.setColor(selected ? 0x1C44D8 : 0);
			}

			g.fillRect(x, y - height, width, height);

			if(selected) {
				g.setColor(0xB7FF8B);
				g.drawRect(x - 1, y - height, width + 1, height);
			}

			GameCanvas.drawText(g, counter, x, y, 8, clip, friendly ? 1 : 0);
		}

		if(chasing && BattleController.pendingAttack != -1 && target != null) {
			// attack anim
			int x2 = target.pixelX;
			int y2 = target.pixelY;

			// The projectile moves from this tile's centre toward the target in steps, one per
			// frame, matching the count update uses. With dx 48 and dy 16, steps is min(8, 48 / 8) =
			// 6, so each frame adds 8 pixels in x and 2 in y.
			int spanX = GameCanvas.abs(x2 - pixelX);
			int spanY = GameCanvas.abs(y2 - pixelY);
			int stepsNeeded = GameCanvas.max(spanX, spanY) / 8;
			int steps = GameCanvas.min(8, stepsNeeded);

			int toX = (pixelX + BattleController.tileWidth / 2 + (((x2 - pixelX) / steps) * frame)) + GameCanvas.screenOffsetX;
			int toY = (pixelY + BattleController.tileHeight / 2 - GameCanvas.spriteHeight(BattleController.pendingAttack) / 2 + (((y2 - pixelY) / steps) * frame)) + GameCanvas.screenOffsetY;
			GameCanvas.drawSprite(g, BattleController.pendingAttack, toX, toY, 3, clip, x2 < pixelX);
		}
	}

	public final void update() {
		// move
		if(moving) {
			// movement logic
			int tx = 0;
			int ty = 0;

			// The path holds col,row byte pairs, so it has length / 2 steps and frame indexes the
			// step being walked. Facing changes only when the next step is offset horizontally.
			if(GameCanvas.path.length / 2 > frame) {
				tx = BattleController.tileX(GameCanvas.path[frame * 2], GameCanvas.path[frame * 2 + 1]);
				ty = BattleController.tileY(GameCanvas.path[frame * 2 + 1]);

				if(pixelX > tx) {
					mirrored = true;
				} else if(pixelX < tx) {
					mirrored = false;
				}
			}

			// Once frame is past the last step, the move ends and a new selection is requested.
			// When frame is exactly on the last step, a different unit standing there is attacked
			// with kind 0 instead of being walked onto.
			if(frame >= GameCanvas.path.length / 2 - 1) {
				if(frame != GameCanvas.path.length / 2 - 1) {
					// steps complete
					setAction(0, -1);
					BattleController.needSelect = true;

					moving = false;
					frame = 0;
					return;
				}

				// attack a unit standing on the last step
				int unitIndex = GameState.findSpriteAt(BattleController.units, GameCanvas.path[frame * 2], GameCanvas.path[frame * 2 + 1]);
				if(unitIndex != -1 && unitIndex != BattleController.activeUnit) {
					BattleController.resolveAttack(this, BattleController.units[unitIndex], 0);
					moving = false;
					frame = 0;
					return;
				}
			}

			// grid
			if(mode == 2) {
				if(GameCanvas.abs(GameCanvas.tickCount - moveStartTick) / 5 >= 2 || BattleController.autoBattle) {
					if(pixelX == tx && pixelY == ty) {
						frame++;
					} else {
						pixelX = tx;
						pixelY = ty;
						if(ty != row) {
							GameState.sortSprites(BattleController.units);
						}

						moveStartTick = GameCanvas.tickCount;
						col = GameCanvas.path[frame * 2];
						row = GameCanvas.path[frame * 2 + 1];
					}
				}
			}
			// free
			else {
				// The shift is applied after the addition, so the step is 2 << (scale + 1): 4 at
				// scale 0 and 8 at scale 1, passed to approach.
				int spd = 2 << GameState.scale + 1;
				pixelX = GameCanvas.approach(pixelX, tx, spd);
				pixelY = GameCanvas.approach(pixelY, ty, spd);
				if(pixelX == tx && pixelY == ty) {
					if(ty != row) {
						GameState.sortSprites(BattleController.units);
					}
					col = GameCanvas.path[frame * 2];
					row = GameCanvas.path[frame * 2 + 1];
					frame++;
				}
			}
		}
		// face the default direction when standing
		else if(state == 0) {
			mirrored = !friendly;
		}

		// chase action
		if(chasing) {
			int x1 = pixelX;
			int y1 = pixelY;
			int x2 = target.pixelX;
			int y2 = target.pixelY;

			if(x1 > x2) {
				mirrored = true;
			} else if(x1 < x2) {
				mirrored = false;
			}

			int spanX = GameCanvas.abs(x2 - x1);
			int spanY = GameCanvas.abs(y2 - y1);
			int stepsNeeded = GameCanvas.max(spanX, spanY) / 8;
			int steps = GameCanvas.min(8, stepsNeeded);

			if(frame < steps && BattleController.pendingAttack != -1) {
				frame++;
			} else {
				// do damage
				int dist = BattleController.getDistance(target.col, target.row);
				BattleController.resolveAttack(this, target, dist > rank ? 3 : 2);

				// reset
				chasing = false;
				target = null;
				frame = 0;
			}
		}

		// anim
		if(state != 1 && moveStartTick != -1 && (GameCanvas.abs(GameCanvas.tickCount - moveStartTick) / 5 >= 4 || BattleController.autoBattle)) {
			if(state == 3 && !visible) {
				setAction(4, GameCanvas.tickCount);
			} else {
				setAction(0, -1);
			}

			// A target set outside a chase is hit with kind 1 when the animation ends, then
			// cleared so that it is hit only once.
			if(!chasing && target != null) {
				BattleController.resolveAttack(this, target, 1);
				target = null;
			}
		} else if(selected && BattleController.units[BattleController.activeUnit].equals(this) && !BattleController.actionDone && !BattleController.startSpecialAttack()) {
			// do ai attack
			if(!friendly || BattleController.autoBattle) {
				// ready?
				if(BattleController.autoBattle || (System.currentTimeMillis() - BattleController.selectTime) > 800) {
					// select next if no attack was made
					BattleController.needSelect = !BattleController.chooseAutoTarget(null);
				}
			}
		}
	}

	/**
	 * Adds delta to stock and returns the change actually kept. A loss recomputes count as stock
	 * divided by the per-unit cost, rounded up: at cost 10, a stock of 95 that loses 20 leaves 75
	 * and a count of 8. A gain is capped at count times cost, so 75 plus 50 stops at 80 and
	 * returns 5. A stock at or below 0 empties the unit and hides it.
	 */
	public final int addAmmo(int delta) {
		int old = stock;

		stock += delta;
		if(stock <= 0) {
			count = 0;
			visible = false;
			selected = false;
		} else {
			// calc
			int head = BattleController.getUnitCost(typeId);
			// recal
			if(old > stock){
				count = (stock + head - 1) / head;
			} else{
				// set
				stock = GameCanvas.min(stock, count * head);
			}
		}

		return stock - old;
	}

	/**
	 * The state picks the sprite and the airborne flag from the type's table, and state 4 clears
	 * the image. time is the tick the animation timer in update counts from; -1 means no timer.
	 */
	public final void setAction(int newState, int time) {
		state = newState;
		moveStartTick = time;

		if(state == 4) {
			imageId = -1;
			airborne = false;
		} else {
			imageId = BattleController.getUnitAttr(typeId, state);
			airborne = BattleController.getUnitFlags(typeId, state) == 2;
		}
	}

	/**
	 * Starts an animated attack. update advances frame until the projectile arrives and then
	 * resolves the hit.
	 */
	public final void chaseTarget(Unit t) {
		chasing = true;
		setAction(2, GameCanvas.tickCount);
		target = t;
		frame = 0;
	}

	/**
	 * Adds or refreshes a status entry that stores countdown above bit 10. Status 0 is refused for
	 * units with skill 10. An existing entry with the same code is overwritten in place, so codes
	 * are not duplicated.
	 */
	public final void addStatus(int code, int countdown) {
		if(code == 0 && hasSkill(10)) {
			// ignore
			return;
		}

		int idx = indexOfStatus(code);
		if(idx != -1) {
			// reapply
			modifiers[idx] = code | countdown << 10;
		} else {
			if(modifiers == null) {
				modifiers = new int[] { code | countdown << 10 };
			} else {
				modifiers = GameCanvas.spliceInts(modifiers, new int[] { code | countdown << 10 }, modifiers.length, 1, 0);
			}
		}
	}

	/**
	 * Changes the stats at once and appends an entry in which turns is the amount and delta the
	 * countdown. For example, addModifier(4, 3, 2) adds 2 to attackPower and attackBonus and
	 * stores 4 | 3 << 10 | 2 << 20. Code 10 flips the side, but is refused for units with skill
	 * 10, and code 9 is refused for units with skill 12.
	 */
	public final void addModifier(int state, int delta, int turns) {
		// ignore
		if(state == 10 && hasSkill(10) || state == 9 && hasSkill(12)) {
			return;
		}

		int idx = indexOfStatus(state);
		if(idx != -1 && state > 2 && state < 6) {
			// remove existing
			removeModifier(idx);
		}

		// Handle modifier-specific actions
		switch(state) {
			case 3:
				hitPoints += turns;
				shield += turns;
				break;
			
			case 4:
				attackPower += turns;
				attackBonus += turns;
				break;
			
			case 5:
				frameIndex += turns;
				break;
			
			case 6:
				sightRange += turns;
				break;
			
			// flip
			case 10:
				friendly = !friendly;
				break;
			
			default:
				break;
		}

		// add
		if(modifiers == null) {
			// encode
			modifiers = new int[] { state | (delta & 0x3FF) << 10 | (turns & 0xFFF) << 20 };
		} else {
			modifiers = GameCanvas.spliceInts(modifiers, new int[] { state | (delta & 0x3FF) << 10 | (turns & 0xFFF) << 20 }, modifiers.length, 1, 0);
		}
	}

	/**
	 * The argument is an array index, not a code. The amount in bits 20 and up is subtracted from
	 * the same stats that addModifier raised, and code 10 flips the side back. An entry with
	 * amount 0 changes no stats.
	 */
	public final void removeModifier(int state) {
		// restore changes
		int turns;
		if((turns = modifiers[state] >> 20) != 0) {
			switch(modifiers[state] & 0x3FF) {
				case 3:
					hitPoints -= turns;
					shield -= turns;
					break;
				
				case 4:
					attackPower -= turns;
					attackBonus -= turns;
					break;
				
				case 5:
					frameIndex -= turns;
					break;
				
				case 6:
					sightRange -= turns;
					break;
				
				case 10:
					friendly = !friendly;
					break;
				
				default:
					break;
			}
		}

		// remove
		modifiers = GameCanvas.spliceInts(modifiers, new int[0], state, 1, 1);
		if(modifiers.length == 0) {
			modifiers = null;
		}
	}

	/**
	 * Removing index 0 over and over reverts every entry, since removeModifier sets the array to
	 * null after the last one. The equipment modifier from the constructor is then added again.
	 */
	public final void clearModifiers() {
		// clear all
		while(modifiers != null) {
			removeModifier(0);
		}

		// reapply equipment bonus
		int bonus;
		if((bonus = GameState.sumEquipmentStat(2)) > 0 && friendly) {
			addModifier(11, 1023, bonus / 5);
		}
	}

	/**
	 * Compares only the low 10-bit code and returns the first matching index, or -1 if there is
	 * none.
	 */
	public final int indexOfStatus(int code) {
		// status
		if(modifiers != null) {
			for(int i = 0; i < modifiers.length; i++) {
				if((modifiers[i] & 0x3FF) == code) {
					return i;
				}
			}
		}

		// not found
		return -1;
	}

	/**
	 * Returns the amount field of the entry at an array index, not at a code.
	 */
	public final int getModifierValue(int index) {
		return modifiers[index] >> 20;
	}

	/**
	 * Skill 7 adds 50 to stock on every call, within the cap in addAmmo. Any nonzero change is
	 * passed to spawnUnit with the unit's side.
	 */
	public final void applyEffects() {
		int delta;

		// apply status
		if(hasSkill(7)) {
			// increase troop regardless visible
			if((delta = addAmmo(50)) != 0) {
				BattleController.spawnUnit(pixelX, pixelY, friendly ? 1 : 0, delta);
			}
		}

		// apply status
		if(modifiers != null) {
			// The loop runs backwards so that removing an entry never shifts one not yet visited.
			// The null check stops it once the last entry is gone.
			for(int i = modifiers.length - 1; modifiers != null && i >= 0; i--) {
				// decrement
				int ttl = (modifiers[i] >> 10) & 0x3FF;

				// effect
				if((modifiers[i] & 0x3FF) == 8 || (modifiers[i] & 0x3FF) == 9) {
					if(visible) {
						delta = modifiers[i] >> 20;

						delta = addAmmo(delta);
						if(delta != 0) {
							BattleController.spawnUnit(pixelX, pixelY, friendly ? 1 : 0, delta);
						}

						if(delta < 0) {
							setAction(3, GameCanvas.tickCount);
						}
					}
				}

				// next
				if(ttl > 1) {
					modifiers[i] = (modifiers[i] & ~(0x3FF << 10)) | (ttl - 1) << 10;
				} else if(ttl <= 1) {
					removeModifier(i);
				}
			}
		}
	}

	public final boolean hasSkill(int id) {
		if(skillIds == null) {
			return false;
		}

		for(int i = 0; i < skillIds.length; i++) {
			if(skillIds[i] == id) {
				return true;
			}
		}
		return false;
	}
}
