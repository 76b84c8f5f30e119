#!/usr/bin/env python3
"""The one resource generator: turns the readable sources under src/main/data into the binary files
the game opens by name (menus, texts, art placeholders, club and player data, match and replay
data). Maven runs it in generate-resources:  python3 tools/gen.py src/main/data target/generated-resources
Each module in tools/genparts has build(data_dir, out_dir) and writes its own files."""
import importlib, os, sys

def main(data_dir, out_dir):
    here = os.path.dirname(os.path.abspath(__file__))
    sys.path.insert(0, here)
    os.makedirs(out_dir, exist_ok=True)
    for name in sorted(os.listdir(os.path.join(here, 'genparts'))):
        if name.endswith('.py') and not name.startswith('_'):
            importlib.import_module('genparts.' + name[:-3]).build(data_dir, out_dir)

if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
