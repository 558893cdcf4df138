#!/usr/bin/env python3
"""Writes the game's resource files (placeholder art, silent sounds, tables, texts and levels)
into src/main/resources. Formats follow the readers: HG (colours, fonts, languages, the
read*Array helpers) and UiHelper (loadLevel, readGrid, readMapState, runScript).
Run: python3 tools/make_resources.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as out:
        out.write(data)


def u16(*v):
    return struct.pack('>%dH' % len(v), *v)


def i32(*v):
    return struct.pack('>%di' % len(v), *v)


# ---------------------------------------------------------------- texts
# A text id is file << 16 | index. Ids the code uses literally are set first; t() appends the rest.
M, C, H, I, T, Z = range(6)
FILES = ['MAIN', 'CAMPAIGN', 'HELP', 'INGAME', 'TUTORIAL', 'Z_HG_ADDITIONAL']
TEXT = [{} for _ in FILES]


def fixed(f, first, *texts):
    for k, s in enumerate(texts):
        TEXT[f][first + k] = s


def t(f, s):
    """Id of text s in file f; appended if the file does not hold it yet."""
    for k, v in TEXT[f].items():
        if v == s:
            return f << 16 | k
    k = max(TEXT[f], default=-1) + 1
    TEXT[f][k] = s
    return f << 16 | k


fixed(M, 0, 'HG', 'Are you sure?', 'Skip animations and messages', 'Continue',
      'Made by the HG team')
fixed(M, 6, *['Battle %d' % (k + 1) for k in range(12)])  # scenario names 0-11
fixed(M, 18, 'Back', 'Campaign')
fixed(M, 22, 'Continue the campaign')
fixed(M, 35, 'Recommended')  # list rows with exactly this label get highlight colours
fixed(M, 37, 'Two players')
fixed(M, 41, 'Select')
fixed(M, 47, 'Skirmish')
fixed(M, 49, 'Next building')
fixed(M, 58, 'New campaign', 'Tutorial')
fixed(M, 64, 'Map overview', 'Close',
      'Skip the rest of the tutorial and start the campaign?',
      'Restart', 'A saved game exists. Overwrite it?')
fixed(M, 71, 'Total score:')
fixed(M, 73, 'Restart this level from the beginning?')

# Controls text (HG.buildDialogText(1)), lines "keys: action, detail". The keys are a suggested layout.
fixed(H, 40, 'Information about the cell under the cursor', 'Show or hide the map overview',
      'End turn', 'Objectives', '1', 'Right', 'Up', 'Down', 'Left', '0', 'Fire', '4',
      'Left soft key', '2', '3', '8', 'Right soft key', '6', '*', '7', '#', '9', 'Any other key',
      'centre the map on it', 'cursor right', 'game menu on the map', 'centre the map on it',
      'previous entry', 'next entry', 'cursor left', 'open the action ring', 'same as Fire',
      'Move right', 'Next unit', 'Back', 'Move up', 'Move down', 'Move left', 'Select', 'Confirm')

fixed(I, 20, 'Some units have not acted yet. End the turn anyway?')
fixed(I, 25, 'No unit can take this item.')
fixed(I, 37, 'Not enough money.', 'Player 1, it is your turn.', 'Player 1 has lost',
      'Player 2, it is your turn.', 'Player 2 has lost', 'Quit')
fixed(I, 47, 'Equipment')
fixed(I, 60, 'Recruit', 'Disband unit', 'Sell equipment', 'Campaign')
fixed(I, 65, 'Promoted!', 'You have taken this town.', 'You have taken this castle.',
      'The enemy has taken this town.', 'The enemy has taken this castle.',
      'Quit to the main menu? The game is saved.', 'Warning',
      'You cannot have more than 10 units.', 'There is no free cell next to the building.')
fixed(I, 76, 'Bonus objectives:', 'Enemy units destroyed:', 'Own units lost:', 'Battles played:',
      'Battles won:')
fixed(I, 82, 'Status:')
fixed(I, 85, 'Income:', 'Condition:', 'Intact', 'Damaged', 'Badly damaged', 'In ruins',
      'Secondary objective:', 'Money:', 'Objective:', 'Score:', 'Turn:', 'Turns left:')
fixed(I, 101, 'Sell value')

# ---------------------------------------------------------------- colours, fonts, language header
COLOURS = [0x000000, 0x202020, 0x404040, 0xFFFFFF, 0x808080, 0xA0A0A0, 0x303060, 0xC0C0C0,
           0xFFFF80, 0x000000, 0x606060, 0x909090, 0xB0B0B0, 0x604020, 0x3060FF, 0xFF3030,
           0x4080FF, 0xFF6060, 0x208020, 0x804080, 0x408080, 0x808040, 0x306030, 0x2040A0,
           0x50A050, 0x305030, 0x203050, 0x808080, 0xFFFF00, 0x000000, 0x404080, 0x804040,
           0x408040, 0x606000, 0xFFFFFF, 0x102010, 0xFFFFFF, 0x000000, 0x600060, 0x006060,
           0x606060, 0x303030, 0xC08040, 0xFFFFFF, 0x000000, 0xFFFFFF, 0x000000, 0x4040C0,
           0xC04040, 0xFFD080, 0x000000, 0xFFA000]  # indices 0-51; the code uses up to 51

# fonts 0-3: proportional face (bit 2); font 1 bold (bit 6), font 3 small (bit 4)
FONTS = [0x04, 0x44, 0x04, 0x14]

# ---------------------------------------------------------------- sprite sets (/l and /<set>.png)
# set: (frame count, frames per row, width, height, flat colour). Row count follows.
UNIT_COLOURS = [0xC03030, 0x30A0C0, 0xC0C030, 0xE0E0E0]
SETS = {0: (4, 4, 32, 32, 0x40A040), 1: (5, 5, 32, 32, 0x206020), 2: (117, 13, 32, 32, 0x60C060),
        3: (3, 3, 82, 64, 0x906030), 4: (3, 3, 82, 64, 0x604020), 5: (6, 3, 12, 12, 0xFF8000),
        33: (1, 1, 16, 16, 0x404040), 34: (42, 6, 32, 32, 0xFFFFA0), 35: (4, 4, 32, 32, 0xB0B0B0),
        36: (6, 6, 32, 32, 0x202040), 37: (4, 4, 48, 16, 0xC00000), 38: (22, 11, 8, 10, 0xFFFF00),
        39: (3, 3, 32, 32, 0xFFFFFF), 40: (20, 20, 32, 32, 0x8080FF), 41: (22, 11, 6, 8, 0xFFE060),
        42: (33, 11, 6, 8, 0xE0E0E0), 43: (3, 3, 24, 7, 0x00C000), 44: (5, 5, 12, 12, 0xC0A000),
        45: (1, 1, 32, 32, 0x8080A0), 46: (15, 15, 8, 8, 0x405080), 47: (3, 3, 16, 16, 0xA0C0FF),
        48: (1, 1, 24, 20, 0x304060), 49: (1, 1, 120, 40, 0xD0A030), 50: (1, 1, 40, 40, 0x707070),
        51: (2, 2, 15, 16, 0x806020), 52: (2, 2, 12, 12, 0xFFC000), 53: (3, 3, 16, 20, 0x283850),
        54: (3, 3, 10, 10, 0x505050), 56: (1, 1, 4, 16, 0xA0A0A0), 57: (2, 2, 6, 6, 0xFF00FF),
        58: (1, 1, 8, 3, 0xFFD700), 59: (1, 1, 240, 48, 0x303030), 60: (1, 1, 40, 40, 0x585858),
        61: (4, 4, 12, 12, 0x90C090), 62: (1, 1, 130, 30, 0x403020), 63: (4, 4, 24, 20, 0xC08060),
        64: (2, 2, 32, 32, 0x8B4513)}
for k, colour in enumerate(UNIT_COLOURS):  # unit type k: base set 6+k, move +9, attack +18
    for extra in (0, 9, 18):  # 6 facings (rows) of 2 frames
        SETS[6 + k + extra] = (12, 2, 32, 32, colour)


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- screens (/s) and menus (/m)
# Each entry: (text id, action/target, type, arg).
LOGO, TITLE, LABEL, RKEY, LKEY, PANEL, UNIT = 55, 51, 50, 52, 53, 58, 61
WRAP, GEN, CARD, OPEN, CMD, TOGGLE = 64, 65, 66, 100, 101, 102
BACK = (t(M, 'Back'), 18, RKEY, 2)  # command 18: close the screen, back to the menu that opened it


def front(title, *entries):
    return [(-1, -1, LOGO, -1), (title, -1, TITLE, -1)] + list(entries)


def toggles(label, on, off, group):
    return [(t(M, label), -1, LABEL, -1), (t(M, 'On'), on, TOGGLE, group),
            (t(M, 'Off'), off, TOGGLE, group)]


SCREENS = {
    1: front(t(M, 'Main menu'), (t(I, 'Campaign'), 31, CMD, 0), (t(M, 'Skirmish'), 33, CMD, 0),
             (t(M, 'Two players'), 34, CMD, 0), (t(M, 'Tutorial'), 32, CMD, -1),
             (t(M, 'Options'), 7, OPEN, -1), (t(M, 'Help'), 6, OPEN, -1),
             (t(M, 'About'), 9, OPEN, -1), (t(M, 'Statistics'), 25, CMD, 0),
             (t(M, 'Exit'), 2, CMD, -1)),
    2: front(t(M, 'Sound'), (t(M, 'Turn the sound on?'), -1, WRAP, -1),
             (t(M, 'Yes'), 6, CMD, -1), (t(M, 'No'), 7, CMD, -1)),  # first screen after loading
    3: [], 4: [], 5: [], 18: [], 23: [], 24: [],  # built by HG.showScreen / UiHelper
    6: front(t(M, 'Help'), (t(M, 'Units'), 8, OPEN, -1)),  # + Controls (10), below
    7: front(t(M, 'Options'), *(toggles('Sound', 1, 0, 0) + toggles('Vibration', 2, 3, 1)
                                + toggles('Battle animations', 6, 7, 2)
                                + toggles('Fast unit movement', 8, 9, 3)
                                + [(t(M, 'OK'), 11, LKEY, 0), (t(M, 'Cancel'), 12, RKEY, 2)])),
    9: front(t(M, 'About'), (-1, 0, GEN, -1)),
    19: front(19, (t(M, 'No campaign statistics yet.'), -1, WRAP, -1)),
    20: front(t(M, 'Statistics'), (-1, 6, GEN, -1)),
    21: front(t(M, 'Campaign complete'), (t(M, 'You have won the campaign!'), -1, WRAP, -1),
              (t(M, 'Main menu'), 24, CMD, -1)),
    22: [(-1, -1, PANEL, -1), (-1, -1, UNIT, 0), BACK],  # title = unit name (HG)
    25: front(t(M, 'Game menu'), (t(M, 'Continue'), 18, CMD, -1),
              (t(M, 'Restart'), 22, CMD, -1),  # entry 3: hidden by HG for two players
              (t(M, 'Options'), 7, OPEN, -1), (t(M, 'Help'), 6, OPEN, -1),
              (t(M, 'Quit to the main menu'), 36, CMD, -1), BACK),
    26: [(t(I, 'Message'), -1, PANEL, -1), (-1, -1, WRAP, -1),  # level script message: text
         (t(M, 'Continue'), 37, RKEY, 2)],                     # set by UiHelper (op 81)
    29: [(-1, -1, PANEL, -1), (-1, 5, GEN, -1), BACK],  # title = scenario name (HG)
    32: [(-1, -1, PANEL, -1), (-1, 0, CARD, 0), BACK],  # terrain and tiles filled by HG
    33: [(-1, -1, PANEL, -1), (-1, 7, GEN, -1), BACK],  # title = building name (HG)
}
SCREENS[30] = SCREENS[31] = front(-1, (t(M, 'Main menu'), 23, CMD, -1))  # title set by HG

DLG, RICON, LICON, MTEXT, MGEN, CURSOR, SUB, ACT, TOSCREEN = 10, 12, 13, 14, 15, 16, 80, 81, 84
OK_ICON = (-1, -1, LICON, 0)  # left soft key icon: confirm (entry 0)
NO_ICON = (-1, 0, RICON, 2)   # right soft key icon: action 0, close


def dialog(title, action, body, right=NO_ICON):
    """Centred dialog: title and action (run by select), wrapped text, soft-key icons."""
    return [(title, action, DLG, -1), (body, -1, MTEXT, -1), OK_ICON] + ([right] if right else [])


def generated(title, action, text):  # as dialog, with HG.buildDialogText(text) as its text
    return [(title, action, DLG, -1), (-1, text, MGEN, -1), OK_ICON, NO_ICON]


def message(title, body):  # one OK icon; action 0 closes
    return dialog(title, 0, body, right=None)


def ring(*items):  # icons around the cursor (slots 0-5), then the cursor and tooltip entry
    return [(t(I, text), action, kind, icon) for text, action, kind, icon in items] + \
        [(-1, -1, CURSOR, -1)]


CANCEL = ('Cancel', 0, ACT, 0)
UNIT_INFO = ('Unit information', 4, ACT, 8)
TERRAIN = ('Terrain', 26, ACT, 3)
MENUS = {
    0: [],
    1: ring(CANCEL, ('Done', 18, ACT, 5), ('Guard', 21, ACT, 6), ('Rest', 20, ACT, 7),
            ('Unit information', 17, ACT, 8), ('More', 23, SUB, 9)),  # own unit
    2: ring(CANCEL, ('Move here', 15, ACT, 13)),  # selected unit, reachable cell
    3: ring(CANCEL, ('End turn', 1, ACT, 1), ('Objectives', 25, ACT, 2), TERRAIN,
            ('Game menu', 25, TOSCREEN, 4)),  # map
    4: ring(CANCEL, ('Attack', 2, ACT, 14), UNIT_INFO,
            ('Move here', 15, ACT, 13)),  # marked enemy unit or building (move: capture it)
    5: dialog(-1, 3, t(I, 'Recruit this unit?')),  # title = unit name (HG)
    6: generated(-1, -1, 8),  # title and action set by HG
    7: dialog(-1, 6, t(I, 'Buy this item?')),  # title = item name (HG)
    8: generated(t(I, 'Sell equipment'), 24, 4),  # [3] = unit handle, set by its opener
    9: message(-1, -1),  # title = building name, text set by UiHelper
    10: dialog(t(M, 'Tutorial'), 10, t(I, 'Tutorial complete. The campaign starts now.'),
               right=None),
    11: message(t(I, 'Message'), -1),  # text set by HG.showMessage
    12: dialog(-1, -1, -1),  # title, action and text set by HG.showPrompt
    13: [(t(I, 'No units'), 30, TOSCREEN, 1), (t(I, 'You have no units left.'), -1, MTEXT, -1),
         OK_ICON],  # two players: a side without units has lost (select: screen 30)
    14: dialog(t(I, 'Next player'), 7, -1, right=None),  # text set by HG
    15: dialog(t(I, 'Defeat'), 8, t(I, 'You have lost this battle. Select: try again. '
                                      'Back: quit to the main menu.'), right=(-1, 13, RICON, 2)),
    # new campaign: select plays the tutorial first (action 31, then menu 10), the right soft key
    # starts the campaign at once (action 10)
    16: dialog(t(M, 'New campaign'), 31, t(C, 'The enemy has crossed the river. Win twelve '
                                              'battles to drive them back. Play the tutorial '
                                              'first?'), right=(-1, 10, RICON, 2)),
    17: message(t(I, 'Not possible'), I << 16 | 37),  # recruit/equipment refused: money,
    18: message(t(I, 'Not possible'), I << 16 | 72),  # 10 units,
    19: message(t(I, 'Not possible'), I << 16 | 73),  # no free cell,
    20: message(t(I, 'Not possible'), I << 16 | 25),  # no unit can take it
    21: ring(CANCEL, ('Heal', 22, ACT, 15), UNIT_INFO),  # selected healer, marked friend
    22: ring(CANCEL, ('Recruit', 23, TOSCREEN, 16), ('Equipment', 24, TOSCREEN, 17),
             ('Upgrade', 16, ACT, 18), ('Building information', 27, ACT, 19)),  # own building
    23: ring(('Back', 0, ACT, 0), ('Hold', 19, ACT, 10), ('Disband unit', 29, ACT, 11),
             ('Sell equipment', 30, ACT, 12)),  # own unit, "More"
    24: ring(CANCEL, UNIT_INFO, TERRAIN),  # another unit
    25: ring(CANCEL, ('Building information', 27, ACT, 19), TERRAIN),  # another building
}


def jagged(table):
    rows = [sum(table.get(k, []), ()) for k in range(max(table) + 1)]
    return u16(len(rows), 0) + b''.join(u16(len(r)) + i32(*r) for r in rows)


# ---------------------------------------------------------------- terrain (/t)
# class: move cost (< 0: closed to land units), defence, name, description.
# The code fixes 4 (never entered), 6 (land and water), 8 (water only) and 9 (map edge).
TERRAIN_CLASSES = [
    (1, 0, 'Grassland', 'Open ground. Easy to cross, no cover.'),
    (1, 0, 'Road', 'Fast to travel on.'),
    (2, 2, 'Forest', 'Slow to cross, good cover.'),
    (2, 3, 'Hills', 'Slow to cross, very good cover.'),
    (-1, 0, 'Mountains', 'Cannot be crossed.'),
    (3, 0, 'Swamp', 'Very slow to cross, no cover.'),
    (2, 0, 'Ford', 'Shallow water. Land and water units can cross it.'),
    (1, 2, 'Town ground', 'Paved streets, some cover.'),
    (1, 0, 'Deep water', 'Only boats can cross it.'),
    (-1, 0, 'Map edge', 'The edge of the map.')]
GROUND = [0, 5, 8, 7]  # map layer 0 tile -> class: grass, swamp, deep water, town ground
OVERLAY = [1, 2, 3, 4, 6]  # map layer 1 tile -> class: road, forest, hills, mountains, ford

# ---------------------------------------------------------------- /d: levels and type tables
# unit type: sheet, armour class, name, description, strength, strength % / 10 against classes
# 0-3, building damage, cost, moves, sight, range, flags (1 attacks, 2 recruitable, 4 heals,
# 8 land), water substitute, attack sound, move sound
UNIT_TYPES = [
    (6, 0, 'Infantry', 'Foot soldiers. Cheap and steady.',
     10, (10, 8, 10, 10), 5, 100, 3, 2, 1, 11, 0, 10, 9),
    (7, 0, 'Archers', 'Shoot from two cells away. Weak in close combat.',
     8, (10, 6, 10, 10), 3, 150, 3, 3, 2, 11, 1, 10, 9),
    (8, 1, 'Knights', 'Fast armoured riders. Strong but costly.',
     14, (12, 10, 10, 10), 8, 250, 5, 2, 1, 11, 2, 10, 9),
    (9, 0, 'Healers', 'Cannot fight. Heal wounded units next to them.',
     3, (5, 5, 5, 5), 0, 200, 3, 2, 1, 14, 3, -1, 9)]
# equipment: name, owner side, price, strength, moves, sight, hit points
EQUIPMENT = [('Iron sword', 0, 100, 2, 0, 0, 0), ('Leather boots', 0, 80, 0, 1, 0, 0),
             ('Spyglass', 0, 60, 0, 0, 1, 0), ('Shield', 0, 120, 0, 0, 0, 20),
             ('Iron sword', 1, 100, 2, 0, 0, 0), ('Shield', 1, 120, 0, 0, 0, 20)]
# building type: sheet, description, income, max health, repair, flags (1 recruits), upgrade to,
# upgrade cost, defence. Only types 0 and 1 have capture texts and flames.
BUILDING_TYPES = [
    (3, 'A small town. Pays some gold each turn and trains units.', 100, 50, 5, 1, 1, 300, 2),
    (4, 'A castle. Pays more gold, is hard to damage and trains units.', 150, 100, 10, 1, 1, 500, 4)]

SCREENS[8] = front(t(M, 'Units'), *[(t(C, u[2]), 35, CMD, k) for k, u in enumerate(UNIT_TYPES)])
# The controls text on a screen of its own: a screen with a focusable entry scrolls only to that
# entry, so the text below the help screen's entries could not be reached.
SCREENS[6].append((t(M, 'Controls'), 10, OPEN, -1))
SCREENS[10] = front(t(M, 'Controls'), (-1, 1, GEN, -1))

MAP_W = MAP_H = 12  # fits 240x320: at least 240/25+1 columns and 320/32+1 rows
MAP0 = [[2] * MAP_W] + [[2] + [0] * (MAP_W - 2) + [2] for _ in range(MAP_H - 2)] + [[2] * MAP_W]
MAP0[8][4] = 1
for x in (5, 6, 7):
    MAP0[9][x] = 2
MAP1 = [[-1] * MAP_W for _ in range(MAP_H)]
for x, y, tile in ((4, 5, 0), (5, 5, 0), (6, 5, 0), (7, 5, 0), (5, 3, 1), (6, 3, 1), (5, 7, 1),
                   (6, 7, 1), (4, 7, 2), (7, 3, 2), (6, 1, 3), (6, 9, 4)):
    MAP1[y][x] = tile
# buildings: x, y, owner, name, type. A building covers (x-1..x+1, y) and (x, y+1) for even x,
# (x-1..x+1, y+1) and (x, y) for odd x.
BUILDINGS = [(2, 5, 0, 'Westhold', 1), (4, 2, 0, 'Greenfield', 0), (9, 5, 1, 'Easthold', 1),
             (8, 8, 1, 'Stonebridge', 0)]
# per side: base (x, y), then units (x, y, type); all facing 0, rank 0, no equipment
SIDES = [((2, 5), [(3, 4, 0), (4, 6, 1), (3, 7, 2), (2, 3, 3)]),
         ((9, 5), [(8, 4, 0), (7, 6, 1), (9, 3, 2), (8, 7, 0)])]


def tid(text_id):  # byte file + short index
    return struct.pack('>bh', text_id >> 16, text_id & 0xffff)


def grid0(g):  # mode 0: one signed byte per cell
    return u16(MAP_W, MAP_H) + b'\0' + bytes(v & 255 for row in g for v in row)


def grid1(g):  # mode 1: byte -n = n empty cells (-1), byte n >= 0 = n literal bytes follow
    cells, out, k = [v for row in g for v in row], bytearray(), 0
    while k < len(cells):
        j, empty = k, cells[k] == -1
        while j < len(cells) and (cells[j] == -1) == empty and j - k < 127:
            j += 1
        out += bytes([(k - j) & 255]) if empty else bytes([j - k] + [v & 255 for v in cells[k:j]])
        k = j
    return u16(MAP_W, MAP_H) + b'\1' + bytes(out)


def op81(text_id):  # script op 81: show a message (24-bit text id)
    return [81, text_id >> 16, text_id >> 8 & 255, text_id & 255]


NAME = [t(C, b[3]) for b in BUILDINGS]
# triggers: type 82 (enemy unit destroyed), 2 (player took a building), 5 (enemy took one),
# 21 (objectives asked in the tutorial), 1 (player unit arrived on x, y); last byte = script
TRIGGERS = [bytes([82, 0]), bytes([2]) + tid(NAME[2]) + b'\1', bytes([5]) + tid(NAME[0]) + b'\2']
SCRIPTS = [[57, 1, 0, 34, 0, 0, 21, 0, 10, 82],  # no enemy unit with tag 0 left: win
           [82],  # enemy castle taken: win
           [83]]  # own castle lost: lose
TUTORIAL_TRIGGERS = TRIGGERS + [bytes([21, 3]), bytes([1, 7, 3, 4])]
TUTORIAL_SCRIPTS = SCRIPTS + [op81(t(T, 'Select one of your units, then a cell to move to. Attack '
                                          'enemies next to your units. Take the enemy castle '
                                          'Easthold to win.')),
                              op81(t(T, 'Hills give your units more defence.')) + [65]]


def level(triggers, scripts, core=1):
    b = u16(MAP_W, MAP_H) + bytes([2, 5, 2]) + grid0(MAP0) + grid1(MAP1) + bytes([0, 0, 0])
    b += i32(t(C, 'Destroy all enemy units or take the enemy castle Easthold.'),
             t(C, 'Keep your castle Westhold.'))  # goal and rule ints: objective text ids
    b += bytes([len(BUILDINGS)]) + b''.join(struct.pack('>bbb', x, y, owner) + tid(n) + bytes([kind])
                                            for (x, y, owner, _, kind), n in zip(BUILDINGS, NAME))
    for side, ((bx, by), units) in enumerate(SIDES):
        b += bytes([bx, by, len(units)])
        # x, y, type, tag, facing, rank, equipment (-1), AI group, attacked, flags (1: own core unit,
        # a slot that readMapState fills with a unit carried over from the level before, or drops;
        # none in the campaign, whose levels bring their own units)
        # AI groups of side 1: below 10 hold near home, 10 and up seek the enemy
        b += b''.join(struct.pack('>10b', x, y, kind, 0, 0, 0, -1, side * (1 + 9 * (n >= 2)), 0,
                                  core - side > 0)
                      for n, (x, y, kind) in enumerate(units))
    b += bytes([len(triggers)]) + b''.join(triggers)
    b += bytes([len(scripts)]) + b''.join(u16(len(s)) + bytes(s) for s in scripts)
    return u16(len(b)) + b


def type_tables():
    b = u16(len(UNIT_TYPES))
    for sheet, armour, name, desc, strength, pct, *rest in UNIT_TYPES:
        b += bytes([0, sheet, armour]) + tid(t(C, name)) + tid(t(C, desc))
        b += struct.pack('>b4bbhbbbbhbb', strength, *pct, *rest)
    b += u16(len(EQUIPMENT))
    for name, owner, price, strength, moves, sight, hp in EQUIPMENT:
        b += tid(t(C, name)) + struct.pack('>bhb4b', owner, price, 0, strength, moves, sight, hp)
    b += u16(len(BUILDING_TYPES))
    for sheet, desc, income, health, repair, flags, upgrade, upgrade_cost, defence in BUILDING_TYPES:
        b += bytes([0, sheet]) + tid(t(C, desc))
        b += struct.pack('>hbbbbhb', income, health, repair, flags, upgrade, upgrade_cost, defence)
    return b


def level_file():
    # campaign levels 0-12 (skirmish and two players list 0-11), tutorial 13
    records = [level(TRIGGERS, SCRIPTS, 0)] * 13 + [level(TUTORIAL_TRIGGERS, TUTORIAL_SCRIPTS)]
    data = u16(1, len(records)) + b''.join(records) + type_tables()
    return data


# ---------------------------------------------------------------- write everything
def main():
    os.makedirs(OUT, exist_ok=True)
    put('d', level_file())
    # /t: terrain classes (HG.readInt2DArray), then ground and overlay tile -> class (readIntArray)
    put('t', u16(len(TERRAIN_CLASSES), 4)
        + b''.join(i32(cost, defence, t(C, name), t(C, desc)) for cost, defence, name, desc in TERRAIN_CLASSES)
        + u16(len(GROUND)) + i32(*GROUND) + u16(len(OVERLAY)) + i32(*OVERLAY))
    put('s', jagged(SCREENS))
    put('m', jagged(MENUS))
    # /l row: frame count, frames per row, rows, frame width, frame height (all 0: no image)
    rows = [(0, 0, 0, 0, 0)] * (max(SETS) + 1)
    for k, (n, per, w, h, colour) in SETS.items():
        rows[k] = (n, per, -(-n // per), w, h)
        put('%d.png' % k, png(per * w, rows[k][2] * h, colour))
    put('l', u16(len(rows), 5) + b''.join(struct.pack('>5h', *r) for r in rows))
    put('65003.png', png(240, 320, 0x203050))
    put('c', i32(len(COLOURS), *COLOURS))
    put('f', struct.pack('>5h', len(FONTS), *FONTS))
    put('ldf', bytes([0, 1, 2]) + b'en')  # mode 1: always the default code "en"
    for f, name in enumerate(FILES):
        strings = [TEXT[f].get(k, '') for k in range(max(TEXT[f], default=-1) + 1)]
        data = [s.encode('ascii') for s in strings]
        offsets = [2 * len(data) + 5]  # relative to the byte after the size field
        for s in data:
            offsets.append(offsets[-1] + len(s))
        body = bytes([2]) + struct.pack('<%dH' % (len(data) + 2), len(data), *offsets) + b''.join(data)
        put('en.%s.lng' % name, struct.pack('<H', len(body) + 2) + body)
    # silent MIDI for every file of HG.loadSoundTable: one track, end of track after 96 ticks
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x60\xff\x2f\x00'
    for n in (0, 1, 2, 3, 11, 20, 21, 22, 23, 30, 31, 32, 50, 51, 52, 53):
        put('%02d.mid' % n, midi)


main()
