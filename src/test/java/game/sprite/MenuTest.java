/*
 * Drives the game through start-up, the main menu and the screens the menu opens, using the shared
 * Harness to tap keys and step frames. Each test then checks screen numbers, cursor fields, drawn
 * pixels and text, and the save block. Every test but the first begins from menu(), which leaves
 * the cursor on item 1 of 8; some set the cursor field directly instead of moving it.
 * GameMIDlet.saveData is shared static state, and stored() reads its persisted copy back, so a
 * test can tell a change in memory from one that was written to the store.
 */
package game.sprite;

import static game.sprite.Harness.*;
import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 1-10 and 21: the start, the menu, the screens it opens and the save. */
public class MenuTest {

    /**
     * Opens the store, creating it if absent, and returns the first record the enumeration yields.
     * Callers rely on a save already having been written, because with no record nextRecord
     * throws.
     */
    static byte[] stored() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("BloodyKiller", true);
        byte[] r = rs.enumerateRecords(null, null, false).nextRecord();
        rs.closeRecordStore();
        return r;
    }

    // Job 1
    @Test
    public void startShowsPicturesAsksForSoundShowsLogoThenMenu() throws Exception {
        GameView v = start();
        // Forces screen 0 at phase 0 so the timings below are measured from the first picture, not
        // from wherever start() left the view.
        v.screen = 0;
        set("phase", 0);
        // The gaps between the values until() returns are compared in milliseconds, each with some
        // slack below the duration named in its message.
        long splash = until(() -> rgb(64, 64) == 0x802020, 1000);
        assertEquals(0xEE1921, rgb(6, 24));
        long intro = until(() -> rgb(64, 20) == 0x5080C0, 4000);
        assertTrue("splash 2.2 s", intro - splash >= 2100);
        long title = until(() -> rgb(64, 50) == 0xC04040, 4000);
        assertTrue("intro 1.7 s", title - intro >= 1600);
        // Screen 7 asks about sound. The right soft key declines, which must clear saveData[1] in
        // memory and also byte 1 of the stored record.
        until(() -> v.screen == 7, 4000);
        tap(SOFT_R);
        assertEquals(14, v.screen);
        assertEquals(0, GameMIDlet.saveData[1]);
        assertEquals("choice saved", 0, stored()[1]);
        long logo = until(() -> rgb(64, 64) == 0x303060, 1000);
        long menu = until(() -> v.screen == 2, 9000);
        assertTrue("logo 6.8 s", menu - logo >= 6500);
        // Reaching the menu from start-up puts the cursor on item 1 with items 1 to 8 reachable;
        // item 0 is reachable only from the pause menu in PlayTest.
        assertEquals(1, v.menuCursor);
        assertEquals(1, v.menuMin);
        assertEquals(8, v.menuMax);
    }

    // Job 2
    @Test
    public void menuWrapsBothWaysAndFireOrLeftSoftSelects() throws Exception {
        GameView v = menu();
        tap(UP);
        // UP from item 1 wraps to 8, and DOWN from 8 wraps back to 1.
        assertEquals(8, v.menuCursor);
        tap(DOWN);
        assertEquals(1, v.menuCursor);
        // Three DOWN steps go from item 1 to item 4, the high scores, which both the left soft key
        // and FIRE open as screen 12.
        for (int i = 0; i < 3; i++) {
            tap(DOWN);
        }
        tap(SOFT_L);
        assertEquals("high scores", 12, v.screen);
        tap(SOFT_R);
        assertEquals(2, v.screen);
        tap(FIRE);
        assertEquals(12, v.screen);
    }

    // Job 3
    @Test
    public void newGameStoryScrollsThenLoadingBarThenLevelOne() throws Exception {
        GameView v = menu();
        // Progress is seeded with 5 so the assertion below proves that New game zeroes key 0
        // rather than finding it already 0.
        GameMIDlet.setSaveValue(0, 5);
        tap(FIRE);
        assertEquals(8, v.screen);
        assertEquals(0, v.currentLevel);
        assertEquals("progress reset", 0, GameMIDlet.getSaveValue(0));
        String line = GameMIDlet.loadString("/res/string.bin", 2).split("\r\n")[0];
        frames(9);
        // Each entry of texts() pairs a y position with a string. At phase 10 the first story line
        // sits at 128 - 10 = 118, and holding UP moves it to 89.
        assertEquals("128 - phase", "118:" + line, texts().get(0));
        assertEquals(10, get("phase"));
        v.keyPressed(UP);
        frames(4);
        assertEquals("text moved", "89:" + line, texts().get(0));
        v.keyReleased(UP);
        // Releasing UP and then DOWN leaves the phase at 45 and 33, and K5 skips the story
        // straight to loading screen 3.
        assertEquals(45, get("phase"));
        v.keyPressed(DOWN);
        frames(2);
        v.keyReleased(DOWN);
        assertEquals(33, get("phase"));
        tap(K5);
        assertEquals(3, v.screen);
        frames(2);
        // Pixels of 0x00FF00 are counted in a 100 by 1 strip at (14, 111); the count must rise two
        // frames later, showing the loading bar grows before level 0 opens on screen 4.
        int bar = count(0x00FF00, 14, 111, 100, 1);
        frames(2);
        assertTrue("bar grows", count(0x00FF00, 14, 111, 100, 1) > bar);
        within(8, () -> v.screen == 4);
        assertEquals(0, Level.levelIndex);
        assertEquals("new game lives", 2, hero().lives);
        assertEquals(0, hero().progress);
    }

    // Job 4
    @Test
    public void continueLoadsTheSaveOrShowsNoRecord() throws Exception {
        GameView v = menu();
        // Byte 6 at -1 means no level is recorded, so Continue opens screen 16, which must draw
        // something other than all-zero pixels.
        GameMIDlet.saveData[6] = -1;
        v.menuCursor = 2;
        tap(FIRE);
        assertEquals(16, v.screen);
        assertTrue(128 * 128 > count(0, 0, 0, 128, 128));
        tap(SOFT_R);
        assertEquals(2, v.screen);
        // Level 2 is in byte 0, 3 lives in byte 2, 4 shields in byte 3, and progress 0xD2 + 0x04 *
        // 256 = 1234 in bytes 4-5. loadSave(1) writes the block to the store and loadSave(2) then
        // resets memory, so the values checked after Continue must come from the stored record.
        GameMIDlet.saveData = new byte[] {2, 0, 3, 4, (byte) 0xD2, 0x04, 2, 0, 0, 0, 0, 0, 0};
        GameMIDlet.loadSave(1);
        GameMIDlet.loadSave(2);
        tap(FIRE);
        within(8, () -> v.screen == 4);
        assertEquals(2, Level.levelIndex);
        assertEquals(3, hero().lives);
        assertEquals(4, hero().shields);
        assertEquals(1234, hero().progress);
    }

    // Job 5
    @Test
    public void soundItemTogglesAndShowsItsStateAndSilenceMeansNoSound() throws Exception {
        GameView v = menu();
        GameMIDlet.saveData[1] = 1;
        v.menuCursor = 3;
        // Byte 1 drives the label at y 17: menuLabels[3] while sound is on, menuLabels[9] while it
        // is off.
        assertEquals("label shows on", "17:" + GameView.menuLabels[3], texts().get(0));
        tap(FIRE);
        assertEquals(0, GameMIDlet.saveData[1]);
        assertEquals("label shows off", "17:" + GameView.menuLabels[9], texts().get(0));
        // With sound off playSound must leave currentSound at -1; once FIRE turns sound on again,
        // the same call sets it to 2.
        GameMIDlet.currentSound = -1;
        GameMIDlet.playSound(2, 1, 200);
        assertEquals(-1, GameMIDlet.currentSound);
        tap(FIRE);
        assertEquals(1, GameMIDlet.saveData[1]);
        GameMIDlet.playSound(2, 1, 200);
        assertEquals(2, GameMIDlet.currentSound);
        // Stops the sound and switches it off again so later tests start silent.
        GameMIDlet.sounds[2].stop();
        GameMIDlet.saveData[1] = 0;
    }

    // Job 6 (kept by saveHighScore: PlayTest's jobs 19 and 20)
    @Test
    public void highScoresShowTheThreeBest() throws Exception {
        GameView v = menu();
        for (int i = 0; i < 3; i++) {
            // The high scores sit in keys 7, 9 and 11, seeded here as 900, 800 and 700, and are
            // expected at y 45, 65 and 85.
            GameMIDlet.setSaveValue(7 + 2 * i, 900 - 100 * i);
        }
        v.menuCursor = 4;
        tap(FIRE);
        assertEquals(12, v.screen);
        List<String> shown = texts();
        for (int i = 0; i < 3; i++) {
            assertTrue("row " + i + " shows its score", shown.contains((45 + 20 * i) + ":" + (900 - 100 * i)));
        }
        tap(SOFT_R);
        assertEquals(2, v.screen);
    }

    // Jobs 7 and 8
    @Test
    public void helpAndAboutPageWithLeftSoftAndGoBackWithRightSoft() throws Exception {
        GameView v = menu();
        v.menuCursor = 5;
        tap(FIRE);
        assertEquals(9, v.screen);
        String[] lines = GameMIDlet.loadString("/res/string.bin", 0).split("\r\n");
        assertEquals("14:" + lines[0], texts().get(0));
        int[] phases = new int[6];
        for (int i = 0; i < 6; i++) {
            tap(SOFT_L);
            phases[i] = (Integer) get("phase");
        }
        assertArrayEquals(new int[] {6, 12, 18, 24, 30, 0}, phases);
        tap(SOFT_L);
        assertEquals("page 2", "14:" + lines[6], texts().get(0));
        tap(SOFT_R);
        assertEquals(2, v.screen);
        // About, item 6, opens screen 10, and its phase cycles 6 then 0.
        v.menuCursor = 6;
        tap(FIRE);
        assertEquals(10, v.screen);
        tap(SOFT_L);
        assertEquals(6, get("phase"));
        tap(SOFT_L);
        assertEquals(0, get("phase"));
        tap(SOFT_R);
        assertEquals(2, v.screen);
    }

    // Job 9
    @Test
    public void levelSelectWrapsUpToHighestLevelOrShowsNoRecord() throws Exception {
        GameView v = menu();
        // With no recorded level, DOWN has nothing to move to and selectedLevel stays 0.
        GameMIDlet.saveData[6] = -1;
        v.menuCursor = 7;
        tap(FIRE);
        assertEquals(11, v.screen);
        tap(DOWN);
        assertEquals("nothing to choose", 0, v.selectedLevel);
        tap(SOFT_R);
        assertEquals(2, v.screen);
        // With byte 6 = 2, levels 0 to 2 can be chosen and the cursor wraps: DOWN gives 1, 2, 0
        // and UP from 0 gives 2. FIRE then loads level 2 through screen 3.
        GameMIDlet.saveData[6] = 2;
        tap(FIRE);
        int[] seen = new int[4];
        int[] keys = {DOWN, DOWN, DOWN, UP};
        for (int i = 0; i < 4; i++) {
            tap(keys[i]);
            seen[i] = v.selectedLevel;
        }
        assertArrayEquals(new int[] {1, 2, 0, 2}, seen);
        tap(FIRE);
        assertEquals(3, v.screen);
        within(8, () -> v.screen == 4);
        assertEquals(2, Level.levelIndex);
    }

    // Job 21
    @Test
    public void savesLiveInTheRecordStoreAndSurviveARestart() throws Exception {
        GameView v = menu();
        // The block is written twice and memory is then scrambled. loadImages must bring the block
        // back from the store, and the store must still hold one record, so a second save replaces
        // the first instead of adding to it.
        byte[] save = {3, 0, 4, 2, 0x10, 0x27, 3, 1, 2, 3, 4, 5, 6};
        GameMIDlet.saveData = save.clone();
        GameMIDlet.loadSave(1);
        GameMIDlet.loadSave(1);
        GameMIDlet.saveData = new byte[] {0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        v.loadImages();
        assertArrayEquals("loaded at the start", save, GameMIDlet.saveData);
        RecordStore rs = RecordStore.openRecordStore("BloodyKiller", false);
        assertEquals("one save", 1, rs.getNumRecords());
        rs.closeRecordStore();
    }

    // Job 10
    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameView v = menu();
        v.menuCursor = 8;
        tap(FIRE);
        // Choosing Exit ends the MIDlet, so the emulator no longer reports the harness midlet as
        // current.
        assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
