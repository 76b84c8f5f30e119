"""Helpers shared by the generator parts: writing files, big-endian packing, blank indexed PNGs."""
import os, struct, zlib

def write(out_dir, name, data):
    path = os.path.join(out_dir, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

def blank_png(w, h, colours=16, index=1, rgb=(128, 128, 128)):
    """An indexed 8-bit PNG of w x h, every pixel palette index `index`; entry 0 is transparent."""
    plte = bytes([0, 0, 0]) + bytes(rgb) * (colours - 1)
    raw = b''.join(b'\0' + bytes([index]) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'tRNS', b'\0') + chunk(b'IDAT', zlib.compress(raw))
            + chunk(b'IEND', b''))

def spr(frames, palettes=(), colours=0):
    """A .spr frame table (big-endian): u8 version 1, u8 frame count, per frame s16 x, s16 y,
    u16 w, u16 h, s16 offset x, s16 offset y; then u8 extra palette count, u8 colours per palette
    and the palettes' RGB bytes. frames: list of (x, y, w, h, ox, oy); palettes: list of RGB bytes."""
    data = bytes([1, len(frames)])
    for f in frames:
        data += struct.pack('>hhHHhh', *f)
    data += bytes([len(palettes), colours])
    for p in palettes:
        data += bytes(p)
    return data

def blank_sprite(out_dir, name, w, h, count=1, colours=16, rgb=(128, 128, 128)):
    """Writes name.png (count frames of w x h side by side, one flat colour) and name.spr."""
    write(out_dir, name + '.png', blank_png(w * count, h, colours, 1, rgb))
    write(out_dir, name + '.spr', spr([(i * w, 0, w, h, 0, 0) for i in range(count)]))
