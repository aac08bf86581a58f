#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources: flat-colour images, silent
sounds, the 34 animations and the four maps, in the layouts that GameView.readMapFile,
AnimationData.load and ScriptRunner read. The files are committed; no build step runs this.
Usage: python3 src/test/tools/make_resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'main', 'resources')

def s8(v): return struct.pack('>b', v)
def u8(v): return struct.pack('>B', v & 0xFF)
def s16(v): return struct.pack('>h', v)
def u16(v): return struct.pack('>H', v & 0xFFFF)
def utf(text):
    b = text.encode('utf-8')
    return u16(len(b)) + b

def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

# ---- images: one flat colour each ----
def png(w, h, rgba, *more):
    """more: further colours, each filling the next equal share of the width."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    colours = (rgba,) + more
    row = b''.join(bytes(c) * (w // len(colours)) for c in colours)
    rows = b''.join(b'\0' + row for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

IMAGES = {  # name: (width, height, colour); sizes cover every region the code cuts
    'menu_bg': (240, 320, (40, 24, 8, 255)), 'hand': (16, 11, (255, 255, 255, 255)),
    'softkey': (10, 38, (255, 255, 255, 255)), 'num': (98, 21, (88, 56, 8, 255)),
    'english': (208, 8, (88, 56, 8, 255)), 'ingamemenu_0': (45, 16, (184, 152, 104, 255)),
    'skillmenu': (24, 24, (144, 112, 72, 128)), 'skillnum': (50, 7, (255, 255, 255, 255)),
    'statusbar': (100, 24, (64, 48, 32, 255)), 'press': (45, 16, (255, 255, 255, 255)),
    'status_num': (74, 14, (255, 255, 255, 255)), 'hitnum': (130, 26, (255, 224, 64, 255)),
    'hitnumeffect': (63, 36, (255, 96, 32, 255)), 'equip': (72, 12, (160, 160, 176, 255)),
    'skill': (308, 14, (96, 160, 224, 255)), 'dropshadow': (14, 6, (0, 0, 0, 96)),
    'gameover': (120, 60, (96, 0, 0, 255)), 'cmcc': (100, 40, (0, 96, 160, 255)),
    'sp': (100, 40, (0, 128, 64, 255)), 'cp': (100, 40, (128, 64, 0, 255)),
    'tiles': (16, 8, (72, 144, 56, 255), (112, 112, 112, 255)), 'hero': (16, 24, (48, 96, 224, 255)),
    'sword_0': (8, 16, (224, 224, 240, 255)), 'npc': (16, 24, (224, 192, 48, 255)),
    'enemy': (16, 16, (208, 48, 48, 255)), 'effect': (16, 16, (255, 255, 160, 160)),
    'item': (216, 12, (176, 96, 192, 255)), 'deco': (16, 16, (128, 96, 64, 255)),
}

# ---- sounds: silent ----
MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'
PCM = b'\x80' * 800
WAV = (b'RIFF' + struct.pack('<I', 36 + len(PCM)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
       + b'data' + struct.pack('<I', len(PCM)) + PCM)

# ---- animations ----
def ani(images, frames, actions, directions=None):
    """images: [(name, [(x, y, w, h)])]; frames: [[(image, rect, dx, dy)]];
    actions: [(steps [(frame, ticks)], flags, {slot: short})]; the flags byte also names the
    action whose first two shorts give the velocity. directions: N, E, S, W bytes, or none."""
    b = u8(len(images))
    for name, _ in images:
        b += u8(0xFF) + utf(name)
    for _, rects in images:
        b += u16(len(rects)) + b''.join(u16(v) for r in rects for v in r)
    b += u16(len(frames))
    for parts in frames:
        b += u8(len(parts)) + u8(0) + b''.join(u8(i) + u8(r) + s8(dx) + s8(dy) + u8(0) for i, r, dx, dy in parts)
    b += u16(len(actions))
    for steps, flags, shorts in actions:
        b += u8(len(steps)) + b''.join(u8(f) + s8(t) for f, t in steps) + u8(flags)
        b += b''.join(u16(shorts.get(slot, 0)) for slot in range(4) if flags & (1 << slot))
    return b + bytes(directions or 4) + b'\0\0'

def steps(n, ticks=3, frame=0): return [(frame, ticks)] * n
def still(n=1, ticks=8): return (steps(n, ticks), 0, {})
def velocity(vx, vy): return ([(0, 8)], 3, {0: vx, 1: vy})
WEST_MIRRORS_EAST = [0, 1, 2, 1 | 4]
ONE = lambda name, w, h: [(name, [(0, 0, w, h)])]

def hero():
    images = [('hero', [(0, 0, 16, 24)]), ('sword_0', [(0, 0, 8, 16)])]
    frames = [[(0, 0, -8, -20)] for _ in range(32)]
    for f in (20, 21, 22):
        frames[f].append((1, 0, 4, -16))
    v = 768  # 3 pixels a frame
    acts = {}
    base = {0: still(), 3: still(), 9: still(),
            6: ([(1, 3), (2, 3)], 42, {}), 12: ([(1, 3), (2, 3)], 42, {}),
            15: ([(20, 2), (21, 2), (22, 2)], 0, {}), 18: ([(20, 2), (21, 2), (22, 2)], 0, {}),
            21: ([(20, 2), (21, 2), (22, 3)], 0, {}), 24: (steps(5, 2, 23), 0, {}),
            27: (steps(4, 2, 24), 0, {}), 30: (steps(2, 4, 25), 0, {}),
            33: ([(26, 4), (27, 4), (28, 12)], 0, {}), 36: ([(29, 14), (29, 4)], 0, {}),
            39: (steps(2, 4, 30), 0, {})}
    for a, (st, flags, sh) in base.items():
        for d in range(3):
            f = flags + d if flags else 0  # walking: rows 42, 43, 44 carry N, E and S velocity
            acts[a + d] = (st, f, sh)
    acts[42], acts[43], acts[44] = velocity(0, -v), velocity(v, 0), velocity(0, v)
    return ani(images, frames, [acts[i] for i in range(45)], WEST_MIRRORS_EAST)

def fighter(image='enemy'):
    """Enemies and the boss: idle 0, walk 3, attack 6 (hit at step 1), reactions 9, 12 and 15
    (knockback over 8 steps), each for N, E and S, plus the walking velocity rows 18 to 20."""
    v = 256
    acts = []
    for a, st in ((0, steps(1, 8)), (3, [(0, 4), (1, 4)]), (6, steps(3, 3)), (9, steps(3, 2)),
                  (12, steps(3, 2)), (15, steps(8, 2))):
        for d in range(3):
            acts.append((st, 18 + d if a == 3 else 0, {}))
    acts += [velocity(0, -v), velocity(v, 0), velocity(0, v)]
    return ani(ONE(image, 16, 16), [[(0, 0, -8, -14)], [(0, 0, -8, -15)]], acts, WEST_MIRRORS_EAST)

def effect(*step_counts):
    return ani(ONE('effect', 16, 16), [[(0, 0, -8, -8)]], [(steps(n), 0, {}) for n in step_counts])

def arrow():
    acts = [([(0, 8)], 3 + d, {}) for d in range(3)]
    acts += [velocity(0, -1024), velocity(1024, 0), velocity(0, 1024)]
    return ani(ONE('effect', 16, 16), [[(0, 0, -8, -8)]], acts, WEST_MIRRORS_EAST)

def item():
    rects = [(i * 12, 0, 12, 12) for i in range(18)]
    return ani([('item', rects)], [[(0, i, -6, -6)] for i in range(18)], [still()])

def npc():
    return ani(ONE('npc', 16, 24), [[(0, 0, -8, -20)]], [still()])

def deco():
    return ani(ONE('deco', 16, 16), [[(0, 0, -8, -12)]], [(steps(2, 6), 0, {})])

ANIMATIONS = {
    'hero.ani': hero(), 'exp.ani': effect(3, 3, 3, 3, 3, 3, 3, 3), 'npc_0.ani': npc(),
    'burner.ani': deco(), 'lamp.ani': deco(), 'pot.ani': deco(), 'chimney.ani': deco(),
    'windmill.ani': deco(), 'door.ani': deco(), 'splash0.ani': effect(3, 3, 3, 3), 'box.ani': deco(),
    'grass.ani': deco(), 'item.ani': item(), 'npc_1.ani': npc(), 'splash1.ani': effect(4),
    'enemy_0.ani': fighter(), 'dieboom.ani': effect(4), 'downfire.ani': effect(3, 6, 3),
    'ice.ani': effect(4), 'downstone.ani': effect(7), 'lightning.ani': effect(4), 'npc_2.ani': npc(),
    'npc_3.ani': npc(), 'npc_4.ani': npc(), 'splash2.ani': effect(4), 'splash3.ani': effect(4),
    'splash4.ani': effect(4), 'enemy_1.ani': fighter(), 'enemy_2.ani': fighter(),
    'enemy_3.ani': fighter(), 'enemy_4.ani': fighter(), 'mnpc_0.ani': fighter('npc'),
    'enemy_arrow.ani': arrow(), 'boom.ani': effect(4),
}

# ---- maps ----
def map_file(w, h, submaps):
    """One 8x8 tile set (tile 0 floor, tile 1 wall), one layer and one collision layer; the
    border cells are walls."""
    cells, solid = bytearray(), []
    for y in range(h):
        for x in range(w):
            wall = x in (0, w - 1) or y in (0, h - 1)
            cells.append(1 if wall else 0)
            solid.append(1 if wall else 0)
    nibbles = bytearray(w * h // 2 + 1)
    for i, v in enumerate(solid):
        nibbles[i >> 1] |= v << (4 if i % 2 == 0 else 0)
    b = s8(1) + utf('tiles') + s8(0) + s8(w) + s8(h) + s8(1) + bytes(cells) + s8(0)
    b += bytes(w * h // 4 + 1) + s8(1) + bytes(nibbles) + bytes(2)
    b += s8(len(submaps))
    for content in submaps:
        b += s16(len(content)) + content
    return b

def submap(lines=(), scenes=(), pages=(), types=(), objects=()):
    """objects: (tileX, tileY, type)."""
    b = s8(len(lines)) + b''.join(utf(t) for t in lines)
    b += s8(len(scenes)) + b''.join(u8(len(s)) + bytes(v & 0xFF for v in s) for s in scenes)
    b += s8(len(pages)) + b''.join(u8(len(p)) + bytes(v & 0xFF for v in p) for p in pages)
    b += s8(len(types)) + b''.join(bytes(v & 0xFF for v in t) for t in types)
    columns = {}
    for x, y, t in sorted(objects):
        columns.setdefault(x, []).append((y, t))
    b += s8(len(columns)) + b''.join(s8(x) + s8(len(c)) for x, c in sorted(columns.items()))
    b += b''.join(s8(y) + u8(t) for x, c in sorted(columns.items()) for y, t in c)
    return b

NONE = 0xFF
# Object-script pages
def talk_scene(scene): return [48, 47, scene, 1, 57, 8, -6]     # wait for a talk, run the scene
def talk_once(scene): return [48, 47, scene, 1, 57, 22, 8, -2]   # the same, once
def door(*where): return [39, 28] + list(where) + [22, 8, -2]     # on touch, change map, then park
FIGHT = [32, 2, 22, 8, -4]                                        # run BossActor's AI every frame
SHOP = [48, 32, 3, 22, 8, -5]                                     # on talk, open the shop
PARK = [22, 8, -2]
ENDING = [32, 4, 16, 4, 22, 8, -6, 32, 5, 22, 8, -2]              # boss gone: the ending
# Spawn entries: page, second page, animation, action, direction, state flags, offset, enemy type
def kind(page, animation, direction, flags, enemy=0, second=NONE):
    return [page, second, animation, 0, direction, flags, 0, enemy]
def dialog(speaker, topic, side): return [0, speaker, topic, side, 1]

START = submap(
    lines=['\u5e74\u8f7b\u7684\u52c7\u58eb\uff0c\u6751\u5b50\u5c31\u5728\u5357\u8fb9\u3002',
           '\u602a\u7269\u51fa\u73b0\u5728\u4e1c\u8fb9\u7684\u8352\u91ce\uff0c\u5c0f\u5fc3\u3002'],
    scenes=[dialog(9, 0, 0) + [20], dialog(2, 1, 1) + [20]],
    pages=[talk_scene(1), door(0, 0, 32, 32, 4, 0), door(7, 0, 3, 20, 2, 0)],
    types=[kind(0, 2, 4, 6), kind(1, NONE, 0, 4), kind(2, NONE, 0, 4)],
    objects=[(7, 16, 0), (7, 21, 1), (11, 17, 2)])
# The village: sub-map 1 while the story is at its start, with the guard whose talk moves the
# story to step 10 (the boss's); sub-map 0 after that.
def village(guard):
    return submap(
        lines=['\u524d\u9762\u5c31\u662f\u9b54\u738b\u7684\u5730\u76d8\u3002'],
        scenes=[[20], dialog(8, 0, 1) + [8, 10, 24, 9, -2, 20]],
        pages=[SHOP, door(1, 0, 7, 18, 0, 0), talk_once(1)],
        types=[kind(0, 13, 0, 6), kind(1, NONE, 0, 4), kind(2, 21, 4, 6)],
        objects=[(32, 34, 0), (28, 32, 1)] + ([(32, 30, 2)] if guard else []))
FIELD = submap(
    pages=[FIGHT, door(127, 1, 30, 40, 0, 0), door(1, 0, 10, 17, 0, 0)],
    types=[kind(0, 15, 6, 13, 0), kind(0, 27, 6, 13, 1), kind(1, NONE, 0, 4), kind(2, NONE, 0, 4)],
    objects=[(9, 20, 0), (12, 24, 1), (20, 6, 2), (3, 30, 3)])
BOSS = submap(
    pages=[FIGHT, FIGHT, PARK, ENDING],
    types=[kind(0, 31, 4, 14, 26), kind(3, NONE, 0, 2)],
    objects=[(30, 30, 0), (30, 44, 1)])
MAPS = {
    'map0.map': map_file(40, 40, [village(False), village(True)]),
    'map1.map': map_file(30, 40, [START, START]),
    'map7.map': map_file(40, 40, [FIELD]),
    'map127.map': map_file(64, 64, [submap(), BOSS]),
}

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, spec in IMAGES.items():
        write(name + '.png', png(*spec))
    write('sword_0.pnp', png(8, 16, (224, 224, 240, 255)))
    write('0.mid', MIDI)
    write('2.mid', MIDI)
    write('1.wav', WAV)
    for name, data in list(ANIMATIONS.items()) + list(MAPS.items()):
        write(name, data)
