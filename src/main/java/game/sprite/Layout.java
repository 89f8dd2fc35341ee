package game.sprite;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Animation template of one actor type, read from entry type of /res/a.bin: the sheet it draws
 * from, the extent of every frame around the anchor, and per animation the body and attack boxes
 * and the pieces of each tick.
 */
public final class Layout {
    public static Layout[] layouts = new Layout[16];

    public int[] boxLefts;
    public int[] boxRights;
    public int[] boxTops;
    public int[] boxBottoms;
    public int[] attackLefts;
    public int[] attackRights;
    public int[] attackTops;
    public int[] attackBottoms;
    // Extent of every frame around the anchor, in px
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    private int sheetIndex;
    private SpriteSheet sheet;
    // Per animation and tick: sheet frame with its flip bits 15/14, and the frame's top-left
    private short[][] pieceRefs;
    private byte[][] pieceXs;
    private byte[][] pieceYs;

    private Layout() {
    }

    /**
     * Reads the template once and marks its sheet loaded on every call, so the sheet survives the
     * next releaseUnused.
     */
    public static final void prepare(int type) {
        if (layouts[type] == null) {
            Layout layout = new Layout();
            try {
                InputStream input = GameMIDlet.openResource("/res/a.bin", type);
                layout.sheetIndex = GameMIDlet.readByte(input);
                layout.minX = GameMIDlet.readShort(input);
                layout.maxX = GameMIDlet.readShort(input);
                layout.minY = GameMIDlet.readShort(input);
                layout.maxY = GameMIDlet.readShort(input);
                int count = GameMIDlet.readByte(input);
                layout.boxLefts = new int[count];
                layout.boxRights = new int[count];
                layout.boxTops = new int[count];
                layout.boxBottoms = new int[count];
                layout.attackLefts = new int[count];
                layout.attackRights = new int[count];
                layout.attackTops = new int[count];
                layout.attackBottoms = new int[count];
                layout.pieceRefs = new short[count][];
                layout.pieceXs = new byte[count][];
                layout.pieceYs = new byte[count][];
                for (int i = 0; i < count; i++) {
                    layout.boxLefts[i] = GameMIDlet.readByte(input);
                    layout.boxRights[i] = GameMIDlet.readByte(input);
                    layout.boxTops[i] = GameMIDlet.readByte(input);
                    layout.boxBottoms[i] = GameMIDlet.readByte(input);
                    layout.attackLefts[i] = GameMIDlet.readByte(input);
                    layout.attackRights[i] = GameMIDlet.readByte(input);
                    layout.attackTops[i] = GameMIDlet.readByte(input);
                    layout.attackBottoms[i] = GameMIDlet.readByte(input);
                    int ticks = GameMIDlet.readByte(input);
                    layout.pieceRefs[i] = new short[ticks];
                    layout.pieceXs[i] = new byte[ticks];
                    layout.pieceYs[i] = new byte[ticks];
                    for (int j = 0; j < ticks; j++) {
                        layout.pieceRefs[i][j] = GameMIDlet.readShort(input);
                        layout.pieceXs[i][j] = GameMIDlet.readByte(input);
                        layout.pieceYs[i][j] = GameMIDlet.readByte(input);
                    }
                }
                input.close();
            } catch (Exception e) {
            }
            layouts[type] = layout;
        }
        layouts[type].sheet = SpriteSheet.load(layouts[type].sheetIndex);
    }

    public static final Layout forType(int type) {
        return layouts[type];
    }

    public static final void reset() {
        SpriteSheet.resetLoaded();
    }

    public static final void releaseUnused() {
        SpriteSheet.releaseUnused();
    }

    public final int count() {
        return pieceRefs.length;
    }

    // Ticks of the animation
    public final short frameCount(int anim) {
        return (short) pieceRefs[anim].length;
    }

    /**
     * Draws tick tick of animation flags & 0xffff with its anchor at (x, y). Bits 31 and 30 of
     * flags mirror the piece's offset and the piece itself; flip toggles the piece's bit 14.
     */
    public final void drawFrame(Graphics g, int x, int y, int flags, int tick, int flip, int palette) {
        int anim = flags & 0xffff;
        int frameRef = (flags & 0xC0000000) | (pieceRefs[anim][tick] & 0xffff ^ (flip << 14));
        int px = (flags & 0x80000000) != 0 ? x - pieceXs[anim][tick] : x + pieceXs[anim][tick];
        int py = (flags & 0x40000000) != 0 ? y - pieceYs[anim][tick] : y + pieceYs[anim][tick];
        sheet.draw(g, px, py, frameRef, palette, 0);
    }
}
