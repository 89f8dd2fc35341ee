/*
 * Loads indexed-color sprite sheets from a packed resource, caches them by index, and draws a
 * frame by expanding its 4-bit pixels through a chosen palette into one shared buffer of 16-bit
 * colors that DirectGraphics.drawPixels then draws. The loaded flags let callers free sheets in
 * one pass: resetLoaded clears the marks, load or markLoaded marks each sheet still needed, and
 * releaseUnused disposes the rest. Slot 0 is skipped by both passes and stays cached.
 */
package game.sprite;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {
    public static int pixelBufferSize = 5120;

    private int paletteCount;
    private int rowBytes;
    private int rowCount;
    private short frameCount;
    private short[] xOffset;
    private short[] firstRow;
    private short[] frameWidth;
    private short[] frameHeight;
    private byte[] paletteOffset;
    private byte[] pixelData;
    private short[][] palettes;
    private static SpriteSheet[] cache = new SpriteSheet[13];
    /**
     * Shared by every draw, so a frame's width times height must fit within pixelBufferSize
     * shorts.
     */
    private static short[] pixelBuffer = new short[SpriteSheet.pixelBufferSize];
    private static boolean[] loaded = new boolean[13];

    private SpriteSheet() {
    }

    // The frame index sits in the low 12 bits of frameRef; bits 31/30 and 15/14 are flip flags.
    public final void draw(Graphics g, int x, int y, int frameRef, int paletteIndex, int mode) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        int transform = 0;
        // A top-bit flag and its low-bit partner cancel when both are set; 8192 and 16384 are
        // DirectGraphics FLIP_HORIZONTAL and FLIP_VERTICAL.
        if (((frameRef >> 31 & 1) ^ (frameRef >> 15 & 1)) != 0) {
            transform = 8192;
        }
        if (((frameRef >> 30 & 1) ^ (frameRef >> 14 & 1)) != 0) {
            transform |= 16384;
        }

        int frame = frameRef & 4095;
        int width = this.frameWidth[frame];
        int height = this.frameHeight[frame];

        // Bits 31 and 30 also move the anchor to the right or bottom edge, e.g. frameRef
        // 0x80000005 draws frame 5 flipped with its right edge at x; bits 15 and 14 flip without
        // moving it.
        if ((frameRef & -2147483648) != 0) {
            x -= width;
        }
        if ((frameRef & 1073741824) != 0) {
            y -= height;
        }

        // Mode 0 culls frames wholly outside x 0 to 128 or y 24 to 128; any other mode always
        // draws.
        if (mode == 0 && (x + width < 0 || x > 128 || y + height < 24 || y > 128)) {
            return;
        }

        // Pixels are 4-bit palette indices packed two per byte.
        int index = 0;
        int paletteBase = this.paletteOffset[frame] << 4;
        // A row starts mid-byte when xOffset is odd, and the high nibble is the left pixel:
        // xOffset 3 and width 4 read the low nibble of byte 1, both nibbles of byte 2, then the
        // high nibble of byte 3.
        int oddStart = (this.xOffset[frame] % 2 == 1) ? 1 : 0;
        int xEnd = this.frameWidth[frame] - this.xOffset[frame] % 2;
        int oddEnd = (xEnd % 2 == 1) ? 1 : 0;
        int pairs = this.frameWidth[frame] / 2;
        int xPair = this.xOffset[frame] / 2;

        // With an odd start and even end, e.g. xOffset 3 and width 3, one more pass is needed to
        // cover the pixels after the first.
        if (oddStart != 0 && oddEnd == 0) {
            pairs++;
        }

        for (int r = this.firstRow[frame]; r < this.firstRow[frame] + this.frameHeight[frame]; r++) {
            int c = 0;
            if (oddStart != 0) {
                int nibble = this.pixelData[r * this.rowBytes + xPair] & 15;
                pixelBuffer[index++] = this.palettes[paletteIndex][paletteBase + nibble];
                c = 1;
            }

            for (; c < pairs; c++) {
                int packed = this.pixelData[r * this.rowBytes + c + xPair];
                pixelBuffer[index++] = this.palettes[paletteIndex][paletteBase + (packed >> 4 & 15)];
                pixelBuffer[index++] = this.palettes[paletteIndex][paletteBase + (packed & 15)];
            }

            if (oddEnd != 0) {
                int nibble = this.pixelData[r * this.rowBytes + c + xPair] >> 4 & 15;
                pixelBuffer[index++] = this.palettes[paletteIndex][paletteBase + nibble];
            }
        }

        // 4444 is the 16-bit ARGB 4444 format, so palette entries are 4-bit ARGB colors;
        // scanlength equals width because rows are packed tight in pixelBuffer.
        dg.drawPixels(pixelBuffer, true, 0, this.frameWidth[frame], x, y, this.frameWidth[frame], this.frameHeight[frame], transform, 4444);
    }

    /**
     * Clears marks from index 1 up; call this before marking the sheets to keep.
     */
    public static final void resetLoaded() {
        for (int i = 1; i < loaded.length; i++) {
            loaded[i] = false;
        }
    }

    /**
     * Frees every sheet from index 1 up that has not been marked since resetLoaded.
     */
    public static final void releaseUnused() {
        for (int i = 1; i < loaded.length; i++) {
            if (!loaded[i] && cache[i] != null) {
                cache[i].dispose();
                cache[i] = null;
            }
        }
    }

    public final void dispose() {
        this.xOffset = null;
        this.firstRow = null;
        this.frameWidth = null;
        this.frameHeight = null;
        this.paletteOffset = null;
        this.pixelData = null;

        for (int i = 0; i < this.paletteCount; i++) {
            this.palettes[i] = null;
        }

        this.palettes = null;
    }

    public static final void markLoaded(int index) {
        loaded[index] = true;
    }

    /**
     * Returns the cached sheet and marks it, or parses sheet index from the resource.
     */
    public static final SpriteSheet load(int index) {
        if (cache[index] != null) {
            loaded[index] = true;
            return cache[index];
        } else {
            SpriteSheet sheet = new SpriteSheet();

            try {
                InputStream input = GameMIDlet.openResource("/res/t.bin", index);
                GameMIDlet.readByte(input);

                sheet.frameCount = GameMIDlet.readShort(input);
                sheet.xOffset = new short[sheet.frameCount];
                sheet.firstRow = new short[sheet.frameCount];
                sheet.frameWidth = new short[sheet.frameCount];
                sheet.frameHeight = new short[sheet.frameCount];
                sheet.paletteOffset = new byte[sheet.frameCount];

                for (int i = 0; i < sheet.frameCount; i++) {
                    sheet.paletteOffset[i] = GameMIDlet.readByte(input);
                    sheet.xOffset[i] = GameMIDlet.readShort(input);
                    sheet.firstRow[i] = GameMIDlet.readShort(input);
                    // Width and height are unsigned bytes, hence the +256 for values above 127.
                    sheet.frameWidth[i] = (short) GameMIDlet.readByte(input);
                    if (sheet.frameWidth[i] < 0) {
                        sheet.frameWidth[i] += 256;
                    }

                    sheet.frameHeight[i] = (short) GameMIDlet.readByte(input);
                    if (sheet.frameHeight[i] < 0) {
                        sheet.frameHeight[i] += 256;
                    }
                }

                sheet.paletteCount = GameMIDlet.readByte(input);
                byte blocksPerPalette = GameMIDlet.readByte(input);
                // Each palette holds blocksPerPalette blocks of 16 colors; a frame's paletteOffset
                // picks the block.
                sheet.palettes = new short[sheet.paletteCount][blocksPerPalette << 4];

                for (int i = 0; i < sheet.paletteCount; i++) {
                    for (int j = 0; j < blocksPerPalette << 4; j++) {
                        sheet.palettes[i][j] = GameMIDlet.readShort(input);
                    }
                }

                // The row width read here is halved into bytes, matching two pixels per byte.
                sheet.rowBytes = GameMIDlet.readShort(input);
                sheet.rowCount = GameMIDlet.readShort(input);
                sheet.rowBytes /= 2;
                sheet.pixelData = new byte[sheet.rowBytes * sheet.rowCount];
                input.read(sheet.pixelData);
                cache[index] = sheet;
                loaded[index] = true;
                input.close();
            } catch (Exception e) {
            }

            // If reading failed, the partly filled sheet is still returned, but it was neither
            // cached nor marked.
            return sheet;
        }
    }
}
