# Build step (build/assets.sh): aapt keeps resource type 1 for attr, so public.xml gives each of
# the app's types the id one above its value in R.java. This moves every type of the resource apk
# down one (an empty attr type, if aapt wrote one, goes last) and every reference to the app's
# resources with it, so that the ids in the apk are R.java's.
import re, struct, sys, zipfile

def refs(b):  # Res_value {size 8, 0, TYPE_REFERENCE, data 0x7fTTEEEE}
    return re.sub(rb'\x08\x00\x00\x01(..)([\x02-\x7e])\x7f', lambda m: m.group(0)[:6] + bytes([m.group(2)[0] - 1]) + b'\x7f', b, flags=re.S)

def arsc(b):
    b = bytearray(refs(bytes(b)))
    pos = struct.unpack_from('<H', b, 2)[0]
    while pos < len(b):
        ctype, hsize, size = struct.unpack_from('<HHI', b, pos)
        if ctype == 0x0200:  # package
            type_strings = pos + struct.unpack_from('<I', b, pos + 268)[0]
            count = struct.unpack_from('<I', b, type_strings + 8)[0]
            offs = list(struct.unpack_from('<%dI' % count, b, type_strings + 28))
            attr = offs[0]  # type names are looked up by id - 1: "attr" moves to the end
            struct.pack_into('<%dI' % count, b, type_strings + 28, *(offs[1:] + [attr]))
            p = pos + hsize
            while p < pos + size:
                t, h, s = struct.unpack_from('<HHI', b, p)
                if t in (0x0201, 0x0202): b[p + 8] = count if b[p + 8] == 1 else b[p + 8] - 1
                p += s
        pos += size
    return bytes(b)

src = sys.argv[1]
with zipfile.ZipFile(src) as z: items = [(i, z.read(i.filename)) for i in z.infolist()]
with zipfile.ZipFile(src, 'w') as z:
    for i, data in items:
        if i.filename == 'resources.arsc': data = arsc(data)
        elif i.filename.endswith('.xml'): data = refs(data)
        z.writestr(i, data)
