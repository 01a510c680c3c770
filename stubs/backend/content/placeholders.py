#!/usr/bin/env python3
# Backend stand-in: writes the placeholder content that data/bits.json and data/conversations.json
# point at and that is missing: solid-colour PNGs, one-colour GIFs and short silent MP3s. Run it
# from anywhere after adding content paths to the data; existing files are left as they are.
import json, os, struct, zlib, hashlib

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, '..', 'data')
PALETTE = ['4A90D9', '7B61C4', 'E8A33D', '3FA66B', 'D9534F', '2BA3A3', '8C6D46', '5C7CFA', 'C2185B', '1F3A5F']

def colour(path):
    return bytes.fromhex(PALETTE[hashlib.md5(path.encode()).digest()[0] % len(PALETTE)])

def png(path):
    w = h = 64
    raw = b''.join(b'\x00' + colour(path) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def gif(path):
    # 1x1 image, two-colour table, the pixel in colour 0.
    return (b'GIF89a\x01\x00\x01\x00\x80\x00\x00' + colour(path) + b'\xff\xff\xff'
            + b'\x2c\x00\x00\x00\x00\x01\x00\x01\x00\x00\x02\x02\x44\x01\x00\x3b')

def mp3(path):
    # MPEG-2 layer III, 8 kbit/s, 16 kHz, mono: 36-byte frames with empty side info (silence).
    return (b'\xff\xf3\x18\xc0' + bytes(32)) * 10

def paths():
    bits = json.load(open(os.path.join(DATA, 'bits.json'), encoding='utf-8'))
    for bit in bits['bits'].values():
        for q in bit['questions']:
            yield from q['question']['assets']
            for o in q['options']:
                yield from o['assets']
    talks = json.load(open(os.path.join(DATA, 'conversations.json'), encoding='utf-8'))
    for lines in talks['conversations'].values():
        for line in lines:
            yield line['audio']
            yield line['avatar']
    for script in talks['guided'].values():
        for avatar in script['avatars']:
            yield avatar['imageUri'].lstrip('/')
        for statement in script['statements'].values():
            yield statement['audio']
            for option in statement['options']:
                yield option['audio']

MAKERS = {'png': png, 'gif': gif, 'mp3': mp3}
for p in sorted(set(paths())):
    make = MAKERS.get(p.rsplit('.', 1)[-1])
    target = os.path.join(HERE, p)
    if make and not os.path.exists(target):
        os.makedirs(os.path.dirname(target), exist_ok=True)
        open(target, 'wb').write(make(p))
        print(p)
