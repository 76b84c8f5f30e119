"""Leagues, clubs and players from src/main/data/teams.txt and players.txt (our own invention):
/leagueandteamdata.bin (GameState.loadArchive), /pd<N>.bin (MatchSimulator.loadTables/decodeRecord)
and a blank badge /mlbNN.png + .spr per club.

/leagueandteamdata.bin: u8 league count, u8 selectable leagues, u8 default league, u8 default club,
u8 challenge count C, C x 6 bytes (first league, first club, second league, second club, side of the
player, match type), then per league a u16 BE length and its block: 0..15 name, 16 club count,
17 zero, then 88 bytes per club: 0..15 name, 16..23 short name, 24..28 home kit, 29..33 away kit,
34 stadium (thousands), 35 squad size, 36 formation, 37 zero, 38 badge, 39 strength, 40..79 twenty
player ids (u16 BE), 80..87 four designated players (captain, penalties, set pieces, defence).

/pd<N>.bin: u16 BE player count and records per file (every file has the header); each record is
u8 name length | 0x20 (a dot after the initial), the name in lower case ("initialsurname"), four
skill bytes of two nibbles, position (0 GK, 1 DEF, 2 MID, 3 FWD), country, age, value / 250000."""
import os, random, struct
from genparts._util import write, blank_sprite

PER_FILE = 128
SQUAD = 20


def lines(path):
    with open(path, encoding='utf-8') as f:
        return [l.split('#')[0].strip() for l in f if l.split('#')[0].strip()]


def formations(data_dir):
    """Formation names in the order of match/config.txt [formations] (a club's byte 36 indexes it)."""
    path = os.path.join(data_dir, 'match', 'config.txt')
    if not os.path.exists(path):
        return ['4-4-2']
    names, inside = [], False
    for line in lines(path):
        if line.startswith('['):
            inside = line == '[formations]'
        elif inside:
            names.append(line.split()[0])
    return names


def text(s, n):
    b = s.encode('latin-1')
    assert len(b) <= n, s
    return b + bytes(n - len(b))


def build(data_dir, out_dir):
    rnd = random.Random(2008)
    shapes = formations(data_dir)
    surnames = ' '.join(lines(os.path.join(data_dir, 'players.txt'))).split()
    leagues, settings, challenges, part = [], {}, [], None
    for line in lines(os.path.join(data_dir, 'teams.txt')):
        if line in ('settings', 'challenges'):
            part = line
        elif line.startswith('league '):
            part = 'clubs'
            leagues.append((line[7:], []))
        elif part == 'settings':
            key, value = line.split(None, 1)
            settings[key] = value
        elif part == 'challenges':
            challenges.append([w.strip() for w in line.split('|')])
        else:
            leagues[-1][1].append([w.strip() for w in line.split('|')])

    where = {}
    for b, (_, clubs) in enumerate(leagues):
        for r, club in enumerate(clubs):
            where[club[0]] = (b, r)

    players, blocks, badge = [], [], 0
    for b, (name, clubs) in enumerate(leagues):
        block = text(name, 16) + bytes([len(clubs), 0])
        for club in clubs:
            cname, short, home, away, stadium, shape, strength = club
            strength = int(strength)
            parts = [int(n) for n in shape.split('-')]
            # the lines as MatchSimulator.chooseSlot groups them: D-M-F, D-M-F-F, D-M-M-M-F
            d, m = parts[0], (sum(parts[1:4]) if len(parts) == 5 else parts[1])
            f = 10 - d - m
            positions = [0] + [1] * d + [2] * m + [3] * f + [0, 1, 1, 1, 2, 2, 2, 3, 3]
            ids = []
            for pos in positions:
                ids.append(len(players))
                skills = [max(0, min(15, 2 + 2 * strength + rnd.randint(-2, 2))) for _ in range(8)]
                players.append((rnd.choice('abcdefghijklmnoprstw') + rnd.choice(surnames).lower(), skills, pos,
                                0 if rnd.random() < 0.7 else rnd.randint(1, 12), rnd.randint(18, 34),
                                max(1, 4 * strength + rnd.randint(-3, 3))))
            kit = [int(n) for n in home.split()] + [int(n) for n in away.split()]
            designated = [ids[d + 1], ids[10], ids[d + 2], ids[1]]
            record = (text(cname, 16) + text(short, 8) + bytes(kit) + bytes([int(stadium), SQUAD,
                      shapes.index(shape) if shape in shapes else 0, 0, badge, strength])
                      + struct.pack('>20H', *ids) + struct.pack('>4H', *designated))
            assert len(record) == 88
            block += record
            rgb = [((kit[0] >> s) & 3) * 85 for s in (4, 2, 0)]
            blank_sprite(out_dir, '/mlb%02d' % badge, 24, 24, rgb=tuple(rgb))
            badge += 1
        blocks.append(block)

    head = bytes([len(leagues), int(settings['selectable'])]) + bytes(where[settings['default']])
    head += bytes([len(challenges)])
    for first, second, side, kind in challenges:
        head += bytes(where[first] + where[second] + (int(side), int(kind)))
    write(out_dir, '/leagueandteamdata.bin', head + b''.join(struct.pack('>H', len(b)) + b for b in blocks))

    for n in range(0, len(players), PER_FILE):
        data = struct.pack('>HH', len(players), PER_FILE)
        for name, skills, pos, country, age, value in players[n:n + PER_FILE]:
            data += bytes([len(name) | 0x20]) + name.encode('latin-1')
            data += bytes(skills[2 * i] | skills[2 * i + 1] << 4 for i in range(4))
            data += bytes([pos, country, age, value])
        write(out_dir, '/pd%d.bin' % (n // PER_FILE), data)
