"""Placeholder art, tables and sounds the game opens by fixed name for its boot and UI:
logos, the menu background, the selected-icon sprite, the match colour bar and arrows, the shirt
sprite, the sine and atan tables and silent sounds. Art is blank (one flat palette colour)."""
import io, math, struct, wave
from ._util import write, blank_png, blank_sprite, spr

def silent_wav():
    """8 kHz, 8-bit mono, 80 samples of silence."""
    buf = io.BytesIO()
    w = wave.open(buf, 'wb')
    w.setnchannels(1)
    w.setsampwidth(1)
    w.setframerate(8000)
    w.writeframes(b'\x80' * 80)
    w.close()
    return buf.getvalue()

def build(data_dir, out_dir):
    for i, rgb in enumerate([(40, 80, 160), (160, 40, 40), (40, 140, 60), (200, 160, 40)]):
        write(out_dir, '/logo%d.png' % i, blank_png(120, 60, 16, 1, rgb))
    # Grey 128 is tinted to exactly the team colour by FrameDecoder.loadTintedSprite.
    blank_sprite(out_dir, '/mbg', 240, 320, 1, 16, (128, 128, 128))
    blank_sprite(out_dir, '/icons_selected', 32, 32, 1, 16, (128, 128, 128))
    # Left cap, middle piece, right cap.
    write(out_dir, '/match_colour_bar.png', blank_png(16, 10, 16, 1, (128, 128, 128)))
    write(out_dir, '/match_colour_bar.spr', spr([(0, 0, 4, 10, 0, 0), (4, 0, 8, 10, 0, 0), (12, 0, 4, 10, 0, 0)]))
    blank_sprite(out_dir, '/match_arrow', 8, 8, 2, 16, (128, 128, 128))
    # Shirt: entries 1..12 are replaced by 4 kit colours x 3 shades (FrameDecoder.loadShirtSprite).
    blank_sprite(out_dir, '/m_shirt', 32, 32, 1, 16, (128, 128, 128))
    # 128 x u16 BE, round(65536 sin(i pi / 256)).
    write(out_dir, '/sintab.bin', b''.join(struct.pack('>H', round(65536 * math.sin(i * math.pi / 256))) for i in range(128)))
    # 8 x (start, delta), one 64-bit step mask, 8 extra bytes: all zero is a valid table.
    write(out_dir, '/atan.bin', bytes(32))
    for name in ('click', 'whistle1', 'whistle2', 'crowd', 'boo', 'sms'):
        write(out_dir, '/%s.wav' % name, silent_wav())
