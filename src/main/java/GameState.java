/*
 * Keeps the game's global state in static fields and reads, changes, draws and saves it.
 * loadSaveFile reads the record, enemy and item tables from defData.sav. newGame, or loadGame from
 * the "GRS" record store, fills the player's stats, equipment, quest table and battle flags.
 * initWorld builds mobs from the quest entries whose world matches quest 0's world. After that,
 * updateWorld and render run the map view every frame: they pick the acting mob, move the cursor,
 * plan paths, grant pending items and level the hero up. The getters index these flat arrays
 * directly, so each loader must have run before its getters are used.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameState {

    /**
     * Copied from quest 0's world field by initWorld. render passes 20 to drawLabel while it is
     * below 16, and -1 otherwise.
     */
    public static byte worldId = -1;
    /**
     * Index into mobs of the mob that currently acts. render, updateWorld and renderEntities read
     * mobs[selectedIndex] without a check, so it must stay valid while mobs is non-empty.
     */
    public static int selectedIndex = -1;
    /**
     * Holds one Actor for each quest entry whose world equals worldId. loadMobsForWorld rebuilds
     * it and removeMob shrinks it.
     */
    public static Actor[] mobs = null;
    /**
     * renderEntities draws these together with mobs, so this must be non-null before render runs.
     */
    public static Combatant[] npcs = null;
    /**
     * A pending redraw rectangle set by setHudCoords. render passes it to invalidateRegion once
     * and then empties it.
     */
    public static int[] hudCoords = new int[0];
    // QUEST
    public static short[] quests;
    /**
     * A one-shot path target. focusEntity uses it for a friendly mob and then resets both
     * coordinates to -1.
     */
    public static int targetX = -1;
    public static int targetY = -1;
    /**
     * Value of a mob's index field. Any value other than -1 asks selectNearestEntity to move the
     * turn on from that mob; -1 means no move is pending.
     */
    public static int followId = -1;

    public static boolean dataLoaded = false;
    public static int saveVersion = 1;
    /**
     * Feeds updateAnimation(2 << scale + 1). Because + binds tighter than <<, scale 1 gives 2 << 2
     * = 8.
     */
    public static int scale = 1;
    // PLAYER DATA
    public static int selectedSlot = -1;
    /**
     * Layout: 0-3 hold the pair counts of slot lists 0-3, 4 speed, 5 hp, 6 mp, 7 damage, 8 stat
     * points, 9 class id and 10 level. From 11 come (record id, count) pairs, list after list.
     */
    private static short[] stats = null;
    /**
     * Six entries, where -1 is empty. Each entry packs two record indices, one in the low byte and
     * one in the high byte, and their slot values are summed.
     */
    public static short[] equipment = null;
    public static int gold = 0;
    public static int experience = 0;
    /**
     * A bit set written by unlockFlag and tested by hasFlag.
     */
    public static int flags = 0;
    // MAP DATA
    public static byte[] tileWalls;

    /**
     * Start of each record in recordData. A record is 8 header bytes, then one byte for each set
     * bit of header byte 7, then two trailing bytes.
     */
    public static int[] recordOffsets;
    public static byte[] recordData;
    /**
     * The first byte of the record section. getUnlockedCount subtracts it from the number of
     * records.
     */
    public static byte recordCount;
    // ENEMY STATS
    private static short[] enemies;
    // ITEM STATS
    private static short[] itemData;
    /**
     * Twenty shorts after newGame. It is saved and loaded as a whole.
     */
    public static short[] inventory;
    /**
     * -1 means nothing pending. When bits 14-15 equal 1, the low byte is an enemy id that goes to
     * slot list 2; any other value is a packed record pair that goes to slot list 1.
     */
    public static short pendingItem = -1;

    // Each quest entry takes six shorts: the first three are stored as bytes, the rest as shorts.
    private static void loadQuests() {
        try {
            DataInputStream dataInputStream = GameCanvas.openResource("quest");
            // The leading count byte gives the number of entries, so the array has count * 6
            // shorts. Any exception while reading is swallowed, which leaves quests partly read.
            quests = new short[dataInputStream.readByte() * 6];
            for (int i = 0; i < quests.length; i++) {
                // readByte sign-extends, so the three byte-sized fields can come out negative, for
                // example a negative world.
                quests[i] = (short) (i % 6 < 3 ? dataInputStream.readByte() : dataInputStream.readShort());
            }
            dataInputStream.close();
        } catch (Exception ex) {
            return;
        }
    }

    public static int getQuestCount() {
        return quests.length / 6;
    }

    /**
     * Each argument has a value meaning "leave unchanged": col or row of 0 or below, and world or
     * step of -1. An index outside the table is ignored. World -125 negates the stored world and
     * uses 100 when it is 0. World 3 becomes -3, and a second call turns -3 back into 3.
     */
    public static void updateQuest(int questIndex, int col, int row, int world, int step) {
        if (questIndex >= 0 && questIndex < getQuestCount()) {
            if (col > 0) {
                quests[questIndex * 6] = (short) col;
            }
            if (row > 0) {
                quests[questIndex * 6 + 1] = (short) row;
            }
            if (world != -1) {
                if (world == -125) {
                    short current = quests[questIndex * 6 + 2] == 0 ? 100 : quests[questIndex * 6 + 2];
                    quests[questIndex * 6 + 2] = (short) -current;
                } else {
                    quests[questIndex * 6 + 2] = (short) world;
                }
            }
            if (step != -1) {
                quests[questIndex * 6 + 5] = (short) step;
            }
        }
    }

    public static final int getQuestCol(int questIndex) {
        return quests[questIndex * 6];
    }

    public static final int getQuestRow(int questIndex) {
        return quests[questIndex * 6 + 1];
    }

    public static final int getQuestWorld(int questIndex) {
        return quests[questIndex * 6 + 2];
    }

    public static final int getQuestStep(int questIndex) {
        return quests[questIndex * 6 + 5];
    }

    /**
     * The low nibble of field 3. Field 3 of 0x25 gives type 5.
     */
    public static final int getQuestType(int questIndex) {
        return quests[questIndex * 6 + 3] & 15;
    }

    /**
     * An arithmetic shift of field 3, so 0x25 gives rank 2 and a negative field gives a negative
     * rank.
     */
    public static final int getQuestRank(int questIndex) {
        return quests[questIndex * 6 + 3] >> 4;
    }

    public static final int getQuestGold(int questIndex) {
        return quests[questIndex * 6 + 4];
    }

    private static void loadRecords(DataInputStream stream) {
        try {
            // The record count byte is stored as recordCount. The next signed byte is the number
            // of records; if it is negative the array allocation throws, and the catch below
            // swallows it.
            recordCount = stream.readByte();
            byte length = stream.readByte();
            recordData = new byte[0];
            recordOffsets = new int[length];
            int offset = 0;
            for (int i = 0; i < length; i++) {
                recordOffsets[i] = offset;
                // Grows recordData by the 8 header bytes before they are copied in at this
                // record's offset.
                recordData = GameCanvas.copyBytes(recordData, recordData.length + 8);
                for (int j = 0; j < 8; j++) {
                    recordData[recordOffsets[i] + j] = stream.readByte();
                }
                offset += 8;
                // byte 7 of the header tells which optional slot bytes follow
                for (int j = 0; j < 8; j++) {
                    if (((recordData[recordOffsets[i] + 7] >> j) & 1) == 1) {
                        offset++;
                        // Each optional byte goes on the end of recordData, and offset moves with
                        // it. A byte 7 of 0x05 adds two bytes, so this record takes 8 + 2 + 2 = 12
                        // bytes.
                        recordData = GameCanvas.insertBytes(recordData, new byte[]{stream.readByte()}, recordData.length, 0, 1);
                    }
                }
                // The two trailing bytes appear to be the bonus mask that rollRecordBonus reads.
                recordData = GameCanvas.insertBytes(recordData, new byte[]{stream.readByte(), stream.readByte()}, recordData.length, 0, 1);
                offset += 2;
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Returns eight shorts. Slot b holds the next optional byte (signed) when bit b of header byte
     * 7 is set, and 0 otherwise. With flags 0x05, slot 0 is byte +8 and slot 2 is byte +9. A
     * record index outside the table gives all zeros.
     */
    private static short[] decodeRecordSlots(int recordIndex) {
        recordIndex &= 0xff;
        short[] slots = new short[8];
        if (recordIndex >= 0 && recordIndex < recordOffsets.length) {
            int flags = recordData[recordOffsets[recordIndex] + 7];
            int entry = 0;
            for (int bit = 0; bit < 8; bit++) {
                if (((flags >> bit) & 1) == 1) {
                    entry++;
                    slots[bit] = (short) recordData[recordOffsets[recordIndex] + 7 + entry];
                }
            }
        }
        return slots;
    }

    public static final int getRecordHeader(int recordIndex) {
        recordIndex &= 255;
        // Bytes 2-3 read big-endian. The high byte is sign-extended, so the result can be
        // negative.
        return (recordData[recordOffsets[recordIndex] + 2] << 8) | (recordData[recordOffsets[recordIndex] + 3] & 0xFF);
    }

    public static final int getRecordValue(int recordIndex) {
        // The low 13 bits of the header: 0x4123 gives 0x123 = 291.
        return getRecordHeader(recordIndex & 255) & 8191;
    }

    public static final int getRecordKind(int recordIndex) {
        // The bits above the low 13. 0x4123 gives kind 2, and a header with bit 15 set gives a
        // negative kind.
        return getRecordHeader(recordIndex & 255) >> 13;
    }

    public static final int getRecordIndex(int recordIndex) {
        if (recordIndex == -1) {
            return -1;
        }
        recordIndex &= 255;
        // Bytes 0-1 read big-endian. getRecordBytes passes this value to joinTexts.
        return (recordData[recordOffsets[recordIndex]] << 8) | (recordData[recordOffsets[recordIndex] + 1] & 255);
    }

    public static final byte[] getRecordBytes(int recordIndex) {
        // The argument packs two records: the high byte selects the first and the low byte the
        // second. For -1 both halves are -1, so both lookups return -1.
        return GameCanvas.joinTexts(getRecordIndex(recordIndex >> 8), getRecordIndex(recordIndex & 255), (byte) -1);
    }

    /**
     * Adds the slot vectors of two records element by element. decodeRecordSlots returns a new
     * array each time, so adding into slots0 leaves the record data unchanged. sumEquipmentStat
     * uses this for the two halves of an equipment entry.
     */
    public static final short[] mergeRecordSlots(int slotIndex0, int slotIndex1) {
        short[] slots0 = decodeRecordSlots(slotIndex0 & 255);
        short[] slots1 = decodeRecordSlots(slotIndex1 & 255);
        for (int i = 0; i < slots0.length; i++) {
            slots0[i] += slots1[i];
        }
        return slots0;
    }

    public static final int getRecordLevel(int recordIndex) {
        if (recordIndex == -1) {
            return -1;
        }
        // The high nibble of header byte 4.
        return (recordData[recordOffsets[recordIndex & 255] + 4] & 240) >> 4;
    }

    public static final int rollRecordBonus(int recordIndex) {
        if (recordIndex == -1) {
            return 0;
        }
        recordIndex &= 255;
        int flags = 0;
        if (recordIndex + 1 < recordOffsets.length) {
            // The mask is the record's two trailing bytes, which end where the next record starts.
            // The last record's mask ends at the end of recordData.
            flags = (recordData[recordOffsets[recordIndex + 1] - 2] << 8) | (recordData[recordOffsets[recordIndex + 1] - 1] & 255);
        } else {
            flags = (recordData[recordData.length - 2] << 8) | (recordData[recordData.length - 1] & 255);
        }
        // Bits are tried from 0 upward. randomInt(3) is called on every pass, even for clear bits,
        // and the first set bit whose roll is 0 wins. Mask 0x0006 returns 2 when the roll at i=1
        // hits, otherwise 3 when the roll at i=2 hits, otherwise 0.
        for (int i = 0; i < 16; i++) {
            if (GameCanvas.randomInt(3) == 0 && ((flags >> i) & 1) == 1) {
                return i + 1;
            }
        }
        return 0;
    }

    public static final int getRecordAmount(int recordIndex) {
        if (recordIndex == -1) {
            return 0;
        }
        // The low nibble of header byte 4, shared with getRecordLevel's high nibble.
        return recordData[recordOffsets[recordIndex & 255] + 4] & 15;
    }

    public static final int getRecordPrice(int recordIndex) {
        if (recordIndex == -1) {
            return 0;
        }
        // Header byte 5, read unsigned as 0-255.
        return recordData[recordOffsets[recordIndex & 255] + 5] & 255;
    }

    public static final int getUnlockedCount() {
        return recordOffsets.length - recordCount;
    }

    public static final int getRecordExtra(int recordIndex) {
        if (recordIndex == -1) {
            return -1;
        }
        // Header byte 6, left signed.
        return recordData[recordOffsets[recordIndex & 255] + 6];
    }

    private static void loadEnemies(DataInputStream stream) {
        try {
            // Six shorts per enemy, after a signed count byte. Read errors are swallowed, leaving
            // the table partly filled.
            enemies = new short[stream.readByte() * 6];
            for (int i = 0; i < enemies.length; i++) {
                enemies[i] = stream.readShort();
            }
        } catch (Exception ex) {
            return;
        }
    }

    public static final int getEnemyCount() {
        return enemies.length / 6;
    }

    public static final short getEnemyKind(int enemyId) {
        return enemies[enemyId * 6 + 0];
    }

    public static final short getEnemyHp(int enemyId) {
        // The low 13 bits of field 1.
        return (short) (enemies[enemyId * 6 + 1] & 8191);
    }

    public static final int getEnemyLevel(int enemyId) {
        // The high byte of field 2. Field 2 = 0x0A25 gives level 10, element 2 and skill 5, which
        // getEnemySkill turns into -1.
        return enemies[enemyId * 6 + 2] >> 8;
    }

    public static final int getEnemyElement(int enemyId) {
        return (enemies[enemyId * 6 + 2] >> 4) & 15;
    }

    public static final int getEnemySkill(int enemyId) {
        int skillId = enemies[enemyId * 6 + 2] & 15;
        // Nibble values 4-15 all map to -1, so a valid skill is 0-3.
        if (skillId > 3) {
            skillId = -1;
        }
        return skillId;
    }

    public static final int getEnemyGroup(int enemyId) {
        // Field 3 packs four nibbles, from the top: group, slot, resist and defense.
        return (enemies[enemyId * 6 + 3] >> 12) & 15;
    }

    public static final int getEnemySlot(int enemyId) {
        // Like getEnemySkill, a slot nibble above 3 gives -1.
        int slot = (enemies[enemyId * 6 + 3] >> 8) & 15;
        if (slot > 3) {
            slot = -1;
        }
        return slot;
    }

    public static final int getEnemyResist(int enemyId) {
        return (enemies[enemyId * 6 + 3] >> 4) & 15;
    }

    public static final int getEnemyDefense(int enemyId) {
        return enemies[enemyId * 6 + 3] & 15;
    }

    public static final int getEnemyAttack(int enemyId) {
        // The high byte of field 4 is the attack value.
        return enemies[enemyId * 6 + 4] >> 8;
    }

    public static final int getEnemyReward(int enemyId) {
        // The low byte of field 4 is read unsigned and scaled: 0x37 gives 550.
        return (enemies[enemyId * 6 + 4] & 255) * 10;
    }

    public static final int getEnemyDrop(int enemyId) {
        return enemies[enemyId * 6 + 5];
    }

    /**
     * 0-8 give tier 0, and each three values above that add one: 9-11 give 1, 12-14 give 2 and 24
     * gives 6.
     */
    public static final int getEnemyTier(int value) {
        if (value < 9) {
            return 0;
        }
        return ((value - 9) / 3) + 1;
    }

    private static void loadItems(DataInputStream stream) {
        try {
            // Three shorts per item: type, price and effect.
            itemData = new short[stream.readByte() * 3];
            for (int i = 0; i < itemData.length; i++) {
                itemData[i] = stream.readShort();
            }
        } catch (Exception ex) {
            return;
        }
    }

    public static final int getItemCount() {
        return itemData.length / 3;
    }

    public static final short getItemType(int itemId) {
        return itemData[itemId * 3 + 0];
    }

    public static final int getItemPrice(int itemId) {
        return itemData[itemId * 3 + 1];
    }

    public static final int getItemEffect(int itemId) {
        return itemData[itemId * 3 + 2];
    }

    private static void stepPlayer() {
        // The cursor moves only while the selected mob stands still. updateWorld calls this only
        // in that case.
        if (mobs[selectedIndex].moving) {
            return;
        }
        // A step needs no active scroll, a held input, and 250 ms since recordTime.
        if (!GameCanvas.scrollActive && (GameCanvas.pendingInput != 0 && System.currentTimeMillis() - GameCanvas.recordTime >= 250)) {
            // On the first step of a hold the timer restarts, so the next repeat waits a full 250
            // ms.
            if (GameCanvas.keyRepeatStart) {
                GameCanvas.recordTime = System.currentTimeMillis();
                GameCanvas.keyRepeatStart = false;
            }
            // Input codes 1, 6, 2 and 5 move up, down, left and right. Each move is clamped to the
            // map bounds.
            if (GameCanvas.pendingInput == 1 && GameCanvas.cursorY > 0) {
                GameCanvas.cursorY--;
            } else if (GameCanvas.pendingInput == 6 && GameCanvas.cursorY < GameCanvas.getMapHeight() - 1) {
                GameCanvas.cursorY++;
            } else if (GameCanvas.pendingInput == 2 && GameCanvas.cursorX > 0) {
                GameCanvas.cursorX--;
            } else if (GameCanvas.pendingInput == 5 && GameCanvas.cursorX < GameCanvas.getMapWidth() - 1) {
                GameCanvas.cursorX++;
            }
            // At most one one-tile camera scroll per step, tried in the order left, up, right,
            // down. The right and down checks fire when the cursor's column or row within the view
            // passes viewColumns - 2 or viewRows - 2. With 11 columns, view column 10 scrolls
            // right.
            if (GameCanvas.cursorX - (GameCanvas.cameraX / GameCanvas.tileWidth) < 0) {
                GameCanvas.scrollCamera(-GameCanvas.tileWidth, 0);
            } else if (GameCanvas.cursorY - (GameCanvas.cameraY / GameCanvas.tileHeight) < 0) {
                GameCanvas.scrollCamera(0, -GameCanvas.tileHeight);
            } else if (GameCanvas.cursorX - (GameCanvas.cameraX / GameCanvas.tileWidth) > GameCanvas.viewColumns - 2) {
                GameCanvas.scrollCamera(GameCanvas.tileWidth, 0);
            } else if (GameCanvas.cursorY - (GameCanvas.cameraY / GameCanvas.tileHeight) > GameCanvas.viewRows - 2) {
                GameCanvas.scrollCamera(0, GameCanvas.tileHeight);
            }
        }
    }

    /**
     * Two presses make a move. The first plans a path to the cursor. A second press with the
     * cursor still on the path's last node, stored as the final x,y byte pair, starts the move.
     */
    public static final void activateQuest() {
        if (mobs[selectedIndex].friendly && !mobs[selectedIndex].moving) {
            if (GameCanvas.path != null && GameCanvas.cursorX == GameCanvas.path[GameCanvas.path.length - 2]
                    && GameCanvas.cursorY == GameCanvas.path[GameCanvas.path.length - 1]) {
                mobs[selectedIndex].moving = true;
                // Marks the area around the mob's starting tile for redraw on the next render.
                setHudCoords(mobs[selectedIndex].col, mobs[selectedIndex].row);
            } else {
                GameCanvas.path = GameCanvas.findPath(mobs[selectedIndex].col, mobs[selectedIndex].row, GameCanvas.cursorX, GameCanvas.cursorY, 0, 0);
            }
        }
    }

    public static final void updateWorld() {
        // Runs first so that a turn change requested by followId takes effect before any mob
        // updates.
        selectNearestEntity();
        for (int i = 0; i < mobs.length; i++) {
            // Only mobs within the view plus a one-tile margin are updated; mobs further off stay
            // frozen.
            if (mobs[i].pixelX - GameCanvas.cameraX > -GameCanvas.tileWidth
                    && mobs[i].pixelX - GameCanvas.cameraX < (GameCanvas.viewColumns + 1) * GameCanvas.tileWidth
                    && mobs[i].pixelY - GameCanvas.cameraY > -GameCanvas.tileHeight
                    && mobs[i].pixelY - GameCanvas.cameraY < (GameCanvas.viewRows + 1) * GameCanvas.tileHeight) {
                mobs[i].update();
            }
        }
        // While the selected mob walks, the camera follows it. Otherwise the cursor takes input.
        if (mobs[selectedIndex].moving) {
            GameCanvas.centerCamera(mobs[selectedIndex].pixelX, mobs[selectedIndex].pixelY);
        } else {
            stepPlayer();
        }
        GameCanvas.updateAnimation(2 << scale + 1);
        GameCanvas.updateEffects(true);
        // Items and level-ups are handled only when no script is running, no message is shown and
        // no battle step is queued.
        if (BattleController.scriptLength == 0 && GameCanvas.messageState == -1 && BattleController.nextStep == -1) {
            if (pendingItem != -1) {
                int formatId = 0;
                // Enemy-kind items take their name from the enemy's kind text. Record items take
                // theirs from the joined record texts.
                if (((pendingItem >> 14) & 3) == 1) {
                    formatId = 1;
                    addItem(2, pendingItem & 255, 1, 0);
                } else {
                    addItem(1, pendingItem, 1, 0);
                }
                byte[] itemName = formatId != 0 ? GameCanvas.getText(getEnemyKind(pendingItem & 255)) : getRecordBytes(pendingItem);
                // The middle byte is the negated number shown in the message: the enemy's hp for
                // tier 6, 56 for other enemy items, or the record's value.
                byte[] format = new byte[]{-2, (byte) -(formatId != 0 ? (getEnemyTier(pendingItem & 255) == 6 ? (int) getEnemyHp(pendingItem & 255) : 56) : getRecordValue(pendingItem & 255)), -2};
                GameCanvas.showMessage(GameCanvas.appendText(itemName, format, (byte) -1), 79, false, -4);
                pendingItem = -1;
            }
            // The level cap is 20. The threshold is the experience for the current level, as
            // getExpForLevel gives it.
            if (experience >= getExpForLevel(getLevel()) && getLevel() < 20) {
                int stage = 8;
                byte[] message = buildRewardText(-1);
                if (getLevel() == 19) {
                    message = GameCanvas.appendTag(message, 520, (byte) -2);
                }
                // With no reward due at this level, the level-up happens here and the message uses
                // stage -4. Otherwise the level stays unchanged for now and stage 8 is passed.
                if (getPendingRewards() == null) {
                    tryLevelUp(-1);
                    stage = -4;
                }
                GameCanvas.showMessage(message, 516, false, stage);
            }
        }
    }

    /**
     * Worked values: level 1 needs 500, level 2 needs 1000, level 3 needs 2000 and level 4 needs
     * 3000 + 500 + 750 = 4250. The cubic term is 0 for levels 1-3.
     */
    public static int getExpForLevel(int level) {
        // 500 + 250*(l-1)*l + 125*(l-3)*(l-2)*(l-1)
        return 500 + (250 * (level - 1) * level) + (125 * (level - 3) * (level - 2) * (level - 1));
    }

    public static void selectNearestEntity() {
        // -1 means no turn change is pending.
        if (followId == -1) {
            return;
        }
        // 250 is the "none found" sentinel for each search.
        int nextIndex = 250;
        int nextOrder = 250;
        int playerIndex = 250;
        int currentOrder = GameCanvas.getTurnOrder(followId);
        for (int i = 0; i < mobs.length; i++) {
            int order;
            // Picks the mob with the smallest turn order that is still greater than the current
            // one, which makes it the next mob to act.
            if ((order = GameCanvas.getTurnOrder(mobs[i].index)) > currentOrder && order < nextOrder) {
                nextOrder = order;
                nextIndex = i;
            }
            if (mobs[i].index == followId) {
                mobs[i].selected = false;
            }
            // If several mobs are friendly, the last one wins. The wrap-around below needs at
            // least one friendly mob to exist.
            if (mobs[i].friendly) {
                playerIndex = i;
            }
        }
        // When no later mob exists, the turn wraps back to the friendly mob.
        if (nextIndex == 250) {
            nextIndex = playerIndex;
        }
        selectedIndex = nextIndex;
        followId = mobs[nextIndex].index;
        if (!mobs[selectedIndex].friendly) {
            // A non-friendly mob with no cost left, or one whose path to quest 0's tile has more
            // nodes than its cost, is skipped. followId now holds that mob, so the recursive call
            // moves on from it. The chain ends at the friendly mob, which is never skipped.
            if (mobs[selectedIndex].cost <= 0) {
                selectNearestEntity();
                return;
            }
            GameCanvas.path = GameCanvas.findPath(mobs[selectedIndex].col, mobs[selectedIndex].row, getQuestCol(0), getQuestRow(0), 0, 0);
            // A path of 8 bytes has 4 nodes, so with cost 3 it is rejected.
            if (GameCanvas.path == null || GameCanvas.path.length / 2 > mobs[selectedIndex].cost) {
                GameCanvas.path = null;
                selectNearestEntity();
                return;
            }
        }
        focusEntity(selectedIndex, true);
        GameCanvas.centerCamera(GameCanvas.cursorX * GameCanvas.tileWidth, GameCanvas.cursorY * GameCanvas.tileHeight);
        followId = -1;
        // Clears followId so the next updateWorld does not advance the turn again, then delays
        // input by 500.
        GameCanvas.setInputDelay(500);
    }

    public static void focusEntity(int entityIndex, boolean isSelected) {
        // A friendly mob with a queued target gets a planned path, and the cursor jumps to the
        // target. The target is then cleared so it is used only once.
        if (mobs[entityIndex].friendly && targetX != -1 && targetY != -1) {
            GameCanvas.path = GameCanvas.findPath(mobs[entityIndex].col, mobs[entityIndex].row, targetX, targetY, 0, 0);
            GameCanvas.cursorX = targetX;
            GameCanvas.cursorY = targetY;
            targetX = -1;
            targetY = -1;
        } else {
            GameCanvas.cursorX = mobs[entityIndex].col;
            GameCanvas.cursorY = mobs[entityIndex].row;
        }
        mobs[entityIndex].selected = true;
        if (isSelected) {
            // frameIndex is set to cost. renderPathNode treats it as the step count reachable
            // without the second sprite set.
            mobs[entityIndex].frameIndex = mobs[entityIndex].cost;
        }
    }

    public static final void render(Graphics g) {
        // Flushes the region set by setHudCoords once, then empties it so later frames skip it.
        if (hudCoords.length > 0) {
            GameCanvas.invalidateRegion(hudCoords, true);
            hudCoords = new int[0];
        }
        GameCanvas.drawMap(g, GameCanvas.screenClip);
        renderEntities(g);
        // The path and cursor are hidden while the selected mob walks.
        if (!mobs[selectedIndex].moving) {
            if (GameCanvas.path != null) {
                renderPath(g, GameCanvas.path, GameCanvas.screenClip);
            }
            if (!GameCanvas.cursorHidden) {
                renderCursor(g, GameCanvas.screenClip);
            }
        }
        if (!mobs[selectedIndex].friendly || followId != -1) {
            GameCanvas.drawSprite(g, 17, 146, 40, 3, GameCanvas.hudClip, false);
        }
        // The full HUD with stats is redrawn only when needRedraw is set; the flag is cleared
        // here. Otherwise sprite 40 is drawn with the screen clip.
        if (GameCanvas.needRedraw) {
            GameCanvas.needRedraw = false;
            GameCanvas.drawSprite(g, 40, 0, 0, false, GameCanvas.hudClip);
            renderStats(g);
        } else {
            GameCanvas.drawSprite(g, 40, 0, 0, false, GameCanvas.screenClip);
        }
        GameCanvas.drawLabel(g, 22, worldId < 16 ? 20 : -1);
    }

    public static final void renderStats(Graphics g) {
        // Stat points go in HUD row 0 and gold in row 1.
        GameCanvas.drawHudValue(g, GameCanvas.encodeText("" + getStatPoints()), GameCanvas.hudStatsX, 0, GameCanvas.hudClip, 0);
        GameCanvas.drawHudValue(g, GameCanvas.encodeText("" + gold), GameCanvas.hudStatsX, 1, GameCanvas.hudClip, 0);
    }

    private static void renderCursor(Graphics g, int[] offset) {
        int cX = -GameCanvas.cameraX + GameCanvas.screenOffsetX + GameCanvas.cursorX * GameCanvas.tileWidth;
        int cY = -GameCanvas.cameraY + GameCanvas.screenOffsetY + GameCanvas.cursorY * GameCanvas.tileHeight;
        int type;
        // Tile kind 4 or above gives frame 11, kind 3 gives frame 13 and anything else gives frame
        // 10.
        int frame = (type = GameCanvas.getTileKind(GameCanvas.getTileAt(GameCanvas.getMapData(), GameCanvas.cursorX, GameCanvas.cursorY))) >= 4 ? 11 : (type == 3 ? 13 : 10);
        GameCanvas.drawSprite(g, frame, cX + GameCanvas.tileWidth / 2, cY + GameCanvas.tileHeight / 2, frame == 10 ? 20 : 3, offset, false);
    }

    private static void renderPath(Graphics g, byte[] path, int[] offset) {
        if (path == null || path.length == 0) {
            return;
        }
        for (int i = 0; i < path.length / 2; i++) {
            renderPathNode(g, path, i, mobs[selectedIndex].frameIndex, mobs[selectedIndex].cost, offset);
        }
    }

    private static void renderPathNode(Graphics g, byte[] path, int index, int pathIndex, int count, int[] offset) {
        int x = path[index * 2] * GameCanvas.tileWidth + GameCanvas.tileWidth / 2 - GameCanvas.cameraX + GameCanvas.screenOffsetX;
        int y = path[index * 2 + 1] * GameCanvas.tileHeight + GameCanvas.tileHeight / 2 - GameCanvas.cameraY + GameCanvas.screenOffsetY;
        // Nodes whose tile centre falls left of or above the origin, or beyond 176 by 220, are not
        // drawn.
        if (x < 0 || y < 0) {
            return;
        }
        if (x > 176 || y > 220) {
            return;
        }
        // Nodes before pathIndex use frames 0-4 and the rest use frames 5-9.
        int prefix = index < pathIndex ? 0 : 5;
        if ((path.length / 2) - 1 == index) {
            GameCanvas.drawSprite(g, prefix + 4, x, y, 3, offset, false);
            // The label at the last node is (nodes - pathIndex + count - 1) / count + 1. With 10
            // nodes, pathIndex 4 and count 4, that is 9 / 4 + 1 = 3.
            GameCanvas.drawText(g, GameCanvas.encodeText("" + ((path.length / 2 - pathIndex + count - 1) / count + 1)), x + 10, y + 10, 0, offset, 0);
            return;
        }
        int frame = prefix;
        byte pathX = path[index * 2];
        byte pathY = path[index * 2 + 1];
        byte nextX = path[index * 2 + 2];
        byte nextY = path[index * 2 + 3];
        // The frame offset follows the step to the next node: +2 up, +3 down, +1 left, and +0 for
        // right or any other step.
        if (nextX == pathX && nextY < pathY) {
            frame += 2;
        } else if (nextX == pathX && nextY > pathY) {
            frame += 3;
        } else if (nextX < pathX && nextY == pathY) {
            frame++;
        }
        GameCanvas.drawSprite(g, frame, x, y, 3, offset, false);
    }

    private static void loadMobsForWorld(int worldId) {
        int i = 0;
        int count = 0;
        // Holds at most 100 matching entries, so a world may contain no more than 100.
        int[] indices = new int[100];
        for (i = 0; i < getQuestCount(); i++) {
            if (getQuestWorld(i) == worldId) {
                indices[count] = i;
                count++;
            }
        }
        mobs = new Actor[count];
        for (i = 0; i < count; i++) {
            mobs[i] = new Actor(indices[i]);
            // The last friendly mob becomes the selected one. With no friendly mob, selectedIndex
            // keeps its old value.
            if (mobs[i].friendly) {
                mobs[i].selected = true;
                selectedIndex = i;
            }
        }
    }

    public static final void enterArea(int areaId) {
        GameCanvas.loadArea(areaId);
    }

    public static void setHudCoords(int tileX, int tileY) {
        // {x, y, width, height}, with x = max(0, tileX-1) and width = min(tileX+2, mapWidth-1) -
        // x. Tile (5,5) on a wide map gives {4, 4, 3, 2}. When tileY is 0 the height is 0.
        hudCoords = new int[]{GameCanvas.max(0, tileX - 1), GameCanvas.max(0, tileY - 1),
            GameCanvas.min(tileX + 2, GameCanvas.getMapWidth() - 1) - GameCanvas.max(0, tileX - 1),
            tileY - GameCanvas.max(0, tileY - 2),};
    }

    public static final void initWorld() {
        // Quest 0's world decides which entries become mobs.
        worldId = (byte) getQuestWorld(0);
        loadMobsForWorld(worldId);
        // Sorting by pixelY orders mobs for drawing, and sortSprites then finds selectedIndex
        // again in the new order.
        sortSprites(mobs);
    }

    // Draws npcs and mobs merged in order of their vertical position.
    private static void renderEntities(Graphics g) {
        int i = 0;
        int j = 0;
        int renderType = 0;
        // The selected mob's pixel and tile positions anchor the proximity window and the clip
        // rectangle below.
        int playerX = mobs[selectedIndex].pixelX, playerY = mobs[selectedIndex].pixelY;
        int originalX = playerX / GameCanvas.tileWidth, originalY = playerY / GameCanvas.tileHeight;
        while (i < npcs.length || j < mobs.length) {
            if (i < npcs.length && j < mobs.length) {
                // Of the two heads, the one with the smaller pixelY is drawn first; ties go to the
                // npc. The merge gives depth order only if both arrays are already sorted by
                // pixelY.
                renderType = npcs[i].pixelY > mobs[j].pixelY ? 1 : 2;
            } else {
                renderType = i >= npcs.length ? 1 : 2;
            }
            Combatant figure = renderType == 1 ? mobs[j] : npcs[i];
            if (figure.imageId != -1) {
                int cx = figure.col;
                int cy = figure.row;
                // && binds tighter than ||. An airborne figure is drawn whenever it is on screen.
                // Other figures are drawn only while the selected mob walks and the figure lies
                // from 2 columns left to 2 right and from 1 row above to 4 rows below it.
                if (mobs[selectedIndex].moving && cx >= originalX - 2 && cx <= originalX + 2 && cy >= originalY - 1 && cy <= originalY + 3 + 1 || figure.airborne) {
                    int x = figure.pixelX - GameCanvas.cameraX + GameCanvas.screenOffsetX;
                    int y = figure.pixelY - GameCanvas.cameraY + GameCanvas.screenOffsetY;
                    // Figures up to two tiles outside the 176 by 220 area are still drawn so that
                    // partly visible ones show.
                    if (x > -2 * GameCanvas.tileWidth && x < 176 + 2 * GameCanvas.tileWidth
                            && y > -2 * GameCanvas.tileHeight && y < 220 + 2 * GameCanvas.tileHeight) {
                        if (figure.airborne) {
                            figure.draw(g, x, y, GameCanvas.screenClip);
                        } else {
                            int renderX = playerX - GameCanvas.cameraX + GameCanvas.screenOffsetX;
                            int renderY = playerY - GameCanvas.cameraY + GameCanvas.screenOffsetY;
                            // Ground figures are clipped to a 64-wide box around the selected mob,
                            // from 64 pixels above it to 16 below, intersected with the screen
                            // clip.
                            figure.draw(g, x, y, GameCanvas.intersectClip(new int[]{renderX - 64 / 2, renderY - 64, renderX + 64 / 2, renderY + 16}, GameCanvas.screenClip));
                        }
                    }
                }
            }
            if (renderType == 2) {
                i++;
            } else {
                j++;
            }
        }
    }

    /**
     * A recursive depth-first fill. It appends index, then visits each open neighbour not already
     * in the list, and returns the tiles in visit order. The start index is appended without a
     * check; only neighbours are checked. The array grows by one per tile and the recursion is as
     * deep as the chain of tiles it follows, so large areas cost time and stack.
     */
    public static final short[] floodReachable(short[] reachable, int index, int width) {
        reachable = GameCanvas.resizeShorts(reachable, reachable.length + 1);
        reachable[reachable.length - 1] = (short) index;
        if ((tileWalls[index] & 1) > 0 && GameCanvas.indexOf(index - 1, reachable) == -1) {
            reachable = floodReachable(reachable, index - 1, width);
        }
        if ((tileWalls[index] & 2) > 0 && GameCanvas.indexOf(index + 1, reachable) == -1) {
            reachable = floodReachable(reachable, index + 1, width);
        }
        if ((tileWalls[index] & 4) > 0 && GameCanvas.indexOf(index - width, reachable) == -1) {
            reachable = floodReachable(reachable, index - width, width);
        }
        if ((tileWalls[index] & 8) > 0 && GameCanvas.indexOf(index + width, reachable) == -1) {
            reachable = floodReachable(reachable, index + width, width);
        }
        return reachable;
    }

    public static final int getStat(int statIndex) {
        return stats[statIndex];
    }

    public static final int getSpeed() {
        // Equipment adds slot 0 to speed, slot 1 to hp, slot 5 to mp, slot 4 to damage (class
        // other than 0 only) and slot 6 to the level bonus.
        return stats[4] + sumEquipmentStat(0);
    }

    public static final int getMaxHp() {
        return stats[5] + sumEquipmentStat(1);
    }

    public static final int getMaxMp() {
        return stats[6] + sumEquipmentStat(5);
    }

    public static final int getRange() {
        // The range is quest 0's type nibble, which unlockFlag(1) raises by 2.
        return getQuestType(0);
    }

    public static final int getCarryCapacity() {
        // Max mp 2 allows 432 weight units.
        return getMaxMp() * 216;
    }

    public static final int getDamageBonus() {
        return stats[7] + (getClassId() == 0 ? 0 : sumEquipmentStat(4));
    }

    public static final int getStatPoints() {
        return stats[8];
    }

    private static int getLevelBonus() {
        if (getClassId() == 0) {
            return 0;
        }
        // Class 0 gets no bonus. Otherwise it is 5 per level above 1, plus 5 more for class 1,
        // plus equipment slot 6. Class 1 at level 3 gets 5 * (1 + 2) = 15.
        return 5 * ((getClassId() == (1) ? 1 : 0) + getLevel() - 1) + sumEquipmentStat(6);
    }

    public static void applyLevelBonus() {
        // Adding the bonus minus the current points sets stats[8] to exactly getLevelBonus,
        // whatever it held before.
        addStats(0, 0, 0, 0, getLevelBonus() - getStatPoints(), 0);
    }

    public static final int sumEquipmentStat(int statIndex) {
        int total = 0;
        for (int i = 0; i < equipment.length; i++) {
            // Empty entries are skipped. Every other entry adds the slots of both its packed
            // records.
            if (equipment[i] == -1) {
                continue;
            }
            total += mergeRecordSlots(equipment[i] & 0xff, equipment[i] >> 8)[statIndex];
        }
        return total;
    }

    public static final int getClassId() {
        try {
            // Returns 0 while stats is null or too short, because the exception is caught.
            return stats[9];
        } catch (Exception ex) {
            return 0;
        }
    }

    public static final int getLevel() {
        return stats[10];
    }

    public static int getTier() {
        // Levels 0-6 give tier 1, 7-13 give tier 2 and 14-20 give tier 3.
        return 1 + getLevel() / 7;
    }

    /**
     * Class (stats[9]) and the slot counts (stats[0]-[3]) are left alone.
     */
    public static final void addStats(int speedDelta, int hpDelta, int mpDelta, int damageDelta, int pointsDelta, int levelDelta) {
        stats[4] += speedDelta;
        stats[5] += hpDelta;
        stats[6] += mpDelta;
        stats[7] += damageDelta;
        stats[8] += pointsDelta;
        stats[10] += levelDelta;
    }

    // Slot lists start at index 11; the first entries of stats hold the size of each list.
    private static final int getSlotOffset(int slotType) {
        int offset = 11;
        for (int i = 0; i < slotType; i++) {
            // With newGame's counts {6, 0, 0, 0}, list 0 starts at 11 and lists 1-3 all start at
            // 23.
            offset += getStat(i) * 2;
        }
        return offset;
    }

    public static final int getSlotItemId(int slotType, int slotIndex) {
        int offset = getSlotOffset(slotType);
        // slotIndex is not checked against the list's count, so an index past the end reads the
        // next list.
        int index = offset + slotIndex * 2;
        return stats[index];
    }

    public static final int getSlotCount(int slotType, int slotIndex) {
        int offset = getSlotOffset(slotType);
        int index = offset + slotIndex * 2 + 1;
        return stats[index];
    }

    public static final void setSlotCount(int slotType, int slotIndex, int count) {
        int offset = getSlotOffset(slotType);
        int index = offset + slotIndex * 2 + 1;
        stats[index] = (short) count;
    }

    public static final int addItem(int slotType, int recordIndex, int count, int price) {
        if (price != 0) {
            // Caps count at what gold can pay for. Gold itself is not changed here.
            count = GameCanvas.min(count, gold / price);
        }
        int added = 0;
        int slotCount = stats[slotType];
        int slotOffset = getSlotOffset(slotType);
        for (int slot = 0; slot < slotCount; slot++) {
            if (stats[slotOffset + slot * 2] != recordIndex) {
                continue;
            }
            // Lists other than 0 put the whole count on the first matching stack.
            if (slotType != 0) {
                stats[slotOffset + slot * 2 + 1] += count;
                added += count;
                count = 0;
            } else {
                int held = stats[slotOffset + slot * 2 + 1];
                int capacity = getCarryCapacity();
                // Unit weight of this record as BattleController.getUnitCost gives it.
                int unitWeight = BattleController.getUnitCost(recordIndex);
                // only as many as the carry capacity allows
                if (getCarryCapacity() >= (held + count) * unitWeight) {
                    stats[slotOffset + slot * 2 + 1] += count;
                    added += count;
                    count = 0;
                } else {
                    // Fills the stack up to capacity. With capacity 432, weight 4, held 100 and
                    // count 20, the check fails because 120 * 4 = 480. maxFit is then 108 - 100 =
                    // 8, so 12 are left to try.
                    int maxFit = GameCanvas.max(0, capacity / unitWeight - held);
                    stats[slotOffset + slot * 2 + 1] += maxFit;
                    count -= maxFit;
                    added += maxFit;
                }
            }
            if (count <= 0) {
                break;
            }
        }
        // Any units the existing stacks could not take go into new stacks. The return value is the
        // total added.
        return added + addItemNewSlots(slotType, recordIndex, count, price);
    }

    public static final int addItemNewSlots(int slotType, int recordIndex, int count, int price) {
        if (price != 0) {
            count = GameCanvas.min(count, gold / price);
        }
        int added = 0;
        // List 0 stops at six stacks, and each new stack holds at most what capacity allows. Other
        // lists put the rest in one new stack.
        while (count > 0 && (slotType != 0 || stats[slotType] < 6)) {
            int addQty = count;
            if (slotType == (0)) {
                addQty = GameCanvas.min(getCarryCapacity() / BattleController.getUnitCost(recordIndex), count);
            }
            // Inserts at the end of the list, using the count before the increment. Later lists
            // shift because their offsets come from the counts.
            stats = GameCanvas.insertShorts(stats, new short[]{(short) recordIndex, (short) addQty}, getSlotOffset(slotType) + getStat(slotType) * 2, 0, 1);
            stats[slotType]++;
            count -= addQty;
            added += addQty;
        }
        return added;
    }

    public static final void removeItem(int slotType, int slotIndex) {
        short removed = stats[getSlotOffset(slotType) + slotIndex * 2];
        // Takes out the id/count pair; decrementing the count keeps getSlotOffset aligned with the
        // shortened array.
        stats = GameCanvas.insertShorts(stats, new short[0], getSlotOffset(slotType) + slotIndex * 2, 1, 2);
        stats[slotType]--;
        // Removing from list 1 also clears the first equipment entry equal to the removed id.
        if (slotType == 1) {
            for (int eq = 0; eq < equipment.length; eq++) {
                if (equipment[eq] == removed) {
                    mergeRecordSlots(removed & 255, removed >> 8);
                    equipment[eq] = -1;
                    break;
                }
            }
        }
    }

    public static final int getExp(int value) {
        return 0 + value;
    }

    public static byte[] buildTileMap(byte[] rawTileMap) {
        byte[] map = new byte[GameCanvas.getMapWidth() * GameCanvas.getMapHeight()];
        for (int i = 0; i < map.length; i++) {
            // Tile kinds below 4 become 100 and all others 0.
            map[i] = (byte) (GameCanvas.getTileKind(GameCanvas.getTileAtIndex(rawTileMap, i)) < 4 ? 100 : 0);
        }
        // When lastScreen is -4, every mob's tile is set to 0.
        if (GameCanvas.lastScreen == (-4)) {
            for (int i = 0; i < mobs.length; i++) {
                map[mobs[i].col + mobs[i].row * GameCanvas.getMapWidth()] = 0;
            }
        }
        return map;
    }

    // The hero's sprite for facing dir: 0 down, 1 right, 2 left, 3 up.
    public static final int toOffset(int dir) {
        return 30 + dir;
    }

    public static final void sortSprites(Combatant[] sprites) {
        // Sorts by pixelY and then finds the first selected sprite; with none selected the index
        // is 0.
        int[] keys = new int[sprites.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = sprites[i].pixelY;
        }
        GameCanvas.sortByKeys(sprites, keys);
        int selectedIndex = 0;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i].selected) {
                selectedIndex = i;
                break;
            }
        }
        // Identity comparison: the mobs array updates GameState.selectedIndex, and any other array
        // sets BattleController.activeUnit. The local variable shadows the field, so the field is
        // named with its class.
        if (sprites == mobs) {
            GameState.selectedIndex = selectedIndex;
        } else {
            BattleController.activeUnit = selectedIndex;
        }
    }

    public static final int findSpriteAt(Combatant[] sprites, int x, int y) {
        for (int i = 0; i < sprites.length; i++) {
            // Invisible sprites are ignored. The first match wins, and -1 means no sprite is on
            // that tile.
            if (sprites[i].visible && sprites[i].col == x && sprites[i].row == y) {
                return i;
            }
        }
        return -1;
    }

    public static void loadSaveFile() {
        try {
            DataInputStream dataInputStream = GameCanvas.openResource("defData.sav");
            // The sections are read back to back from one stream: units, records, enemies, unit
            // kinds (a length byte, then the bytes) and items. This order must match the file.
            BattleController.loadUnitData(dataInputStream);
            loadRecords(dataInputStream);
            loadEnemies(dataInputStream);
            BattleController.unitKinds = GameCanvas.readBytes(dataInputStream, dataInputStream.readByte());
            loadItems(dataInputStream);
            dataInputStream.close();
        } catch (Exception ex) {
            return;
        }
    }

    public static final void newGame(int classId) {
        // Quests must be loaded before the updateQuest calls below.
        loadQuests();
        // Six pairs in list 0 fill indices 11-22. Damage is 1, level is 0 and the class comes from
        // the argument.
        stats = new short[]{6, 0, 0, 0, 0, 0, 0, 1, 0,
            (short) classId, 0, 0,
            18, 3, 8, 1, 18, 0, 18, 3, 8, 0, 18,};
        equipment = new short[]{-1, -1, -1, -1, -1, -1};
        BattleController.loadTables();
        BattleController.flags = new byte[27];
        inventory = new short[20];
        // Raises the level from 0 to 1 using the first level byte of lvlUp.
        tryLevelUp(-1);
        gold = 40000;
        experience = 0;
        flags = 0;
        // These calls set only the step field. Calls with world -125 also negate the entry's
        // world, and a world of 0 becomes -100.
        updateQuest(0x12, -1, -1, -1, 0x0d);
        updateQuest(0x19, -1, -1, -1, 0x0e);
        updateQuest(0x13, -1, -1, -1, 0x17);
        updateQuest(0x18, -1, -1, -1, 0x1b);
        updateQuest(0x05, -1, -1, -1, 0x2e);
        updateQuest(0x06, -1, -1, -1, 0x32);
        updateQuest(0x04, -1, -1, -1, 0x38);
        updateQuest(0x07, -1, -1, -1, 0x44);
        updateQuest(0x15, -1, -1, -1, 0x4b);
        updateQuest(0x08, -1, -1, -1, 0x52);
        updateQuest(0x1a, -1, -1, -1, 0x72);
        updateQuest(0x09, -1, -1, -1, 0x7a);
        updateQuest(0x17, -1, -1, -1, 0x10a);
        updateQuest(0x14, -1, -1, -1, 0xb3);
        updateQuest(0x1b, -1, -1, -1, 0xbb);
        updateQuest(0x0a, -1, -1, -1, 0xc1);
        updateQuest(0x16, -1, -1, -1, 0xd3);
        updateQuest(0x01, -1, -1, -1, 0xd7);
        updateQuest(0x02, -1, -1, -1, 0xfb);
        updateQuest(0x03, -1, -1, -1, 0x01);
        updateQuest(0x1d, -1, -1, -1, 0xa3);
        updateQuest(0x1e, -1, -1, -1, 0xa4);
        updateQuest(0x1f, -1, -1, -1, 0xa5);
        updateQuest(0x20, -1, -1, -1, 0xa6);
        updateQuest(0x21, -1, -1, -1, 0xa7);
        updateQuest(0x22, -1, -1, -1, 0xa8);
        updateQuest(0x11, -1, -1, -1, 0xa9);
        updateQuest(0x24, -1, -1, -125, 0xaa);
        updateQuest(0x0f, -1, -1, -125, 0xab);
        updateQuest(0x23, -1, -1, -125, 0xac);
        updateQuest(0x0b, -1, -1, -125, 0xad);
        updateQuest(0x10, -1, -1, -125, 0xae);
        updateQuest(0x0c, -1, -1, -125, 0xaf);
        updateQuest(0x1c, -1, -1, -125, 0xb0);
        updateQuest(0x0e, -1, -1, -125, 0xb1);
        updateQuest(0x0d, -1, -1, -125, 0xa0);
        GameCanvas.activeEvent = -1;
        // mobs is cleared here; initWorld must run before updateWorld or render.
        mobs = null;
        BattleController.flags[0] = 1;
        pendingItem = -1;
    }

    public static final void resetState() {
        dataLoaded = false;
        stats = null;
        equipment = null;
        inventory = null;
        gold = 0;
        experience = 0;
        flags = 0;
        mobs = null;
        npcs = null;
        GameCanvas.activeEvent = -1;
        GameCanvas.path = null;
        // Also resets the script counters so no script from the old game keeps running.
        BattleController.flags = null;
        BattleController.scriptLength = 0;
        BattleController.scriptStart = 0;
        BattleController.scriptPos = 0;
    }

    public static final void removeEntityById(int mobId) {
        if (mobId != -1) {
            // Negating the entry's world stops it from matching worldId, so the mob is not rebuilt
            // when its world is loaded again.
            updateQuest(mobId, -1, -1, -125, -1);
        }
        // A mobId of -1 skips the quest change but still removes a mob whose index is -1.
        for (int i = 0; i < mobs.length; i++) {
            if (mobs[i].index == mobId) {
                removeMob(mobs[i]);
                break;
            }
        }
    }

    public static final void removeMob(Actor mob) {
        for (int i = 0; i < mobs.length; i++) {
            if (mobs[i] == mob) {
                // Removing the selected mob asks selectNearestEntity to move on from the current
                // turn position on the next update.
                if (mob.selected) {
                    followId = mobs[selectedIndex].index;
                }
                Actor[] newMobs = new Actor[mobs.length - 1];
                System.arraycopy(mobs, 0, newMobs, 0, i);
                System.arraycopy(mobs, i + 1, newMobs, i, mobs.length - i - 1);
                mobs = new Actor[newMobs.length];
                System.arraycopy(newMobs, 0, mobs, 0, newMobs.length);
                break;
            }
        }
        // If no remaining mob is selected, selectedIndex keeps its old value until
        // selectNearestEntity sets a new one.
        for (int i = 0; i < mobs.length; i++) {
            if (mobs[i].selected) {
                selectedIndex = i;
                break;
            }
        }
    }

    public static final void loadTileWalls(DataInputStream dataInputStream) {
        try {
            // Sixteen bytes are read into a 19-byte array, so the last three stay 0.
            tileWalls = new byte[19];
            for (int i = 0; i < 16; i++) {
                tileWalls[i] = dataInputStream.readByte();
            }
        } catch (Exception ex) {
            return;
        }
    }

    public static final boolean saveGame() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Record layout: version, gold, flags and experience, then stats, equipment, quests,
            // inventory and battle flags, each after a length. loadGame reads them back in the
            // same order. Lengths written with writeByte must stay below 128, because loadGame
            // reads them back with the signed readByte.
            dataOutputStream.writeByte(saveVersion);
            dataOutputStream.writeInt(gold);
            dataOutputStream.writeInt(flags);
            dataOutputStream.writeInt(experience);
            dataOutputStream.writeByte(stats.length);
            for (int i = 0; i < stats.length; i++) {
                dataOutputStream.writeShort(stats[i]);
            }
            dataOutputStream.writeByte(equipment.length);
            for (int i = 0; i < equipment.length; i++) {
                dataOutputStream.writeShort(equipment[i]);
            }
            dataOutputStream.writeShort(quests.length);
            for (int i = 0; i < quests.length; i++) {
                dataOutputStream.writeShort(quests[i]);
            }
            dataOutputStream.writeByte(inventory.length);
            for (int i = 0; i < inventory.length; i++) {
                dataOutputStream.writeShort(inventory[i]);
            }
            dataOutputStream.writeByte(BattleController.flags.length);
            dataOutputStream.write(BattleController.flags);
            // Any write or store failure returns false.
            return GameCanvas.saveRecord(byteArrayOutputStream, "GRS");
        } catch (Exception ex) {
            return false;
        }
    }

    public static final void loadGame(boolean stateOnly) {
        // A full load first reloads the static tables from defData.sav, but only if a save exists.
        if (GameCanvas.hasRecordStore("GRS") && !stateOnly) {
            loadSaveFile();
            BattleController.loadTables();
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("GRS", false);
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            saveVersion = dataInputStream.readByte();
            // stateOnly reads only the version byte.
            if (stateOnly) {
                recordStore.closeRecordStore();
                return;
            }
            gold = dataInputStream.readInt();
            flags = dataInputStream.readInt();
            experience = dataInputStream.readInt();
            stats = GameCanvas.readShorts(dataInputStream, dataInputStream.readByte());
            equipment = GameCanvas.readShorts(dataInputStream, dataInputStream.readByte());
            quests = GameCanvas.readShorts(dataInputStream, dataInputStream.readShort());
            inventory = GameCanvas.readShorts(dataInputStream, dataInputStream.readByte());
            BattleController.flags = GameCanvas.readBytes(dataInputStream, dataInputStream.readByte());
            dataInputStream.close();
            recordStore.closeRecordStore();
            BattleController.scriptStart = 0;
            BattleController.scriptLength = 0;
            BattleController.scriptPos = 0;
        } catch (Exception ex) {
            return;
        }
    }

    public static final boolean tryLevelUp(int bonusChoice) {
        int level = getLevel();
        DataInputStream dataInputStream = GameCanvas.openResource("lvlUp");
        try {
            // lvlUp holds maxLevel, then one byte per level at offset 1 + level, then the choice
            // bytes; choice k is at offset maxLevel + 2 + k.
            int maxLevel = dataInputStream.readByte();
            // At or above maxLevel the stream is closed in finally and false is returned.
            if (maxLevel <= level) {
                return false;
            }
            dataInputStream.skip(level);
            int bonusByte1 = dataInputStream.readByte();
            // Each bonus byte packs four 2-bit gains: speed in bits 6-7, hp in 4-5, mp in 2-3 and
            // damage in 0-1. 0x9B gives 2, 1, 2 and 3.
            int speed = (bonusByte1 >> 6) & 3;
            int hp = (bonusByte1 >> 4) & 3;
            int mp = (bonusByte1 >> 2) & 3;
            int dmg = bonusByte1 & 3;
            // Skips to just past the per-level table. The extra skip by one below means choice k
            // is at maxLevel + 2 + k.
            dataInputStream.skip(maxLevel - level - 1);
            if (bonusChoice >= 0) {
                dataInputStream.skip(bonusChoice + 1);
                byte bonusByte2 = dataInputStream.readByte();
                speed += ((bonusByte2 >> 6) & 3);
                hp += ((bonusByte2 >> 4) & 3);
                mp += ((bonusByte2 >> 2) & 3);
                dmg += (bonusByte2 & 3);
                unlockFlag(bonusChoice);
            }
            // Adds 5 points for classes other than 0, but applyLevelBonus then sets the points to
            // the full level bonus.
            addStats(speed, hp, mp, dmg, getClassId() == 0 ? 0 : 5, 1);
            applyLevelBonus();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                dataInputStream.close();
            } catch (Exception ex) {
            }
        }
        // True only if the level changed; any read failure returns false.
        return level != getLevel();
    }

    private static void unlockFlag(int bit) {
        if (bit == 1) {
            // quests[3] is quest 0's packed type field, so bit 1 raises getRange by 2. It also
            // gives each friendly mob 2 more frameIndex.
            quests[3] += 2;
            if (mobs != null) {
                for (int i = 0; i < mobs.length; i++) {
                    if (mobs[i].friendly) {
                        mobs[i].frameIndex += 2;
                    }
                }
            }
        }
        flags |= (1 << bit);
    }

    public static boolean hasFlag(int flagBit) {
        // Only bits 0-30 can return true, because bit 31 makes the masked value negative.
        if ((flags & (1 << flagBit)) > 0) {
            return true;
        }
        return false;
    }

    public static final int[] getPendingRewards() {
        int level = getLevel();
        // Rewards are due when the level is a multiple of 3.
        if (((level + 1) - 1) % 3 == 0) {
            int flagIndex;
            // At level 6 with class 1: flagIndex is 1 and the record index is 1 + 12 = 13. At
            // level 0 flagIndex is -1.
            int recordIndex = (flagIndex = ((level + 1) - 4) / 3) + 6 * (getClassId() + 1);
            return new int[]{flagIndex, recordIndex};
        }
        return null;
    }

    public static final byte[] buildRewardText(int flagIndex) {
        byte[] message = new byte[0];
        int line;
        // Flag index 19 uses text 566, 12 uses 565 and 0-7 use 557 + index. Index -1 also gives
        // line -1, so it falls through to build text from the lvlUp bytes.
        if ((line = flagIndex == 19 ? 9 : flagIndex == 12 ? 8 : flagIndex < 8 ? flagIndex : -1) != -1) {
            message = GameCanvas.getText(557 + line);
        } else {
            try {
                DataInputStream dataInputStream = GameCanvas.openResource("lvlUp");
                if (flagIndex == -1) {
                    // -1 reads the byte for the next level; other indexes read their choice byte
                    // at maxLevel + 2 + flagIndex.
                    dataInputStream.skip(getLevel() + 1);
                } else {
                    dataInputStream.skip(dataInputStream.readByte() + flagIndex + 1);
                }
                byte bonusByte = dataInputStream.readByte();
                int[] bonuses = new int[]{((bonusByte >> 6) & 3), ((bonusByte >> 4) & 3), ((bonusByte >> 2) & 3), (bonusByte & 3)};
                for (int i = 0; i < 4; i++) {
                    if (bonuses[i] != 0) {
                        message = GameCanvas.appendText(message, GameCanvas.getText(496), (byte) 0);
                        message = GameCanvas.appendText(message, GameCanvas.encodeText("" + bonuses[i]), (byte) -1);
                        // The tag ids map gain 0 to 504, gain 1 to 505, mp to 507 and damage to
                        // 506.
                        message = GameCanvas.appendTag(message, 504 + (i == 2 ? 3 : i == 3 ? 2 : i), (byte) -1);
                        message = GameCanvas.appendTag(message, -1, (byte) -1);
                    }
                }
                dataInputStream.close();
            } catch (Exception ex) {
            }
        }
        // A read error returns whatever text was built before it.
        return message;
    }
}
