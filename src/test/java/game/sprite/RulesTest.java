/*
 * Checks the rules the play tests build on without a level: keyed values in the save block and its
 * reset, little-endian number reading, packed resource files, and the frame and box rules of
 * Sprite. layout() builds a two-animation Layout by hand through reflection, so the Sprite tests
 * read no resource file. The save test restores the block it changes before it ends.
 */
package game.sprite;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

/** The rules the jobs rest on that need no level: save block, number and resource readers, frames, boxes. */
public class RulesTest {

    /** A template of two animations: 0 with 3 ticks, 1 with 1 tick. */
    static Layout layout() throws Exception {
        // The constructor and pieceRefs are opened by reflection, and each inner array's length is
        // an animation's tick count. The boxes of animation 1 have zero height, which the overlap
        // test relies on.
        Constructor<Layout> c = Layout.class.getDeclaredConstructor();
        c.setAccessible(true);
        Layout l = c.newInstance();
        l.boxLefts = new int[] {-3, -1};
        l.boxRights = new int[] {5, 1};
        l.boxTops = new int[] {-10, 0};
        l.boxBottoms = new int[] {0, 0};
        l.attackLefts = new int[] {2, 0};
        l.attackRights = new int[] {9, 0};
        l.attackTops = new int[] {-8, 0};
        l.attackBottoms = new int[] {-2, 0};
        Field f = Layout.class.getDeclaredField("pieceRefs");
        f.setAccessible(true);
        f.set(l, new short[][] {new short[3], new short[1]});
        return l;
    }

    @Test
    public void saveBlockKeepsWidthsSignsAndResetKeepsSoundAndRecords() throws Exception {
        Harness.start();
        byte[] keep = GameMIDlet.saveData.clone();
        // Key 4 is 16 bits little-endian over bytes 4-5, so 0x12345 keeps 0x2345 with 0x23 in byte
        // 5. Key 7 reads back signed (40000 - 65536 = -25536) and key 6 is one signed byte (255 →
        // -1). Indices 5, 8, 10, 12 and 13 are not keys: they read 0 and writes to them change
        // nothing.
        GameMIDlet.setSaveValue(4, 0x12345);
        assertEquals("low 16 bits", 0x2345, GameMIDlet.getSaveValue(4));
        assertEquals(0x23, GameMIDlet.saveData[5]);
        GameMIDlet.setSaveValue(7, 40000);
        assertEquals("signed", 40000 - 65536, GameMIDlet.getSaveValue(7));
        GameMIDlet.setSaveValue(6, 255);
        assertEquals(-1, GameMIDlet.getSaveValue(6));
        for (int upper : new int[] {5, 8, 10, 12, 13}) {
            assertEquals("not a key: " + upper, 0, GameMIDlet.getSaveValue(upper));
        }
        byte[] before = GameMIDlet.saveData.clone();
        GameMIDlet.setSaveValue(5, 9);
        GameMIDlet.setSaveValue(13, 9);
        assertArrayEquals("unknown keys ignored", before, GameMIDlet.saveData);

        // Stores a block with loadSave(1), then resets with loadSave(2). Bytes 0 and 3-5 clear,
        // byte 2 becomes 2, and byte 1 and bytes 6-12 stay, while the store keeps the block as
        // written.
        GameMIDlet.saveData = new byte[] {4, 0, 7, 3, 1, 2, 5, 1, 2, 3, 4, 5, 6};
        GameMIDlet.loadSave(1);
        GameMIDlet.saveData[0] = 6;
        GameMIDlet.loadSave(2);
        assertArrayEquals(new byte[] {0, 0, 2, 0, 0, 0, 5, 1, 2, 3, 4, 5, 6}, GameMIDlet.saveData);
        assertArrayEquals("reset writes nothing", new byte[] {4, 0, 7, 3, 1, 2, 5, 1, 2, 3, 4, 5, 6}, MenuTest.stored());
        // Puts back the block from before the test and stores it, so other tests see the same
        // save.
        GameMIDlet.saveData = keep;
        GameMIDlet.loadSave(1);
    }

    @Test
    public void readIntLESignExtendsOnlyTheTopByte() throws Exception {
        // Bytes are read little-endian and only the top byte is sign-extended. 0x00, 0xFF gives
        // 0xFF00 = -256. Three bytes 0x12, 0xFF, 0x00 give 0xFF12, because 0xFF is not the top
        // byte there. 0, 0, 0, 0x80 gives Integer.MIN_VALUE. readShort reads two stream bytes the
        // same way: 0xFF, 0x00 → 255 and 0x00, 0x80 → -32768.
        byte[] b = {0x34, 0x12, 0x00, (byte) 0xFF, (byte) 0xFF, 0x7F, 0, 0, 0, (byte) 0x80};
        assertEquals(0x1234, GameMIDlet.readIntLE(b, 0, 2));
        assertEquals(-256, GameMIDlet.readIntLE(b, 2, 2));
        assertEquals(-1, GameMIDlet.readIntLE(b, 3, 1));
        assertEquals(32767, GameMIDlet.readIntLE(b, 4, 2));
        assertEquals(0xFF12, GameMIDlet.readIntLE(new byte[] {0x12, (byte) 0xFF, 0}, 0, 3));
        assertEquals(Integer.MIN_VALUE, GameMIDlet.readIntLE(b, 6, 4));
        InputStream in = new ByteArrayInputStream(new byte[] {(byte) 0xFF, 0x00, 0x00, (byte) 0x80});
        assertEquals(255, GameMIDlet.readShort(in));
        assertEquals(-32768, GameMIDlet.readShort(in));
    }

    @Test
    public void packedEntriesTakeTheirSizeFromTheNextOffset() throws Exception {
        Harness.start();
        // Each entry must begin with the first PNG signature byte and end with the 12 bytes in
        // iend, showing that an entry's size is the gap to the next offset.
        byte[] iend = {0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42, 0x60, (byte) 0x82};
        for (int i = 0; i < 6; i++) {
            byte[] png = GameMIDlet.readResource("/res/logo.bin", i);
            assertEquals("PNG starts entry " + i, (byte) 0x89, png[0]);
            assertArrayEquals("PNG ends entry " + i, iend, Arrays.copyOfRange(png, png.length - 12, png.length));
        }
        // Entry 6 has no following offset, so its size is 0.
        assertEquals("no next offset: size 0", 0, GameMIDlet.readResource("/res/logo.bin", 6).length);
        // openResource streams the same bytes as readResource, and an index outside the table
        // falls back to entry 0.
        InputStream in = GameMIDlet.openResource("/res/logo.bin", 3);
        byte[] head = new byte[40];
        in.read(head);
        assertArrayEquals(Arrays.copyOf(GameMIDlet.readResource("/res/logo.bin", 3), 40), head);
        in = GameMIDlet.openResource("/res/logo.bin", 99);
        in.read(head);
        assertArrayEquals("outside the table: entry 0", Arrays.copyOf(GameMIDlet.readResource("/res/logo.bin", 0), 40), head);
        // Help has 36 lines, six pages of 6 for the help screen's phases, and the story and ending
        // have 32.
        assertEquals("help: 36 lines", 36, GameMIDlet.loadString("/res/string.bin", 0).split("\r\n").length);
        assertEquals("story and ending", 32, GameMIDlet.loadString("/res/string.bin", 2).split("\r\n").length);
    }

    @Test
    public void setFrameMirrorsBoxesAndOutOfRangeKeepsThem() throws Exception {
        Sprite s = new Sprite(0, layout());
        // Flag 0x80000000 mirrors horizontally: the box -3..5 becomes -5..3 and the attack box
        // 2..9 becomes -9..-2, with tops unchanged. The second argument is the starting tick.
        s.setFrame(0x80000000, 1);
        assertArrayEquals(new int[] {-5, 3, -10, 0, -9, -2, -8, -2},
                new int[] {s.boxLeft, s.boxRight, s.boxTop, s.boxBottom, s.attackLeft, s.attackRight, s.attackTop, s.attackBottom});
        assertEquals(0x80000000, s.direction);
        assertEquals(1, s.frameTick);
        assertEquals(3, s.frameCount);
        s.setFrame(0x40000000 | 5, 0);
        // Flag 0x40000000 mirrors vertically: the top -10..0 becomes 0..10 and the attack -8..-2
        // becomes 2..8.
        s.setFrame(0x40000000, 0);
        assertArrayEquals(new int[] {-3, 5, 0, 10, 2, 9, 2, 8},
                new int[] {s.boxLeft, s.boxRight, s.boxTop, s.boxBottom, s.attackLeft, s.attackRight, s.attackTop, s.attackBottom});
        // Animation 2 does not exist: flags still take the new value, but boxes keep their last
        // values and frameIndex reads 0.
        s.setFrame(0x80000000 | 2, 0);
        assertEquals("flags kept", 0x80000002, s.flags);
        assertEquals("boxes kept", 0, s.boxTop);
        assertEquals(0, s.frameIndex);
        // Without looping, advancing past animation 0's 3 ticks holds on tick 2. A looping
        // one-tick animation wraps to 0 and still counts as done.
        s.looping = false;
        s.advanceFrame();
        s.advanceFrame();
        s.advanceFrame();
        assertEquals("holds on its last tick", 2, s.frameTick);
        assertTrue(s.isAnimDone());
        s.looping = true;
        s.setFrame(1, 0);
        s.advanceFrame();
        assertEquals(0, s.frameTick);
        assertTrue(s.isAnimDone());
    }

    @Test
    public void overlapsCountsTouchingEdgesAndNeverZeroBoxes() throws Exception {
        Sprite s = new Sprite(0, layout());
        Sprite t = new Sprite(0, layout());
        // Frame 0 at (100, 50) gives a body box of 97..105 by 40..50. Touching edges count as
        // overlap, a gap of 1 does not, and a zero-width rectangle never overlaps.
        s.setFrame(0, 0);
        s.posX = 100 << 10;
        s.posY = 50 << 10;
        assertTrue(s.overlaps(105, 50, 110, 60));
        assertFalse(s.overlaps(106, 50, 110, 60));
        assertTrue(s.overlaps(90, 30, 97, 40));
        assertFalse(s.overlaps(90, 30, 96, 40));
        assertFalse("zero-width page", s.overlaps(100, 30, 100, 60));
        // In mode 1, t's body at 106..114 by 38..48 meets s's attack box at 102..109 by 42..48;
        // mode 2 names no box. At x 113, t's body starts at 110 and misses.
        t.setFrame(0, 0);
        t.posX = 109 << 10;
        t.posY = 48 << 10;
        assertTrue("attack box reaches", s.collidesWith(t, 1));
        assertFalse("no such box", s.collidesWith(t, 2));
        t.posX = 113 << 10;
        assertFalse(s.collidesWith(t, 1));
        // The box of animation 1 has zero height, so it overlaps nothing.
        t.setFrame(1, 0);
        t.posX = 100 << 10;
        assertFalse("zero-height box", t.overlaps(0, 0, 200, 200));
    }
}
