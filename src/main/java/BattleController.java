/*
 * Runs turn-based battles on a 7 by 7 grid and interprets an event script that can start them; odd
 * grid rows are drawn half a tile to the right. loadTables and loadUnitData must run first.
 * runScript maps nextStep through scriptOffsets to an opcode, and opcode 2 calls setupBattle,
 * which fills units, spawnZones and activeUnit. On each tick, playTurn updates units, resolves a
 * pending spell, moves the cursor and ends the battle through resolveCombat, while drawScene
 * paints the board. All battle state sits in static fields, and GameCanvas.menuItems, path and
 * textBuffer are shared with the canvas code.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Controls tactical combat and scripted events: turn sequencing, unit selection,
 * auto-battle AI, battle setup, tile rendering and the event script interpreter.
 */
public final class BattleController {

    /**
     * script is a flat list of opcodes, each followed by its arguments. scriptOffsets maps a
     * decoded step index to the position of that step's opcode in script.
     */
    private static short[] script, scriptOffsets;
    /**
     * Step that the next runScript call will execute; -1 means nothing is queued. runStep writes
     * it to chain one step into another.
     */
    public static int nextStep = -1;
    /**
     * Actor the script works on: a target argument of -1 stands for its index, and its type
     * selects the enemy kinds in setupBattle.
     */
    public static Actor hero = null;
    /**
     * Offset of the running opcode-13 sequence in script. scriptLength is its entry count and
     * scriptPos is the next entry to read; all three return to 0 when the sequence ends.
     */
    public static int scriptStart = 0;
    public static int scriptLength = 0;
    public static int scriptPos = 0;
    /**
     * Story flags indexed directly by script arguments, so an argument of 27 or more would fall
     * outside the array. runStep itself reads and writes entries 17 and 23 to 26.
     */
    public static byte[] flags = new byte[27];
    /**
     * Table of 13 shorts per unit kind; every getUnit* accessor reads field f of kind k at k*13+f.
     */
    private static short[] unitData;
    /**
     * When false, drawBoard skips the grid outline but still draws the reach markers.
     */
    public static boolean drawGrid = true;
    public static boolean autoBattle = false;
    /**
     * 49 bytes in row-major order (index col+row*7), rebuilt for the active unit by drawBoard and
     * read by getDistance.
     */
    private static byte[] reachMap;
    /**
     * Pixel size of one battle tile, used by tileX, tileY and every position offset on the board.
     */
    public static int tileWidth = 22, tileHeight = 24;
    /**
     * Set by resolveAttack when the defender has no target afterwards; the next playTurn clears it
     * and calls selectNextUnit.
     */
    public static boolean needSelect = false;
    /**
     * Obstacle triples (column, row, sprite variant) created by setupBattle; drawBoard and
     * tileReachValue read it, so it must be set before either runs.
     */
    private static byte[] spawnZones = null;
    /**
     * Set by moveOrAttack to the unit group of a unit that starts chasing a target at range.
     */
    public static int pendingAttack = -1;
    public static Unit[] units;
    /**
     * Index of the unit whose turn it is. It is -1 only for a moment while selectNextUnit starts a
     * new round.
     */
    public static int activeUnit;
    /**
     * One group byte per unit kind; setupBattle builds the enemy army only from kinds whose group
     * matches the hero type's group.
     */
    public static byte[] unitKinds;
    /**
     * Packed battle phase: bits 0-3 hold the state, bits 4-7 the spell source and bits 8 and up
     * the spell id. For example, spell 5 started from phase 0 gives 3 | 2<<4 | 5<<8 = 1315, which
     * reads back as state 3, source 2, spell 5.
     */
    public static int phase = 0;
    /**
     * tickCount when spell targeting started or was confirmed; the spell animation frame and the
     * wait before the effect applies are both measured from it.
     */
    public static int phaseTick;
    /**
     * True once the active unit has committed its action this turn; while it is set, playTurn
     * ignores cursor input and afterMove gives no new order.
     */
    public static boolean actionDone = false;
    public static long selectTime = 0L;

    /**
     * The resource stream holds a count followed by that many shorts for scriptOffsets, then a
     * second count and the script itself. A read error is swallowed and leaves the arrays unset.
     */
    public static void loadTables() {
        try {
            DataInputStream stream = GameCanvas.openResource("q");
            scriptOffsets = GameCanvas.readShorts(stream, stream.readShort());
            script = GameCanvas.readShorts(stream, stream.readShort());
            stream.close();
        } catch (Exception e) {
        }
    }

    public static final void runScript() {
        // While a sequence is active, each call takes the next entry from it. That entry replaces
        // whatever nextStep held, including a step queued by runStep on the previous call.
        if (scriptLength != 0) {
            nextStep = GameCanvas.decodeIndex(script[scriptStart + 2 + scriptPos]);
            ++scriptPos;
            // After the last entry has been read the sequence state is cleared, so later calls
            // only act on nextStep.
            if (scriptPos >= scriptLength) {
                scriptStart = 0;
                scriptLength = 0;
                scriptPos = 0;
            }
        }

        // Nothing queued: no screen change and no opcode.
        if (nextStep == -1) {
            return;
        }
        // Any step that runs switches to screen -4 unless that screen is already showing; opcodes
        // 2 and 6 and the later opcodes choose their own screen afterwards.
        if (GameCanvas.lastScreen != -4) {
            GameCanvas.nextScreen = -4;
        }

        // The queued step is cleared before the opcode runs, so an opcode or runStep that sets
        // nextStep again queues a step for the next call.
        short offset = scriptOffsets[GameCanvas.decodeIndex(nextStep)];
        nextStep = -1;
        // opcode 13 starts a sequence of steps that are run one per call
        if (offset != -1 && script[offset] == 13) {
            // Sequence entries start at offset+2. The first entry is executed right away in place
            // of the opcode-13 step, and scriptPos starts at 1 so the next call reads offset+3.
            scriptStart = offset;
            scriptLength = script[offset + 1];
            offset = scriptOffsets[GameCanvas.decodeIndex(script[scriptStart + 2])];
            scriptPos = 1;
        }
        int heroId = hero.index;
        switch (script[offset]) {
            // Opcode 2 sets up a battle against the hero's type. In manual battles it also sets
            // sound 1 and returns; in auto battles it breaks without touching the sound.
            case 2:
                setupBattle(hero.type);
                GameCanvas.nextScreen = -5;
                if (!autoBattle) {
                    ScreenSwitcher.setCurrentSound(1);
                    return;
                }
                break;
            case 3: {
                int targetId;
                // Opcode 3 sets a script step (argument 1) for an entity (argument 2, or the hero
                // when that is -1). It updates both the quest record and every loaded mob with
                // that index.
                GameState.updateQuest(targetId = script[offset + 2] == -1 ? heroId : (int) script[offset + 2], -1, -1, -1, script[offset + 1]);

                for (int k = 0; k < GameState.mobs.length; ++k) {
                    if (GameState.mobs[k].index == targetId) {
                        GameState.mobs[k].scriptStep = script[offset + 1];
                    }
                }
                break;
            }
            case 4: {
                short amount;
                // Opcode 4: an argument from -19 to -1 runs runStep on its magnitude, so -3 calls
                // runStep(3). Any other value is added to gold, so -25 takes 25 gold away.
                if ((amount = script[offset + 1]) < 0 && amount > -20) {
                    runStep(-amount);
                    return;
                }

                GameState.gold += amount;
                GameCanvas.needRedraw = true;
                return;
            }
            case 5: {
                // Opcode 5 moves an entity to slot, column and row arguments. If the entity is in
                // the current world it is removed from there first, and target 0 also becomes the
                // selected slot.
                short slot = script[offset + 2];
                short posX = script[offset + 3];
                short posY = script[offset + 4];
                int targetId = script[offset + 1] == -1 ? heroId : (int) script[offset + 1];
                if (GameState.getQuestWorld(targetId) == GameState.worldId) {
                    GameState.removeEntityById(targetId);
                }

                GameState.updateQuest(targetId, posX, posY, slot, -1);
                if (targetId == 0) {
                    GameState.selectedSlot = slot;
                    return;
                }
                break;
            }
            case 6: {
                // The camera is centred on the selected mob's column and placed four rows above
                // it, clamped so that neither coordinate goes below 0.
                GameCanvas.cameraX = GameCanvas.max(0, (GameState.mobs[GameState.selectedIndex].col - GameCanvas.viewColumns / 2) * GameCanvas.tileWidth);
                GameCanvas.cameraY = GameCanvas.max(0, (GameState.mobs[GameState.selectedIndex].row - 4) * GameCanvas.tileHeight);
                GameCanvas.refreshView(true);
                short first = script[offset + 1];
                short second = script[offset + 2];
                short choiceCount = script[offset + 3];
                // Menu layout: element 0 is left at 0, elements 1 and 2 hold the two arguments,
                // element 3 the choice count, and each choice is a pair from index 4 on. Two
                // choices give an array of 8 shorts.
                GameCanvas.menuItems = new short[4 + choiceCount * 2];
                GameCanvas.menuItems[1] = first;
                GameCanvas.menuItems[2] = second;
                GameCanvas.menuItems[3] = choiceCount;

                for (int k = 0; k < choiceCount; ++k) {
                    GameCanvas.menuItems[4 + k * 2] = script[offset + 4 + k * 2];
                    GameCanvas.menuItems[4 + k * 2 + 1] = script[offset + 4 + k * 2 + 1];
                }

                GameCanvas.nextScreen = 11;
                return;
            }
            case 7: {
                // Only the low two bits of the argument pass on to screen 14, together with the
                // current tier.
                int side = script[offset + 1] & 3;
                GameCanvas.menuItems = new short[] {(short) side, (short) GameState.getTier()};
                GameCanvas.nextScreen = 14;
                return;
            }
            case 8:
                // The argument packs an item category in its low two bits and an item id above
                // them, so 22 adds one item of id 5 to category 2.
                GameState.addItem(script[offset + 1] & 3, script[offset + 1] >> 2, 1, 0);
                return;
            case 9:
                GameState.removeEntityById(script[offset + 1] == -1 ? heroId : (int) script[offset + 1]);
                GameCanvas.nextScreen = -4;
                return;
            case 10:
                // The first use of opcode 10 on a flag sets it from 0 to 1. Once the flag is
                // non-zero the opcode changes nothing.
                if (flags[script[offset + 1]] == 0) {
                    flags[script[offset + 1]] = 1;
                    return;
                }
                break;
            case 11:
                // Opcode 11 sets a flag to 2 and grants 100 experience.
                flags[script[offset + 1]] = 2;
                GameState.experience += 100;
                return;
            case 12:
                // The dialog returns to screen -8 when that was the previous screen, and to -4
                // otherwise.
                GameCanvas.showDialog(GameCanvas.decodeIndex(script[offset + 1]), 79, false, GameCanvas.lastScreen == -8 ? -8 : -4);
                return;
            case 14: {
                short itemId = script[offset + 1];

                // Only the first item in category 3 with the requested id is removed.
                for (int k = 0; k < GameState.getStat(3); ++k) {
                    if (GameState.getSlotItemId(3, k) == itemId) {
                        GameState.removeItem(3, k);
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Hard-wired steps chosen by runScript opcode 4. Most of them branch on flags and store a step
     * in nextStep, which runs on the next runScript call as long as no opcode-13 sequence is
     * active to overwrite it.
     */
    private static final void runStep(int step) {

        switch (step) {
            case 1: {
                int kind;
                // Recruits the hero's unit kind for up to 1000 gold: with a cost of 40, up to 25
                // units are offered. Gold drops by the number actually added times the cost, and
                // the hero mob is removed from the map.
                int cost = getUnitCost(kind = hero.type);
                int bought;
                if ((bought = GameState.addItem(0, kind, 1000 / cost, cost)) != 0) {
                    GameState.gold -= bought * cost;
                    GameState.removeMob(hero);
                    return;
                }
                // Nothing could be added. If the hero was the selected mob, the selected mob's
                // index is stored as followId before the dialog appears.
                if (hero.selected) {
                    GameState.followId = GameState.mobs[GameState.selectedIndex].index;
                }

                GameCanvas.showDialog(517, 79, false, -4);
                return;
            }
            case 2:
                // The branch depends only on whether 2000 gold is available.
                if (GameState.gold < 2000) {
                    nextStep = 11;
                } else {
                    nextStep = 6;
                }

                return;
            case 3:
                flags[23] = 1;
                GameState.addItem(0, 8, 36, 0);
                return;
            case 4:
                if (flags[23] == 1) {
                    nextStep = 25;
                } else {
                    nextStep = 24;
                }

                return;
            case 5:
                flags[24] = 1;
                return;
            case 6:
                flags[24] = 2;
                return;
            case 7:
                if (flags[24] == 1) {
                    if (flags[17] == 0) {
                        nextStep = 140;
                    } else {
                        nextStep = 271;
                    }
                } else {
                    nextStep = 152;
                }

                return;
            case 8:
                if (flags[24] == 1) {
                    nextStep = 180;
                } else {
                    nextStep = 181;
                }

                return;
            case 9:
                if (flags[24] == 1) {
                    nextStep = 188;
                } else {
                    nextStep = 205;
                }

                return;
            case 10:
                // flags[25] counts how often this step runs. From the fourth call on it picks one
                // of two steps by flags[24]; before that nothing is queued.
                ++flags[25];
                if (flags[25] >= 4) {
                    if (flags[24] == 1) {
                        nextStep = 220;
                    } else {
                        nextStep = 231;
                    }

                    return;
                }
                break;
            case 11:
                if (flags[24] == 1) {
                    nextStep = 209;
                } else {
                    nextStep = 210;
                }

                return;
            case 12:
                if (flags[24] == 1) {
                    nextStep = 212;
                } else {
                    nextStep = 212;
                }

                return;
            case 13:
                if (flags[24] == 1) {
                    nextStep = 216;
                } else {
                    nextStep = 214;
                }

                return;
            case 14:
                // Both end steps clear dataLoaded before showing their dialog with screen argument
                // 0.
                GameState.dataLoaded = false;
                GameCanvas.showDialog(379, 79, true, 0);
                return;
            case 15:
                GameState.dataLoaded = false;
                GameCanvas.showDialog(392, 79, true, 0);
                return;
            case 16:
                GameState.addItem(0, 13, 10, 0);
                return;
            case 17:
                // Steps 302 and 303 are chosen by a counter that step 18 increments.
                if (flags[26] < 5) {
                    nextStep = 302;
                } else {
                    nextStep = 303;
                }

                return;
            case 18:
                ++flags[26];
                break;
            default:
                break;
        }

    }

    /**
     * Shoots at the unit on the target tile if possible, otherwise walks towards it.
     *
     * @param col target column
     * @param row target row
     * @return true if the unit is done acting this turn
     */
    private static boolean moveOrAttack(int col, int row) {
        // Distance comes from reachMap, so drawBoard must have run for the current active unit
        // before this call.
        int distance = getDistance(col, row);
        int target = GameState.findSpriteAt(units, col, row);
        int attackRange = units[activeUnit].rank;
        // A ranged chase needs a unit on the tile, a target more than one step away, a rank above
        // 1 and no enemy next to the actor. Otherwise the actor walks.
        if (distance > 1 && target != -1 && attackRange > 1 && allAdjacentSameTeam(units[activeUnit])) {
            units[activeUnit].chaseTarget(units[target]);
            pendingAttack = getUnitGroup(units[activeUnit].typeId);
        } else {
            int moveType = units[activeUnit].mode;
            int range = units[activeUnit].range;
            // The path holds column,row byte pairs. If the target is beyond the unit's range, the
            // pairs after the first range pairs are cut: with range 3, a 10-byte path becomes 6
            // bytes.
            GameCanvas.path = GameCanvas.findPath(units[activeUnit].col, units[activeUnit].row, col, row, moveType, 1);
            if (GameCanvas.path != null && GameCanvas.path.length / 2 > range) {
                GameCanvas.path = GameCanvas.copyBytes(GameCanvas.path, range * 2);
            }

            // For move types 1 and 2, cutBytes is applied to the final pair when the last tile is
            // free, or to the last two pairs when the last tile holds a unit and the path has more
            // than two pairs.
            if ((moveType == 1 || moveType == 2) && GameCanvas.path != null) {
                if (GameState.findSpriteAt(units, GameCanvas.path[GameCanvas.path.length - 2], GameCanvas.path[GameCanvas.path.length - 1]) == -1) {
                    GameCanvas.path = GameCanvas.cutBytes(GameCanvas.path, GameCanvas.path.length - 2, 2);
                } else if (GameCanvas.path.length > 4) {
                    GameCanvas.path = GameCanvas.cutBytes(GameCanvas.path, GameCanvas.path.length - 4, 4);
                }
            }

            if (GameCanvas.path != null) {
                // Move type 2 stamps the action with the current tick; the other move types pass
                // -1.
                units[activeUnit].setAction(1, moveType == 2 ? GameCanvas.tickCount : -1);
                units[activeUnit].moving = true;
            }
        }

        // Returns false when no path was found and no chase started, which tells chooseAutoTarget
        // to try another enemy.
        return units[activeUnit].moving || units[activeUnit].chasing;
    }

    /**
     * Lets a unit with skill 2 cast its kind's spell on a random unit of its own side, including
     * itself. Returns true only when the spell was started.
     */
    public static final boolean startSpecialAttack() {
        if (units[activeUnit].hasSkill(2)) {
            int special;
            // tick keeps a use counter in its low two bits and a used-this-turn marker in bit 2.
            // Casting is allowed while the counter is below 2 and the marker is clear, and
            // selectNextUnit clears the marker whenever it activates the unit.
            if (((special = units[activeUnit].tick) & 3) < 2 && special >> 2 != 1) {
                int kind = units[activeUnit].typeId;
                int spell = 1;
                // Kinds 7, 16 and 18 cast spells 15, 12 and 18; every other kind casts spell 1.
                if (kind == 7) {
                    spell = 15;
                } else if (kind == 16) {
                    spell = 12;
                } else if (kind == 18) {
                    spell = 18;
                }

                byte[] allies = new byte[units.length];
                int allyCount = 0;

                for (int k = 0; k < units.length; ++k) {
                    if (units[k].visible && units[k].friendly == units[activeUnit].friendly) {
                        allies[allyCount++] = (byte) k;
                    }
                }

                byte ally = allies[GameCanvas.randomInt(allyCount - 1)];
                GameCanvas.cursorX = units[ally].col;
                GameCanvas.cursorY = units[ally].row;
                // The spell goes straight to state 3, ready to resolve. Its source is 2 when it
                // starts from phase 0 and 3 otherwise, and that later decides whether phase
                // returns to 0 or 1.
                phase = 3 | (phase == 0 ? 2 : 3) << 4 | spell << 8;
                GameCanvas.path = findTargets(spell);
                phaseTick = GameCanvas.tickCount;
                actionDone = true;
                // Raises the counter by one and sets the marker: a tick of 1 becomes 2|4 = 6.
                units[activeUnit].tick = (special & 3) + 1 | 4;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Picks the most valuable enemy and acts on it; enemies in the list were
     * already tried and are skipped.
     */
    public static final boolean chooseAutoTarget(short[] tried) {
        // Recursive auto-play target search. tried lists the enemies whose move failed, so each
        // recursion drops one more enemy and the depth never exceeds the number of units.
        int best = -1;
        int bestScore = 0;
        Unit actor;
        int range = (actor = units[activeUnit]).range;
        int attackRange = actor.rank;
        boolean canShoot = allAdjacentSameTeam(actor);

        for (int k = 0; k < units.length; ++k) {
            // Candidates are visible enemies without status 1 that have not been tried yet.
            if ((tried == null || GameCanvas.indexOf(k, tried) == -1) && units[k].indexOfStatus(1) == -1 && units[k].visible && units[k].friendly != actor.friendly) {
                int score;
                // Shooters score by expected maximum ranged damage, full inside their rank and
                // halved outside it. Melee units score by melee damage plus 1000 when the enemy is
                // within range, so any reachable enemy beats any unreachable one.
                if (attackRange > 1 && canShoot) {
                    score = computeDamage(actor, units[k], getDistance(units[k].col, units[k].row) <= attackRange ? 2 : 3, 1);
                } else {
                    score = computeDamage(actor, units[k], 0, 1);
                    if (getDistance(units[k].col, units[k].row) <= range) {
                        score += 1000;
                    }
                }

                // Strict comparison from 0: ties keep the earlier unit, and an enemy scoring 0 is
                // never chosen.
                if (score > bestScore) {
                    bestScore = score;
                    best = k;
                }
            }
        }

        if (best != -1) {
            // When the move or chase fails, the enemy is added to tried and the search repeats;
            // false means no enemy could be acted on.
            if (actionDone = moveOrAttack(units[best].col, units[best].row)) {
                return true;
            }
            short[] nextTried;
            if (tried == null) {
                nextTried = new short[] {(short) best};
            } else {
                nextTried = GameCanvas.insertShorts(tried, new short[] {(short) best}, tried.length, 0, 1);
            }

            return chooseAutoTarget(nextTried);
        }
        return false;
    }

    /**
     * Reads a kind count and then 13 shorts per kind. A read error is swallowed and leaves the
     * remaining entries at 0.
     */
    public static final void loadUnitData(DataInputStream stream) {
        try {
            short count = stream.readShort();
            unitData = new short[count * 13];

            for (int k = 0; k < unitData.length; ++k) {
                unitData[k] = stream.readShort();
            }
        } catch (Exception e) {
        }

    }

    public static final int getUnitAttr(int kind, int field) {
        // The low 13 bits are the value and getUnitFlags returns the top 3 bits through a signed
        // shift. For the short 0xA005, the attribute is 5 and the flags are -3, not 5.
        return unitData[kind * 13 + field] & 8191;
    }

    public static final int getUnitFlags(int kind, int field) {
        return unitData[kind * 13 + field] >> 13;
    }

    public static final int getUnitIcon(int kind) {
        return unitData[kind * 13 + 4];
    }

    public static final int getUnitCost(int kind) {
        // Field 5 packs the cost in bits 8-15, the range in bits 4-7 and the level in bits 0-3.
        // For example, 0x0A37 gives cost 10, range 3 and level 7.
        return unitData[kind * 13 + 5] >> 8 & 255;
    }

    public static final short getUnitPriority(int kind) {
        return (short) (unitData[kind * 13 + 6] >> 8);
    }

    public static final int getUnitLevel(int kind) {
        return (short) (unitData[kind * 13 + 5] & 15);
    }

    public static final int getUnitRange(int kind) {
        return (short) (unitData[kind * 13 + 5] >> 4 & 15);
    }

    public static final int getUnitMoveType(int kind) {
        // Fields 10 and 11 form a 32-bit mask. Bit 16 gives move type 1, and bit 17 gives type 2
        // and wins when both are set.
        int bits = unitData[kind * 13 + 10] << 16 | unitData[kind * 13 + 11];
        int moveType = 0;
        if ((bits & 65536) > 0) {
            moveType = 1;
        }

        if ((bits & 131072) > 0) {
            moveType = 2;
        }

        return moveType;
    }

    public static final int getUnitSize(int kind) {
        // Field 8 holds the size in bits 4-7 and the maximum step in bits 0-3; getUnitSpriteInfo
        // also reads its high byte.
        return (unitData[kind * 13 + 8] & 240) >> 4;
    }

    public static final short[] getUnitSpriteInfo(int kind) {
        // Six values: low byte of field 6, both bytes of field 7, high byte of field 8, field 9
        // shifted right by 7, and twice the low byte of field 9.
        return new short[] {
            (short) (unitData[kind * 13 + 6] & 255),
            (short) (unitData[kind * 13 + 7] & 255),
            (short) (unitData[kind * 13 + 7] >> 8),
            (short) (unitData[kind * 13 + 8] >> 8),
            (short) (unitData[kind * 13 + 9] >> 7),
            (short) ((unitData[kind * 13 + 9] & 255) << 1)
        };
    }

    public static final byte[] getUnitSkillIds(int kind) {
        // Both halves are masked to 16 bits before joining, so the sign of field 11 cannot spill
        // into the upper half.
        int bits = (unitData[kind * 13 + 10] & '\uffff') << 16 | unitData[kind * 13 + 11] & '\uffff';
        byte[] ids = new byte[32];
        int count = 0;

        // Each set bit position becomes a skill id, lowest first: field 10 = 1 and field 11 = 5
        // give ids 0, 2 and 16. The move-type bits therefore also appear here as ids 16 and 17.
        for (int bit = 0; bit < 32; ++bit) {
            if ((bits >> bit & 1) == 1) {
                ids[count] = (byte) bit;
                count++;
            }
        }

        // Returns null rather than an empty array when the kind has no bits set; callers check for
        // null.
        if (count == 0) {
            return null;
        }
        return GameCanvas.copyBytes(ids, count);
    }

    private static int getUnitGroup(int kind) {
        return unitData[kind * 13 + 12];
    }

    public static final int getUnitMaxStep(int kind) {
        return unitData[kind * 13 + 8] & 15;
    }

    public static final int getUnitCount() {
        // Number of unit kinds, taken from the table size.
        return unitData.length / 13;
    }

    public static final void playTurn(boolean fastForward) {
        // Fast-forward repeats normal turns until some code sets nextScreen, which the end of a
        // battle does, but only after any pending redraw has been shown.
        if (autoBattle && fastForward) {
            if (GameCanvas.needRedraw) {
                return;
            }
            while (GameCanvas.nextScreen == -1) {
                playTurn(false);
            }

            return;
        }

        // State 3 means a spell is waiting to take effect.
        if ((phase & 15) == 3) {
            int spell = phase >> 8;
            // The effect waits until tickCount has moved 20 ticks from phaseTick, that is four
            // animation frames of 5 ticks. It does not wait in auto battles or when the spell's
            // tier is 6.
            if (GameCanvas.abs(GameCanvas.tickCount - phaseTick) / 5 >= 4 || autoBattle || GameState.getEnemyTier(spell) == 6) {
                // Spells from any source other than 0 use power 5; source 0 uses the current
                // damage bonus.
                int power = (phase >> 4 & 15) > 0 ? 5 : GameState.getDamageBonus();

                // Spell 7 summons kind 20 on a random free tile, sized to 100 × power worth of
                // units rounded up. With power 5 and cost 40 that is (500+39)/40 = 13 units.
                if (spell == 7) {
                    int col;
                    int row;
                    do {
                        col = GameCanvas.randomInt(6);
                        row = GameCanvas.randomInt(6);
                    } while (GameState.findSpriteAt(units, col, row) != -1);

                    Unit summoned = new Unit(20, (100 * power + getUnitCost(20) - 1) / getUnitCost(20), 0, col, row, new int[]{GameState.getMaxHp(), GameState.getMaxMp(), GameState.getMaxHp(), GameState.getMaxMp(), 0, 0}, false, -1);
                    // The summoned unit is appended at the end, so existing indices, activeUnit
                    // among them, stay valid.
                    Unit[] grown = new Unit[units.length + 1];
                    System.arraycopy(units, 0, grown, 0, units.length);
                    System.arraycopy(new Unit[] {summoned}, 0, grown, units.length, 1);
                    units = grown;
                } else if (spell == 24) {
                    GameState.applyLevelBonus();
                } else {
                    for (int t = 0; t < GameCanvas.path.length / 2; ++t) {
                        int target;
                        int group;
                        // Every unit standing on a target tile is affected, except that spells of
                        // groups 5 and 6 skip units on the caster's side.
                        if ((target = GameState.findSpriteAt(units, GameCanvas.path[t * 2], GameCanvas.path[t * 2 + 1])) != -1 && ((group = GameState.getEnemyGroup(spell)) != 5 && group != 6 || units[target].friendly != units[activeUnit].friendly)) {
                            int divisor = GameState.getEnemySlot(spell);
                            int resist = GameState.getEnemyResist(spell);
                            int defense = GameState.getEnemyDefense(spell);
                            int attack = GameState.getEnemyAttack(spell);
                            int duration = GameState.getEnemySkill(spell);
                            int drop = GameState.getEnemyDrop(spell);
                            int reward = GameState.getEnemyReward(spell);
                            // Modifiers get sign +1 on the caster's side and -1 on the other side.
                            // A negative divisor scales the duration by power/-divisor; a positive
                            // one scales the magnitude by power/divisor.
                            int sign = units[target].friendly == units[activeUnit].friendly ? 1 : -1;
                            if (resist != 0) {
                                // For example, with divisor 2, power 5 and resist 3, an enemy gets
                                // modifier 3 with magnitude 3 × 2 × -1 = -6 for the base duration.
                                units[target].addModifier(3, duration * (divisor < 0 ? power / -divisor : 1), resist * (divisor > 0 ? power / divisor : 1) * sign);
                            }

                            if (defense != 0) {
                                units[target].addModifier(4, duration * (divisor < 0 ? power / -divisor : 1), defense * (divisor > 0 ? power / divisor : 1) * sign);
                            }

                            if (attack != 0) {
                                units[target].addModifier(5, duration * (divisor < 0 ? power / -divisor : 1), attack * (divisor > 0 ? power / divisor : 1) * sign);
                            }

                            // Any non-negative drop value gives a chance, decided by randomInt(1),
                            // of adding status 0 for 2.
                            if (drop >= 0 && GameCanvas.randomInt(1) == 0) {
                                units[target].addStatus(0, 2);
                            }

                            // The reward amount damages enemies and heals allies; spell 6 is left
                            // out here because it restores units below. Skill 13 takes half again
                            // from spells 2 and 8, skill 12 blocks spells 9, 11 and 17, and skill
                            // 11 blocks spell 19.
                            if (reward > 0 && spell != 6) {
                                int amount = reward * (divisor > 0 ? power / divisor : 1);
                                if (units[target].friendly != units[activeUnit].friendly) {
                                    if ((spell == 2 || spell == 8) && units[target].hasSkill(13)) {
                                        amount += amount / 2;
                                    } else if ((spell == 9 || spell == 11 || spell == 17) && units[target].hasSkill(12)) {
                                        amount = 0;
                                    } else if (spell == 19 && units[target].hasSkill(11)) {
                                        amount = 0;
                                    }
                                }

                                if (units[target].friendly != units[activeUnit].friendly) {
                                    units[target].setAction(3, GameCanvas.tickCount);
                                    int dealt = units[target].addAmmo(-amount);
                                    // The change actually applied, as returned by addAmmo, is
                                    // queued as a floating number above the unit.
                                    spawnUnit(units[target].pixelX, units[target].pixelY, units[target].friendly ? 1 : 0, -dealt);
                                } else {
                                    int healed = units[target].addAmmo(amount);
                                    spawnUnit(units[target].pixelX, units[target].pixelY, units[target].friendly ? 1 : 0, healed);
                                }
                            }

                            switch (spell) {
                                case 1:
                                    units[target].addModifier(6, duration, units[target].moveRange - units[target].sightRange);
                                    break;
                                case 3:
                                case 12:
                                case 21:
                                case 23:
                                    units[target].clearModifiers();
                                    if (spell == 23 && units[target].typeId == 20) {
                                        units[target].setAction(3, GameCanvas.tickCount);
                                        int dealt = units[target].addAmmo(-20 * power);
                                        spawnUnit(units[target].pixelX, units[target].pixelY, units[target].friendly ? 1 : 0, -dealt);
                                    }
                                    break;
                                case 6: {
                                    int perUnit = getUnitCost(units[target].typeId);
                                    // Spell 6 refills the stock up to cost × maxCount and recounts
                                    // units by rounding up: with a cost of 10 and a stock of 23,
                                    // the count becomes 3.
                                    units[target].stock = GameCanvas.min(units[target].stock + reward * power / divisor, perUnit * units[target].maxCount);
                                    units[target].count = (units[target].stock + perUnit - 1) / perUnit;
                                    break;
                                }
                                case 10:
                                    units[target].addModifier(9, duration, -5 * power / divisor);
                                    break;
                                case 13:
                                    // Spell 13's duration scales by power/-divisor, so it relies
                                    // on a negative divisor.
                                    units[target].addModifier(8, duration * power / -divisor, reward);
                                    break;
                                case 20:
                                    units[target].addModifier(7, duration, 0);
                                    break;
                                case 22:
                                    units[target].addModifier(10, duration, 0);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // Once the spell is applied, the board and reach map are redrawn and the same unit
                // may still act, because actionDone is cleared.
                drawBoard();
                GameCanvas.needRedraw = true;
                actionDone = false;
                int source;
                // Source 0 pays through addStats with the spell's level cost. Source 1 uses up one
                // item of the spell's id in category 2, removing the slot when the last one is
                // used.
                if ((source = phase >> 4 & 15) == 0) {
                    GameState.addStats(0, 0, 0, 0, -GameState.getEnemyLevel(spell), 0);
                } else if (source == 1) {
                    for (int k = 0; k < GameState.getStat(2); ++k) {
                        if (GameState.getSlotItemId(2, k) == spell) {
                            int left;
                            if ((left = GameState.getSlotCount(2, k)) > 1) {
                                GameState.setSlotCount(2, k, left - 1);
                            } else {
                                GameState.removeItem(2, k);
                            }
                        }
                    }
                }

                // Sources 0 to 2 return to phase 0 and source 3 returns to phase 1. With the
                // source values used here, the source-3 case comes from startSpecialAttack
                // starting from a non-zero phase.
                if (source < 3) {
                    phase = 0;
                } else {
                    phase = 1;
                }
            }
        }

        if (needSelect) {
            needSelect = false;
            selectNextUnit();
        }

        // Every unit is updated on every tick, including hidden ones.
        for (int k = 0; k < units.length; ++k) {
            units[k].update();
        }

        // Keys are thrown away while the active unit moves or in auto battles. Otherwise the
        // cursor hint is refreshed only after the cursor moves or a full redraw is pending.
        if (units[activeUnit].moving || autoBattle) {
            GameCanvas.pendingInput = 0;
        } else if (!actionDone && (moveCursor() || GameCanvas.needRedraw)) {
            describeUnit();
            int distance = getDistance(GameCanvas.cursorX, GameCanvas.cursorY);
            int target = GameState.findSpriteAt(units, GameCanvas.cursorX, GameCanvas.cursorY);
            int cursorIcon = 1;
            if (distance > 0) {
                int attackRange;
                // Cursor icon values: 4 for a shot within rank and 6 beyond it, 2 for a unit and 0
                // for an empty tile within walking range, 1 for anything else. afterMove ignores
                // icon 1.
                if ((attackRange = units[activeUnit].rank) > 1 && allAdjacentSameTeam(units[activeUnit]) && target != -1) {
                    if (distance <= attackRange) {
                        cursorIcon = 4;
                    } else {
                        cursorIcon = 6;
                    }
                }

                if (cursorIcon == 1 && distance <= units[activeUnit].range) {
                    cursorIcon = target != -1 ? 2 : 0;
                }
            }

            // During spell targeting (state 2) the icon is always 5. menuItems[0] is reserved for
            // this icon, and the floating numbers start at index 1.
            GameCanvas.menuItems[0] = (short) ((phase & 15) == 2 ? 5 : cursorIcon);
            // The bit test matches states 2 and 3, so the spell area follows the cursor.
            if ((phase & 2) == 2) {
                GameCanvas.path = findTargets(phase >> 8);
            }
        }

        boolean enemiesGone = true;
        boolean playerGone = true;

        for (int k = 0; k < units.length; ++k) {
            // Units that are still visible or still in a non-zero state, such as a dying
            // animation, keep their side in the battle.
            if (units[k].visible || units[k].state != 0) {
                if (units[k].friendly) {
                    playerGone = false;
                } else {
                    enemiesGone = false;
                }
            }
        }

        if (playerGone || enemiesGone) {
            actionDone = true;
            // Both outcomes call resolveCombat, which writes the army report into textBuffer and
            // returns the bounty for enemies lost.
            int bounty = resolveCombat(false);
            if (enemiesGone && bounty > 0) {
                GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, 515, (byte) -1);
                GameCanvas.textBuffer = GameCanvas.insertBytes(GameCanvas.textBuffer, GameCanvas.encodeText("" + bounty), GameCanvas.textBuffer.length, 1, 0);
            }

            if (playerGone) {
                GameState.dataLoaded = false;
                GameCanvas.nextScreen = 16;
            } else {
                // Loot chance: randomInt(100) below 15, or below 35 with flag 4. The rarity roll
                // gives 1 above 50, 2 from 16 to 50 and 3 otherwise.
                if (GameCanvas.randomInt(100) < 15 + (GameState.hasFlag(4) ? 20 : 0)) {
                    int roll;
                    int rarity = (roll = GameCanvas.randomInt(100)) > 50 ? 1 : (roll > 15 ? 2 : 3);
                    if (GameCanvas.randomInt(3) < 2) {
                        int record;
                        // Repeats random draws among the unlocked records until one has the wanted
                        // rarity.
                        while (GameState.getRecordAmount(record = GameState.recordCount + GameCanvas.randomInt(GameState.getUnlockedCount() - 1)) != rarity) {
                        }

                        // pendingItem packs a record index in the low byte and bonus-1 in bits
                        // 8-15; an enemy-type reward is flagged with bit 14 (16384) instead.
                        GameState.pendingItem = (short) (record | (GameState.rollRecordBonus(record) - 1 & 255) << 8);
                    } else {
                        int enemy;
                        while (GameState.getEnemyElement(enemy = GameCanvas.randomInt(GameState.getEnemyCount() - 1)) != rarity) {
                        }

                        GameState.pendingItem = (short) (enemy | 16384);
                    }
                }

                int heroId;
                // Heroes with an index of 35 or more, or of -100 or less, are removed from the map
                // once defeated.
                if ((heroId = hero.index) >= 35 || heroId <= -100) {
                    GameState.removeMob(hero);
                }

                // With a bounty of 100, experience grows by 120 (140 with flag 18) and gold by
                // 100, plus 10 with flag 3, minus saveVersion × 6.
                GameState.experience += bounty * 6 / 5 + (GameState.hasFlag(18) ? bounty / 5 : 0);
                GameState.gold += bounty + (GameState.hasFlag(3) ? bounty / 10 : 0) - GameState.saveVersion * (bounty / 15);
                GameCanvas.nextScreen = 15;
                GameCanvas.setInputDelay(500);
            }

            GameCanvas.recordTime = 0L;
            GameCanvas.path = null;
            // units is cleared here, so drawScene checks it for null before drawing units.
            units = null;
            ScreenSwitcher.reset();
        }
    }

    /**
     * Applies battle results to the player's army and returns the bounty for enemy losses; retreat
     * halves the survivors and counts every unit even without losses.
     */
    public static int resolveCombat(boolean retreat) {
        int reward = 0;
        byte[] losses = new byte[2 * units.length];
        byte[] kills = new byte[2 * units.length];
        int lossCount = 0;
        int killCount = 0;
        int[] order = new int[units.length];

        for (int k = 0; k < units.length; ++k) {
            order[k] = units[k].level;
        }

        // level is the army slot index (-1 for non-army units); sortByKeys orders units by it
        // before the walk from the end of the array.
        GameCanvas.sortByKeys(units, order);

        for (int k = units.length - 1; k >= 0; --k) {
            // Only units with reversed set are counted, and only when some were lost or the battle
            // was a retreat.
            if (units[k].reversed && (units[k].maxCount - units[k].count > 0 || retreat)) {
                if (units[k].friendly && units[k].level >= 0) {
                    int survivors;
                    // With flag 0, a fifth of the losses comes back: maxCount 20 and count 8 give
                    // 8 + 12/5 = 10 survivors. The slot is removed only when nobody survives and
                    // nothing is recovered.
                    if ((survivors = units[k].count > 0 ? (retreat ? units[k].count / 2 : units[k].count) : 0) <= 0
                            && (!GameState.hasFlag(0) || (units[k].maxCount - survivors) / 5 <= 0)) {
                        int slot = units[k].level;
                        GameState.removeItem(0, slot);

                        // Removing a slot moves later inventory slots down, so every unit with a
                        // higher level is decremented to keep matching its slot.
                        for (int m = 0; m < units.length; ++m) {
                            if (units[m].level > slot) {
                                --units[m].level;
                            }
                        }
                    } else {
                        survivors += GameState.hasFlag(0) ? (units[k].maxCount - survivors) / 5 : 0;
                        GameState.setSlotCount(0, units[k].level, survivors);
                    }

                    // Entries are (kind, amount) byte pairs. The amount is maxCount minus the
                    // survivors after recovery.
                    losses[lossCount * 2] = (byte) units[k].typeId;
                    losses[lossCount * 2 + 1] = (byte) (units[k].maxCount - survivors);
                    ++lossCount;
                } else {
                    kills[killCount * 2] = (byte) units[k].typeId;
                    kills[killCount * 2 + 1] = (byte) (units[k].maxCount - units[k].count);
                    ++killCount;
                    // The bounty grows by maxCount × cost × max step / 6: 12 units costing 10 with
                    // max step 3 give 60.
                    reward += units[k].maxCount * getUnitCost(units[k].typeId) * getUnitMaxStep(units[k].typeId) / 6;
                }
            }
        }

        byte[] mergedLosses = new byte[losses.length];
        byte[] mergedKills = new byte[kills.length];
        int lossKinds = 0;

        // merge entries of the same kind
        for (int k = 0; k < losses.length / 2 - 1; ++k) {
            // Amounts with the same kind are added to the earlier entry and the later entry's
            // amount is set to 0, so it is not copied again.
            for (int m = k + 1; m < losses.length / 2; ++m) {
                if (losses[k * 2] == losses[m * 2]) {
                    losses[k * 2 + 1] += losses[m * 2 + 1];
                    losses[m * 2 + 1] = 0;
                }
            }

            if (losses[k * 2 + 1] != 0) {
                mergedLosses[lossKinds * 2] = losses[k * 2];
                mergedLosses[lossKinds * 2 + 1] = losses[k * 2 + 1];
                ++lossKinds;
            }
        }

        int killKinds = 0;

        for (int k = 0; k < kills.length / 2 - 1; ++k) {
            for (int m = k + 1; m < kills.length / 2; ++m) {
                if (kills[k * 2] == kills[m * 2]) {
                    kills[k * 2 + 1] += kills[m * 2 + 1];
                    kills[m * 2 + 1] = 0;
                }
            }

            if (kills[k * 2 + 1] != 0) {
                mergedKills[killKinds * 2] = kills[k * 2];
                mergedKills[killKinds * 2 + 1] = kills[k * 2 + 1];
                ++killKinds;
            }
        }

        // When no kinds were merged, the unmerged arrays are kept, but the report below only reads
        // them when the count is positive.
        if (lossKinds > 0) {
            losses = GameCanvas.copyBytes(mergedLosses, lossKinds * 2);
        }

        if (killKinds > 0) {
            kills = GameCanvas.copyBytes(mergedKills, killKinds * 2);
        }

        // Report: text 513, then a line per lost kind with icon and amount, or text 71 when
        // nothing was lost, then text 514 and the kills, without a separator after the last kill.
        GameCanvas.textBuffer = GameCanvas.getText(513);
        if (lossKinds > 0) {
            GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, -1, (byte) -2);

            for (int k = 0; k < losses.length / 2; ++k) {
                GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, getUnitIcon(losses[k * 2]), (byte) -1);
                GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, 497, (byte) -1);
                GameCanvas.textBuffer = GameCanvas.insertBytes(GameCanvas.textBuffer, GameCanvas.encodeText("" + losses[k * 2 + 1]), GameCanvas.textBuffer.length, 1, 0);
                GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, -1, (byte) -2);
            }
        } else {
            GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, 71, (byte) -2);
        }

        if (killKinds > 0) {
            GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, 514, (byte) -2);

            for (int k = 0; k < kills.length / 2; ++k) {
                GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, getUnitIcon(kills[k * 2]), (byte) -1);
                GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, 497, (byte) -1);
                GameCanvas.textBuffer = GameCanvas.insertBytes(GameCanvas.textBuffer, GameCanvas.encodeText("" + kills[k * 2 + 1]), GameCanvas.textBuffer.length, 1, 0);
                if (k < kills.length / 2 - 1) {
                    GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, -1, (byte) -2);
                }
            }
        }

        return reward;
    }

    private static boolean moveCursor() {
        // Keys act only 500 ms after recordTime. The first press of a repeat resets that timer, so
        // a held key repeats every 500 ms.
        if (GameCanvas.pendingInput != 0 && System.currentTimeMillis() - GameCanvas.recordTime >= 500L) {
            if (GameCanvas.keyRepeatStart) {
                GameCanvas.recordTime = System.currentTimeMillis();
                GameCanvas.keyRepeatStart = false;
            }

            // Input codes 2 and 5 move the cursor in columns and codes 1 and 6 move it in rows,
            // all kept inside 0 to 6. It returns true only when the cursor actually moved.
            if (GameCanvas.pendingInput == 2 && GameCanvas.cursorX > 0) {
                --GameCanvas.cursorX;
            } else if (GameCanvas.pendingInput == 5 && GameCanvas.cursorX < 6) {
                ++GameCanvas.cursorX;
            } else if (GameCanvas.pendingInput == 1 && GameCanvas.cursorY > 0) {
                --GameCanvas.cursorY;
            } else {
                if (GameCanvas.pendingInput != 6 || GameCanvas.cursorY >= 6) {
                    return false;
                }

                ++GameCanvas.cursorY;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Puts the expected damage range or the stats of the unit under the cursor into the text buffer.
     */
    private static void describeUnit() {
        int index;
        if ((index = GameState.findSpriteAt(units, GameCanvas.cursorX, GameCanvas.cursorY)) != -1) {
            // Setting recordTime shows the text for the next 1500 ms in drawInfoText.
            GameCanvas.recordTime = System.currentTimeMillis();
            Unit target = units[index];
            Unit actor = units[activeUnit];
            if (target.friendly != actor.friendly) {
                int attackRange = actor.rank;
                int range = actor.range;
                int distance = getDistance(GameCanvas.cursorX, GameCanvas.cursorY);
                // Mode 0 is melee within range; a unit that can shoot uses mode 2 within its rank
                // and mode 3 beyond it. Out of reach, or over a friendly unit, the stats are shown
                // instead.
                int mode = range >= distance ? 0 : -1;

                if (attackRange > 1 && allAdjacentSameTeam(actor)) {
                    mode = attackRange >= distance ? 2 : 3;
                }

                if (mode != -1) {
                    // Shows the damage range as minimum (bound 0) and maximum (bound 1) joined by
                    // text 497.
                    GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.encodeText("" + computeDamage(actor, target, mode, 0)), 497, (byte) 0);
                    GameCanvas.textBuffer = GameCanvas.appendText(GameCanvas.textBuffer, GameCanvas.encodeText("" + computeDamage(actor, target, mode, 1)), (byte) 0);
                    return;
                }
            }

            GameCanvas.textBuffer = GameCanvas.appendText(GameCanvas.getText(81), GameCanvas.encodeText("" + target.hitPoints), (byte) 0);
            GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, 191, (byte) 0);
            GameCanvas.textBuffer = GameCanvas.appendText(GameCanvas.textBuffer, GameCanvas.encodeText("" + target.attackPower), (byte) 0);
            GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, 82, (byte) 0);
            GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, 81, (byte) 0);
            GameCanvas.textBuffer = GameCanvas.appendText(GameCanvas.textBuffer, GameCanvas.encodeText("" + target.shield), (byte) 0);
            GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, 191, (byte) 0);
            GameCanvas.textBuffer = GameCanvas.appendText(GameCanvas.textBuffer, GameCanvas.encodeText("" + target.attackBonus), (byte) 0);
            GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, 82, (byte) 0);
        }

    }

    private static byte[] collectAdjacentUnits(int col, int row) {
        byte[] found = new byte[20];
        int count = 0;
        // Neighbour offsets come from buildOffsets with the row, since neighbours in the shifted
        // rows depend on the row. Up to 20 unit indices are collected, and null means no
        // neighbours.
        byte[] offsets = GameCanvas.buildOffsets(row, 1);

        for (int k = 0; k < offsets.length / 2; ++k) {
            int index;
            if ((index = GameState.findSpriteAt(units, col + offsets[k * 2], row + offsets[k * 2 + 1])) != -1) {
                found[count++] = (byte) index;
            }
        }

        if (count > 0) {
            return GameCanvas.copyBytes(found, count);
        }
        return null;
    }

    /**
     * True when no neighbour belongs to the other side, including when there are no neighbours at
     * all. Ranged attacks, shot markers and auto-target scoring all require it.
     */
    private static boolean allAdjacentSameTeam(Unit unit) {
        byte[] neighbours;
        if ((neighbours = collectAdjacentUnits(unit.col, unit.row)) != null) {
            for (int k = 0; k < neighbours.length; ++k) {
                if (unit.friendly != units[neighbours[k]].friendly) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Shows the info text for a while after it was set.
     */
    private static final void drawInfoText(Graphics graphics, int[] clip) {
        if (GameCanvas.textBuffer != null) {
            // After 1500 ms the text is cleared, but only while nextScreen is -1, so a report
            // waiting for a screen change stays.
            if (System.currentTimeMillis() - GameCanvas.recordTime < 1500L) {
                GameCanvas.drawTextBuffer(graphics, GameCanvas.textBuffer, GameCanvas.fontData, 1, clip, 0);
                return;
            }
            if (GameCanvas.nextScreen == -1) {
                GameCanvas.textBuffer = null;
            }
        }
    }

    private static final void drawFloatingTexts(Graphics graphics, int[] clip) {
        if (GameCanvas.menuItems != null && GameCanvas.nextScreen == -1) {
            // Each floating number takes five shorts from index 1: x, y, remaining life, colour
            // and value.
            for (int k = 0; k < GameCanvas.menuItems.length / 5; ++k) {
                short x = GameCanvas.menuItems[1 + k * 5];
                short y = GameCanvas.menuItems[1 + k * 5 + 1];
                short life = GameCanvas.menuItems[1 + k * 5 + 2];
                short color = GameCanvas.menuItems[1 + k * 5 + 3];
                short value = GameCanvas.menuItems[1 + k * 5 + 4];
                // The number rises 2 pixels for each frame it has lived: starting at life 15, it
                // is 28 pixels up on its last frame.
                GameCanvas.drawText(graphics, GameCanvas.encodeText("" + value), x, y - 2 * (15 - life), 5, clip, color);
                if (life - 1 == 0) {
                    // An expired entry is removed and k steps back, so the entry that moved into
                    // its place is drawn in this same pass.
                    GameCanvas.menuItems = GameCanvas.insertShorts(GameCanvas.menuItems, new short[0], 1 + k * 5, 1, 5);
                    --k;
                } else {
                    --GameCanvas.menuItems[1 + k * 5 + 2];
                }
            }
        }
    }

    /**
     * Appends a floating number rather than a unit. It is centred on the tile with half a tile
     * width, starts at life 15 and creates the reserved icon element if menuItems is empty.
     */
    public static final void spawnUnit(int x, int y, int color, int value) {
        if (GameCanvas.menuItems == null) {
            GameCanvas.menuItems = new short[] {0};
        }

        GameCanvas.menuItems = GameCanvas.insertShorts(GameCanvas.menuItems, new short[] {(short) (x + tileWidth / 2), (short) y, 15, (short) color, (short) value}, GameCanvas.menuItems.length, 0, 1);
    }

    public static final void drawScene(Graphics graphics) {
        // Auto battles skip the board and draw the regular screen.
        if (autoBattle) {
            GameCanvas.renderScreen(graphics);
            GameCanvas.needRedraw = false;
            return;
        }
        GameCanvas.renderLayer(graphics, GameCanvas.viewRect);
        if (units != null) {
            for (int k = 0; k < units.length; ++k) {
                if (units[k].visible || units[k].state != 0) {
                    units[k].draw(graphics, GameCanvas.originX + tileWidth / 2, GameCanvas.originY + 2 * tileHeight / 3, GameCanvas.viewRect);
                }
            }

            // The cursor appears only on the player's side while the active unit stands still.
            if (!units[activeUnit].moving && units[activeUnit].friendly) {
                drawCursor(graphics);
            }
        }

        // Spell areas are drawn in states 2 and 3; the effect sprite only plays in state 3.
        if ((phase & 15) > 1) {
            drawTargetMarkers(graphics, phase >> 8, (phase & 15) != 2, GameCanvas.viewRect);
        }

        drawInfoText(graphics, GameCanvas.viewRect);
        drawFloatingTexts(graphics, GameCanvas.viewRect);
        // A pending full redraw paints the overlay over the whole clip and adds icon 528;
        // otherwise only the view rectangle is refreshed.
        if (GameCanvas.needRedraw) {
            GameCanvas.drawSprite(graphics, 41, 0, 0, false, GameCanvas.clipRect);
            GameCanvas.drawIcon(graphics, 528, -1, -1);
            GameCanvas.needRedraw = false;
        } else {
            GameCanvas.drawSprite(graphics, 41, 0, 0, false, GameCanvas.viewRect);
        }

        GameCanvas.drawLabel(graphics, phase == 0 ? -1 : 23, 22);
    }

    private static void drawCursor(Graphics graphics) {
        // Frame 1 of the tile icon marks the cursor tile, and the sprite 10 plus menuItems[0]
        // shows the current action hint in its centre.
        int x = tileX(GameCanvas.cursorX, GameCanvas.cursorY) + GameCanvas.originX;
        int y = tileY(GameCanvas.cursorY) + GameCanvas.originY;
        drawIcon(graphics, x, y, 1, GameCanvas.viewRect);
        GameCanvas.drawSprite(graphics, 10 + GameCanvas.menuItems[0], x + tileWidth / 2, y + tileHeight / 2, 3, GameCanvas.viewRect, false);
    }

    public static int tileX(int col, int row) {
        // Odd rows are shifted half a tile: column 2, row 3 gives 44 + 11 = 55.
        return 0 + col * tileWidth + (row % 2 != 0 ? tileWidth / 2 : 0);
    }

    public static int tileY(int row) {
        // Rows are 18 pixels apart although tiles are 24 high, so they overlap: row 3 starts at y
        // 72.
        return 0 + (row + 1) * (tileHeight / 2 + tileHeight / 4);
    }

    private static void drawIcon(Graphics graphics, int x, int y, int frame, int[] clip) {
        // Frames used: 0 for the grid, 1 for the cursor, 2 for a walkable tile, 3 for a shootable
        // or targeted tile.
        GameCanvas.drawSprite(graphics, 25 + frame, x, y, 0, clip, false);
    }

    public static final void afterMove() {
        // In spell targeting, groups 0 and 1 need a unit under the cursor, on the caster's side
        // for group 0 and on the other side for group 1. Other groups accept any tile.
        if ((phase & 15) == 2) {
            int group = GameState.getEnemyGroup(phase >> 8);
            int target;
            if ((target = GameState.findSpriteAt(units, GameCanvas.cursorX, GameCanvas.cursorY)) == -1 && group < 2) {
                return;
            }

            if (group == 0 && units[target].friendly != units[activeUnit].friendly) {
                return;
            }

            if (group == 1 && units[target].friendly == units[activeUnit].friendly) {
                return;
            }

            // Setting bit 0 turns state 2 into state 3, which playTurn resolves after the
            // animation.
            phase |= 1;
            phaseTick = GameCanvas.tickCount;
            actionDone = true;
            return;
        }
        // Outside targeting, a player unit acts when its action is not yet committed and the
        // cursor icon is not 1.
        if (!actionDone && GameCanvas.menuItems[0] != 1 && units[activeUnit].friendly) {
            actionDone = moveOrAttack(GameCanvas.cursorX, GameCanvas.cursorY);
        }
    }

    public static final void resolveAttack(Unit attacker, Unit defender, int mode) {
        int minDamage = computeDamage(attacker, defender, mode, 0);
        // Damage is the minimum plus randomInt of the gap: min 10 and max 16 give 10 plus
        // randomInt(6).
        int damage = minDamage + GameCanvas.randomInt(computeDamage(attacker, defender, mode, 1) - minDamage);
        defender.addAmmo(-damage);
        if (!autoBattle) {
            spawnUnit(defender.pixelX, defender.pixelY, defender.friendly ? 1 : 0, -damage);
        }

        // Only modes 0 and 1 play the attacker's attack animation; ranged hits animate only the
        // defender.
        if (mode < 2) {
            attacker.setAction(2, GameCanvas.tickCount);
        }

        defender.setAction(3, GameCanvas.tickCount);
        int effect;
        // Any hit ends the defender's status-1 effect.
        if ((effect = defender.indexOfStatus(1)) != -1) {
            defender.removeModifier(effect);
        }

        // Skills 4 or 23 may stun, decided by randomInt(1), unless the defender has skill 10.
        // Skill 6 may blind and skill 5 may weaken, each decided by randomInt(2).
        int stun = !attacker.hasSkill(4) && !attacker.hasSkill(23) || GameCanvas.randomInt(1) != 1 || defender.hasSkill(10) ? 0 : 1;
        boolean blind = attacker.hasSkill(6) && GameCanvas.randomInt(2) == 1;
        boolean weaken = false;
        if (attacker.hasSkill(5)) {
            weaken = GameCanvas.randomInt(2) == 1;
        }

        if (weaken) {
            defender.addStatus(2, 2);
        }

        if (stun != 0 || blind) {
            if (stun != 0) {
                defender.addStatus(0, 1);
            }

            if (blind) {
                defender.addStatus(1, 2);
            }
        } else if (mode == 0 && defender.visible && defender.active && defender.indexOfStatus(0) == -1) {
            defender.target = attacker;
            defender.active = false;
        }

        // A defender without a target ends the turn: playTurn then picks the next unit.
        if (defender.target == null) {
            needSelect = true;
        }

        // Each unit turns to face the other; equal x leaves both as they were.
        if (attacker.pixelX > defender.pixelX) {
            attacker.mirrored = true;
            defender.mirrored = false;
        } else if (attacker.pixelX < defender.pixelX) {
            attacker.mirrored = false;
            defender.mirrored = true;
        }

    }

    private static int computeDamage(Unit attacker, Unit defender, int mode, int bound) {
        int count = attacker.count;
        // bound 0 takes sightRange as the per-unit damage and bound 1 takes moveRange; either is
        // multiplied by the unit count.
        int damage = (bound == 0 ? attacker.sightRange : attacker.moveRange) * count;
        int attack = mode > 1 ? attacker.shield : attacker.hitPoints;
        // Status 2 halves attack and defence, rounding in favour of the unit: 7 becomes 4.
        if (attacker.indexOfStatus(2) != -1) {
            attack -= attack / 2;
        }

        int defense = mode > 1 ? defender.attackBonus : defender.attackPower;
        if (defender.indexOfStatus(2) != -1) {
            defense -= defense / 2;
        }

        // The factor grows by 5% per point of difference and is capped at 300. Attack 12 against
        // defence 8 gives 120, so 50 becomes 60. Reversed, 50 × 100 / 120 gives 41.
        int factor = GameCanvas.min(300, GameCanvas.max(10, 100 + GameCanvas.abs(attack - defense) * 5));
        if (attack > defense) {
            damage = damage * factor / 100;
        } else {
            damage = damage * 100 / factor;
        }

        // Modes 1 and 3 halve the damage but keep at least 1.
        if (mode == 1 || mode == 3) {
            damage = GameCanvas.max(1, damage / 2);
        }

        // costValue selects the damage type that the defender's skills halve, raise by half, or
        // cancel.
        switch (attacker.costValue) {
            case 0:
                if (defender.hasSkill(19)) {
                    damage = GameCanvas.max(1, damage / 2);
                }
                break;
            case 1:
                if (defender.hasSkill(16)) {
                    damage += damage / 2;
                }

                if (defender.hasSkill(8)) {
                    damage = GameCanvas.max(1, damage / 2);
                }
                break;
            case 2:
                if (defender.hasSkill(12)) {
                    damage = 0;
                }
                break;
            case 3:
                if (defender.hasSkill(13)) {
                    damage += damage / 2;
                }
                break;
            case 4:
                if (defender.hasSkill(11)) {
                    damage = 0;
                }
                break;
            default:
                break;
        }

        // Player units get 20% more damage with flag 6 in modes 0 and 1, and with flag 7 in modes
        // 2 and 3.
        if (attacker.friendly) {
            if (mode < 2 && GameState.hasFlag(6)) {
                damage += damage / 5;
            }
            if (mode >= 2 && GameState.hasFlag(7)) {
                damage += damage / 5;
            }
        }

        if (defender.indexOfStatus(7) != -1 && mode >= 2) {
            damage = 0;
        }

        int shield;
        if ((shield = defender.indexOfStatus(11)) != -1 && mode >= 2) {
            // Each point of the status-11 modifier blocks 5% of ranged damage: a value of 4 takes
            // 50 down to 40.
            damage -= damage * (defender.getModifierValue(shield) * 5) / 100;
        }

        return damage;
    }

    private static void selectNextUnit() {
        // Picks among ready, visible units that are not stunned (status 0) or under status 1 the
        // one with the highest frameIndex, choosing at random among ties. The current unit is left
        // out.
        int best = -100;
        int[] candidates = new int[0];

        for (int k = 0; k < units.length; ++k) {
            if (units[k].ready && units[k].visible && k != activeUnit && units[k].indexOfStatus(0) == -1 && units[k].indexOfStatus(1) == -1) {
                if (units[k].frameIndex > best) {
                    candidates = new int[] {k};
                    best = units[k].frameIndex;
                } else if (units[k].frameIndex == best) {
                    candidates = GameCanvas.resizeArray(candidates, candidates.length + 1);
                    candidates[candidates.length - 1] = k;
                }
            }
        }

        // No candidate means every unit has acted: effects tick, all units become ready again and
        // the search restarts with no current unit.
        if (best == -100) {
            // everyone has acted: start a new round
            for (int k = 0; k < units.length; ++k) {
                units[k].applyEffects();
                units[k].ready = true;
                units[k].active = true;
                units[k].selected = false;
            }

            activeUnit = -1;
            selectNextUnit();
            // The round starts in phase 1 when there is a damage bonus or any category-2 item, and
            // in phase 0 otherwise.
            phase = GameState.getDamageBonus() == 0 && GameState.getStat(2) <= 0 ? 0 : 1;
            return;
        }
        // The unit that just acted is marked as done for this round.
        if (activeUnit != -1) {
            units[activeUnit].selected = false;
            units[activeUnit].ready = false;
        }

        activeUnit = candidates[GameCanvas.randomInt(candidates.length - 1)];
        units[activeUnit].selected = true;
        units[activeUnit].moving = false;
        // Clears the used-this-turn bit but keeps the special-attack counter.
        units[activeUnit].tick = units[activeUnit].tick & 3;
        // Redraws the board so the reach map and cursor match the new unit before input is allowed
        // again.
        drawBoard();
        actionDone = false;
        selectTime = System.currentTimeMillis();
        GameCanvas.setInputDelay(500);
    }

    /**
     * Places obstacles, the player's army and a random enemy army for a new battle.
     */
    private static void setupBattle(int kindIndex) {
        int zoneCount;
        // One or more obstacle zones, each with a random position and one of two sprite variants.
        spawnZones = new byte[(zoneCount = 1 + GameCanvas.randomInt(2)) * 3];

        for (int k = 0; k < zoneCount; ++k) {
            spawnZones[k * 3] = (byte) (1 + GameCanvas.randomInt(4));
            spawnZones[k * 3 + 1] = (byte) (1 + GameCanvas.randomInt(4));
            spawnZones[k * 3 + 2] = (byte) (GameCanvas.randomBit(GameCanvas.randomKey()) == 1 ? 0 : 1);
        }

        // Enemy kinds are drawn from every kind in the same group as the hero type; the buffer
        // holds 20 kinds.
        byte group = unitKinds[kindIndex];
        byte[] pool = new byte[20];
        int poolSize = 0;

        for (byte k = 0; k < unitKinds.length; k++) {
            if (unitKinds[k] == group) {
                pool[poolSize++] = k;
            }
        }

        byte[] kinds = GameCanvas.copyBytes(pool, poolSize);
        int armyCount = GameState.getStat(0);
        int armyStrength = 0;

        // Player strength is the sum of count × cost over all army slots.
        for (int k = 0; k < armyCount; ++k) {
            armyStrength += GameState.getSlotCount(0, k) * getUnitCost(GameState.getSlotItemId(0, k));
        }

        int enemyCount = 3 + GameCanvas.randomInt(3);
        int cap = GameState.getCarryCapacity() * 6;
        // Enemy strength is two thirds of the player's, plus a fifth of it for each saveVersion
        // above 1, plus random terms based on the carry headroom. It never drops below the carry
        // capacity.
        int enemyStrength = GameCanvas.max(GameState.getCarryCapacity(), (GameState.saveVersion - 1) * (armyStrength / 5) + armyStrength * 2 / 3 + GameCanvas.randomInt(cap - armyStrength) / 2 - GameCanvas.randomInt(cap - armyStrength) / 4);
        int[] enemySizes = new int[enemyCount];
        int[] enemyKinds;
        (enemyKinds = new int[enemyCount])[0] = kindIndex;
        // The first enemy is always the hero's kind; sameKind counts how many draws repeat it.
        int sameKind = 1;

        for (int k = 1; k < enemyKinds.length; ++k) {
            enemyKinds[k] = kinds[GameCanvas.randomInt(kinds.length - 1)];
            if (enemyKinds[k] == kindIndex) {
                ++sameKind;
            }
        }

        for (int k = 0; k < enemySizes.length; ++k) {
            int perUnit = getUnitCost(enemyKinds[k]);
            // Half the strength is shared among the hero-kind stacks and the other half among the
            // rest, then rounded up to whole units. Strength 600, two hero-kind stacks and cost 20
            // give (150+19)/20 = 8.
            enemySizes[k] = (enemyStrength / 2 / (enemyKinds[k] == kindIndex ? sameKind : enemySizes.length - sameKind) + perUnit - 1) / perUnit;
        }

        units = new Unit[armyCount + enemyKinds.length];
        int topPriority = 0;
        int first = 0;

        for (int k = 0; k < armyCount; ++k) {
            // Player stacks stand in column 0 from row 1 and remember their army slot as level;
            // enemies stand in column 6 with level -1.
            units[k] = new Unit(GameState.getSlotItemId(0, k), GameState.getSlotCount(0, k), 0, 0, 1 + k, new int[]{GameState.getMaxHp(), GameState.getMaxMp(), GameState.getMaxHp(), GameState.getMaxMp(), 0, 0}, true, k);
            if (topPriority < units[k].frameIndex) {
                first = k;
                topPriority = units[k].frameIndex;
            }
        }

        int slot = armyCount;

        for (int k = 0; k < enemySizes.length; ++k) {
            // Enemy stats are half the player maxima plus a random part of the other half.
            units[slot] = new Unit(enemyKinds[k], enemySizes[k], 1, 6, 1 + slot - armyCount, new int[]{GameState.getMaxHp() / 2 + GameCanvas.randomInt(GameState.getMaxHp() / 2), GameState.getMaxMp() / 2 + GameCanvas.randomInt(GameState.getMaxMp() / 2), GameState.getMaxHp() / 2 + GameCanvas.randomInt(GameState.getMaxHp() / 2), GameState.getMaxMp() / 2 + GameCanvas.randomInt(GameState.getMaxMp() / 2), 0, 0}, true, -1);
            if (topPriority < units[slot].frameIndex) {
                first = slot;
                topPriority = units[slot].frameIndex;
            }

            ++slot;
        }

        // The unit with the highest frameIndex acts first, and ties go to the earlier unit.
        units[first].selected = true;
        activeUnit = first;
        phase = GameState.getDamageBonus() == 0 && GameState.getStat(2) <= 0 ? 0 : 1;
    }

    public static final void drawBoard() {
        // Redraws the map layer, then obstacles and reach markers into mapGraphics for the active
        // unit.
        GameCanvas.refreshView(false);

        for (int k = 0; k < spawnZones.length / 3; ++k) {
            int x = tileX(spawnZones[k * 3], spawnZones[k * 3 + 1]) + tileWidth / 2;
            int y = tileY(spawnZones[k * 3 + 1]) + tileHeight;
            GameCanvas.drawSprite(GameCanvas.mapGraphics, 167 + spawnZones[k * 3 + 2], x, y, 33, GameCanvas.screenRect, false);
        }

        reachMap = buildReachMap();
        GameCanvas.cursorX = units[activeUnit].col;
        GameCanvas.cursorY = units[activeUnit].row;
        // fillReach floods the map from the active unit's tile, which is also where the cursor is
        // placed.
        GameCanvas.fillReach(reachMap, 7, -1, -1, GameCanvas.cursorX, GameCanvas.cursorY, 0, 1);
        if (units[activeUnit].friendly) {
            boolean canShoot = allAdjacentSameTeam(units[activeUnit]);

            for (int row = 0; row < 7; ++row) {
                for (int col = 0; col < 7; ++col) {
                    int steps;
                    // Marker 2 for tiles within walking range, 3 for tiles within rank when the
                    // unit can shoot, none for its own tile or anything farther.
                    int marker = (steps = GameCanvas.abs(reachMap[col + row * 7]) - 1) > 0 && steps <= units[activeUnit].range ? 2 : (steps > 0 && steps <= units[activeUnit].rank && canShoot ? 3 : -1);
                    if (drawGrid) {
                        drawIcon(GameCanvas.mapGraphics, tileX(col, row), tileY(row), 0, GameCanvas.clipRect);
                    }

                    if (marker != -1) {
                        drawIcon(GameCanvas.mapGraphics, tileX(col, row) + 1, tileY(row) + 2, marker, GameCanvas.clipRect);
                    }
                }
            }
        }

    }

    public static byte[] buildReachMap() {
        // Row-major 7 by 7 map: index 10 is column 3, row 1.
        byte[] map = new byte[49];

        for (int k = 0; k < map.length; ++k) {
            map[k] = (byte) tileReachValue(k % 7, k / 7);
        }

        return map;
    }

    private static int tileReachValue(int x, int y) {
        int i;

        // Obstacles and visible units of the active side score 0, visible enemies -100 and free
        // tiles 100. Hidden units do not block.
        for (i = 0; i < spawnZones.length / 3; ++i) {
            if (spawnZones[i * 3] == x && spawnZones[i * 3 + 1] == y) {
                return 0;
            }
        }

        for (i = 0; i < units.length; ++i) {
            if (units[i].visible && units[i].col == x && units[i].row == y) {
                if (units[i].friendly == units[activeUnit].friendly) {
                    return 0;
                }

                return -100;
            }
        }

        return 100;
    }

    public static int getDistance(int col, int row) {
        // Takes |value| − 1 from the filled map, so the sign that marks enemy tiles does not count
        // and a value of 0 gives -1.
        return GameCanvas.abs(reachMap[col + row * 7]) - 1;
    }

    public static final short[] prepareTileInfo(int kind, int count, int[] bonus, int area) {
        return prepareUnitPanel(kind, count, bonus, area, null);
    }

    /**
     * Builds the unit info panel and its text. A null bonus counts as no bonus, and extraSkills,
     * when given, replaces the kind's own skill list.
     */
    public static final short[] prepareUnitPanel(int kind, int count, int[] bonus, int area, byte[] extraSkills) {
        if (bonus == null) {
            bonus = new int[4];
        }

        int attr = getUnitAttr(kind, 0);
        short[] sprite = getUnitSpriteInfo(kind);
        // Each stat short packs the base value in bits 0-6 and the boosted value from bit 7: base
        // 5 with bonus 3 gives 5 | 8<<7 = 1029. Entries of -1 are blank lines.
        short[] panel = new short[] {(short) (attr | 8192), (short) getUnitIcon(kind), (short) count, -1, (short) (sprite[0] | sprite[0] + bonus[0] << 7), (short) (sprite[1] | sprite[1] + bonus[1] << 7), -1, -1, (short) (sprite[2] | sprite[2] + (sprite[2] > 0 ? bonus[2] : 0) << 7), (short) (sprite[3] | sprite[3] + bonus[3] << 7), (short) getUnitSize(kind), -1, -1, sprite[4], sprite[5], (short) getUnitRange(kind), -1, (short) getUnitCost(kind), (short) getUnitMaxStep(kind), (short) getUnitLevel(kind), getUnitPriority(kind), (short) GameCanvas.lastScreen};
        GameCanvas.textBuffer = GameCanvas.getText(531);
        byte[] skills;
        // Each skill id adds text 22+id after heading 532.
        if ((skills = extraSkills != null ? extraSkills : getUnitSkillIds(kind)) != null) {
            GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, 532, (byte) -2);

            for (int k = 0; k < skills.length; ++k) {
                int textId = 22 + skills[k];
                GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, textId, (byte) -2);
            }
        }

        // textIndex wraps the description for the area; textSizes then wraps the icon appended
        // after it into a 2-wide item.
        GameCanvas.textIndex = GameCanvas.wrapText(GameCanvas.textBuffer, GameCanvas.getItemWidth(GameCanvas.fontData, area));
        GameCanvas.textSizes = new short[] {(short) GameCanvas.textBuffer.length};
        GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, getUnitIcon(kind), (byte) -1);
        GameCanvas.textSizes = GameCanvas.wrapRange(GameCanvas.textBuffer, GameCanvas.textSizes[0], GameCanvas.textBuffer.length, GameCanvas.getItemWidth(GameCanvas.fontData, 2));
        return panel;
    }

    public static final void drawUnitItems(Graphics graphics, short[] panel, int area, int anchor) {
        int[] rect;
        int x = (rect = GameCanvas.getItemRect(GameCanvas.fontData, area))[2];
        int y = rect[1];
        // Lines that fit the area, at one line spacing each; the panel rows scroll together with
        // the text.
        int lines = (rect[3] - y) / GameCanvas.lineSpacing();
        GameCanvas.scrollOffset = GameCanvas.drawScrollText(graphics, GameCanvas.textBuffer, GameCanvas.textIndex, GameCanvas.scrollOffset, rect, 0, anchor, 0);
        // Line n shows panel entry 3+n+scroll; the last entry, the screen number, is never drawn.
        if (GameCanvas.scrollOffset < panel.length - 3) {
            for (int line = 0; line < lines; ++line) {
                if (3 + line + GameCanvas.scrollOffset < panel.length - 1) {
                    short value = panel[3 + line + GameCanvas.scrollOffset];
                    // Entry 15 holds the range and is drawn as icon 585+value; any other entry is
                    // split back into base and boosted value for its sprite.
                    if (3 + line + GameCanvas.scrollOffset == 15) {
                        GameCanvas.drawIconAt(graphics, value + 585, x, y + line * GameCanvas.lineSpacing(), 2, rect, 1);
                    } else if (value >= 0) {
                        GameCanvas.drawSpriteIcon(graphics, GameCanvas.spriteFrame(value & 127, value >> 7), x, y + line * GameCanvas.lineSpacing(), 2, rect, 1);
                    }
                }
            }
        }
    }

    /**
     * Highlights the tiles hit by a spell and draws its animation on them.
     */
    private static void drawTargetMarkers(Graphics graphics, int spell, boolean showEffect, int[] clip) {
        // The animation frame cycles from 0 to 3, one step every 5 ticks after phaseTick.
        if (GameCanvas.path != null && GameCanvas.path.length >= 1) {
            int group = GameState.getEnemyGroup(spell);
            short icon = GameState.getEnemyHp(spell);
            int frame = (GameCanvas.tickCount - phaseTick) / 5 % 4;

            for (int k = 0; k < GameCanvas.path.length / 2; ++k) {
                byte col = GameCanvas.path[k * 2];
                byte row = GameCanvas.path[k * 2 + 1];
                // The outline is drawn only when the area covers more than one tile.
                if (GameCanvas.path.length / 2 > 1) {
                    drawIcon(graphics, tileX(col, row) + GameCanvas.originX, tileY(row) + GameCanvas.originY, 3, GameCanvas.viewRect);
                }

                // Effect sprites: on every tile for groups below 5, only on occupied tiles for
                // group 5, and only on the last tile, the centre, for group 6.
                if (showEffect && (group < 5 || group == 5 && GameState.findSpriteAt(units, col, row) != -1 || group == 6 && k == GameCanvas.path.length / 2 - 1)) {
                    GameCanvas.drawSprite(graphics, icon + frame, tileX(col, row) + GameCanvas.originX + tileWidth / 2, tileY(row) + GameCanvas.originY + tileHeight, false, clip);
                }
            }

            // Groups above 6 play one effect at a fixed screen position.
            if (showEffect && group > 6) {
                GameCanvas.drawSprite(graphics, icon + frame, 88, 102, false, clip);
            }
        }
    }

    private static byte[] findTargets(int spell) {
        int col = GameCanvas.cursorX;
        int row = GameCanvas.cursorY;
        int group = GameState.getEnemyGroup(spell);
        int target;
        // Groups 0 and 1 target the single unit under the cursor when it is on the right side; if
        // it is not, they get an empty list.
        if ((target = GameState.findSpriteAt(units, col, row)) != -1) {
            if (group == 0 && units[target].friendly == units[activeUnit].friendly) {
                return new byte[]{(byte) col, (byte) row};
            }

            if (group == 1 && units[target].friendly != units[activeUnit].friendly) {
                return new byte[]{(byte) col, (byte) row};
            }
        }

        byte[] tiles = new byte[100];
        int count = 0;
        if (group != 5 && group != 6) {
            if (group > 1) {
                for (int k = 0; k < units.length; ++k) {
                    // Groups 2 and 7 cover all visible units on the caster's side, group 3 all
                    // visible units on the other side, and groups 4 and 8 every visible unit.
                    if (units[k].visible && ((group == 2 || group == 7) && units[k].friendly == units[activeUnit].friendly || group == 3 && units[k].friendly != units[activeUnit].friendly || group == 4 || group == 8)) {
                        tiles[count * 2] = (byte) units[k].col;
                        tiles[count * 2 + 1] = (byte) units[k].row;
                        ++count;
                    }
                }

                return GameCanvas.copyBytes(tiles, count * 2);
            }
            return new byte[0];
        }
        // Groups 5 and 6 cover the in-bounds neighbours of the cursor and then the cursor tile
        // itself, last, which drawTargetMarkers relies on for group 6.
        byte[] offsets = GameCanvas.buildOffsets(GameCanvas.cursorY, 1);

        for (int k = 0; k < offsets.length / 2; ++k) {
            int x = col + offsets[k * 2];
            int y = row + offsets[k * 2 + 1];
            if (GameCanvas.inBounds(x, y, 7, 7)) {
                tiles[count * 2] = (byte) x;
                tiles[count * 2 + 1] = (byte) y;
                ++count;
            }
        }

        tiles[count * 2] = (byte) col;
        tiles[count * 2 + 1] = (byte) row;
        return GameCanvas.copyBytes(tiles, count * 2 + 2);
    }

    public static short[] prepareUnitPanelSimple(int kind, int record, int area) {
        // Lists a text line, 567 plus its index, for every non-zero merged slot, then the record's
        // skill, and text 575 for kind 26. The stats are returned for drawUnitPanelText.
        short[] header = GameState.mergeRecordSlots(kind, record);
        GameCanvas.textBuffer = new byte[0];

        for (int k = 0; k < header.length; ++k) {
            if (header[k] != 0) {
                GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, 567 + k, (byte) -2);
            }
        }

        int recordKind;
        if ((recordKind = GameState.getRecordKind(record)) != -1) {
            GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, 532, (byte) -2);
            GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, 22 + recordKind, (byte) -2);
        }

        if (kind == 26) {
            GameCanvas.textBuffer = GameCanvas.appendTag(GameCanvas.textBuffer, 575, (byte) -2);
        }

        GameCanvas.textIndex = GameCanvas.wrapText(GameCanvas.textBuffer, GameCanvas.getItemWidth(GameCanvas.fontData, area));
        return header;
    }

    public static void drawUnitPanelText(Graphics graphics, short[] stats, int area, int anchor) {
        GameCanvas.scrollOffset = GameCanvas.drawScrollText(graphics, GameCanvas.textBuffer, GameCanvas.textIndex, GameCanvas.scrollOffset, GameCanvas.getItemRect(GameCanvas.fontData, area), 0, anchor, 0);
        int x = GameCanvas.getItemX(GameCanvas.fontData, area) + GameCanvas.getItemWidth(GameCanvas.fontData, area);
        short top = GameCanvas.fontData[area * 4 + 1];
        int line = 1;

        // Only non-zero stats get a line, numbered from 1 against the scroll offset. Positive
        // values get text 496 in front.
        for (int k = 0; k < stats.length; ++k) {
            short value;
            if ((value = stats[k]) != 0 && line >= GameCanvas.scrollOffset) {
                byte[] label = GameCanvas.appendText(value > 0 ? GameCanvas.getText(496) : new byte[0], GameCanvas.encodeText("" + value), (byte) -1);
                // Entries 2 and 3 also get text 498 after the number.
                if ((k & 254) == 2) {
                    label = GameCanvas.appendTag(label, 498, (byte) -1);
                }

                GameCanvas.drawText(graphics, label, x, top + (line - GameCanvas.scrollOffset) * GameCanvas.lineSpacing(), 2, GameCanvas.getItemRect(GameCanvas.fontData, area), 1);
                ++line;
            }
        }

    }
}
