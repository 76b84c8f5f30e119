"""/moregames: the "More games" menu list, src/main/data/moregames.txt as UTF-8 text without its
comment lines (format in that file)."""
import os
from genparts._util import write

def build(data_dir, out_dir):
    with open(os.path.join(data_dir, 'moregames.txt'), encoding='utf-8') as f:
        lines = [l for l in f.read().splitlines() if not l.startswith('#')]
    write(out_dir, '/moregames', ('\n'.join(lines) + '\n').encode('utf-8'))
