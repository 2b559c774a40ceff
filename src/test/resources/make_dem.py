#!/usr/bin/env python3
# Writes dem.pmtiles, the tests' and the example's archive: zoom 8, tiles x 133-135 by y 90-91 of 32 px
# Terrain-RGB PNGs, gzip directories. Elevation is 100 + 0.5 * gx + 0.3 * gy m at global pixel (gx, gy),
# but (135, 91) and (135, 90) are one flat 500 m blob under a run-length entry, (134, 91) is missing and
# pixel (4266, 2900) is transparent. The root holds (133, 91) and (133, 90); a leaf (134, 90) and the run.
# Tile ids by the Hilbert rule in ../shared/pmtiles-notes.md: (133, 91) 77515, (133, 90) 77516,
# (134, 90) 77517, (134, 91) 77518, (135, 91) 77519, (135, 90) 77520.
import gzip, math, os, struct, zlib

Z, SIZE = 8, 32


def png(elevation):  # elevation(px, py) in metres at a pixel of the tile, or None for no data
    def pixel(px, py):
        e = elevation(px, py)
        v = round((e + 10000) * 10) if e is not None else 0
        return bytes([v >> 16, v >> 8 & 255, v & 255, 255]) if e is not None else bytes(4)
    raw = b"".join(b"\0" + b"".join(pixel(px, py) for px in range(SIZE)) for py in range(SIZE))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    ihdr = struct.pack(">IIBBBBB", SIZE, SIZE, 8, 6, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr) + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def formula(tx, ty):
    gx0, gy0 = tx * SIZE, ty * SIZE
    return png(lambda px, py: None if (gx0 + px, gy0 + py) == (4266, 2900) else 100 + 0.5 * (gx0 + px) + 0.3 * (gy0 + py))


def varint(v):
    return bytes([v & 0x7F | 0x80]) + varint(v >> 7) if v >= 0x80 else bytes([v])


def directory(entries):  # (tile id, offset, length, run length), sorted by id
    out = varint(len(entries)) + b"".join(varint(e[0] - p[0]) for e, p in zip(entries, [(0,)] + entries))
    out += b"".join(varint(e[col]) for col in (3, 2) for e in entries)
    out += b"".join(varint(0 if i and e[1] == p[1] + p[2] else e[1] + 1)
                    for i, (e, p) in enumerate(zip(entries, [None] + entries)))
    return gzip.compress(out, mtime=0)


blobs = [formula(133, 91), formula(133, 90), formula(134, 90), png(lambda px, py: 500.0)]
offsets = [sum(map(len, blobs[:i])) for i in range(4)]
tiles = [(tid, offsets[i], len(blobs[i]), 2 if i == 3 else 1) for i, tid in enumerate([77515, 77516, 77517, 77519])]
leaf = directory(tiles[2:])
root = directory(tiles[:2] + [(77517, 0, len(leaf), 0)])
data = b"".join(blobs)
lat = lambda y: math.degrees(math.atan(math.sinh(math.pi * (1 - 2 * y / (1 << Z)))))
e7 = lambda deg: round(deg * 1e7)
header = struct.pack("<7sB8Q", b"PMTiles", 3, 127, len(root), 127 + len(root), 0,
                     127 + len(root), len(leaf), 127 + len(root) + len(leaf), len(data))
header += struct.pack("<3QBBBBBB4iBii", 5, 4, 4, 1, 2, 1, 2, Z, Z,
                      e7(133 / 256 * 360 - 180), e7(lat(92)), e7(136 / 256 * 360 - 180), e7(lat(90)),
                      Z, e7(134 / 256 * 360 - 180), e7(lat(91)))
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "dem.pmtiles"), "wb") as f:
    f.write(header + root + leaf + data)
