/*
 * Drives trap actors by typeId, frameIndex and linkedSlot. In think, unlinked type 5 traps run
 * self-timed cycles: projectiles that fly until they stop or leave the view, frames 4 and 5 that
 * hurt only during frame ticks 2-5, launchers that spawn projectiles every 30 ticks, and a loop
 * through frames 8, 10 and 9. A linked trigger waits for the player's strike, then puts the level
 * into state 3 with the camera aimed at the linked actor. loadState sets the per-frame timers, and
 * spawn reinitialises pooled traps as projectiles.
 */
package game.sprite;

/**
 * Hazards and switches. With linkedSlot 0, a type-5 trap runs its own frame cycle. A nonzero
 * linkedSlot marks a trigger linked to Level.actors[linkedSlot].
 */
public final class Trap extends Sprite {

    public int linkedSlot; // slot of the linked actor in Level.actors, 0 for none

    private PlayerSprite player;
    private int waitTime;

    public Trap(final int typeId, final Layout layout, final GameView world) {
        super(typeId, layout);
        this.world = world;
    }

    protected final boolean loadState(final byte[] array) {
        super.loadState(array);
        // Byte 7 of the level record is the linked slot.
        this.linkedSlot = GameMIDlet.readIntLE(array, 7, 1);
        player = Level.getInstance().getHero();
        this.state = 0;
        if (typeId == 5) {
            switch (frameIndex) {
                // Frames 4 and 5 start with countdown 15 and state 3; a linked frame-4 trap starts
                // at frameTick 2, inside the hit window.
                case 5: {
                    this.countdown = 15;
                    this.looping = false;
                    this.state = 3;
                    return true;
                }
                case 4: {
                    if (this.linkedSlot != 0) {
                        this.frameTick = 2;
                    }
                    this.state = 3;
                    this.countdown = 15;
                    this.looping = false;
                    return true;
                }
                case 6:
                case 7:
                case 8: {
                    // Frames 6-8 wait a random 1 to 30 ticks first, so neighbouring traps fire out
                    // of step.
                    this.countdown = GameMIDlet.nextRandom(30) + 1;
                    this.looping = false;
                    break;
                }
            }
        }
        else if (typeId == 10 && this.linkedSlot != 0) {
            // A linked type 10 trigger starts at frameTick 2.
            this.frameTick = 2;
        }
        return true;
    }

    public final void spawn(final int frame, final int posX, final int posY) {
        // Turns a pooled trap into a projectile: every motion and timer field is cleared, and
        // linkedSlot is set to 0 so it runs unlinked. Frame 2 starts 15 px to the right and moves
        // right at 15 px per tick; frame 3 mirrors it to the left. Both start 1 px lower.
        setFrame(frame, 0);
        this.posX = posX;
        this.posY = posY;
        this.velY = 0;
        this.velX = 0;
        this.accelY = 0;
        this.accelX = 0;
        this.accelStepY = 0;
        this.accelStepX = 0;
        this.limitX = 20480;
        this.limitY = 31744;
        this.delay = 0;
        this.palette = 0;
        this.visible = true;
        this.looping = true;
        this.counter = 0;
        this.waitTime = 0;
        this.countdown = 0;
        this.stunFrames = 0;
        this.player = Level.getInstance().getHero();
        this.state = 0;
        this.linkedSlot = 0;
        switch (frameIndex) {
            case 2: {
                this.posX += 15360;
                this.accelX = 15360;
                this.posY += 1024;
                break;
            }
            case 3: {
                this.posX -= 15360;
                this.accelX = -15360;
                this.posY += 1024;
                return;
            }
        }
    }

    public final boolean isStrikeTick() {
        // True only on the first tick of the player's frame 6 or 7, so each strike is counted
        // once.
        return (player.frameIndex == 6 && player.frameTick == 1) || (player.frameIndex == 7 && player.frameTick == 1);
    }

    public final void update() {
        // Only unlinked type 5 moves. Velocity is copied before acceleration grows, so a step
        // applies from the next tick. Unlinked type 9 only animates.
        if (linkedSlot == 0 && typeId == 5) {
            advanceFrame();
            velX = accelX;
            velY = accelY;
            accelX += accelStepX;
            accelY += accelStepY;
            if (frameIndex == 2) {
                hitWallRight();
            }
            else if (frameIndex == 3) {
                hitWallLeft();
            }
            posX += velX;
            posY += velY;
        }
        else if (linkedSlot == 0 && typeId == 9) {
            advanceFrame();
        }
    }

    public final void checkHits() {
        if (player.cooldown == 0 && collidesWith(player, 1)) {
            player.command = 8;
        }
    }

    public final void think() {
        if (linkedSlot == 0) {
            if (typeId == 5) {
                switch (frameIndex) {
                    case 2: {
                        // A projectile is removed once it has stopped (playing sound 9) or left
                        // the view; otherwise it hits the player on every tick.
                        if (this.accelX == 0 && this.velX == 0) {
                            unregister();
                            GameMIDlet.playSound(9, 1, 200);
                            break;
                        }
                        if (!this.world.isInView(this)) {
                            unregister();
                            break;
                        }
                        this.checkHits();
                        break;
                    }
                    case 3: {
                        if (this.accelX == 0 && this.velX == 0) {
                            unregister();
                            GameMIDlet.playSound(9, 1, 200);
                            break;
                        }
                        if (!this.world.isInView(this)) {
                            unregister();
                            break;
                        }
                        this.checkHits();
                        break;
                    }
                    case 4: {
                        // A command arriving inside the hit window switches frame 4 to frame 12.
                        // Otherwise, every 30 ticks frameTick resets to 0 and replays the
                        // animation, and the player is hit only while frameTick is 2 to 5.
                        if (this.command != 0 && this.frameTick > 1 && this.frameTick < 6) {
                            this.setFrame(0xC | this.direction, 0);
                        }
                        else if (--this.countdown == 0) {
                            this.countdown = 30;
                            this.frameTick = 0;
                        }
                        if (this.frameTick > 1 && this.frameTick < 6) {
                            this.checkHits();
                        }
                        break;
                    }
                    case 5: {
                        // Frame 5 switches to frame 11 on a command inside the hit window,
                        // skipping the rest of this call.
                        if (this.command != 0 && this.frameTick > 1 && this.frameTick < 6) {
                            this.setFrame(0xB | this.direction, 0);
                            break;
                        }
                        if (--this.countdown == 0) {
                            this.countdown = 30;
                            this.frameTick = 0;
                        }
                        if (this.frameTick > 1 && this.frameTick < 6) {
                            this.checkHits();
                        }
                        break;
                    }
                    case 6: {
                        // Launchers: every 30 ticks the animation restarts, and at frameTick 2 a
                        // projectile is taken from the level pool. Frame 6 launches it leftward
                        // and frame 7 rightward.
                        if (--this.countdown == 0) {
                            this.countdown = 30;
                            this.frameTick = 0;
                        }
                        if (this.frameTick == 2) {
                            final Trap trap;
                            if ((trap = (Trap) Level.getInstance().spawn(5, -1)) != null) {
                                trap.spawn(3, this.posX, this.posY);
                            }
                        }
                        break;
                    }
                    case 7: {
                        if (--this.countdown == 0) {
                            this.countdown = 30;
                            this.frameTick = 0;
                        }
                        if (this.frameTick == 2) {
                            final Trap trap2;
                            if ((trap2 = (Trap) Level.getInstance().spawn(5, -1)) != null) {
                                trap2.spawn(2, this.posX, this.posY);
                            }
                        }
                        break;
                    }
                    case 8: {
                        // After the countdown, frame 10 plays with sound 8 and hits the player
                        // every tick; then frame 9 plays out and frame 8 waits another 30 ticks.
                        if (--this.countdown == 0) {
                            this.setFrame(0xA | this.direction, 0);
                            GameMIDlet.playSound(8, 1, 200);
                            this.checkHits();
                        }
                        break;
                    }
                    case 9: {
                        if (isAnimDone()) {
                            this.setFrame(0x8 | this.direction, 0);
                            this.countdown = 30;
                        }
                        break;
                    }
                    case 10: {
                        this.checkHits();
                        if (isAnimDone()) {
                            this.setFrame(0x9 | this.direction, 0);
                        }
                        break;
                    }
                }
            }
        }
        else if (typeId == 5) {
            // A linked type 5 trap only checks its hit window here, and update never advances its
            // frames.
            if (this.frameTick > 1 && this.frameTick < 6) {
                this.checkHits();
            }
        }
        else if (this.isStrikeTick() && player.collidesWith(this, 1)) {
            // A trigger fires when the player's box 1 overlaps it on a strike tick. The level
            // enters state 3 with a 10-tick countdown, and the camera target is set 64 px left of
            // and 78 px above the linked actor, then clamped and applied at once.
            GameMIDlet.playSound(4, 1, 200);
            final Level instance = Level.getInstance();
            instance.state = 3;
            instance.countdown = 10;
            instance.activeIndex = this.linkedSlot;
            instance.cameraTargetX = Level.actors[this.linkedSlot].posX - 65536;
            instance.cameraTargetY = Level.actors[this.linkedSlot].posY - 79872;
            instance.clampCamera();
            instance.updateCamera();
            // Clearing linkedSlot makes the trigger fire only once.
            this.linkedSlot = 0;
            // Type 10 holds at frameTick 1 and releases a Minion in frame 5 27 px above itself;
            // other triggers reset to frame 0.
            if (typeId == 10) {
                this.frameTick = 1;
                final Minion minion = (Minion) Level.getInstance().spawn(3, -1);
                if (minion != null) {
                    minion.spawn(5, this.posX, this.posY - 27648, this.direction);
                }
            }
            else {
                this.setFrame(0 | this.direction, 0);
            }
        }
        // command is cleared after every think, so frames 4 and 5 only see commands set since the
        // previous call.
        command = 0;
    }
}
