#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources/res/, in the formats their readers parse
(RPGGame.seekResource/readSprites/loadImage, GameWorld.loadLevel/loadScript/loadSettings/loadTexts,
SoundPlayer). Images are plain single-colour PNGs and sounds are blank clips: placeholders, no art.
Run from the repository root: python3 tools/make_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "res")


def png(w, h, rgb):
    row = b"\0" + bytes(rgb) * w
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def b(*values):
    return struct.pack(">%db" % len(values), *values)


def sprite_set(frames, sprites):
    """readSprites, plain sets: frames (x, y, w, h); sprites [(frame, offsetX, offsetY), ...]."""
    out = struct.pack(">B", len(frames)) + b"".join(b(*f) for f in frames) + b(len(sprites))
    for steps in sprites:
        out += b(len(steps)) + b"".join(b(*s) for s in steps)
    return out


def tile_set(frames, sprites):
    """readSprites, tile sets: 16 x 16 frames at (x, y); sprites [frame, ...] (one frame each)."""
    out = struct.pack(">B", len(frames)) + b"".join(struct.pack(">hh", *f) for f in frames) + b(len(sprites))
    for frame in sprites:
        out += b(1, frame, 0)
    return out


# ---- res2.r: images and sprite sets, behind an index of (id, length, offset) entries ----
CHAR_FRAMES = [(0, 0, 12, 12), (12, 0, 8, 6), (0, 12, 12, 11)]
BODY = [[(0, 2, 4), (2, 2, 5)]] * 24          # two-frame body, indices 0-23
HEAD = [[(1, 4, 0)]] * 24                      # one-frame head
UI_FRAMES = [(0, 0, 16, 16), (0, 0, 6, 6), (0, 0, 16, 20), (0, 0, 40, 18), (0, 0, 8, 20),
             (0, 0, 8, 6), (0, 0, 8, 5), (0, 0, 8, 3), (0, 0, 8, 2), (0, 0, 8, 1), (0, 0, 16, 4)]
UI = [[(0, 0, 0)], [(1, 5, -6)], [(10, 0, 12)], [(1, 5, -6)], [(0, 0, 0)], [(0, 0, 0)], [(2, 0, 0)],
      [(3, 0, 0)], [(1, 5, 5)], [(4, 0, 0)], [(1, 5, 5)], [(1, 5, 5)], [(1, 5, 5)], [(1, 1, 1)],
      [(1, 5, 5)], [(1, 5, 5)], [(1, 5, 5)], [(1, 5, 5)], [(0, 0, 0)], [(1, 5, 5)], [(1, 5, 5)],
      [(1, 5, 5)], [(1, 5, 5)], [(5, 0, 0), (6, 0, 0), (7, 0, 0), (8, 0, 0), (9, 0, 0)],
      [(5, 0, 0), (6, 0, 0), (7, 0, 0), (8, 0, 0), (9, 0, 0)]]
RESOURCES = [
    (100, png(32, 32, (230, 140, 40))), (101, sprite_set(CHAR_FRAMES, BODY)), (102, sprite_set(CHAR_FRAMES, HEAD)),
    (200, png(32, 32, (150, 70, 170))), (201, sprite_set(CHAR_FRAMES, BODY)), (202, sprite_set(CHAR_FRAMES, HEAD)),
    (300, png(32, 32, (40, 60, 200))), (301, sprite_set(CHAR_FRAMES, BODY)), (302, sprite_set(CHAR_FRAMES, HEAD)),
    (400, png(32, 32, (150, 30, 30))), (401, sprite_set(CHAR_FRAMES, HEAD)), (402, sprite_set(CHAR_FRAMES, BODY)),
    (500, png(32, 32, (232, 220, 176))), (510, sprite_set([(0, 0, 16, 16)], [[(0, 0, 0)]] * 24)),
    (520, sprite_set([(0, 0, 16, 16)], [[(0, 0, 0)]] * 24)),
    (600, png(40, 20, (240, 200, 60))), (601, sprite_set(UI_FRAMES, UI)),
    (1, png(16, 16, (90, 170, 80))), (2, png(16, 16, (110, 110, 110))), (16, png(80, 16, (140, 90, 40))),
]

# ---- maps: cells are tile | 0x400000 (drawn) | 0x800000 (open) | tag << 25 ----
FLOOR, WALL, DOOR = 0, 1, 2
SECTIONS = [(1, tile_set([(0, 0)], [0])), (2, tile_set([(0, 0)], [0])), (16, tile_set([(0, 0)], [0]))]


def unit(kind, x, y, size, script, wander=(), armor=0, level=1, hp=5, facing=23, scale=1, side=1, extra=0):
    return (kind, x, y, armor, size, level, hp, facing, scale, side, extra, script, wander)


def room(w, h, walls=()):
    cells = [[FLOOR] * w for _ in range(h)]
    for x in range(w):
        cells[0][x] = cells[h - 1][x] = WALL
    for y in range(h):
        cells[y][0] = cells[y][w - 1] = WALL
    for x, y in walls:
        cells[y][x] = WALL
    return cells


def level(w, h, script="", tags=(), units=(), walls=(), border=True):
    cells = room(w, h, walls) if border else [[WALL if (x, y) in walls else FLOOR for x in range(w)] for y in range(h)]
    for i, (x, y, _) in enumerate(tags):
        cells[y][x] = DOOR + ((i + 1) << 25)
    return w, h, script, [t[2] for t in tags], units, cells


def pack(x, y):
    return (y << 8) | x


def map_bytes(m):
    w, h, script, tags, units, cells = m
    out = b(len(SECTIONS))
    for kind, data in SECTIONS:
        out += b(kind) + struct.pack(">h", len(data)) + data
    out += b"\0\0\0" + b(len(SECTIONS)) + b"\0" * len(SECTIONS) + b(w, h)
    out += struct.pack(">h", len(script)) + script.encode()
    out += b(len(tags)) + b"".join(b(0, 0) + struct.pack(">h", len(t)) + t.encode() for t in tags)
    out += b(len(units))
    for u in sorted(units, key=lambda u: -u[4]):
        out += b(*u[:5]) + b"\0" + b(*u[5:11]) + struct.pack(">h", len(u[11])) + u[11].encode()
        out += b(len(u[12])) + b"".join(struct.pack(">h", pack(*c)) for c in u[12])
    for row in cells:
        for c in row:
            out += struct.pack(">i", c | 0x400000 | (0 if c == WALL else 0x800000))
    return out


def map_file(maps):
    bodies = [map_bytes(m) for _, m in maps]
    out, skip = b(len(maps)), 0
    for i, (mid, _) in enumerate(maps):
        rest = 5 * (len(maps) - i - 1)
        out += b(mid) + struct.pack(">i", rest + skip)
        skip += len(bodies[i])
    return out + b"".join(bodies)


HOME = "H%d L0"
PLACES = {1: (14, 4), 2: (5, 6), 3: (6, 11), 4: (8, 11), 5: (4, 9), 6: (12, 10), 7: (12, 3), 8: (2, 8), 9: (10, 2)}
WORLD = level(16, 14, tags=[(x, y, "L%d" % n) for n, (x, y) in sorted(PLACES.items())],
              walls=[(3, 2), (9, 11), (13, 6)], border=False)
MAPS = {
    0: WORLD,
    1: level(20, 14, "!T1|S2 !T1|O1", tags=[(19, 7, HOME % pack(*PLACES[1]))], walls=[(10, 3), (10, 4), (10, 5)],
             units=[unit(0, 6, 3, 8, "J1|S6 J1|X1 J1|O2 J3|S8 J3|E300 J3|O4 T4|S9", side=0, armor=1),
                    unit(1, 4, 9, 7, "W26|S5 !W26|S4 !W26|UU26 U1", side=0, level=2),
                    unit(2, 14, 10, 6, "S3", [(12, 10), (16, 10), (14, 12), (14, 8)], side=0)]),
    2: level(16, 14, "J1|S13 C3|S13", tags=[(0, 6, HOME % pack(*PLACES[2])), (9, 6, "J2|B1")],
             units=[unit(1, 11, 5, 12, "B1 K0|K1|S14 K0|K1|O3", level=1, hp=2),
                    unit(1, 12, 8, 11, "B1 K0|K1|S14 K0|K1|O3", level=1, hp=2)]),
    3: level(16, 15, tags=[(0, 5, HOME % pack(*PLACES[3])), (8, 7, "W27|Y1 !W27|Y0 !W27|S15")],
             walls=[(8, y) for y in range(1, 14) if y != 7],
             units=[unit(2, 12, 4, 6, "S16", [(11, 4), (13, 6)], side=0)]),
    4: level(16, 15, tags=[(0, 3, HOME % pack(*PLACES[4]))],
             units=[unit(0, 11, 7, 12, "A|S17 A|O6", level=2, hp=3),
                    unit(1, 12, 9, 11, "A|S17 A|O6", level=2, hp=3)]),
    5: level(16, 14, tags=[(15, 8, HOME % pack(*PLACES[5]))],
             units=[unit(3, 9, 4, 7, "!W27|S18 !W27|UU27 G1", side=0),
                    unit(0, 9, 10, 6, "S19 F1", side=0, extra=10)]),
    6: level(16, 14, tags=[(0, 9, HOME % pack(*PLACES[6]))],
             units=[unit(1, 6, 4, 12, "B1", [(4, 3), (8, 3), (6, 6), (3, 5)], level=1, hp=1)]),
    7: level(16, 16, tags=[(15, 5, HOME % pack(*PLACES[7]))],
             units=[unit(2, 6, 8, 12, "A|S32 A|Q1", level=3, hp=3),
                    unit(4, 9, 12, 13, "A|S32 A|Q1", level=4, hp=6, scale=2)]),
    8: level(16, 14, tags=[(0, 8, HOME % pack(*PLACES[8]))],
             units=[unit(0, 8, 4, 6, "R1 S21", side=0), unit(1, 10, 4, 5, "R3 S23", side=0)]),
    9: level(18, 14, tags=[(0, 6, HOME % pack(*PLACES[9])), (17, 8, "H1538 L10")],
             units=[unit(2, 10, 4, 12, "J18|S24 J18|O19", [(12, 10), (4, 10)], side=0),
                    unit(1, 12, 11, 11, "B1", [(14, 11), (12, 12), (10, 11)], level=2, hp=2)]),
    10: level(16, 14, tags=[(0, 6, "H2064 L9"), (15, 6, "H1793 L11")],
              units=[unit(0, 8, 3, 6, "S25 T20|O21", side=0)]),
    11: level(16, 19, tags=[(0, 7, HOME % pack(*PLACES[1]))],
              units=[unit(3, 12, 6, 6, "J21|S30 J21|O21", [(12, 6), (9, 9)], side=0),
                     unit(5, 8, 3, 13, "S31 B1", [(8, 3), (6, 5)], level=3, hp=4)]),
}

# scr.s: the edge scripts of map 0, east, south, west, north: some world screens are a place
EDGES = ["Z1796|L3", "Z2049|L5", "Z1794|L6", "Z1537|L4"]

TEXTS = {
    90: "0", 91: "0", 92: "0", 93: "0", 94: "Program", 95: "0", 97: "1", 98: "0", 99: "0",
    1: "Lake", 7: "Village", 11: "Ruins", 22: "Pass", 28: "Camp", 37: "Cave", 41: "Fort", 48: "Mill",
    49: "Tower", 50: "Gate",
    39: "Staff%Sword%Club%Spear%Axe%Sling", 40: "Blade%Pole%Missile",
    42: "Select%Back%More%Next", 45: "New game%Continue%Options%Help%About%More%Exit",
    43: "Using%Name%Class%Damage%Cost%XP%Free%Level%Add a stat point%Add two skill points%Add a power point",
    44: "Guard%Strike%Freeze", 46: "Weapon%Power%Map%Stats%Save%Load%Save and quit",
    47: "Speed%Moves%Defence%Power%Attack%Max health%Health%Experience%Next level%Level%Move points"
        "%Recovery%Team%Goal",
    51: "Ruins west%Ask people", 52: "Level up!%Press the right key", 53: "Well done.%XP",
    54: "Points left", 59: "Ready", 61: "Sound%Difficulty%On%Off%Hard%Easy", 62: "Program%A tile-map game%Version {v}",
    80: "http://127.0.0.1:8080/more",
    2: "You wake up in the village.%The elder is waiting for you.%Walk with the arrows.%"
       "Press 1 on the world map%to see the places.",
    3: "A villager talks a lot.%Line two.%Line three.%Line four.%Line five.%Line six.%Line seven.%"
       "Line eight.%Line nine.%Line ten.%Line eleven.%Line twelve.%Line thirteen.%The end.",
    4: "The smith gives you a spear.", 5: "The smith has nothing more.",
    6: "Elder: go to the ruins west of here.", 8: "Elder: the ruins are clear. Thank you.",
    9: "Elder: the road is open.", 12: "They have seen you!", 13: "The ruins are quiet.",
    14: "The guards are beaten.", 15: "The gate is locked.", 16: "A hermit hums.", 17: "The camp is taken.",
    18: "A trader gives you an axe.", 19: "A ghost fades.", 21: "You put on a cloak.",
    23: "You take off the cloak.", 24: "The tower guard walks away.", 25: "A gatekeeper waves.",
    26: "The guard finds the key.", 29: "The gate opens.", 30: "The gate warden steps aside.",
    31: "The warlord attacks!", 32: "The warlord is beaten. The land is free.",
    38: "You struck a friend. Everyone turns on you.",
    55: "You have fallen.%Game over.",
    58: "Help%Arrows or 2 4 6 8 walk.%5 or fire attacks in battle.%Left soft key opens the menu.%"
        "Right soft key starts a battle%next to people, and ends your turn.%0 uses your power.%"
        "1 shows the map.%3 centres the view.%* changes weapon.%# changes power.%"
        "Health comes back each turn.%Win battles to level up.",
}


def utf(s):
    data = s.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def main():
    os.makedirs(OUT, exist_ok=True)
    write = lambda name, data: open(os.path.join(OUT, name), "wb").write(data)
    index, body = b"", b""
    for i, (rid, data) in enumerate(RESOURCES):
        after = 8 * (len(RESOURCES) - i - 1)
        index += struct.pack(">hhi", rid, len(data), after + len(body))
        body += data
    write("res2.r", index + body)
    write("maps1.m", map_file([(i, MAPS[i]) for i in range(0, 4)]))
    write("maps2.m", map_file([(i, MAPS[i]) for i in range(4, 9)]))
    write("maps3.m", map_file([(i, MAPS[i]) for i in range(9, 12)]))
    write("scr.s", b"".join(utf(s) for s in EDGES))
    write("dialogs.d", b"".join(utf("#%d: %s" % (k, v)) for k, v in sorted(TEXTS.items())))
    for name in ["monk", "peasant", "ninja", "samuray", "levelup", "death", "final", "cure"]:
        write(name + ".mmf", b"MMMD\0\0\0\0")
    write("logo2.png", png(96, 48, (200, 40, 40)))
    write("back.png", png(240, 320, (179, 193, 218)))
    write("back2.png", png(240, 320, (160, 178, 210)))
    write("title.png", png(96, 24, (70, 100, 160)))
    write("selector.png", png(8, 16, (250, 190, 60)))


if __name__ == "__main__":
    main()
