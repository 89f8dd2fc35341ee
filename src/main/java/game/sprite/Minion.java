/*
 * Runs small helper sprites whose behavior comes from the frame given to spawn. Pickups fly to the
 * player, then heal, score or add a shield. Rubble and shockwaves test hits, and a touch trigger
 * either saves a respawn point or starts the player's frame-15 sequence. Several frames remove
 * themselves when their animation ends. Boss and Missile get instances from Level.spawn(3, -1) and
 * call spawn; think then runs on each tick until unregister.
 */
package game.sprite;

// pickups and small effects
public final class Minion extends Sprite {

    /**
     * Set in both loadState and spawn.
     */
    private PlayerSprite target; // current target
    /**
     * Read from the actor record in loadState and used only by frame 9: 0 saves a respawn point,
     * anything else leads to frame 11.
     */
    public int kind;             // spawn style

    public Minion(int typeId, Layout layout, GameView parent) {
        super(typeId, layout);
        this.world = parent;
    }

    // load
    protected final boolean loadState(byte[] bin) {
        super.loadState(bin);
        this.target = Level.getInstance().getHero();
        this.kind = GameMIDlet.readIntLE(bin, 7, 1);
        this.state = 0;
        return true;
    }

    // spawn a minion in the level
    public final void spawn(int frame, int startX, int startY, int facing) {
        // The frame selects the behavior, with facing ORed in as the sign bit. Motion, timers and
        // flags are all reset so nothing carries over from earlier use.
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
        this.active = true;
        this.looping = true;
        this.hitTimer = 0;
        this.counter = 0;
        this.state = 0;
        this.target = Level.getInstance().getHero();
        
        // Type-3 minions in frames 0, 1, 2, 3 or 6 start with hitTimer 1; isIdleState reads the
        // frame just set above.
        if (this.typeId == 3 && this.isIdleState()) {
            this.hitTimer = 1;
        }
    }

    private boolean isIdleState() {
        if (this.frameIndex == 0 || 
            this.frameIndex == 1 || 
            this.frameIndex == 2 || 
            this.frameIndex == 3 || 
            this.frameIndex == 6) {
            return true;
        }
        return false;
    }

    // run state machine
    public final void think() {
        switch (this.frameIndex) {
            case 0:  // life picked
                // The pickup rides at the player's vertical midpoint (boxTop / 2 << 10) until its
                // animation ends, then pays out once and unregisters.
                if (this.isAnimDone()) {
                    this.unregister();
                    // Heals 4, capped at 20, or adds 10 points at 20 or above: health 18 becomes
                    // 20, while health 20 earns score.
                    if (this.target.health < 20) {
                        this.target.health = Math.min(this.target.health + 4, 20);
                    } else {
                        this.target.addScore(10);
                    }
                    Level.getInstance().redrawHud = true;
                    GameMIDlet.playSound(1, 1, 200);
                    return;
                }
                this.posX = this.target.posX;
                this.posY = this.target.posY + (this.target.boxTop / 2 << 10);
                return;
            
            case 1:  // life flying to the player
                // Within 20480 (20 units) horizontally it switches to the matching picked frame;
                // otherwise it keeps homing.
                if (Math.abs(this.posX - this.target.posX) <= 20480) {
                    this.setFrame(0 | this.direction, 0);
                    return;
                }
                this.approachPlayer();
                return;
            
            case 2:  // shield picked
                if (this.isAnimDone()) {
                    this.unregister();
                    this.target.shields++;
                    Level.getInstance().redrawHud = true;
                    GameMIDlet.playSound(1, 1, 200);
                    return;
                }
                this.posX = this.target.posX;
                this.posY = this.target.posY + (this.target.boxTop / 2 << 10);
                return;
    
            case 3:  // shield flying to the player
                if (Math.abs(this.posX - this.target.posX) <= 20480) {
                    this.setFrame(2 | this.direction, 0);
                    return;
                }
                this.approachPlayer();
                return;
            
            case 4:  // rubble
                if (this.isAnimDone()) {
                    this.unregister();
                    return;
                }
                // Rubble tests hits on every think for the whole animation.
                this.checkHits();
                return;
            
            case 6:  // shockwave
                if (this.isAnimDone()) {
                    this.unregister();
                    return;
                }
                // The shockwave tests hits only on ticks 0, 2, 4 and 6.
                if (this.frameTick == 0 || 
                    this.frameTick == 2 || 
                    this.frameTick == 4 || 
                    this.frameTick == 6) {
                    this.checkHits();
                }
                return;
            
            case 8:
                if (this.isAnimDone()) {
                    this.unregister();
                    return;
                }
                break;
            
            case 9:  // touched by the player
                // Only kind 0 stores the minion's position as the player's spawn point and moves
                // to frame 10; other kinds go to frame 11.
                if (this.collidesWith(this.target, 0)) {
                    if (this.kind == 0) {
                        this.target.spawnX = this.posX;
                        this.target.spawnY = this.posY;
                        this.setFrame(10 | this.direction, 0);
                    } else {
                        this.setFrame(11 | this.direction, 0);
                    }
                }
                break;
            
            case 11:  // puts the player into frame 15
                // The frame-15 check stops the sequence from restarting while the player is
                // already in it.
                if (this.target.active && this.target.frameIndex != 15) {
                    this.target.setFrame(15, 0);
                    GameMIDlet.playSound(5, 1, 200);
                    this.target.timer = 15;
                    this.target.accelY = this.target.accelX = 0;
                    Minion minion = (Minion)Level.getInstance().spawn(3, -1);
                    if (minion != null) {
                        minion.spawn(7, this.target.posX - 3072, 
                                        this.target.posY - 32768, 0);
                    }
                }
                break;
            
            default:
                break;
        }
    }

    // approach the player
    private void approachPlayer() {
        // Sets speed 10240 toward the player and closes half the vertical gap to the player's
        // midpoint per call: a gap of 8192 becomes 4096, then 2048. Integer division rounds toward
        // zero.
        this.accelX = this.posX > this.target.posX ? -10240 : 10240;
        this.posY += (this.target.posY + (this.target.boxTop / 2 << 10) - this.posY) / 2;
    }
}
