#!/usr/bin/env python3
"""The nine levels: s.bin entries (as Level.load reads them) and m.bin entries (as Viewport.load reads
them), returned by build() for tools/make_res.py. Run it alone (python3 tools/levels.py) to check that
the bytes parse exactly as Level.load and Viewport.load read them, that the cells tile the maps and
that actors stand where their logic needs them; `--show` also prints each map with its actors.

A map is painted with rectangles of tiles (8 x 8 px; '.' 0 empty, '#' 1 solid, '=' 2 floor that holds
from above, 'D' 3 door mark, '-' 4 hanging bar); outside the map is solid, and so are the map's two top
rows and its side columns (see check_view). Cells are 128 x 104 px (16 x 13 tiles), one screen.
Positions are px, y at the feet (the top of the floor tile row: row r gives y = 8 r). Each actor lists
itself in the cells from which the camera can see the area it uses; actors other triggers or actors
point at (lock and pan targets, switch links, the sliding block, the boss) are global, so they exist
whatever the camera shows. Triggers list themselves the same way.
"""
import struct
import sys

CELL_W, CELL_H = 128, 104
COLS, ROWS = CELL_W // 8, CELL_H // 8
TILE = {'.': 0, '#': 1, '=': 2, 'D': 3, '-': 4}
POOL = [1, 10, 10, 10, 18, 20, 5, 1, 5, 5, 5, 1, 5, 1, 6, 5]   # Level.loadSpriteType pool sizes
LEFT = 0x80                                                     # frame byte bit 7: faces -x

# Boxes from tools/anims.py that placements rely on (check_anims() compares them).
HERO_BOX = (-8, 8, -19, 0)
BLOCK_HALF = 12          # type 11, box (-12, 12, -24, 0)
LIFT_TOP = -8            # type 6 frame 0/3 box top: the hero stands at posY - 8
DROPPER_H = 12           # type 15 box (-8, 8, -12, 0)
JUMP = 42                # a full jump's rise: 18 + 13 + 8 + 3 px (PlayerSprite GLOBAL_Y, GLOBAL_FALL)


def hl(v):
    """Two bytes as hundreds and units, the way Level and ChaserSprite read them."""
    assert 0 <= v < 12800
    return [v // 100, v % 100]


class Actor:
    def __init__(self, typ, x, y, frame=0, extra=(), glob=False, area=None, name=''):
        self.typ, self.x, self.y, self.frame, self.glob, self.name = typ, x, y, frame, glob, name
        self.extra = list(extra)
        self.area = area or (x - 16, y - 32, x + 16, y)
        self.id = None

    def record(self):
        """Length byte L, then type, x, y (px, at the feet), frame byte (bit 7 faces -x), flip 0, L more."""
        ex = [e.id if isinstance(e, Actor) else e for e in self.extra]
        head = struct.pack('<BhhBB', self.typ, self.x, self.y, self.frame, 0)
        return bytes([len(ex)]) + head + bytes(b & 0xFF for b in ex)


class Trigger:
    def __init__(self, action, rect, params, name=''):
        self.action, self.rect, self.params, self.name = action, rect, list(params), name

    def record(self):
        """Length byte L, then action, 9 unused bytes, rectangle x1, y1, x2, y2 (shorts), L parameters."""
        ps = [p.id if isinstance(p, Actor) else p for p in self.params]
        body = bytes([self.action]) + bytes(9) + struct.pack('<4h', *self.rect) + bytes(b & 0xFF for b in ps)
        return bytes([len(ps)]) + body


class Level:
    def __init__(self, name, wide, high):
        self.name, self.wide, self.high = name, wide, high
        self.cols, self.rows = wide * COLS, high * ROWS
        self.grid = [['.'] * self.cols for _ in range(self.rows)]
        self.actors, self.triggers = [], []
        self.box(0, 0, self.cols - 1, 1)                # the border check_view asks for
        self.box(0, 0, 0, self.rows - 1)
        self.box(self.cols - 1, 0, self.cols - 1, self.rows - 1)

    # ---- map
    def box(self, c0, r0, c1, r1, ch='#'):
        """Fills columns c0..c1 and rows r0..r1 (inclusive) with tile ch."""
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                self.grid[r][c] = ch

    def tile(self, x, y):
        if x < 0 or y < 0 or x >= self.cols * 8 or y >= self.rows * 8:
            return 1
        return TILE[self.grid[y // 8][x // 8]]

    # ---- actors (ids follow the order of the calls; the hero comes first)
    def add(self, a):
        self.actors.append(a)
        return a

    def hero(self, x, y):
        return self.add(Actor(0, x, y, glob=True, name='hero'))

    def chaser(self, typ, x, y, left, right, mode=0, summons=0, summon_x=0, face=LEFT):
        """Byte 7-8 left bound, 9-10 right bound, 11-12 where summons appear, 13 how many, 14 mode."""
        assert left <= x <= right
        return self.add(Actor(typ, x, y, face, hl(left) + hl(right) + hl(summon_x) + [summons, mode],
                              area=(left - 24, y - 40, right + 24, y), name='chaser%d mode %d' % (typ, mode)))

    def minion(self, frame, x, y, kind=0, name=''):
        return self.add(Actor(3, x, y, frame, [kind], name=name))

    def checkpoint(self, x, y):
        return self.minion(9, x, y, 0, 'checkpoint')

    def goal(self, x, y):
        return self.minion(9, x, y, 1, 'level end')

    def trap(self, typ, frame, x, y, linked_slot=0, glob=False, name='', area=None):
        return self.add(Actor(typ, x, y, frame, [linked_slot], glob=glob, area=area, name=name))

    def hopper(self, typ, frame, x, y, area=None, name=''):
        return self.add(Actor(typ, x, y, frame, area=area or (x - 32, y - 24, x + 32, y + 8), name=name))

    def block(self, x, y, face=0):
        return self.add(Actor(11, x, y, face, glob=True, name='sliding block'))

    def boss(self, x, y):
        return self.add(Actor(13, x, y, LEFT, glob=True, name='boss'))

    # ---- triggers
    def trig(self, action, rect, params, name=''):
        self.triggers.append(Trigger(action, rect, params, name))

    def help(self, mode, rect):
        self.trig(3, rect, [mode], 'help %d' % mode)

    def door(self, rect, dest, target=0, wait=0):
        self.trig(0, rect, hl(dest[0]) + hl(dest[1]) + [target, wait], 'door')

    def slide(self, start, rect, stop_x):
        self.trig(1, rect, [start] + hl(stop_x), 'block start %d' % start)

    def effect(self, rect, at, frame=0):
        self.trig(2, rect, hl(at[0]) + hl(at[1]) + [frame], 'effect')

    # ---- encoding
    def groups(self):
        g = {0, 3, 4, 7}
        for a in self.actors:
            g.add(a.typ)
            if a.typ in (1, 2):
                g.add(14)                   # a kill by attack command 2 or 3 launches the cannonball
                if a.extra[6]:
                    g.add(1)                # summons are type 1
            if a.typ == 2:
                g.add(8)                    # thrown missile (it leaves a minion shockwave)
            if a.typ == 13:
                g.update((1, 14))           # shockwave chasers (type 1, mode 3)
        for t in self.triggers:
            if t.action == 1:
                g.add(11)
            if t.action == 2:
                g.add(12)
        return sorted(g)

    def cells_seeing(self, rect):
        """Cells from which the camera (top-left in the cell, kept inside the map) can see rect."""
        x1, y1, x2, y2 = rect
        w, h = self.cols * 8, self.rows * 8
        out = []
        for cy in range(self.high):
            for cx in range(self.wide):
                vx0, vy0 = cx * CELL_W, cy * CELL_H
                vx1, vy1 = min(vx0 + 2 * CELL_W - 1, w - 1), min(vy0 + 2 * CELL_H - 1, h - 1)
                if x1 <= vx1 and x2 >= vx0 and y1 <= vy1 and y2 >= vy0:
                    out.append(cy * self.wide + cx)
        return out

    def encode(self, index):
        assert self.actors[0].typ == 0
        for i, a in enumerate(self.actors):
            a.id = i
        ncell = self.wide * self.high
        cell_trig = [[] for _ in range(ncell)]
        cell_spawn = [[] for _ in range(ncell)]
        for i, t in enumerate(self.triggers):
            for c in self.cells_seeing(t.rect):
                cell_trig[c].append(i)
        glob = [a.id for a in self.actors if a.glob]
        for a in self.actors:
            if not a.glob:
                for c in self.cells_seeing(a.area):
                    cell_spawn[c].append(a.id)
        s = bytearray(struct.pack('<hhBBB', CELL_W, CELL_H, index, 0, 0))
        gs = self.groups()
        s.append(len(gs))
        for g in gs:
            s += bytes([g, 0, POOL[g]])
        s.append(len(self.triggers))
        for t in self.triggers:
            s += t.record()
        s.append(len(self.actors))
        for a in self.actors:
            s += a.record()
        for lst in cell_trig:
            s.append(len(lst))
            s += bytes(lst)
        s.append(len(glob))
        s += bytes(glob)
        for lst in cell_spawn:
            s.append(len(lst))
            s += bytes(sorted(lst))
        m = struct.pack('<hhBB', self.cols, self.rows, 8, 8) + bytes(TILE[ch] for row in self.grid for ch in row)
        return bytes(s), m


# ====================================================================== the levels

def level0():
    """Training: walk, jump, ledge grab and pull-up, hanging bars, help boxes 0 (moves) and 1 (ledge, bars)."""
    L = Level('Training', 4, 2)
    L.box(0, 16, 29, 25)              # ground, y 128
    L.box(5, 14, 6, 15)               # bump to jump
    L.box(12, 10, 23, 11)             # shelf, y 80: climbed from its right end (ledge grab)
    L.box(30, 20, 35, 25)             # pit under the bars, y 160 (jump back up to the ground)
    L.box(36, 10, 63, 25)             # landing, y 80, out of reach from the pit and the ground
    L.box(20, 5, 37, 5, '-')          # hanging bars from the shelf's end to the landing
    L.hero(24, 128)
    L.help(0, (0, 100, 48, 128))
    L.help(1, (200, 100, 236, 128))
    L.checkpoint(312, 80)
    L.chaser(1, 410, 80, 370, 450, mode=1)
    L.goal(496, 80)
    return L


def level1():
    """Spikes and a door: help box 2 (spirit shot, doors), chasers 1 and 2 (mode 0), spikes 4 and 5, a plain
    door (action 0)."""
    L = Level('Spikes and door', 4, 2)
    L.box(0, 11, 63, 12)              # upper corridor floor, y 88
    L.box(0, 24, 63, 25)              # lower corridor floor, y 192
    L.box(36, 8, 37, 10)              # wall to jump (24 px)
    L.box(59, 6, 61, 8, 'D')          # door: the mark 32 px above the feet
    L.box(22, 20, 23, 23)             # wall to jump (32 px)
    L.hero(24, 88)
    L.help(2, (0, 60, 48, 88))        # spirit shot and doors
    L.trap(5, 4, 104, 88, name='spikes')
    L.chaser(1, 200, 88, 160, 272)
    L.trap(5, 5, 352, 88, name='spikes 5')
    L.checkpoint(392, 88)
    L.chaser(2, 440, 88, 416, 456)
    L.door((468, 64, 500, 88), (24, 192))
    L.trap(5, 4, 120, 192, name='spikes')
    L.chaser(1, 300, 192, 240, 360)
    L.trap(5, 5, 400, 192, name='spikes 5')
    L.goal(488, 192)
    return L


def level2():
    """Runaway block: the sliding block (action 1, start 2 at 285,84) chases the hero to the right. The hero
    starts right of it: at rest the block walls him off up to 25 px above its top (Patroller), and no floor
    that high keeps him in view (check_view)."""
    L = Level('Runaway block', 6, 1)
    L.box(0, 11, 95, 12)              # corridor floor, y 88
    L.box(40, 6, 51, 6)               # shelf, y 48, right of the block's garage
    L.box(60, 10, 61, 10)             # bumps the block steps over and the hero jumps
    L.box(76, 10, 77, 10)
    L.box(88, 7, 95, 10)              # end step, y 56 (32 px up); the block stops before it
    L.hero(336, 48)
    L.chaser(1, 380, 48, 352, 400, mode=2)
    L.block(285, 88)
    L.checkpoint(432, 88)
    L.slide(2, (448, 40, 472, 88), 704 - BLOCK_HALF - 2)
    L.trap(5, 4, 544, 88, name='spikes (the block may break them: frame 12)')
    L.goal(744, 56)
    return L


def level3():
    """Switch and gate: the door is locked until switch 9 opens gate 5; the trigger pans to the switch."""
    L = Level('Switch and gate', 4, 2)
    L.box(0, 24, 63, 25)              # lower floor, y 192
    L.box(0, 15, 27, 16)              # mezzanine, y 120: climbed from its right end (ledge grab)
    L.box(30, 20, 33, 20, '=')        # platform, y 160
    L.box(36, 0, 39, 14)              # wall of the upper room
    L.box(40, 11, 63, 14)             # upper room floor, y 88
    L.box(60, 19, 62, 21, 'D')        # door
    hero = L.hero(40, 192)
    gate = L.trap(5, 5, 488, 192, linked_slot=1, glob=True, name='gate (locked)')
    switch = L.trap(9, 1, 72, 120, linked_slot=gate, glob=True, name='switch 9')
    gate.extra = [switch]
    L.trap(5, 5, 160, 192, name='spikes 5')
    L.checkpoint(288, 192)
    L.trap(5, 6, 440, 192, name='shooter 6', area=(300, 160, 444, 192))
    L.trap(5, 7, 16, 120, name='shooter 7', area=(12, 90, 148, 120))
    L.chaser(2, 150, 120, 104, 208, mode=1)
    L.door((472, 168, 504, 192), (344, 88), target=switch, wait=gate)
    L.chaser(1, 420, 88, 380, 460, mode=2)
    L.goal(488, 88)
    return L


def level4():
    """Lifts and droppers; the sliding block (action 1, start 0 at 135,228) in the bottom corridor."""
    L = Level('Lifts and droppers', 5, 3)
    L.box(0, 11, 40, 12)              # top floor, y 88
    L.box(8, 0, 36, 6)                # low ceiling (y 56) of the droppers' tunnel
    L.box(61, 11, 71, 12)             # top floor past the lifts, with a hole at 72-75
    L.box(76, 11, 79, 12)
    L.box(28, 20, 79, 21)             # middle floor, y 160
    L.box(0, 29, 79, 38)              # bottom corridor floor, y 232
    L.box(50, 28, 51, 28)             # bump
    L.box(74, 26, 79, 28)             # end step, y 208
    L.hero(24, 88)
    L.hopper(15, 0, 136, 56 + DROPPER_H + 2, area=(112, 40, 160, 88), name='dropper')
    L.hopper(15, 0, 232, 56 + DROPPER_H + 2, area=(208, 40, 256, 88), name='dropper')
    L.hopper(6, 0, 364, 88 - LIFT_TOP, name='lift side 0')
    L.hopper(6, 3, 408, 88 - LIFT_TOP, name='lift side 1')
    L.hopper(6, 0, 452, 88 - LIFT_TOP, name='lift side 0')
    L.checkpoint(520, 88)
    L.chaser(2, 400, 160, 300, 560, summons=2, summon_x=540)
    L.checkpoint(260, 160)
    L.block(135, 232)
    L.slide(0, (256, 196, 288, 232), 592 - BLOCK_HALF - 2)
    L.goal(616, 208)
    return L


def level5():
    """Hammer hall: hammers, the type-12 effect (action 2), a reviving chaser 1 (mode 3), chaser 2 mode 2."""
    L = Level('Hammer hall', 5, 1)
    L.box(0, 11, 79, 12)              # floor, y 88
    L.box(25, 9, 26, 10)              # bump
    L.hero(24, 88)
    L.trap(9, 0, 56, 88, name='switch 9, unlinked')
    L.trap(5, 8, 150, 88, name='hammer')
    L.trap(5, 8, 260, 88, name='hammer')
    L.effect((296, 40, 320, 88), (360, 48), 0)
    L.checkpoint(330, 88)
    L.chaser(1, 430, 88, 390, 500, mode=3)
    L.chaser(2, 560, 88, 530, 600, mode=2)
    L.goal(616, 88)
    return L


def level6():
    """Long run: lever 10 opens linked spikes; the sliding block (action 1, start 1 at 810,108) runs left."""
    L = Level('Long run', 8, 2)
    L.box(0, 14, 127, 25)             # corridor floor, y 112
    L.box(0, 11, 9, 13)               # end step, y 88 (24 px up)
    L.box(14, 0, 15, 7)               # wall closing the upper route on the left
    L.box(16, 7, 92, 7)               # upper route, y 56; it ends at x 744
    L.box(36, 13, 37, 13)             # bumps
    L.box(60, 13, 61, 13)
    L.hero(150, 56)
    spikes = L.trap(5, 4, 560, 56, linked_slot=1, glob=True, name='linked spikes')
    lever = L.trap(10, 0, 400, 56, linked_slot=spikes, glob=True, name='lever 10')
    spikes.extra = [lever]
    L.chaser(1, 260, 56, 220, 330)
    L.chaser(2, 640, 56, 600, 720, mode=3)
    L.block(810, 112, LEFT)
    L.checkpoint(740, 112)
    L.slide(1, (660, 80, 716, 112), 80 + BLOCK_HALF + 2)
    L.trap(5, 5, 400, 112, name='spikes 5 (the block may break them: frame 11)')
    L.trap(5, 5, 200, 112, name='spikes 5 (the block may break them: frame 11)')
    L.trap(5, 4, 592, 112, name='spikes (the block may break them: frame 12)')
    L.goal(40, 88)
    return L


def level7():
    """Gauntlet: spikes, a hammer, both shooters, chaser 1 with summons, a reviving chaser 2 (mode 3),
    the type-12 effect's frame 1 (action 2) and an unlinked lever 10."""
    L = Level('Gauntlet', 5, 1)
    L.box(0, 11, 79, 12)              # floor, y 88
    L.box(44, 8, 45, 10)              # wall to jump (24 px)
    L.hero(24, 88)
    L.trap(10, 1, 56, 88, name='lever 10, unlinked')
    L.effect((64, 40, 88, 88), (120, 40), 1)
    L.trap(5, 4, 100, 88, name='spikes')
    L.chaser(1, 200, 88, 150, 270, summons=2, summon_x=260)
    L.trap(5, 8, 300, 88, name='hammer')
    L.checkpoint(392, 88)
    L.trap(5, 7, 416, 88, name='shooter 7', area=(412, 60, 540, 88))
    L.chaser(2, 480, 88, 440, 540, mode=3)
    L.trap(5, 5, 560, 88, name='spikes 5')
    L.trap(5, 6, 600, 88, name='shooter 6', area=(480, 60, 604, 88))
    L.goal(628, 88)
    return L


def level8():
    """Boss arena: floor at y 304 (the shockwave chasers walk at y 302), x 0-767; the boss and its chasers
    keep to x 40-620."""
    L = Level('Boss', 6, 3)
    L.box(0, 0, 95, 25)               # rock above the arena
    L.box(0, 38, 95, 38)              # arena floor, y 304
    L.hero(40, 304)
    L.boss(480, 304)
    return L


LEVELS = [level0, level1, level2, level3, level4, level5, level6, level7, level8]


def build():
    s_entries, m_entries = [], []
    for i, make in enumerate(LEVELS):
        s, m = make().encode(i)
        s_entries.append(s)
        m_entries.append(m)
    return s_entries, m_entries


# ====================================================================== checks (python3 tools/levels.py)

class Reader:
    """Reads the way GameMIDlet does: readShort (LE, signed), readByte (signed), input.read()."""
    def __init__(self, data):
        self.d, self.p = data, 0

    def read(self):                       # InputStream.read(): unsigned byte
        v = self.d[self.p]
        self.p += 1
        return v

    def byte(self):                       # GameMIDlet.readByte
        v = self.read()
        return v - 256 if v > 127 else v

    def short(self):                      # GameMIDlet.readShort
        v = struct.unpack_from('<h', self.d, self.p)[0]
        self.p += 2
        return v

    def block(self, n):                   # InputStream.read(byte[n]), must be filled
        assert self.p + n <= len(self.d), 'short read'
        v = self.d[self.p:self.p + n]
        self.p += n
        return v


def le(b, off, n):
    """GameMIDlet.readIntLE: little-endian, top byte signed."""
    v = 0
    for i in range(n - 1, -1, -1):
        v = (v << 8) | (b[off + i] if i < n - 1 else (b[off + i] - 256 if b[off + i] > 127 else b[off + i]))
    return v


def parse(s, m):
    """Level.load and Viewport.load, step by step; returns what they keep."""
    r = Reader(m)
    cols, rows, tw, th = r.short(), r.short(), r.byte(), r.byte()
    tiles = r.block(cols * rows)
    assert r.p == len(m), 'm.bin entry has trailing bytes'
    r = Reader(s)
    lv = dict(cellW=r.short(), cellH=r.short(), map=r.read())
    r.byte()
    lv['tileset'] = r.byte()
    lv['groups'] = [(r.byte(), r.byte(), r.byte()) for _ in range(r.read())]
    lv['triggers'] = [r.block(r.byte() + 18) for _ in range(r.byte())]
    lv['spawns'] = [r.block(r.byte() + 7) for _ in range(r.read())]
    w, h = cols * tw, rows * th
    assert w % lv['cellW'] == 0 and h % lv['cellH'] == 0, 'cells do not tile the map'
    ncell = h // lv['cellH'] * (w // lv['cellW'])
    cell_trig = []
    for _ in range(ncell):
        n = r.byte()
        cell_trig.append(list(r.block(n)) if n > 0 else [])
    n = r.byte()
    glob = list(r.block(n))
    cell_spawn = []
    for _ in range(ncell):
        n = r.read()
        cell_spawn.append(list(r.block(n)) if n > 0 else [])
    assert r.p == len(s), 's.bin entry has trailing bytes'
    lv.update(cols=cols, rows=rows, tw=tw, th=th, tiles=tiles, w=w, h=h, ncell=ncell,
              cell_trig=cell_trig, glob=glob, cell_spawn=cell_spawn)
    return lv


def check_bytes(i, s, m):
    lv = parse(s, m)
    assert (lv['cellW'], lv['cellH'], lv['map'], lv['tileset'], lv['tw'], lv['th']) == (128, 104, i, 0, 8, 8)
    assert all(0 <= t <= 4 for t in lv['tiles'])
    types = [g[0] for g in lv['groups']]
    assert len(set(types)) == len(types) and {0, 3, 4, 7} <= set(types)
    sp, tr = lv['spawns'], lv['triggers']
    assert 1 <= len(sp) <= 127 and len(tr) <= 127
    assert sp[0][0] == 0 and 0 in lv['glob'], 'spawn 0 must be the global hero'
    for rec in sp:
        assert rec[0] in types, 'type %d not in the groups' % rec[0]
    for c in range(lv['ncell']):
        ids = lv['cell_spawn'][c]
        assert ids == sorted(set(ids)) and 0 not in ids and all(i_ < len(sp) for i_ in ids)
        assert not set(ids) & set(lv['glob'])
        assert len(ids) <= 16, 'cell %d lists %d spawns' % (c, len(ids))
        for t in set(sp[i_][0] for i_ in ids) | set(sp[g][0] for g in lv['glob']):
            n = sum(1 for i_ in ids + lv['glob'] if sp[i_][0] == t)
            assert n <= POOL[t], 'cell %d: %d of type %d' % (c, n, t)
        assert all(t_ < len(tr) for t_ in lv['cell_trig'][c])
    for t in tr:
        act = t[0]
        if act == 0:
            target, wait = le(t, 22, 1), le(t, 23, 1)
            for a in (target, wait):
                assert a == 0 or a in lv['glob'], 'door target/wait must be global'
            if target:
                assert wait, 'a pan needs a wait actor'
        elif act == 1:
            assert 11 in types and any(sp[g][0] == 11 for g in lv['glob'])
        elif act == 2:
            assert 12 in types
        elif act == 3:
            assert le(t, 18, 1) in (0, 1, 2)
    for rec in sp:
        if rec[0] in (9, 10) and le(rec, 7, 1):
            assert le(rec, 7, 1) in lv['glob']
    return lv


def check_level(i, L):
    """Placement: actors stand on floor, doors have their marks, block tracks and the arena are clear."""
    def floor(x, y):
        return L.tile(x, y) in (1, 2) and L.tile(x, y - 1) not in (1, 2)

    def clear(x, y, h):
        return all(L.tile(x, y - k) not in (1,) for k in range(1, h + 1))

    for a in L.actors:
        on_floor = a.typ in (0, 1, 2, 11, 13) or (a.typ == 3 and a.frame == 9) or \
            (a.typ == 5 and a.frame in (4, 5, 6, 7, 8)) or a.typ in (9, 10)
        if on_floor:
            assert floor(a.x, a.y) and clear(a.x, a.y, 20), 'L%d %s at %d,%d not on floor' % (i, a.name, a.x, a.y)
        if a.typ in (1, 2):
            left, right = a.extra[0] * 100 + a.extra[1], a.extra[2] * 100 + a.extra[3]
            for x in range(left - 8, right + 9, 4):
                assert floor(x, a.y) and clear(x, a.y, 24), 'L%d %s: bounds leave the floor at %d' % (i, a.name, x)
            if a.extra[6]:
                sx = a.extra[4] * 100 + a.extra[5]
                assert left <= sx <= right
        if a.typ == 15:
            assert L.tile(a.x, a.y - DROPPER_H - 3) == 1, 'dropper not under a ceiling'
            y = a.y
            while L.tile(a.x, y) != 1:
                y += 1
            assert L.tile(a.x, y) == 1
        if a.typ == 6:
            assert L.tile(a.x, a.y + LIFT_TOP - 1) == 0
    starts = {0: (135, 228, 1), 1: (810, 108, -1), 2: (285, 84, 1)}
    for t in L.triggers:
        x1, y1, x2, y2 = t.rect
        if t.action == 0:
            assert any(L.tile(x, y2 - 32) == 3 for x in range(x1, x2 + 1)), 'L%d door without a mark' % i
            dx, dy = t.params[0] * 100 + t.params[1], t.params[2] * 100 + t.params[3]
            assert floor(dx, dy) and clear(dx, dy, 20)
        if t.action == 1:
            sx, sy, d = starts[t.params[0]]
            stop = t.params[1] * 100 + t.params[2]
            fy = sy
            while L.tile(sx, fy) == 0:
                fy += 1
            assert fy - sy <= 8 and floor(sx, fy) and clear(sx, fy, 30), 'L%d block start %d' % (i, t.params[0])
            assert (stop - sx) * d > 0
            for x in range(min(sx, stop) - BLOCK_HALF, max(sx, stop) + BLOCK_HALF + 1, 2):
                assert L.tile(x, fy) in (1, 2) or L.tile(x, fy + 8) in (1, 2), 'L%d block track falls' % i
                assert L.tile(x, fy - 9) != 1 and clear(x, fy - 8, 24), 'L%d block track blocked at %d' % (i, x)
            edge = stop + d * (BLOCK_HALF + 1)
            assert L.tile(edge, fy - 4) == 0
        if t.action == 3:
            pass
    if i == 8:
        assert any(a.typ == 13 for a in L.actors)
        for x in range(40 - 8, 620 + 9, 4):
            assert floor(x, 304) and clear(x, 304, 40)
    else:
        assert sum(1 for a in L.actors if a.typ == 3 and a.frame == 9 and a.extra == [1]) == 1


def check_view(i, L):
    """Sprite.isOnScreen draws an actor only with its whole extent inside the 128 x 104 view, and the camera
    stops at the map's edges: placed actors keep that far from the map's sides and top, and so does the hero
    wherever he can stand, and at the top of a jump from there (JUMP px, or until his head meets a wall)."""
    import anims
    w = L.cols * 8
    for a in L.actors:
        x0, x1, y0, _ = anims.extent(anims.LAYOUTS[a.typ])
        side = max(-x0, x1)                           # facing either way
        assert side <= a.x <= w - side and a.y + y0 >= 0, 'L%d %s at %d,%d is not drawn' % (i, a.name, a.x, a.y)
    x0, x1, y0, _ = anims.extent(anims.LAYOUTS[0])
    side = max(-x0, x1)
    left, right, top = HERO_BOX[0], HERO_BOX[1], -HERO_BOX[2]

    def solid(x, y_from, y_to):
        return any(L.tile(xx, yy) == 1 for xx in (x + left, x, x + right - 1) for yy in range(y_from, y_to + 1))

    for r in range(1, L.rows):
        y = 8 * r
        for x in range(1, w):
            if L.tile(x, y) not in (1, 2) or solid(x, y - top, y - 1):
                continue
            assert side <= x <= w - side, 'L%d: the hero at %d,%d is not drawn' % (i, x, y)
            peak = y - JUMP
            for yy in range(y - top - 1, y - top - JUMP - 1, -1):
                if solid(x, yy, yy):
                    peak = yy + 1 + top
                    break
            assert peak + y0 >= 0, 'L%d: a jump from %d,%d leaves the view' % (i, x, y)


def check_anims():
    try:
        import anims
    except ImportError:
        print('anims.py missing: boxes not checked')
        return
    lay = anims.LAYOUTS
    assert tuple(lay[0][0][0]) == HERO_BOX
    assert tuple(lay[11][0][0]) == (-BLOCK_HALF, BLOCK_HALF, -24, 0)
    assert lay[6][0][0][2] == LIFT_TOP and lay[6][3][0][2] == LIFT_TOP
    assert -lay[15][0][0][2] == DROPPER_H
    assert len(lay[5][4][2]) > 7 and len(lay[5][5][2]) > 7, 'linked traps open at tick 7'


def show(L):
    grid = [row[:] for row in L.grid]
    for a in L.actors:
        c, r = a.x // 8, max(0, (a.y - 1) // 8)
        if 0 <= r < L.rows and 0 <= c < L.cols:
            grid[r][c] = '@' if a.typ == 0 else ('%x' % a.typ)[-1] if a.typ != 3 else ('G' if a.extra == [1] else 'C')
    print('%s  %d x %d cells' % (L.name, L.wide, L.high))
    for r, row in enumerate(grid):
        print('%3d %s' % (r, ''.join(row)))
    for i, a in enumerate(L.actors):
        print('   spawn %2d type %2d frame %3d at %4d,%4d %s%s' % (i, a.typ, a.frame & 0x3f, a.x, a.y, a.name,
                                                                 ' (global)' if a.glob else ''))
    for i, t in enumerate(L.triggers):
        print('   trigger %d action %d rect %s %s' % (i, t.action, t.rect, t.name))


def main():
    check_anims()
    s_entries, m_entries = build()
    covered = {'types': set(), 'actions': set(), 'helps': set(), 'starts': set(), 'trap frames': set(),
               'chasers': set()}
    for i, make in enumerate(LEVELS):
        L = make()
        check_level(i, L)
        check_view(i, L)
        lv = check_bytes(i, s_entries[i], m_entries[i])
        for rec in lv['spawns']:
            covered['types'].add(rec[0])
            if rec[0] == 5:
                covered['trap frames'].add(rec[5] & 0x3f)
            if rec[0] in (1, 2):
                covered['chasers'].add((rec[0], le(rec, 14, 1)))
        for t in lv['triggers']:
            covered['actions'].add(t[0])
            if t[0] == 3:
                covered['helps'].add(t[18])
            if t[0] == 1:
                covered['starts'].add(t[18])
        print('level %d %-20s %2d x %2d cells, %3d spawns, %d triggers, groups %s, %d + %d bytes' % (
            i, L.name, L.wide, L.high, len(lv['spawns']), len(lv['triggers']), [g[0] for g in lv['groups']],
            len(s_entries[i]), len(m_entries[i])))
        if '--show' in sys.argv:
            show(L)
    assert covered['types'] >= {0, 1, 2, 3, 5, 6, 9, 10, 11, 13, 15}, covered['types']
    assert covered['actions'] == {0, 1, 2, 3} and covered['helps'] == {0, 1, 2} and covered['starts'] == {0, 1, 2}
    assert covered['trap frames'] >= {4, 5, 6, 7, 8}
    assert covered['chasers'] == {(t, m) for t in (1, 2) for m in range(4)}, covered['chasers']
    print('ok')


if __name__ == '__main__':
    main()
