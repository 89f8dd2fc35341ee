/*
 * Runs a boss enemy whose work is split between think and update. update moves it by accelX, keeps
 * it between minX and maxX, counts down timers and refreshes distance to the player. think first
 * waits in startBattle until the player comes close, which spawns four chasers and switches the
 * level into its boss sequence. After that, each think toggles engaged by vertical gap, then
 * either runs the frame-driven behavior or applies the pending hit command. The behavior walks
 * toward the player and picks a close-range pounce or a charge by distance and turnDelay. Once
 * health is spent, it plays the defeat sequence on the player.
 */
package game.sprite;

// boss enemy
public final class Boss extends Sprite {

    /**
     * Set only in loadState and used without null checks everywhere, so loadState must run before
     * think or update.
     */
    private PlayerSprite target;  // player reference
    
    /**
     * Horizontal gap only, in the same fixed-point units as posX; refreshed at the end of each
     * update.
     */
    public int distance;          // distance to player
    /**
     * minX and maxX match the bounds passed to the chasers in spawnChasers.
     */
    public int minX;              // left bounds
    public int maxX;              // right bounds
    /**
     * The pounce band is distance <= jumpRange and the charge band reaches 3 * jumpRange: with the
     * loadState value, 51200 and 153600.
     */
    public int jumpRange;         // attacks trigger distance
    /**
     * Counted down by runStateMachine while in the hit frame, not by update: 4 after a survived
     * hit, 50 on defeat.
     */
    public int stunTimer;         // cooldown after being hit
    public boolean engaged;       // pursuing the player
    /**
     * Decremented once per update, and attacks start only at 0. Reloaded to 25 when health <= 50,
     * else to 40.
     */
    public int turnDelay;         // delay between attacks
    /**
     * 1 means close-range pounce and 2 means charge; set by startAttackIfReady, then consumed and
     * reset to 0 by playAttack.
     */
    public int turnMode;          // pending attack kind
    /**
     * Until this is true, think only tries startBattle and leaves any pending command uncleared.
     */
    public boolean battleStarted;

    public Boss(int typeId, Layout layout, GameView parent) {
        super(typeId, layout);
        this.world = parent;
    }

    // load boss
    protected final boolean loadState(byte[] actorData) {
        super.loadState(actorData);
        this.target = Level.getInstance().getHero();
        this.turnDelay = 0;
        this.turnMode = 0;
        // Positions carry 10 fractional bits, as the << 10 conversions show, so 40960..634880 is
        // 40..620 whole units.
        this.minX = 40960;
        this.maxX = 634880;
        this.health = 128;
        this.jumpRange = 51200;
        this.stunTimer = 0;
        this.engaged = false;
        // State 2 passes Missile.targetNearby's filter, which skips states 0 and 1, so returning
        // missiles can strike the boss.
        this.state = 2;
        this.battleStarted = false;
        return true;
    }

    // engine state machine
    public final void think() {
        if (this.battleStarted) {
            if (this.engaged) {
                this.checkRetreat();
            } else {
                this.checkRearm();
            }
        } else {
            this.startBattle();
            return;
        }

        // Commands 0 and 6 deal no damage and let the behavior run. Every other command goes to
        // takeHit.
        if (this.command == 0 || this.command == 6) {
            this.runStateMachine();
        } else {
            this.takeHit();
        }

        // Cleared after handling so each hit command is applied once; before the battle starts,
        // the early return skips this line.
        this.command = 0;
    }

    // start boss battle
    private void startBattle() {
        // All three must hold: the player is active, within 10240 vertically and under 71680 (70
        // units) horizontally. distance comes from update, so it stays 0 until update has run
        // once.
        if (!this.target.active || 
            Math.abs(this.target.posY - this.posY) > 10240 || 
            this.distance >= 71680) {
            return;
        }

        // Level.spawn may yield fewer chasers; the battle starts either way.
        this.spawnChasers();
        
        this.battleStarted = true;
        this.engaged = true;
        this.command = 0;
        
        // Freezes the player and sets its pose with the sign bit, which faceTarget uses as the
        // facing flag: armed selects frame 0, otherwise frame 19.
        this.target.accelY = this.target.accelX = 0;
        if (this.target.armed) {
            this.target.setFrame(-2147483648, 0);
        } else {
            this.target.setFrame(-2147483629, 0);
        }
        
        // start cutscene
        Level.getInstance().state = 5;
        Level.getInstance().progress = 0;
        Level.getInstance().stepMode = 3;
        Level.getInstance().stepTimer = 6;
        // Registers this boss with the level before the parent view resyncs its key state.
        Level.getInstance().boss = this;
        this.world.syncKeyState();
    }

    // stop chasing if the player is too far vertically
    private void checkRetreat() {
        // The disengage gap of 81920 is far wider than checkRearm's 10240, so small vertical moves
        // don't flip engaged back and forth. An inactive player never disengages the boss.
        if (this.target.active) {
            if (Math.abs(this.posY - this.target.posY) >= 81920) {
                this.engaged = false;
            }
        }
    }

    // take damage from the player's attack
    private void takeHit() {
        // stop moving
        this.accelX = 0;
        
        // Damage by command: 1 deals 2, 2 deals 3, 3 deals 1, 5 deals 1. Command 4 deals 4 and
        // sets cooldown 4, which keeps Missile.targetNearby off the boss until update counts it
        // down. Other commands deal nothing but still knock back. From 128, it takes 32 command-4
        // hits.
        switch (this.command) {
            case 1:
                this.health -= 2;
                break;
            case 2:
                this.health -= 3;
                break;
            case 3:
                this.health -= 1;
                break;
            case 4:
                this.health -= 4;
                this.cooldown = 4;
                break;
            case 5:
                this.health -= 1;
                break;
            default:
                break;
        }

        // On defeat, frame 5 plays once with looping off, and runStateMachine's case 5 then runs
        // the player sequence. The return skips knockback.
        if (this.health <= 0) {
            this.setFrame(5 | this.direction, 0);
            this.stunTimer = 50;
            this.looping = false;
            
            // death effects
            this.spawnFx(this.direction == 0 ? this.posX + 25600 : this.posX - 25600, this.posY + 8192, 0);
            this.spawnFx(this.posX, this.posY - 7168, 2);
            // The offset is (nextRandom(25) + 15) << 10, since + binds tighter than <<; the effect
            // lands at a random distance ahead of the facing, at y 0.
            this.spawnFx(this.direction == 0 ? this.posX + (GameMIDlet.nextRandom(25) + 15 << 10) : this.posX - (GameMIDlet.nextRandom(25) + 15 << 10), 0, 5);
            return;
        }

        // A survived hit pushes the boss back and enters frame 4, where stunTimer 4 runs down
        // before it stands again.
        this.moveBack();
        this.stunTimer = 4;
        this.setFrame(4 | this.direction, 0);
        
        // hit effect
        this.spawnFx(this.direction == 0 ? this.posX + 8192 : this.posX - 8192, this.posY, 3);
    }

    // spawn four chasers around the view
    private void spawnChasers() {
        // Level.spawn can return null, and that iteration is skipped, so up to four chasers
        // appear.
        for (int i = 0; i < 4; i++) {
            ChaserSprite chaser = (ChaserSprite)Level.getInstance().spawn(1, -1);
            if (chaser != null) {
                // The offset is (nextRandom(45) + 25) << 10. The chaser starts that far left of
                // worldX or that far right of worldX + 131072, with nextRandom(2) choosing the
                // side.
                int offset = GameMIDlet.nextRandom(45) + 25 << 10;
                chaser.reset(GameMIDlet.nextRandom(2) == 0 ? this.world.worldX - offset : this.world.worldX + 131072 + offset, 309248, 40960, 634880, 3);
            }
        }
    }

    // repulsive force
    private void moveBack() {
        // Knockback is 10 units opposite the facing. It is clamped here, so update's
        // clampToBounds, which acts only past a bound, leaves frame 4 in place.
        this.posX += this.direction == 0 ? -10240 : 10240;
        if (this.posX > this.maxX) {
            this.posX = this.maxX;
        }
        if (this.posX < this.minX) {
            this.posX = this.minX;
        }
    }

    /**
     * Timers tick, and distance is measured after the move and clamp, so think works from the
     * clamped position; velX just copies accelX, with no acceleration step.
     */
    public final void update() {
        // evolve sprite
        this.advanceFrame();

        // accelerate
        this.velX = this.accelX;
        this.posX += this.velX;

        // edge awareness
        this.clampToBounds();

        // countdown behavior
        if (this.turnDelay > 0) {
            this.turnDelay--;
        }
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        if (this.stunFrames > 0) {
            this.stunFrames--;
        }

        // calculate distance to player
        this.distance = Math.abs(this.posX - this.target.posX);
    }

    /**
     * Kind 1 stands still for the pounce in frame 2. Any other kind, which is 2 from
     * startAttackIfReady, charges at 10240 along the facing in frame 3.
     */
    private void playAttack(int attackKind) {
        if (attackKind == 1) {
            // close-range attack
            this.setFrame(2 | this.direction, 0);
            this.accelX = 0;
        } else {
            // charge at the player
            this.setFrame(3 | this.direction, 0);
            this.accelX = this.direction == 0 ? 10240 : -10240;
        }
        this.turnMode = 0;
    }

    // behavior
    private void runStateMachine() {
        // The animation frame doubles as the behavior state, and a setFrame here takes effect from
        // the next think.
        switch (this.frameIndex) {
            case 0:  // standing
                this.accelX = 0;
                if (this.engaged) {
                    // Facing is corrected first, so the walk speed and attack direction below use
                    // the new direction.
                    this.faceTarget();
                    if (this.startAttackIfReady()) {
                        this.playAttack(this.turnMode);
                        return;
                    }
                    // Walks at 5120 only when beyond pounce range and not pressed against the
                    // bound it faces; otherwise it keeps standing.
                    if (this.outOfAttackRange() && this.hasRoomToMove()) {
                        this.setFrame(1 | this.direction, 0);
                        this.accelX = this.direction == 0 ? 5120 : -5120;
                        return;
                    }
                } 
                break;
            
            case 1:  // moving
                if (this.engaged) {
                    this.faceTarget();
                    if (this.startAttackIfReady()) {
                        this.playAttack(this.turnMode);
                        return;
                    }
                    // Stops walking once the player is inside jumpRange, so the next attack check
                    // comes from frame 0.
                    if (!this.outOfAttackRange() && this.frameIndex != 0) {
                        this.setFrame(0 | this.direction, 0);
                        this.accelX = 0;
                        return;
                    }
                    break;
                }
                // A disengaged boss drops straight back to standing from this frame.
                this.setFrame(0 | this.direction, 0);
                this.accelX = 0;
                return;
            
            case 2:  // close-range attack
                // Tick 1 tests the pounce on the player. Tick 2 drops rubble 46080 ahead as a
                // Minion in frame 4, which checks hits until its animation ends. The animation end
                // leads to recovery in frame 6.
                if (this.frameTick == 1) {
                    this.pounce();
                    return;
                }
                if (this.frameTick == 2) {
                    Minion rubble = (Minion)Level.getInstance().spawn(3, -1);
                    if (rubble != null) {
                        rubble.spawn(4, 
                            this.direction == 0 ? this.posX + 46080 : this.posX - 46080, this.posY, this.direction);
                    }
                    return;
                }
                if (this.isAnimDone()) {
                    this.setFrame(6 | this.direction, 0);
                    return;
                }
                break;
            
            case 3:  // charge attack
                // checkHits runs on every think while the charge animation plays; at the end the
                // boss halts and recovers.
                if (this.isAnimDone()) {
                    this.setFrame(6 | this.direction, 0);
                    this.accelX = 0;
                } else {
                    this.checkHits();
                }
                return;
            
            case 4:  // being hit
                // Pre-decrement: with stunTimer 4, three thinks stay in frame 4 and the fourth
                // stands up. A new hit reloads it to 4.
                if (--this.stunTimer <= 0) {
                    this.setFrame(0 | this.direction, 0);
                    this.accelX = 0;
                    return;
                }
                break;
            
            case 5:  // defeated
                // Waits for the defeat animation to end. The frameIndex != 15 test stops the
                // sound, pose and minion from repeating on later thinks.
                if (this.isAnimDone() && 
                    this.target.active && 
                    this.target.frameIndex != 15) {
                    GameMIDlet.playSound(5, 1, 200);
                    this.target.setFrame(15, 0);
                    this.target.timer = 15;
                    this.target.accelY = this.target.accelX = 0;
                    Minion minion = (Minion)Level.getInstance().spawn(3, -1);
                    if (minion != null) {
                        minion.spawn(7, this.target.posX - 3072, 
                                        this.target.posY - 32768, 0);
                    }
                }
                break;
            
            case 6:  // recovering
                if (this.isAnimDone()) {
                    this.setFrame(0 | this.direction, 0);
                    return;
                }
                break;
            
            default:
                break;
        }
    }

    private boolean outOfAttackRange() {
        if (this.distance > this.jumpRange) {
            return true;
        }
        return false;
    }

    private boolean hasRoomToMove() {
        // Blocked only when exactly on the bound it faces; clamping to minX and maxX makes
        // equality the edge signal.
        if (this.direction == 0 && this.posX == this.maxX || 
            this.direction != 0 && this.posX == this.minX) {
            return false;
        }
        return true;
    }

    // check whether it's time to attack the player
    private boolean startAttackIfReady() {
        // With jumpRange 51200: distance 40000 gives kind 1, 120000 gives kind 2 and 160000 gives
        // none. After an attack starts, the next waits 40 updates, or 25 once health is 50 or
        // less.
        if (this.turnDelay != 0) {
            return false;
        }

        if (this.distance <= this.jumpRange) {
            // close enough
            this.turnMode = 1;
            if (this.health <= 50) {
                this.turnDelay = 25;
            } else {
                this.turnDelay = 40;
            }
            return true;
        }
        
        if (this.distance <= 3 * this.jumpRange) {
            // out of reach
            this.turnMode = 2;
            if (this.health <= 50) {
                this.turnDelay = 25;
            } else {
                this.turnDelay = 40;
            }
            return true;
        }

        return false;
    }

    private void checkRearm() {
        // Re-engages only within 10240 vertically, far tighter than checkRetreat's 81920, and only
        // while the player is active.
        if (Math.abs(this.target.posY - this.posY) <= 10240 && 
            this.target.active) {
            this.engaged = true;
        }
    }

    // face the player
    protected final void faceTarget() {
        // Re-sets the current frame with or without the sign bit. Direction 0 faces +x and the
        // sign bit faces -x, so the boss turns whenever the player is behind it.
        if (this.direction == 0 && this.posX > this.target.posX) {
            this.setFrame(this.frameIndex | -2147483648, 0);
        } else if (this.direction != 0 && this.posX < this.target.posX) {
            this.setFrame(this.frameIndex, 0);
        }
    }

    // check if moving too far
    private void clampToBounds() {
        if (this.posX > this.maxX) {
            this.posX = this.maxX;
            if (this.direction == 0) {
                // An engaged boss stops at the edge. Otherwise it turns and walks back at 5120,
                // patrolling between minX and maxX.
                if (this.engaged) {
                    this.setFrame(0 | this.direction, 0);
                } else {
                    // -2147483647 is frame 1 with the sign bit, so the unengaged boss walks left
                    // at 5120.
                    this.setFrame(-2147483647, 0);
                    this.accelX = -5120;
                }
            }
        } else if (this.posX < this.minX) {
            this.posX = this.minX;
            if (this.direction != 0) {
                if (this.engaged) {
                    this.setFrame(0 | this.direction, 0);
                } else {
                    // Frame 1 without the sign bit walks right.
                    this.setFrame(1, 0);
                    this.accelX = 5120;
                }
            }
        }
    }

    // monster bash
    public final void pounce() {
        // Lands only while the player's cooldown is 0 and hitbox test 1 overlaps; command 9 is
        // left for the player to handle.
        if (this.target.cooldown == 0 && 
            this.collidesWith(this.target, 1)) {
            this.target.command = 9;
        }
    }
}
