/*
 * Runs thrown and short-lived sprites whose launch setup and behavior depend on typeId. Type 7
 * flies out, turns back and homes on the player to re-arm it, striking actors along the way. Types
 * 8 and 14 follow gravity arcs whose landing shows through visible, and types 4 and 12 just
 * expire. launch must run first because it sets target and every motion field. update sets
 * velocities, runs wall and floor checks, then moves; think decides when each type hits, spawns
 * follow-ups or unregisters.
 */
package game.sprite;

// projectile and short-lived effect sprite
public final class Missile extends Sprite {

    /**
     * Set by launch; think dereferences it for types 7 and 14 without a null check.
     */
    private PlayerSprite target;  // player reference
    /**
     * +1 or -1 from facing, for type 7 only; 0 for every other type.
     */
    private int outwardSign;       // travel direction
    /**
     * Per-type counter: type 7 counts thinks until it turns back and keeps going negative while
     * homing. Type 12 uses it as a lifetime, type 14 as the drift countdown after landing.
     */
    private int phaseTimer;

    public Missile(int typeId, Layout layout, GameView parent) {
        super(typeId, layout);
        this.world = parent;
    }

    // launch a missile
    public final void launch(int frame, int startX, int startY, int facing) {
        // Resets motion and state first; the switch then overrides only what each type needs, so
        // types without a case keep zero motion.
        this.setFrame(frame | facing, 0);
        this.posX = startX;
        this.posY = startY;
        this.velY = 0;
        this.velX = 0;
        this.accelY = 0;
        this.accelX = 0;
        this.accelStepY = 0;
        this.accelStepX = 0;
        this.delay = 0;
        this.palette = 0;
        this.stunFrames = 0;
        this.visible = true;
        this.looping = true;
        this.counter = 0;
        this.command = 0;
        this.phaseTimer = 0;
        this.outwardSign = 0;
        this.state = 0;
        this.hitTimer = 0;
        this.target = Level.getInstance().getHero();

        switch (this.typeId) {
            case 7:
                // fly sideways away from the launcher
                this.outwardSign = facing == 0 ? 1 : -1;
                // 1 << 14 is 16384, so a right-facing launch starts 16384 to the right and 5120
                // higher, moving 16384 per update.
                this.accelX = (outwardSign << 14);
                this.phaseTimer = 4;
                this.posY -= 5120;
                this.posX += (outwardSign << 14);
                return;
            
            case 8:
                // arcing throw
                this.accelX = facing == 0 ? 8192 : -8192;
                this.posX += (facing == 0 ? 15360 : -15360);
                this.posY -= 25600;
                // accelY -8193 with accelStepY 5120 gives vertical steps of -8193, -3073, 2047 and
                // 7167 over the first four updates.
                this.accelY = -8193;
                this.accelStepY = 5120;
                // Starts false; hitFloor sets it on landing, and think then spawns the trail and
                // removes the missile.
                this.visible = false;
                return;
            
            case 12:
                // A lifetime counter: think pre-decrements it, so the sprite unregisters on its
                // 23rd think.
                this.phaseTimer = 23;
                return;
            
            case 14:
                // cannonball
                this.accelX = facing == 0 ? 8192 : -8192;
                this.posY -= 25600;
                this.accelY = -8193;
                this.accelStepY = 5120;
                this.visible = false;
                this.state = 2;
                // This counts down only once visible (landed) is true, so horizontal drift stops on
                // the second think after landing.
                this.phaseTimer = 2;
                this.looping = false;
                return;
        }
    }

    // engine state machine
    public final void think() {
        switch (this.typeId) {
            case 4:
                // one-shot on expire
                if (this.isAnimDone()) {
                    this.unregister();
                }
                return;
            
            case 7:
                // homing
                if (target.frameIndex == 14) {
                    this.unregister();
                    return;
                }
                
                // With phaseTimer 4, the fourth think reverses accelX toward the launcher. From
                // the fifth think on, the timer is negative and the missile homes.
                if (--this.phaseTimer == 0) {
                    // turn around
                    this.accelX = -(outwardSign << 14);
                } else if (this.phaseTimer < 0) {
                    // home in on target
                    if (Math.abs(this.posX - target.posX) <= 30720) {
                        target.armed = true;
                        target.restoreArmedFrame();
                        this.unregister();
                        return;
                    }
                    this.posY += (target.posY - this.posY) / 2;
                }
                
                // Strikes other actors on every think, outbound and returning.
                this.targetNearby();
                return;
            
            case 8:
                // arcing throw
                if (!this.world.isInView(this)) {
                    this.unregister();
                    return;
                }
                
                if (this.visible) {
                    spawnTrail();
                    this.unregister();
                    return;
                }
                
                // In flight it tests hits only on ticks 1 and 3.
                if (this.frameTick == 1 || this.frameTick == 3) {
                    this.checkHits();
                }
                return;
            
            case 12:
                if (--this.phaseTimer <= 0) {
                    this.unregister();
                    return;
                }
                break;
            
            case 14:
                // cannonball
                if (this.frameIndex == 0) {
                    // A received command or contact with the player bursts it into frame 1 with
                    // effect 4; the animation end then unregisters it.
                    if (this.command != 0 || this.collidesWith(target, 0)) {
                        this.setFrame(1 | direction, 0);
                        this.spawnFx(this.posX, this.posY, 4);
                        return;
                    }
                    if (!this.world.isInView(this)) {
                        this.unregister();
                        return;
                    }
                    if (this.visible && --this.phaseTimer <= 0) {
                        this.accelX = 0;
                    }
                } else if (this.isAnimDone()) {
                    this.unregister();
                }
                break;
        }
    }

    // spawns a type-6 minion at the current position
    private void spawnTrail() {
        Minion minion = (Minion)Level.getInstance().spawn(3, -1);
        if (minion != null) {
            minion.spawn(6, this.posX, this.posY, this.direction);
        }
    }

    // target nearby players
    public final void targetNearby() {
        // Targets must be non-null, active, above 0 health and at cooldown 0, with state other
        // than 0 or 1. Minions, whose state this code sets to 0, are skipped.
        for (int i = 0; i < Level.actorsCopy.length; i++) {
            Sprite sp;
            if ((sp = Level.actorsCopy[i]) != null && sp.active && 
                sp.state != 0 && sp.cooldown == 0 &&
                sp.state != 1 && sp.health > 0) {
                
                if (this.collidesWith(sp, 1)) {
                    // Boss.takeHit reads command 4 as a 4-point hit that also sets cooldown 4.
                    sp.command = 4;
                }
            }
        }
    }

    public final void update() {
        // evolve sprite
        this.advanceFrame();

        // accelerate
        this.velX = this.accelX;
        // Velocity takes the acceleration before the per-update step is added, so the first update
        // moves by exactly the launch values.
        this.velY = this.accelY;
        this.accelX += this.accelStepX;
        this.accelY += this.accelStepY;

        // edge awareness
        if (this.typeId == 7) {
            // Type 7 checks only one wall, chosen by outwardSign. Types other than 7, 8 and 14
            // check none.
            if (outwardSign == 1) {
                this.hitWallRight();
            } else {
                this.hitWallLeft();
            }
        } else if (this.typeId == 8 || this.typeId == 14) {
            // Arcs check both walls and the floor against the velocity just set, before the
            // position step.
            this.hitWallRight();
            this.hitWallLeft();
            this.hitFloor();
        }

        // dead reckoning
        this.posX += this.velX;
        this.posY += this.velY;
    }
}
