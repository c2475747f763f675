#!/usr/bin/env python3
"""Regenerates res/values/public.xml: pins every resource that res/ defines to the id R.java gives it.
Run from /work/main (or pass the repo path). Warns about resources res/ defines that R.java lacks."""
import os, re, sys, glob
root = sys.argv[1] if len(sys.argv) > 1 else '.'
rj = open(os.path.join(root, 'src/main/java/com/quanetro/stargate/R.java')).read()
ids = {}
for m in re.finditer(r'public static final class (\w+) \{(.*?)\n    \}', rj, re.S):
    for n, v in re.findall(r'int (\w+) = (-?\d+);', m.group(2)):
        ids[(m.group(1), n)] = int(v)
defined = set()
res = os.path.join(root, 'res')
for d in sorted(os.listdir(res)):
    full = os.path.join(res, d)
    t = d.split('-')[0]
    for f in sorted(os.listdir(full)):
        if t == 'values':
            if f == 'public.xml':
                continue
            x = open(os.path.join(full, f)).read()
            x = re.sub(r'<!--.*?-->', '', x, flags=re.S)
            for tag, name in re.findall(r'<(string|plurals|string-array|integer-array|array|color|style|dimen|integer|bool|declare-styleable)\s[^>]*?name="([^"]+)"', x):
                tt = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}.get(tag, tag)
                if tt:
                    defined.add((tt, name.replace('.', '_')))
            for typ, name in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', x) + [(b, a) for a, b in re.findall(r'<item\s+name="([^"]+)"\s+type="(\w+)"', x)]:
                defined.add((typ, name))
        else:
            defined.add((t, f.split('.')[0]))
            if t == 'layout':
                for n in re.findall(r'@\+id/(\w+)', open(os.path.join(full, f)).read()):
                    defined.add(('id', n))
out = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Generated: pins each resource res/ defines to the id R.java gives it. -->', '<resources>']
for t, n in sorted(defined, key=lambda k: ids.get(k, 0)):
    if (t, n) not in ids:
        print('warning: %s/%s is not in R.java' % (t, n), file=sys.stderr)
        continue
    out.append('    <public type="%s" name="%s" id="0x%08x"/>' % (t, n, ids[(t, n)]))
out.append('</resources>')
open(os.path.join(res, 'values/public.xml'), 'w').write('\n'.join(out) + '\n')
