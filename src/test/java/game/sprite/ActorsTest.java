/*
 * Drives enemies, traps, triggers and the boss through Harness: each test loads a level with play
 * or playWith, usually clears a stretch with ground or tiles, spawns actors with chaser or place,
 * then paints frames and checks positions, health, animation frames and level state. All helpers
 * share Harness's static view and the Level singleton, so every test begins by loading a level
 * afresh before it spawns anything. Positions are fixed point with 10 fractional bits, so x << 10
 * is x px.
 */
package game.sprite;

import static game.sprite.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 13-15 and 17: enemies, hazards and gear, triggers, the boss. */
public class ActorsTest {

    static ChaserSprite chaser(int type, int x, int mode) {
        // Type 14 is loaded as well, because a kill in chaserModesKillsDropsAndCulling expects a
        // type-14 cannonball among the actors.
        Level.loadSpriteType(view, type);
        Level.loadSpriteType(view, 14);
        ChaserSprite c = (ChaserSprite) Level.getInstance().spawn(type, -1);
        // Feet go at y = 88 px, the top of the floor that ground lays. The last argument is the
        // mode the tests tell apart: 0 hunts the hero, 1 waits until hit, 2 never attacks, 3 is
        // never culled.
        c.reset(x << 10, 88 << 10, 0, 250 << 10, mode);
        return c;
    }

    /** Spawns an actor as a spawn record places it: type, x, y (feet), frame, byte 7. */
    static Sprite place(int type, int x, int y, int frame, int linkedSlot) {
        Level.loadSpriteType(view, type);
        Sprite s = Level.getInstance().spawn(type, -1);
        // The record is type, x as two little-endian bytes, y likewise, the frame, a zero and the
        // linked slot; x = 200 gives the bytes (byte) 200 and 0.
        s.loadState(new byte[] {(byte) type, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8), (byte) frame, 0, (byte) linkedSlot});
        return s;
    }

    /**
     * Counts only active actors, so released or culled slots are not counted; summons show up as a
     * rise in this count.
     */
    static int alive(int type) {
        int n = 0;
        for (Sprite s : Level.actors) {
            n += s != null && s.active && s.typeId == type ? 1 : 0;
        }
        return n;
    }

    // Job 13: patrol, notice, chase, close attack
    @Test
    public void chaserPatrolsNoticesChasesAndStrikes() throws Exception {
        play(0);
        PlayerSprite h = ground(40);
        ChaserSprite c = chaser(1, 190, 0);
        // With the bound 10 px ahead, the patrol must turn within 10 frames without passing 200
        // px.
        c.rightBound = 200 << 10;
        within(10, () -> c.direction != 0);
        assertTrue("turned at its bound", c.posX <= 200 << 10);
        assertFalse(c.engaged);
        // Puts the hero 50 px to the chaser's left, close enough for it to notice him within 3
        // frames.
        h.posX = c.posX - (50 << 10);
        within(3, () -> c.engaged);
        within(40, () -> h.health < 20);
        // The hit must land from no more than 20 px away, which shows a close strike and not a
        // missile.
        assertTrue("struck from close", Math.abs(c.posX - h.posX) <= 20 << 10);
    }

    // Job 13: type 2 throws the arcing missile that leaves a shockwave; summons
    @Test
    public void throwerThrowsAxeThatLeavesShockwaveAndSummons() throws Exception {
        play(0);
        ground(120);
        // Type 8 is the thrown missile and type 1 the summoned chasers; both must be loaded before
        // the thrower can spawn them.
        Level.loadSpriteType(view, 8);
        Level.loadSpriteType(view, 1);
        ChaserSprite c = chaser(2, 70, 0);
        within(10, () -> find(8, -1) != null);
        // An actor of type 3 showing frame 6 is the shockwave the missile leaves behind.
        within(30, () -> find(3, 6) != null);
        int before = alive(1);
        c.startX = 20 << 10;
        // Moving startX and queueing two shots makes the thrower summon; exactly two new type-1
        // chasers must appear.
        c.pendingShots = 2;
        within(40, () -> alive(1) == before + 2);
    }

    // Job 13: modes 1-3, unseen kill, score, kill counter, drops, death effects, culling
    @Test
    public void chaserModesKillsDropsAndCulling() throws Exception {
        play(0);
        PlayerSprite h = ground(40);
        ChaserSprite c = chaser(1, 58, 1);
        frames(30);
        assertEquals("mode 1 waits", 20, h.health);
        // Frame 0 after 30 frames shows that a mode-1 chaser stays idle as well as harmless.
        assertEquals(0, c.frameIndex);
        // Command 3 delivers a hit, and one frame later the chaser has switched to mode 0.
        c.command = 3;
        frames(1);
        assertEquals("a hit wakes it", 0, c.mode);
        Level.getInstance().deleteActor(c.spawnIndex);
        ChaserSprite n = chaser(2, 58, 2);
        frames(40);
        assertEquals("mode 2 never attacks", 20, h.health);
        Level.getInstance().deleteActor(n.spawnIndex);

        // Health is set to 10 so that a health drop can be seen as a rise, alongside the check on
        // shields.
        h.health = 10;
        int shields = h.shields, score = h.progress, kills = h.counter;
        tap(DOWN);
        ChaserSprite k = chaser(1, 56, 0);
        frames(1);
        // Crouching 16 px away, the hero is not noticed by the chaser.
        assertFalse("the hero crouches behind it", k.engaged);
        tap(K5);
        within(3, () -> k.health < 0);
        // Frame 6 is the death animation; the kill adds one to the counter and 50 to the score.
        assertEquals(6, k.frameIndex);
        assertEquals(kills + 1, h.counter);
        assertEquals(score + 50, h.progress);
        assertNotNull("cannonball", find(14, -1));
        // The drop must raise either health or shields within 40 frames.
        within(40, () -> h.health > 10 || h.shields > shields);

        ChaserSprite r = chaser(1, 100, 3);
        // Command 7 kills outright, and the mode-3 chaser returns to its full 10 health within 110
        // frames.
        r.command = 7;
        frames(1);
        assertTrue(r.health < 0);
        within(110, () -> r.health == 10);
        ChaserSprite f = chaser(1, 250, 0);
        frames(1);
        // At 250 px, 210 px from the hero, a mode-0 chaser is deactivated after one frame, while
        // the mode-3 one 60 px away stays active.
        assertFalse("far one culled", f.active);
        assertTrue("mode 3 is never culled", r.active);
    }

    // Job 14: shooters and their shots, spikes, hammer
    @Test
    public void shotsSpikesAndHammerHitTheHeroAndWallsStopShots() throws Exception {
        Level lv = play(0);
        PlayerSprite h = ground(100);
        // A type 5 in frame 7 is a shooter 60 px left of the hero; each shot that reaches him
        // costs 4 health.
        Sprite s = place(5, 40, 88, 7, 0);
        within(45, () -> h.health == 16);
        // A 16 px high solid block at x 64-71 stands between shooter and hero on the floor, and
        // shots must not get past it.
        tiles(64, 72, 71, 87, 1);
        h.health = 20;
        frames(45);
        assertEquals("the wall stops the shots", 20, h.health);
        lv.deleteActor(s.spawnIndex);

        // Frame 4 placed at the hero's x is the spike trap; it hurts him at once and again within
        // 40 frames, 4 each time.
        s = place(5, 100, 88, 4, 0);
        within(6, () -> h.health == 16);
        within(40, () -> h.health == 12);
        lv.deleteActor(s.spawnIndex);

        h.health = 20;
        within(20, () -> h.cooldown == 0); // the spikes' hurt time, in which nothing hits him
        // The hammer in frame 8 cycles 8, 10, 9, 8, and the hit lands while it is in frame 10.
        Sprite hammer = place(5, 100, 88, 8, 0);
        within(40, () -> hammer.frameIndex == 10);
        within(4, () -> h.health == 16);
        within(20, () -> hammer.frameIndex == 9);
        within(20, () -> hammer.frameIndex == 8);
    }

    // Job 14: switches, the linked gate, the lever's minion
    @Test
    public void switchOpensTheLinkedGateAndLeverReleasesAMinion() throws Exception {
        Level lv = play(0);
        PlayerSprite h = ground(40);
        Trap gate = (Trap) place(5, 200, 88, 5, 1);
        // Gate and switch are linked to each other; waitActor makes the level's end wait on the
        // gate.
        Trap sw = (Trap) place(9, 56, 88, 1, gate.spawnIndex);
        gate.linkedSlot = sw.spawnIndex;
        lv.waitActor = gate.spawnIndex;
        frames(1);
        assertFalse(lv.isFinished());
        tap(K5);
        // Attacking next to the switch puts the level into state 3, the camera pan, aimed at the
        // gate.
        within(3, () -> lv.state == 3);
        assertEquals("pans to the gate", gate.spawnIndex, lv.activeIndex);
        // The switch clears its link, so a second press has nothing left to open.
        assertEquals("once", 0, sw.linkedSlot);
        // Tick 7 of the gate's animation is open, and only then does isFinished hold.
        within(40, () -> gate.frameTick == 7);
        assertTrue("gate open", lv.isFinished());
        within(40, () -> lv.state == 0);
        Trap lever = (Trap) place(10, 56, 88, 0, gate.spawnIndex);
        // Waits until the hero's attack animation has ended before the next tap can start a new
        // one.
        within(20, () -> h.frameIndex == 0);
        tap(K5);
        within(3, () -> lever.linkedSlot == 0);
        assertEquals(1, lever.frameTick);
        // An actor of type 3 in frame 5 is the minion released by the lever.
        assertNotNull("minion released", find(3, 5));
    }

    // Job 14: lift, dropper, cannonball
    @Test
    public void liftCarriesThenDropsDropperFallsCannonballHits() throws Exception {
        Level lv = play(0);
        PlayerSprite h = ground(40);
        place(6, 150, 60, 0, 0);
        h.posX = 150 << 10;
        h.posY = 20 << 10;
        // Marked invisible and 68 px up, the hero falls the same way as in LevelRulesTest's
        // airborne case.
        h.visible = false;
        within(10, () -> h.onLedge);
        // He lands on the lift's top at 52 px, then is carried and dropped back to the floor at 88
        // px.
        assertEquals("on the lift", 52 << 10, h.posY);
        within(40, () -> h.visible && h.posY == 88 << 10);

        h.health = 20;
        // The dropper is placed 48 px straight above the hero; it hits him for 4, leaves rubble
        // (type 3, frame 4) and then deactivates.
        Sprite d = place(15, h.posX >> 10, 40, 0, 0);
        within(60, () -> h.health == 16);
        within(30, () -> find(3, 4) != null);
        within(10, () -> !d.active);

        Level.loadSpriteType(view, 14);
        Missile ball = (Missile) lv.spawn(14, -1);
        // Launched 30 px left of the hero, the cannonball switches to frame 1 on impact and is
        // then removed.
        ball.launch(0, h.posX - (30 << 10), h.posY, 0);
        within(10, () -> ball.frameIndex == 1);
        within(10, () -> !ball.active);
    }

    // Jobs 14 and 15: action 1 starts the sliding block, action 2 the type-12 effect
    @Test
    public void blockSlidesToItsStopAndEffectRunsOut() throws Exception {
        // Any level with an action-1 trigger will do; playWith re-arms all triggers before the
        // hero steps in.
        int t = playWith(1, 0);
        enter(t);
        frames(2);
        assertTrue(Level.triggerDone[t]);
        Sprite block = find(11, -1);
        assertTrue("moves", block.accelX != 0);
        // The sliding block keeps its stop x, fixed point, in cooldown and its speed in accelX; it
        // halts exactly there.
        int stop = block.cooldown;
        int x = block.posX;
        within(150, () -> block.accelX == 0);
        assertTrue(block.posX != x);
        assertEquals("stops at its x", stop, block.posX);

        t = playWith(2, 0);
        enter(t);
        frames(2);
        assertNotNull(find(12, -1));
        within(30, () -> find(12, -1) == null);
        // Five live type-12 missiles leave no free slot, so the re-armed trigger finishes without
        // spawning the effect.
        for (int i = 0; i < 5; i++) {
            ((Missile) Level.getInstance().spawn(12, -1)).launch(0, 0, 0, 0);
        }
        Level.triggerDone[t] = false;
        enter(t);
        frames(2);
        assertTrue("a full pool skips the effect", Level.triggerDone[t]);

        // A wall a few px ahead stops the block at its face, at 4 and at 7 px a tick
        play(1);
        ground(200);
        // Walls at x 0-15 and 112-127. Stops at 0 and 250 px lie beyond them, so only a wall can
        // halt each block.
        tiles(0, 0, 15, 87, 1);
        tiles(112, 0, 127, 87, 1);
        Sprite left = place(11, 31, 88, 0, 0);
        left.cooldown = 0;
        // -4096 is -4 px a tick; the left edge of the body box must stop at 16, the wall's face.
        left.accelX = -4096;
        frames(1);
        assertEquals(16, (left.posX >> 10) + left.boxLeft);
        Level.getInstance().deleteActor(left.spawnIndex);
        Sprite right = place(11, 97, 88, 0, 0);
        right.cooldown = 250 << 10;
        // 7168 is 7 px a tick; the block ends with its right edge at 112, even though it started
        // only 15 px short.
        right.accelX = 7168;
        frames(1);
        assertEquals(112, (right.posX >> 10) + right.boxRight);
    }

    // Job 15: action 0 (door destination, pan to a locked target) and action 3 (help box)
    @Test
    public void triggersSetTheDoorPanToLockedTargetAndShowHelp() throws Exception {
        // The action-0 trigger chosen has a nonzero byte 22, the index of the actor to pan to.
        int t = playWith(0, 22);
        Level lv = Level.getInstance();
        byte[] r = ((byte[][]) level("triggerData"))[t];
        enter(t);
        frames(2);
        // Bytes 18 and 19 hold the door's x as hundreds and units: bytes 3 and 20 give 320.
        assertEquals(r[18] * 100 + r[19], lv.pathX);
        assertEquals(r[20] * 100 + r[21], lv.pathY);
        assertEquals("pans", 3, lv.state);
        // The view centres the target 64 px in and is clamped to the map: on a 512 px map, a
        // target at 480 px gives 416, clamped to 384 px.
        int want = Math.max(0, Math.min(Level.actors[r[22]].posX - (64 << 10), lv.viewport.getWidth() - 128 << 10));
        within(60, () -> lv.state == 4);
        assertEquals("to the target", want, view.worldX);
        within(60, () -> lv.state == 0);
        frames(5);
        assertEquals("once", 0, lv.state);

        t = playWith(3, 0);
        Level help = Level.getInstance();
        r = ((byte[][]) level("triggerData"))[t];
        enter(t);
        frames(2);
        assertEquals(5, help.state);
        // The help text starts at 18 + 4 × byte 18; byte 18 = 2 gives 26.
        int from = 18 + 4 * r[18];
        assertEquals(from, help.progress);
        assertTrue("box", close(rgb(2, 28), 0xF8A000));
        frames(20);
        assertEquals("waits for a key", 5, help.state);
        view.keyPressed(RIGHT);
        frames(1);
        assertEquals(from + 2, help.progress);
        frames(5);
        // A held key steps once when pressed and then once every 6 frames; the second step comes
        // on the seventh frame.
        assertEquals("a step per 6 frames", from + 2, help.progress);
        frames(1);
        view.keyReleased(RIGHT);
        assertEquals(from + 4, help.progress);
        // In this record, two steps reach the end and the level goes back to state 0.
        assertEquals(0, help.state);
    }

    // Job 17
    @Test
    public void bossMeetingCutsceneFightAndDefeatEndsTheLevel() throws Exception {
        Level lv = play(8);
        PlayerSprite h = hero();
        Boss b = (Boss) find(13, -1);
        h.posX = b.posX - (60 << 10);
        h.posY = b.posY;
        // Standing 60 px in front of the boss starts the meeting: state 5, the cutscene.
        within(3, () -> lv.state == 5);
        assertSame(b, lv.boss);
        assertEquals("shockwave chasers", 4, alive(1));
        frames(1);
        int bar = rgb(29, 119);
        assertTrue(close(bar, 0xF2E83C));
        // Half the boss's 128 health shows as a 64 px by 4 px bar, 256 pixels of its colour within
        // the 90 × 4 box.
        assertEquals("bar: half the health", 64 * 4, count(bar, 29, 119, 90, 4));
        for (int i = 0; i < 60 && lv.state == 5; i++) {
            // Each FIRE tap moves the cutscene on; 60 taps is only a limit.
            tap(FIRE);
        }
        assertEquals("cutscene over", 0, lv.state);
        for (Sprite s : Level.actors) {
            if (s != null && s.typeId == 1) {
                // After the cutscene every summoned chaser stands at y 302 px; they are removed so
                // the fight is one on one.
                assertEquals(302 << 10, s.posY);
                lv.deleteActor(s.spawnIndex);
            }
        }
        within(10, () -> b.frameIndex == 3);
        within(20, () -> h.health < 20);
        boolean slam = false;
        for (int i = 0; i < 150 && !slam; i++) {
            // The hero is healed every frame so he survives until the slam's rubble (type 3, frame
            // 4) appears.
            h.health = 20;
            frames(1);
            slam = find(3, 4) != null;
        }
        assertTrue("rubble of the slam", slam);
        b.health = 1;
        for (int i = 0; i < 20 && b.health > 0; i++) {
            h.health = 20;
            h.posX = b.posX - (20 << 10);
            // Puts the hero in standing frame 0, 20 px in front of the boss, so each K5 tap starts
            // a fresh blow.
            h.setFrame(0, 0);
            frames(1);
            tap(K5);
            frames(2);
        }
        assertEquals("the hero's blow", 5, b.frameIndex);
        within(20, () -> h.frameIndex == 15);
        // After the defeat, frame 5, the hero is stopped in frame 15 and the game moves to screen
        // 13.
        within(20, () -> view.screen == 13);
    }
}
