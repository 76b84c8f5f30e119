"""Menu data files /menuNN.bin, compiled from src/main/data/menuNN.txt, plus the blank sprites
those descriptions name. The bytes are laid out as FrameDecoder reads them (header, mode table and
mode entries with their screen trees, template table and templates, element chunk, font table,
sprite list).

Description format: one statement per line, '#' starts a comment, indentation nests.
  menu N                          output /menuNN.bin
  default M                       mode opened when the caller gives none (header byte 16)
  slots N                         length of the sprite list (default: highest slot + 1)
  sprite SLOT NAME [PALFILE]      sprite list entry (other slots stay empty)
  blank NAME W H [COUNT] [rgb=RRGGBB]   write NAME.png/.spr: COUNT blank frames of W x H
  font N sprite=S height=H [extra=E]    font record N (6 bytes)
  element NAME TYPE field=value...      TYPE: frame sprite rect gauge text wrap number widget
  define NAME PARAM...  /  end    text macro; 'use NAME ARG...' pastes it, $PARAM replaced
  template NAME                   set/bind lines (applied when the item is highlighted), one node
  mode N[,N...] [NAME]            one mode entry, shared by the listed modes; body:
      softkeys left=ID right=ID font=F pal=P inset=X,Y bar=ELEMENT
      cursor on|off               highlight one item at a time (default on)
      value SLOT N | value SLOT lang=L [count=C] [wrap]    value list record
      list FIRST END              scrolling list region (default 0 and the item count)
      hscroll|vscroll MAX PARAM V...       counter group 0 / 1
      on KEY ACTION ...           entry added to every item of the mode
      one root node
Nodes (children indented below a group; set/bind/on lines indented below an item or inst):
  group X Y W H [elem=E] [alt=E] [scroll] [shift]
  leaf X Y W H ELEMENT|- [left|right|centre] [hook=N]
  item X Y W H TEMPLATE [cmd=N] [up=N] [down=N] [left=N] [right=N]   selectable instance
  inst X Y W H TEMPLATE                                              plain instance
  set ELEMENT.FIELD=VALUE   bind ELEMENT.FIELD=SLOT (the field gets slotValues[SLOT])
  on KEY ACTION ARG [alt=SLOT:VALUE]   KEY: left right up down fire rightsoft leftsoft raw
      ACTION: goto M, save-goto M, return, save-return, inc SLOT, dec SLOT, exit CODE,
              lang SLOT=VALUE, run STEP.  alt: the argument becomes VALUE when slotValues[SLOT]==0
Items get up/down cursor steps to their neighbours (wrapping) unless given."""
import os, re, struct
from ._util import write, blank_sprite

TEXT = {'vis': (1, 1, 1), 'w': (2, 1, 0), 'h': (3, 1, 0), 'id': (4, 2, 0), 'var': (6, 1, 0),
        'font': (7, 1, 0), 'pal': (8, 1, 0)}
TYPES = {  # type byte, record size, fields: (byte offset, size, default)
    'frame': (1, 5, {'vis': (1, 1, 1), 'spr': (2, 1, 0), 'frame': (3, 1, 0), 'pal': (4, 1, 0)}),
    'sprite': (3, 4, {'vis': (1, 1, 1), 'spr': (2, 1, 0), 'pal': (3, 1, 0)}),
    'rect': (5, 15, {'vis': (1, 1, 1), 'w': (2, 1, 0), 'h': (3, 1, 0), 'fill': (4, 3, 0),
                     'line': (7, 3, 0), 'shadow': (10, 3, 0), 'shadowon': (13, 1, 0),
                     'alpha': (14, 1, 255)}),
    'gauge': (6, 10, {'vis': (1, 1, 1), 'spr': (2, 1, 0), 'count': (3, 1, 1), 'max': (4, 1, 100),
                      'value': (5, 4, 0), 'pal': (9, 1, 0)}),
    'text': (7, 9, TEXT),
    'wrap': (8, 13, TEXT),
    'number': (12, 10, {'vis': (1, 1, 1), 'digits': (2, 1, 1), 'pad': (3, 1, 0), 'font': (4, 1, 0),
                        'pal': (5, 1, 0), 'value': (6, 4, 0)}),
    'widget': (16, 21, {'vis': (1, 1, 1), 'w': (2, 1, 0), 'h': (3, 1, 0), 'kind': (4, 1, 0),
                        'sub': (5, 4, 0), 'base': (9, 4, 0), 'font': (13, 4, 0), 'state': (17, 4, 0)}),
}
COLOURS = ('fill', 'line', 'shadow', 'rgb')
KEYS = {'left': 0, 'right': 1, 'up': 2, 'down': 3, 'fire': 4, 'rightsoft': 5, 'leftsoft': 6, 'raw': 7}
ACTIONS = {'save-goto': 0, 'goto': 1, 'save-return': 2, 'return': 3, 'inc': 4, 'dec': 5,
           'exit': 6, 'lang': 7, 'run': 10}
ALIGN = {'left': 0, 'right': 1, 'centre': 2}


def num(text, key=''):
    return int(text, 16) if key in COLOURS else int(text, 0)


def kv(tokens):
    return dict(t.split('=', 1) for t in tokens if '=' in t), [t for t in tokens if '=' not in t]


def read(path):
    """Lines as (indent, tokens), macros expanded."""
    lines = []
    for raw in open(path, encoding='utf-8'):
        line = raw.split('#', 1)[0].rstrip().expandtabs()
        if line.strip():
            lines.append((len(line) - len(line.lstrip()), line.split()))
    macros, body, i = {}, [], 0
    while i < len(lines):
        if lines[i][1][0] == 'define':
            j = lines.index((lines[i][0], ['end']), i)
            block = lines[i + 1:j]
            base = min(b[0] for b in block)
            macros[lines[i][1][1]] = (lines[i][1][2:], [(b[0] - base, b[1]) for b in block])
            i = j + 1
        else:
            body.append(lines[i])
            i += 1

    def paste(lines):
        out = []
        for ind, tok in lines:
            if tok[0] != 'use':
                out.append((ind, tok))
                continue
            params, block = macros[tok[1]]
            args = dict(zip(params, tok[2:]))
            sub = lambda t: re.sub(r'\$(\w+)', lambda m: args[m.group(1)], t)
            out += paste([(ind + bi, [sub(t) for t in bt]) for bi, bt in block])
        return out
    return paste(body)


def nest(lines):
    """Indented lines -> list of (tokens, children)."""
    root = []
    stack = [(-1, root)]
    for ind, tok in lines:
        while stack[-1][0] >= ind:
            stack.pop()
        node = (tok, [])
        stack[-1][1].append(node)
        stack.append((ind, node[1]))
    return root


class Menu:
    def __init__(self, stmts, out_dir):
        self.number, self.default, self.nslots = None, 0, 0
        self.sprites, self.fonts, self.modes, self.mode_of = {}, {}, [], {}
        self.elements, self.templates = {}, {}
        self.records, self.template_bytes = [], []
        for tok, kids in stmts:
            op, args = tok[0], tok[1:]
            if op == 'menu':
                self.number = int(args[0])
            elif op == 'default':
                self.default = int(args[0])
            elif op == 'slots':
                self.nslots = int(args[0])
            elif op == 'sprite':
                self.sprites[int(args[0])] = (args[1], args[2] if len(args) > 2 else '')
            elif op == 'blank':
                opts, pos = kv(args)
                rgb = num(opts.get('rgb', '808080'), 'rgb')
                blank_sprite(out_dir, pos[0], int(pos[1]), int(pos[2]),
                             int(pos[3]) if len(pos) > 3 else 1, 16, (rgb >> 16, rgb >> 8 & 255, rgb & 255))
            elif op == 'font':
                opts, pos = kv(args)
                self.fonts[int(pos[0])] = bytes([int(opts['sprite']), int(opts['height']), 0, 0,
                                                 int(opts.get('extra', 0)) & 255, 0])
            elif op == 'element':
                self.element(args)
            elif op == 'template':
                self.templates[args[0]] = len(self.template_bytes)
                self.template_bytes.append(b'\0' + self.patches([k for k in kids if k[0][0] in ('set', 'bind')])
                                           + self.node([k for k in kids if k[0][0] not in ('set', 'bind')][0], True))
            elif op == 'mode':
                for m in args[0].split(','):
                    self.mode_of[int(m)] = len(self.modes)
                self.modes.append(self.mode(kids))
            else:
                raise ValueError('unknown statement %r' % tok)

    def element(self, args):
        name, kind = args[0], args[1]
        code, size, fields = TYPES[kind]
        rec = bytearray(size)
        rec[0] = code
        opts, _ = kv(args[2:])
        if kind == 'rect' and 'shadow' in opts:
            opts.setdefault('shadowon', '0x80')
        for f, (off, n, default) in fields.items():
            rec[off:off + n] = (num(opts.pop(f), f) if f in opts else default).to_bytes(n, 'big', signed=False)
        if opts:
            raise ValueError('unknown fields %s of element %s' % (opts, name))
        self.elements[name] = len(self.records)
        self.records.append((kind, bytes(rec)))

    def elem(self, name):
        return 255 if name == '-' else self.elements[name]

    def patches(self, lines):
        out = bytearray([len(lines)])
        for tok, _ in lines:
            target, value = tok[1].split('=')
            ename, field = target.split('.')
            off, n, _ = TYPES[self.records[self.elements[ename]][0]][2][field]
            if tok[0] == 'bind':
                out += bytes([self.elements[ename], off - 1, 0x80 | n, int(value)])
            else:
                out += bytes([self.elements[ename], off - 1, n]) + num(value, field).to_bytes(n, 'big')
        return bytes(out)

    def mode(self, body):
        soft, cursor, values, listrange, groups, common, root = {}, 1, b'', None, [b'\0', b'\0'], [], None
        for tok, kids in body:
            op, args = tok[0], tok[1:]
            if op == 'softkeys':
                soft = kv(args)[0]
            elif op == 'cursor':
                cursor = 1 if args[0] == 'on' else 0
            elif op == 'value':
                opts, pos = kv(args)
                flags = int(opts.get('count', 0)) | (0x80 if 'wrap' in pos else 0)
                value = int(opts['lang']) if 'lang' in opts else int(pos[1])
                flags |= 0x40 if 'lang' in opts else 0
                values += struct.pack('<BBi', int(pos[0]), flags, value)
            elif op == 'list':
                listrange = (int(args[0]), int(args[1]))
            elif op in ('hscroll', 'vscroll'):
                table = [int(v) for v in args[2:]]
                groups[op == 'vscroll'] = struct.pack('<BBH%dH' % len(table), 3 + 2 * len(table),
                                                      int(args[0]), int(args[1]), *table)
            elif op == 'on':
                common.append(self.entry(tok))
            else:
                root = (tok, kids)
        self.items = count_items(root)
        self.next_item, self.cursor, self.common = 0, cursor, common
        tree = self.node(root)
        first, end = listrange or (0, self.items)
        insx, insy = (int(v) for v in soft.get('inset', '0,0').split(','))
        return (bytes([int(soft.get('font', 1)), int(soft.get('pal', 0))])
                + struct.pack('>HH', num(soft.get('left', '4')), num(soft.get('right', '4')))
                + bytes([self.elem(soft.get('bar', '-')), insy << 4 | insx, cursor, len(values)])
                + values + bytes([first, end]) + groups[0] + groups[1] + tree)

    def entry(self, tok):
        opts, pos = kv(tok[3:])
        action, extra = ACTIONS[tok[2]], b''
        if tok[2] == 'lang':
            extra, value = bytes([int(tok[3].split('=')[0])]), int(tok[3].split('=')[1])
        else:
            value = int(pos[0]) if pos else 0
        out = bytes([action | KEYS[tok[1]] << 4 | (0x80 if 'alt' in opts else 0), value])
        if 'alt' in opts:
            out += bytes(int(v) for v in opts['alt'].split(':'))
        return out + extra

    def node(self, n, in_template=False):
        tok, kids = n
        opts, pos = kv(tok[1:])
        box = struct.pack('<4H', *(int(v) for v in pos[:4]))
        if tok[0] == 'group':
            flags = ((0x80 if 'elem' in opts else 0) | (0x40 if 'alt' in opts else 0)
                     | (0x20 if 'scroll' in pos else 0) | (0x10 if 'shift' in pos else 0))
            out = bytes([flags]) + box + bytes([len(kids)])
            out += bytes([self.elem(opts[k]) for k in ('elem', 'alt') if k in opts])
            out += b'\0' if 'scroll' in pos else b''
            return out + b''.join(self.node(k, in_template) for k in kids)
        if tok[0] == 'leaf':
            align = ALIGN[pos[5]] if len(pos) > 5 else 0
            return bytes([2]) + box + bytes([self.elem(pos[4]), int(opts.get('hook', 0)) << 2 | align])
        marked = tok[0] == 'item'
        out = bytes([3 | (0x80 if marked else 0)]) + box + bytes([self.templates[pos[4]]])
        out += self.patches([k for k in kids if k[0][0] in ('set', 'bind')])
        if marked and in_template:
            raise ValueError('items belong in a mode tree, not in template %s' % pos[4])
        if marked:
            i, n = self.next_item, self.items
            self.next_item += 1
            wrap = n - 1 if self.cursor else 0
            up = int(opts.get('up', -1 if i > 0 else wrap))
            down = int(opts.get('down', 1 if i < n - 1 else -wrap))
            steps = [up, down, int(opts.get('left', 0)), int(opts.get('right', 0))]
            header = int(opts.get('cmd', 255)) << 24
            for k, s in enumerate(steps):
                header |= (s & 63) << 6 * k
            entries = b''.join(self.entry(k[0]) for k in kids if k[0][0] == 'on') + b''.join(self.common)
            out += struct.pack('<IB', header, len(entries)) + entries
        return out

    def build(self):
        count = max(self.mode_of) + 1
        missing = [m for m in range(count) if m not in self.mode_of]
        if missing:
            raise ValueError('menu %d lacks modes %s' % (self.number, missing))
        table_at = 17
        entry_at = table_at + 1 + 2 * count
        offsets, body = [], b''
        for m in self.modes:
            offsets.append(entry_at + len(body))
            body += m
        templ_at = entry_at + len(body)
        tdata, toffs = b'', []
        for t in self.template_bytes:
            toffs.append(templ_at + 2 * len(self.template_bytes) + len(tdata))
            tdata += t
        chunk_at = templ_at + 2 * len(self.template_bytes) + len(tdata)
        recs, roffs = b'', []
        for _, r in self.records:
            roffs.append(2 * len(self.records) + len(recs))
            recs += r
        chunk = struct.pack('<%dH' % len(roffs), *roffs) + recs
        fonts_at = chunk_at + len(chunk)
        fonts = b''.join(self.fonts[i] for i in range(max(self.fonts) + 1))
        sprites_at = fonts_at + len(fonts)
        nslots = max(self.nslots, max(self.sprites) + 1)
        sprites = bytes([nslots]) + b''.join(
            ('%s\0%s\0\0' % self.sprites.get(i, ('', ''))).encode('latin-1') for i in range(nslots))
        head = struct.pack('<HHHHHHHHB', 0, table_at, templ_at, chunk_at, fonts_at, 0, sprites_at, 0,
                           self.default)
        table = bytes([count]) + struct.pack('<%dH' % count, *(offsets[self.mode_of[m]] for m in range(count)))
        data = (head + table + body + struct.pack('<%dH' % len(toffs), *toffs) + tdata + chunk
                + fonts + sprites)
        if sprites_at >= 0x10000:
            raise ValueError('menu %d is too large for 16-bit offsets' % self.number)
        return data


def count_items(n):
    tok, kids = n
    return (tok[0] == 'item') + sum(count_items(k) for k in kids if k[0][0] in ('group', 'leaf', 'item', 'inst'))


def build(data_dir, out_dir):
    for name in sorted(os.listdir(data_dir)):
        if re.match(r'menu\d\d\.txt$', name):
            menu = Menu(nest(read(os.path.join(data_dir, name))), out_dir)
            write(out_dir, '/menu%02d.bin' % menu.number, menu.build())
