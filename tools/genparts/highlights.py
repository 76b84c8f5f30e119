"""Highlight replays and the match view's data (read by HighlightPlayer.load/update and
MatchRenderer.loadStage 1-3), made from the texts in src/main/data/highlights:
anims.txt -> /player.anim and the three body-frame look-ups; sprites.txt -> the player, legs,
shadow and corner sprites (flat-colour placeholders); pitch.txt -> the pitch lines /ad05.bin..
/ad13.bin, the goal nets (/nets, /net_shadow, /ad21.bin); zones.txt -> /hllook.bin;
formation.txt and clipN.txt -> /hlinfo.bin and /hl<N>.bin; and the pitch images /pitch.png,
/pitch.chr, /grass.png, /sfball.png. Binary layouts: see each writer below."""
import math, os, struct
from ._util import write, blank_png, spr

SENTINEL = b'\xaa\xff\xff\xff'
MAX_COUNTER = 62          # a replay's animation counter is 0..62 (63 means none and shows as 0)
NO_LEGS = 0x7fff          # a look-up value past the table's end: no legs drawn
KEEPER_SET = 2
GAIN = 0.5                # share of the way to the ball the camera moves each frame


def rows(path):
    """The lines of a text source as token lists, without comments and blank lines."""
    out = []
    with open(path) as f:
        for line in f:
            line = line.split('#')[0].split()
            if line:
                out.append(line)
    return out


def jdiv(a, b):
    """Java's int division (rounds toward zero)."""
    q = abs(a) // abs(b)
    return q if (a >= 0) == (b >= 0) else -q


def project(x, y, z=0):
    """MatchRenderer.projectCamera: world units to view pixels."""
    d = 32015 - y
    n5 = x * jdiv(99840 << 8, 24622) >> 8
    n6 = (1024 - jdiv((99840 - n5) << 10, 286208)) * n5 >> 10
    n7 = (jdiv((16007 - d) * ((164736 - ((99840 - n6) * 129 >> 8)) >> 4), 16007) << 4) + 164736
    return (jdiv(((n7 >> 8) + 152) * 150, 100),
            jdiv(((n6 >> 8) + 16) * 150, 100) + (z * -5251 >> 16))


# ---------------------------------------------------------------- animations and look-ups

def load_anims(data):
    """Frame lists per animation and the legs frame of every body frame, per sprite set."""
    anims = {}
    legs = {0: [], 1: [], 2: []}            # set -> legs frame per body frame id
    for r in rows(os.path.join(data, 'anims.txt')):
        aid, name, sset, div = int(r[0]), r[1], int(r[2]), int(r[3])
        dirs = range(8) if r[4] == 'all' else [int(d) for d in r[4].split(',')]
        count, loop, leg = int(r[5]), r[6] == 'yes', r[7]
        assert 0 <= aid < 128 and 0 <= sset <= 2 and 1 <= div <= 127
        length = MAX_COUNTER // (2 * div) + 1   # every counter 0..62 finds a frame
        lists = {}
        for d in dirs:
            ids = []
            for p in range(count):
                ids.append(len(legs[sset]))
                legs[sset].append(d if leg == 'stand' else 8 + 8 * d + p if leg == 'run' else NO_LEGS)
            lists[d] = [ids[i % count] if loop else ids[min(i, count - 1)] for i in range(length)]
        anims[name] = dict(id=aid, set=sset, div=div, lists=lists, loop=loop)
    return anims, legs


def player_anim(anims):
    """/player.anim: 3 bytes, u8 version 2, u8 flags 1 (one-byte frame ids, a frame count per
    direction), u16 LE animation count, 2 + 2*count + 2 bytes MatchRenderer skips; then per
    animation 6 info bytes (direction mask, sprite set, 0, 0, 0, ticks divisor) and per direction
    u8 direction, u16 LE frame count, the frame ids. Ids with no animation stand still (frame 0)."""
    by_id = dict((a['id'], a) for a in anims.values())
    out = bytearray(b'\0\0\0' + bytes([2, 1]) + struct.pack('<H', 128) + bytes(2 + 2 * 128 + 2))
    for aid in range(128):
        a = by_id.get(aid, dict(set=0, div=127, lists={0: [0]}))
        mask = sum(1 << d for d in a['lists'])
        out += bytes([mask, a['set'], 0, 0, 0, a['div']])
        for d in sorted(a['lists']):
            out += bytes([d]) + struct.pack('<H', len(a['lists'][d])) + bytes(a['lists'][d])
    return bytes(out)


# ---------------------------------------------------------------- sprites

def sprites(data, out, counts):
    """Flat-colour placeholders: NAME.png (32 palette entries, entry 0 transparent, every pixel the
    given entry) and NAME.spr whose frames all show the PNG's top-left box of their size."""
    table = {}
    for r in rows(os.path.join(data, 'sprites.txt')):
        if '[' in r[0]:
            name, f = r[0][:-1].split('[')
            table[name]['frames'][int(f)] = tuple(int(v) for v in r[1:5])
        else:
            n = counts[r[1]] if r[1] in counts else int(r[1])
            box = tuple(int(v) for v in r[2:6])
            table[r[0]] = dict(frames=[box] * n, index=int(r[6]), rgb=bytes.fromhex(r[7]))
    for name, s in table.items():
        write_sprite(out, name, s['frames'], s['index'], s['rgb'])


def write_sprite(out, name, boxes, index, rgb):
    w = max(b[0] for b in boxes)
    h = max(b[1] for b in boxes)
    write(out, '/' + name + '.png', blank_png(w, h, 32, index, tuple(rgb)))
    write(out, '/' + name + '.spr', spr([(0, 0) + tuple(b) for b in boxes]))


# ---------------------------------------------------------------- pitch lines and goals

def ints(values):
    return b''.join(struct.pack('>i', v) for v in values)


def pitch(data, out):
    """/ad05.bin../ad13.bin, /ad21.bin (big-endian int32 each, view pixels of the pitch lines):
    ad10 the touch and goal lines (7 points), ad05 the halfway line (7 points), ad06/ad07 the left
    penalty and goal areas, ad08/ad09 the right ones (4 points each); ad11 width, height, ad12
    centre x, y and ad13 start angle, arc angle of ten arcs: 0 centre circle, 1-2 penalty arcs,
    3-6 corner arcs (drawn), 7 centre spot, 8-9 penalty spots (filled). ad21: top-left corners
    of the four net frames: the back of the left goal's net, its near post, the same on the right."""
    p = dict((r[0], [float(v) for v in r[1:]]) for r in rows(os.path.join(data, 'pitch.txt')))
    W, L = p['width'][0], p['length'][0]
    ux, uy, uz = 24622 / W, 32015 / L, p['height'][0]

    def at(X, Y, Z=0.0):
        return project(int(round(X * ux)), int(round(Y * uy)), int(round(Z * uz)))

    def line(*pts):
        return ints([c for X, Y in pts for c in at(X, Y)])

    mid, c = L / 2, W / 2
    write(out, '/ad10.bin', line((0, mid), (0, 0), (W, 0), (W, mid), (W, L), (0, L), (0, mid)))
    write(out, '/ad05.bin', line(*[(W * i / 6, mid) for i in range(7)]))
    for name, (depth, width), right in (('/ad06.bin', p['penaltyarea'], 0), ('/ad07.bin', p['goalarea'], 0),
                                        ('/ad08.bin', p['penaltyarea'], 1), ('/ad09.bin', p['goalarea'], 1)):
        g, e = (L, L - depth) if right else (0, depth)
        write(out, name, line((c - width / 2, g), (c - width / 2, e), (c + width / 2, e), (c + width / 2, g)))

    r, spot, pen, area = p['circle'][0], p['spot'][0], p['penaltyspot'][0], p['penaltyarea'][0]
    arcs = [((c, mid), r, None),
            ((c, pen), r, lambda X, Y: Y >= area), ((c, L - pen), r, lambda X, Y: Y <= L - area)]
    for X, Y in ((0, 0), (0, L), (W, 0), (W, L)):
        arcs.append(((X, Y), p['cornerarc'][0], lambda x, y: 0 <= x <= W and 0 <= y <= L))
    arcs += [((c, mid), spot, None), ((c, pen), spot, None), ((c, L - pen), spot, None)]
    sizes, centres, angles = [], [], []
    for (X, Y), rad, keep in arcs:
        ring = [(X + rad * math.sin(t * math.pi / 180), Y + rad * math.cos(t * math.pi / 180)) for t in range(360)]
        pts = [at(*q) for q in ring]
        x0, x1 = min(q[0] for q in pts), max(q[0] for q in pts)
        y0, y1 = min(q[1] for q in pts), max(q[1] for q in pts)
        w, h = max(x1 - x0, 2), max(y1 - y0, 2)
        sizes += [w, h]
        centres += [x0 + (w >> 1), y0 + (h >> 1)]
        if keep is None:
            angles += [0, 360]
            continue
        # angles as Graphics.drawArc measures them on the box: 0 at 3 o'clock, counter-clockwise
        cx, cy = x0 + w / 2, y0 + h / 2
        phis = [math.degrees(math.atan2(-(q[1] - cy) / (h / 2), (q[0] - cx) / (w / 2)))
                for q, s in zip(pts, ring) if keep(*s)]
        best = None
        for turn in (0, 360):
            ph = [v % 360 if turn else v for v in phis]
            if best is None or max(ph) - min(ph) < best[1] - best[0]:
                best = (min(ph), max(ph))
        angles += [int(round(best[0])), int(round(best[1] - best[0]))]
    write(out, '/ad11.bin', ints(sizes))
    write(out, '/ad12.bin', ints(centres))
    write(out, '/ad13.bin', ints(angles))

    # the goals: the nets' frames are boxes in view pixels, placed by /ad21.bin
    far, near = int(p['posts'][0]), int(p['posts'][1])
    depth, bar = int(round(p['netdepth'][0] * uy)), int(round(p['crossbar'][0] * uz))
    boxes, places = [], []
    for line_y, back_y in ((0, -depth), (32015, 32015 + depth)):
        f, n = project(far, line_y), project(near, line_y)
        bf, bn = project(far, back_y), project(near, back_y)
        top = min(project(far, line_y, bar)[1], project(far, back_y, bar)[1])
        x0, x1 = min(bf[0], bn[0]), max(bf[0], bn[0])     # the back of the net
        boxes.append((x1 - x0, max(n[1], bn[1]) - top, 0, 0))
        places += [x0, top]
        post_top = project(near, line_y, bar)[1]
        boxes.append((2, n[1] - post_top, 0, 0))
        places += [n[0] - 1, post_top]
    write(out, '/ad21.bin', ints(places))
    write_sprite(out, 'nets', boxes, 1, bytes.fromhex('e6e6e6'))
    w, h = int(p['netshadow'][0]), int(p['netshadow'][1])
    write_sprite(out, 'net_shadow', [(w, h, 0, 0)] * 2, 1, bytes.fromhex('1e501e'))
    return ux, uy, uz


# ---------------------------------------------------------------- highlight look-up and clips

def zones(data):
    """/hllook.bin: 54 x (A, B, C): A = 16 for the wide group else 0, B = zone class, C = half."""
    grid, half = {}, None
    for r in rows(os.path.join(data, 'zones.txt')):
        if r[0] == 'half':
            half = [int(v) for v in r[1:]]
        else:
            grid[int(r[0])] = r[1:]
    out = bytearray()
    for band in range(9):
        for lane in range(6):
            cell = grid[band][lane]
            out += bytes([16 if cell.endswith('w') else 0, int(cell.rstrip('w')), half[lane]])
    return bytes(out)


def keyframes(text, player):
    """'F X Y Z [arc H]; ...' (ball) or 'F ACTION X Y [Z]; ...' (player) -> list of dicts."""
    keys = []
    for part in text.split(';'):
        t = part.split()
        k = dict(f=int(t[0]))
        if player:
            k['act'], t = t[1], t[2:]
        else:
            t = t[1:]
        k['pos'] = (float(t[0]), float(t[1]), float(t[2]) if len(t) > 2 and t[2] != 'arc' else 0.0)
        k['arc'] = float(t[t.index('arc') + 1]) if 'arc' in t else 0.0
        keys.append(k)
    return keys


def at_frame(keys, f):
    """Position at frame f, the keyframe that started the current stretch and its index."""
    if f <= keys[0]['f']:
        return keys[0]['pos'], 0
    for i in range(len(keys) - 1):
        a, b = keys[i], keys[i + 1]
        if f < b['f']:
            u = (f - a['f']) / (b['f'] - a['f'])
            pos = [a['pos'][j] + (b['pos'][j] - a['pos'][j]) * u for j in range(3)]
            pos[2] += 4 * b['arc'] * u * (1 - u)
            return tuple(pos), i
    return keys[-1]['pos'], len(keys) - 1


def facing(dx, dy):
    """Direction 0..7: 0 toward the right goal (+Y), 2 toward the near touchline (+X)."""
    return int(round(math.atan2(dx, dy) / (math.pi / 4))) % 8


def pack(x, y, z):
    """12-bit x, 12-bit y (units of 16) and 8-bit z (units of 8), as HighlightPlayer unpacks them."""
    assert 0 <= x < 65536 and 0 <= y < 65536 and 0 <= z < 2048, (x, y, z)
    return struct.pack('>I', (x >> 4) << 20 | (y >> 4) << 8 | z >> 3)


def clip(path, formations, anims, units):
    """One clip: the 4-byte /hlinfo.bin record and the /hl<N>.bin stream. The stream is one byte
    HighlightPlayer skips, then per frame: AA FF FF FF, s16 camera x, s16 camera y (world units),
    u32 packed ball, one byte (0), and 22 player records: u8 0xE0 | slot << 1 | side, u32 packed
    position, u16 animation << 9 | counter << 3 | direction; then four zero bytes, since
    HighlightPlayer reads a value only with bytes after it."""
    head, lines = {}, {}
    for r in rows(path):
        if r[0] == 'ball' or r[0][0] in 'AD' and r[0][1:].isdigit():
            lines[r[0]] = keyframes(' '.join(r[1:]), r[0] != 'ball')
        else:
            head[r[0]] = r[1]
    n = int(head['frames'])
    ball = [at_frame(lines['ball'], f)[0] for f in range(n)]
    # the camera eases toward the ball (on the ground: a clip may be shown mirrored, which would
    # turn an allowance for the ball's height the wrong way)
    cam = [ball[0][:2]]
    for f in range(1, n):
        cam.append(tuple(cam[-1][j] + GAIN * (ball[f][j] - cam[-1][j]) for j in range(2)))
    drift = float(head['drift'])
    ux, uy, uz = units

    def world(X, Y, Z=0.0):
        return int(round(X * ux)), int(round(Y * uy)), int(round(Z * uz))

    tracks = {}
    for side in 'AD':
        for slot in range(11):
            who = side + str(slot)
            keeper = slot == 0
            keys = lines.get(who)
            if keys is None:
                bx, by = formations[head['formation']][who]
                pos = [(min(max(bx + drift * (cam[f][0] - cam[0][0]), 0.5), 67.5),
                        min(max(by + drift * (cam[f][1] - cam[0][1]), 0.5), 104.5), 0.0) for f in range(n)]
                acts = []
                for f in range(n):
                    step = math.hypot(pos[f][0] - pos[f - 1][0], pos[f][1] - pos[f - 1][1]) if f else 0
                    acts.append(('krun' if keeper else 'run') if step > 0.08 else ('kstand' if keeper else 'stand'))
                starts = [0] * n
            else:
                pos, acts, starts = [], [], []
                for f in range(n):
                    p, i = at_frame(keys, f)
                    while i > 0 and keys[i - 1]['act'] == keys[i]['act']:
                        i -= 1
                    pos.append(p)
                    acts.append(keys[i]['act'])
                    starts.append(keys[i]['f'])
            recs = []
            for f in range(n):
                a = anims[acts[f]]
                assert (a['set'] == KEEPER_SET) == keeper, (path, who, acts[f])
                # runs cycle their 8 frames, other animations play once from their first keyframe
                counter = 2 * f % 16 if a['loop'] else min(2 * (f - starts[f]), MAX_COUNTER)
                g0, g1 = pos[max(f - 1, 0)], pos[min(f + 1, n - 1)]
                look = ball[min(f + 4, n - 1)] if acts[f] in ('kick', 'head') else ball[f]
                if acts[f] in ('run', 'dribble', 'krun', 'dive') and math.hypot(g1[0] - g0[0], g1[1] - g0[1]) > 0.02:
                    d = facing(g1[0] - g0[0], g1[1] - g0[1])
                else:
                    d = facing(look[0] - pos[f][0], look[1] - pos[f][1])
                code = 0xe0 | slot << 1 | (side == 'D')
                recs.append(bytes([code]) + pack(*world(*pos[f])) + struct.pack('>H', a['id'] << 9 | counter << 3 | d))
            tracks[who] = recs
    stream = bytearray(b'\0')
    for f in range(n):
        # not past the goal, nor so near a touchline that the view below the camera leaves the
        # 42 tile rows MatchRenderer draws (shown mirrored, either touchline is the near one)
        cx, cy, _ = world(min(max(cam[f][0], 5.5), 62.5), min(cam[f][1], 104))
        stream += SENTINEL + struct.pack('>hh', cx, cy) + pack(*world(*ball[f])) + b'\0'
        for who in sorted(tracks, key=lambda w: (w[0], int(w[1:]))):
            stream += tracks[who][f]
    stream += bytes(4)
    info = bytes([int(head['type']), int(head['mirror']) | int(head['twoplayers']) << 1,
                  int(head['zone']) | (16 if head['wide'] == '1' else 0), int(head['kind'])])
    return info, bytes(stream)


def build(data_dir, out_dir):
    data = os.path.join(data_dir, 'highlights')
    anims, legs = load_anims(data)
    write(out_dir, '/player.anim', player_anim(anims))
    # look-ups: u16 big-endian per body frame of the set, its legs frame (0x7fff: none)
    for s, name in ((0, 'player_base'), (1, 'outfield'), (2, 'goalkeeper')):
        write(out_dir, '/%s_lookup' % name, b''.join(struct.pack('>H', v) for v in legs[s]))
    counts = dict(('set%d' % s, len(legs[s])) for s in range(3))
    counts['legs'] = max(v for s in range(3) for v in legs[s] if v != NO_LEGS) + 1
    sprites(data, out_dir, counts)
    units = pitch(data, out_dir)
    write(out_dir, '/hllook.bin', zones(data))
    formations = {}
    for r in rows(os.path.join(data, 'formation.txt')):
        formations.setdefault(r[0], {})[r[1]] = (float(r[2]), float(r[3]))
    names = sorted((f for f in os.listdir(data) if f.startswith('clip')), key=lambda f: int(f[4:-4]))
    info = b''
    for i, name in enumerate(names):
        rec, stream = clip(os.path.join(data, name), formations, anims, units)
        info += rec
        write(out_dir, '/hl%d.bin' % i, stream)
    write(out_dir, '/hlinfo.bin', info)
    # the pitch: a 16x16 tile sheet of one clear tile (MatchRenderer rewrites its first 16 palette
    # entries), a 150x14 map of that tile (u16 big-endian), the grass and the ball
    write(out_dir, '/pitch.png', blank_png(16, 16, 16, 0, (255, 255, 255)))
    write(out_dir, '/pitch.chr', bytes(2 * 150 * 14))
    write(out_dir, '/grass.png', blank_png(64, 64, 16, 1, (58, 138, 48)))
    write(out_dir, '/sfball.png', blank_png(6, 6, 16, 1, (250, 250, 250)))
