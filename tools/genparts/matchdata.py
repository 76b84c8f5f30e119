"""Match engine data from src/main/data/match/*.txt:
/tree.bin (MatchSimulator.loadNodeTree), /config.bin (MatchSimulator.loadConfig), and for each
locale XX /export_XX.fmx (match commentary, shown on screen 31) and /country_XX.bin
(MatchSimulator.loadTextData, nationality names). Ints are big-endian except where the reader
fixes otherwise (the 16-bit tail of a tree node and the 24-bit palette values are little-endian).
Texts are single-byte (ISO-8859-1): FrameDecoder reads country names byte by byte, and an export
whose byte 3 is 0 is read the same way."""
import os, struct
from genparts._util import write

LOCALES = ('en', 'fr')


def read_lines(path):
    with open(path, encoding='utf-8') as f:
        return [l.rstrip('\n') for l in f if l.strip() and not l.startswith('#')]


def sections(path):
    """config.txt: '[name]' headers, each followed by lines of words; '#' starts a comment."""
    out, name = {}, None
    for line in read_lines(path):
        line = line.split('#')[0].strip()
        if line.startswith('['):
            name = line[1:line.index(']')]
            out[name] = []
        elif line:
            out[name].append(line.split())
    return out


def texts(path):
    return [tuple(l.split('\t', 1)) for l in read_lines(path)]


def config(cfg):
    words = lambda name: [w for line in cfg[name] for w in line]

    def ints(name, n):
        values = [int(w) for w in words(name)]
        assert len(values) == n, 'config.txt [%s] needs %d values' % (name, n)
        return values

    data = struct.pack('>3H', *ints('cupData', 3)) + struct.pack('>46H', *ints('divisionData', 46))
    for name, n in (('tournamentTypes', 3), ('financeLimits', 3), ('continentSlots', 12), ('clubTypes', 10)):
        data += bytes(ints(name, n))
    for colour in words('palette'):
        data += struct.pack('<I', int(colour, 16))
    data += bytes(ints('periodLength', 5)) + bytes(ints('periodStart', 5))
    data += bytes(v for v in ints('zones', 9) for lane in range(6))
    data += bytes(ints('positionCodes', 11))
    formations = [[int(n) for n in line[0].split('-')] for line in cfg['formations']]
    for f in formations:
        # chooseSlot's grouping: 3 lines D-M-F, 4 lines D-M-F-F, 5 lines D-M-M-M-F
        mid = sum(f[1:4]) if len(f) == 5 else f[1]
        data += bytes([0] + [1] * f[0] + [2] * mid + [3] * (10 - f[0] - mid))
    for f in formations:
        data += bytes([len(f)] + f + [0] * (5 - len(f)))
    for token in words('tokens'):
        data += bytes([len(token)]) + token.encode('latin-1')
    masks = dict((line[0], int(line[1])) for line in cfg['masks'])
    for line in cfg['actions']:
        mask = sum(1 << masks[m] for m in line[2:] if m != 'clear')
        data += struct.pack('>I', mask | (0x80000000 if 'clear' in line else 0))
    return data


def tree(path, cfg, ids):
    masks = dict((line[0], int(line[1])) for line in cfg['masks'])
    types = dict((line[1], int(line[0])) for line in cfg['actions'])
    nexts = dict((int(line[0]), sum(1 << masks[m] for m in line[2:] if m != 'clear')) for line in cfg['actions'])
    codes = dict((t[1:], i) for i, t in enumerate(w for line in cfg['tokens'] for w in line))
    nodes, parents = [], []
    for line in read_lines(path):
        words = line.split()
        node = {'kids': [], 'level': (len(line) - len(line.lstrip())) // 2, 'index': len(nodes)}
        if node['level'] == 0:
            node['mask'] = sum(1 << masks[m] for m in words[2:])
        else:
            parents[node['level'] - 1]['kids'].append(node)
            node.update(dict(w.split('=') for w in words[1:] if '=' in w), type=types[words[0]], flags=words)
        nodes.append(node)
        del parents[node['level']:]
        parents.append(node)
    groups = [n for n in nodes if n['level'] == 0]
    for siblings in [groups] + [n['kids'] for n in nodes]:
        for i, n in enumerate(siblings):
            n['sibling'] = siblings[i + 1]['index'] if i + 1 < len(siblings) else 1023
    check(groups, nexts, masks)
    data = struct.pack('>II', len(nodes), 0)
    for n in nodes:
        child = n['kids'][0]['index'] if n['kids'] else 1023
        if n['level'] == 0:
            data += struct.pack('>II', 0x80000000 | n['sibling'] << 10 | child, n['mask'])
            continue
        band, lane = n.get('zone', '4.2').split('.')
        flags = (1 if 'blink' in n['flags'] else 0) | (4 if 'hl' in n['flags'] else 0)
        w1 = (n['type'] | (6 * int(band) + int(lane)) << 6 | int(n.get('dir', 5)) << 13
              | codes.get(n.get('a'), 63) << 18 | codes.get(n.get('b'), 63) << 24)
        w2 = child | n['sibling'] << 10 | ids[n['text']] << 20
        data += struct.pack('>II', w1, w2) + struct.pack('<H', int(n.get('stat', 0)) | int(n.get('min', 0)) << 5 | flags << 10)
    return data


def check(groups, nexts, masks):
    """The rules without which a match hangs or throws."""
    paths = lambda n, p: [q for k in n['kids'] for q in paths(k, p + [k])] if n['kids'] else [p]
    answered = lambda mask: any(g['mask'] & mask for g in groups)
    assert nexts[0] == 1 << masks['kickoff'], 'a goal must lead to exactly the kickoff mask'
    assert all(answered(1 << bit) for bit in masks.values()), 'a mask bit without a group'
    for g in groups:
        assert g['kids'] and all(k['type'] != 0 for k in g['kids']), 'group %d: no child, or a goal first' % g['index']
        for p in paths(g, []):
            assert g['mask'] >> 28 or sum(int(k.get('min', 0)) for k in p) > 0, 'path without minutes at node %d' % p[-1]['index']
            for mask in [nexts[p[-1]['type']]] + ([32, 1024, 2048] if p[-1]['type'] == 6 else []):
                assert answered(mask) and answered(mask & -mask), 'no group for the mask after node %d' % p[-1]['index']
    kicks = [nexts[p[-1]['type']] == nexts[0] for g in groups if g['mask'] & 32 for p in paths(g, [])]
    assert True in kicks and False in kicks, 'the penalty group needs scoring and missing kicks'


def build(data_dir, out_dir):
    src = os.path.join(data_dir, 'match')
    cfg = sections(os.path.join(src, 'config.txt'))
    keys = [k for k, _ in texts(os.path.join(src, 'commentary_en.txt'))]
    ids = dict((k, i + 1) for i, k in enumerate(keys))
    write(out_dir, '/config.bin', config(cfg))
    write(out_dir, '/tree.bin', tree(os.path.join(src, 'tree.txt'), cfg, ids))
    for loc in LOCALES:
        lines = dict(texts(os.path.join(src, 'commentary_%s.txt' % loc)))
        export = bytes(4) + struct.pack('>I', 0)
        for k in keys:
            text = lines[k].encode('latin-1')
            export += struct.pack('>I', len(text)) + text
        write(out_dir, '/export_%s.fmx' % loc, export)
        names = [n.encode('latin-1') for n in read_lines(os.path.join(src, 'countries_%s.txt' % loc))]
        write(out_dir, '/country_%s.bin' % loc, bytes([len(names)]) + b''.join(bytes([len(n)]) + n for n in names))
