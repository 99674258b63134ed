#!/usr/bin/env python3
"""Writes the stage files and the 3D, HUD and audio placeholders.

main(out_dir) writes /objects, /l0../l16, /pers.m3g, /box.msh with its texture, the sprite textures,
/g2d, the HUD pictures, /0.mid and /1.amr../5.amr. Every picture is a blank placeholder.

Every sub-level uses one layout, in local coordinates with +z ahead (file z; the game negates it):
spawn point 1 at the origin, spawn point 2 ahead to the right, a waypoint between them, the look-at
point straight ahead, a stash, a trader and a speaker in front of spawn point 1, and one enemy bound
to spawn point 2. A sub-level may mirror (x -> -x), turn and shift that layout.
Spawn point 1 is the door of a sub-level: its destination is the next sub-level (the last one leads
back to spawn point 2 of the one before), so the player reaches the door again after the enemy at
spawn point 2 is dead.
"""
import math
import os
import struct

from gen_resources import OUT, png

EYE = 1.6
LOOK = (0, 20)
SPAWN2 = (3, 10)
WAYPOINT = (1, 5)
BACKDROP = (0, 22, 500)                         # x, z, scale x100 of a box.msh wall behind the look-at point
OBJECTS = ((-5, 9, 'stash'), (6, 6, 'trader'), (-2, 6, 'speaker'))
OBJECT_Y = 0.5                                  # the aim box y..y+1.5 then holds eye height (pitch 0)
ENEMY = ((1, 16), (2, 16), (0, 16), 180)        # base, kinds 0/1 point, kinds 3/4 point, yaw

TWO_SUB_LEVELS = (2, 3, 10, 15)
CHASE_STAGE, CHASE_SUB_LEVELS = 16, 7
# The chase (LevelScene.updateCameraMode) puts the camera at (61.5, 3, 134) at run time, i.e. file
# z -134; the last chase sub-level is moved there, its ground raised to 3 - EYE, turned to face yaw -150.
CHASE_PLACE = (61.5, 3 - EYE, -134, -150)
# Speaker flags (label segments 337..353, 387); 19 and 20 are left out, they are the chase nodes.
SPEAKERS = (6, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 21, 4)
KINDS = ((1, 1, 1, 1), (1, 0, 1, 0), (0, 1, 0, 1), (1, 1, 0, 0), (0, 0, 1, 1))
AMBIENT = (0xFFFFFF, 0xFFE0C0, 0xC0D0FF, 0xE0FFE0)
BACKGROUND = (0x202020, 0x303848, 0x283020, 0x402828)


def s8(v):
    return struct.pack('>b', v)


def u8(v):
    return struct.pack('>B', v)


def i32(v):
    return struct.pack('>i', v)


def c100(*values):
    """Values as s32 hundredths."""
    return b''.join(i32(int(round(v * 100))) for v in values)


def text(s):
    return s8(len(s)) + s.encode('ascii')


def tokens(stage, sub):
    """Stash contents (first half) and trader stock (second half) of a sub-level, item codes 101..126."""
    n = stage + sub
    return (117, 119, 101 + n % 16), (118, 119, 110 + n % 17)


def sub_level(stage, sub, count):
    """The bytes of one sub-level."""
    mirror = -1 if (stage + sub) % 2 else 1
    ox, oy, oz, turn = CHASE_PLACE if (stage, sub) == (CHASE_STAGE, CHASE_SUB_LEVELS - 1) else (0, 0, 0, 0)
    c, s = math.cos(math.radians(turn)), math.sin(math.radians(turn))

    def at(x, z):
        x *= mirror
        return round(ox + x * c - z * s, 2), round(oz + x * s + z * c, 2)

    def yaw(a):
        return mirror * a + turn

    if count == 1:
        door = (1, 1)
    elif sub < count - 1:
        door = (sub + 2, 1)
    else:
        door = (sub, 2)
    lx, lz = at(*LOOK)
    data = c100(lx, 0, lz, 0) + s8(0) + i32(AMBIENT[stage % 4]) + i32(300 if stage == 0 else 200) \
        + i32(BACKGROUND[(stage + sub) % 4])
    data += s8(2)
    for (x, z), (dest_sub, dest_spawn), limit in (((0, 0), door, 90), (SPAWN2, (sub + 1, 2), 180)):
        data += c100(at(x, z)[0], oy + EYE, at(x, z)[1]) + s8(dest_sub) + s8(dest_spawn) + u8(limit) + u8(limit) + s8(0)
    data += s8(1) + s8(1) + s8(2) + c100(*at(*WAYPOINT)) + s8(3) + s8(3)
    bx, bz = at(BACKDROP[0], BACKDROP[1])
    data += s8(1) + c100(bx, oy, bz, yaw(0)) + s8(0) + i32(BACKDROP[2])
    data += s8(0) + s8(0)
    data += s8(len(OBJECTS))
    for x, z, role in OBJECTS:
        flag = {'stash': 1, 'trader': 2, 'speaker': SPEAKERS[stage]}[role]
        data += c100(at(x, z)[0], oy + OBJECT_Y, at(x, z)[1], 0, yaw(0), 0) + u8(0) + u8(flag)
    base, near, far, facing = ENEMY
    data += s8(1) + c100(*(at(*base) + at(*near) + at(*far) + (oy, yaw(facing))))
    data += s8(2) + b''.join(s8(k) for k in KINDS[stage % len(KINDS)]) + s8(0) + s8(stage % 13)
    stash, stock = tokens(stage, sub)
    data += s8(len(stash + stock)) + b''.join(u8(t) for t in stash + stock)
    data += s8(1) + u8(1) + s8(0) if stage == 1 else s8(0)
    return data


def level(stage):
    count = 2 if stage in TWO_SUB_LEVELS else CHASE_SUB_LEVELS if stage == CHASE_STAGE else 1
    return b'\0\0' + s8(0) + s8(1) + s8(1) + s8(count) + b''.join(sub_level(stage, k, count) for k in range(count))


def objects():
    """One type: 0 = kind 0, box.msh, scale 1.0."""
    return b'\0\0' + s8(1) + s8(0) + s8(0) + text('box.msh') + text('') + s8(0) + s8(0) + i32(100)


def box_mesh():
    """A 2 x 1.5 unit upright quad, one two-sided group textured with box.png."""
    data = i32(0) + i32(1000) * 3 + s8(1) + text('box.png') + s8(0) + s8(0) + s8(1)
    data += struct.pack('>h', 4) + bytes(b & 0xFF for b in (-10, 0, 0, 10, 0, 0, 10, 15, 0, -10, 15, 0))
    data += struct.pack('>h', 1) + bytes((0, 0, 127))
    data += i32(0) + i32(0) + i32(1000000 // 255)
    data += struct.pack('>h', 4) + bytes((0, 255, 255, 255, 255, 0, 0, 0))
    data += struct.pack('>h', 2) + bytes((0, 3, 0, 3))
    data += struct.pack('>6h', 0, 1, 2, 0, 2, 3) + struct.pack('>6h', 0, 0, 0, 0, 0, 0)
    return data + struct.pack('>6h', 0, 1, 2, 0, 2, 3)


def person_model():
    """Loader placeholder text: a World with every user ID the code looks up."""
    lines = ['# Person model placeholder: the meshes and the light the game finds by user ID.', 'World 0 -1']
    lines += ['Mesh %d 0' % i for i in list(range(1, 13)) + [22, 23, 24, 25, 30, 31, 32, 33]]
    return ('\n'.join(lines + ['Light 50 0']) + '\n').encode('ascii')


def fill(w, h, rgba):
    return png(w, h, lambda x, y: rgba)


def outline(w, h, rgba, inside=(0, 0, 0, 0), width=1):
    return png(w, h, lambda x, y: rgba if min(x, y, w - 1 - x, h - 1 - y) < width else inside)


def midi():
    """A format-0 Standard MIDI file with one track of two notes."""
    track = bytes((0, 0xC0, 0, 0, 0x90, 60, 64, 96, 0x80, 60, 64, 0, 0x90, 64, 64, 96, 0x80, 64, 64, 0, 0xFF, 0x2F, 0))
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def main(out_dir):
    os.makedirs(out_dir, exist_ok=True)
    files = {'objects': objects(), 'box.msh': box_mesh(), 'pers.m3g': person_model(), '0.mid': midi()}
    for stage in range(17):
        files['l%d' % stage] = level(stage)
    for n in range(1, 6):
        files['%d.amr' % n] = b'#!AMR\n' + b'\x7c' * 10       # ten NO_DATA (silent) frames
    files['box.png'] = outline(16, 16, (120, 90, 40, 255), (180, 150, 100, 255))
    files['pstalker.png'] = fill(32, 32, (110, 110, 100, 255))
    files['blood.png'] = fill(16, 16, (160, 0, 0, 255))
    files['wm.png'] = fill(16, 16, (255, 220, 120, 255))
    files['fr_game.png'] = outline(208, 208, (128, 128, 128, 255))
    files['lock.png'] = outline(16, 16, (255, 255, 0, 255))
    files['dmgL.png'] = fill(20, 60, (255, 0, 0, 128))
    files['antirad.png'] = fill(16, 16, (0, 200, 0, 255))
    pictures = [outline(60, 50, (200, 200, 200, 255), width=2) for _ in range(4)]
    pictures += [outline(32, 32, rgba) for rgba in ((0, 255, 0, 255), (255, 255, 255, 255), (255, 0, 0, 255))]
    files['g2d'] = b''.join(struct.pack('>H', len(p)) + p for p in pictures)
    for name, data in sorted(files.items()):
        with open(os.path.join(out_dir, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main(OUT)
