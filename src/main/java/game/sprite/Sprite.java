package game.sprite;

import javax.microedition.lcdui.Graphics;

// Sprite engine: sprite-strip animation, AI hooks, AABB hitbox management
// posX/posY/velX/velY are in fixed-point (1px = 1024 units); spawnIndex = slot index in the level
public class Sprite {
    // True while the sprite occupies a level slot
    public boolean active;
    // Set by hitFloor while standing on ground, cleared while airborne
    public boolean visible;
    // Actor type id
    protected int    typeId;
    // Blink countdown; the sprite is hidden on alternate ticks while nonzero
    protected int     delay;
    protected int     flags;
    // Index of the current animation frame;
    protected int       frameIndex;
    protected int       direction;
    protected boolean animDone;
    // true = animation loops, false = holds on its last frame
    protected boolean looping;
    protected int     frameTick;
    protected short   frameCount;
    // ==========================================================================
    // Body collision rectangle
    // Coordinates are signed, relative to posX/posY in pixels
    protected int boxLeft;
    protected int boxRight;
    protected int boxTop;
    protected int boxBottom;
    // ==========================================================================
    // Attack collision rectangle
    protected int attackLeft;
    protected int attackRight;
    protected int attackTop;
    protected int attackBottom;
    // ==========================================================================  
    // Slot index of this sprite in the level  
    public int spawnIndex;
    // Position in fixed-point units (1 pixel = 1024 units)
    public    int posX;
    public    int posY;
    // Horizontal/Vertical velocity in fixed-point units per tick
    public    int velX;
    public    int velY;
    // Velocity/acceleration
    public    int accelY;
    public    int accelX;
    public    int accelStepX;
    // Per-tick step added to accelY (gravity)
    public    int accelStepY;
    // Movement limits in fixed-point units
    public    int limitX;
    public    int limitY;

    // Palette passed to the frame renderer
    public    int    palette;
    // Flip value passed to the frame renderer
    public    int flip;
    // Actor state; states 0 and 3 cannot be hit
    public    int state;
    // Ticks the sprite stays hidden after a hit
    public    int stunFrames;
    // Current HP
    public    int health;
    // Pending hit command the sprite will consume
    public    int command;
    // Ticks during which the sprite cannot be hit
    public    int cooldown;
    protected int pendingHits;
    public    int idleTimer;
    // Draw order; lower draws first, ties fall to Level's priorityTable
    public    int priority;
    // Per-class timers and tallies
    protected int countdown;
    protected int counter;
    protected int hitTimer;
    // Animation template holding per-direction hitbox/frame data
    protected Layout frameTable;
    // Reference to the game world for coordinate/viewport queries
    protected GameView world;
    // Active game state reference
    protected Level   game;
    // Tile map used for collision queries
    protected Viewport    viewport;

    // Base constructor sets frame table and active state
    public Sprite(int monsterType, Layout animData) {
        this.typeId = monsterType;
        frameTable = animData;
        active = false;
    }

    // Loads sprite state from a raw spawn-table record:
    protected boolean loadState(byte[] actorData) {
        // Bytes 1-2 and 3-4 hold pixel coordinates; shifting by 10 converts them to fixed point.
        posX  = GameMIDlet.readIntLE(actorData, 1, 2) << 10;
        posY  = GameMIDlet.readIntLE(actorData, 3, 2) << 10;
        flip = actorData[6];
        // Byte 5 holds the frame in its low six bits; bit 7 becomes horizontal flip (bit 31) and
        // bit 6 vertical flip (bit 30). 0x83 is frame 3, flipped horizontally.
        int packedFrame = actorData[5] & 0x3f;
        if ((actorData[5] & 0x80) != 0) packedFrame |= 0x80000000;
        if ((actorData[5] & 0x40) != 0) packedFrame |= 0x40000000;
        setFrame(packedFrame, 0);
        velY = 0;
        velX  = 0;
        accelY = 0;
        accelX = 0;
        accelStepY = 0;
        accelStepX = 0;
        limitX = 20 * 1024;
        limitY = 31 * 1024;
        delay    = 0;
        palette   = 0;
        visible = true;
        looping = true;
        pendingHits = 0;
        idleTimer      = 0;
        cooldown    = 0;
        stunFrames   = 0;
        return true;
    }

    // Registers the sprite with the level at a specific actor-table slot, Returns a reference to this sprite for fluent chaining
    public final Sprite bind(int slot) {
        spawnIndex = slot;
        active  = true;
        // Call bind before any method that uses game, world or viewport.
        game  = Level.getInstance();
        world    = game.host;
        viewport     = game.viewport;
        return this;
    }

    // Passes this sprite's slot to the level's removeActor
    public final void removeForGood() {
        game.removeActor(spawnIndex);
    }

    // Passes this sprite's slot to the level's deleteActor
    public final void unregister() {
        game.deleteActor(spawnIndex);
    }

    // Applies a raw flags word and initialises frame state:
    //   flags bits 0-15  = localFrameIndex
    //   flags bit  31    = flip horizontally
    //   flags bit  30    = flip vertically
    public final void setFrame(int frameFlags, int entryTick) {
        // flags is stored before the range check. An out-of-range frame still changes the flip
        // bits that draw and isOnScreen read, while the boxes keep the previous frame.
        flags = frameFlags;
        int f = frameFlags & 0xffff;
        if (f < 0 || f >= frameTable.count()) return;
        if ((flags & 0x80000000) == 0) {
            // Unflipped: use boxLeft/Right directly
            boxLeft   = frameTable.boxLefts  [f];
            boxRight  = frameTable.boxRights [f];
            attackLeft    = frameTable.attackLefts[f];
            attackRight   = frameTable.attackRights[f];
        } else {
            // Flipped: negate and swap boxLeft/Right
            boxLeft   = -frameTable.boxRights [f];
            boxRight  = -frameTable.boxLefts  [f];
            attackLeft    = -frameTable.attackRights[f];
            attackRight   = -frameTable.attackLefts [f];
        }
        if ((flags & 0x40000000) == 0) {
            // Unflipped: use top/bottom directly
            boxTop   = frameTable.boxTops   [f];
            boxBottom  = frameTable.boxBottoms[f];
            attackTop    = frameTable.attackTops  [f];
            attackBottom   = frameTable.attackBottoms [f];
        } else {
            // Flipped: negate and swap top/bottom
            boxTop   = -frameTable.boxBottoms [f];
            boxBottom  = -frameTable.boxTops    [f];
            attackTop    = -frameTable.attackBottoms[f];
            attackBottom   = -frameTable.attackTops   [f];
        }
        frameCount      = frameTable.frameCount(f);
        frameTick        = entryTick;
        animDone       = false;
        frameIndex       = f;
        // direction keeps the top four bits, so "n | direction" preserves facing and vertical
        // flip.
        direction = frameFlags & 0xf0000000;
    }

    // Advances by one game tick; sets animDone=true on completion
    public final void advanceFrame() {
        frameTick++;
        if (frameTick >= frameCount) {
            // A non-looping animation holds at frameCount - 1. animDone then stays true until the
            // next setFrame, in both modes.
            if (looping) frameTick = 0;
            else         frameTick--;
            animDone = true;
        }
    }

    // Returns true when the current animation sequence has reached its last frame
    public final boolean isAnimDone() {
        return animDone;
    }

    // Euler integration
    public void update() {
        advanceFrame();
        // Velocity is taken from accel before accel is stepped, so a new step acts one tick late.
        // Starting at accelY 0 with a 5px step moves 0, then 5px, then 10px.
        velX = accelX; velY = accelY;
        accelX += accelStepX; accelY+= accelStepY; posX += velX; posY+= velY;
    }

    // Subclass AI hook; default no-op
    public void think() {}

    // Checks attack hitboxes against all other active actors and sets their commands
    public void checkHits() {
        for (int i = 0; i < Level.actorsCopy.length; i++) {
            Sprite other = Level.actorsCopy[i];
            if (other == null || other == this || !other.active
                    || other.state == 3)          continue;
            if (other.state == 0)                 continue;
            if (other.health <= 0)               continue;
            if (other.cooldown != 0)     continue;
            if (!collidesWith(other, 1)) continue;
            // The command depends on this sprite's type, and it overwrites any command the target
            // already had.
            if (typeId == 8 || typeId == 3) other.command = 6; 
            else if (typeId == 13) other.command = 10; 
            else other.command = 8; 
        }
    }

    // Returns false if the sprite is hidden or scrolled out of the screen viewport
    public final boolean isOnScreen() {
        if (stunFrames != 0)  return false;
        // This call decrements delay as a side effect. The sprite is hidden when delay reaches 0
        // and on even values: from 4 it goes 3 shown, 2 hidden, 1 shown, 0 hidden.
        if (delay      != 0 && (--delay <= 0 || (delay & 1) == 0)) return false;
        int ox = (posX >> 10) - (world.worldX >> 10);
        int oy = (posY >> 10) - (world.worldY >> 10) + 24; // +24 = vertical screen offset
        int flipH = flags & 0x80000000;
        int flipV  = flags & 0x40000000;
        int rightEdge;
        int minX;
        if (flipH != 0) {
            // Flipped X: maxX and minX swap sign
            rightEdge = -frameTable.minX;
            minX  = -frameTable.maxX;
        } else {
            rightEdge  = frameTable.maxX;
            minX  = frameTable.minX;
        }
        // The whole frame extent must fit inside x 0 to 128 and y 24 to 128; a partly visible
        // sprite counts as off screen.
        if (ox + minX < 0 || ox + rightEdge > 128) return false;
        int bottomEdge;
        int minY;
        if (flipV != 0) {
            // Flipped Y: maxY and minY swap sign
            bottomEdge  = -frameTable.minY;
            minY  = -frameTable.maxY;
        } else {
            bottomEdge  = frameTable.maxY;
            minY  = frameTable.minY;
        }
        if (oy + minY < 24 || oy + bottomEdge  > 128) return false;
        return true;
    }

    // Spawns effect 8 at this sprite's position
    public final void spawnEffect() {
        Minion efx = (Minion) Level.getInstance().spawn(3, -1);
        if (efx != null) {
            efx.spawn(8, posX, posY, direction);
        }
    }

    // Draws the current frame at this sprite's world position.
    public final void draw(Graphics g,
                           int camFracX, int camFracY) {
        // Convert world position to screen pixel coordinates
        int localMinX = (posX >> 10) - camFracX;
        int localMinY = (posY >> 10) - camFracY + 24; // +24 = vertical screen offset
        frameTable.drawFrame(g, localMinX, localMinY, flags, frameTick, flip, palette);
    }

    // True if page (left,top)-(right,bottom) overlaps this sprite's hitbox in world space
    public final boolean overlaps(int pageLeft, int pageTop,
                                  int pageRight, int pageBottom) {
        // A zero-width or zero-height box never collides.
        if (boxLeft == boxRight || boxTop == boxBottom)
        {
            return false;
        }
        if (pageLeft == pageRight || pageTop == pageBottom) 
        {
            return false;
        }
        int left   = (posX >> 10) + boxLeft;
        int right  = (posX >> 10) + boxRight;
        int top    = (posY >> 10) + boxTop;
        int bottom = (posY >> 10) + boxBottom;
        // Edges are inclusive, so boxes that only touch still overlap.
        return !(right < pageLeft || left > pageRight
              || bottom < pageTop  || top  > pageBottom);
    }

    // Tests whether the source hitbox overlaps the target at its current world position
    // hitboxType 0 = source is the body rect, 1 = the attack rect
    protected final boolean collidesWith(Sprite other, int hitboxType) {
        int srcLeft = 0;
        int srcRight = 0;
        int srcTop = 0;
        int srcBottom = 0;
        // Any other hitboxType leaves a zero box, so the test is false.
        switch (hitboxType) {
            case 0: srcLeft = boxLeft;  srcRight = boxRight; srcTop = boxTop; srcBottom = boxBottom; break;
            case 1: srcLeft = attackLeft;   srcRight = attackRight;  srcTop = attackTop;  srcBottom = attackBottom; break;
        }
        int left  = srcLeft + (posX >> 10);
        int right  = srcRight   + (posX >> 10);
        int top    = srcTop   + (posY >> 10);
        int bottom   = srcBottom  + (posY >> 10);
        return other.overlaps(left, top, right, bottom);
    }

    // Returns true if this sprite's slot index is at or beyond Level.typeCount
    protected final boolean isActive() {
        return spawnIndex >= Level.typeCount;
    }

    // Stops horizontal movement at a solid tile to the right; returns true on contact
    protected boolean hitWallRight() {
        if (velX <= 0) return false;
        int startX = (posX >> 10) + boxRight;
        int targetX = (posX >> 10) + (velX >> 10) + boxRight;
        // Rows are inset 2px from the box top and from posY, so floor and ceiling tiles are not
        // taken as walls.
        int topY = (posY >> 10) + (velY >> 10) + boxTop + 2;
        int bottomY = (posY >> 10) + (velY >> 10) - 2;
        int xStep = viewport.tileWidth;
        int yStep = viewport.tileHeight;
        for (int py = topY; py <= bottomY; py += yStep)
            for (int px = startX; px <= targetX; px += xStep) {
                if (viewport.tileAt(px, py) == 1) {
                    accelX = 0;
                    // The right edge snaps to the tile's left edge. With tileWidth 8 and px 43,
                    // the edge lands at 40px.
                    velX = (px / xStep * xStep << 10) - (posX + (boxRight << 10));
                    return true;
                }
            }
        return false;
    }

    // Stops horizontal movement at a solid tile to the left; returns true on contact
    protected boolean hitWallLeft() {
        if (velX >= 0) return false;
        int targetX = (posX >> 10) + (velX >> 10) + boxLeft;
        int startX = (posX >> 10) + boxLeft;
        int topY = (posY >> 10) + (velY >> 10) + boxTop + 2;
        int bottomY = (posY >> 10) + (velY >> 10) - 2;
        int xStep = viewport.tileWidth;
        int yStep = viewport.tileHeight;
        for (int py = topY; py <= bottomY; py += yStep)
            for (int px = startX; px >= targetX; px -= xStep) {
                if (viewport.tileAt(px, py) == 1) {
                    accelX = 0;
                    // The left edge snaps to the tile's right edge. With tileWidth 8 and px 43,
                    // the edge lands at 48px.
                    velX = ((px / xStep + 1) * xStep << 10) - (posX + (boxLeft << 10));
                    return true;
                }
            }
        return false;
    }

    // Snaps feet onto a floor tile when falling onto one; returns true if grounded
    protected final boolean hitFloor() {
        if (velY < 0) return false;
        int footX = (posX >> 10) + (velX >> 10);
        int footY = (posY >> 10) + (velY >> 10);
        int leftX = footX + this.boxLeft;
        int rightX  = footX + this.boxRight;
        int startY  = (posY >> 10) + this.boxBottom;
        int endY  = footY + this.boxBottom;
        int xStep = viewport.tileWidth;
        int yStep = viewport.tileHeight;
        for (int px = leftX; px <= rightX; px += xStep)
            for (int py = startY; py <= endY; py += yStep) {
                int mt = viewport.tileAt(px, py);
                // Tile values 1 and 2 both count as floor; the wall checks stop only at 1.
                if (mt != 1 && mt != 2) continue;
                accelY = 0;
                accelStepY = 0;
                // velY is set so that boxBottom lands exactly on the tile's top edge.
                velY = (py / viewport.tileHeight * viewport.tileHeight << 10)
                              - (posY + (this.boxBottom << 10));
                return visible = true;
            }
        // Not grounded: apply gravity
        accelStepY = 5 * 1024;
        return visible = false;
    }

    // Spawns an FX sprite (bolt, impact, etc.) via the missile actor type
    public final void spawnFx(int fxX, int fxY, int type) {
        Missile fx = (Missile) Level.getInstance().spawn(4, -1);
        switch (type) {
            case 0: fxY -= 28 * 1024; break;
            case 1: case 2: fxY -= 17 * 1024; break;
            case 3: fxY -= 24 * 1024; break;
            // Type 5 ignores the fxY passed in and uses a random height above posY.
            case 5: fxY = posY - (40 + GameMIDlet.nextRandom(30)) * 1024; break; // random height above
        }
        if (fx != null) {
            fx.launch(type, fxX, fxY, direction);
        }
    }
}
