#!/usr/bin/env python3
"""tools/gen-pins.py: regenerates src/main/res/values/public.xml and ids.xml from R.java: pins every R.java resource the app holds
(ids: those that Java code names or a layout/menu declares). anim stays unpinned (aapt v1 keeps type 0x01 for attr)."""
import os, re, glob
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = ROOT + '/src/main/res'
rj = open(ROOT + '/src/main/java/com/zenravik/a19m/R.java').read()
fields = {}
for m in re.finditer(r'class (\w+) \{(.*?)private \1\(\)', rj, re.S):
    t = m.group(1)
    for f in re.finditer(r'public static int (\w+) = (\d+);', m.group(2)):
        fields[(t, f.group(1))] = int(f.group(2))
java = ''
for base in ('src/main/java', 'src/test/java', 'stubs'):
    for p in glob.glob(ROOT + '/' + base + '/**/*.java', recursive=True):
        if not p.endswith('/R.java'):
            java += open(p, encoding='utf-8').read()
named = set(re.findall(r'(?<![\w.])R\.(\w+)\.(\w+)', java)) | set(re.findall(r'a19m\.R\.(\w+)\.(\w+)', java))
# library res (unzipped by the build under target/aars) shares the app's namespace: R.java names some of it too
LIBS = sorted(glob.glob(ROOT + '/target/aars/*/res'))
xmls = ''
for p in glob.glob(RES + '/*/*.xml') + [q for l in LIBS for q in glob.glob(l + '/*/*.xml')]:
    if not p.endswith(('/public.xml', '/ids.xml')):
        xmls += open(p, encoding='utf-8').read()
declared_ids = set(re.findall(r'@\+id/(\w+)', xmls)) | set(re.findall(r'type="id" name="(\w+)"', xmls)) | set(re.findall(r'<id name="(\w+)"', xmls))
values = ''
for p in glob.glob(RES + '/values*/*.xml') + [q for l in LIBS for q in glob.glob(l + '/values*/*.xml')]:
    if not p.endswith(('/public.xml', '/ids.xml')):
        values += open(p, encoding='utf-8').read()

def held(t, n):
    if t == 'id':
        return n in declared_ids or ('id', n) in named
    if t in ('layout', 'drawable', 'mipmap', 'menu', 'xml', 'color', 'font', 'raw'):
        if any(glob.glob(d + '/%s*/%s.*' % (t, n)) for d in [RES] + LIBS):
            return True
    if t in ('color', 'dimen', 'string', 'style', 'array', 'bool', 'integer'):
        pat = n.replace('_', '[._]') if t == 'style' else n
        tag = 'style' if t == 'style' else '(?:%s|item)' % t
        return re.search(r'<%s\b[^>]*name="%s"' % (tag, pat), values) is not None
    return False

pins, ids = [], []
for (t, n), v in sorted(fields.items(), key=lambda x: x[1]):
    if t == 'anim' or not held(t, n):
        continue
    name = n
    if t == 'style':
        m = re.search(r'<style\b[^>]*name="(%s)"' % n.replace('_', '[._]'), values)
        name = m.group(1)
    pins.append('    <public type="%s" name="%s" id="0x%08x" />' % (t, name, v))
    if t == 'id':
        ids.append('    <item type="id" name="%s" />' % n)
hdr = '<?xml version="1.0" encoding="utf-8"?>\n'
open(RES + '/values/public.xml', 'w').write(hdr + '<!-- Pins each resource that R.java names to the number R.java gives it. -->\n<resources>\n' + '\n'.join(pins) + '\n</resources>\n')
open(RES + '/values/ids.xml', 'w').write(hdr + '<!-- aapt v1: every pinned id must be declared in values. -->\n<resources>\n' + '\n'.join(ids) + '\n</resources>\n')
missing = sorted('%s.%s' % k for k in named if k in fields and k[0] != 'anim' and not held(*k))
print('pinned %d (%d ids); named through R but not held yet: %s' % (len(pins), len(ids), ' '.join(missing) or 'none'))
