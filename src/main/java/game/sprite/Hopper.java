/*
 * Runs two enemy behaviours from one class, chosen by typeId. Type 6 is a platform that swings
 * between a rest frame and an extended frame on a random timer. Through grabTarget it lets the
 * player stand on it, hang from it or bump into it, and it shares world.activeLift so that one
 * platform owns the player at a time. Other types hold a player who passes beneath them, then,
 * once they have spotted the player, fall, snap onto the solid tile they land in and release a
 * Minion before unregistering. loadState must run before think, since it fetches the hero and sets
 * the timers that both paths count down.
 */
package game.sprite;

public final class Hopper extends Sprite {

    private PlayerSprite target;
    /**
     * Type 6: true while the platform is heading to or holding its extended frame. Other types:
     * flips each time the idle animation picks frame 1 or 2.
     */
    private boolean dropping;
    private boolean spotted;
    /**
     * Type 6: ticks left in the extended frame. Other types: 1 while the player was held on the
     * previous call, otherwise 0.
     */
    private int timer;

    public Hopper(final int typeId, final Layout layout, final GameView world) {
        super(typeId, layout);
        this.world = world;
    }

    protected final boolean loadState(final byte[] array) {
        super.loadState(array);
        this.target = Level.getInstance().getHero();
        this.state = 0;
        if (typeId == 6) {
            // A random start of 10 to 19 ticks staggers platforms that load together.
            this.countdown = 10 + GameMIDlet.nextRandom(10);
        }
        else {
            // Counts spotted, non-falling ticks before the drop sequence may begin.
            this.countdown = 25;
            this.timer = 0;
            this.spotted = false;
            this.dropping = false;
        }
        return true;
    }

    public final void checkHits() {
        // Only a player with zero cooldown is affected; it receives command 8.
        if (target.cooldown == 0 && collidesWith(target, 1)) {
            this.target.command = 8;
        }
    }

    public final void think() {
        if (this.typeId == 6) {
            // Frames 0-2 cycle with grab side 0 and frames 3-5 with side 1. The rest frame counts
            // down, the middle frame lasts one call, and the extended frame holds for timer ticks
            // before returning through the middle frame. Example: after the countdown expires,
            // frame 1 shows for one call, frame 2 for 50, frame 1 again, then frame 0 with a new
            // 10-19 countdown.
            switch (this.frameIndex) {
                case 0: {
                    if (--this.countdown == 0) {
                        this.setFrame(0x1 | this.direction, 0);
                        this.countdown = 10 + GameMIDlet.nextRandom(10);
                        this.dropping = true;
                        this.timer = 50;
                    }
                    // Only the lift in world.activeLift acts on the player, or any lift when none is
                    // there, so two lifts never fight over the player.
                    if (this.world.activeLift == null || this.world.activeLift.spawnIndex == this.spawnIndex) {
                        this.grabTarget(0);
                        return;
                    }
                    return;
                }
                case 1: {
                    if (this.dropping) {
                        // A player hanging in frame 11 from this platform moves 10 px left as the
                        // platform extends, and is moved 10 px back right when frame 2 retracts.
                        if (this.world.activeLift != null && this.world.activeLift.spawnIndex == this.spawnIndex && this.target.frameIndex == 11) {
                            this.target.posX -= 10240;
                        }
                        this.setFrame(0x2 | this.direction, 0);
                    }
                    else {
                        this.setFrame(0x0 | this.direction, 0);
                    }
                    if (this.world.activeLift == null || this.world.activeLift.spawnIndex == this.spawnIndex) {
                        this.grabTarget(0);
                        return;
                    }
                    return;
                }
                case 2: {
                    if (--this.timer <= 0) {
                        this.dropping = false;
                        if (this.world.activeLift != null && this.world.activeLift.spawnIndex == this.spawnIndex && this.target.frameIndex == 11) {
                            this.target.posX += 10240;
                        }
                        this.setFrame(0x1 | this.direction, 0);
                    }
                    if (this.world.activeLift == null || this.world.activeLift.spawnIndex == this.spawnIndex) {
                        this.grabTarget(0);
                        return;
                    }
                    return;
                }
                case 3: {
                    if (--this.countdown == 0) {
                        this.setFrame(0x4 | this.direction, 0);
                        this.countdown = 10 + GameMIDlet.nextRandom(10);
                        this.dropping = true;
                        this.timer = 50;
                    }
                    if (this.world.activeLift == null || this.world.activeLift.spawnIndex == this.spawnIndex) {
                        this.grabTarget(1);
                        return;
                    }
                    return;
                }
                case 4: {
                    if (this.dropping) {
                        this.setFrame(0x5 | this.direction, 0);
                    }
                    else {
                        this.setFrame(0x3 | this.direction, 0);
                    }
                    if (this.world.activeLift == null || this.world.activeLift.spawnIndex == this.spawnIndex) {
                        this.grabTarget(1);
                        return;
                    }
                    return;
                }
                case 5: {
                    if (--this.timer <= 0) {
                        this.dropping = false;
                        this.setFrame(0x4 | this.direction, 0);
                    }
                    if (this.world.activeLift == null || this.world.activeLift.spawnIndex == this.spawnIndex) {
                        this.grabTarget(1);
                        return;
                    }
                    return;
                }
            }
        }
        else {
            switch (this.frameIndex) {
                case 0: {
                    // The player is spotted within 30 px horizontally and anywhere below; until
                    // then the enemy only holds a player who walks into it.
                    if (!this.spotted) {
                        if (Math.abs(this.target.posX - this.posX) < 30720 && this.target.posY - this.posY > 0) {
                            this.spotted = true;
                        }
                        this.attachToTarget();
                        return;
                    }
                    // A nonzero accelStepY means it is falling. It stops once its centre is inside a
                    // solid tile.
                    if (this.accelStepY != 0) {
                        if (this.escapeUpward()) {
                            this.setFrame(0x3 | this.direction, 0);
                            this.accelY = 0;
                            this.accelX = 0;
                            this.accelStepY = 0;
                            this.accelStepX = 0;
                            GameMIDlet.playSound(8, 1, 200);
                        }
                        else {
                            this.checkHits();
                        }
                        return;
                    }
                    // After spotting, each countdown expiry, or each call with the player held,
                    // flips between frames 1 and 2, and both return to frame 0 on the next call.
                    // Frame 2 starts the fall once countdown has run out. Example: with dropping
                    // false, the sequence is frame 1, frame 0, frame 2, then the fall.
                    if (--this.countdown <= 0) {
                        if (this.dropping) {
                            this.setFrame(0x2 | this.direction, 0);
                            this.dropping = !this.dropping;
                        }
                        else {
                            this.setFrame(0x1 | this.direction, 0);
                            this.dropping = !this.dropping;
                        }
                    }
                    else if (this.timer == 1) {
                        if (this.dropping) {
                            this.setFrame(0x2 | this.direction, 0);
                            this.dropping = !this.dropping;
                        }
                        else {
                            this.setFrame(0x1 | this.direction, 0);
                            this.dropping = !this.dropping;
                        }
                    }
                    this.attachToTarget();
                    return;
                }
                case 1: {
                    this.setFrame(0x0 | this.direction, 0);
                    this.attachToTarget();
                    return;
                }
                case 2: {
                    this.setFrame(0x0 | this.direction, 0);
                    if (this.countdown <= 0) {
                        // The fall starts at 5 px per tick and grows by 5 each tick, until
                        // escapeUpward finds the centre inside a solid tile.
                        this.accelStepY = 5120;
                        this.accelY = 5120;
                        return;
                    }
                    this.attachToTarget();
                    return;
                }
                case 3: {
                    // On the landing frame's first tick, a Minion is requested from the level pool
                    // and spawned with frame 4 at this position; the enemy unregisters once the
                    // animation finishes.
                    if (this.frameTick == 1) {
                        final Minion minion = (Minion) Level.getInstance().spawn(3, -1);
                        if (minion != null) {
                            minion.spawn(4, this.posX, this.posY, this.direction);
                        }
                        return;
                    }
                    if (isAnimDone()) {
                        this.unregister();
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Works in pixels. If the tile at the centre is solid, it climbs in tileHeight steps to the
     * first open row and puts posY on the top of the tile below it. Example with 16 px tiles: rows
     * 70 and 54 solid and row 38 open give posY 48 px. It returns false, leaving posY alone, when
     * the centre is open.
     */
    private boolean escapeUpward() {
        final int tileHeight = viewport.tileHeight;
        final int column = this.posX >> 10;
        int row = this.posY >> 10;
        if (viewport.tileAt(column, row) == 1) {
            do {
                row -= tileHeight;
            } while (viewport.tileAt(column, row) == 1);
            this.posY = (row / tileHeight + 1) * tileHeight << 10;
            return true;
        }
        return false;
    }

    /**
     * While the player overlaps box 0, it is pinned beneath by followTarget and marked as held
     * (timer 1, moveMode 4); an armed player not already in frame 11 is also stopped and switched
     * to frame 11. Otherwise timer drops to 0, which ends the frame flipping in think.
     */
    private void attachToTarget() {
        if (this.collidesWith(target, 0)) {
            this.followTarget();
            this.timer = 1;
            this.target.moveMode = 4;
            if (this.target.armed && this.target.frameIndex != 11) {
                this.target.accelY = 0;
                this.target.accelX = 0;
                this.target.accelStepY = 0;
                this.target.accelStepX = 0;
                this.target.setFrame(0xB | this.target.direction, 0);
            }
        }
        else {
            this.timer = 0;
        }
    }

    /**
     * Holds the player 17 px below, shifted 2 px right in frame 2 and 2 px left in frame 1, so it
     * follows the swing of the animation.
     */
    private void followTarget() {
        if (this.frameIndex == 0) {
            target.posX = posX;
        }
        else if (this.frameIndex == 2) {
            target.posX = posX + 2048;
        }
        else if (this.frameIndex == 1) {
            target.posX = posX - 2048;
        }
        target.posY = posY + 17408;
    }

    /**
     * side selects which box edge a hanging player clings to (0 left, 1 right) and which approach
     * is blocked. The branches depend on the player's visible flag, on its posY less travelY, and
     * on its posX less travelX.
     */
    private void grabTarget(final int side) {
        if (this.collidesWith(target, 0)) {
            if (!this.target.visible) {
                if (this.posY < this.target.posY - this.target.travelY) {
                    // Hanging needs an armed player whose posX less travelX is more than 20 px
                    // from the platform. The player then sits 25 px below the top edge at the
                    // chosen side, with landY recording the top edge, moveMode 3, and ownership
                    // taken through activeLift.
                    if (this.target.armed && Math.abs(this.target.posX - this.target.travelX - this.posX) > 20480) {
                        if (this.target.frameIndex != 11) {
                            if (side == 0) {
                                this.target.setFrame(11, 0);
                            }
                            else {
                                // Frame 11 with the top bit set, used for the right-side hang.
                                this.target.setFrame(-2147483637, 0);
                            }
                        }
                        this.target.accelY = 0;
                        this.target.accelX = 0;
                        this.target.accelStepY = 0;
                        this.target.accelStepX = 0;
                        this.target.landY = this.posY + (this.boxTop << 10);
                        this.target.posY = this.posY + (this.boxTop + 25 << 10);
                        if (side == 0) {
                            this.target.posX = this.posX + (this.boxLeft << 10);
                        }
                        else {
                            this.target.posX = this.posX + (this.boxRight << 10);
                        }
                        this.target.moveMode = 3;
                        this.target.onLedge = true;
                        this.world.activeLift = this;
                    }
                }
                else if (this.target.travelY > 0) {
                    // Landing on top: all motion stops and the player stands on the top edge, in
                    // frame 0 when armed and 0x13 otherwise.
                    this.target.accelY = 0;
                    this.target.accelStepY = 0;
                    this.target.accelX = 0;
                    this.target.accelStepX = 0;
                    this.target.posY = this.posY + (this.boxTop << 10);
                    if (this.target.armed) {
                        this.target.setFrame(0x0 | this.target.direction, 0);
                    }
                    else {
                        this.target.setFrame(0x13 | this.target.direction, 0);
                    }
                    this.world.activeLift = this;
                    this.target.onLedge = true;
                }
            }
            else {
                // With visible set, the platform acts as a wall. In side 0, a player not moving
                // left is placed with its right edge on the platform's left edge. In side 1, a
                // player not moving right is placed with its left edge on the platform's right
                // edge.
                if (side == 0 && this.target.accelX >= 0) {
                    this.target.posX = this.posX + (this.boxLeft - this.target.boxRight << 10);
                    this.target.accelX = 0;
                    this.target.accelStepX = 0;
                    this.target.accelY = 0;
                    this.target.accelStepY = 0;
                    return;
                }
                if (side == 1 && this.target.accelX <= 0) {
                    this.target.posX = this.posX + (this.boxRight - this.target.boxLeft << 10);
                    this.target.accelX = 0;
                    this.target.accelStepX = 0;
                    this.target.accelY = 0;
                    this.target.accelStepY = 0;
                }
            }
        } else {
            // Only the owning platform releases a player that is still hanging in frame 11.
            if (this.world.activeLift != null && this.world.activeLift.spawnIndex == this.spawnIndex && this.target.frameIndex == 11) {
                final int floor = this.target.findFloor(3);
                // When findFloor(3) returns -18432, posY gains 18 px and accelY starts at 18 px
                // per tick, growing 5 per tick. Any other result is taken as the new posY and the
                // player returns to frame 0.
                if (floor == -18432) {
                    this.target.accelY = 18432;
                    this.target.accelStepY = 5120;
                    this.target.posY -= -18432;
                    this.target.setFrame(0x5 | this.target.direction, 0);
                }
                else {
                    this.target.accelY = 0;
                    this.target.accelX = 0;
                    this.target.accelStepY = 0;
                    this.target.accelStepX = 0;
                    this.target.visible = true;
                    this.target.posY = floor;
                    this.target.setFrame(0x0 | this.target.direction, 0);
                }
            }
            // Ownership and onLedge are cleared whenever the player is outside box 0, which lets
            // another platform take over.
            this.world.activeLift = null;
            this.target.onLedge = false;
        }
    }
}
