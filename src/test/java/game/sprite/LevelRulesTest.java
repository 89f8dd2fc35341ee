/*
 * Checks the rules the other tests rely on: what each hit command costs the hero, a chaser and the
 * boss, how score and boosts are paid out, how triggers re-arm, how cell loading spawns and
 * releases actors, the high score table, that the hero stays drawable at level edges, and that
 * tiles outside the map count as solid. Hits are made by setting command and painting one frame,
 * then reading health, cooldown, frameIndex and position.
 */
package game.sprite;

import static game.sprite.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on that need a level: hits and damage, score, triggers, cells, scores, tiles. */
public class LevelRulesTest {

    @Test
    public void heroHitsCostAsDocumentedAndSomeFramesDropThem() throws Exception {
        play(0);
        // command, health lost, cooldown set
        int[][] costs = {{1, 2, 0}, {8, 4, 8}, {9, 4, 0}, {10, 2, 4}, {6, 3, 4}};
        PlayerSprite h = null;
        for (int[] c : costs) {
            // Each row starts from a fresh ground, so every cost is measured from full health 20.
            h = ground(40);
            h.command = c[0];
            frames(1);
            assertEquals("command " + c[0], 20 - c[1], h.health);
            assertEquals("cooldown " + c[0], c[2], h.cooldown);
        }
        // The last row, command 6, pushes the hero from 40 to 30 px, a 10 px knockback.
        assertEquals("6 on the ground knocks back", 30 << 10, h.posX);
        h = ground(40);
        // A wall at x 24-31 stands in the path of the push, so the hero stays at 40 px.
        tiles(24, 0, 31, 87, 1);
        h.command = 6;
        frames(1);
        assertEquals("the push stops at a wall", 40 << 10, h.posX);
        assertEquals(13, h.frameIndex);
        h.command = 1;
        frames(1);
        // 17 is 20 minus command 6's 3; command 1's 2 is not taken while he is in frame 13.
        assertEquals("frame 13 drops hits", 17, h.health);
        h.command = 7;
        frames(1);
        // Command 7 sets health to -1 whatever it was, and the hero goes to frame 14.
        assertEquals("7 always kills", -1, h.health);
        assertEquals(14, h.frameIndex);
        h = ground(40);
        h.posY = 40 << 10;
        h.visible = false;
        h.command = 1;
        frames(1);
        assertEquals("in the air", 12, h.frameIndex);
    }

    @Test
    public void chaserDamageByCommandAndFramesOneAndNineTakeOnlyFive() throws Exception {
        play(0);
        PlayerSprite h = ground(40);
        // command, health lost, cooldown set
        int[][] costs = {{1, 2, 0}, {2, 2, 0}, {3, 1, 0}, {4, 4, 4}, {5, 1, 0}, {6, 2, 5}, {8, 4, 0}, {10, 3, 4}, {7, 11, 0}};
        for (int[] c : costs) {
            // Mode 2 keeps the chaser from fighting back, so only the command changes its health.
            ChaserSprite m = ActorsTest.chaser(1, 200, 2);
            m.cooldown = 0; // reset keeps a pooled sprite's cooldown
            m.command = c[0];
            frames(1);
            assertEquals("command " + c[0], 10 - c[1], m.health);
            assertEquals("cooldown " + c[0], c[2], m.cooldown);
            Level.getInstance().deleteActor(m.spawnIndex);
        }
        ChaserSprite m = ActorsTest.chaser(1, 200, 2);
        frames(1);
        m.setFrame(1, 0);
        m.command = 2;
        frames(1);
        // In frame 1, command 2 costs nothing.
        assertEquals("frame 1 drops it", 10, m.health);
        m.setFrame(1, 0);
        m.command = 5;
        frames(1);
        assertEquals(9, m.health);
        // Command 5 in frame 1 still costs 1, and moves the chaser to frame 9.
        assertEquals(9, m.frameIndex);
        int score = h.progress;
        m.health = 2;
        m.setFrame(0, 0);
        m.command = 1;
        frames(1);
        // 2 health minus command 1's 2 kills it, and that kill scores 10.
        assertEquals("engaged kill", score + 10, h.progress);
        m = ActorsTest.chaser(1, 200, 2);
        m.health = 2;
        m.command = 8;
        frames(1);
        assertTrue(m.health < 0);
        // Command 8 kills as well, but adds no score.
        assertEquals("no score for 8", score + 10, h.progress);
    }

    @Test
    public void bossTakesDamageOnlyOnceTheBattleStarted() throws Exception {
        play(0);
        ground(40);
        Level.loadSpriteType(view, 13);
        Boss b = (Boss) Level.getInstance().spawn(13, -1);
        b.loadState(new byte[] {13, (byte) 200, 0, 88, 0, 0, 0, 0});
        b.command = 1;
        frames(1);
        // Before battleStarted, hits leave the boss at its full 128.
        assertEquals("not started", 128, b.health);
        b.battleStarted = true;
        // command, health lost
        int[][] costs = {{1, 2}, {2, 3}, {3, 1}, {4, 4}, {5, 1}, {9, 0}};
        for (int[] c : costs) {
            int before = b.health;
            b.command = c[0];
            frames(1);
            assertEquals("command " + c[0], before - c[1], b.health);
            assertEquals(4, b.frameIndex);
        }
        b.posX = 45 << 10;
        b.command = 6;
        frames(1);
        assertEquals("6 does no damage", 117, b.health);
        b.command = 1;
        frames(1);
        // At 45 px, command 1's push back would go past 40 px, so it stops at the boss's minX of
        // 40.
        assertEquals("pushed back no further than minX", 40 << 10, b.posX);
        // With no effect left in the pool, the slam and the defeat go on without their effects
        while (Level.getInstance().spawn(3, -1) != null) {
        }
        b.setFrame(2, 2);
        b.think();
        b.setFrame(5, 0);
        while (!b.isAnimDone()) {
            b.advanceFrame();
        }
        b.think();
        // Even with no effect spawned, the finished defeat animation still stops the hero in frame
        // 15.
        assertEquals("the hero is stopped", 15, hero().frameIndex);
    }

    @Test
    public void addScoreGivesOneLifePerCallAndBoostPaysShieldThenHealth() throws Exception {
        Level lv = play(0);
        PlayerSprite h = ground(40);
        h.progress = 980;
        h.lives = 2;
        lv.redrawHud = false;
        // 980 + 50 = 1030 passes 1000 and gives a life and a HUD redraw.
        h.addScore(50);
        assertTrue(lv.redrawHud);
        assertEquals(3, h.lives);
        h.addScore(2000);
        // 1030 + 2000 = 3030 passes both 2000 and 3000, but only one life is added.
        assertEquals("one life however far", 4, h.lives);
        h.addScore(10);
        assertEquals(4, h.lives);
        assertEquals(3040, h.progress);
        h.shields = 1;
        // A shield is spent first, leaving health 20 and a cooldown of 2.
        assertTrue(h.useBoost());
        assertEquals(0, h.shields);
        assertEquals(20, h.health);
        assertEquals(2, h.cooldown);
        h.health = 6;
        assertTrue(h.useBoost());
        // With no shield the boost takes 4 health, from 6 to 2; at 5 it is refused and nothing
        // changes.
        assertEquals(2, h.health);
        h.health = 5;
        assertFalse(h.useBoost());
        assertEquals(5, h.health);
    }

    @Test
    public void triggersRunOnceAndResetFlagsRearmsOnlyAction1AndLatches() throws Exception {
        int t = playWith(1, 0);
        enter(t);
        frames(2);
        assertTrue(Level.triggerDone[t]);
        Level.getInstance().resetFlags();
        assertFalse("action 1 re-armed", Level.triggerDone[t]);
        t = playWith(3, 0);
        enter(t);
        frames(2);
        Level.getInstance().resetFlags();
        assertTrue("action 3 stays done", Level.triggerDone[t]);
        // An action-0 trigger is only latched, never marked done, and resetFlags clears the latch.
        t = playWith(0, 0);
        enter(t);
        frames(2);
        boolean[] latched = (boolean[]) level("triggerLatched");
        assertTrue(latched[t]);
        assertFalse("action 0 is never done", Level.triggerDone[t]);
        Level.getInstance().resetFlags();
        assertFalse(latched[t]);
    }

    @Test
    public void cellLoadingSpawnsNewIdsReleasesOldKeepsSharedAndDeadStayGone() throws Exception {
        Level lv = play(1);
        byte[][] cells = (byte[][]) level("cellSpawns");
        boolean[] removed = (boolean[]) level("removed");
        // Cells are 128 × 104 px and across of them fill a row; with across = 4, cell 5 is at
        // (128, 104).
        int across = lv.viewport.getWidth() / 128;
        java.lang.reflect.Field cur = Level.class.getDeclaredField("currentCell");
        cur.setAccessible(true);
        int dead = -1;
        for (int c = 0; c < cells.length; c++) {
            int prev = cur.getInt(lv);
            Sprite[] before = Level.actors.clone();
            lv.updateLoadedCell(c % across * 128, c / across * 104);
            for (int i = 1; i < Level.typeCount; i++) {
                // Ids are actor slots: in both cells the same object stays, only in the new one it
                // is spawned unless removed, only in the old one it is released.
                boolean inNew = has(cells[c], i), inOld = has(cells[prev], i);
                if (inNew && inOld) {
                    assertSame("shared id " + i, before[i], Level.actors[i]);
                } else if (inNew) {
                    assertTrue("spawned " + i, Level.actors[i] != null || removed[i]);
                } else if (inOld) {
                    assertNull("released " + i, Level.actors[i]);
                }
            }
            if (dead < 0) {
                for (int i = 1; i < Level.typeCount; i++) {
                    Sprite s = Level.actors[i];
                    // Picks the first chaser not in the next cell and kills it, so leaving the
                    // cell marks it removed.
                    if (s != null && (s.typeId == 1 || s.typeId == 2) && c + 1 < cells.length && !has(cells[c + 1], i)) {
                        s.health = 0;
                        dead = i;
                        break;
                    }
                }
            }
        }
        assertTrue("a dead chaser left behind", dead > 0 && removed[dead]);
        for (int c = 0; c < cells.length; c++) {
            lv.updateLoadedCell(c % across * 128, c / across * 104);
            // A second pass over every cell must never spawn the dead chaser again.
            assertNull("never back", Level.actors[dead]);
        }
    }

    static boolean has(byte[] list, int id) {
        // A cell with a null list holds no ids.
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i] == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void highScoresKeepOrderAndTiesDoNotDisplace() throws Exception {
        play(0);
        PlayerSprite h = ground(40);
        // Each run gives a score and the expected top three in slots 7, 9 and 11. A 400 tying the
        // 400 already held goes below it and pushes out 300.
        int[][] runs = {{400, 500, 400, 400}, {600, 600, 500, 400}, {100, 600, 500, 400}};
        GameMIDlet.setSaveValue(7, 500);
        GameMIDlet.setSaveValue(9, 400);
        GameMIDlet.setSaveValue(11, 300);
        for (int[] r : runs) {
            h.progress = r[0];
            view.saveHighScore();
            int[] best = {GameMIDlet.getSaveValue(7), GameMIDlet.getSaveValue(9), GameMIDlet.getSaveValue(11)};
            assertArrayEquals("after " + r[0], new int[] {r[1], r[2], r[3]}, best);
        }
        GameMIDlet.loadSave(1);
        // The in-memory counter is raised without being saved, so a stored value one lower shows
        // that nothing was written.
        GameMIDlet.saveData[0]++;
        h.progress = 400;
        view.saveHighScore();
        assertEquals("a tie places nothing, writes nothing", GameMIDlet.saveData[0] - 1, MenuTest.stored()[0]);
    }

    // Sprite.isOnScreen draws the hero only with his whole extent in the view, which stops at the map's edges
    @Test
    public void everyLevelKeepsTheHeroDrawnAtItsLeftEdgeAndAtTheTopOfHisJumps() throws Exception {
        for (int i = 0; i < 9; i++) {
            Level lv = play(i);
            java.util.Arrays.fill(Level.triggerDone, true);
            lv.state = 0;
            PlayerSprite h = hero();
            for (int key : new int[] {UP, LEFT, UP}) { // a jump at the start, the walk to the left, a jump there
                view.keyPressed(key);
                for (int f = 0; f < 40; f++) {
                    frames(1);
                    if (key == UP) {
                        view.keyReleased(key); // one jump; left stays held
                    }
                    // Clearing the actors every frame stops any of them from hurting or blocking
                    // the hero.
                    for (int a = 1; a < Level.actors.length; a++) {
                        lv.deleteActor(a);
                    }
                    assertTrue("level " + i + " hero at " + (h.posX >> 10) + "," + (h.posY >> 10), h.isOnScreen());
                }
                view.keyReleased(key);
            }
        }
    }

    @Test
    public void tilesOutsideTheMapAreSolid() throws Exception {
        Level lv = play(0);
        ground(40);
        Viewport vp = lv.viewport;
        // Clears the top-left tile so that inside (0) and outside (1) can be told apart.
        tiles(0, 0, 7, 7, 0);
        assertEquals(0, vp.tileAt(0, 0));
        assertEquals(1, vp.tileAt(-1, 0));
        assertEquals(1, vp.tileAt(0, -1));
        // -7 / 8 truncates to column 0, so only the negative check keeps x = -7 off the map.
        assertEquals(1, vp.tileAt(-7, 3));
        assertEquals(1, vp.tileAt(vp.getWidth(), 3));
        assertEquals(1, vp.tileAt(-1, vp.getHeight() - 1));
        assertEquals(1, vp.tileAt(3, vp.getHeight()));
        // Clears the top-right tile, so the last column inside reads 0 while x = getWidth reads 1.
        tiles(vp.getWidth() - 8, 0, vp.getWidth() - 1, 7, 0);
        assertEquals(0, vp.tileAt(vp.getWidth() - 1, 0));
    }
}
