#!/usr/bin/env python3
"""Writes the game data into src/main/resources: defData.sav, quest, q, lvlUp, maps, t, 0.mid, 1.mid.
Formats: as GameState, BattleController and GameCanvas read them; the tunes are tiny placeholders. Run: python3 tools/gendata.py"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def sh(*v):
    return b''.join(struct.pack('>H', x & 0xFFFF) for x in v)


def by(*v):
    return bytes(x & 0xFF for x in v)


# ---------------------------------------------------------------- texts the code names
TEXT = {
    20: 'End turn', 22: 'Menu', 23: 'Magic', 71: 'none', 79: 'Message', 81: '(', 82: ')', 191: '/',
    496: '+', 497: ' x', 498: '%', 504: ' speed', 505: ' attack', 506: ' power', 507: ' leadership',
    513: 'Losses:', 514: 'Kills: ', 515: '|Gold: ', 516: 'Level up!', 517: 'Not enough gold',
    518: 'You stop here.', 519: 'Not enough mana', 520: 'This is the last level.', 528: 'Battle',
    531: 'Melee|Attack|Defence||Shots|Attack|Defence|Range||Damage|Min|Max|||Cost|Tier|Initiative|Walk', 532: 'Skills:',
    # perks shown as text (flags 0..7, 12, 19)
    557: 'Army recovers after battle', 558: '+2 steps on the map', 559: 'Steady: +1 leadership',
    560: '+10% gold', 561: 'More found items', 562: '+2 walk in battle', 563: '+20% melee damage',
    564: '+20% shot damage', 565: 'Mystic: +2 power', 566: 'Champion: +2 attack',
    # item stat slots 0..7
    567: 'Speed', 568: 'Attack', 569: 'Protection from shots', 570: 'Other', 571: 'Power',
    572: 'Leadership', 573: 'Mana', 574: 'Damage', 575: 'Shooters +1 range',
    585: 'Weapon: blade', 586: 'Weapon: bow', 587: 'Weapon: magic', 588: 'Weapon: fire', 589: 'Weapon: holy',
    379: 'The Lich Lord falls and the shrines shine again.|The Order rules the land in peace.|THE END',
    392: 'The Sun King falls and the shrines stay dark.|The Horde rules the land by fear.|THE END',
}
# skill names: text 22 + skill
SKILLS = {2: 'Casts a spell', 4: 'Stunning blow', 5: 'Weakens foes', 6: 'Blinds foes', 7: 'Regenerates',
          8: 'Half damage from arrows', 10: 'Cannot be stunned or charmed', 11: 'Immune to holy',
          12: 'Immune to magic', 13: 'Weak to fire', 16: 'Flying', 17: 'Teleports',
          19: 'Half damage from blades', 23: 'Crushing blow'}
TEXT.update({22 + s: n for s, n in SKILLS.items()})

# script texts get the next free id of 200-370, 380-391, 393-495 in the order they are written
_free = iter(list(range(200, 371)) + list(range(380, 392)) + list(range(393, 496)))


def T(s):
    for i in range(200, 496):   # the same text keeps its id
        if TEXT.get(i) == s:
            return i
    i = next(_free)
    TEXT[i] = s
    return i


# ---------------------------------------------------------------- unit kinds (names 100+kind)
# name, cost, weapon (0 blade 1 bow 2 magic 3 fire 4 holy), initiative, walk, melee atk, shot atk,
# melee def, shot def, shoot range, tier, min dmg, max dmg, skills, projectile sprite, group
UNITS = [
    ('Militia',       10, 0, 3, 2, 2, 0, 1, 1, 0, 1, 1, 2, [], 0, 0),
    ('Archer',        15, 1, 4, 2, 1, 3, 1, 2, 4, 1, 1, 3, [], 45, 0),
    ('Pikeman',       25, 0, 4, 2, 3, 0, 3, 2, 0, 2, 2, 4, [19], 0, 0),
    ('Knight',        30, 0, 5, 3, 4, 0, 4, 3, 0, 2, 3, 5, [], 0, 0),
    ('Cleric',        40, 4, 4, 2, 3, 4, 2, 2, 3, 3, 3, 6, [11], 49, 0),
    ('Wolf',          12, 0, 7, 4, 3, 0, 1, 1, 0, 1, 1, 3, [5], 0, 1),
    ('Elf Archer',    20, 1, 6, 3, 2, 4, 2, 3, 5, 2, 2, 3, [], 46, 1),
    ('Druid',         35, 2, 5, 2, 2, 3, 2, 2, 3, 3, 2, 4, [2], 47, 1),   # casts spell 15
    ('Centaur',       35, 1, 6, 4, 4, 4, 3, 3, 4, 3, 3, 5, [], 46, 1),
    ('Dwarf',         30, 0, 3, 2, 4, 0, 5, 4, 0, 2, 2, 5, [10], 0, 2),
    ('Ranger',        25, 1, 5, 3, 2, 5, 2, 2, 5, 2, 2, 4, [8], 45, 2),
    ('Griffin',       50, 0, 7, 5, 5, 0, 3, 3, 0, 3, 4, 7, [16], 0, 2),
    ('Skeleton',      12, 0, 3, 2, 2, 0, 2, 2, 0, 1, 1, 3, [8], 0, 3),
    ('Zombie',        20, 0, 1, 1, 3, 0, 2, 1, 0, 1, 2, 3, [13], 0, 3),
    ('Ghost',         40, 2, 6, 3, 3, 0, 4, 4, 0, 3, 3, 5, [12, 17], 0, 3),
    ('Vampire',       60, 0, 6, 4, 6, 0, 5, 4, 0, 4, 5, 8, [7, 16], 0, 3),
    ('Shaman',        30, 2, 4, 2, 2, 3, 2, 2, 3, 2, 2, 3, [2], 47, 4),   # casts spell 12
    ('Orc',           25, 0, 4, 3, 4, 0, 3, 2, 0, 2, 2, 5, [4], 0, 4),
    ('Goblin Archer', 15, 1, 5, 3, 1, 3, 1, 1, 4, 1, 1, 3, [2], 48, 4),   # casts spell 18
    ('Dragon',       200, 3, 8, 6, 9, 0, 8, 8, 0, 6, 12, 20, [6, 16, 23], 0, 5),
    ('Spirit',        20, 2, 5, 4, 3, 0, 3, 3, 0, 1, 2, 4, [16], 0, 5),   # summoned by spell 7
]
assert all(2 in UNITS[k][13] for k in (7, 16, 18))


def unit_shorts(k, u):
    name, cost, weapon, init, walk, matk, ratk, mdef, rdef, shoot, tier, lo, hi, skills, proj, _ = u
    assert not {0, 1, 14, 15} & set(skills) and (shoot > 1) == (proj > 0)
    TEXT[100 + k] = name
    air = 2 << 13 if 16 in skills else 0
    bits = sum(1 << s for s in skills)
    return sh(*[200 + 4 * k + s | air for s in range(4)], 100 + k, cost << 8 | weapon << 4 | init,
              walk << 8 | matk, ratk << 8 | mdef, rdef << 8 | shoot << 4 | tier, lo << 8 | hi,
              bits >> 16, bits & 0xFFFF, proj)


# ---------------------------------------------------------------- records: prefixes, then items
STAT = {'speed': 0, 'attack': 1, 'shots': 2, 'power': 4, 'lead': 5, 'mana': 6, 'damage': 7}
# name (None: no prefix, the one script and shop items carry), skill given (-1 none; the header
# shows it as text 22+skill and reads back signed, so only 2 or 3), stats
PREFIXES = [(None, -1, {}), ('Sharp ', -1, {'attack': 1}), ('Arcane ', 2, {})]
# name, slot (0 weapon 1 shield 2 armour 3 helm 4 ring 5 amulet), rarity, icon, stats, prefixes that may roll
ITEMS = [
    ('Short Sword', 0, 1, 50, {'attack': 1}, 6),      # 3
    ('Long Bow', 0, 1, 51, {'damage': 1}, 6),
    ('Battle Axe', 0, 2, 52, {'attack': 2}, 6),
    ('Flame Blade', 0, 3, 53, {'attack': 2, 'damage': 1}, 6),
    ('Buckler', 1, 1, 54, {'shots': 10}, 0),          # 7
    ('Kite Shield', 1, 1, 54, {'lead': 1}, 0),
    ('Tower Shield', 1, 2, 55, {'shots': 20, 'speed': -1}, 0),
    ('Dragon Shield', 1, 3, 55, {'shots': 25, 'lead': 1}, 0),
    ('Leather Armour', 2, 1, 57, {'lead': 1}, 0),     # 11
    ('Chain Mail', 2, 2, 57, {'lead': 2}, 0),
    ('Plate Armour', 2, 2, 58, {'lead': 3, 'speed': -1}, 0),
    ('Elven Mail', 2, 3, 58, {'lead': 2, 'speed': 1}, 0),
    ('Leather Cap', 3, 1, 59, {'lead': 1}, 0),        # 15
    ('Iron Helm', 3, 1, 59, {'attack': 1}, 0),
    ('Horned Helm', 3, 2, 60, {'attack': 1, 'lead': 1}, 0),
    ('Crown', 3, 3, 60, {'power': 1, 'mana': 5}, 0),
    ('Silver Ring', 4, 1, 61, {'mana': 3}, 4),        # 19, also the widow's quest item
    ('Ring of Speed', 4, 1, 61, {'speed': 1}, 4),
    ('Ring of Power', 4, 2, 62, {'power': 1}, 4),
    ('Ring of Might', 4, 3, 62, {'attack': 2}, 4),
    ('Amulet of Mana', 5, 1, 63, {'mana': 5}, 0),     # 23
    ('Talisman', 5, 2, 63, {'power': 1}, 0),
    ('Holy Symbol', 5, 2, 64, {'lead': 1, 'mana': 2}, 0),
    ('Eagle Eye', 5, 3, 64, {'damage': 1}, 0),        # 26: the relic, shooters +1 range
]
RING = 19
assert len(PREFIXES) + len(ITEMS) == 27 and ITEMS[RING - 3][0] == 'Silver Ring'


def record(name_id, header, level_rarity, price, skill, stats, prefix_bits):
    mask = sum(1 << STAT[s] for s in stats)
    vals = [v for _, v in sorted((STAT[s], v) for s, v in stats.items())]
    return sh(name_id, header) + by(level_rarity, price, skill, mask, *vals) + sh(prefix_bits)


def records():
    out = b''
    for i, (name, skill, stats) in enumerate(PREFIXES):
        if name:
            TEXT[159 + i] = name
        out += record(159 + i if name else -1, (skill & 7) << 13, 0, 0, skill, stats, 0)
    for i, (name, slot, rarity, icon, stats, pre) in enumerate(ITEMS):
        TEXT[162 + i] = name
        out += record(162 + i, 7 << 13 | icon, slot << 4 | rarity, (0, 60, 150, 250)[rarity], -1, stats, pre)
    return by(len(PREFIXES), len(PREFIXES) + len(ITEMS)) + out


# ---------------------------------------------------------------- spells 0..24 (names 130+id)
# name, icon, target group, divisor, attack change, defence change, initiative change, damage/10,
# mana, rarity, duration, stun (0 may stun, -1 none)
SPELLS = [
    ('Bless', 70, 0, 1, 2, 0, 0, 0, 2, 1, 2, -1),
    ('Precision', 70, 0, 1, 0, 0, 0, 0, 3, 1, 2, -1),      # raises min damage
    ('Fire Arrow', 74, 1, 1, 0, 0, 0, 2, 2, 1, 0, -1),
    ('Dispel', 86, 1, 1, 0, 0, 0, 0, 2, 1, 0, -1),
    ('Stone Skin', 70, 0, 1, 0, 3, 0, 0, 3, 1, 3, -1),
    ('Haste', 70, 0, 1, 0, 0, 3, 0, 2, 1, 2, -1),
    ('Heal', 82, 0, 1, 0, 0, 0, 5, 4, 2, 0, -1),           # heals, raises the dead
    ('Summon Spirits', 90, 2, 1, 0, 0, 0, 0, 6, 3, 0, -1),  # summons kind 20
    ('Fireball', 74, 5, 1, 0, 0, 0, 3, 5, 2, 0, -1),
    ('Lightning', 78, 1, 1, 0, 0, 0, 4, 4, 2, 0, 0),
    ('Poison', 78, 1, 1, 0, 0, 0, 0, 3, 2, 3, -1),
    ('Storm', 78, 3, 1, 0, 0, 0, 2, 7, 3, 0, -1),
    ('Cleanse', 86, 2, 1, 0, 0, 0, 0, 3, 2, 0, -1),        # cast by Shamans
    ('Regeneration', 82, 0, 1, 0, 0, 0, 2, 4, 2, 2, -1),
    ('Weakness', 78, 1, 1, 2, 2, 0, 0, 3, 1, 2, -1),
    ('Battle Cry', 70, 2, 1, 1, 0, 0, 0, 5, 2, 2, -1),     # cast by Druids
    ('Slow', 78, 3, 1, 0, 0, 2, 0, 4, 2, 2, -1),
    ('Mind Blast', 78, 6, 1, 0, 0, 0, 3, 5, 3, 0, -1),
    ('Arrow Rain', 74, 3, 1, 0, 0, 0, 1, 4, 2, 0, -1),     # cast by Goblin Archers
    ('Holy Light', 94, 1, 1, 0, 0, 0, 4, 5, 3, 0, -1),
    ('Arrow Shield', 70, 0, 1, 0, 0, 0, 0, 3, 1, 3, -1),
    ('Purge', 86, 4, 1, 0, 0, 0, 0, 6, 3, 0, -1),
    ('Charm', 90, 1, 1, 0, 0, 0, 0, 8, 3, 2, -1),
    ('Banish', 94, 1, 1, 0, 0, 0, 0, 4, 2, 0, -1),
    ('Mana Spring', 90, 2, 1, 0, 0, 0, 0, 1, 3, 0, -1),    # restores mana
]


def spells():
    out = by(len(SPELLS))
    for i, (name, icon, grp, div, atk, df, ini, dmg, mana, rar, dur, stun) in enumerate(SPELLS):
        TEXT[130 + i] = name
        out += sh(130 + i, icon, mana << 8 | rar << 4 | dur, grp << 12 | div << 8 | atk << 4 | df,
                  ini << 8 | dmg, stun)
    return out


# shop: side (0 units, 1 items, 2 spells), tier, price per piece, unit kind / record / spell
SHOP = [(0, 1, 10, 0), (0, 1, 15, 1), (0, 1, 30, 3), (0, 2, 40, 4), (0, 2, 35, 8), (0, 3, 50, 11),
        (1, 1, 60, 3), (1, 1, 60, 7), (1, 1, 60, 11), (1, 2, 150, 12), (1, 2, 150, 21), (1, 3, 250, 26),
        (2, 1, 80, 0), (2, 1, 80, 2), (2, 1, 80, 5), (2, 2, 150, 6), (2, 2, 150, 9), (2, 3, 300, 11)]


def defdata():
    return (sh(len(UNITS)) + b''.join(unit_shorts(k, u) for k, u in enumerate(UNITS)) + records() + spells()
            + by(len(UNITS), *[u[15] for u in UNITS])
            + by(len(SHOP)) + b''.join(sh(s | t << 2, p, i) for s, t, p, i in SHOP))


# ---------------------------------------------------------------- lvlUp: speed<<6 | attack<<4 | leadership<<2 | power
BASE = [0x1C] + [(0x14, 0x05, 0x14, 0x45)[i % 4] for i in range(19)]   # level 0: attack 1, leadership 3
PERKS = [0, 0, 0x04, 0, 0, 0, 0, 0, 0x10, 0x04, 0x01, 0x40, 0x02, 0x14, 0x05, 0x11, 0x50, 0x08, 0x12,
         0x20, 0x18, 0x09, 0x21, 0x06]   # flags 0..23; 2, 12 and 19 match their texts


def lvlup():
    return by(len(BASE), *BASE) + by(0) + by(*PERKS)


# ---------------------------------------------------------------- map actors (quest)
NONE = 0x1FFF
# col, row, world, steps (0 = invisible, still), unit kind, sprite, script step, figure of a standing npc
ACTORS = [
    (4, 5, 0, 4, 0, NONE, 0, None),       # 0 the hero
    (4, 3, 2, 0, 0, NONE, 215, 349),      # 1 hermit: a spell scroll
    (9, 9, 3, 2, 17, 300, 251, None),     # 2 orc chief: a fight, flag 17
    (12, 3, 2, 0, 0, NONE, 1, 350),       # 3 necromancer: runStep 16
    (7, 10, 0, 2, 0, 301, 56, None),      # 4 bandit: a fight
    (4, 4, 1, 0, 0, NONE, 46, 344),       # 5 farmer: gives the quest ring
    (9, 3, 1, 0, 0, NONE, 50, 345),       # 6 widow: takes the quest ring
    (9, 9, 1, 0, 0, NONE, 68, 346),       # 7 ferryman: moves the hero to world 6
    (4, 9, 1, 0, 0, NONE, 82, 347),       # 8 armourer: item shop
    (6, 11, 1, 0, 0, NONE, 122, 348),     # 9 captain: runStep 4, 2, 3
    (13, 5, 0, 0, 0, NONE, 193, 343),     # 10 signpost
    (5, 6, 1, 1, 3, 306, 173, None),      # 11 knight (hidden until step 271): hire
    (5, 5, 9, 1, 0, 307, 175, None),      # 12 traveller (hidden)
    (7, 5, 1, 2, 0, 303, 160, None),      # 13 elder's son (hidden until the elder's quest)
    (5, 5, 10, 1, 0, 307, 177, None),     # 14 traveller (hidden)
    (5, 5, 12, 1, 0, 307, 171, None),     # 15 traveller (hidden)
    (5, 5, 13, 1, 0, 307, 174, None),     # 16 traveller (hidden)
    (4, 4, 3, 0, 0, NONE, 169, 354),      # 17 messenger: runStep 8
    (7, 3, 0, 0, 0, NONE, 13, 340),       # 18 elder: dialog, choice
    (12, 11, 0, 1, 0, 302, 23, None),     # 19 chest: gold
    (8, 6, 2, 0, 2, NONE, 179, 351),      # 20 guard: runStep 9
    (4, 10, 2, 0, 0, NONE, 75, 352),      # 21 mage: spell shop
    (8, 3, 3, 0, 0, NONE, 211, 355),      # 22 priest: runStep 11
    (11, 6, 3, 0, 0, NONE, 266, 356),     # 23 scout: runStep 12
    (5, 8, 0, 0, 0, NONE, 27, 342),       # 24 herald: choice of side, runStep 5/6
    (10, 4, 0, 0, 0, NONE, 14, 341),      # 25 merchant: unit shop
    (11, 10, 2, 0, 0, NONE, 114, 353),    # 26 commander: runStep 7
    (4, 8, 3, 0, 0, NONE, 187, 357),      # 27 sage: runStep 13
    (5, 5, 14, 1, 0, 307, 176, None),     # 28 traveller (hidden)
    (7, 11, 2, 1, 0, 304, 163, None),     # 29-32 shrines: runStep 10
    (13, 6, 2, 1, 0, 304, 164, None),
    (3, 11, 3, 1, 0, 304, 165, None),
    (10, 4, 3, 1, 0, 304, 166, None),
    (7, 6, 3, 0, 12, NONE, 167, 358),     # 33 arena master: runStep 17, 18
    (8, 8, 6, 0, 0, NONE, 168, 346),      # 34 ferryman on the isle: back to world 1
    (7, 8, 7, 1, 15, 305, 172, None),     # 35 lich lord (hidden until step 220): ending 379
    (7, 8, 7, 1, 3, 308, 170, None),      # 36 sun king (hidden until step 231): ending 392
]


def quest():
    return by(len(ACTORS)) + b''.join(by(c, r, w) + sh(st | k << 4, spr, step)
                                      for c, r, w, st, k, spr, step, _ in ACTORS)


# ---------------------------------------------------------------- script (q)
# Steps are [op, args...]; a key or an argument naming a step as a string is a helper step that
# gets a free number. Op 6 choices and redirecting runSteps (-2,-4,-7..-13,-17) come last in a sequence.
def ITEM(r): return 1 | r << 2


def SCROLL(s): return 2 | s << 2


def QITEM(i): return 3 | i << 2


shrine = [13, 3, 'shrine_txt', 'rm', 'shrine_count']
traveller = [12, T('Traveller: Safe roads to you, stranger.')]
SCRIPT = [
    (0, [2]),                                               # plain battle
    (4, [6, T('Wanderers'), T('A band of fighters blocks your way. They would serve you for pay.'), 2,
         T('Hire them'), 'hire', T('Attack'), 0]),
    ('hire', [4, -1]),
    ('leave', [4, 0]),
    ('rm', [9, -1]),
    # world 0
    (13, [13, 2, 'elder_hi', 'elder_ask']),
    ('elder_hi', [12, T('Elder: Welcome, traveller. Bandits and worse roam our lands since the old king fell.')]),
    ('elder_ask', [6, T('Elder'), T('Will you help our village?'), 2, T('Gladly'), 'elder_yes',
                   T('Not now'), 'leave']),
    ('elder_yes', [13, 5, 'elder_gift_txt', 'elder_gift', 'elder_gold', 'son_come', 'elder_set']),
    ('elder_gift_txt', [12, T('Elder: Take this sword and some gold. My son waits for you at the farms in the east.')]),
    ('elder_gift', [8, ITEM(3)]),
    ('elder_gold', [4, 500]),
    ('son_come', [5, 13, 1, 7, 5]),
    ('elder_set', [3, 'elder_done', -1]),
    ('elder_done', [12, T('Elder: Go east to the farms, my son waits there.')]),
    (193, [12, T('Signpost: East - the farms. Further east - the keep of the Order.')]),
    (14, [13, 2, 'merchant_hi', 'shop_units']),
    ('merchant_hi', [12, T('Merchant: Soldiers for hire, paid by the head.')]),
    ('shop_units', [7, 0]),
    (23, [13, 3, 'chest_txt', 'chest_gold', 'rm']),
    ('chest_txt', [12, T('You find a chest full of coins.')]),
    ('chest_gold', [4, 300]),
    (56, [13, 3, 'bandit_hi', 0, 'rm']),
    ('bandit_hi', [12, T('Bandit: Your gold or your life!')]),
    (27, [6, T('Herald'), T('The Order of the Sun and the Iron Horde both seek captains. Whom will you serve?'), 3,
          T('The Order'), 'join_order', T('The Horde'), 'join_horde', T('Neither yet'), 'leave']),
    ('join_order', [13, 3, 'set_order', 'order_txt', 'herald_set']),
    ('set_order', [4, -5]),
    ('order_txt', [12, T('Herald: The Order welcomes you. Its commander waits in the keep east of the farms.')]),
    ('join_horde', [13, 3, 'set_horde', 'horde_txt', 'herald_set']),
    ('set_horde', [4, -6]),
    ('horde_txt', [12, T('Herald: The Horde will reward your cruelty.')]),
    ('herald_set', [3, 'herald_done', -1]),
    ('herald_done', [12, T('Herald: Serve your side well.')]),
    # world 1
    (160, [13, 4, 'son_txt', 'son_flag', 'son_gold', 'rm']),
    ('son_txt', [12, T("Son: Father's map shows four old shrines in the east. Pray at all of them.")]),
    ('son_flag', [10, 5]),
    ('son_gold', [4, 200]),
    (46, [13, 4, 'farmer_txt', 'farmer_ring', 'widow_set', 'farmer_set']),
    ('farmer_txt', [12, T('Farmer: I found this silver ring in my field. The widow up north lost one, take it to her.')]),
    ('farmer_ring', [8, QITEM(RING)]),
    ('widow_set', [3, 'widow_thanks', 6]),
    ('farmer_set', [3, 'farmer_done', -1]),
    ('farmer_done', [12, T('Farmer: Wolves again... keep your blade ready.')]),
    (50, [12, T('Widow: I lost my silver ring somewhere in the fields.')]),
    ('widow_thanks', [13, 5, 'widow_txt', 'take_ring', 'widow_gold', 'widow_flag', 'widow_set2']),
    ('widow_txt', [12, T('Widow: My ring! Bless you, take this reward.')]),
    ('take_ring', [14, RING]),
    ('widow_gold', [4, 400]),
    ('widow_flag', [11, 6]),
    ('widow_set2', [3, 'widow_done', -1]),
    ('widow_done', [12, T('Widow: May the sun guide you.')]),
    (68, [6, T('Ferryman'), T('Shall I row you across to the isle?'), 2, T('Cross'), 'to_isle', T('Stay'), 'leave']),
    ('to_isle', [5, 0, 6, 7, 8]),
    (168, [6, T('Ferryman'), T('Shall I row you back to the mainland?'), 2, T('Sail back'), 'to_main',
           T('Stay'), 'leave']),
    ('to_main', [5, 0, 1, 9, 10]),
    (82, [13, 2, 'armourer_hi', 'shop_items']),
    ('armourer_hi', [12, T('Armourer: Blades, shields and rings, the best in the land.')]),
    ('shop_items', [7, 1]),
    (122, [4, -4]),
    (24, [13, 2, 'captain_offer', 'captain_ask']),
    ('captain_offer', [12, T('Captain: My centaurs will ride with you for 2000 gold.')]),
    ('captain_ask', [4, -2]),
    (6, [13, 3, 'captain_deal', 'pay_captain', 'centaurs']),
    ('captain_deal', [12, T('Captain: A deal! My riders are yours.')]),
    ('pay_captain', [4, -2000]),
    ('centaurs', [4, -3]),
    (11, [12, T('Captain: Come back when you have 2000 gold.')]),
    (25, [12, T('Captain: My riders already serve you.')]),
    (173, [13, 2, 'knight_txt', 'hire']),
    ('knight_txt', [12, T('Knight: The commander sent me. My lance is yours, for pay.')]),
    # world 2
    (215, [13, 3, 'hermit_txt', 'hermit_scroll', 'hermit_set']),
    ('hermit_txt', [12, T('Hermit: Take this scroll of healing, it will serve you in battle.')]),
    ('hermit_scroll', [8, SCROLL(6)]),
    ('hermit_set', [3, 'hermit_done', -1]),
    ('hermit_done', [12, T('Hermit: Leave me to my thoughts.')]),
    (1, [13, 3, 'necro_txt', 'zombies', 'necro_set']),
    ('necro_txt', [12, T('Necromancer: The dead will march for you, if you have room for them.')]),
    ('zombies', [4, -16]),
    ('necro_set', [3, 'necro_done', -1]),
    ('necro_done', [12, T('Necromancer: Go now.')]),
    (179, [4, -9]),
    (188, [12, T('Guard: Pass, friend of the Order.')]),
    (205, [13, 3, 'guard_halt', 0, 'guard_set']),
    ('guard_halt', [12, T('Guard: Halt! None pass but the Order.')]),
    ('guard_set', [3, 'guard_done', -1]),
    ('guard_done', [12, T('Guard: Enough! You may pass.')]),
    (75, [13, 2, 'mage_hi', 'shop_spells']),
    ('mage_hi', [12, T('Mage: Scrolls of power, for those who can read them.')]),
    ('shop_spells', [7, 2]),
    (114, [4, -7]),
    (140, [12, T('Commander: Prove yourself. Defeat the orc chief who camps in the east.')]),
    (271, [13, 4, 'commander_thanks', 'relic', 'knight_come', 'commander_set']),
    ('commander_thanks', [12, T('Commander: The chief is dead! Take the Eagle Eye. A knight waits for you at the farms.')]),
    ('relic', [8, ITEM(26)]),
    ('knight_come', [5, 11, 1, 5, 6]),
    ('commander_set', [3, 'commander_done', -1]),
    ('commander_done', [12, T('Commander: The sun be with you.')]),
    (152, [12, T('Commander: The Order has no dealings with you.')]),
    # shrines (worlds 2 and 3)
    (163, shrine), (164, shrine), (165, shrine), (166, shrine),
    ('shrine_txt', [12, T('You pray at the old shrine. It crumbles to dust.')]),
    ('shrine_count', [4, -10]),
    (220, [13, 2, 'light_txt', 'lich_come']),
    ('light_txt', [12, T('The shrines blaze with light. The Lich Lord rises in the south-east to stop you!')]),
    ('lich_come', [5, 35, 7, 7, 8]),
    (231, [13, 2, 'dark_txt', 'king_come']),
    ('dark_txt', [12, T('The shrines turn black. The Sun King rides out in the south-east against you!')]),
    ('king_come', [5, 36, 7, 7, 8]),
    # world 3
    (251, [13, 4, 'chief_txt', 0, 'chief_flag', 'rm']),
    ('chief_txt', [12, T('Orc chief: Your skull will decorate my tent!')]),
    ('chief_flag', [11, 17]),
    (169, [4, -8]),
    (180, [13, 3, 'messenger_order', 'messenger_gold', 'messenger_set']),
    ('messenger_order', [12, T('Messenger: The Order sends you your pay.')]),
    ('messenger_gold', [4, 500]),
    ('messenger_set', [3, 'messenger_done', -1]),
    ('messenger_done', [12, T('Messenger: No more letters today.')]),
    (181, [12, T('Messenger: I carry letters for the Order only.')]),
    (211, [4, -11]),
    (209, [13, 3, 'priest_bless', 'priest_scroll', 'priest_set']),
    ('priest_bless', [12, T('Priest: Take this holy scroll, knight of the sun.')]),
    ('priest_scroll', [8, SCROLL(19)]),
    ('priest_set', [3, 'priest_done', -1]),
    ('priest_done', [12, T('Priest: Go in peace.')]),
    (210, [12, T("Priest: I bless only the Order's knights.")]),
    (266, [4, -12]),
    (212, [12, T('Scout: Two shrines stand by the keep, two more here in the east.')]),
    (187, [4, -13]),
    (216, [12, T("Sage: The Order's light will wake the shrines.")]),
    (214, [12, T('Sage: Darkness answers the Horde at the shrines.')]),
    (167, [4, -17]),
    (302, [13, 3, 'arena_txt', 0, 'arena_win']),
    ('arena_txt', [12, T('Arena master: Five bouts make a champion. Fight!')]),
    ('arena_win', [4, -18]),
    (303, [13, 3, 'champion_txt', 'champion_gold', 'champion_set']),
    ('champion_txt', [12, T('Arena master: Hail, champion! Here is your prize.')]),
    ('champion_gold', [4, 2000]),
    ('champion_set', [3, 'champion_done', -1]),
    ('champion_done', [12, T('Arena master: The crowd still cheers your name.')]),
    # world 7: the two endings
    (172, [13, 3, 'lich_txt', 0, 'good_end']),
    ('lich_txt', [12, T('Lich Lord: The light of your shrines dies with you!')]),
    ('good_end', [4, -14]),
    (170, [13, 3, 'king_txt', 0, 'dark_end']),
    ('king_txt', [12, T('Sun King: Your darkness ends here!')]),
    ('dark_end', [4, -15]),
    # hidden travellers
    (171, traveller), (174, traveller), (175, traveller), (176, traveller), (177, traveller),
]
STEPS = 304   # the code names steps up to 303


def script():
    fixed = {k for k, _ in SCRIPT if isinstance(k, int)}
    free = (n for n in range(STEPS) if n not in fixed)
    num = {k: (k if isinstance(k, int) else next(free)) for k, _ in SCRIPT}
    assert len(num) == len(SCRIPT), 'a step is defined twice'
    offsets, code = [-1] * STEPS, []
    for k, ops in SCRIPT:
        offsets[num[k]] = len(code)
        code += [num[a] if isinstance(a, str) else a for a in ops]
    return sh(STEPS, *offsets) + sh(len(code), *code)


# ---------------------------------------------------------------- maps: 16 worlds on a 4x4 grid
W = [16, 14, 16, 14]   # width by grid column
H = [14, 16, 14, 16]   # height by grid row (neighbours share the edge length)
GRASS, ROAD, SAND, STOP, WATER, FOREST, HILL, ROCK = range(8)
FAR = [(FOREST, 3, 3, 2, 2), (WATER, 8, 7, 2, 2), (HILL, 5, 9, 1, 1)]
# start tile (0,0: the entry points), entry points, features (kind, col, row, w, h),
# wandering stacks (col, row, steps, unit kind, step; step 0 = hire offer or plain battle)
WORLDS = [   # 0 village, 1 farms, 2 keep, 3 the east (entry points), 6 the isle, 7 the last fight
    ((4, 5), [], [(ROAD, 2, 6, 12, 1), (STOP, 8, 6, 1, 1), (WATER, 10, 8, 3, 2), (FOREST, 3, 10, 2, 2),
                  (ROCK, 9, 11, 1, 1)], [(13, 9, 2, 0, 0)]),
    ((3, 8), [], [(WATER, 8, 6, 3, 3), (FOREST, 11, 3, 1, 2), (ROCK, 3, 6, 1, 1), (STOP, 6, 7, 1, 1)],
     [(11, 11, 2, 5, 0), (11, 7, 1, 12, 0)]),
    ((3, 6), [], [(FOREST, 6, 3, 2, 1), (ROCK, 3, 7, 1, 1), (WATER, 9, 8, 2, 2)], [(10, 4, 2, 9, 0), (5, 7, 2, 17, 0)]),
    ((0, 0), [(2, 2), (10, 11)], [(FOREST, 6, 9, 1, 2), (ROCK, 11, 9, 1, 1), (SAND, 2, 6, 3, 1)], []),
    ((6, 4), [], FAR, [(10, 10, 2, 5, 0)]),
    ((6, 4), [], FAR, [(10, 10, 2, 12, 0)]),
    ((3, 3), [], [(WATER, 10, 4, 3, 3), (SAND, 9, 7, 5, 1)], []),
    ((6, 4), [], FAR, []),
    ((6, 4), [], FAR, [(10, 10, 2, 14, 0)]),
    ((6, 4), [], FAR, [(10, 10, 2, 16, 0)]),
    ((6, 4), [], FAR, [(10, 10, 2, 11, 0)]),
    ((6, 4), [], FAR, []),
    ((6, 4), [], FAR, []),
    ((6, 4), [], FAR, [(10, 10, 2, 19, 0)]),
    ((6, 4), [], FAR, []),
    ((6, 4), [], FAR, []),
]


def maps():
    edges = by(*[(w % 4 > 0) | (w % 4 < 3) << 1 | (w > 3) << 2 | (w < 12) << 3 for w in range(16)])
    out = edges
    for w, (start, entries, features, wanderers) in enumerate(WORLDS):
        wd, ht = W[w % 4], H[w // 4]
        tiles = bytearray(wd * ht)
        for kind, c, r, fw, fh in features:
            assert 2 <= c and c + fw <= wd - 2 and 2 <= r and r + fh <= ht - 2, (w, c, r)
            for y in range(r, r + fh):
                tiles[y * wd + c:y * wd + c + fw] = bytes([kind]) * fw
        figures = [(a[0], a[1], a[7]) for a in ACTORS if a[2] == w and a[7]]
        # actor 36 shares the tile of 35: only one of them is ever shown
        spots = entries + [a[:2] for a in ACTORS[1:36] if a[2] == w] + [s[:2] for s in wanderers]
        assert all(tiles[r * wd + c] < 3 for c, r in spots + [start]) and len(set(spots)) == len(spots), w
        out += by(wd, ht, len(entries), *start) + b''.join(sh(c * 8, r * 8) for c, r in entries) + bytes(tiles)
        out += by(len(figures)) + b''.join(by(c, r) + sh(f) for c, r, f in figures)
        out += by(len(wanderers)) + b''.join(by(c, r, st, k) + sh(step) for c, r, st, k, step in wanderers)
    return out


# ---------------------------------------------------------------- tunes: type-0 MIDI, 96 ticks a beat
def midi(program, notes, ticks):
    delta = by(ticks >> 7 | 0x80, ticks & 0x7F) if ticks > 127 else by(ticks)
    ev = by(0, 0xC0, program)
    for n in notes:
        ev += by(0, 0x90, n, 100) + delta + by(0x80, n, 0)
    ev += by(0, 0xFF, 0x2F, 0)
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


TUNES = [midi(0, [60, 64, 67, 72, 67, 64, 65, 69, 72, 69, 65, 67, 71, 74, 72], 192),   # 0: map and menu
         midi(56, [57, 57, 64, 57, 60, 62, 64, 62, 60, 59, 57, 52, 57], 96)]           # 1: battle


def texts(path):
    keep = []   # the lead's lines 600..699 stay as they are
    if os.path.exists(path):
        with open(path) as f:
            keep = [l for l in f.read().splitlines() if l.split(' ', 1)[0].isdigit() and 600 <= int(l.split(' ', 1)[0]) < 700]
    assert all(i < 600 and t.isascii() and '\n' not in t for i, t in TEXT.items())
    return '\n'.join(['%d %s' % (i, TEXT[i]) for i in sorted(TEXT)] + keep) + '\n'


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'defData.sav': defdata(), 'quest': quest(), 'q': script(), 'lvlUp': lvlup(), 'maps': maps(),
             '0.mid': TUNES[0], '1.mid': TUNES[1]}
    files['t'] = texts(os.path.join(OUT, 't')).encode('ascii')   # last: the tables above add names
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
