#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources.

Run from the project root: python3 tools/gen_resources.py
Every picture is a blank placeholder (a plain fill or outline), except the font sheets, whose glyphs are
simple legible shapes so that the menus can be read. The outputs are committed; this script is kept so
that they can be made again.
"""
import os
import struct
import zlib

try:
    import gen_levels
except ImportError:
    gen_levels = None

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png_chunks(width, height, pixel):
    """Returns the (type, data) chunks of an RGBA PNG; pixel(x, y) gives (r, g, b, a)."""
    raw = b''.join(b'\0' + b''.join(struct.pack('BBBB', *pixel(x, y)) for x in range(width))
                   for y in range(height))
    return [(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0)),
            (b'IDAT', zlib.compress(raw, 9))]


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(width, height, pixel):
    """A whole PNG file."""
    body = b''.join(chunk(k, d) for k, d in png_chunks(width, height, pixel))
    return b'\x89PNG\r\n\x1a\n' + body + chunk(b'IEND', b'')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def box(width, height, fill, border):
    """pixel() of a plain picture: fill inside a one-pixel border; None is transparent."""
    clear = (0, 0, 0, 0)
    return lambda x, y: (border if x in (0, width - 1) or y in (0, height - 1) else fill) or clear


# ---- Font -------------------------------------------------------------------------------------------
# Hand-made 5x7 shapes, rows separated by '/', '#' = ink, drawn in 6x9 cells of a 128-pixel sheet.
# Glyph mapping: 0-9 the digits, 10-35 the letters (lower case uses the upper-case shapes), 36-53 the
# punctuation in the order below, 93 the decimal point; a space is byte -1 (the breakable space).
SHAPES = [
    ('0', '.###./#...#/#..##/#.#.#/##..#/#...#/.###.'), ('1', '..#../.##../..#../..#../..#../..#../.###.'),
    ('2', '.###./#...#/....#/...#./..#../.#.../#####'), ('3', '#####/...#./..#../...#./....#/#...#/.###.'),
    ('4', '...#./..##./.#.#./#..#./#####/...#./...#.'), ('5', '#####/#..../####./....#/....#/#...#/.###.'),
    ('6', '..##./.#.../#..../####./#...#/#...#/.###.'), ('7', '#####/....#/...#./..#../.#.../.#.../.#...'),
    ('8', '.###./#...#/#...#/.###./#...#/#...#/.###.'), ('9', '.###./#...#/#...#/.####/....#/...#./.##..'),
    ('A', '.###./#...#/#...#/#####/#...#/#...#/#...#'), ('B', '####./#...#/#...#/####./#...#/#...#/####.'),
    ('C', '.###./#...#/#..../#..../#..../#...#/.###.'), ('D', '####./#...#/#...#/#...#/#...#/#...#/####.'),
    ('E', '#####/#..../#..../####./#..../#..../#####'), ('F', '#####/#..../#..../####./#..../#..../#....'),
    ('G', '.###./#...#/#..../#.###/#...#/#...#/.####'), ('H', '#...#/#...#/#...#/#####/#...#/#...#/#...#'),
    ('I', '###/.#./.#./.#./.#./.#./###'), ('J', '..###/...#./...#./...#./...#./#..#./.##..'),
    ('K', '#...#/#..#./#.#../##.../#.#../#..#./#...#'), ('L', '#..../#..../#..../#..../#..../#..../#####'),
    ('M', '#...#/##.##/#.#.#/#.#.#/#...#/#...#/#...#'), ('N', '#...#/#...#/##..#/#.#.#/#..##/#...#/#...#'),
    ('O', '.###./#...#/#...#/#...#/#...#/#...#/.###.'), ('P', '####./#...#/#...#/####./#..../#..../#....'),
    ('Q', '.###./#...#/#...#/#...#/#.#.#/#..#./.##.#'), ('R', '####./#...#/#...#/####./#.#../#..#./#...#'),
    ('S', '.####/#..../#..../.###./....#/....#/####.'), ('T', '#####/..#../..#../..#../..#../..#../..#..'),
    ('U', '#...#/#...#/#...#/#...#/#...#/#...#/.###.'), ('V', '#...#/#...#/#...#/#...#/#...#/.#.#./..#..'),
    ('W', '#...#/#...#/#...#/#.#.#/#.#.#/#.#.#/.#.#.'), ('X', '#...#/#...#/.#.#./..#../.#.#./#...#/#...#'),
    ('Y', '#...#/#...#/.#.#./..#../..#../..#../..#..'), ('Z', '#####/....#/...#./..#../.#.../#..../#####'),
    ('.', '././././././#'), (',', '../../../../../.#/#.'), ('!', '#/#/#/#/#/./#'),
    ('?', '.###./#...#/....#/...#./..#../...../..#..'), (':', '././#/././#/.'), ('-', '.../.../.../###/.../.../...'),
    ('/', '....#/....#/...#./..#../.#.../#..../#....'), ("'", '#/#/././././.'), ('(', '.#/#./#./#./#./#./.#'),
    (')', '#./.#/.#/.#/.#/.#/#.'), ('+', '...../..#../..#../#####/..#../..#../.....'),
    ('%', '##..#/##..#/...#./..#../.#.../#..##/#..##'), ('$', '..#../.####/#.#../.###./..#.#/####./..#..'),
    ('<', '...#/..#./.#../#.../.#../..#./...#'), ('>', '#.../.#../..#./...#/..#./.#../#...'),
    ('=', '...../...../#####/...../#####/...../.....'), ('"', '#.#/#.#/.../.../.../.../...'),
    ('*', '...../#.#.#/.###./#####/.###./#.#.#/.....'),
]
GLYPH = dict((c, i) for i, (c, s) in enumerate(SHAPES))
GLYPH.update((c.lower(), GLYPH[c]) for c in list(GLYPH) if c.isalpha())
GLYPH_COUNT, DECIMAL_POINT = 94, 93
LINE_HEIGHT, SPACE_WIDTH, SPACING = 9, 3, 1
CELLS_PER_ROW = 21


def font_block(colour):
    """One font block: metrics, then the sheet as IHDR/PLTE/tRNS/IDAT records."""
    rows = [s.split('/') for c, s in SHAPES]
    assert all(len(r) == 7 and len(set(map(len, r))) == 1 for r in rows)
    cell = [((i % CELLS_PER_ROW) * 6, (i // CELLS_PER_ROW) * LINE_HEIGHT) for i in range(len(SHAPES))]
    ink = set()
    for (cx, cy), r in zip(cell, rows):
        ink.update((cx + x, cy + 1 + y) for y in range(7) for x in range(len(r[0])) if r[y][x] == '#')
    height = cell[-1][1] + LINE_HEIGHT
    sheet = png_chunks(128, height, lambda x, y: colour + (255,) if (x, y) in ink else (0, 0, 0, 0))
    # Unused indices show '?'; 93 is the '.' cell.
    index = [i if i < len(SHAPES) else GLYPH['?'] for i in range(GLYPH_COUNT)]
    index[DECIMAL_POINT] = GLYPH['.']
    data = bytes([GLYPH_COUNT]) + bytes(cell[i][0] for i in index) + bytes(cell[i][1] for i in index)
    data += bytes(len(rows[i][0]) for i in index) + bytes([LINE_HEIGHT, SPACE_WIDTH, SPACING])
    chunks = dict(sheet)
    for kind in (b'IHDR', b'PLTE', b'tRNS', b'IDAT'):
        if kind in chunks:
            body = chunks[kind]
            data += struct.pack('>h', len(body)) + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
        else:
            data += struct.pack('>h', -1)
    return data


# ---- Text -------------------------------------------------------------------------------------------
# Plain placeholder text, one entry per segment id the code draws; other ids are empty.
TEXT = {
    1: 'Menu', 2: 'OK', 3: 'Yes', 4: 'No', 6: 'Back', 7: 'Cancel', 10: 'Select', 11: 'OK',
    16: 'Continue?', 17: 'Info', 18: 'Main menu', 19: 'Sound',
    20: 'Continue', 21: 'New game', 22: 'Load game', 23: 'Settings', 24: 'Help', 25: 'About',
    26: 'More games', 27: 'Exit', 28: 'Start a new game?',
    # Longer than the help box (13 lines), so that the page scrolls.
    30: 'Aim with the arrow keys and shoot with fire (5 or the middle key). Star changes the weapon, and '
        'an empty weapon reloads when you fire. The left soft key opens the menu: resume, inventory, '
        'character, map and notes. The right soft key acts on what you aim at: talk to people, open a '
        'stash, trade, or walk to a point. With nothing in sight it uses a medkit, a bandage or an '
        'antirad. Clear every area of a stage, then open the map to travel on. The game is saved when '
        'a new stage begins.',
    31: 'About', 32: 'Quit the game?', 33: 'Return to the main menu?', 34: 'Turn the sound on?',
    35: 'More information will be written here.', 37: 'Pause', 38: 'Go', 39: 'Level ', 41: 'Loading',
    42: 'Music', 43: 'Vibration', 50: 'Inventory', 51: 'Character', 56: 'Map', 57: 'Resume',
    58: 'Main menu', 60: 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 61: 'On', 62: 'Off', 63: ' ', 64: 'kg', 65: '/',
    66: '$', 67: '<', 68: 'Strength', 69: 'Armor', 70: 'Hit chance', 71: 'Resistance', 72: 'Speed',
    73: 'Luck', 74: 'Agility', 75: 'Endurance', 76: '%', 77: 'Points ', 309: 'Weight', 310: 'Price',
    367: 'Notes', 368: 'To be continued', 369: 'Thanks for playing', 370: 'You are dead', 371: 'Next',
    372: 'Store', 373: 'Equip', 374: 'Remove', 375: 'Sell', 376: 'Buy', 377: '/',
    378: 'A quiet morning. You wake up far from home with an empty bag. Find the people of this land, '
         'help them and find your way back.',
    379: 'Code: the team', 380: 'Art: the team', 381: 'Sound: the team', 382: 'Text: the team',
    383: 'Tests: the team', 384: 'Thanks for playing', 385: 'The start area.', 386: 'Closed for now.',
    387: 'Narrator', 388: 'Use', 389: 'Item', 390: 'Go', 391: 'Raise', 392: 'A small 3D shooter',
    393: 'Version 1.0',
}
TEXT.update((311 + i, 'Item %d. Something useful to carry.' % (101 + i)) for i in range(26))
TEXT.update({327: 'Medkit. Restores some health.', 328: 'Bandage. Restores a little health.',
             329: 'Antirad. Protects you for twenty seconds.'})
# Speaker names of object flags 4..21 (GameHud.currentKeyIcon); 21 is the narrator (387).
for code, seg in zip(range(4, 21), (340, 339, 337, 338, 343, 345, 344, 348, 350, 349, 351, 342, 341, 347,
                                    346, 352, 353)):
    TEXT[seg] = 'Speaker %d' % code
# Map texts 354..366 of the slots GameData.getSlotOffset gives 0..12; each is longer than 385.
for seg, slot in zip(range(354, 367), (2, 3, 4, 5, 7, 8, 9, 10, 11, 13, 14, 15, 16)):
    TEXT[seg] = 'Area %d. A new place to explore.' % slot
# GameData's dialogue nodes: 400..421 the speaker line of nodes 0..21, 422..425 the answers.
SPEECH = ('Well met, stranger. The roads here are quiet today, but the quiet does not last. Keep your '
          'weapon ready, watch the windows and the tree line, and come back to me when you have seen '
          'what waits further on. I will be here.')
TEXT.update((400 + i, 'Speaker line %d. %s' % (i, SPEECH)) for i in range(22))
TEXT.update({422: 'About this place', 423: 'Any work?', 424: 'Goodbye', 425: 'Continue'})
SEGMENT_COUNT = 460


def encode(text):
    return bytes(0xFF if c == ' ' else GLYPH[c] for c in text)


def text_tables():
    """The text table: u16 M, M offsets, u16 L, the pool."""
    pool, offsets = b'', []
    for n in range(SEGMENT_COUNT):
        offsets.append(len(pool))
        pool += encode(TEXT.get(n, ''))
    offsets.append(len(pool))
    return struct.pack('>H%dh' % len(offsets), len(offsets), *offsets) + struct.pack('>H', len(pool)) + pool


# ---- Layout -----------------------------------------------------------------------------------------
W = H = 208
IMAGE_COUNT, WINDOW, SHEET, MAP_SIZE = 13, 3, 1, (208, 150)
# Pieces of the UI sheet (image 1): name -> (w, h, filled); blank outlines or fills, or -1 nothing at all
# (plate22, drawn on the settings page over the left soft-key plate, would double its outline).
PIECES = {'plate': (48, 16, 0), 'panel': (72, 16, 0), 'status': (60, 9, 0), 'row': (150, 10, 0),
          'ref': (24, 34, 0), 'icon': (24, 24, 1), 'strip': (196, 36, 0), 'line': (192, 1, 1),
          'cap': (4, 12, 1), 'bar': (112, 12, 0), 'box': (130, 44, 0), 'slot': (26, 26, 0),
          'plate22': (44, 19, -1), 'marker': (10, 10, 0), 'visited': (10, 10, 1), 'dot': (4, 4, 1),
          'digit': (7, 9, 0), 'cursor': (8, 8, 1)}
# Part id -> piece (transform 2 mirrors); part 0 is the window background, image 3.
PARTS = {1: 'plate', 2: ('plate', 2), 3: 'status', 4: 'panel', 5: 'row', 6: 'ref', 7: 'icon', 8: 'strip',
         9: 'line', 10: 'cap', 11: 'bar', 12: 'box', 13: 'slot', 22: 'plate22', 57: 'marker',
         58: 'visited', 60: 'dot'}
PARTS.update((p, 'digit') for p in list(range(94, 106)) + list(range(119, 131)) + [132])
PARTS.update((p, 'cursor') for p in range(106, 113))
PART_COUNT, XP_BAR = 133, 84


def pack(pieces, width):
    """Shelf packing of the sheet pieces; returns the positions and the sheet height."""
    x = y = row = 0
    at = {}
    for name, (w, h, filled) in sorted(pieces.items(), key=lambda kv: -kv[1][1]):
        if x + w > width:
            x, y, row = 0, y + row + 1, 0
        at[name] = (x, y)
        x, row = x + w + 1, max(row, h)
    return at, y + row


def P(x, y):
    return (-1, x, y)


def frames():
    """Frame id -> elements (ref, x, y); ref is a part id, -1 a point or ('F', frame) nested."""
    f = {
        1: [(5, 10, 20), P(0, 0), P(0, 0), (5, 10, 30), (5, 10, 40), (5, 10, 50)],   # dialogue rows
        7: [(1, 0, H - 16)], 8: [(2, W - 48, H - 16)],                                # soft-key plates
        10: [(3, 2, 2), P(2, 2)], 11: [(3, 2, 13), P(14, 13)], 12: [(4, 68, H - 16)],  # HUD bars
        32: [(6, 0, 0)], 34: [(0, 0, 0)],
        # window: title, left and right soft label centres, help scrollbar top, the two plates
        43: [(0, 0, 0), P(104, 36), P(24, 200), P(184, 200), P(168, 35), (1, 0, H - 16), (2, W - 48, H - 16)],
        44: [P(72, 0)], 45: [(0, 0, 0)], 47: [(0, 0, 0)], 49: [(0, 0, 0), (1, 0, H - 16), (2, W - 48, H - 16)],
        # inventory: background, status bar slot (element 6)
        37: [(0, 0, 0)] + [P(0, 0)] * 5 + [P(0, 52)],
        # inventory points: 7 equipment slots (top-left, bottom-right), text block, weight, load, money
        38: sum([[P(6 + 28 * i, 20), P(32 + 28 * i, 46)] for i in range(7)], []) +
            [P(0, 0), P(10, 66), P(198, 66), P(10, 66), P(198, 144), P(156, 56), P(52, 10), P(170, 10)],
        75: [(13, 6 + 28 * i, 20) for i in range(7)], 76: [(8, 6, 148), (9, 8, 62)],
        # map markers of slots 0..15 inside the map picture
        40: [P(0, 0)] * 4 + [P(x, y) for x, y in ((20, 130), (40, 115), (60, 128), (80, 112), (100, 125),
                                                  (120, 108), (140, 120), (165, 105), (185, 90), (170, 70),
                                                  (145, 60), (120, 72), (95, 55), (70, 45), (45, 30), (80, 20))],
        # character sheet: background with the XP bar (nested frame, pieces 8..10), points, overlays
        41: [(0, 0, 0)] + [P(0, 0)] * 4 + [(('F', XP_BAR), 44, 172)],
        XP_BAR: [P(0, 0)] * 8 + [(10, 0, 0), (11, 4, 0), (10, 116, 0)],
        42: [P(12, 14), P(0, 0), P(12, 34), P(120, 34), P(12, 50), P(120, 50), P(12, 66), P(120, 66)] +
            [P(0, 0)] * 4 + [P(12, 84), P(156, 14)] + [P(196, 96 + 14 * i) for i in range(5)],
        79: [(12, 6, 27)], 80: [(9, 8, 90)],
        # stash points: text block 2..5, weight caption and value, load
        46: [P(8, 18), P(200, 48), P(10, 78), P(198, 78), P(10, 78), P(198, 144), P(40, 56), P(40, 68),
             P(0, 0), P(0, 0), P(52, 10)],
        # item screens: top strip 0/1, text block 2..5, captions, values, bottom strip 14/15
        48: [P(8, 18), P(200, 48), P(10, 78), P(198, 78), P(10, 78), P(198, 144), P(40, 56), P(40, 68),
             P(0, 0), P(0, 0), P(104, 56), P(104, 68), P(52, 10), P(170, 10), P(8, 150), P(8, 180)],
        77: [(8, 6, 15), (8, 6, 148)], 82: [(9, 8, 76)], 83: [(9, 8, 76)],
    }
    f.update((n, [(7, 0, 0)]) for n in range(50, 75))   # item icons
    return f


def layout():
    """The layout part of "/d" read by Display2.readLevelData."""
    at, height = pack(PIECES, 200)
    parts = [(SHEET, 0, 0, 1, 1, 0)] * PART_COUNT
    parts[0] = (WINDOW, 0, 0, W, H, 0)
    for p, piece in PARTS.items():
        name, trans = piece if isinstance(piece, tuple) else (piece, 0)
        parts[p] = (SHEET,) + at[name] + PIECES[name][:2] + (trans,)
    table = frames()
    starts, refs = [], []
    for n in range(XP_BAR + 1):
        starts.append(len(refs))
        refs += table.get(n, [])
    starts.append(len(refs))
    ref = [0x8000 | r[1] if isinstance(r, tuple) else r for r, x, y in refs]
    data = struct.pack('>Bh', IMAGE_COUNT, len(parts)) + bytes(p[0] for p in parts)
    for k in range(1, 5):
        data += struct.pack('>%dh' % len(parts), *(p[k] for p in parts))
    data += bytes(p[5] for p in parts) + struct.pack('>h%dh' % len(starts), len(starts) - 1, *starts)
    data += struct.pack('>h', len(refs)) + struct.pack('>%dH' % len(ref), *(r & 0xFFFF for r in ref))
    data += struct.pack('>%dh' % len(refs), *(x for r, x, y in refs))
    data += struct.pack('>%dh' % len(refs), *(y for r, x, y in refs))
    return data, at, height


def sheet(at, height):
    ink = {}
    for name, (x0, y0) in at.items():
        w, h, filled = PIECES[name]
        for y in range(h):
            for x in range(w):
                if filled > 0 or filled == 0 and (x in (0, w - 1) or y in (0, h - 1)):
                    ink[(x0 + x, y0 + y)] = (150, 150, 150, 255) if filled else (200, 200, 200, 255)
    return png(200, height, lambda x, y: ink.get((x, y), (0, 0, 0, 0)))


def main():
    os.makedirs(OUT, exist_ok=True)
    data, at, height = layout()
    write('d', font_block((240, 220, 170)) + font_block((140, 140, 140)) + text_tables() + data)
    write('i0.png', png(W, H, box(W, H, (20, 30, 60, 255), (90, 110, 160, 255))))
    write('i1.png', sheet(at, height))
    write('i2.png', png(W, H, box(W, H, (30, 30, 30, 255), (110, 110, 110, 255))))
    write('i3.png', png(W, H, box(W, H, (24, 24, 24, 255), (100, 100, 100, 255))))
    write('i12.png', png(MAP_SIZE[0], MAP_SIZE[1], box(*MAP_SIZE, (30, 50, 30, 255), (90, 130, 90, 255))))
    if gen_levels:
        gen_levels.main(OUT)


if __name__ == '__main__':
    main()
