package game.sprite;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per JVM in MicroEmulator, stops GameView's own loop, hides the view from
 * the emulator's painting and drives frames itself: keys through keyPressed/keyReleased, one paint
 * per frame into a 128 x 128 image.
 */
final class Harness {
    // Key codes GameView.mapKeyCode reads
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    static final int K0 = 48, K1 = 49, K3 = 51, K5 = 53, K7 = 55, K9 = 57, POUND = 35;

    static GameMIDlet midlet;
    static GameView view;
    static Image image;
    static Graphics g;

    private Harness() {
    }

    static synchronized GameView start() throws Exception {
        if (view == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.sprite.GameMIDlet"});
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            view = midlet.view;
            Thread loop = view.gameThread;
            view.stop();
            loop.join(2000);
            // Another displayable takes the screen, so the emulator's event thread paints the view
            // no more. A callSerially runs after the events queued before it: the first after the
            // switch, which queues the view's hideNotify, the second after that.
            Display display = Display.getDisplay(midlet);
            display.setCurrent(new Canvas() {
                protected void paint(Graphics g) {
                }
            });
            for (int i = 0; i < 2; i++) {
                CountDownLatch queued = new CountDownLatch(1);
                display.callSerially(queued::countDown);
                queued.await();
            }
            if (view.isShown()) {
                throw new IllegalStateException("the emulator still shows the view");
            }
            image = Image.createImage(128, 128);
            g = image.getGraphics();
        }
        return view;
    }

    /** Paints n frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            view.paint(g);
        }
    }

    /** Paints frames about every 20 ms until done holds; returns the time it held, fails after limit ms. */
    static long until(BooleanSupplier done, long limit) throws InterruptedException {
        long t0 = System.currentTimeMillis();
        while (true) {
            frames(1);
            long t = System.currentTimeMillis() - t0;
            if (done.getAsBoolean()) {
                return t0 + t;
            }
            if (t > limit) {
                throw new AssertionError("not reached within " + limit + " ms (screen " + view.screen + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Press, one frame, release: a key a player taps. */
    static void tap(int key) {
        view.keyPressed(key);
        frames(1);
        view.keyReleased(key);
    }

    static int rgb(int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    /** Number of pixels of one colour in a rectangle of the last frame. */
    static int count(int rgb, int x, int y, int w, int h) {
        int[] p = new int[w * h];
        image.getRGB(p, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < p.length; i++) {
            if ((p[i] & 0xffffff) == rgb) {
                n++;
            }
        }
        return n;
    }

    /** A private field of GameView. */
    static Object get(String name) {
        try {
            return field(name).get(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(view, value);
    }

    private static Field field(String name) throws ReflectiveOperationException {
        Field f = GameView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The main menu as screen 14 leaves it, with the start's resources loaded; levels load afresh. */
    static GameView menu() throws Exception {
        start();
        if (view.sprites == null) {
            view.loadImages();
        }
        set("keyMode", 0);
        set("keyState", 0);
        set("phase", 0);
        view.navDir = 0;
        view.menuMin = 1;
        view.menuMax = 8;
        view.menuCursor = 1;
        view.screen = 2;
        Level.levelIndex = -1;
        return view;
    }

    /** Loads level index afresh through screen 3 and returns the level in play (screen 4). */
    static Level play(int index) throws Exception {
        menu();
        view.currentLevel = index;
        view.screen = 3;
        for (int i = 0; i < 10 && view.screen == 3; i++) {
            frames(1);
        }
        return Level.getInstance();
    }

    /**
     * A quiet test ground on the level's first screen: no actor but the hero, every trigger done,
     * empty tiles over x 0-255 px with a solid floor from y = 88 px down; the hero stands at x px on it.
     */
    static PlayerSprite ground(int x) throws Exception {
        Level lv = Level.getInstance();
        java.util.Arrays.fill(Level.triggerDone, true);
        lv.waitActor = 0;
        lv.state = 0;
        PlayerSprite h = hero();
        for (int pass = 0; pass < 2; pass++) {
            h.posX = x << 10;
            h.posY = 88 << 10;
            h.health = 20;
            h.cooldown = 0;
            h.accelX = h.accelY = h.accelStepX = h.accelStepY = 0;
            h.setFrame(0, 0);
            h.visible = true;
            frames(1); // the camera's cell is loaded
            for (int i = 1; i < Level.actors.length; i++) {
                lv.deleteActor(i);
            }
            tiles(0, 0, 255, 87, 0);
            tiles(0, 88, 255, 103, 1);
        }
        frames(1);
        return h;
    }

    /** Sets the tiles covering the px rectangle (x0, y0)-(x1, y1) of the current map to type. */
    static void tiles(int x0, int y0, int x1, int y1, int type) throws Exception {
        Viewport vp = Level.getInstance().viewport;
        Field f = Viewport.class.getDeclaredField("map");
        f.setAccessible(true);
        byte[] map = (byte[]) f.get(vp);
        int cols = vp.getWidth() / vp.tileWidth;
        for (int y = y0 / vp.tileHeight; y <= y1 / vp.tileHeight; y++) {
            for (int x = x0 / vp.tileWidth; x <= x1 / vp.tileWidth; x++) {
                map[y * cols + x] = (byte) type;
            }
        }
        vp.reset();
    }

    /**
     * Paints one frame into a Graphics that keeps each drawString as "y:text" and draws nothing
     * else, so what a text screen shows is read with no font deciding it.
     */
    static List<String> texts() {
        List<String> drawn = new ArrayList<>();
        view.paint(new Graphics() {
            public void setFont(Font font) {
            }

            public void setColor(int rgb) {
            }

            public void setClip(int x, int y, int w, int h) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(y + ":" + text);
            }
        });
        return drawn;
    }

    /** Paints up to n frames until done holds; fails if it never does. */
    static void within(int n, BooleanSupplier done) {
        for (int i = 0; i < n; i++) {
            frames(1);
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("not reached in " + n + " frames");
    }

    /** A private static field of Level. */
    static Object level(String name) throws Exception {
        Field f = Level.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Index of the level's first trigger with this action (byte 0), and byte at nonzero if at > 0. */
    static int trigger(int action, int at) throws Exception {
        byte[][] t = (byte[][]) level("triggerData");
        for (int i = 0; i < t.length; i++) {
            if (t[i][0] == action && (at <= 0 || t[i][at] != 0)) {
                return i;
            }
        }
        return -1;
    }

    /** Plays the first level that holds such a trigger, all triggers armed; returns the trigger's index. */
    static int playWith(int action, int at) throws Exception {
        for (int i = 0; i < 9; i++) {
            play(i);
            int t = trigger(action, at);
            if (t >= 0) {
                java.util.Arrays.fill(Level.triggerDone, false);
                Level.getInstance().state = 0;
                return t;
            }
        }
        throw new AssertionError("no level has trigger action " + action);
    }

    /** Puts the hero, standing, at the bottom middle of trigger i's rectangle. */
    static PlayerSprite enter(int i) throws Exception {
        byte[] t = ((byte[][]) level("triggerData"))[i];
        PlayerSprite h = hero();
        h.posX = (GameMIDlet.readIntLE(t, 10, 2) + GameMIDlet.readIntLE(t, 14, 2)) / 2 << 10;
        h.posY = GameMIDlet.readIntLE(t, 16, 2) << 10;
        h.accelX = h.accelY = 0;
        h.setFrame(0, 0);
        return h;
    }

    /** The first active actor of a type (in animation frame, unless frame < 0) in the level, or null. */
    static Sprite find(int type, int frame) {
        for (Sprite s : Level.actors) {
            if (s != null && s.active && s.typeId == type && (frame < 0 || s.frameIndex == frame)) {
                return s;
            }
        }
        return null;
    }

    /** Colours within 8 per channel: the host may round what it shows. */
    static boolean close(int a, int b) {
        for (int sh = 0; sh < 24; sh += 8) {
            if (Math.abs((a >> sh & 255) - (b >> sh & 255)) > 8) {
                return false;
            }
        }
        return true;
    }

    static PlayerSprite hero() {
        return Level.getInstance().getHero();
    }
}
