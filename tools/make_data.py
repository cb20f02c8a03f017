#!/usr/bin/env python3
"""Generates the data files of DCCrashers into src/main/resources/.

The original data was lost; everything here is made from scratch, in the formats fixed by the
readers in the Java code, with plain colored rectangles for art.

Pack layout
-----------
Resource packs are the class-path files r1 ... r6 and the text pack l0_0 (no extension).
Each pack is:  int total file size, int entry count N, N ints = absolute file offset of each
entry, then the entries' bytes (all big-endian).  Entry i's size is offset[i+1] - offset[i]
(the last one: total - offset[N-1]).  A resource id is (pack << 16) | entry, so 393321 is
pack 6 entry 105.  Entries nothing reads are left empty.

  r1  0, 1    font metrics 65536/65537 (u16 glyph count 0: text is drawn with the system font)
      2       all levels 65538: 1 ignored byte, 45 ints (slot N = where level N starts, counted
              from the end of that int), then the level records (see LEVELS below)
      3, 7    PNG images 65539, 65543;  8, 9 glyph images 65544/65545 (PNG)
      10..13  music 65546 title, 65547 map, 65548 catapult, 65549 level (MIDI format 0)
  r2          music 131076; menu icons; panel border 131139 (8 sequences); panel highlight
              131155; the sound-menu picture 131213 (an image descriptor)
  r3          menu icons; panel background/selector 196623/196661/196682; the soft-key icon
              196615 (image descriptor); chapter backdrops 196761/196764/196809/196812
  r4          intro scenes 262164/262199/262212 (their boxes are the camera points); the water
              backdrop 262232
  r5          map: stars 327696, trampoline 327752, unlock icons 327786..327800, lock 327829,
              level marker 327851, name label 327869, map tile 327880, 9 chapter pages (boxes
              0..2 = label positions, 3..5 = level icon positions), level icons
  r6  0..88   level icons, map borders, backdrop tile 393238, arrows, bonus 393247, companion
              frames, LevelController font 393265, decoration actor 393296, tile sheet
              descriptor 393297, result panel 393299 and banner 393304
      104     palette table: int count (1), then the id of its color entry
      105     sprite frame table: 105 ints = the frame ids of sprite slots 1..105
      106..210  the frame of sprite slot i at entry 105 + i (slots 92..96 name the chapter
              backdrop frames of r3/r4 instead, as DCCrashers.loadBackdrop does)
      211     palette colors (R, G, B a color; index 0 is transparent)
      212..214  palette pixel images: tile sheet 160x256 (8x16 tiles of 20x16), pause icon,
              speaker picture (u16 w, u16 h, 8 bytes padding, one palette index a pixel)
  l0_0        texts: entry = text id (0..145), each a Java writeUTF string
Plain class-path files: /title.png, /title_screen.png, /logo_0.png, /logo_1_sp.png, /last.png.

Frames (SpriteAnimation.decodeFrame) are written in the non-compact form with the sequence flag:
u16 header (0x4000 | decoded length), byte sequence count, 4 s16 bounds (anchor x, anchor y,
width, height), then per sequence: byte shared index (-1 = own parts), s16 duration in ms,
and for own parts: byte part count, byte box count, boxes (byte kind + 4 s16 x, y, w, h), parts
(type byte 1 = filled rectangle: byte red, s16 green<<8|blue, s16 x, y, w, h, drawn from the
frame's top-left = the paint position minus the anchor).

Run: python3 tools/make_data.py   (standard library only).  Before writing, it re-reads every
pack with the algorithms of the Java readers (pack index, writeUTF, decodeFrame, loadLevel,
the palette image reader) and stops on any inconsistency.
"""

import os
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


def rid(pack, entry):
    return (pack << 16) | entry


# ---------------------------------------------------------------------------------------------
# Binary helpers

def u8(v):
    return struct.pack('>B', v & 0xFF)


def s8(v):
    return struct.pack('>b', v)


def u16(v):
    return struct.pack('>H', v & 0xFFFF)


def s16(v):
    if not -32768 <= v <= 32767:
        raise ValueError('s16 out of range: %r' % v)
    return struct.pack('>h', v)


def i32(v):
    return struct.pack('>i', v)


def java_utf(text):
    """DataOutputStream.writeUTF: 2-byte length + modified UTF-8."""
    out = bytearray()
    for ch in text:
        c = ord(ch)
        if c > 0xFFFF:
            raise ValueError('only BMP characters are used')
        if 1 <= c <= 0x7F:
            out.append(c)
        elif c <= 0x7FF:
            out += bytes([0xC0 | (c >> 6), 0x80 | (c & 0x3F)])
        else:
            out += bytes([0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)])
    if len(out) > 65535:
        raise ValueError('text too long')
    return u16(len(out)) + bytes(out)


class Pack:
    """One resource pack: entries by index; missing entries below the highest are empty."""

    def __init__(self, name):
        self.name = name
        self.entries = {}

    def put(self, index, data):
        if index in self.entries:
            raise ValueError('%s entry %d written twice' % (self.name, index))
        self.entries[index] = bytes(data)

    def build(self):
        count = max(self.entries) + 1
        header = 8 + 4 * count
        offsets = []
        body = bytearray()
        for i in range(count):
            offsets.append(header + len(body))
            body += self.entries.get(i, b'')
        total = header + len(body)
        return i32(total) + i32(count) + b''.join(i32(o) for o in offsets) + bytes(body)


PACKS = {n: Pack('r%d' % n) for n in range(1, 7)}
TEXTS = Pack('l0_0')


def put(res_id, data):
    PACKS[res_id >> 16].put(res_id & 0xFFFF, data)


# ---------------------------------------------------------------------------------------------
# PNG and MIDI writers

def png_bytes(width, height, pixel):
    """RGB PNG; pixel(x, y) -> 0xRRGGBB."""
    raw = bytearray()
    for y in range(height):
        raw.append(0)
        for x in range(width):
            c = pixel(x, y)
            raw += bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255])

    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF))

    ihdr = struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr)
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def boxes_image(width, height, background, boxes):
    """A picture made of colored rectangles: boxes = [(x, y, w, h, color), ...]."""
    def pixel(x, y):
        c = background
        for bx, by, bw, bh, bc in boxes:
            if bx <= x < bx + bw and by <= y < by + bh:
                c = bc
        return c
    return png_bytes(width, height, pixel)


def midi_bytes(notes, program, tempo_us=400000):
    """Standard MIDI file, format 0, one track; notes = [(key, ticks), ...] (key 0 = rest)."""
    def vlq(v):
        out = [v & 0x7F]
        v >>= 7
        while v:
            out.append(0x80 | (v & 0x7F))
            v >>= 7
        return bytes(reversed(out))

    track = bytearray()
    track += vlq(0) + b'\xFF\x51\x03' + tempo_us.to_bytes(3, 'big')
    track += vlq(0) + bytes([0xC0, program])
    pending = 0
    for key, ticks in notes:
        if key == 0:
            pending += ticks
            continue
        track += vlq(pending) + bytes([0x90, key, 100])
        track += vlq(ticks) + bytes([0x80, key, 64])
        pending = 0
    track += vlq(pending) + b'\xFF\x2F\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + bytes(track))


# ---------------------------------------------------------------------------------------------
# Frames (the format of SpriteAnimation.decodeFrame)

HOLD = 32767


def R(x, y, w, h, color):
    """A filled rectangle part (type 1) relative to the frame's top-left (= anchor - bounds)."""
    return (x, y, w, h, color)


def B(kind, x, y, w, h):
    """A box: data the code reads (hit boxes, positions)."""
    return (kind, x, y, w, h)


def S(parts, boxes=(), dur=HOLD):
    """One sequence with its own parts."""
    return {'parts': list(parts), 'boxes': list(boxes), 'dur': dur}


def SHARE(index, dur=HOLD):
    """A sequence that shows the parts of an earlier sequence."""
    return {'share': index, 'dur': dur}


def frame(bounds, seqs):
    """bounds = (anchor x, anchor y, width, height); seqs = list of S()/SHARE()."""
    if not seqs or len(seqs) > 127:
        raise ValueError('1..127 sequences')
    length = 6 + 2 * len(seqs)
    body = bytearray()
    for n, seq in enumerate(seqs):
        dur = seq['dur']
        if not 0 < dur <= HOLD:
            raise ValueError('sequence durations must be 1..32767 ms')
        if 'share' in seq:
            if not 0 <= seq['share'] < n or 'share' in seqs[seq['share']]:
                raise ValueError('a shared sequence must name an earlier own sequence')
            body += s8(seq['share']) + s16(dur)
            continue
        parts, boxes = seq['parts'], seq['boxes']
        if len(parts) > 255 or len(boxes) > 255:
            raise ValueError('too many parts/boxes')
        body += s8(-1) + s16(dur) + u8(len(parts)) + u8(len(boxes))
        for kind, x, y, w, h in boxes:
            body += u8(kind) + s16(x) + s16(y) + s16(w) + s16(h)
        for x, y, w, h, color in parts:
            if w <= 0 or h <= 0:
                raise ValueError('empty rectangle')
            # type byte: type 1, scale 1 (bits 3..5 = 0), no flip
            low = color & 0xFFFF
            body += u8(1) + u8((color >> 16) & 255) + s16(low - 65536 if low >= 0x8000 else low)
            body += s16(x) + s16(y) + s16(w) + s16(h)
        length += 1 + 5 * len(boxes) + 1 + 7 * len(parts)
    if length >= 0x4000:
        raise ValueError('frame too long')
    bx, by, bw, bh = bounds
    return u16(0x4000 | length) + s8(len(seqs)) + s16(bx) + s16(by) + s16(bw) + s16(bh) + bytes(body)


def still(bounds, parts, boxes=()):
    return frame(bounds, [S(parts, boxes)])


def shade(color, factor):
    r, g, b = (color >> 16) & 255, (color >> 8) & 255, color & 255
    if factor >= 1:
        r, g, b = (int(c + (255 - c) * (factor - 1)) for c in (r, g, b))
    else:
        r, g, b = (int(c * factor) for c in (r, g, b))
    return (min(r, 255) << 16) | (min(g, 255) << 8) | min(b, 255)


# Seven-segment digits on a 6x10 cell (segments 2 px thick); 10 = '+', 11 = coin
SEGMENTS = {'a': (0, 0, 6, 2), 'b': (4, 0, 2, 6), 'c': (4, 4, 2, 6), 'd': (0, 8, 6, 2),
            'e': (0, 4, 2, 6), 'f': (0, 0, 2, 6), 'g': (0, 4, 6, 2)}
DIGIT_SEGMENTS = ['abcdef', 'bc', 'abged', 'abgcd', 'fgbc', 'afgcd', 'afgedc', 'abc', 'abcdefg', 'abcdfg']


def glyph_parts(n, color, dx=0, dy=0):
    if n < 10:
        return [R(SEGMENTS[s][0] + dx, SEGMENTS[s][1] + dy, SEGMENTS[s][2], SEGMENTS[s][3], color)
                for s in DIGIT_SEGMENTS[n]]
    if n == 10:  # plus sign
        return [R(dx, 4 + dy, 6, 2, color), R(2 + dx, 2 + dy, 2, 6, color)]
    # coin
    return [R(1 + dx, dy, 4, 10, 0xC08000), R(dx, 1 + dy, 6, 8, 0xC08000), R(1 + dx, 1 + dy, 4, 8, 0xFFD040),
            R(2 + dx, 3 + dy, 2, 4, 0xC08000)]


def digit_font(color, backing=0x202020):
    """12 sequences: digits 0..9, 10 = plus, 11 = coin; 8x12 cells anchored at the top-left."""
    seqs = []
    for n in range(12):
        parts = [] if backing is None else [R(0, 0, 8, 12, backing)]
        seqs.append(S(parts + glyph_parts(n, color, 1, 1)))
    return frame((0, 0, 8, 12), seqs)


def score_font():
    """drawScorePopup reads the parts as rectangles and paints them in its own color.  The popup's
    number is a hit count; sequences 12..19 repeat the 9 in case a count goes past 9."""
    seqs = [S(glyph_parts(n, 0xFFFFFF) if n != 11 else glyph_parts(8, 0xFFFFFF)) for n in range(12)]
    return frame((0, 0, 7, 10), seqs + [SHARE(9) for _ in range(8)])


# ---------------------------------------------------------------------------------------------
# Palette images (SpriteAnimation.initResources/loadImage/buildImage)

PALETTE = [0xFF00FF]   # index 0 is transparent (encodePng writes a tRNS chunk for it)


def pal(color):
    if color not in PALETTE[1:]:
        PALETTE.append(color)
        if len(PALETTE) > 256:
            raise ValueError('palette full')
    return PALETTE.index(color, 1)


class Canvas:
    def __init__(self, w, h):
        self.w, self.h = w, h
        self.px = bytearray(w * h)

    def fill(self, x, y, w, h, color):
        idx = 0 if color is None else pal(color)
        for yy in range(max(y, 0), min(y + h, self.h)):
            for xx in range(max(x, 0), min(x + w, self.w)):
                self.px[yy * self.w + xx] = idx

    def dot(self, x, y, color):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y * self.w + x] = pal(color)

    def entry(self):
        """A pixel entry: u16 width, u16 height, 8 bytes padding, then one palette index a pixel."""
        return u16(self.w) + u16(self.h) + bytes(8) + bytes(self.px)


def image_descriptor(pixel_id, palette_index=0):
    """What SpriteAnimation.loadImage reads: 1 ignored byte, int pixel entry id, palette byte."""
    return u8(0) + i32(pixel_id) + u8(palette_index)


TILE_W, TILE_H = 20, 16
SHEET_COLS, SHEET_ROWS = 8, 16

# RaceGame.tileInfo (tile -> type, collision pair) and tileRules, as in the code
TILE_TYPES = ([0] + [1] * 4 + [3, 4, 1, 1, 2, 5, 3, 4, 1, 1, 2, 5] + [1] * 8 + [3, 4, 2, 5, 1, 1, 1, 3, 4, 1, 2, 5,
              1, 1, 3, 4, 1, 1, 1, 1, 3, 1, 1, 4] + [0] * 5 + [1, 1] + [0] * 10 + [1] + [0] * 5)
assert len(TILE_TYPES) == 72
TILE_RULES = [(1, 67, 0), (2, 3, 1), (3, 0, 0), (4, 0, 0), (5, 11, 1), (6, 12, 1), (7, 13, 1), (8, 14, 1),
              (9, 15, 1), (10, 16, 1), (11, 17, 1), (12, 17, 1), (13, 17, 1), (14, 17, 1), (15, 17, 1),
              (16, 17, 1), (17, 0, 0), (18, 0, 0), (19, 0, 0), (20, 0, 0)]


def inside_slope(kind, x, y):
    w, h = TILE_W, TILE_H
    if kind == 2:
        return y * w <= x * h + h          # upper-right half
    if kind == 3:
        return x * h + y * w >= w * h - h  # lower-right half
    if kind == 4:
        return y * w + h >= x * h          # lower-left half
    if kind == 5:
        return x * h + y * w <= w * h      # upper-left half
    return True


def tile_look(t):
    """(fill, top line, detail) colors of a tile, by its family."""
    if t == 1:
        return 0x9FE3FF, 0xFFFFFF, 0x4FA8C8          # glass: breaks, lets the player through
    if t in (2,):
        return 0xB84A2A, 0xE07050, 0xE8D0A8          # strong brick
    if t == 3:
        return 0x8C3A22, 0xB85A40, 0x301008          # cracked brick
    if t == 4:
        return 0xE8C060, 0xFFE090, 0x9A7020          # plank
    if 5 <= t <= 10:
        return 0xA0682C, 0xD09050, 0x603810          # wood
    if 11 <= t <= 16:
        return 0x7A4E20, 0x9A6A38, 0x2A1404          # damaged wood
    if 17 <= t <= 20:
        return 0x8A8A8A, 0xB8B8B8, 0x585858          # rubble
    if t in (21, 66):
        return 0x8A5A2B, 0x5CC048, 0x6A4020          # grass-topped ground
    if t == 22:
        return 0x7A4A20, 0x946030, 0x5A3414
    if t == 23:
        return 0x7F8790, 0xA0A8B0, 0x5A6068
    if t == 24:
        return 0x5E3A18, 0x74502C, 0x402408
    if 25 <= t <= 28:
        return 0x8A5A2B, 0x5CC048, 0x6A4020          # ground slopes
    if t in (29, 30, 31, 34, 37, 38):
        return 0x8890A0, 0xB0B8C8, 0x585F70          # stone
    if t in (32, 33, 35, 36):
        return 0x8890A0, 0xB0B8C8, 0x585F70
    if t in (39, 40, 45, 48):
        return 0xA8D8F0, 0xE8F8FF, 0x6AA8C8          # slide ramps (ice)
    if 41 <= t <= 44:
        return 0xE040A0, 0xFF90D0, 0x902060          # rubber
    if t in (46, 47):
        return 0x6070A0, 0x90A0D0, 0x404870          # metal
    if t in (54, 55):
        return 0xB07838, 0xD8A060, 0x704818
    return None


def draw_tile(c, t, ox, oy):
    typ = TILE_TYPES[t] if t < len(TILE_TYPES) else 0
    if t == 0 or t >= len(TILE_TYPES):
        return
    if typ == 0:
        # decorations and overlay tiles: sparse, passable
        if t == 67:        # remains of a broken glass tile
            for x, y in ((3, 13), (8, 14), (14, 12), (17, 14), (11, 13)):
                c.fill(ox + x, oy + y, 2, 2, 0x707070)
        elif t in (52, 53):
            for x in range(1, 20, 4):
                c.fill(ox + x, oy + 11, 1, 5, 0x3C9030)
                c.fill(ox + x + 1, oy + 13, 1, 3, 0x50B040)
        elif t in (49, 50, 51):
            for y in range(2, 16, 5):
                c.fill(ox + 2 + (y % 3) * 5, oy + y, 3, 2, 0x6E8A5A)
        elif t in (68, 69, 70, 71):
            c.fill(ox + 2, oy + 14, 16, 2, 0x5A5A50)
        else:
            c.fill(ox + 9, oy + 7, 2, 2, 0x8A9A7A)
        return
    fill, top, detail = tile_look(t)
    for y in range(TILE_H):
        for x in range(TILE_W):
            if not inside_slope(typ, x, y):
                continue
            col = fill
            if t == 2 or t == 3:
                if y in (0, 7, 8) or (y < 8 and x in (0, 10)) or (y >= 8 and x in (5, 15)):
                    col = detail if t == 2 else 0x5A2010
            elif t == 4:
                if y in (5, 10) or x in (0, 19):
                    col = detail
            elif t == 1:
                if x in (0, 19) or y == 15:
                    col = detail
                elif (x + y) % 9 == 0:
                    col = 0xE8FAFF
            elif 17 <= t <= 20:
                if (x // 5 + y // 4) % 2 == 0:
                    col = detail
            elif typ == 1 and (x in (0, 19) or y == 15):
                col = detail
            c.dot(ox + x, oy + y, col)
    # lighter top line on solid tiles; cracks on damaged ones
    if typ == 1:
        c.fill(ox, oy, TILE_W, 3 if t in (21, 66) else 1, top)
        if t in (21, 66):
            c.fill(ox, oy + 3, TILE_W, 1, 0x3C8C30)
    if t == 3 or 11 <= t <= 16:
        for k in range(6):
            x, y = 6 + k * 2, 3 + k * 2 - (k // 3) * 3
            if inside_slope(typ, x, y):
                c.dot(ox + x, oy + y, detail)
    if typ in (2, 3, 4, 5):
        # a light edge along the diagonal
        for x in range(TILE_W):
            for y in range(TILE_H):
                if inside_slope(typ, x, y) and any(
                        0 <= x + dx < TILE_W and 0 <= y + dy < TILE_H and not inside_slope(typ, x + dx, y + dy)
                        for dx, dy in ((0, -1), (0, 1))):
                    c.dot(ox + x, oy + y, top)


def tile_sheet():
    c = Canvas(TILE_W * SHEET_COLS, TILE_H * SHEET_ROWS)
    for t in range(SHEET_COLS * SHEET_ROWS):
        draw_tile(c, t, (t % SHEET_COLS) * TILE_W, (t // SHEET_COLS) * TILE_H)
    return c


def pause_icon():
    c = Canvas(14, 12)
    c.fill(0, 0, 14, 12, 0x303030)
    c.fill(3, 2, 3, 8, 0xFFFFFF)
    c.fill(8, 2, 3, 8, 0xFFFFFF)
    return c


def speaker_picture():
    c = Canvas(56, 44)
    c.fill(4, 14, 12, 16, 0x404040)
    for i in range(14):
        c.fill(16 + i, 14 - i, 1, 16 + 2 * i, 0x404040)
    for r, col in ((6, 0xF0A020), (12, 0xF0C040), (18, 0xF0E060)):
        c.fill(34 + r, 22 - r, 3, 2 * r, col)
    return c


# ---------------------------------------------------------------------------------------------
# Sprite art: everything is made of filled rectangles

SKIN, HAIR, PANTS = 0xF2C28C, 0x5A3010, 0x2A3A80
PLAYER_SHIRT, COMPANION_SHIRT, HERO_SHIRT = 0xE03030, 0x20B0E0, 0x40C040


def person(pose, shirt, ox=0, oy=0, pants=PANTS):
    """A little person in a 12x12 box."""
    p = {
        'stand': [(4, 0, 4, 4, SKIN), (4, 0, 4, 1, HAIR), (3, 4, 6, 5, shirt), (3, 9, 2, 3, pants), (7, 9, 2, 3, pants)],
        'arms_up': [(4, 1, 4, 4, SKIN), (4, 1, 4, 1, HAIR), (3, 5, 6, 4, shirt), (1, 0, 2, 6, shirt), (9, 0, 2, 6, shirt),
                    (3, 9, 2, 3, pants), (7, 9, 2, 3, pants)],
        'arms_out': [(4, 0, 4, 4, SKIN), (4, 0, 4, 1, HAIR), (3, 4, 6, 5, shirt), (0, 4, 3, 2, shirt), (9, 4, 3, 2, shirt),
                     (2, 9, 2, 3, pants), (8, 9, 2, 3, pants)],
        'upside': [(3, 0, 2, 3, pants), (7, 0, 2, 3, pants), (3, 3, 6, 5, shirt), (4, 8, 4, 4, SKIN), (4, 11, 4, 1, HAIR)],
        'lying_r': [(0, 4, 3, 2, pants), (0, 7, 3, 2, pants), (3, 3, 5, 6, shirt), (8, 4, 4, 4, SKIN), (11, 4, 1, 4, HAIR)],
        'lying_l': [(9, 4, 3, 2, pants), (9, 7, 3, 2, pants), (4, 3, 5, 6, shirt), (0, 4, 4, 4, SKIN), (0, 4, 1, 4, HAIR)],
        'walk1': [(4, 0, 4, 4, SKIN), (4, 0, 4, 1, HAIR), (3, 4, 6, 5, shirt), (2, 9, 2, 3, pants), (7, 9, 2, 2, pants)],
        'walk2': [(4, 0, 4, 4, SKIN), (4, 0, 4, 1, HAIR), (3, 4, 6, 5, shirt), (4, 9, 2, 2, pants), (8, 9, 2, 3, pants)],
        'jump': [(4, 0, 4, 4, SKIN), (4, 0, 4, 1, HAIR), (3, 4, 6, 4, shirt), (1, 1, 2, 4, shirt), (9, 1, 2, 4, shirt),
                 (2, 8, 3, 2, pants), (7, 8, 3, 2, pants)],
    }[pose]
    return [R(x + ox, y + oy, w, h, c) for x, y, w, h, c in p]


def person_frame(poses, shirt, dur=HOLD, anchor='center'):
    """A person frame, one sequence a pose; anchored at its center or at its feet."""
    bounds = (6, 6, 12, 12) if anchor == 'center' else (6, 12, 12, 12)
    return frame(bounds, [S(person(p, shirt), (), dur) for p in poses])


def tile_actor(parts_fn, seqs, dur, box):
    """Actors stand in their tile (anchor = the tile's top-left); box 0 = (kind, cx, cy, radius, h)."""
    return frame((0, 0, TILE_W, TILE_H), [S(parts_fn(n), [box], dur) for n in range(seqs)])


def target(color, face=0xFFFFFF):
    def parts(n):
        lift = n  # a little hop in the second sequence
        return [R(4, 2 - lift, 12, 13, shade(color, 0.6)), R(5, 3 - lift, 10, 11, color),
                R(5, 6 - lift, 10, 2, face), R(7, 9 - lift, 2, 2, 0x202020), R(11, 9 - lift, 2, 2, 0x202020)]
    return tile_actor(parts, 2, 700, B(0, 10, 8, 7, 7))


def effect(size, colors, dur, shrink=True):
    """A burst: one centered square a sequence, in the given colors."""
    seqs = []
    n = len(colors)
    for k, col in enumerate(colors):
        s = max(2, size - (size * k) // (n + 1)) if shrink else max(2, size * (k + 1) // n)
        o = (size - s) // 2
        parts = [R(o, o, s, s, col)]
        if s >= 8:
            parts.append(R(o + s // 4, o + s // 4, s // 2, s // 2, shade(col, 1.5)))
        seqs.append(S(parts, (), dur))
    return frame((size // 2, size // 2, size, size), seqs)


def sparkle(color, dur):
    return frame((4, 4, 8, 8), [S([R(3, 0, 2, 8, color), R(0, 3, 8, 2, color)], (), dur),
                                S([R(2, 2, 4, 4, shade(color, 1.4))], (), dur),
                                S([R(3, 3, 2, 2, shade(color, 0.7))], (), dur)])


def generic(color, seqs, size=16, dur=250):
    return frame((size // 2, size // 2, size, size),
                 [S([R(0, 0, size, size, shade(color, 0.6)), R(2 + k % 3, 2 + k % 3, size - 4 - 2 * (k % 3),
                                                                 size - 4 - 2 * (k % 3), color)], (), dur)
                  for k in range(seqs)])


def ring(size, color, thick=2):
    return [R(0, 0, size, thick, color), R(0, size - thick, size, thick, color),
            R(0, 0, thick, size, color), R(size - thick, 0, thick, size, color)]


def direction_dots(count, deg_of):
    """Sequences with dots along a direction (for rotating sprites); deg_of(k) = screen angle."""
    import math
    seqs = []
    for k in range(count):
        a = math.radians(deg_of(k))
        dx, dy = math.cos(a), math.sin(a)
        parts = []
        for r, s, col in ((8, 4, 0xFFFFFF), (13, 4, 0xFFE060), (18, 3, 0xFF9020)):
            parts.append(R(20 + int(round(dx * r)) - s // 2, 20 + int(round(dy * r)) - s // 2, s, s, col))
        seqs.append(S(parts, (), HOLD))
    return frame((20, 20, 40, 40), seqs)


def paddle_rotations():
    """RaceGame animations[23]: the cup at the arm's end, 32 sequences (rotset = degree/12 + 2)."""
    import math
    seqs = []
    for k in range(32):
        # rotset k belongs to arm angle A = 270 - 12 (k - 2) - 6 degrees (RaceGame.drawPlayfield),
        # the arm pointing along (-sin A, cos A); the cup lies across the arm.
        a_deg = 270 - 12 * (k - 2) - 6
        a = math.radians(a_deg)
        ax, ay = -math.sin(a), math.cos(a)
        px, py = -ay, ax
        parts = [R(7, 7, 6, 6, 0x604020)]
        for t in (-6, 6):
            parts.append(R(10 + int(round(px * t)) - 2, 10 + int(round(py * t)) - 2, 4, 4, 0xC08040))
        parts.append(R(10 + int(round(ax * 4)) - 2, 10 + int(round(ay * 4)) - 2, 4, 4, 0xE0A050))
        seqs.append(S(parts, (), HOLD))
    return frame((10, 10, 20, 20), seqs)


def backdrop(width, anchor_y, height, shapes):
    """A backdrop strip painted at the horizon (tiled by its width)."""
    return still((0, anchor_y, width, height), [R(x, y, w, h, c) for x, y, w, h, c in shapes])


def picture(w, h, background, shapes, seqs=1, dur=HOLD, boxes=()):
    """A centered picture; shapes are (x, y, w, h, color) inside it."""
    out = []
    for k in range(seqs):
        parts = [R(0, 0, w, h, background)] + [R(x, y, ww, hh, c) for x, y, ww, hh, c in shapes]
        if seqs > 1:
            parts.append(R(4 + 6 * k, h - 8, 4, 4, 0xFFFFFF))
        out.append(S(parts, boxes, dur))
    return frame((w // 2, h // 2, w, h), out)


def build_slots():
    """The 105 sprite slots of DCCrashers.spriteData / LevelScene.frameTable / RaceGame.spriteData."""
    f = {}
    # 1: round-over curtain (RaceGame stage 3, LevelController transitions), hangs from its top edge
    f[1] = frame((80, 0, 160, 44), [
        S([R(0, 0, 160, 34, 0xF79300), R(10, 12, 140, 6, 0xFFE0A0)] +
          [R(x, 34, 20, 8, 0xF79300) for x in range(k * 10, 160, 40)], (), 300) for k in range(2)])
    # 2: switch actor (kind 15): sequence 0 off, 1 on; its box is what LevelScene.overlapsSprite tests
    f[2] = frame((0, 0, TILE_W, TILE_H), [
        S([R(4, 10, 12, 6, 0x505050), R(6 if k == 0 else 10, 2, 4, 9, 0xE0E040 if k else 0xA0A0A0)],
          [B(0, 2, 2, 16, 14)]) for k in range(2)])
    # hooks (object 13): 3/6/9 the flying hook, 4/7/10 the hook at rest (box = its hit area)
    for mover, rest, col in ((3, 4, 0xF0C020), (6, 7, 0xC0C8D0), (9, 10, 0xB050E0)):
        def hook_parts(n, col=col):
            c = col if n == 0 else shade(col, 1.4)
            return [R(5, 1, 10, 3, c), R(3, 3, 3, 10, c), R(14, 3, 3, 10, c), R(5, 12, 10, 3, c),
                    R(8, 6, 4, 4, shade(col, 0.6))]
        f[rest] = frame((0, 0, TILE_W, TILE_H), [S(hook_parts(n), [B(0, 0, 0, 20, 16)], 400) for n in range(2)])
        f[mover] = frame((0, 0, TILE_W, TILE_H), [S(hook_parts(n), [B(0, 0, 0, 20, 16)], 150) for n in range(2)])
    # hook finale bursts (effects 20..22)
    f[5] = effect(18, [0xFFF060, 0xFFC030, 0xFF8020], 300)
    f[8] = effect(18, [0xF0F8FF, 0xC0D0E0, 0x90A0B0], 300)
    f[11] = effect(18, [0xE0A0FF, 0xB060E0, 0x8030B0], 300)
    # targets (actor kinds 4..9 = object 8 variants 0..5): box 0 = (kind, center x, center y, radius, h)
    f[65] = target(0xE04040)   # kind 4
    f[66] = target(0x4060E0)   # kind 5
    f[13] = target(0x30B040)   # kind 6
    f[67] = target(0xA040C0)   # kind 7
    f[14] = target(0xF08020)   # kind 8
    f[12] = target(0x20A0A0)   # kind 9
    f[15] = sparkle(0xF08020, 400)   # effect 17 (kind 8 debris)
    f[16] = sparkle(0x30B040, 400)   # effect 18 (kind 6 debris)
    # cloud layers (tiled over the screen) and the water pattern
    f[17] = still((0, 0, 160, 120), [R(10, 20, 44, 10, 0xF4FAFF), R(20, 14, 24, 8, 0xF4FAFF),
                                     R(92, 72, 50, 10, 0xE8F2FF), R(104, 66, 26, 8, 0xE8F2FF)])
    f[18] = still((0, 0, 200, 150), [R(30, 40, 60, 14, 0xFFFFFF), R(44, 30, 30, 12, 0xFFFFFF),
                                     R(130, 110, 46, 12, 0xF0F6FF), R(140, 102, 22, 10, 0xF0F6FF)])
    f[19] = still((0, 0, 80, 64), [R(10, 10, 3, 3, 0xB8E8FF), R(52, 38, 4, 4, 0xB8E8FF), R(30, 54, 2, 2, 0xD0F0FF),
                                   R(66, 12, 2, 2, 0xD0F0FF)])
    # HUD fonts (12 sequences: digits, plus, coin)
    f[20] = digit_font(0xFFFFFF)
    f[34] = digit_font(0xFF9090)
    f[35] = score_font()
    f[79] = digit_font(0xFFE040)
    f[81] = digit_font(0xFFFFFF, 0x803020)
    # 21: the queue's ledge (RaceGame.drawGround): 0 = edge piece at posX, 1 = piece tiled to the left
    f[21] = frame((0, 0, 30, 40), [
        S([R(0, 0, 14, 4, 0x6A9A3A), R(0, 4, 12, 36, 0x8A5A2B), R(10, 4, 2, 36, 0x5A3A18)]),
        S([R(0, 0, 30, 4, 0x6A9A3A), R(0, 4, 30, 36, 0x8A5A2B), R(0, 14, 30, 2, 0x6A4020), R(14, 4, 2, 10, 0x6A4020),
           R(0, 28, 30, 2, 0x6A4020), R(6, 16, 2, 12, 0x6A4020)])])
    f[22] = sparkle(0xFFE040, 250)   # effect 14 (combo trail)
    f[23] = sparkle(0x60E0FF, 230)   # effect 15 (caught trail)
    # 24: the human cannonball pickup in the catapult map (its box is tested around pickupX/pickupY)
    f[24] = frame((8, 8, 16, 16), [S([R(2, 4, 12, 10, 0xC0C8D0 if k == 0 else 0xE8F0F8), R(4, 2, 8, 3, 0xA0A8B0),
                                      R(2, 8, 12, 2, 0xE02020)], [B(0, -10, -10, 20, 20)], 400) for k in range(2)])
    f[25] = effect(14, [0xFFF080, 0xFFD040, 0xE0A020], 450)   # effect 16
    f[26] = sparkle(0xE0E0E0, 170)                           # effect 13 (sliding)
    # 27: the level stage's HUD icon next to the hit counter (anchored top-left, one digit cell)
    f[27] = still((0, 0, 8, 12), [R(0, 1, 8, 10, 0x303030), R(1, 2, 6, 8, 0xE04040), R(2, 4, 4, 2, 0xFFFFFF)])
    f[28] = generic(0x60A0E0, 4)
    f[29] = effect(12, [0xB84A2A, 0x8C3A22, 0x602010], 260)  # effect 12 (tile broken)
    f[30] = frame((2, 2, 4, 4), [S([R(0, 0, 4, 4, 0xFFF060)], (), 400), S([R(1, 1, 2, 2, 0xFFA020)], (), 400)])
    f[31] = effect(20, [0xD0D0D0, 0xA0A0A0, 0x707070], 200)  # effect 10 (crash)
    f[32] = effect(16, [0xFFFFFF, 0xE0E0E0, 0xB0B0B0], 200)  # effect 9 (launch)
    # 33: the HUD timer flash (plays once when reset)
    f[33] = frame((12, 12, 24, 24), [S(ring(24 - 4 * k, 0xFFE040 if k % 2 == 0 else 0xFFFFFF), (), 120)
                                     for k in range(4)])
    # 36: spin direction (LevelController sprites[9]): frame = (360 - angle) / 11, velocity (sin, cos) of spin
    f[36] = direction_dots(32, lambda k: 90 - (270 - 11 * k - 5))
    f[37] = frame((10, 10, 20, 20), [S(ring(20, 0xFFE040 if k == 0 else 0xFF8020), (), 150) for k in range(2)])
    f[38] = paddle_rotations()
    # 39: the hero on the rope (object 13); box 0 x, y = where the rope is tied
    f[39] = frame((0, 0, TILE_W, TILE_H + 4), [S(person('arms_up' if k == 0 else 'jump', HERO_SHIRT, 4, 4),
                                                [B(0, 10, 4, 1, 1)], 400) for k in range(2)])
    f[103] = frame((0, 0, TILE_W, TILE_H + 4), [S(person('jump' if k == 0 else 'arms_out', 0xF0C020, 4, 4),
                                                 [B(0, 10, 4, 1, 1)], 300) for k in range(2)])
    # level stage player frames (LevelController stage 4): frame index -> slot
    f[40] = person_frame(['arms_up', 'jump'], PLAYER_SHIRT, 220)          # 0 carried across
    f[41] = person_frame(['arms_out', 'jump'], PLAYER_SHIRT, 120)         # 1 let go
    f[42] = person_frame(['arms_up', 'arms_out'], PLAYER_SHIRT, 160)      # 2 falling
    f[43] = person_frame(['upside', 'lying_r'], PLAYER_SHIRT, 110)        # 3..5 bounces
    f[44] = person_frame(['lying_r', 'upside'], PLAYER_SHIRT, 110)
    f[45] = person_frame(['lying_l', 'upside'], PLAYER_SHIRT, 110)
    f[46] = person_frame(['lying_r'], PLAYER_SHIRT)                       # 6 slide right (RaceGame: hook pose)
    f[78] = person_frame(['lying_l'], PLAYER_SHIRT)                       # 7 slide left
    f[47] = person_frame(['lying_r', 'arms_out'], PLAYER_SHIRT, 200)      # 8 slide down a slope
    f[48] = person_frame(['lying_l', 'arms_out'], PLAYER_SHIRT, 200)      # 9
    f[49] = effect(20, [0xFFFFFF, 0xFFD080, 0xE08040], 500)   # effect 6
    f[50] = sparkle(0xA07050, 200)                           # effect 2 (debris, looping)
    # catapult queue (anchored at the feet)
    f[51] = person_frame(['stand'], 0x3080E0, anchor='feet')
    f[52] = person_frame(['stand', 'arms_up', 'stand'], 0xE0A020, 300, 'feet')
    f[53] = person_frame(['stand', 'jump', 'stand'], 0x40B040, 300, 'feet')
    f[54] = person_frame(['stand', 'arms_out', 'stand'], 0xC040C0, 300, 'feet')
    f[55] = person_frame(['walk1', 'walk2', 'stand'], 0x3080E0, 300, 'feet')
    f[56] = person_frame(['stand', 'arms_up', 'jump'], 0x20B0B0, 300, 'feet')
    f[73] = person_frame(['walk1', 'walk2'] * 3, 0x3080E0, 126, 'feet')
    # catapult player frames (RaceGame.enterState(2)): 0 idle, 1 flying right, 2 side swing (7), 3 swing (10),
    # 4 hook, 5 carried to the spot (3), 6 flying left
    f[59] = person_frame(['stand', 'arms_up'], PLAYER_SHIRT, 400)
    f[57] = person_frame(['arms_up', 'lying_r', 'upside', 'lying_l'], PLAYER_SHIRT, 120)
    f[58] = person_frame(['arms_up', 'lying_l', 'upside', 'lying_r'], PLAYER_SHIRT, 120)
    f[77] = person_frame(['arms_up', 'arms_up', 'jump', 'arms_out', 'jump', 'arms_up', 'arms_out'], PLAYER_SHIRT)
    f[70] = person_frame(['arms_up', 'jump'] * 5, PLAYER_SHIRT)
    f[76] = person_frame(['walk1', 'walk2', 'stand'], PLAYER_SHIRT, 234)
    # catapult machine at the pivot: 60 hub, 71 base (idle), 72 firing (plays once)
    f[60] = frame((5, 5, 10, 10), [S([R(0, 0, 10, 10, 0x404040), R(3, 3, 4, 4, 0xC0C0C0)])])
    base = [R(7, 18, 6, 60, 0x6A4A2A), R(2, 2, 16, 16, 0x707880), R(4, 4, 12, 12, 0x9098A0)]
    f[71] = frame((10, 10, 20, 80), [S(base, (), 600), S(base[:2] + [R(4, 4, 12, 12, 0xA0A8B0)], (), 600)])
    f[72] = frame((10, 10, 20, 80), [S(base + [R(0, 0, 4, 4, 0xFFE040), R(16, 0, 4, 4, 0xFFE040)], (), 80),
                                     S(base + [R(0, 16, 4, 4, 0xFFA020)], (), 80), S(base, (), 80)])
    f[61] = tile_actor(lambda n: [R(3, 0, 14, 16, 0xC02080), R(1, 2, 18, 12, 0xC02080),
                                  R(5, 3, 10, 10, 0xFFE040 if n == 0 else 0xFFFFFF)], 2, 300, B(0, 10, 8, 8, 8))
    # effect slots (RaceGame animations[3], [4]): 8 sequences, one a crash direction
    for slot, col in ((62, 0x9A7A5A), (63, 0x7A8A9A)):
        f[slot] = frame((4, 4, 8, 8), [S([R(k % 3, (k // 3) % 3, 6, 5, col), R(2, 2, 3, 3, shade(col, 1.4))])
                                       for k in range(8)])
    f[64] = effect(24, [0xFFFFFF, 0xFFF0A0, 0xFFC060], 300)   # effect 3
    f[68] = sparkle(0xE04040, 200)                           # effect 5
    f[69] = effect(16, [0xFFFFA0, 0xFFE060, 0xFFB030], 250)   # effects 1, 19
    f[74] = generic(0x80C060, 4)
    f[75] = frame((2, 2, 4, 4), [S([R(0, 0, 4, 4, 0xFFFFFF), R(1, 1, 2, 2, 0xE03030)])])   # aim dots
    # people counter icon: drawn at the counter's position, so it sits left of the digits
    f[80] = still((0, 0, 12, 12), [R(-10, 0, 4, 4, SKIN), R(-12, 4, 8, 6, PLAYER_SHIRT), R(-11, 10, 6, 2, PANTS)])
    f[82] = generic(0xC08060, 4)
    f[83] = generic(0x60C0A0, 4)
    f[84] = generic(0xA060C0, 4)
    f[85] = generic(0xE0C040, 4)
    # result banners above the catapult (drawn while their animation runs)
    for slot, col in ((86, 0x30A0E0), (87, 0x40C040), (88, 0xE06030)):
        f[slot] = frame((30, 8, 60, 16), [S([R(0, 0, 60, 16, col), R(4 + 12 * k, 6, 8, 4, 0xFFFFFF)], (), 200)
                                          for k in range(4)])
    f[89] = generic(0xF0A0A0, 4)
    f[90] = generic(0xA0F0A0, 4)
    f[91] = generic(0xA0A0F0, 4)
    # backdrops at the horizon: 93/92 chapter 1, 95/94 chapter 2, 96 chapter 3 (water), 97/98 catapult
    f[93] = backdrop(160, 60, 80, [(0, 30, 60, 50, 0x78B860), (10, 20, 40, 10, 0x78B860), (70, 40, 90, 40, 0x6AA854),
                                   (90, 26, 46, 14, 0x6AA854)])
    f[92] = backdrop(120, 40, 60, [(10, 26, 4, 34, 0x7A5030), (2, 10, 20, 18, 0x3C8C30), (70, 30, 4, 30, 0x7A5030),
                                   (62, 16, 20, 16, 0x3C8C30)])
    f[95] = backdrop(160, 70, 90, [(0, 30, 30, 60, 0x8A94B0), (34, 10, 24, 80, 0x7A84A0), (64, 40, 40, 50, 0x8A94B0),
                                   (110, 20, 30, 70, 0x7A84A0), (38, 16, 4, 4, 0xFFF0A0), (48, 30, 4, 4, 0xFFF0A0)])
    f[94] = backdrop(140, 40, 60, [(0, 24, 50, 36, 0xC07050), (6, 10, 38, 14, 0x904030), (70, 30, 44, 30, 0xD0A060),
                                   (76, 18, 32, 12, 0x905030), (20, 36, 8, 10, 0x503020)])
    f[96] = backdrop(100, 10, 40, [(0, 10, 100, 30, 0x3A7AC8), (0, 8, 30, 3, 0xC8E8FF), (50, 14, 30, 3, 0xC8E8FF)])
    f[97] = backdrop(200, 80, 100, [(20, 20, 120, 80, 0xC09070), (30, 34, 14, 14, 0x80C0F0), (60, 34, 14, 14, 0x80C0F0),
                                    (90, 34, 14, 14, 0x80C0F0), (120, 34, 14, 14, 0x80C0F0), (60, 70, 30, 30, 0x704020),
                                    (10, 10, 140, 10, 0x904030)])
    f[98] = backdrop(80, 20, 40, [(0, 10, 80, 3, 0xE0E0E0), (0, 24, 80, 3, 0xE0E0E0)] +
                     [(x, 4, 3, 36, 0xF0F0F0) for x in range(4, 80, 16)])
    # loading pictures (centered)
    f[99] = picture(120, 90, 0xFFE0A0, [(20, 60, 80, 8, 0x6A4A2A), (30, 30, 6, 30, 0x6A4A2A), (36, 28, 50, 4, 0x904020),
                                        (84, 20, 10, 10, PLAYER_SHIRT)])
    f[100] = picture(120, 90, 0xC0E8FF, [(50, 30, 20, 30, 0xE04040), (54, 40, 12, 4, 0xFFFFFF), (20, 60, 80, 8, 0x8A5A2B)])
    f[101] = picture(120, 90, 0xD0F0C0, [(20, 20, 12, 12, PLAYER_SHIRT), (40, 30, 6, 6, 0xFFFFFF),
                                         (56, 40, 6, 6, 0xFFFFFF), (72, 52, 6, 6, 0xFFFFFF), (90, 60, 16, 16, 0x4060E0)])
    f[102] = picture(120, 90, 0xF0D8F0, [(10, 10, 100, 70, 0xFFF8E0), (20, 50, 12, 12, 0xE04040), (50, 30, 12, 12, 0x40A040),
                                         (80, 50, 12, 12, 0x4060E0)])
    f[104] = picture(160, 100, 0xFFF0C0, [(20, 70, 120, 10, 0x8A5A2B), (40, 40, 12, 30, PLAYER_SHIRT),
                                          (70, 36, 12, 34, COMPANION_SHIRT), (100, 40, 12, 30, HERO_SHIRT),
                                          (30, 10, 100, 10, 0xF79300)], seqs=2, dur=500)
    f[105] = generic(0xF79300, 12, 16, HOLD)
    for i in range(1, 106):
        if i not in f:
            raise AssertionError('slot %d has no frame' % i)
    return f


def icon(color, symbol, bright=False):
    """A 20x20 menu icon anchored at its center; symbol = list of (x, y, w, h) in white."""
    base = shade(color, 1.3) if bright else color
    parts = [R(0, 0, 20, 20, shade(color, 0.55)), R(1, 1, 18, 18, base)]
    parts += [R(x, y, w, h, 0xFFFFFF if not bright else 0xFFFFA0) for x, y, w, h in symbol]
    return frame((10, 10, 20, 20), [S(parts)])


ICON_SYMBOLS = {
    'info': [(9, 4, 2, 2), (9, 8, 2, 8)],
    'resume': [(6, 4, 3, 12), (9, 6, 3, 8), (12, 8, 3, 4)],
    'dialog': [(4, 5, 12, 8), (6, 13, 3, 3)],
    'help': [(6, 4, 8, 2), (12, 6, 2, 4), (8, 10, 4, 2), (8, 14, 2, 2)],
    'music': [(6, 12, 4, 4), (9, 4, 2, 10), (11, 4, 4, 2)],
    'vibra': [(7, 3, 6, 14), (4, 6, 2, 8), (14, 6, 2, 8)],
    'play': [(6, 4, 2, 12), (8, 6, 2, 8), (10, 8, 2, 4)],
    'reset': [(4, 4, 12, 2), (4, 4, 2, 12), (4, 14, 12, 2), (14, 8, 2, 8)],
    'restart': [(4, 8, 12, 4), (4, 4, 4, 12)],
    'settings': [(4, 8, 12, 4), (8, 4, 4, 12)],
    'star': [(8, 3, 4, 14), (3, 8, 14, 4)],
}


def border_sprite():
    """131139: panel border; sequences 0..7 = top, top-right, right, bottom-right, bottom, bottom-left, left,
    top-left.  Box 0 widths/heights are read by the code: seq 0 w = edge step, seq 1 w = inset, seq 2 h = step."""
    dark, light = 0xB05A10, 0xF79300
    return frame((0, 0, 8, 8), [
        S([R(0, -2, 8, 4, light), R(0, -2, 8, 1, dark)], [B(0, 0, 0, 8, 4)]),      # 0 top edge (step 8)
        S([R(-6, -2, 8, 8, dark), R(-5, -1, 6, 6, light)], [B(0, 0, 0, 4, 4)]),   # 1 top-right (inset 4)
        S([R(-2, 0, 4, 8, light), R(1, 0, 1, 8, dark)], [B(0, 0, 0, 4, 8)]),      # 2 right side (step 8)
        S([R(-6, -6, 8, 8, dark), R(-5, -5, 6, 6, light)], [B(0, 0, 0, 8, 8)]),   # 3 bottom-right
        S([R(0, -2, 8, 4, light), R(0, 1, 8, 1, dark)], [B(0, 0, 0, 8, 4)]),      # 4 bottom edge
        S([R(-2, -6, 8, 8, dark), R(-1, -5, 6, 6, light)], [B(0, 0, 0, 8, 8)]),   # 5 bottom-left
        S([R(-2, 0, 4, 8, light), R(-2, 0, 1, 8, dark)], [B(0, 0, 0, 4, 8)]),     # 6 left side
        S([R(-2, -2, 8, 8, dark), R(-1, -1, 6, 6, light)], [B(0, 0, 0, 8, 8)]),   # 7 top-left
    ])


# the chapter pages' layout: per page, the 3 level icon positions relative to the page center
PAGE_ICONS = [
    [(-40, -62), (34, -8), (-30, 56)],
    [(38, -60), (-36, -4), (30, 58)],
    [(-36, -58), (-30, 12), (36, 60)],
]


def chapter_page(page):
    """A map page (180x220 at 240x320); boxes 0..2: kind slot+3 = label position of the slot's level,
    boxes 3..5: kind slot = level icon position (DCCrashers.drawChapterPage)."""
    colors = [0xD8F0B0, 0xF0E0B0, 0xB8E0F0]
    chapter = page // 3
    bg = shade(colors[chapter], 1.0 - 0.06 * (page % 3))
    icons = PAGE_ICONS[page % 3]
    parts = [R(-85, -105, 170, 210, bg), R(-85, -105, 170, 4, shade(bg, 0.8))]
    # a path linking the three icons
    for (x1, y1), (x2, y2) in zip(icons, icons[1:]):
        parts.append(R(min(x1, x2), y1 - 2, abs(x2 - x1) + 4, 4, 0xB09060))
        parts.append(R(x2 - 2, min(y1, y2), 4, abs(y2 - y1) + 4, 0xB09060))
    # a little scenery per page
    deco = [(60, 80, 14, 14, 0x50A040), (-80, 70, 20, 12, 0xC08050), (50, -100, 24, 10, 0xFFFFFF)]
    for k, (x, y, w, h, c) in enumerate(deco):
        if (page + k) % 2 == 0:
            parts.append(R(x, y, w, h, c))
    parts.append(R(-80, -100, 6 + 8 * page, 4, 0xE07030))   # page number bar
    label_boxes = []
    for slot, (x, y) in enumerate(icons):
        lx = max(-88, min(88 - 100, x - 50))
        label_boxes.append(B(slot + 3, lx, y + 16, 100, 14))
    icon_boxes = [B(slot, x, y, 24, 24) for slot, (x, y) in enumerate(icons)]
    # bounds: anchored at the page center; parts are drawn from the frame's top-left, boxes are read
    # as offsets from the center
    parts = [R(x + 90, y + 110, w, h, c) for x, y, w, h, c in parts]
    return frame((90, 110, 180, 220), [S(parts, label_boxes + icon_boxes)])


def level_icon(color):
    """24x24, anchored at its center; sequence 1 = selected."""
    def parts(sel):
        c = shade(color, 1.35) if sel else color
        out = [R(-12, -12, 24, 24, 0xFFFFFF if sel else 0x404040), R(-10, -10, 20, 20, c),
               R(-6, -6, 12, 4, shade(c, 0.6)), R(-2, -2, 4, 8, shade(c, 0.6))]
        return [R(x + 12, y + 12, w, h, cc) for x, y, w, h, cc in out]
    return frame((12, 12, 24, 24), [S(parts(False)), S(parts(True))])


def stars_sprite():
    """327696: sequence n = n stars under a level icon (levelStatus - 1)."""
    seqs = []
    for n in range(5):
        parts = []
        x0 = 14 - 4 * n
        for k in range(n):
            x = x0 + 8 * k
            parts += [R(x, 14, 6, 6, 0xC08000), R(x + 1, 15, 4, 4, 0xFFE040)]
        if not parts:
            parts = [R(13, 16, 2, 2, 0x808080)]
        seqs.append(S(parts))
    return frame((14, 0, 28, 20), seqs)


def intro_scene(kind):
    """The intro pictures; the boxes are the camera points (x, y relative to the picture's top-left)."""
    sky = [0xA8D8FF, 0xFFE0B0, 0xC8E8FF][kind]
    shapes = [(0, 200, 480, 120, 0x6AA854), (0, 196, 480, 6, 0x4C8C3C)]
    if kind == 0:     # the school
        shapes += [(60, 80, 200, 120, 0xC09070), (60, 70, 200, 12, 0x904030), (140, 150, 40, 50, 0x704020)]
        shapes += [(80 + 40 * i, 100, 20, 20, 0x80C0F0) for i in range(5)]
        shapes += [(330, 150, 10, 50, 0x7A5030), (315, 120, 40, 34, 0x3C8C30), (400, 170, 12, 26, PLAYER_SHIRT)]
        points = [(160, 140), (340, 150), (400, 170)]
    elif kind == 1:   # the garage and the Nerd 3000
        shapes += [(40, 60, 260, 140, 0xB0B0B8), (40, 50, 260, 12, 0x707078), (60, 120, 120, 80, 0x505058)]
        shapes += [(320, 150, 60, 14, 0x707880), (345, 100, 10, 50, 0x6A4A2A), (300, 90, 70, 8, 0xC08040)]
        shapes += [(200, 170, 12, 26, HERO_SHIRT), (240, 170, 12, 26, COMPANION_SHIRT), (420, 170, 12, 26, PLAYER_SHIRT)]
        points = [(120, 130), (350, 130), (220, 170), (420, 160)]
    else:             # the launch
        shapes += [(30, 150, 80, 50, 0x8A5A2B), (100, 120, 10, 80, 0x6A4A2A), (100, 110, 70, 8, 0xC08040)]
        shapes += [(200, 90, 12, 12, PLAYER_SHIRT), (250, 60, 10, 10, 0xFFFFFF), (300, 40, 10, 10, 0xFFFFFF)]
        shapes += [(380, 150, 40, 50, 0xE04040), (430, 160, 30, 40, 0x4060E0)]
        points = [(100, 140), (260, 70), (400, 160)]
    parts = [R(0, 0, 480, 320, sky)] + [R(x, y, w, h, c) for x, y, w, h, c in shapes]
    boxes = [B(0, x, y, 1, 1) for x, y in points]
    return frame((0, 0, 480, 320), [S(parts, boxes)])


def build_fixed():
    """Frames and images the code names by id."""
    d = {}
    d[rid(2, 67)] = border_sprite()                                   # 131139
    # Panel sprites (DCCrashers.updateStartup step 40): item background / highlight, selector / highlight
    d[rid(3, 15)] = still((100, 11, 200, 22), [R(0, 0, 200, 22, 0xFFF4D8), R(0, 21, 200, 1, 0xE0C090)])
    d[rid(2, 83)] = still((100, 11, 200, 22), [R(0, 0, 200, 22, 0xFFD060), R(0, 0, 200, 2, 0xFFF0B0),
                                               R(0, 20, 200, 2, 0xC08020)])
    d[rid(3, 53)] = still((5, 5, 10, 10), [R(0, 0, 4, 10, 0xB05A10), R(4, 2, 3, 6, 0xB05A10), R(7, 4, 3, 2, 0xB05A10)])
    d[rid(3, 74)] = still((5, 5, 10, 10), [R(0, 0, 4, 10, 0xFF8000), R(4, 2, 3, 6, 0xFF8000), R(7, 4, 3, 2, 0xFF8000)])
    # menu icons (DCCrashers.updateLoading, createIcon)
    icons = {
        rid(2, 17): (0x4080C0, 'info'), rid(3, 17): (0x40A040, 'resume'), rid(2, 7): (0x8060C0, 'dialog'),
        rid(3, 36): (0x3090C0, 'help'), rid(3, 34): (0x3090C0, 'help'), rid(2, 63): (0x60A0E0, 'info'),
        rid(2, 81): (0xC06040, 'restart'), rid(3, 29): (0x3090C0, 'help'), rid(2, 96): (0xC08020, 'music'),
        rid(2, 33): (0xC08020, 'music'), rid(2, 134): (0xE05030, 'play'), rid(2, 97): (0xB03030, 'reset'),
        rid(2, 113): (0xC06040, 'restart'), rid(2, 143): (0x707880, 'settings'), rid(3, 28): (0x707880, 'star'),
        rid(2, 61): (0x707880, 'star'), rid(3, 19): (0x40A0A0, 'info'), rid(2, 145): (0x40A0A0, 'info'),
        rid(3, 58): (0x8060C0, 'vibra'), rid(3, 60): (0x8060C0, 'vibra'),
    }
    bright = {rid(2, 33), rid(3, 60), rid(2, 61)}   # the "selected" variants createIcon substitutes
    for key, (col, sym) in icons.items():
        d[key] = icon(col, ICON_SYMBOLS[sym], key in bright)
    # unlock icons (DCCrashers.buildUnlockMenu), 24x24
    for n, (entry, col) in enumerate(((106, 0xE08020), (108, 0x8040C0), (110, 0x40A040), (112, 0x4080E0),
                                      (114, 0xE04040), (116, 0xC0C0C0), (118, 0xF0C020), (120, 0x20B0B0))):
        d[rid(5, entry)] = frame((12, 12, 24, 24), [S([R(0, 0, 24, 24, shade(col, 0.5)), R(2, 2, 20, 20, col),
                                                      R(6, 6, 12, 12, shade(col, 1.5)), R(10, 4 + n % 4, 4, 4, 0xFFFFFF)])])
    # map: borders around the pages, the backdrop tile, arrows, markers
    edge, corner = 0x8A6A3A, 0x6A4A2A
    d[rid(6, 5)] = still((0, 0, 8, 8), [R(-6, -6, 8, 8, corner)])                  # top-left corner
    d[rid(6, 13)] = still((0, 0, 40, 6), [R(0, -6, 40, 6, edge)])                   # top edge
    d[rid(6, 18)] = still((0, 0, 8, 8), [R(-2, -6, 8, 8, corner)])                  # top-right corner
    d[rid(6, 17)] = still((0, 0, 6, 40), [R(0, 0, 6, 40, edge)])                    # right edge
    d[rid(6, 15)] = frame((0, 0, 8, 8), [S([R(-2, -2, 8, 8, corner)]), S([R(-2, -2, 8, 8, shade(corner, 1.3))])])
    d[rid(6, 9)] = still((0, 0, 40, 6), [R(0, 0, 40, 6, edge)])                     # bottom edge
    d[rid(6, 20)] = frame((0, 0, 8, 8), [S([R(-6, -2, 8, 8, corner)]), S([R(-6, -2, 8, 8, shade(corner, 1.3))])])
    d[rid(6, 11)] = still((0, 0, 6, 40), [R(-6, 0, 6, 40, edge)])                   # left edge
    d[rid(6, 22)] = still((0, 0, 40, 40), [R(0, 0, 40, 40, 0x3C6E3C), R(0, 0, 20, 20, 0x467A46),
                                           R(20, 20, 20, 20, 0x467A46)])             # 393238 backdrop tile
    for entry, pressed, side in ((23, 0, 'l'), (27, 1, 'l'), (25, 0, 'r'), (29, 1, 'r')):
        col = 0xFFE040 if pressed else 0xF79300
        sx = 1 if side == 'l' else -1
        parts = []
        for k in range(6):
            h = 4 + 3 * k
            x = 4 + 2 * k if side == 'l' else -(4 + 2 * k) - 2
            parts.append(R(x, 10 - h // 2, 2, h, col))
        d[rid(6, entry)] = still((0, 0, 20, 20), parts)
    d[rid(5, 200)] = still((0, 0, 40, 40), [R(0, 0, 40, 40, 0xF4E8C8), R(0, 0, 40, 1, 0xE8D8B0), R(0, 0, 1, 40, 0xE8D8B0)])
    d[rid(5, 171)] = frame((16, 16, 32, 32), [S(ring(32, 0xFFFFFF, 3), (), 300), S(ring(32, 0xFFE040, 3), (), 300)])
    d[rid(5, 149)] = frame((14, 14, 28, 28), [S([R(0, 0, 28, 28, 0x404040)]),
                                              S([R(8, 12, 12, 10, 0xC0A040), R(10, 6, 2, 6, 0x909090),
                                                 R(16, 6, 2, 6, 0x909090), R(10, 5, 8, 2, 0x909090),
                                                 R(13, 15, 2, 4, 0x404040)])])
    d[rid(5, 189)] = frame((0, 0, 100, 14), [S([R(0, 0, 100, 14, 0xFFF1D6)]),
                                            S([R(0, 0, 100, 1, 0xB05A10), R(0, 13, 100, 1, 0xB05A10),
                                               R(0, 0, 1, 14, 0xB05A10), R(99, 0, 1, 14, 0xB05A10)])])
    d[rid(5, 16)] = stars_sprite()
    chapter_ids = [327814, 327868, 327889, 327833, 327892, 327876, 327882, 327871, 327854]
    for page, cid in enumerate(chapter_ids):
        d[cid] = chapter_page(page)
    level_icon_colors = {327866: 0xE04040, 327847: 0x40A040, 327886: 0x4060E0, 327885: 0xE0A020, 393216: 0xA040C0,
                         327895: 0x20A0A0, 393217: 0xE06090, 393218: 0x808080, 327896: 0xF0C020}
    for lid, col in level_icon_colors.items():
        d[lid] = level_icon(col)
    # intro scenes (3, 4 and 3 camera points)
    d[rid(4, 20)] = intro_scene(0)
    d[rid(4, 55)] = intro_scene(1)
    d[rid(4, 68)] = intro_scene(2)
    # LevelController.font and the decoration actor (object 9, kind 16)
    d[rid(6, 49)] = digit_font(0xFFFFFF)
    d[rid(6, 80)] = frame((0, 0, TILE_W, TILE_H), [
        S([R(9, 6, 2, 10, 0x3C8C30), R(6, 2 + k, 8, 6, 0xF060A0 if k == 0 else 0xF080B0), R(8, 4 + k, 4, 2, 0xFFE040)],
          (), 500) for k in range(2)])
    # level result screen: 393299 panel (sequence k = the k-th star's slot), 393304 banner (stars fill in)
    d[rid(6, 83)] = frame((90, 50, 180, 100), [
        S([R(0, 0, 180, 100, 0xF79300), R(4, 4, 172, 92, 0xFFF1D6)]),
        S([R(76, 30, 28, 28, 0xC08000)]),
        S([R(130, 30, 28, 28, 0xC08000)])])
    banner = []
    for s in range(19):
        parts = [R(22 + 54 * k, 32, 28, 28, 0xD0C8B0) for k in range(3)]
        for k in range(3):
            grow = max(0, min(6, s - 6 * k))
            if grow:
                size = 4 * grow + 4
                parts.append(R(22 + 54 * k + 14 - size // 2, 46 - size // 2, size, size, 0xFFD020))
        banner.append(S(parts, (), 80))
    d[rid(6, 88)] = frame((90, 50, 180, 100), banner)
    # trampoline (RaceGame gameMode 3), drawn at posX/baseY: sequence 0 = pressed
    d[rid(5, 72)] = frame((16, 0, 32, 14), [
        S([R(0, 3, 32, 3, 0x2060C0), R(2, 6, 3, 8, 0x404040), R(27, 6, 3, 8, 0x404040)], (), 120),
        S([R(0, 1, 32, 3, 0x3070D0), R(2, 4, 3, 10, 0x404040), R(27, 4, 3, 10, 0x404040)], (), 120),
        S([R(0, 0, 32, 3, 0x4080E0), R(2, 3, 3, 11, 0x404040), R(27, 3, 3, 11, 0x404040)], (), 120)])
    # the freak-ability bonus in the catapult map (box tested around bonusX/bonusY)
    d[rid(6, 31)] = frame((8, 8, 16, 16), [S([R(6, 0, 4, 16, 0xB050E0), R(0, 6, 16, 4, 0xB050E0),
                                              R(5, 5, 6, 6, 0xFFE040 if k == 0 else 0xFFFFFF)],
                                             [B(0, -10, -10, 20, 20)], 300) for k in range(2)])
    # companion (the player with a stock of the freak ability): same poses as frames 40..48, 78
    poses = [['arms_up', 'jump'], ['arms_out', 'jump'], ['arms_up', 'arms_out'], ['upside', 'lying_r'],
             ['lying_r', 'upside'], ['lying_l', 'upside'], ['lying_r'], ['lying_l'], ['lying_r', 'arms_out'],
             ['lying_l', 'arms_out']]
    for entry, pose in zip((77, 74, 72, 45, 60, 53, 71, 42, 67, 70), poses):
        # 3 sequences: LevelScene.drawEffects paints the companion with the sequence of a 3-sequence effect
        d[rid(6, entry)] = person_frame((pose * 3)[:3], COMPANION_SHIRT, 150)
    return d


# ---------------------------------------------------------------------------------------------
# Texts (pack l0_0, entry = text id).  "\\n" in the strings below is the two characters backslash
# and n, the paragraph break the code's wrapText looks for.

NL = '\\n'
LEVEL_NAMES = ['操场热身', '教学楼前', '弹簧床', '图书馆', '跳跳乐', '砖墙挑战', '秋千时间', '食堂大作战', '体育馆',
               '实验楼', '摇摆秋千', '篮球场', '宿舍区', '弹床高手', '礼堂', '校门口', '天台', '玻璃靶场',
               '游泳馆', '码头', '湖心岛', '雨中发射', '水上乐园', '海滩', '灯塔', '大桥', '最终营救']
LEVEL_TIPS = [
    '等朋友落到发射臂前面再按5键。', '砖块要撞两次才会碎。', '朋友在弹簧床上弹跳时随时可以发射。',
    '从高处落下能撞倒更多目标。', '发射得越早，朋友飞得越高。', '玻璃砖一碰就碎，不会挡住你。',
    '朋友在秋千上荡到最低点时最好发射。', '撞碎目标脚下的砖块，目标也会倒下。', '弹力地板会把朋友弹回空中，再撞一次。',
    '斜坡会把朋友弹向一边。', '看准秋千的节奏再按5键。', '弹力地板能让朋友弹得更高。',
    '低处的目标可以贴着地面滑过去撞倒。', '多发射几个朋友，第二关就有更多机会。', '碰撞器会把朋友弹开。',
    '冰坡上朋友会一直滑下去。', '目标站得很高，要在高处放手。', '这一关只有发射场：撞碎空中的玻璃块！',
    '水面下的目标也要撞倒。', '木箱撞两下会变成碎石。', '从湖心岛上方放手最合适。',
    '低角度发射容易撞墙，早一点按5键。', '用弹力地板连续弹跳。', '沙滩上的目标排成一排，从左边滑过去。',
    '灯塔很高，先撞倒顶上的目标。', '桥下的目标要从桥洞里钻进去。', '最后一关！把钩子一路送到终点。']
assert len(LEVEL_NAMES) == 27 and len(LEVEL_TIPS) == 27


def build_texts():
    t = {}
    t[1] = 'cn'                       # language code (RaceGame compares it with "en", "us", "xx")
    t[2] = '发射！'                    # RaceGame.customHeader
    t[3] = '确定'
    t[4] = '人间大炮-高校版（正版）'
    t[5] = '开始游戏'
    t[6] = '继续游戏'
    t[7] = '帮助'
    t[8] = '设置'
    t[9] = '重新开始本轮'
    t[10] = '返回主菜单'
    t[11] = '确定'
    t[12] = '取消'
    t[13] = '载入中…'
    t[14] = '关于'
    t[15] = '重置进度'
    t[16] = '确定要清除所有游戏进度吗？'
    t[17] = '跳过'
    t[18] = '下一页'
    t[19] = '下一步'
    t[20] = '开始'
    t[21] = '加油！'                   # RaceGame.cheerText (a custom text slot)
    t[22] = ('游戏名称：' + NL + '人间大炮-高校版（正版）' + NL + '发行商：' + NL + '示例发行公司' + NL + '提供商：示例开发公司'
             + NL + '客服电话：' + NL + '000-00000000' + NL + '客服信箱：' + NL + 'help@publisher.example' + NL
             + '公司网站：' + NL + 'www.publisher.example' + NL)
    t[23] = '完成'
    t[24] = '开'
    t[25] = '关'
    t[26] = '声音'
    t[27] = '音乐'
    t[28] = '振动'
    t[29] = '开启声音吗？'
    t[30] = '重试'
    t[31] = '下一关'
    t[32] = '继续'
    t[33] = '抓到了！'                 # RaceGame.customFooter, shown when a friend caught a pickup
    t[34] = '选择'
    t[35] = '是'
    t[36] = '返回'
    t[37] = '退出'
    t[38] = '否'
    t[39] = '菜单'
    t[40] = '退出'
    t[41] = '暂停'
    t[42] = '选择一项升级'
    # unlocks: odd = name, even = hint (DCCrashers.buildUnlockMenu / getUnlockTextId)
    t[43] = '弹力护具'
    t[44] = '朋友落下后可以多弹跳两次。'
    t[45] = '更多朋友'
    t[46] = '每轮发射多两位朋友。'
    t[47] = '朋友大聚会'
    t[48] = '每轮发射再多三位朋友。'
    t[49] = '人肉炮弹'
    t[50] = '发射场上会出现炮弹头盔，抓到它的朋友能撞穿砖块。'
    t[51] = '铁头功'
    t[52] = '朋友撞到砖块时，周围的砖块也会被撞碎。'
    t[53] = '怪胎能力'
    t[54] = '发射场上会出现怪胎星，抓到它的朋友在空中可以再冲刺一次。'
    t[55] = '超级弹簧'
    t[56] = '朋友弹得更高更远。'
    t[57] = '双倍怪胎'
    t[58] = '抓到怪胎星的朋友可以冲刺两次。'
    t[59] = '超级护具'
    t[60] = '朋友落下后还能再多弹跳两次。'
    t[61] = '太厉害了！你拿到了全部星星。' + NL + '伯纳德和朋友们永远感谢你！'
    t[62] = '这一章完成了！' + NL + '伯纳德的下一个实验已经准备好了。'
    # help pages (63, 66, 67, 68) and their topics (69, 72, 70, 71)
    t[63] = ('用伯纳德的发射器纳德号3000把朋友们抛出去，再让他们从空中落下，撞倒所有目标。' + NL
             + '每一关有两个部分：发射场和撞击场。')
    t[64] = '发射场'
    t[65] = '撞击场'
    t[66] = (' 以下是来自伯纳德对纳德号3000的使用指导：' + NL + NL + '1、骗你的朋友出来。记住要说“没那么危险”。' + NL
             + '2、当你的朋友到位时，按5键释放手柄。' + NL + '3、试着不要撞到墙或者纳德号,因为我妈妈会让我收拾脏乱残局。' + NL
             + '4、当你得到了人肉炮弹或怪胎能力,它们就会出现在发射器的前面。试着给你的朋友一些让他们尖叫的超级能力。')
    t[67] = ('撞击场：朋友从左边飞过来，按5键让他落下。' + NL + '撞倒目标或撞碎目标脚下的砖块都算数。' + NL
             + '每位被抛出去的朋友都是一次机会。')
    t[68] = ('5键：发射、放手' + NL + '左右键：在地图上选择关卡' + NL + '左软键：菜单' + NL
             + '得到足够的星星后可以选择升级。')
    t[69] = '游戏目标'
    t[70] = '撞击场'
    t[71] = '按键说明'
    t[72] = '纳德号3000'
    t[73] = '你已经玩过这一关了，要再玩一次吗？'
    # tutorial and achievement messages (LevelController.runStage stage 10, RaceGame.initRound, the map)
    t[74] = '朋友会从左边飞过来，按5键让他落下，撞倒目标！'
    t[75] = '朋友跳起来时按5键，用发射臂把他抛出去！'
    t[76] = '怪胎能力：朋友在空中时按5键，他会转圈，再按5键就朝那个方向冲刺！'
    t[77] = '按5键开始第一关。'
    t[78] = '按左右键选择关卡，按5键开始。'
    t[79] = '新关卡已开启！'
    t[80] = '更多朋友来排队了！'
    t[81] = '朋友大聚会！队伍更长了。'
    t[82] = '抓住炮弹头盔，朋友就能撞穿砖块！'
    t[83] = '太棒了！'
    t[84] = '这位朋友是人肉炮弹，能直接撞穿砖块！'
    t[85] = '铁头功：撞击时周围的砖块也会碎。'
    t[86] = '弹力护具：朋友可以多弹跳几次。'
    t[87] = '超级弹簧：弹得更高了！'
    t[88] = '撞开开关，打开新的通道！'
    t[89] = '干得好！'
    t[90] = '撞碎空中所有的玻璃块！每位朋友都是一次机会。'
    t[91] = '把钩子撞到每个平台上，救出伯纳德！'
    t[92] = '这一轮失败了，一个朋友也没有抛出去。'
    t[93] = '地图'
    t[94] = '过关！'
    t[95] = '再接再厉'
    t[96] = '完美！'
    t[97] = '得分'
    t[98] = '最高分'
    t[99] = '星星'
    t[100] = '时间'
    t[101] = '朋友'
    t[102] = '确定要返回主菜单吗？'
    t[103] = '是否保存？'
    t[104] = '更多游戏'
    t[105] = '秘籍已开启！'
    t[106] = '按左右键选择关卡'
    t[107] = '|'.join(LEVEL_NAMES)
    for n, tip in enumerate(LEVEL_TIPS):
        t[108 + n] = tip
    # the intro (DCCrashers.loadIntroScenes: scene 0 points 0..2 -> 135..137, scene 1 points 0..3 -> 138..141,
    # scene 2: point 0 has no text, points 1..2 -> 142..143)
    t[135] = '这是一所普通的高校，普通得让人打瞌睡。'
    t[136] = '伯纳德是个天才发明家，也是个大麻烦。'
    t[137] = '他的朋友们还不知道，今天会发生什么……'
    t[138] = '伯纳德刚造好了最新发明：纳德号3000！'
    t[139] = '它能把人高高地抛向天空。'
    t[140] = '可是，谁来当试验品呢？'
    t[141] = '“一点也不危险。”伯纳德向朋友们保证。'
    t[142] = '于是，疯狂的发射开始了！'
    t[143] = '帮伯纳德把朋友们抛出去，撞倒所有目标吧！'
    t[144] = '你已经完成了所有关卡！' + NL + '还有关卡没有拿到三颗星，继续挑战吧！'
    t[145] = '振动'
    for i in range(0, 146):
        t.setdefault(i, '')
    return t


# ---------------------------------------------------------------------------------------------
# Levels (entry 65538, read by LevelScene.loadLevel)

# collisionParams (LevelScene.collisionParams), the same in every level record:
COLLISION_PARAMS = [
    3500,   # 0  x velocity of the level-stage shot while it is carried across (about 100 px/s)
    1000,   # 1  drag divisor after it is let go (velX loses half * dt / 1000 each step)
    6,      # 2  extra gravity while falling after the let-go (phase 1)
    0,      # 3  (unused)
    7,      # 4  gravity (applied twice a step once the shot has bounced)
    0,      # 5  (unused)
    80,     # 6  bounce off an actor: percent of the reflected velocity kept
    220,    # 7  slope side hit: tangential keep (0..256)
    120,    # 8  slope side hit: restitution (0..256)
    230, 200,   # 9, 10   rubber tiles 41..44: lively bounce
    200, 140,   # 11, 12  breakable tiles 1..20
    210, 150,   # 13, 14  ground, stone and metal tiles
    200, 120,   # 15, 16  (no tile uses this pair)
    250, 20,    # 17, 18  ice ramps 39, 40, 45, 48: keep >= 240 and restitution <= 35 = the shot slides
    250, 20,    # 19, 20  (no tile uses this pair)
    220, 120,   # 21, 22  ground and stone slopes
    14000,  # 23 max |velY|
]
assert len(COLLISION_PARAMS) == 24

TILE_CHARS = {'.': 0, 'G': 21, 'D': 22, 'S': 23, 'd': 24, 'g': 1, 'B': 2, 'b': 3, 'w': 4, 'W': 7, 'X': 17,
              '/': 25, '\\': 26, 'M': 29, '<': 39, '>': 40, 'R': 41, 'm': 46, 'T': 66}


def parse_map(rows):
    """ASCII map -> (cols, rows, tiles, markers); letters/digits not in TILE_CHARS are markers on empty cells."""
    width = len(rows[0])
    tiles, marks = [], {}
    for y, line in enumerate(rows):
        if len(line) != width:
            raise ValueError('ragged map row %d' % y)
        for x, ch in enumerate(line):
            if ch in TILE_CHARS:
                tiles.append(TILE_CHARS[ch])
            else:
                tiles.append(0)
                marks.setdefault(ch, []).append((x, y))
    return width, len(rows), tiles, marks


def obj_start(map_x, map_y, target_score, flags=0, kind=0):
    out = u8(0) + u8(map_x) + u8(map_y) + u8(flags) + u8(kind) + s16(target_score)
    out += s16(len(COLLISION_PARAMS)) + u8(0)
    return out + b''.join(s16(v) for v in COLLISION_PARAMS)


def obj_bumper(tx, ty, dx=0, dy=0):
    return u8(7) + u8(tx) + u8(ty) + u8(dx) + u8(dy)


def obj_target(variant, tx, ty):
    return u8(8) + u8(variant) + u8(tx) + u8(ty)


def obj_decoration(tx, ty):
    return u8(9) + u8(tx) + u8(ty)


def obj_view(tx, ty):
    return u8(11) + u8(tx) + u8(ty)


def obj_hook(variant, start, path, body, segments):
    points = list(path) + [(0, 0)] * (6 - len(path))
    out = u8(13) + u8(variant) + u8(start[0]) + u8(start[1])
    out += b''.join(u8(x) + u8(y) for x, y in points)
    return out + u8(body[0]) + u8(body[1]) + u8(segments)


def obj_catapult(pivot_x, pivot_y, rest_angle, arm_quarters, swing_speed, swing_gravity, power_percent):
    """Object 14: pivot in pixels (tile + pixel offset), RaceGame.maxAngle, arm length in quarter
    tiles, launchSpeed, gravity (of the arm's swing), speedScale (launch power percent)."""
    tx, ax = divmod(pivot_x, TILE_W)
    ty, ay = divmod(pivot_y, TILE_H)
    return (u8(14) + u8(tx) + u8(ty) + s16(rest_angle) + u8(arm_quarters) + s16(swing_speed)
            + s16(swing_gravity) + u8(ax) + u8(ay) + s16(power_percent))


def obj_queue(tx, ty, amplitude, frequency, game_mode):
    """Object 15: the queue's ground line: posX = tx * 20, baseY = (ty + 1) * 16."""
    return u8(15) + u8(tx) + u8(ty) + s16(amplitude) + s16(frequency) + s16(game_mode)


def obj_zone(kind, tx, ty, off_x, span):
    return u8(kind) + u8(tx) + u8(ty) + u8(off_x) + u8(span)


def obj_bounds(tx, ty, w, h):
    return u8(18) + u8(tx) + u8(ty) + u8(w) + u8(h)


def obj_props(index, kind, backdrop_no, catapult_map, stage_map):
    return u8(20) + u8(index) + u8(kind) + u8(backdrop_no) + u8(catapult_map) + u8(stage_map)


def level_record(cols, rows, tiles, objects):
    if len(tiles) != cols * rows:
        raise ValueError('tile count')
    return u8(cols) + u8(rows) + bytes(t & 255 for t in tiles) + s16(len(objects)) + b''.join(objects)


def catapult_rows(extra=()):
    """An 18x21 catapult field: open sky and two ground rows; extra = [(x, y, w, h, char)]."""
    grid = [['.'] * 18 for _ in range(21)]
    for x in range(18):
        grid[19][x] = 'G'
        grid[20][x] = 'D'
    for x, y, w, h, ch in extra:
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                grid[yy][xx] = ch
    return [''.join(r) for r in grid]


QUEUE_TX, QUEUE_TY = 5, 12                          # posX = 100, baseY = 208
POS_X, BASE_Y = QUEUE_TX * TILE_W, (QUEUE_TY + 1) * TILE_H

# catapult maps: number -> (description, extra tiles, catapult object args, queue args (amp, freq, mode))
CATAPULT_MAPS = {
    33: ('plain field: the friend jumps off the ledge, swing the arm as he falls',
         [], (POS_X - 45, BASE_Y + 24, 16, 6, 10, 400, 200), (20, -140, 0)),
    34: ('glass column in the way and a wall at the far side that stops low shots',
         [(10, 9, 1, 6, 'g'), (15, 15, 3, 4, 'M')], (POS_X - 45, BASE_Y + 24, 16, 6, 10, 400, 220), (24, -150, 0)),
    35: ('trampoline: the friend keeps bouncing until the arm flings him; a bar in the sky',
         [(11, 4, 3, 1, 'M')], (POS_X - 45, BASE_Y - 8, 224, 6, 8, 300, 200), (20, -100, 3)),
    36: ('swing: the friend hangs from a rope below the ledge and swings left and right',
         [], (POS_X - 20, BASE_Y + 40, 32, 6, 10, 400, 200), (100, 60, 1)),
    37: ('swing up and down, with a wall at the far side',
         [(16, 12, 2, 7, 'M')], (POS_X - 45, BASE_Y + 40, 32, 6, 10, 400, 210), (100, 60, 2)),
    # 31: a free level slot that LevelScene.buildTileOverlay gives no fixed overlays
    31: ('catapult-only: three glass bars hang in the flight path, each glass tile a target',
         [(12, 8, 2, 1, 'g'), (8, 13, 2, 1, 'g'), (15, 11, 2, 1, 'g')],
         (POS_X - 45, BASE_Y + 24, 16, 6, 10, 400, 200), (20, -140, 0)),
}
# catapult-only maps (start flags bit 2: DCCrashers.altMode) -> hits needed (LevelScene.maxScore). Each glass
# tile carries a target marker (object 8, variant 10: actor kind 14) in the cell above it; the marker is
# released when the glass under it breaks (LevelScene.updateActors), which counts the hit (getHitCount).
CATAPULT_ONLY = {31: 3}

# level-stage maps (24x24): P = start of the shot, digits 1..6 = targets (object 8, variant = digit - 1),
# K = bumper (object 7), F = decoration (object 9), V = the view the stage opens on (object 11)
STAGE_MAPS = {
    38: dict(desc='three targets on pedestals', need=2, rows=[
        '........................',
        '........................',
        '.P......................',
        '........................', '........................', '........................',
        '........................', '........................', '........................',
        '........................', '........................', '........................',
        '............V...........',
        '........................', '........................',
        '............1...........',
        '...........BBB..........',
        '...........BBB..........',
        '.....2.....BBB.....3....',
        '....WWW....BBB....WWW...',
        '....WWW....BBB....WWW...',
        '....WWW....BBB....WWW...',
        'GGGGGGGGGGGGGGGGGGGGGGGG',
        'DDDDDDDDDDDDDDDDDDDDDDDD']),
    39: dict(desc='glass and plank roofs, brick and stone boxes', need=3, rows=[
        '........................',
        '........................',
        '.P......................',
        '........................', '........................', '........................',
        '........................', '........................', '........................',
        '........................',
        '............V...........',
        '.......1.........2......',
        '......gggg......wwww....',
        '......B..B......M..M....',
        '......B..B......M..M....',
        '......B..B......M..M....',
        '......B..B......M..M....',
        '......B3.B......M4.M....',
        '......BBBB......MMMM....',
        '........................',
        '.............5..........',
        '...F........BBB......F..',
        'GGGGGGGGGGGGGGGGGGGGGGGG',
        'DDDDDDDDDDDDDDDDDDDDDDDD']),
    40: dict(desc='a hill with ramps, rubble posts and two bumpers', need=3, rows=[
        '........................',
        '........................',
        '.P......................',
        '........................', '........................', '........................',
        '........................', '........................', '........................',
        '........................', '........................',
        '......K..........K......',
        '............V...........',
        '........................',
        '...........1............',
        '........../M\\...........',
        '........./MMM\\..........',
        '..2...../MMMMM\\.....3...',
        '..X..../MMMMMMM\\....X...',
        '..X...MMMMMMMMMMM...X...',
        '..X...MMMMMMMMMMM...X.4.',
        '..X...MMMMMMMMMMM...X.W.',
        'GGGGGGGGGGGGGGGGGGGGGGGG',
        'DDDDDDDDDDDDDDDDDDDDDDDD']),
    41: dict(desc='rubber floor and floating platforms', need=3, rows=[
        '........................',
        '........................',
        '.P......................',
        '........................', '........................', '........................',
        '........................', '........................', '........................',
        '........................', '........................',
        '........................',
        '..........1.....2.......',
        '.........MMM...MMM......',
        '............V...........',
        '........................',
        '....3...................',
        '...www..............4...',
        '...................www..',
        '........................',
        '............5...........',
        '...........BBB..........',
        'RRRRRRRRRRRRRRRRRRRRRRRR',
        'DDDDDDDDDDDDDDDDDDDDDDDD']),
    42: dict(desc='rescue: knock the hook from platform to platform, Bernard hangs from the beam', need=2,
             hook=(0, (9, 15), [(14, 11), (19, 15)], (19, 8), 3), rows=[
        '........................',
        '........................',
        '.P......................',
        '........................',
        '........................',
        '...............SSSSSSSS.',
        '........................',
        '........................',
        '........................',
        '........................',
        '........................',
        '........................',
        '.............MMM...V....',
        '........................',
        '........................',
        '........................',
        '........MMM.......MMM...',
        '........................',
        '........................',
        '.....1........2......3..',
        '....BBB......www....WWW.',
        '....BBB......www....WWW.',
        'GGGGGGGGGGGGGGGGGGGGGGGG',
        'DDDDDDDDDDDDDDDDDDDDDDDD']),
    43: dict(desc='a stone cup, an ice ramp, a brick tower, a rubble post and a bumper', need=4, rows=[
        '........................',
        '........................',
        '.P......................',
        '........................', '........................', '........................',
        '........................', '........................', '........................',
        '..............K.........',
        '........................',
        '..........1....3........',
        '.........MMM..<MM>..V...',
        '...M..M.................',
        '...M..M.........4.......',
        '...M..M........BBB......',
        '...M2.M........BBB......',
        '...MMMM........BBB...5..',
        '...................XXX..',
        '.........6..........X...',
        '........www.........X...',
        '........www....F....X...',
        'GGGGGGGGGGGGGGGGGGGGGGGG',
        'DDDDDDDDDDDDDDDDDDDDDDDD']),
}

# level -> (catapult map, level-stage map, backdrop (tileProps[i][3]), kind (tileProps[i][2]): 3 = the hook level,
# which finishLevel(2) and the map's cheat pass without stars; 26 levels give up to 3 stars: getNextUnlockStars() of the 8th
# upgrade, 78)
LEVELS = {
    1: (33, 38, 0, 0), 2: (33, 39, 0, 0), 3: (35, 38, 0, 0), 4: (33, 40, 0, 0), 5: (35, 39, 0, 0),
    6: (34, 41, 0, 0), 7: (36, 40, 0, 0), 8: (34, 43, 0, 0), 9: (35, 41, 0, 0),
    10: (33, 41, 1, 0), 11: (36, 39, 1, 0), 12: (34, 40, 1, 0), 13: (37, 38, 1, 0), 14: (35, 43, 1, 0),
    15: (36, 41, 1, 0), 16: (37, 40, 1, 0), 17: (34, 43, 1, 0), 18: (31, 39, 1, 0),
    19: (37, 39, 2, 0), 20: (34, 41, 2, 0), 21: (36, 43, 2, 0), 22: (35, 40, 2, 0), 23: (37, 41, 2, 0),
    24: (34, 43, 2, 0), 25: (36, 39, 2, 0), 26: (37, 43, 2, 0), 27: (34, 42, 2, 3),
}
PROPS_LEVEL = 44
LEVEL_SLOTS = 45


def catapult_level(number):
    desc, extra, cat, queue = CATAPULT_MAPS[number]
    rows = catapult_rows(extra)
    cols, nrows, tiles, _ = parse_map(rows)
    objects = [obj_start(0, 0, CATAPULT_ONLY.get(number, 0), 2 if number in CATAPULT_ONLY else 0),
               obj_catapult(*cat),
               obj_queue(QUEUE_TX, QUEUE_TY, *queue),
               obj_zone(16, 9, 8, 10, 2),      # human cannonball pickup
               obj_zone(17, 13, 5, 10, 2),     # freak-ability bonus
               obj_bounds(0, 0, cols, nrows)]
    if number in CATAPULT_ONLY:
        objects += [obj_target(10, i % cols, i // cols - 1) for i, t in enumerate(tiles) if t == TILE_CHARS['g']]
    return level_record(cols, nrows, tiles, objects)


def stage_level(number):
    m = STAGE_MAPS[number]
    cols, nrows, tiles, marks = parse_map(m['rows'])
    (px, py), = marks.pop('P')
    objects = [obj_start(px, py, m['need'])]
    for (x, y) in marks.pop('V', []):
        objects.append(obj_view(x, y))
    for digit in '123456':
        for (x, y) in marks.pop(digit, []):
            objects.append(obj_target(int(digit) - 1, x, y))
    for (x, y) in marks.pop('K', []):
        objects.append(obj_bumper(x, y))
    for (x, y) in marks.pop('F', []):
        objects.append(obj_decoration(x, y))
    if 'hook' in m:
        objects.append(obj_hook(*m['hook']))
    if marks:
        raise ValueError('unknown map characters %r' % list(marks))
    return level_record(cols, nrows, tiles, objects)


def build_levels():
    records = {}
    # level 0: read first with reloadOnly, only for its collision parameters
    records[0] = level_record(1, 1, [0], [obj_start(0, 0, 0)])
    for n in CATAPULT_MAPS:
        records[n] = catapult_level(n)
    for n in STAGE_MAPS:
        records[n] = stage_level(n)
    props = []
    for index in range(0, 28):
        cat, stage, backdrop_no, kind = LEVELS[max(index, 1)]
        props.append(obj_props(index, kind, backdrop_no, cat, stage))
    records[PROPS_LEVEL] = level_record(0, 0, [], props)
    assert PROPS_LEVEL not in CATAPULT_MAPS and PROPS_LEVEL not in STAGE_MAPS
    # the file: 1 ignored byte, LEVEL_SLOTS ints, records; unused slots point at level 0
    table_end = 1 + 4 * LEVEL_SLOTS
    body = bytearray()
    starts = {}
    for n in sorted(records):
        starts[n] = table_end + len(body)
        body += records[n]
    out = bytearray(u8(0))
    for slot in range(LEVEL_SLOTS):
        start = starts.get(slot, starts[0])
        out += i32(start - (1 + 4 * slot + 4))
    return bytes(out + body), starts


# ---------------------------------------------------------------------------------------------
# Assembly

FRAME_TABLE_ID = rid(6, 105)
PALETTE_TABLE_ID = rid(6, 104)
BACKDROP_IDS = {93: rid(3, 153), 92: rid(3, 156), 95: rid(3, 204), 94: rid(3, 201), 96: rid(4, 88)}
COLORS_ID, SHEET_PIXELS_ID, PAUSE_PIXELS_ID, SPEAKER_PIXELS_ID = rid(6, 211), rid(6, 212), rid(6, 213), rid(6, 214)
TILE_SHEET_ID, PAUSE_ICON_ID, SPEAKER_ID = rid(6, 81), rid(3, 7), rid(2, 141)
NOTE = {'C': 0, 'D': 2, 'E': 4, 'F': 5, 'G': 7, 'A': 9, 'B': 11}


def melody(text, unit=48):
    """'C5 E5 G5- -' style: note + octave, '-' after a note doubles it, '.' is a rest."""
    out = []
    for tok in text.split():
        if tok == '.':
            out.append((0, unit))
            continue
        length = unit * (1 + tok.count('-'))
        tok = tok.rstrip('-')
        key = 12 * (int(tok[-1]) + 1) + NOTE[tok[0]] + (1 if '#' in tok else 0)
        out.append((key, length))
    return out


MUSIC = {   # id -> (notes, General MIDI program)
    rid(1, 10): (melody('C5 E5 G5 C6- G5 E5 C5- D5 F5 A5 D6- A5 F5 D5- E5 G5 B5 E6 D6 C6 B4 C5- . '
                        'G4 C5 E5 G5 A5 G5 E5 C5 D5 E5 F5 E5 D5- C5- .'), 0),          # title
    rid(1, 11): (melody('G4 A4 B4 D5- B4 A4 G4- E4 G4 A4- G4 E4 D4- G4 A4 B4 D5 E5 D5 B4 A4 G4- . '
                        'E5 D5 B4 A4 G4 A4 B4- A4 G4 E4 D4 G4--'), 24),                   # map
    rid(1, 12): (melody('C5 C5 G5 G5 A5 A5 G5- F5 F5 E5 E5 D5 D5 C5- G5 G5 F5 F5 E5 E5 D5- '
                        'G5 G5 F5 F5 E5 E5 D5- C6 B5 A5 G5 F5 E5 D5 C5-', 36), 56),      # catapult
    rid(1, 13): (melody('A4 C5 E5 A5 G5 E5 C5 E5 F4 A4 C5 F5 E5 C5 A4 C5 G4 B4 D5 G5 F5 D5 B4 D5 '
                        'E5 D5 C5 B4 A4- E4 A4-', 40), 80),                                 # level
    rid(2, 4): (melody('C5 E5 G5 C6--', 24), 9),                                             # jingle
}


def slot_id(slot):
    return BACKDROP_IDS.get(slot, rid(6, 105 + slot))


def build():
    files = {}
    # texts
    texts = build_texts()
    for i in sorted(texts):
        TEXTS.put(i, java_utf(texts[i]))
    # pack 1: font metrics, levels, images, music
    put(rid(1, 0), u16(0))
    put(rid(1, 1), u16(0))
    levels, _ = build_levels()
    put(rid(1, 2), levels)
    put(rid(1, 3), boxes_image(64, 64, 0xF79300, [(8, 8, 48, 48, 0xFFF1D6), (20, 20, 24, 24, 0xE03030)]))
    put(rid(1, 7), boxes_image(64, 64, 0xFFF1D6, [(16, 16, 32, 32, 0xF79300)]))
    put(rid(1, 8), boxes_image(8, 8, 0xFFFFFF, []))     # glyph images (no glyphs are listed)
    put(rid(1, 9), boxes_image(8, 8, 0xFFE040, []))
    for key, (notes, program) in MUSIC.items():
        put(key, midi_bytes(notes, program))
    # frames named by id
    for key, data in build_fixed().items():
        put(key, data)
    # the 105 sprite slots and their table
    slots = build_slots()
    table = bytearray()
    for slot in range(1, 106):
        table += i32(slot_id(slot))
        put(slot_id(slot), slots[slot])
        if slot in BACKDROP_IDS:
            put(rid(6, 105 + slot), slots[slot])   # the table's own entry, never read
    put(FRAME_TABLE_ID, table)
    # palette images: tile sheet (393297), soft-key icon (196615), sound-menu picture (131213)
    sheet, pause, speaker = tile_sheet(), pause_icon(), speaker_picture()
    put(SHEET_PIXELS_ID, sheet.entry())
    put(PAUSE_PIXELS_ID, pause.entry())
    put(SPEAKER_PIXELS_ID, speaker.entry())
    put(TILE_SHEET_ID, image_descriptor(SHEET_PIXELS_ID))
    put(PAUSE_ICON_ID, image_descriptor(PAUSE_PIXELS_ID))
    put(SPEAKER_ID, image_descriptor(SPEAKER_PIXELS_ID))
    put(COLORS_ID, b''.join(bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255]) for c in PALETTE))
    put(PALETTE_TABLE_ID, i32(1) + i32(COLORS_ID))
    for n, pack in PACKS.items():
        files['r%d' % n] = pack.build()
    files['l0_0'] = TEXTS.build()
    # plain PNG files on the class path
    files['title.png'] = boxes_image(200, 80, 0xF79300, [
        (4, 4, 192, 72, 0xFFF1D6), (12, 12, 176, 10, 0xE03030), (12, 30, 120, 10, 0x3080E0), (12, 48, 150, 10, 0x40B040),
        (150, 30, 30, 28, 0xFFD020)])
    files['title_screen.png'] = boxes_image(200, 150, 0xFFF1D6, [
        (10, 10, 180, 130, 0xF79300), (20, 20, 160, 110, 0xFFE8B0), (40, 90, 120, 12, 0x8A5A2B), (60, 50, 12, 40, 0x6A4A2A),
        (60, 44, 70, 6, 0xC08040), (130, 30, 12, 12, 0xE03030)])
    files['logo_0.png'] = boxes_image(120, 60, 0xFFFFFF, [(10, 10, 100, 40, 0x3060C0), (20, 22, 80, 16, 0xFFFFFF)])
    files['logo_1_sp.png'] = boxes_image(120, 60, 0xFFFFFF, [(10, 10, 100, 40, 0xC03030), (20, 22, 80, 16, 0xFFFFFF)])
    files['last.png'] = boxes_image(200, 120, 0x102040, [(0, 0, 200, 4, 0xF79300), (0, 116, 200, 4, 0xF79300)])
    return files


# ---------------------------------------------------------------------------------------------
# Self-check: re-read what was written with the algorithms of the Java readers

class CheckError(Exception):
    pass


def need(cond, msg):
    if not cond:
        raise CheckError(msg)


def sb(v):
    return v - 256 if v > 127 else v


def to_short(v):
    v &= 0xFFFF
    return v - 65536 if v >= 32768 else v


def read_int(buf, pos):
    return struct.unpack('>i', bytes(buf[pos:pos + 4]))[0]


class PackReader:
    """GameScreen.loadResourceFile + readResourceEntry."""

    def __init__(self, name, data):
        total = read_int(data, 0)
        need(total == len(data), '%s: total size %d != file size %d' % (name, total, len(data)))
        self.data = bytearray(4) + bytearray(data[4:])   # the Java reader leaves the first 4 bytes zero
        self.count = read_int(self.data, 4)
        need(8 + 4 * self.count <= total, '%s: offset table past the end' % name)
        self.name = name

    def entry(self, index):
        need(0 <= index < self.count, '%s: no entry %d (count %d)' % (self.name, index, self.count))
        total = len(self.data)
        off = read_int(self.data, 8 + index * 4)
        size = total - off if index == self.count - 1 else read_int(self.data, 8 + index * 4 + 4) - off
        need(size >= 0 and off + size <= total, '%s entry %d: bad offset/size' % (self.name, index))
        return bytes(self.data[off:off + size])


class Resources:
    def __init__(self, files):
        self.packs = {n: PackReader('r%d' % n, files['r%d' % n]) for n in range(1, 7)}
        self.texts = PackReader('l0_0', files['l0_0'])

    def read(self, res_id):
        need(res_id >> 16 in self.packs, 'resource %d: no pack %d' % (res_id, res_id >> 16))
        return self.packs[res_id >> 16].entry(res_id & 0xFFFF)

    def text(self, text_id):
        b = self.texts.entry(text_id)
        n = struct.unpack('>H', b[:2])[0]
        need(n + 2 <= len(b), 'text %d: truncated' % text_id)
        return b[2:2 + n].decode('utf-8')


class Bounded(list):
    def __setitem__(self, i, v):
        if not 0 <= i < len(self):
            raise CheckError('decoded frame too short: index %d of %d' % (i, len(self)))
        list.__setitem__(self, i, to_short(v))

    def __getitem__(self, i):
        if not 0 <= i < len(self):
            raise CheckError('decoded frame read past its end: index %d of %d' % (i, len(self)))
        return list.__getitem__(self, i)


def decode_frame(b):
    """SpriteAnimation.decodeFrame, step by step (usePalette = true)."""
    b = [sb(x) for x in b]
    pos = 0

    def nxt():
        nonlocal pos
        need(pos < len(b), 'frame bytes end early')
        v = b[pos]
        pos += 1
        return v

    def s16v():
        hi = nxt()
        lo = nxt()
        return to_short(hi << 8 | lo & 255)

    header = nxt() << 8
    header |= nxt() & 255
    has_seq = (header & 0x4000) == 16384
    compact = (header & 0x8000) == 32768
    data = Bounded([0] * to_short(header & ~0xC000))
    data[4] = 1
    if has_seq:
        data[4] = nxt()
    if compact:
        data[0], data[1], data[2], data[3] = nxt(), nxt(), nxt() & 255, nxt() & 255
    else:
        data[0], data[1], data[2], data[3] = s16v(), s16v(), s16v(), s16v()
    cursor = 6 + (data[4] << 1)
    need(data[4] > 0, 'no sequences')
    for seq in range(data[4]):
        part_start = cursor
        shared, dur = -1, 32767
        if has_seq:
            shared = nxt()
            dur = s16v()
        if shared == -1:
            part_count = nxt() & 255
            box_count = nxt() & 255
            data[cursor] = box_count
            cursor += 1
            for _ in range(box_count):
                data[cursor] = nxt() & 255
                cursor += 1
                for k in range(4):
                    data[cursor] = (nxt() if k < 2 else nxt() & 255) if compact else s16v()
                    cursor += 1
            data[cursor] = part_count
            cursor += 1
            for _ in range(part_count):
                t = b[pos] & 7
                data[cursor] = t
                cursor += 1
                nxt()
                if t == 0:
                    for _ in range(4):
                        nxt()
                    nxt()   # palette index
                    for _ in range(2):
                        data[cursor] = nxt() if compact else s16v()
                        cursor += 1
                    data[cursor] = 0   # image slot
                    cursor += 1
                    continue
                data[cursor] = nxt() & 65535
                cursor += 1
                data[cursor] = s16v()
                cursor += 1
                if compact:
                    values = [nxt(), nxt()]
                    if t == 5:
                        values += [nxt() for _ in range(4)]
                    elif t == 3:
                        values += [nxt(), nxt()]
                    else:
                        values += [nxt() & 255, nxt() & 255]
                else:
                    values = [s16v() for _ in range(6 if t == 5 else 4)]
                for v in values:
                    data[cursor] = v
                    cursor += 1
            data[6 + (seq << 1)] = part_start
        else:
            need(0 <= shared < seq, 'shared index %d of sequence %d' % (shared, seq))
            data[6 + (seq << 1)] = data[6 + (shared << 1)] | 0x8000
        data[6 + (seq << 1) + 1] = dur
    need(pos == len(b), 'frame has %d unread bytes' % (len(b) - pos))
    need(cursor == len(data), 'frame header length %d, decoded %d' % (len(data), cursor))
    return list(data)


def frame_check(data, res_id):
    """What paint / countImageUse / update do with a decoded frame."""
    for seq in range(data[4]):
        start = data[6 + 2 * seq] & 32767
        dur = data[6 + 2 * seq + 1]
        need(dur > 0, 'frame %d seq %d: duration %d (update would never end)' % (res_id, seq, dur))
        pos = start + data[start] * 5 + 1
        count = data[pos]
        for _ in range(count):
            t = data[pos + 1]
            need(t in (0, 1, 2, 3, 4, 5), 'frame %d: part type %d' % (res_id, t))
            need(t != 4 or (data[pos + 6] > 0 and data[pos + 7] > 0), 'frame %d: empty ellipse' % res_id)
            pos += 4 if t == 0 else (9 if t == 5 else 7)
        need(pos < len(data) + 1, 'frame %d: parts past the end' % res_id)


def seq_boxes(data, seq):
    start = data[6 + 2 * seq] & 32767
    return [tuple(data[start + 1 + 5 * k:start + 6 + 5 * k]) for k in range(data[start])]


def seq_parts(data, seq):
    start = data[6 + 2 * seq] & 32767
    pos = start + data[start] * 5 + 1
    out = []
    for _ in range(data[pos]):
        t = data[pos + 1]
        size = 4 if t == 0 else (9 if t == 5 else 7)
        out.append(tuple(data[pos + 1:pos + 1 + size]))
        pos += size
    return out


def load_level(buf, level_no, reload_only, mode, screen_w=240, screen_h=320):
    """LevelScene.loadLevel: returns the map and the objects it would create."""
    buf = bytes(buf)
    pos = 0

    def rd():
        nonlocal pos
        need(pos < len(buf), 'level %d: read past the end of the level file' % level_no)
        v = buf[pos]
        pos += 1
        return v

    def rshort():
        return to_short(rd() << 8 | rd())

    rd()
    pos += level_no * 4
    skip = read_int(buf, pos)
    pos += 4 + skip
    need(0 <= pos < len(buf), 'level %d: offset outside the file' % level_no)
    cols, rows = rd(), rd()
    pad_left = pad_top = pad_bottom = 0
    if mode in (1, 2):
        need_cols, need_rows = screen_w // 20 + 1, screen_h // 16 + 1
        if need_cols > cols:
            pad_left = need_cols - cols
            cols = need_cols
        if need_rows > rows:
            if mode == 1:
                pad_bottom = need_rows - rows
            else:
                pad_top = need_rows - rows
            rows = need_rows
    tiles = []
    for i in range(cols * rows):
        x, y = i % cols, i // cols
        if x < pad_left or y < pad_top or y >= rows - pad_bottom:
            tiles.append(127)
        else:
            tiles.append(sb(rd()))
    lvl = {'cols': cols, 'rows': rows, 'tiles': tiles, 'objects': [], 'pad': (pad_left, pad_top)}
    count = rshort()
    for _ in range(count):
        t = rd()
        if t == 0:
            o = dict(type=0, mapX=rd(), mapY=rd(), flags=rd(), kind=rd(), target=rshort())
            n = rshort()
            rd()
            o['params'] = [rshort() for _ in range(n)]
            lvl['objects'].append(o)
            if reload_only:
                return lvl
        elif t == 7:
            lvl['objects'].append(dict(type=7, tx=rd() + pad_left, ty=rd() + pad_top, dx=rd(), dy=rd()))
        elif t == 8:
            lvl['objects'].append(dict(type=8, variant=rd(), tx=rd() + pad_left, ty=rd() + pad_top))
        elif t == 9:
            lvl['objects'].append(dict(type=9, tx=rd() + pad_left, ty=rd() + pad_top))
        elif t == 11:
            lvl['objects'].append(dict(type=11, tx=rd() + pad_left, ty=rd() + pad_top))
        elif t == 12:
            lvl['objects'].append(dict(type=12, raw=[rd() for _ in range(6)]))
        elif t == 13:
            o = dict(type=13, variant=rd(), hook=(rd() + pad_left, rd() + pad_top))
            o['path'] = [(rd() + pad_left, rd() + pad_top) for _ in range(6)]
            o['body'] = (rd() + pad_left, rd() + pad_top)
            o['segments'] = rd()
            lvl['objects'].append(o)
        elif t == 14:
            o = dict(type=14, tx=rd() + pad_left, ty=rd() + pad_top, kind=rshort(), count=rd(), speedX=rshort(),
                     speedY=rshort())
            o['x'] = o['tx'] * 20 + rd()
            o['y'] = o['ty'] * 16 + rd()
            o['delay'] = rshort()
            lvl['objects'].append(o)
        elif t == 15:
            lvl['objects'].append(dict(type=15, tx=rd() + pad_left, ty=rd() + pad_top, p1=rshort(), p2=rshort(),
                                       p3=rshort()))
        elif t in (16, 17, 18):
            lvl['objects'].append(dict(type=t, tx=rd() + pad_left, ty=rd() + pad_top, a=rd(), b=rd()))
        elif t == 19:
            rd()
        elif t == 20:
            lvl['objects'].append(dict(type=20, index=rd(), v2=rd(), v3=rd(), v4=rd(), v5=rd()))
        else:
            raise CheckError('level %d: object type %d is not read by loadLevel' % (level_no, t))
    return lvl


def tile_at(lvl, x, y):
    return lvl['tiles'][y * lvl['cols'] + x] & 255


def is_empty_tile(t):
    return TILE_TYPES[t] == 0


# sprite slots whose sequences the code selects with setSequenceIndex(n): slot -> sequences needed
SLOT_SEQUENCES = {20: 12, 34: 12, 35: 12, 79: 12, 81: 12, 36: 32, 38: 32, 70: 10, 77: 7, 76: 3, 62: 8, 63: 8,
                  73: 6, 21: 2, 2: 2, 52: 1, 53: 1, 54: 1, 55: 1, 56: 1, 86: 1, 87: 1, 88: 1}
ACTOR_SLOTS = {3: 61, 4: 65, 5: 66, 6: 13, 7: 67, 8: 14, 9: 12}      # actor kind -> slot (LevelScene.actorSpriteIds)
EFFECT_SLOTS = [69, 50, 64, 68, 49, 35, 32, 31, 30, 29, 26, 22, 23, 25, 15, 16, 5, 8, 11]
TILED_SLOTS = [17, 18, 19, 21, 92, 93, 94, 95, 96, 97, 98]


def self_check(files):
    res = Resources(files)
    # texts 1..145
    texts = build_texts()
    for i in range(1, 146):
        got = res.text(i)
        need(got == texts[i], 'text %d reads back as %r' % (i, got))
        need(got != '', 'text %d is empty' % i)
    need(res.text(1) == 'cn', 'text 1 must be the language code')
    names = res.text(107).split('|')
    need(len(names) == 27 and all(names), 'text 107 must hold 27 level names')

    decoded = {}

    def frame_of(res_id):
        if res_id not in decoded:
            try:
                data = decode_frame(res.read(res_id))
                frame_check(data, res_id)
            except CheckError as ex:
                raise CheckError('frame %d (pack %d entry %d): %s' % (res_id, res_id >> 16, res_id & 0xFFFF, ex))
            decoded[res_id] = data
        return decoded[res_id]

    # the 105-slot table
    table = res.read(FRAME_TABLE_ID)
    need(len(table) >= 4 * 105, 'frame table too short')
    slot_ids = [None] + [read_int(table, 4 * i) for i in range(105)]
    for slot in range(1, 106):
        data = frame_of(slot_ids[slot])
        need(data[4] >= SLOT_SEQUENCES.get(slot, 1), 'slot %d needs %d sequences' % (slot, SLOT_SEQUENCES.get(slot, 1)))
    for slot, res_id in BACKDROP_IDS.items():
        need(slot_ids[slot] == res_id, 'slot %d must be the frame DCCrashers.loadBackdrop decodes' % slot)
    for slot in TILED_SLOTS:
        d = frame_of(slot_ids[slot])
        need(d[2] > 0 and d[3] > 0, 'slot %d is tiled by its bounds and needs a width and height' % slot)
    for slot in EFFECT_SLOTS:
        frame_of(slot_ids[slot])
    # actors: LevelScene.updateActors reads (x, y, radius) at getStartPart() + 2
    for kind, slot in ACTOR_SLOTS.items():
        d = frame_of(slot_ids[slot])
        sp = (d[6] & 32767) + 2
        need(d[d[6] & 32767] >= 1, 'actor slot %d needs a box' % slot)
        bx, by, radius = d[sp], d[sp + 1], d[sp + 2]
        need(0 < radius <= 12 and 0 <= bx <= TILE_W and 0 <= by <= TILE_H, 'actor slot %d circle %r' % (slot, (bx, by, radius)))
    # the hero: line position = box 0 x, y of frameTable[39]
    d = frame_of(slot_ids[39])
    need(d[d[6] & 32767] >= 1, 'slot 39 needs box 0 (the rope position)')
    # sprites tested with overlapsSprite need boxes in every sequence
    for res_id in (slot_ids[2], slot_ids[24], slot_ids[4], slot_ids[7], slot_ids[10], rid(6, 31)):
        d = frame_of(res_id)
        for seq in range(d[4]):
            need(seq_boxes(d, seq), 'frame %d seq %d has no hit box' % (res_id, seq))
    # scoreFont: drawScorePopup reads every part as type, color, color, x, y, w, h
    d = frame_of(slot_ids[35])
    for seq in range(d[4]):
        need(all(p[0] == 1 for p in seq_parts(d, seq)), 'score font parts must be rectangles')
    # the HUD timer must finish within setElapsed(10000)
    d = frame_of(slot_ids[33])
    need(sum(d[7 + 2 * s] for s in range(d[4])) < 10000, 'timer sprite must end within 10 s')
    # level result banner: setSequenceIndex(6 * rank), rank <= 3
    need(frame_of(rid(6, 88))[4] >= 19, '393304 needs 19 sequences')
    need(frame_of(rid(6, 83))[4] >= 3, '393299 needs 3 sequences')
    # border sprite (paintMessagePanel, drawMenuPanelFull)
    d = frame_of(rid(2, 67))
    need(d[4] >= 8, '131139 needs 8 sequences')
    for seq in range(8):
        need(seq_boxes(d, seq), '131139 seq %d needs box 0' % seq)
    need(seq_boxes(d, 0)[0][3] > 0 and seq_boxes(d, 1)[0][3] > 0 and seq_boxes(d, 2)[0][4] > 0,
         '131139: the edge steps must be positive')
    # map sprites
    for res_id, seqs in ((rid(6, 15), 2), (rid(6, 20), 2), (rid(5, 149), 2), (rid(5, 189), 2), (rid(5, 16), 4),
                         (rid(5, 171), 1), (rid(5, 200), 1), (rid(6, 22), 1), (rid(6, 5), 1), (rid(6, 13), 1),
                         (rid(6, 18), 1), (rid(6, 17), 1), (rid(6, 9), 1), (rid(6, 11), 1), (rid(6, 23), 1),
                         (rid(6, 27), 1), (rid(6, 25), 1), (rid(6, 29), 1), (rid(5, 72), 1), (rid(6, 49), 12),
                         (rid(6, 80), 1), (rid(2, 83), 1), (rid(3, 15), 1), (rid(3, 53), 1), (rid(3, 74), 1)):
        need(frame_of(res_id)[4] >= seqs, 'frame %d needs %d sequences' % (res_id, seqs))
    need(frame_of(rid(5, 200))[2] > 0 and frame_of(rid(6, 22))[2] > 0, 'map tiles need a width')
    for res_id in (327866, 327847, 327886, 327885, 393216, 327895, 393217, 393218, 327896):
        need(frame_of(res_id)[4] >= 2, 'level icon %d needs 2 sequences' % res_id)
    # chapter pages: DCCrashers.drawChapterPage reads boxes 0..2 (labels) and 3..5 (icons) from the part offset
    for page, res_id in enumerate((327814, 327868, 327889, 327833, 327892, 327876, 327882, 327871, 327854)):
        d = frame_of(res_id)
        po = d[6] & 32767
        pos = po + 1
        labels, icons = {}, {}
        for part in range(3):
            kind = d[pos]
            labels[kind - 3] = (d[pos + 1], d[pos + 2])
            pos += 5
        for part in range(3, 6):
            icons[d[pos]] = (d[pos + 1], d[pos + 2])
            pos += 5
        need(sorted(labels) == [0, 1, 2] and sorted(icons) == [0, 1, 2], 'chapter page %d: box kinds' % res_id)
        for slot, (x, y) in icons.items():
            need(abs(x) <= 78 and abs(y) <= 98, 'chapter page %d: icon %d outside the page' % (res_id, slot))
    # intro scenes: boxes = camera points (3, 4, 3) so the 10 text slots line up
    for res_id, points in ((rid(4, 20), 3), (rid(4, 55), 4), (rid(4, 68), 3)):
        d = frame_of(res_id)
        need(d[d[6] & 32767] == points, 'intro scene %d needs %d points' % (res_id, points))
    # menu and unlock icons, panel sprites, companion frames
    for res_id in (131089, 196625, 131079, 196644, 196642, 131135, 131153, 196637, 131168, 131105, 131206, 131169,
                   131185, 131215, 196636, 131133, 196627, 131217, 196666, 196668, 327792, 327798, 327794, 327786,
                   327790, 327796, 327800, 327788, 196623, 131155, 196661, 196682, 393265, 393296, 393299, 393304,
                   327752, 393247, 327880, 327851, 327829, 327869, 327696, 393238):
        frame_of(res_id)
    for entry in (77, 74, 72, 45, 60, 53, 71, 42, 67, 70):
        need(frame_of(rid(6, entry))[4] >= frame_of(slot_ids[49])[4], 'companion frames need the sequences of effect 49')
    # palette images
    ptab = res.read(PALETTE_TABLE_ID)
    npal = read_int(ptab, 0)
    need(npal >= 1, 'palette table empty')
    palettes = []
    for k in range(npal):
        colors = res.read(read_int(ptab, 4 + 4 * k))
        need(len(colors) % 3 == 0 and 2 <= len(colors) // 3 <= 256, 'palette %d size' % k)
        palettes.append(len(colors) // 3)
    for desc_id, want_w in ((TILE_SHEET_ID, TILE_W * SHEET_COLS), (PAUSE_ICON_ID, None), (SPEAKER_ID, None)):
        desc = res.read(desc_id)
        need(len(desc) == 6, 'image descriptor %d' % desc_id)
        pixel_id = read_int(desc, 1)
        pal_index = desc[5]
        need(pal_index < len(palettes), 'image %d: palette %d' % (desc_id, pal_index))
        pix = res.read(pixel_id)
        w, h = struct.unpack('>HH', pix[:4])
        need(len(pix) == 12 + w * h, 'image %d: %dx%d but %d bytes' % (pixel_id, w, h, len(pix)))
        need(max(pix[12:]) < palettes[pal_index], 'image %d: pixel beyond the palette' % pixel_id)
        if want_w:
            need(w == want_w and h % TILE_H == 0 and (w // TILE_W) * (h // TILE_H) >= 72, 'tile sheet size')
    # plain images and music
    for res_id in (rid(1, 3), rid(1, 7), rid(1, 8), rid(1, 9)):
        need(res.read(res_id)[:8] == b'\x89PNG\r\n\x1a\n', 'image %d is not a PNG' % res_id)
    for name in ('title.png', 'title_screen.png', 'logo_0.png', 'logo_1_sp.png', 'last.png'):
        need(files[name][:8] == b'\x89PNG\r\n\x1a\n', name)
    for res_id in (rid(1, 10), rid(1, 11), rid(1, 12), rid(1, 13), rid(2, 4)):
        m = res.read(res_id)
        need(m[:4] == b'MThd' and m[14:18] == b'MTrk' and m.endswith(b'\xFF\x2F\x00'), 'music %d' % res_id)
    for res_id in (rid(1, 0), rid(1, 1)):
        need(struct.unpack('>h', res.read(res_id)[:2])[0] == 0, 'font metrics %d' % res_id)
    # levels
    lv = res.read(rid(1, 2))
    base = load_level(lv, 0, True, 0)
    need(len(base['objects'][0]['params']) >= 24, 'level 0 must hold 24 collision parameters')
    props = load_level(lv, PROPS_LEVEL, False, 4)
    tile_props = {}
    for o in props['objects']:
        need(o['type'] == 20, 'level 44 holds only level properties')
        tile_props[o['index']] = o
    need(sorted(tile_props) == list(range(28)), 'level properties for levels 0..27')
    stars = 0
    for level in range(1, 28):
        p = tile_props[level]
        need(p['v4'] in CATAPULT_MAPS and p['v5'] in STAGE_MAPS and p['v3'] in (0, 1, 2), 'level %d props' % level)
        cat = load_level(lv, p['v4'], False, 1)
        stage = load_level(lv, p['v5'], False, 2)
        check_catapult(cat, p['v4'])
        check_stage(stage, p['v5'])
        # a hook level finishes through finishLevel(2), without stars
        gives = 0 if p['v4'] not in CATAPULT_ONLY and any(o['type'] == 13 for o in stage['objects']) else 3
        need((p['v2'] == 3) == (gives == 0), 'level %d: kind 3 marks a hook level' % level)
        stars += gives
    need(stars >= (7 + 1) * 81 // 8 - 3, 'the levels give %d stars, fewer than the 8th upgrade needs' % stars)
    return decoded, slot_ids


def check_common(lvl, number):
    need(lvl['pad'] == (0, 0), 'map %d is smaller than the screen and would be padded' % number)
    for t in lvl['tiles']:
        need(0 <= t < len(TILE_TYPES), 'map %d: tile %d has no RaceGame.tileInfo entry' % (number, t))
    start = [o for o in lvl['objects'] if o['type'] == 0]
    need(len(start) == 1 and lvl['objects'][0]['type'] == 0, 'map %d: the type-0 object comes first' % number)
    need(start[0]['params'] == COLLISION_PARAMS, 'map %d: collision parameters' % number)
    return start[0]


def check_catapult(lvl, number):
    start = check_common(lvl, number)
    markers = [o for o in lvl['objects'] if o['type'] == 8]
    alt = number in CATAPULT_ONLY
    need((start['flags'] >> 1 & 1) == alt and (0 < start['target'] <= len(markers) if alt else not markers),
         'map %d: catapult-only flag, markers and hits needed' % number)
    for o in markers:
        below = tile_at(lvl, o['tx'], o['ty'] + 1)
        need(o['variant'] == 10 and below in [r[0] for r in TILE_RULES if r[2] == 0],
             'map %d: marker %r must be kind 14 above a tile a shot breaks through' % (number, (o['tx'], o['ty'])))
    kinds = [o['type'] for o in lvl['objects']]
    need(kinds.count(14) == 1 and kinds.count(15) == 1 and kinds.count(18) == 1, 'map %d: catapult objects' % number)
    q = [o for o in lvl['objects'] if o['type'] == 15][0]
    c = [o for o in lvl['objects'] if o['type'] == 14][0]
    need(q['p3'] in (0, 1, 2, 3), 'map %d: game mode' % number)
    need(0 < c['count'] and c['delay'] > 0, 'map %d: catapult arm' % number)
    base_y = (q['ty'] + 1) * TILE_H
    need(base_y < lvl['rows'] * TILE_H - 2 * TILE_H, 'map %d: queue line above the ground' % number)


def check_stage(lvl, number):
    start = check_common(lvl, number)
    need(0 < start['target'], 'map %d: target score' % number)
    targets = [o for o in lvl['objects'] if o['type'] == 8]
    hooks = [o for o in lvl['objects'] if o['type'] == 13]
    need(start['target'] <= len(targets) + len(hooks), 'map %d: more hits needed than targets' % number)
    need(is_empty_tile(tile_at(lvl, start['mapX'], start['mapY'])), 'map %d: the shot starts inside a tile' % number)
    for o in lvl['objects']:
        if o['type'] in (8, 9):
            # LevelScene.updateActors releases an actor whose tile below is empty
            need(not is_empty_tile(tile_at(lvl, o['tx'], o['ty'] + 1)), 'map %d: actor at %r floats' % (number, (o['tx'], o['ty'])))
            need(is_empty_tile(tile_at(lvl, o['tx'], o['ty'])), 'map %d: actor inside a tile' % number)
            need(0 <= o.get('variant', 0) <= 5, 'map %d: target variant' % number)
        if o['type'] == 13:
            for x, y in [o['hook']] + [p for p in o['path'] if p[0] and p[1]]:
                need(not is_empty_tile(tile_at(lvl, x, y + 1)), 'map %d: hook point %r has no floor' % (number, (x, y)))
            bx, by = o['body']
            top = by * TILE_H + 4
            rope_top = top - top % TILE_H - TILE_H * (o['segments'] - 1)
            need(not is_empty_tile(tile_at(lvl, bx, rope_top // TILE_H - 1)), 'map %d: the rope hangs from nothing' % number)


def compare_with_code():
    """Warn when RaceGame's tile tables differ from the copies the levels were designed with."""
    import re
    path = os.path.join(ROOT, 'src', 'main', 'java', 'RaceGame.java')
    try:
        with open(path, encoding='utf-8') as fh:
            src = fh.read()
    except OSError:
        return
    m = re.search(r'tileInfo\s*\[\]\s*\[\]\s*=\s*\{(.*?)\};', src, re.S)
    if m:
        types = [int(t) for t, _, _ in re.findall(r'\{\s*(\d+),\s*(\d+),\s*(\d+)\s*\}', m.group(1))]
        if types != TILE_TYPES:
            print('warning: RaceGame.tileInfo tile types differ from TILE_TYPES in make_data.py')


def main():
    compare_with_code()
    files = build()
    decoded, slot_ids = self_check(files)
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as fh:
            fh.write(data)
    total = sum(len(d) for d in files.values())
    print('wrote %d files (%d bytes) to %s; %d frames checked; palette %d colors'
          % (len(files), total, os.path.relpath(OUT, ROOT), len(decoded), len(PALETTE)))
    for name in sorted(files):
        print('  %-18s %7d bytes' % (name, len(files[name])))


if __name__ == '__main__':
    try:
        main()
    except CheckError as ex:
        sys.exit('make_data.py: self-check failed: %s' % ex)
