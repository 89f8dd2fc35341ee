package game.sprite;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile layer: a map from entry map of /res/m.bin, drawn from a sprite sheet, and the view
 * onto it shown from y = 24 down. Tile types: 0 empty, 1 solid, 2 floor that holds only from
 * above, 3 door mark, 4 hanging bar; tile type t is drawn as sheet frame t.
 */
public final class Viewport {
    public int tileWidth;
    public int tileHeight;
    private int viewWidth;
    private int viewHeight;
    private int columns;
    private int rows;
    private byte[] map;
    private SpriteSheet tiles;
    private int palette;
    // Top-left of the view on the map, px, and what the offscreen image last showed
    private int viewX;
    private int viewY;
    private int drawnX;
    private int drawnY;
    private boolean stale = true;
    private Image image;

    public Viewport(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public final void load(int tileSet, int palette, int mapIndex) {
        tiles = SpriteSheet.load(tileSet);
        this.palette = palette;
        try {
            InputStream input = GameMIDlet.openResource("/res/m.bin", mapIndex);
            columns = GameMIDlet.readShort(input);
            rows = GameMIDlet.readShort(input);
            tileWidth = GameMIDlet.readByte(input);
            tileHeight = GameMIDlet.readByte(input);
            map = new byte[columns * rows];
            for (int read = 0; read < map.length; ) {
                read += input.read(map, read, map.length - read);
            }
            input.close();
        } catch (Exception e) {
        }
        stale = true;
    }

    // Outside the map every tile is solid.
    public final int tileAt(int x, int y) {
        if (x < 0 || y < 0) {
            return 1;
        }
        int column = x / tileWidth;
        int row = y / tileHeight;
        if (column >= columns || row >= rows) {
            return 1;
        }
        return map[row * columns + column];
    }

    public final int getWidth() {
        return columns * tileWidth;
    }

    public final int getHeight() {
        return rows * tileHeight;
    }

    public final void scrollTo(int x, int y) {
        viewX = x;
        viewY = y;
    }

    public final void reset() {
        stale = true;
    }

    /**
     * Repaints the offscreen tiles only when the view moved or after reset, shows them at (0, 24)
     * and leaves the clip on the play area for the sprites drawn next.
     */
    public final void draw(Graphics g) {
        if (image == null) {
            image = Image.createImage(viewWidth, viewHeight);
            stale = true;
        }
        if (stale || viewX != drawnX || viewY != drawnY) {
            Graphics ig = image.getGraphics();
            ig.setColor(0);
            ig.fillRect(0, 0, viewWidth, viewHeight);
            for (int row = viewY / tileHeight; row <= (viewY + viewHeight - 1) / tileHeight && row < rows; row++) {
                for (int column = viewX / tileWidth; column <= (viewX + viewWidth - 1) / tileWidth && column < columns; column++) {
                    int tile = map[row * columns + column];
                    if (tile != 0) {
                        tiles.draw(ig, column * tileWidth - viewX, row * tileHeight - viewY, tile, palette, 1);
                    }
                }
            }
            drawnX = viewX;
            drawnY = viewY;
            stale = false;
        }
        g.setClip(0, 24, viewWidth, viewHeight);
        g.drawImage(image, 0, 24, 20);
    }

    public final void dispose() {
        image = null;
        map = null;
        tiles = null;
    }
}
