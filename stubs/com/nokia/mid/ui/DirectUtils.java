// Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics turns
// ARGB 4444 pixels (format 4444) into ARGB 8888 and draws them as an RGB image (MicroEmulator's
// drawRGB ignores the clip, the alpha and the target's bounds); manipulation 8192 mirrors
// left-right and 16384 top-bottom.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                if (width <= 0 || height <= 0) {
                    return;
                }
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    int toRow = (manipulation & 16384) != 0 ? height - 1 - row : row;
                    for (int col = 0; col < width; col++) {
                        int toCol = (manipulation & 8192) != 0 ? width - 1 - col : col;
                        int p = pixels[offset + row * scanlength + col];
                        int a = transparency ? (p >> 12 & 15) * 17 : 255;
                        rgb[toRow * width + toCol] = a << 24 | (p >> 8 & 15) * 17 << 16
                                | (p >> 4 & 15) * 17 << 8 | (p & 15) * 17;
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, 0);
            }
        };
    }
}
