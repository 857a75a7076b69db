#!/usr/bin/env python3
"""Packs each folder of src/pak/ into OUT/<folder>.pak, the format ResourceLoader reads.

Layout (big-endian): u16 entry count, then per entry: the name as Java modified UTF-8
(u16 length + bytes, e.g. "/mf.png"), s32 data length, the data.
"""
import os, struct, sys

src, out = sys.argv[1], sys.argv[2]
os.makedirs(out, exist_ok=True)
for pak in sorted(os.listdir(src)):
    folder = os.path.join(src, pak)
    if not os.path.isdir(folder):
        continue
    entries = []
    for root, _, files in os.walk(folder):
        for f in sorted(files):
            path = os.path.join(root, f)
            name = "/" + os.path.relpath(path, folder).replace(os.sep, "/")
            with open(path, "rb") as fh:
                entries.append((name.encode("utf-8"), fh.read()))
    with open(os.path.join(out, pak + ".pak"), "wb") as fh:
        fh.write(struct.pack(">H", len(entries)))
        for name, data in sorted(entries):
            fh.write(struct.pack(">H", len(name)) + name + struct.pack(">i", len(data)) + data)
