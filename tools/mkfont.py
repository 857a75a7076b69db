#!/usr/bin/env python3
"""Renders src/main/resources/font/font.dzk, the 12px bitmap font BitmapFont draws text with.

Source glyphs: WenQuanYi Bitmap Song 12px (Debian package xfonts-wqy), converted to BDF
with pcf2bdf:  apt-get install xfonts-wqy pcf2bdf && python3 tools/mkfont.py
Re-run it whenever new text adds characters.

Characters: printable ASCII, GB2312 rows 1 and 3 (punctuation, full-width forms), the
3755 level-1 hanzi, and every other non-ASCII character found in src/**/*.java (literal or
\\uXXXX), stubs/**/*.java and the text data src/**/*.das, src/**/*.s. The last glyph, for
char 0xFFFF, is a box drawn for characters the font lacks.

font.dzk, big-endian:
  u16 count, u8 height,
  count x u16 char (ascending), count x u8 advance width,
  count x height x u16 row (bit 15 = leftmost pixel).
"""
import os
import re
import subprocess
import struct
import sys

PCF = "/usr/share/fonts/X11/misc/wenquanyi_9pt.pcf"   # 9pt = 12 pixels
HEIGHT = 12
ASCENT = 10          # rows above the baseline; the other 2 rows hold descenders
ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
OUT = os.path.join(ROOT, "src/main/resources/font/font.dzk")


def read_bdf(text):
    glyphs = {}
    code = width = None
    bbx = None
    rows = None
    for line in text.splitlines():
        parts = line.split()
        if not parts:
            continue
        if parts[0] == "ENCODING":
            code = int(parts[1])
        elif parts[0] == "DWIDTH":
            width = int(parts[1])
        elif parts[0] == "BBX":
            bbx = [int(p) for p in parts[1:5]]
        elif parts[0] == "BITMAP":
            rows = []
        elif parts[0] == "ENDCHAR":
            glyphs[code] = (width, bbx, rows)
            rows = None
        elif rows is not None:
            rows.append(int(parts[0], 16) << (32 - 4 * len(parts[0])))  # left-align to 32 bits
    return glyphs


def cell(glyph):
    width, (w, h, xoff, yoff), rows = glyph
    out = [0] * HEIGHT
    # glyphs reaching above the cell (quotes, brackets) move down while their foot fits
    down = max(0, min(yoff + h - ASCENT, yoff + HEIGHT - ASCENT))
    for i, bits in enumerate(rows):
        r = ASCENT - (yoff + h - i) + down     # row of the glyph's i-th bitmap line
        if 0 <= r < HEIGHT:
            out[r] = (bits >> 16 >> max(xoff, 0)) & 0xFFFF
    return min(width, 16), out


def wanted_chars():
    chars = set(range(0x20, 0x7F))
    for row in [1, 3] + list(range(16, 56)):
        for col in range(1, 95):
            try:
                chars.add(ord(bytes([0xA0 + row, 0xA0 + col]).decode("gb2312")))
            except UnicodeDecodeError:
                pass
    for top in ("src", "stubs"):
        for dirpath, _, files in os.walk(os.path.join(ROOT, top)):
            for name in files:
                if not name.endswith((".java", ".das", ".s")):
                    continue
                text = open(os.path.join(dirpath, name), encoding="utf-8", errors="ignore").read()
                chars.update(ord(c) for c in text if ord(c) >= 0x80)
                if name.endswith(".java"):
                    chars.update(int(h, 16) for h in re.findall(r"\\u([0-9a-fA-F]{4})", text))
    return sorted(c for c in chars if c >= 0x20 and c < 0xFFFF and not 0xD800 <= c < 0xE000)


def main():
    glyphs = read_bdf(subprocess.run(["pcf2bdf", PCF], capture_output=True, check=True,
                                     text=True, errors="ignore").stdout)
    codes, widths, bitmaps, missing = [], [], [], []
    glyphs.setdefault(0x2015, glyphs.get(0x2014))   # GB2312's dash, under another code in the font
    for c in wanted_chars():
        if glyphs.get(c) is None:
            if c >= 0x80:
                missing.append(chr(c))
            continue
        width, rows = cell(glyphs[c])
        codes.append(c)
        widths.append(width)
        bitmaps.append(rows)
    codes.append(0xFFFF)        # box for unknown characters
    widths.append(12)
    bitmaps.append([0] + [0x4020] * 9 + [0x7FE0, 0])
    bitmaps[-1][1] = 0x7FE0
    data = struct.pack(">HB", len(codes), HEIGHT)
    data += struct.pack(">%dH" % len(codes), *codes)
    data += bytes(widths)
    for rows in bitmaps:
        data += struct.pack(">%dH" % HEIGHT, *rows)
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    open(OUT, "wb").write(data)
    print("%d glyphs, %d bytes -> %s" % (len(codes), len(data), OUT))
    if missing:
        print("not in the font (drawn as a box): " + "".join(missing))


if __name__ == "__main__":
    main()
