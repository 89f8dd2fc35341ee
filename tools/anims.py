"""Blank placeholder art for the actor layouts (a.bin), read by tools/make_res.py.

LAYOUTS[type] (actor type 0..15) is a list of animations, indexed by the number the code passes to
setFrame (Minion and the type-4 effects: the effect kind). An animation is (box, attack, ticks):
box and attack are (left, right, top, bottom) in px from the anchor (at the feet, y down;
NONE = no box), ticks holds one piece (w, h, rgb, dx, dy) per tick: a plain rectangle whose top-left
is at anchor + (dx, dy). The number of ticks is the animation's length, which the logic tests
(frameTick == N, isAnimDone), so the counts noted below are requirements, not taste.
"""

NONE = (0, 0, 0, 0)


def c(x):
    """0xRGB -> 0xRRGGBB (exact in the sheet's ARGB 4444)."""
    return (x >> 8 & 15) * 0x110000 | (x >> 4 & 15) * 0x1100 | (x & 15) * 0x11


def up(w, h, rgb, dx=None):
    """A piece standing on the anchor (bottom at 0), centred unless dx is given."""
    return (w, h, c(rgb), -(w // 2) if dx is None else dx, -h)


def mid(w, h, rgb, cy=0):
    """A piece centred on (0, cy)."""
    return (w, h, c(rgb), -(w // 2), cy - h // 2)


def at(w, h, rgb, dx, dy):
    return (w, h, c(rgb), dx, dy)


def anim(box, attack, ticks):
    return (box, attack, list(ticks))


def still(box, piece, n=1, attack=NONE):
    return anim(box, attack, [piece] * n)


def extent(anims_):
    """(minX, maxX, minY, maxY): what every tick of these animations covers around the anchor, as a.bin keeps
    it (all 0 without a tick)."""
    pieces = [p for a in anims_ for p in a[2]]
    if not pieces:
        return 0, 0, 0, 0
    return (min(p[3] for p in pieces), max(p[3] + p[0] for p in pieces),
            min(p[4] for p in pieces), max(p[4] + p[1] for p in pieces))


# ---------------------------------------------------------------- 0 hero (PlayerSprite)
# About 16 x 19 px; crouch and dash are lower, the hang reaches up to the bar/ledge.
# Pairs switched by restoreArmedFrame keep the tick: 0/19, 1/18, 3/20, 12/21 have equal lengths.
# Frame 5 has 4 ticks and frame 4 exactly 4: handleFall enters 4 at (tick of 5) + 1, wrapped at 4.
HERO = (-8, 8, -19, 0)
CROUCH = (-9, 9, -12, 0)     # 1 px wider each side: after a pull-up to the right (frame 11 box
                             # -8..8, +3 px) collideDown's 8-px probes then land on the ledge tile
SLIDE = (-8, 8, -10, 0)
HANG = (-8, 8, -24, 0)


def stand4(a, b):
    return [up(14, 19, a), up(14, 19, a), up(14, 18, b), up(14, 18, b)]


def run4(a):
    return [up(14, 19, a), up(16, 18, a)] * 2


def swing(body, blade, reach, n_before, n_hit, n_after, h=19):
    return [up(14, 19, body)] * n_before + [up(reach + 8, h, blade, -8)] * n_hit + [up(14, 19, body)] * n_after


HERO_ANIMS = [
    anim(HERO, NONE, stand4(0x36C, 0x36C)),                          # 0 stand
    anim(HERO, NONE, run4(0x39F)),                                   # 1 walk/run
    still(HERO, up(12, 20, 0x6CF), 4),                               # 2 jump (done -> 5)
    still(CROUCH, up(16, 12, 0x369), 2),                             # 3 crouch
    anim(HERO, (-6, 20, -18, 8),                                     # 4 air attack (exactly 4 ticks)
         [at(22, 14, 0xFC3, -6, -16), at(18, 16, 0xFC3, -6, -17)] * 2),
    still(HERO, up(14, 19, 0x9CF), 4),                               # 5 fall (4 ticks, see frame 4)
    anim(HERO, (0, 30, -18, -2), swing(0xF93, 0xFB6, 16, 1, 2, 2, 17)),  # 6 attack, hit on tick 1
    anim(HERO, (0, 22, -19, -1), swing(0xF63, 0xF96, 14, 1, 2, 2)),      # 7 near attack, hit on tick 1
    anim(HERO, NONE, [up(14, 19, 0xC6F), at(20, 12, 0xC6F, -6, -18),     # 8 throw (shot at the end)
                      at(20, 12, 0xC6F, -6, -18), up(14, 19, 0xC6F)]),
    anim(HERO, (0, 24, -28, -4), [up(14, 19, 0xF39), up(14, 19, 0xF39),  # 9 heavy attack, hit on tick 1
                                  at(24, 24, 0xF6B, -8, -24), at(24, 24, 0xF6B, -8, -24),
                                  up(14, 19, 0xF39), up(14, 19, 0xF39)]),
    anim(SLIDE, NONE, [up(16, 10, 0x3CC), up(16, 9, 0x3CC)] * 3),      # 10 dash (low, 6 ticks x 7 px)
    still(HANG, at(12, 32, 0x69C, -6, -32), 2),                      # 11 hang (ledge, bar, lift, dropper)
    still(HERO, up(14, 19, 0xF33), 3),                               # 12 hurt in the air
    anim(HERO, NONE, [up(14, 19, 0xC33), up(14, 17, 0xC33)] * 2),     # 13 hurt on the ground
    anim(HERO, NONE, [up(14, 19, 0x933)] * 3 + [up(16, 12, 0x933)] * 3  # 14 death (done -> respawn)
         + [up(24, 6, 0x933)] * 6),
    still(HERO, up(14, 21, 0xFF6), 2),                               # 15 level won
    still(HERO, up(12, 20, 0x6CC), 4),                               # 16 jump, unarmed (done -> 5)
    anim(HERO, NONE, [up(14, 19, 0xFFF), up(14, 19, 0x36C)] * 3),     # 17 respawn (fx on tick 1)
    anim(HERO, NONE, run4(0x699)),                                   # 18 walk, unarmed
    anim(HERO, NONE, stand4(0x588, 0x588)),                          # 19 stand, unarmed
    still(CROUCH, up(16, 12, 0x467), 2),                             # 20 crouch, unarmed
    still(HERO, up(14, 19, 0xC66), 3),                               # 21 hurt in the air, unarmed
    anim(HERO, NONE, [up(14, 10, 0x57A), up(14, 13, 0x57A),           # 22 pull-up onto a ledge
                      up(14, 16, 0x57A), up(14, 19, 0x57A)]),
]


# ---------------------------------------------------------------- 1, 2 chasers (ChaserSprite)
def chaser(w, h, reach, col):
    """col: idle, walk, attack, swing, hit, hurt, dead6, dead7, dead8, throw."""
    box = (-(w // 2) - 1, w // 2 + 1, -h, 0)
    body = lambda k, hh=h: up(w, hh, col[k])

    def dead(k):
        # 8 ticks: frame 7 is also entered at tick 4; from tick 1 on it no longer loops and holds
        # the last tick (the body).
        return anim(box, NONE, [body(k)] * 2 + [up(w + 2, h // 2, col[k])] * 2 + [up(w + 8, 6, col[k])] * 4)
    return [
        still(box, body('idle'), 2),                                             # 0 stand
        anim(box, NONE, [body('hit'), body('hit', h - 2)] * 2),                  # 1 hit (done -> 4)
        anim(box, NONE, [body('walk'), up(w + 2, h - 1, col['walk'])] * 2),      # 2 walk
        anim(box, (0, reach, -h + 2, -4),                                       # 3 close attack, hit on tick 1
             [body('attack')] + [at(reach + 4, h - 4, col['swing'], -6, -h + 2)] * 2 + [body('attack')] * 2),
        still(box, body('walk', h - 2), 4),                                      # 4 recover (done -> 0)
        still(box, body('hurt'), 2),                                             # 5 hurt (stun timer)
        dead('dead6'), dead('dead7'), dead('dead8'),                             # 6, 7, 8 dead
        anim(box, NONE, [body('hurt'), body('hit', h - 2)] * 2),                 # 9 hit again (done -> 4)
        anim(box, NONE, [body('throw')] * 2 + [up(w + 4, h + 2, col['throw'])] * 2 + [body('throw')]),
        # 10 throw (type 8 missile on tick 2; type 2 only)
    ]


CHASER1 = chaser(14, 20, 18, dict(idle=0x3A3, walk=0x4B4, attack=0x6C3, swing=0xAE5, hit=0xDD4,
                                  hurt=0xE84, dead6=0x363, dead7=0x353, dead8=0x343, throw=0x7C7))
CHASER2 = chaser(16, 24, 22, dict(idle=0x93A, walk=0xA4B, attack=0xB5C, swing=0xD8E, hit=0xDA6,
                                  hurt=0xE86, dead6=0x636, dead7=0x535, dead8=0x434, throw=0xC7D))

# ---------------------------------------------------------------- 3 minion (pickups, checkpoints, effects)
# Index = the kind passed to Minion.spawn; frame 9 is placed by spawn records (byte 7: 0 checkpoint,
# other = level end) and needs a body box, since it tests overlap with the hero's body.
POST = (-6, 6, -24, 0)
MINION = [
    anim(NONE, NONE, [mid(8, 8, 0xF46), mid(10, 10, 0xF8A)] * 3),                # 0 life, taken (6 ticks)
    anim(NONE, NONE, [mid(8, 8, 0xF46), mid(6, 6, 0xF46)]),                      # 1 life, flying to the hero
    anim(NONE, NONE, [mid(8, 8, 0x4CF), mid(10, 10, 0x8EF)] * 3),                # 2 shield, taken (6 ticks)
    anim(NONE, NONE, [mid(8, 8, 0x4CF), mid(6, 6, 0x4CF)]),                      # 3 shield, flying to the hero
    anim(NONE, (-10, 10, -10, 0), [up(16, 8, 0x864), up(20, 10, 0x864),         # 4 rubble, hits every tick
                                   up(20, 10, 0xA86), up(16, 6, 0xA86), up(12, 4, 0x864), up(8, 2, 0x864)]),
    anim(NONE, NONE, [up(8, 8, 0xFD4), up(8, 8, 0xDB2)]),                       # 5 released by a type-10 lever
    anim(NONE, (-12, 12, -8, 0), [up(8, 6, 0xEEA), up(16, 8, 0xEEA), up(24, 8, 0xEEA), up(24, 8, 0xCC8),
                                  up(24, 6, 0xCC8), up(24, 6, 0xCC8), up(16, 4, 0xCC8), up(8, 4, 0xCC8)]),
    # 6 shockwave: 8 ticks, hits on ticks 0, 2, 4, 6
    anim(NONE, NONE, [up(8, 8, 0xFF4), up(10, 10, 0xFF8)] * 2),                 # 7 victory mark (4 ticks)
    anim(NONE, NONE, [at(10, 10, 0xFFF, -5, -16), at(12, 12, 0xDDF, -6, -17),   # 8 hit flash
                      at(8, 8, 0xDDF, -4, -15), at(4, 4, 0xDDF, -2, -13)]),
    anim(POST, NONE, [up(6, 24, 0xAAA), up(6, 24, 0x888)]),                     # 9 checkpoint / level end
    anim(NONE, NONE, [up(6, 24, 0x4E4), up(8, 24, 0x4E4)]),                     # 10 checkpoint taken
    anim(NONE, NONE, [up(6, 24, 0xEE4), up(8, 24, 0xEE4)]),                     # 11 level end reached
]

# ---------------------------------------------------------------- 4 effects (Missile, spawnFx kind)
FX = [
    anim(NONE, NONE, [mid(12, 12, 0xF22), mid(16, 16, 0xF22), mid(20, 20, 0xF64),  # 0 kill burst
                      mid(16, 16, 0xF64), mid(8, 8, 0xF64)]),
    anim(NONE, NONE, [mid(10, 10, 0xE44), mid(14, 14, 0xE44), mid(10, 10, 0xA22),  # 1 death burst
                      mid(6, 6, 0xA22), mid(4, 4, 0xA22)]),
    anim(NONE, NONE, [mid(10, 10, 0x88F), mid(14, 14, 0x88F), mid(10, 10, 0x66D),  # 2 blue burst
                      mid(6, 6, 0x66D), mid(4, 4, 0x66D)]),
    anim(NONE, NONE, [mid(8, 8, 0xFFC), mid(6, 6, 0xFFC), mid(4, 4, 0xFFC)]),       # 3 hit spark
    anim(NONE, NONE, [up(14, 8, 0xFA4), up(16, 6, 0xFA4), up(12, 4, 0xC82),        # 4 cannonball impact
                      up(8, 2, 0xC82)]),
    anim(NONE, NONE, [mid(6, 6, 0xCFF), mid(6, 6, 0x9DD), mid(4, 4, 0x9DD),         # 5 rising soul
                      mid(4, 4, 0x9DD), mid(2, 2, 0x9DD), mid(2, 2, 0x9DD)]),
]

# ---------------------------------------------------------------- 5 traps (Trap, type 5)
# Every animation has 8 or more ticks: Level state 4 sets tick 6 then 7 on a type-5 actor that a
# switch or trigger action 0 points the camera at. 4 and 5 have 10: live (attack) on ticks 2-5,
# down/open from tick 6; a linked one (linkedSlot != 0) never advances and sits on tick 0 (frame 5)
# or 2 (frame 4) until state 4 gives it tick 7, which is also what a door's wait actor is tested for.
SPIKES = (-8, 8, -12, 0)     # reaches the spirit shot's height, so it can break them
GATE = (-4, 4, -24, 0)
SHOT = (-4, 4, -18, -14)     # a crouching hero (top -12) ducks under it
SHOOTER = (-6, 6, -16, 0)
HAMMER = (-8, 8, -28, 0)


def shooter(a, b):
    # not looping: fires when tick 2 comes round (every 30 ticks), then holds the last tick
    return anim(SHOOTER, NONE, [up(12, 16, a), up(12, 16, b), up(12, 16, 0xF55)] + [up(12, 16, a)] * 5)


def hammer(dy):
    return at(16, 8, 0x766, -8, dy)


TRAP5 = [
    still((-4, 4, -8, 0), up(8, 8, 0x777), 8),                                      # 0 (unused block)
    still((-4, 4, -8, 0), up(8, 8, 0x999), 8),                                      # 1 (unused block)
    anim(SHOT, SHOT, [at(8, 5, 0xF80, -4, -18), at(6, 5, 0xFC0, -3, -18)] * 4),     # 2 shot, +x
    anim(SHOT, SHOT, [at(8, 5, 0xF80, -4, -18), at(6, 5, 0xFC0, -3, -18)] * 4),     # 3 shot, -x
    anim(SPIKES, (-8, 8, -10, 0), [up(16, 3, 0xBBB), up(16, 6, 0xBBB)]             # 4 spikes
         + [up(16, 10, 0xEEE)] * 4 + [up(16, 2, 0x888)] * 4),
    anim(GATE, (-5, 5, -24, 0), [up(8, 24, 0x85A)] * 2 + [up(8, 24, 0xC8F)] * 4    # 5 gate: shut, live, open
         + [up(8, 3, 0x536)] * 4),
    shooter(0x557, 0x77A),                                                          # 6 shooter, shot to -x
    shooter(0x575, 0x7A7),                                                          # 7 shooter, shot to +x
    still(HAMMER, hammer(-28), 8),                                                  # 8 hammer up, waiting
    anim(HAMMER, NONE, [hammer(max(-8 - 3 * i, -28)) for i in range(8)]),   # 9 hammer rising
    anim(HAMMER, (-8, 8, -10, 0), [at(16, 8, 0xB44, -8, -18)]                      # 10 hammer strike,
         + [at(16, 8, 0xB44, -8, -8)] * 7),                                         #    hits every tick
    still(NONE, up(8, 4, 0x433), 8),                                                # 11 gate broken
    still(NONE, up(16, 2, 0x433), 8),                                               # 12 spikes broken
]

# ---------------------------------------------------------------- 6 lift / flap (Hopper, type 6)
# 0-2 side 0 (hangs at the left edge, flap drops to the left), 3-5 side 1 (right edge).
LIFT = [
    still((-16, 16, -8, 0), up(32, 8, 0x6A6), 2),                   # 0 flat
    still((-20, 12, -8, 4), at(32, 8, 0x8C8, -20, -6)),             # 1 tipping
    still((-20, -14, -8, 8), at(6, 16, 0x484, -20, -8)),            # 2 dropped (50 ticks)
    still((-16, 16, -8, 0), up(32, 8, 0x6AA), 2),                   # 3 flat
    still((-12, 20, -8, 4), at(32, 8, 0x8CC, -12, -6)),             # 4 tipping
    still((14, 20, -8, 8), at(6, 16, 0x488, 14, -8)),               # 5 dropped (50 ticks)
]

# ---------------------------------------------------------------- 7 spirit shot, 8 thrown axe, 12, 14
SOUL = [anim((-5, 5, -14, -4), (-6, 6, -15, -3),                      # 0, 4 ticks (also GameView.drawHero)
             [at(10, 10, 0x9FF, -5, -14), at(8, 8, 0xFFF, -4, -13)] * 2)]
AXE = [anim((-4, 4, -8, 0), (-5, 5, -9, 0),                           # 0, hits on ticks 1 and 3
            [up(8, 8, 0xA64), up(6, 8, 0xC86)] * 2)]
TRIGGER_FX = [anim(NONE, NONE, [up(8, 8, 0xEE8), up(6, 6, 0xEE8)] * 2),   # 0 (trigger byte 22 = 0)
              anim(NONE, NONE, [up(8, 8, 0xAAB), up(6, 6, 0xAAB)] * 2)]   # 1 (trigger byte 22 = 1)
BALL = [anim((-4, 4, -8, 0), NONE, [up(8, 8, 0x445), up(8, 8, 0x668)] * 2),  # 0 flying / lying
        anim(NONE, NONE, [up(12, 6, 0xFA4), up(10, 4, 0xFA4), up(8, 2, 0xFA4),
                          up(8, 2, 0xFA4), up(4, 2, 0xFA4)])]                # 1 picked up (not looping)

# ---------------------------------------------------------------- 9, 10 switches (Trap)
SWITCH = (-5, 5, -14, 0)
SWITCH9 = [anim(SWITCH, NONE, [up(10, 14, 0x4D4), up(10, 14, 0x8F8)]),   # 0 switched (animates)
           still(SWITCH, up(10, 14, 0xD44))]                             # 1 waiting (place with this)
LEVER = anim(SWITCH, NONE, [up(10, 14, 0x777), up(10, 14, 0x4D4), up(10, 14, 0xD44)])
SWITCH10 = [LEVER, LEVER]    # tick 2 waiting (linkedSlot != 0), tick 1 pulled, tick 0 inert

# ---------------------------------------------------------------- 11 sliding block (Patroller)
BLOCK = [anim((-12, 12, -24, 0), (-12, 12, -24, 0), [up(24, 24, 0x865), up(24, 24, 0x976)] * 2)]

# ---------------------------------------------------------------- 13 boss
BOSS_BOX = (-14, 14, -36, 0)
BOSS = [
    anim(BOSS_BOX, NONE, [up(28, 36, 0x833), up(28, 35, 0x833)]),                    # 0 stand
    anim(BOSS_BOX, NONE, [up(28, 36, 0x944), up(30, 35, 0x944)] * 2),                # 1 walk
    anim(BOSS_BOX, (0, 46, -32, 0), [up(28, 36, 0xA55), at(30, 30, 0xF66, -14, -30),  # 2 slam: hit tick 1,
                                     at(30, 30, 0xF66, -14, -30), up(28, 36, 0xA55),  #   rubble tick 2
                                     up(28, 36, 0xA55), up(28, 36, 0xA55)]),
    anim(BOSS_BOX, (-14, 18, -34, 0), [up(32, 32, 0xF44), up(32, 32, 0xD33)] * 6),
    # 3 charge: 12 ticks at 10 px, hits every tick
    still(BOSS_BOX, up(28, 36, 0xFAA), 2),                                           # 4 hit
    anim(BOSS_BOX, NONE, [up(28, 36, 0x622)] * 3 + [up(30, 24, 0x622)] * 3           # 5 defeated (not looping)
         + [up(32, 10, 0x522)] * 4),
    anim(BOSS_BOX, NONE, [up(28, 32, 0x833)] * 3 + [up(28, 36, 0x833)] * 3),          # 6 recover
]

# ---------------------------------------------------------------- 15 dropper (Hopper, type 15)
DROPPER = [
    anim((-8, 8, -12, 0), (-8, 8, -12, 4), [up(16, 12, 0x558)] * 2),                 # 0 waiting / falling
    still((-8, 8, -12, 0), up(16, 12, 0x77A, -9)),                                   # 1 shake
    still((-8, 8, -12, 0), up(16, 12, 0x77A, -7)),                                   # 2 shake
    anim(NONE, NONE, [up(18, 8, 0x558), up(20, 6, 0x558), up(22, 4, 0x447),          # 3 smashed
                      up(22, 4, 0x447), up(22, 2, 0x447), up(22, 2, 0x447)]),        #   (rubble tick 1)
]

LAYOUTS = [
    HERO_ANIMS,   # 0 hero
    CHASER1,      # 1 chaser
    CHASER2,      # 2 chaser that also throws
    MINION,       # 3 pickups, checkpoints, rubble, shockwave, marks
    FX,           # 4 effects
    TRAP5,        # 5 traps
    LIFT,         # 6 lift / flap
    SOUL,         # 7 spirit shot
    AXE,          # 8 thrown missile
    SWITCH9,      # 9 switch
    SWITCH10,     # 10 lever
    BLOCK,        # 11 sliding block
    TRIGGER_FX,   # 12 trigger effect
    BOSS,         # 13 boss
    BALL,         # 14 cannonball
    DROPPER,      # 15 dropper
]

# Placement notes for tools/levels.py (spawn record byte 5 = animation, | 0x80 to face -x; byte 6 = 0):
#   0 hero: frame 0, no extra bytes. 1/2 chasers: frame 0, 8 extra bytes (7-8 left bound, 9-10 right
#   bound, 11-12 summon x, each hundreds + units px; 13 summon count; 14 mode 0-3); the bounds must hold
#   the spawn x (update clamps to them) and lie on one flat floor (chasers never fall).
#   3 minion: frame 9, byte 7 = 0 checkpoint / 1 level end. 5 trap: frames 4 spikes, 5 gate,
#   6 shooter (-x), 7 shooter (+x), 8 hammer; byte 7 = 0 runs by itself, != 0 linked (only frames 4, 5).
#   9 switch: frame 1; 10 lever: frame 0; byte 7 = spawn id of the actor it opens (a linked trap).
#   6 flap: frame 0 (hang at its left edge) or 3 (right edge). 15 dropper: frame 0, top at a ceiling.
#   11 block: frame 0 (trigger action 1 moves it). 13 boss: frame 0 at y 302. Types 4, 7, 8, 12, 14
#   are never placed; trigger action 2's byte 22 (the type-12 animation) must be 0 or 1.
