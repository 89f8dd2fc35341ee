/*
 * Plays level 0, and level 8 for the ending, through the Harness: ground() places the hero,
 * tiles() paints the map, actors are spawned, frames are stepped, and the hero, level, view, HUD
 * pixels and save are then checked. Positions are fixed point with 10 fraction bits, so 88 << 10
 * is pixel 88, the ground line that standing() expects. Scripted events go through the hero's
 * command field, where 1 hurts and 7 kills. Minion posts also drive events: a post of kind 0 moves
 * the checkpoint and one of kind 1 ends the level.
 */
package game.sprite;

import static game.sprite.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 11, 12, 16, 18-20: pause, the hero, the HUD and the ends of a level and of the game. */
public class PlayTest {

    /**
     * Smallest posY seen by track(); y grows downward, so this marks the top of a jump.
     */
    static int lowest;

    static void track(PlayerSprite h, int n) {
        lowest = h.posY;
        for (int i = 0; i < n; i++) {
            frames(1);
            lowest = Math.min(lowest, h.posY);
        }
    }

    /**
     * Keeps the key down for n frames, so movement that needs a held key gets n updates.
     */
    static void hold(int key, int n) {
        view.keyPressed(key);
        frames(n);
        view.keyReleased(key);
    }

    /**
     * On the ground line at pixel 88, visible and in frame 0, the frame the hero returns to after
     * each action in these tests.
     */
    static boolean standing(PlayerSprite h) {
        return h.visible && h.posY == 88 << 10 && h.frameIndex == 0;
    }

    /**
     * Takes a type-3 actor from the level as a Minion standing on the ground line at pixel x, with
     * the given kind.
     */
    static Minion post(int x, int kind) {
        Minion m = (Minion) Level.getInstance().spawn(3, -1);
        m.spawn(9, x << 10, 88 << 10, 0);
        m.kind = kind;
        return m;
    }

    // Job 11
    @Test
    public void leftSoftOrHideNotifyPausesAndResumeIsFirst() throws Exception {
        play(0);
        PlayerSprite h = ground(40);
        // Sets a horizontal acceleration so that an unchanged posX during the pause proves play is
        // halted, not just idle.
        h.accelX = 5120;
        tap(SOFT_L);
        assertEquals(2, view.screen);
        // Pausing opens the menu on item 0 and FIRE there returns to play screen 4. The frames in
        // between check that the press that paused does not also select an item.
        assertEquals(0, view.menuCursor);
        int x = h.posX;
        frames(3);
        assertEquals("the press selects nothing", 2, view.screen);
        assertEquals("play stands still", x, h.posX);
        tap(FIRE);
        assertEquals(4, view.screen);
        // pauseApp must pause the same way and keep item 0 reachable.
        midlet.pauseApp();
        assertEquals(2, view.screen);
        assertEquals("resume reachable", 0, view.menuMin);
    }

    // Job 12: walk, turn, jump, sideways jumps, crouch
    @Test
    public void heroWalksTurnsJumpsAndCrouches() throws Exception {
        play(0);
        PlayerSprite h = ground(60);
        int x = h.posX;
        hold(RIGHT, 5);
        // Five frames of RIGHT must cover at least 15 px, which is 3 px a frame.
        assertTrue("walks right", h.posX - x >= 15 << 10);
        frames(1);
        assertEquals(0, h.frameIndex);
        x = h.posX;
        hold(LEFT, 4);
        assertTrue("turned", h.direction != 0);
        assertTrue("walks left", h.posX < x);
        frames(1);
        int y = h.posY;
        tap(UP);
        // track() records the peak over 14 frames; the jump must rise at least 30 px and land
        // standing again.
        track(h, 14);
        assertTrue("rises 30 px or more", y - lowest >= 30 << 10);
        assertTrue("lands", standing(h));
        x = h.posX;
        // K3 and K1 jump right and left, and each must cover at least 20 px before landing.
        tap(K3);
        within(16, () -> standing(h));
        assertTrue("jumps right", h.posX - x >= 20 << 10);
        x = h.posX;
        tap(K1);
        within(16, () -> standing(h));
        assertTrue("jumps left", x - h.posX >= 20 << 10);
        // DOWN toggles crouch: frame 3, then back to 0.
        tap(DOWN);
        assertEquals("crouch", 3, h.frameIndex);
        tap(DOWN);
        assertEquals(0, h.frameIndex);
    }

    // Job 12: attacks, dash, spirit shot
    @Test
    public void heroAttacksDashesAndThrowsTheSpiritShotThatComesBack() throws Exception {
        play(0);
        PlayerSprite h = ground(40);
        tap(K5);
        // K5 picks its attack by distance: frame 6 with no enemy near, and frame 7 with a chaser
        // 16 px ahead, which costs the chaser 1 health. K7 uses frame 9 and hits again.
        assertEquals("far from enemies", 6, h.frameIndex);
        within(8, () -> h.frameIndex == 0);
        Level.loadSpriteType(view, 1);
        ChaserSprite c = (ChaserSprite) Level.getInstance().spawn(1, -1);
        c.reset(h.posX + (16 << 10), h.posY, 0, 600 << 10, 2);
        frames(1);
        tap(K5);
        assertEquals("near an enemy", 7, h.frameIndex);
        within(3, () -> c.health == 8);
        within(8, () -> h.frameIndex == 0);
        tap(K7);
        assertEquals(9, h.frameIndex);
        within(4, () -> c.health == 7);
        within(8, () -> h.frameIndex == 0);
        tap(UP);
        frames(2);
        tap(K5);
        // K5 in the air uses frame 4.
        assertEquals("in the air", 4, h.frameIndex);
        within(16, () -> standing(h));
        // Removes the chaser so it cannot interfere with the dash and shot checks.
        Level.getInstance().deleteActor(c.spawnIndex);

        int x = h.posX;
        // K0 dashes in frame 10 and ends crouched in frame 3 after at least 35 px, the named 7 px
        // a frame over 5 frames; DOWN then stands the hero up.
        tap(K0);
        assertEquals(10, h.frameIndex);
        within(8, () -> h.frameIndex == 3);
        assertTrue("dash 7 px a frame", h.posX - x >= 35 << 10);
        tap(DOWN);

        // The spirit shot costs a shield when one is held (1 → 0). While the shot is out, armed is
        // false and a second throw costs nothing. The shot goes more than 50 px ahead, comes back
        // and is caught, which makes it inactive and re-arms the hero. Without a shield a throw
        // costs 4 health (20 → 16), and at 5 health it is refused.
        h.shields = 1;
        h.posX = 40 << 10;
        frames(1);
        tap(POUND);
        assertEquals(0, h.shields);
        assertEquals(8, h.frameIndex);
        within(6, () -> !h.armed);
        tap(POUND);
        assertEquals("no second shot while it is out", 20, h.health);
        Sprite shot = find(7, -1);
        within(6, () -> shot.posX - h.posX > 50 << 10);
        within(30, () -> h.armed);
        assertFalse("caught", shot.active);
        assertEquals(0, h.frameIndex);
        frames(1);
        tap(K9);
        assertEquals("no shield: 4 health", 16, h.health);
        within(40, () -> h.armed);
        h.health = 5;
        tap(K9);
        assertEquals("refused", 5, h.health);
        assertTrue(h.armed);
    }

    // Job 12: ledge grab and pull-up, hanging on type-4 tiles, doors
    @Test
    public void heroGrabsLedgesHangsOnBarsAndGoesThroughDoors() throws Exception {
        play(0);
        PlayerSprite h = ground(68);
        // Paints a wall of type-1 tiles over x 80-127 and y 40-87, so a right jump from x 68
        // reaches its top edge.
        tiles(80, 40, 127, 87, 1);
        tap(K3);
        within(8, () -> h.frameIndex == 11);
        // moveMode 2 is the ledge hang in frame 11. UP pulls the hero up through frame 22 to frame
        // 3, ending at y 40 on top of the wall.
        assertEquals("ledge", 2, h.moveMode);
        tap(UP);
        assertEquals(22, h.frameIndex);
        within(8, () -> h.frameIndex == 3);
        frames(4);
        assertEquals("on the ledge", 40 << 10, h.posY);
        assertTrue(h.visible);

        ground(40);
        // A row of type-4 tiles at y 40-47 is a bar. UP from the ground catches it (moveMode 1),
        // the hang holds frame 11, and DOWN lets go.
        tiles(0, 40, 127, 47, 4);
        tap(UP);
        within(6, () -> h.frameIndex == 11);
        assertEquals("bar", 1, h.moveMode);
        frames(3);
        assertEquals(11, h.frameIndex);
        tap(DOWN);
        within(12, () -> standing(h));

        ground(40);
        // A single type-3 tile is a door, tied to the gate trap through waitActor; while the gate
        // is shut, UP only jumps.
        tiles(40, 56, 40, 56, 3);
        Level lv = Level.getInstance();
        Level.loadSpriteType(view, 5);
        Trap gate = (Trap) lv.spawn(5, -1);
        gate.loadState(new byte[] {5, (byte) 200, 0, 88, 0, 5, 0, 1});
        lv.waitActor = gate.spawnIndex;
        tap(UP);
        assertEquals("shut: a jump", 0, lv.state);
        within(16, () -> standing(h));
        // With frameTick 7 on the gate, UP fades the screen out (state 1) and the hero reappears
        // at pathX, pathY once the state is back to 0.
        gate.frameTick = 7;
        lv.pathX = 120;
        lv.pathY = 88;
        tap(UP);
        assertEquals("fades out", 1, lv.state);
        within(16, () -> lv.state == 0);
        assertEquals(120 << 10, h.posX);
    }

    // Job 12: falling, hurt, death, respawn at the last checkpoint
    @Test
    public void heroFallsIsHurtDiesAndRespawnsAtTheCheckpoint() throws Exception {
        play(0);
        PlayerSprite h = ground(40);
        // Lifts the hero to y 8 and hides it; it falls in frame 5 and lands standing.
        h.posY = 8 << 10;
        h.visible = false;
        within(4, () -> h.frameIndex == 5);
        within(20, () -> standing(h));
        // Walking past a kind-0 post at x 100 moves spawnX there, the point used for respawning.
        post(100, 0);
        hold(RIGHT, 14);
        within(3, () -> h.spawnX == 100 << 10);
        // command 1 costs 2 health (20 → 18) and plays hurt frame 12.
        h.command = 1;
        frames(1);
        assertEquals(18, h.health);
        assertEquals("hurt", 12, h.frameIndex);
        within(6, () -> h.frameIndex == 0);
        hold(LEFT, 8);
        // command 7 kills in frame 14. One life is then taken and the hero respawns at x 100 with
        // 20 health in frame 17.
        int lives = h.lives = 2;
        h.command = 7;
        frames(1);
        assertEquals("dies", 14, h.frameIndex);
        within(20, () -> h.lives == lives - 1);
        assertEquals(100 << 10, h.posX);
        assertEquals(20, h.health);
        assertEquals("respawn", 17, h.frameIndex);
    }

    // Job 16
    @Test
    public void hudShowsLivesScoreShieldsAndHealth() throws Exception {
        Level lv = play(0);
        PlayerSprite h = ground(40);
        h.lives = 3;
        h.progress = 305;
        h.shields = 7;
        // redrawHud makes the next frame repaint the strip; close() allows small colour
        // differences.
        lv.redrawHud = true;
        frames(1);
        assertTrue("strip", close(0x202830, rgb(1, 1)));
        int bar = rgb(29, 7);
        assertTrue("bar colour", close(bar, 0xF2E83C));
        // At 20 health the bar fills 48 columns on each of its 2 rows; after command 1 takes 2
        // health, 18 fills 43.
        assertEquals("bar of 20", 48 * 2, count(bar, 29, 7, 99, 2));
        // Each listed x must hold white digit pixels, while x 104 must hold none, so the score 305
        // is drawn as exactly three digits.
        for (int x : new int[] {65, 109, 114, 119, 116}) {
            assertTrue("digit at " + x, count(0xFFFFFF, x, 3, 4, 18) > 0);
        }
        assertEquals("three score digits", 0, count(0xFFFFFF, 104, 3, 4, 7));
        h.command = 1;
        frames(1);
        assertEquals("bar of 18", 43 * 2, count(bar, 29, 7, 99, 2));
    }

    // Job 18
    @Test
    public void levelEndCountsScoreAwardsLifeSavesAndLoadsTheNext() throws Exception {
        Level lv = play(0);
        view.currentLevel = 0;
        GameMIDlet.saveData[6] = -1;
        PlayerSprite h = ground(40);
        // counter 3 and a kind-1 post at x 50 end the level. The hero shows frame 15, then tally
        // screen 13 steps through phases 3 and 4 and adds a life for the 3 kills (2 → 3).
        h.counter = 3;
        h.progress = 350;
        h.lives = 2;
        h.shields = 1;
        post(50, 1);
        within(4, () -> h.frameIndex == 15);
        within(20, () -> view.screen == 13);
        within(12, () -> Integer.valueOf(3).equals(get("phase")));
        within(12, () -> Integer.valueOf(4).equals(get("phase")));
        assertEquals("extra life for 3 kills", 3, h.lives);
        // K5 leaves the tally for loading screen 3. The stored save then holds level 1, 3 lives, 1
        // shield, progress 0x5E + 0x01 * 256 = 350 and highest level 0 in bytes 0 and 2-6.
        tap(K5);
        assertEquals(3, view.screen);
        byte[] saved = MenuTest.stored();
        assertArrayEquals(new byte[] {1, 3, 1, 0x5E, 0x01, 0}, new byte[] {saved[0], saved[2], saved[3], saved[4], saved[5], saved[6]});
        within(8, () -> view.screen == 4);
        assertEquals(1, Level.levelIndex);
        assertEquals(350, hero().progress);
    }

    // Job 19 (and 6: scores kept at game over)
    @Test
    public void gameOverRecordsTheScoreAndFiveReturnsToTheMenu() throws Exception {
        play(0);
        PlayerSprite h = ground(40);
        // Best scores are 500, 400 and 300. Dying with no life left gives game over screen 6 and
        // lives -1, and 450 is inserted in order, which pushes 300 out.
        GameMIDlet.setSaveValue(7, 500);
        GameMIDlet.setSaveValue(9, 400);
        GameMIDlet.setSaveValue(11, 300);
        h.lives = 0;
        h.progress = 450;
        h.command = 7;
        within(20, () -> view.screen == 6);
        frames(1);
        assertEquals(-1, h.lives);
        int[] best = {GameMIDlet.getSaveValue(7), GameMIDlet.getSaveValue(9), GameMIDlet.getSaveValue(11)};
        assertArrayEquals(new int[] {500, 450, 400}, best);
        // Byte 9, the low byte of the second score, must reach the store too.
        assertEquals("stored", (byte) 450, MenuTest.stored()[9]);
        // K5 returns to the menu with the cursor on item 1.
        tap(K5);
        assertEquals(2, view.screen);
        assertEquals(1, view.menuCursor);
    }

    // Job 20
    @Test
    public void lastLevelDoneShowsEndingLogoThenMenu() throws Exception {
        // Level 8 is the last level. Its end passes tally phase 5, and K5 opens ending screen 5
        // with 321 placed over 0 in the third score slot.
        play(8);
        view.currentLevel = 8;
        PlayerSprite h = ground(40);
        GameMIDlet.setSaveValue(7, 900);
        GameMIDlet.setSaveValue(9, 800);
        GameMIDlet.setSaveValue(11, 0);
        h.progress = 321;
        h.counter = 0;
        post(50, 1);
        within(24, () -> view.screen == 13);
        within(30, () -> Integer.valueOf(5).equals(get("phase")));
        tap(K5);
        assertEquals(5, view.screen);
        assertEquals("score kept", 321, GameMIDlet.getSaveValue(11));
        // UP is held while the ending runs and is released only after logo screen 15 appears; the
        // logo draws 0x306030 at the centre and then leads back to the menu on item 1.
        view.keyPressed(UP);
        frames(10);
        assertTrue("ending text", count(0, 0, 0, 128, 128) < 128 * 128);
        within(30, () -> view.screen == 15);
        view.keyReleased(UP);
        frames(1);
        assertEquals(0x306030, rgb(64, 64));
        within(150, () -> view.screen == 2);
        assertEquals(1, view.menuCursor);
    }
}
