#!/usr/bin/env python3
"""Writes src/main/resources/res/*.bin: logo.bin, string.bin, sound.bin, t.bin, and a.bin, s.bin, m.bin
from tools/anims.py and tools/levels.py when they exist.

Run by hand from the project root: python3 tools/make_res.py

Formats (as GameMIDlet, SpriteSheet, Layout read them; numbers little-endian):
- packed file: int32 N = entries + 1, N int32 offsets counted from the end of the table (the last one
  past the last entry), then the entries.
- sprite sheet: byte (skipped), short frameCount, per frame byte paletteOffset (16-colour block),
  short xOffset, short firstRow, byte width, byte height (unsigned); byte paletteCount, byte
  colorsPerPalette (16-colour blocks), the palettes as ARGB 4444 shorts, short row width in pixels,
  short row count, then the 4-bit pixels, two per byte, high nibble first.
"""
import os
import struct
import sys
import zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(TOOLS, '..', 'src', 'main', 'resources', 'res')
if TOOLS not in sys.path:
    sys.path.insert(0, TOOLS)


def pack(entries):
    """Packed format: int32 N (= entries + 1), N int32 offsets from the end of the table, entries."""
    out = [struct.pack('<i', len(entries) + 1)]
    off = 0
    for e in entries:
        out.append(struct.pack('<i', off))
        off += len(e)
    out.append(struct.pack('<i', off))
    return b''.join(out) + b''.join(bytes(e) for e in entries)


# ---------------------------------------------------------------- PNG

def png(w, h, rgb, border=None):
    """A w x h truecolour PNG of one plain colour (optionally a 1 px border of another)."""
    r, g, b = rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            if border is not None and (x == 0 or y == 0 or x == w - 1 or y == h - 1):
                row += bytes([border >> 16 & 255, border >> 8 & 255, border & 255])
            else:
                row += bytes([r, g, b])
        rows.append(bytes(row))

    def chunk(tag, body):
        return struct.pack('>I', len(body)) + tag + body + struct.pack('>I', zlib.crc32(tag + body) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(rows), 9))
            + chunk(b'IEND', b''))


def make_logo():
    return [
        png(116, 80, 0x802020, 0xEE1921),   # 0 splash at 6,24
        png(122, 50, 0x5080C0, 0x203060),   # 1 intro at 3,3
        png(116, 30, 0x90A0B0, 0x506070),   # 2 intro at 6,57 (text at y 95 below it)
        png(100, 60, 0xC04040, 0x400000),   # 3 title, centred (text at y 85 over its foot)
        # 4 and 5 are drawn once over what the screen before left, so they cover it all
        png(128, 128, 0x303060, 0xD9C14C),  # 4 logo after the sound question, centred
        png(128, 128, 0x306030, 0xD9C14C),  # 5 logo after the ending, centred
    ]


# ---------------------------------------------------------------- strings

HELP = [
    # page 1
    '按键说明',
    '4或左 向左走',
    '6或右 向右走',
    '2或上 跳起',
    '1 向左跳',
    '3 向右跳',
    # page 2
    '8或下 蹲下',
    '5 攻击',
    '空中按5 下劈',
    '7 重击',
    '0 冲刺',
    '#或9 灵魂弹',
    # page 3
    '灵魂弹耗一盾',
    '无盾时耗4血',
    '灵魂弹会飞回',
    '跳到崖边时',
    '会抓住崖边',
    '按上爬上去',
    # page 4
    '碰到横杆可吊住',
    '吊住时按上跳',
    '按下松手落下',
    '1或3向侧跳',
    '门下按上进门',
    '有的门需先开启',
    # page 5
    '左软键 暂停',
    '打开游戏菜单',
    '菜单按上下选',
    '5或左软键确认',
    '右软键 返回',
    '提示框按任意键',
    # page 6
    '打倒敌人得分',
    '一关杀敌三个',
    '以上奖一条命',
    '生命用完即',
    '游戏结束',
    '检查点可复活',
]

ABOUT = [
    '关于',
    '横版动作游戏',
    '诺基亚手机版',
    '画面128x128',
    '运行环境',
    'MicroEmulator',
    '图像和声音',
    '均为占位素材',
    '版本 1.0',
    '感谢游玩',
    '左软键 翻页',
    '右软键 返回',
]

STORY = [
    '很久以前',
    '山下有座小镇',
    '镇上人们',
    '过着平静日子',
    '一天夜里',
    '魔王从山中醒来',
    '他派出手下',
    '闯进小镇',
    '抓走了村民',
    '镇长四处求救',
    '却无人敢去',
    '只有一个杀手',
    '接下了这个任务',
    '他身手敏捷',
    '刀法冷酷',
    '还会放灵魂弹',
    '他独自一人',
    '走进黑暗',
    '一路上机关重重',
    '妖兵成群',
    '他必须穿过',
    '九道关卡',
    '找到魔王',
    '打倒魔王',
    '救回村民',
    '战斗开始了',
    '准备好了吗',
]

ENDING = [
    '魔王倒下了',
    '村民得救了',
    '小镇又恢复平静',
    '杀手转身离去',
    '全剧终',
]

INGAME = [
    # 0-17 the boss meeting (two lines a box)
    '你终于来了',
    '杀手',
    '魔王 快放了',
    '镇上的人',
    '哈哈 想救他们',
    '先过我这关',
    '你的手下',
    '都被我打倒了',
    '那些废物',
    '怎能和我比',
    '少废话',
    '看刀',
    '来吧 我的',
    '冲击兵们',
    '小心他的冲撞',
    '和落石',
    '打倒魔王',
    '战斗开始',
    # 18-21 help box mode 0
    '按2或上跳起',
    '1和3斜跳',
    '按5攻击',
    '按0冲刺',
    # 22-25 help box mode 1
    '跳到崖边',
    '会抓住边缘',
    '按上爬上去',
    '碰到横杆可吊',
    # 26-29 help box mode 2
    '按#或9放',
    '灵魂弹',
    '门下按上',
    '可进门',
]

assert len(HELP) == 36 and len(ABOUT) == 12 and len(STORY) == 27 and len(ENDING) == 5
assert len(INGAME) == 30


def text_entry(lines):
    # Two bytes GameMIDlet.loadString skips (a UTF-16LE byte order mark), then the text.
    return b'\xff\xfe' + '\r\n'.join(lines).encode('utf-16-le')


def make_strings():
    return [text_entry(HELP), text_entry(ABOUT), text_entry(STORY + ENDING), text_entry(INGAME)]


# ---------------------------------------------------------------- sounds

def silent_wav(samples=400, rate=8000):
    """8-bit mono PCM, silence (0x80); 44-byte header, so 256 bytes or more for format 5."""
    data = b'\x80' * samples
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', len(data)) + data)


def make_sounds():
    return [silent_wav(400 + 40 * i) for i in range(10)]


# ---------------------------------------------------------------- sprite sheets

def argb4444(rgb, alpha=15):
    return alpha << 12 | (rgb >> 20 & 15) << 8 | (rgb >> 12 & 15) << 4 | (rgb >> 4 & 15)


def sheet(frames, sheet_width=128):
    """frames: list of (w, h, rgb) plain frames or (w, h, rgb, mask) where mask is a list of h
    strings of w chars ('#' = colour, anything else transparent). Returns SpriteSheet.load's bytes.
    One palette; each distinct colour gets a nibble 1..15 of a 16-colour block (nibble 0 is
    transparent)."""
    colours = []
    for f in frames:
        if f[2] not in colours:
            colours.append(f[2])
    blocks = (len(colours) + 14) // 15
    assert blocks <= 127, 'too many colours'
    palette = []
    for b in range(blocks):
        block = [0] * 16
        for i, c in enumerate(colours[b * 15:b * 15 + 15]):
            block[i + 1] = argb4444(c)
        palette += block

    # Shelf packing, every frame at an even x so no frame starts on a low nibble.
    width = max(sheet_width, max((f[0] + 1) & ~1 for f in frames))
    placed = []
    x = y = shelf = 0
    for f in frames:
        w, h = f[0], f[1]
        assert 0 < w <= 255 and 0 < h <= 255 and w * h <= 5120, f[:3]
        if x + w > width:
            x, y, shelf = 0, y + shelf, 0
        placed.append((x, y))
        x += (w + 1) & ~1
        shelf = max(shelf, h)
    rows = y + shelf
    assert width <= 32767 and rows <= 32767
    pix = [[0] * width for _ in range(rows)]
    for f, (fx, fy) in zip(frames, placed):
        w, h, rgb = f[0], f[1], f[2]
        ci = colours.index(rgb)
        nib = ci % 15 + 1
        mask = f[3] if len(f) > 3 else None
        for yy in range(h):
            for xx in range(w):
                if mask is None or mask[yy][xx] == '#':
                    pix[fy + yy][fx + xx] = nib

    out = bytearray()
    out += bytes([0])
    out += struct.pack('<h', len(frames))
    for f, (fx, fy) in zip(frames, placed):
        out += struct.pack('<bhhBB', colours.index(f[2]) // 15, fx, fy, f[0], f[1])
    out += struct.pack('<bb', 1, blocks)
    out += struct.pack('<%dH' % len(palette), *palette)
    out += struct.pack('<hh', width, rows)
    for r in pix:
        out += bytes(r[i] << 4 | r[i + 1] for i in range(0, width, 2))
    return bytes(out)


def parse_sheet(data):
    """Reads a sheet the way SpriteSheet.load does (for checks): list of (pal, x, y, w, h)."""
    n = struct.unpack_from('<h', data, 1)[0]
    p = 3
    frames = []
    for _ in range(n):
        frames.append(struct.unpack_from('<bhhBB', data, p))
        p += 7
    pc, cpp = struct.unpack_from('<bb', data, p)
    p += 2 + pc * cpp * 16 * 2
    rw, rc = struct.unpack_from('<hh', data, p)
    p += 4
    assert len(data) - p == rw // 2 * rc, (len(data) - p, rw, rc)
    return frames


DIGITS = {
    0: ['####', '#..#', '#..#', '#..#', '#..#', '#..#', '####'],
    1: ['..#.', '.##.', '..#.', '..#.', '..#.', '..#.', '.###'],
    2: ['####', '...#', '...#', '####', '#...', '#...', '####'],
    3: ['####', '...#', '...#', '.###', '...#', '...#', '####'],
    4: ['#..#', '#..#', '#..#', '####', '...#', '...#', '...#'],
    5: ['####', '#...', '#...', '####', '...#', '...#', '####'],
    6: ['####', '#...', '#...', '####', '#..#', '#..#', '####'],
    7: ['####', '...#', '...#', '..#.', '..#.', '..#.', '..#.'],
    8: ['####', '#..#', '#..#', '####', '#..#', '#..#', '####'],
    9: ['####', '#..#', '#..#', '####', '...#', '...#', '####'],
}

TILE_COLOURS = {1: 0x806040, 2: 0xA08050, 3: 0x6060A0, 4: 0x909090}


def tile_sheet():
    frames = [(8, 8, 0x000000, ['........'] * 8)]   # frame 0 unused (type 0 draws nothing)
    for t in range(1, 5):
        frames.append((8, 8, TILE_COLOURS[t]))
    return sheet(frames, 64)


def minimal_sheet():
    return sheet([(2, 2, 0xFF00FF)], 2)


def ui_frames():
    frames = [(128, 24, 0x202830)]                       # 0 HUD strip at 0,0
    for d in range(10):                                  # 1..10 digits 0..9
        frames.append((4, 7, 0xFFFFFF, DIGITS[d]))
    frames.append((6, 6, 0xEE1921))                      # 11 flashing mark at 6,116
    frames.append((4, 4, 0x808080))                      # 12 placeholder
    frames.append((4, 4, 0x808080))                      # 13 placeholder
    frames.append((70, 6, 0x602020))                     # 14 boss bar frame at 26,118
    return frames


def layouts():
    try:
        import anims
    except ImportError:
        return None
    return anims.LAYOUTS


def build_actors(layout_list, first_frame):
    """Allocates one sheet-12 frame per distinct (w, h, rgb) and returns (frames, a.bin entries)."""
    pieces = {}
    frames = []
    entries = []
    import anims
    for type_id, anims_ in enumerate(layout_list):
        body = bytearray()
        assert len(anims_) <= 127
        body += struct.pack('<b', len(anims_))
        for box, attack, ticks in anims_:
            body += struct.pack('<8b', *(tuple(box) + tuple(attack)))
            assert len(ticks) <= 127, (type_id, len(ticks))
            body += struct.pack('<b', len(ticks))
            for (w, h, rgb, dx, dy) in ticks:
                key = (w, h, rgb)
                if key not in pieces:
                    pieces[key] = first_frame + len(frames)
                    frames.append(key)
                ref = pieces[key]
                assert ref < 4096
                body += struct.pack('<hbb', ref, dx, dy)
        entries.append(struct.pack('<bhhhh', 12, *anims.extent(anims_)) + bytes(body))
    return frames, entries


def write(name, data):
    path = os.path.normpath(os.path.join(RES, name))
    with open(path, 'wb') as f:
        f.write(data)
    print('%-10s %7d bytes' % (name, len(data)))


def main():
    os.makedirs(RES, exist_ok=True)
    write('logo.bin', pack(make_logo()))
    write('string.bin', pack(make_strings()))
    write('sound.bin', pack(make_sounds()))

    ui = ui_frames()
    abin = None
    lay = layouts()
    if lay is not None:
        extra, abin = build_actors(lay, len(ui))
        ui += extra
    t = [tile_sheet()] + [minimal_sheet() for _ in range(11)] + [sheet(ui)]
    for s in t:
        parse_sheet(s)
    write('t.bin', pack(t))
    if abin is not None:
        write('a.bin', pack(abin))
    else:
        print('a.bin      not written (tools/anims.py missing)')

    try:
        import levels
    except ImportError:
        levels = None
    if levels is not None:
        s_entries, m_entries = levels.build()
        write('s.bin', pack(s_entries))
        write('m.bin', pack(m_entries))
    else:
        print('s.bin/m.bin not written (tools/levels.py missing)')


if __name__ == '__main__':
    main()
