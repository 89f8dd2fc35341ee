/*
 * Moves an enemy toward the x value stored in its cooldown field and sets command 7 on other
 * active actors it touches while moving. While it rests, it keeps the player from walking into it.
 * think picks a speed of 4 or 7 px per tick from the player's distance, and update applies that
 * speed with tile collision and clamps at the target x. hitWallRight handles leftward motion and
 * hitWallLeft rightward, and each hops 12 px up at a solid tile. The player reference comes from
 * loadState, which must run first.
 */
package game.sprite;

public final class Patroller extends Sprite {

    private PlayerSprite player;

    public Patroller(final int typeId, final Layout layout, final GameView world) {
        super(typeId, layout);
        this.world = world;
    }

    protected final boolean loadState(final byte[] array) {
        super.loadState(array);
        this.player = Level.getInstance().getHero();
        this.state = 0;
        return true;
    }

    public final void think() {
        if (this.accelX != 0) {
            if (this.accelX > 0) {
                // Keeps the current direction: 7 px per tick when the player is at least 60 px
                // ahead, otherwise 4 px, including when the player is behind.
                if (this.player.posX - this.posX >= 61440) { // 60px
                    this.accelX = 7168;
                }
                else {
                    this.accelX = 4096;
                }
            }
            else if (this.accelX < 0) {
                if (this.posX - this.player.posX >= 61440) {
                    this.accelX = -7168;
                }
                else {
                    this.accelX = -4096;
                }
            }
            this.checkHits();
        }
        else {
            this.keepPlayerOutside();
        }
    }

    private void keepPlayerOutside() {
        // The player is pushed back only while moving toward the patroller from its side. It then
        // stands flush against the near edge with all its motion cleared.
        if (this.overlapsPlayer()) {
            if (this.player.posX <= this.posX && this.player.accelX > 0) {
                this.player.posX = this.posX + (this.boxLeft - this.player.boxRight << 10);
                this.player.accelX = 0;
                this.player.accelStepX = 0;
                this.player.accelY = 0;
                this.player.accelStepY = 0;
            }
            else if (this.player.posX > this.posX && this.player.accelX < 0) {
                this.player.posX = this.posX + (this.boxRight - this.player.boxLeft << 10);
                this.player.accelX = 0;
                this.player.accelStepX = 0;
                this.player.accelY = 0;
                this.player.accelStepY = 0;
            }
        }
    }

    private boolean overlapsPlayer() {
        final int left = this.boxLeft + (this.posX >> 10);
        final int right = this.boxRight + (this.posX >> 10);
        // The test box reaches 25 px above the sprite's own box top.
        final int top = this.boxTop + (this.posY >> 10) - 25;
        final int bottom = this.boxBottom + (this.posY >> 10);
        return this.player.overlaps(left, top, right, bottom);
    }

    public final void checkHits() {
        for (int i = 0; i < Level.actorsCopy.length; ++i) {
            final Sprite sprite;
            // Skips itself, inactive actors and actors in state 0; any other actor overlapping box
            // 1 gets command 7.
            if ((sprite = Level.actorsCopy[i]) != null && sprite != this && sprite.active && sprite.state != 0 && this.collidesWith(sprite, 1)) {
                sprite.command = 7;
            }
        }
    }

    public final void update() {
        if (this.accelX != 0 || this.accelY != 0) {
            advanceFrame();
            // Acceleration is added before it is copied to velocity, so a step takes effect in the
            // same tick.
            this.accelX += accelStepX;
            this.accelY += accelStepY;
            velX = accelX;
            velY = accelY;
            // The wall checks trim velX before the move is applied; hitFloor runs last.
            hitWallRight();
            hitWallLeft();
            hitFloor();
            posX += velX;
            posY += velY;
            if (this.accelX > 0) {
                // cooldown holds the stopping x. Passing it in the travel direction clamps posX
                // there and zeroes motion, which switches think over to keepPlayerOutside.
                if (this.posX >= this.cooldown) {
                    this.accelX = 0;
                    this.accelY = 0;
                    this.posX = this.cooldown;
                }
            }
            else if (this.accelX < 0) {
                if (this.posX <= this.cooldown) {
                    this.accelX = 0;
                    this.accelY = 0;
                    this.posX = this.cooldown;
                }
            }
        }
    }

    protected final boolean hitWallRight() {
        // Runs only for leftward motion. Scans pixel columns from the box's left edge toward its
        // destination in tile-width steps, clamping the last step to the destination. Rows run
        // from 4 px below the destination top to 4 px above the destination posY. Only tile 1
        // blocks.
        if (velX >= 0) {
            return false;
        }
        final int minX = (posX >> 10) + (velX >> 10) + boxLeft;
        final int startX = (posX >> 10) + boxLeft;
        final int startY = (posY >> 10) + (velY >> 10) + boxTop + 4;
        final int endY = (posY >> 10) + (velY >> 10) - 4;
        final int tileWidth = viewport.tileWidth;
        final int tileHeight = viewport.tileHeight;
        for (int i = startY; i <= endY; i += tileHeight) {
            for (int j = startX; j > minX - tileWidth; j -= tileWidth) {
                j = Math.max(j, minX);
                int tile;
                if ((tile = viewport.tileAt(j, i)) == 0) {
                    continue;
                }
                if (tile == 1) {
                    // Step up over the obstacle
                    if (this.accelY == 0) {
                        this.accelY = -12288;
                        this.posY -= 12288;
                    }
                    // Trims velX so the left edge stops on the tile's right side. Example with 16
                    // px tiles: a hit at x 37 gives a boundary of 48 px, so a left edge at 50 px
                    // moves by -2048 (2 px).
                    velX = ((j / tileWidth + 1) * tileWidth << 10) - (posX + (boxLeft << 10));
                    return true;
                }
            }
        }
        return false;
    }

    protected final boolean hitWallLeft() {
        // Mirror of hitWallRight for rightward motion, scanning forward from the box's right edge.
        if (velX <= 0) {
            return false;
        }
        final int startX = (posX >> 10) + boxRight;
        final int maxX = (posX >> 10) + (velX >> 10) + boxRight;
        final int startY = (posY >> 10) + (velY >> 10) + boxTop + 4;
        final int endY = (posY >> 10) + (velY >> 10) - 4;
        final int tileWidth = viewport.tileWidth;
        final int tileHeight = viewport.tileHeight;
        for (int i = startY; i <= endY; i += tileHeight) {
            for (int j = startX; j < maxX + tileWidth; j += tileWidth) {
                j = Math.min(j, maxX);
                int tile;
                if ((tile = viewport.tileAt(j, i)) == 0) {
                    continue;
                }
                if (tile == 1) {
                    // Step up over the obstacle
                    if (this.accelY == 0) {
                        this.accelY = -12288;
                        this.posY -= 12288;
                    }
                    // Trims velX so the right edge stops on the tile's left side; accelX is kept,
                    // so the next update tries again.
                    velX = (j / tileWidth * tileWidth << 10) - (posX + (boxRight << 10));
                    return true;
                }
            }
        }
        return false;
    }
}
