"""Text tables /text_XX.bin from src/main/data/text_XX.txt (lines 'id<TAB>text'; '#' lines are
comments; ids not listed are empty): u16 BE count, then per id u16 BE byte length + UTF-8.
Also /hdr: u8 locale count, the locale indices (0=_en 1=_fr 2=_it 3=_de 4=_es), u8 default."""
import os, struct
from ._util import write

LOCALES = ['en', 'fr', 'it', 'de', 'es']


def build(data_dir, out_dir):
    shipped = []
    for index, loc in enumerate(LOCALES):
        path = os.path.join(data_dir, 'text_%s.txt' % loc)
        if not os.path.exists(path):
            continue
        texts = {}
        for line in open(path, encoding='utf-8'):
            line = line.rstrip('\r\n')
            if line and not line.startswith('#'):
                key, text = line.split('\t', 1)
                texts[int(key)] = text.encode('utf-8')
        data = struct.pack('>H', max(texts) + 1)
        for i in range(max(texts) + 1):
            data += struct.pack('>H', len(texts.get(i, b''))) + texts.get(i, b'')
        write(out_dir, '/text_%s.bin' % loc, data)
        shipped.append(index)
    write(out_dir, '/hdr', bytes([len(shipped)] + shipped + [0]))
