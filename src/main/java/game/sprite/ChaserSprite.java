package game.sprite;

// Monster AI: idle/walk/attack cycle with proximity triggers.
// Type 1 moves faster with a shorter attack range; type 2 moves slower,
// has a longer range and can also attack from three times that range.
public final class ChaserSprite extends Sprite {
    // The player this monster reacts to
    private PlayerSprite player;
    // Horizontal movement speed used while walking
    public int  moveSpeed;
    // Distance at which the monster stops approaching and starts attacking
    public int  attackRange;
    // Ticks to wait before this monster can attack again
    public int  attackCooldown;
    // Which attack the monster will perform: 1 = close, 2 = ranged
    public int  attackType;
    // Range at which the monster notices the player
    public int  detectRange;
    // Extra margin beyond the patrol bounds used by detection
    public int  chaseRange;
    // True once the monster has locked onto the player and is actively pursuing
    public boolean engaged;
    // Horizontal patrol bounds
    public int  leftBound;
    public int  rightBound;
    // Ticks before a dead monster in mode 3 is revived
    public int  lifeTimer;
    // Ticks remaining in the hurt animation
    public int  stunTimer;
    // Horizontal position where summoned monsters appear
    public int  startX;
    // Number of monsters to summon on the next think
    public int  pendingShots;
    // Horizontal distance to the player (updated in update())
    public int  playerDistance;
    // AI mode: 0=normal, 1=passive until hit, 2=never attacks, 3=revives after death and is never culled
    public int  mode;

    public ChaserSprite(int actorType, Layout characterData, GameView gamePanel) {
        super(actorType, characterData);
        world = gamePanel;
    }

    // Inits monster AI from a spawn-table entry
    protected final boolean loadState(byte[] actorData) {
        super.loadState(actorData);
        // Each bound is two decimal digits: byte 7 gives hundreds of pixels and byte 8 gives
        // units, and the result is shifted into fixed point. Bytes 3 and 20 give 320px, which is
        // 327680 units.
        leftBound = GameMIDlet.readIntLE(actorData, 7, 1) * 100;
        leftBound += GameMIDlet.readIntLE(actorData, 8, 1);
        leftBound <<= 10;
        rightBound = GameMIDlet.readIntLE(actorData, 9, 1) * 100;
        rightBound += GameMIDlet.readIntLE(actorData, 10, 1);
        rightBound <<= 10;
        startX = GameMIDlet.readIntLE(actorData, 11, 1) * 100;
        startX += GameMIDlet.readIntLE(actorData, 12, 1);
        startX <<= 10;
        // Byte 13 is the number of monsters to summon, and byte 14 is the AI mode.
        pendingShots = GameMIDlet.readIntLE(actorData, 13, 1);
        mode = GameMIDlet.readIntLE(actorData, 14, 1);
        player      = Level.getInstance().getHero();
        attackCooldown = 0;
        attackType     = 0;
        detectRange    = 60 * 1024;   // 60 pixels: notices player
        chaseRange     = 15 * 1024;   // 15 pixels
        engaged        = false;
        // A mode 3 monster loaded here starts with lifeTimer 0, so its first death revives it on
        // the next dead tick. respawn then sets 100, so later deaths wait 100 ticks.
        lifeTimer      = 0;
        state             = 2;
        health            = 10;
        stunTimer         = 0;
        // Type 1 walks 4px per tick and attacks within 20px. Any other type walks 3px per tick and
        // attacks within 25px.
        if (typeId == 1) {
            moveSpeed   = 4 * 1024;
            attackRange = 20 * 1024;
        } else {
            moveSpeed   = 3 * 1024;
            attackRange = 25 * 1024;
        }
        return true;
    }

    // Resets all state and places the monster at the given position
    public final void reset(int worldX, int worldY, int minX, int maxX, int respawnMode) {
        setFrame(0, 0);
        // Summoned monsters are set up through reset. Clearing startX and pendingShots keeps them
        // from summoning in turn.
        startX        = 0;
        pendingShots  = 0;
        posX      = worldX;
        posY      = worldY;
        velY = 0; velX  = 0;
        accelY = 0; accelX = 0;
        accelStepY = 0; accelStepX = 0;
        delay    = 0;
        palette   = 0;
        stunFrames   = 0;
        visible = true;
        looping = true;
        mode   = respawnMode;
        flip = 0;
        idleTimer      = 0;
        state             = 2;
        pendingHits = 0;
        player            = Level.getInstance().getHero();
        attackCooldown    = 0;
        attackType        = 0;
        state             = 2;
        health            = 10;
        stunTimer         = 0;
        if (typeId == 1) {
            moveSpeed   = 4 * 1024;
            attackRange = 20 * 1024;
        } else {
            moveSpeed   = 3 * 1024;
            attackRange = 25 * 1024;
        }
        // In mode 0, a spawn outside [minX, maxX] moves that bound to 3px past the spawn, so
        // clampPosition does not snap the monster on its first tick. A spawn at 50px with minX at
        // 60px gives leftBound 47px.
        if (respawnMode == 0) {
            if (worldX < minX) leftBound = worldX - 3 * 1024;  // 3px beyond the spawn position
            else               leftBound = minX;
            if (worldX > maxX) rightBound = worldX + 3 * 1024; // 3px beyond the spawn position
            else               rightBound = maxX;
            detectRange = 60 * 1024;
            chaseRange  = 15 * 1024;
            engaged     = false;
            lifeTimer   = 0;
        } else {
            // Wide detection and margin
            leftBound   = minX;
            rightBound  = maxX;
            // The 500px detectRange also makes the behind-range in checkTrigger 166px, though
            // engaged already starts true.
            detectRange = 500 * 1024;
            chaseRange  = 200 * 1024;
            engaged     = true;   // pre-engaged: skip proximity check, auto-chase immediately
            lifeTimer   = 100;
        }
    }

    // Main think tick: detect player, handle hits, advance animation
    public final void think() {
        // Passive and dead monsters skip detection
        if (mode != 1 && health > 0) {
            if (engaged) {
                checkRelease();
            } else {
                checkTrigger();
            }
        }
        if (isIdle()) {
            // Mode 1 skips the state machine entirely, so a passive monster keeps its frame index
            // until handleHit switches it to mode 0.
            if (mode != 1) runState();
        } else {
            handleHit();
        }
        // A command that isIdle turned away is cleared here too, so it never carries over to a
        // later tick.
        command = 0;
    }

    // Returns true when no pending hit needs handling; hits only land in frames 1 and 9 unless the command is 5 or 7
    private boolean isIdle() {
        // The state machine runs when there is no command or the monster is dead. Command 7 is
        // always handled. Other commands are handled in any frame except 1 and 9; in those two
        // frames only command 5 is handled.
        if (command == 0 || health <= 0) return true;
        if (command != 7) {
            if ((frameIndex != 1 && frameIndex != 9) || command == 5) return false;
            return true;
        }
        return false;
    }

    // Summons the pending monsters and plays animation 3
    private void summonPending() {
        for (int i = 0; i < pendingShots; i++) {
            // Each summoned monster is placed at startX on this monster's posY.
            summonMonster(GameMIDlet.nextRandom(1) + 1, startX, posY);
        }
        pendingShots = 0;
        // Frame 3 is the close-attack animation, so summoning also plays a swing whose hit test
        // runs on tick 1.
        setFrame(3 | direction, 0);
        accelX = 0;
    }

    // Engages when the player comes close enough
    private void checkTrigger() {
        // This is the vertical window. The player may be at most 18px greater in Y or 30px
        // smaller; outside it the monster never engages.
        if (player.posY - posY > 18 * 1024) return;
        if (posY - player.posY > 30 * 1024) return;
        // This branch covers a player level with or behind the monster: to the left of a
        // right-facing one, or to the right of a left-facing one. The range is then a third of
        // detectRange (20px by default), and player frames 10, 3, 20, 6 and 7 go unnoticed.
        if ((direction != 0 || posX >= player.posX) && (direction == 0 || posX <= player.posX)) {
            if (player.frameIndex == 10 || player.frameIndex == 3 ||
                player.frameIndex == 20 || player.frameIndex == 6 ||
                player.frameIndex == 7) return;
            if (playerDistance <= detectRange / 3) {
                engaged = true;
            }
        } else {
            // A player in front is noticed at the full detectRange, cut short at the bound plus
            // chaseRange. Facing right at 100px with rightBound 120px and chaseRange 15px gives
            // 35px instead of 60px.
            int dist;
            if (direction == 0) {
                dist = (posX + detectRange > rightBound + chaseRange)
                    ? Math.abs(rightBound + chaseRange - posX)
                    : detectRange;
            } else {
                dist = (posX - detectRange < leftBound - chaseRange)
                    ? Math.abs(leftBound - chaseRange - posX)
                    : detectRange;
            }
            if (playerDistance <= dist) {
                engaged = true;
            }
        }
    }

    // Disengage if player moves too far away (vertically or horizontally)
    private void checkRelease() {
        // Release happens only while player.visible is set; while it is clear the monster stays
        // engaged at any distance.
        if (player.visible &&
            (player.posY - posY > 18 * 1024 ||
             posY - player.posY > 30 * 1024 ||
             Math.abs(player.posX - posX) > detectRange)) {
            engaged = false;
            idleTimer = 0;
        }
    }

    // Core animation state machine: handles each frame's animation complete logic and movement
    private void runState() {
        switch (frameIndex) {
            case 0:
                // IDLE
                accelX = 0;
                if (!engaged) {
                    // Unengaged, the monster alternates between walking for 12 + random(8) ticks
                    // and standing for 18 + random(12) ticks. It walks the way it faces, and
                    // clampPosition turns it at a bound.
                    if (--idleTimer <= 0) {
                        setFrame(2 | direction, 0);
                        idleTimer = 12 + GameMIDlet.nextRandom(8);
                        accelX = direction == 0 ? moveSpeed : -moveSpeed;
                    }
                    break;
                }
                // An engaged monster works through these in order each tick: face the player,
                // summon any pending monsters, attack, then walk toward the player if out of range
                // and not already at the bound it faces.
                alignFacing();
                if (pendingShots != 0) { summonPending(); break; }
                if (tryAttack()) { playAttackAnim(attackType); break; }
                if (outOfAttackRange() && notAtBound()) {
                    setFrame(2 | direction, 0);
                    accelX = direction == 0 ? moveSpeed : -moveSpeed;
                    break;
                }
                break;
            case 1:
                // HIT
                if (isAnimDone()) {
                    setFrame(4 | direction, 0);
                }
                break;
            case 2:
                // WALKING
                if (!engaged) {
                    if (--idleTimer <= 0) {
                        setFrame(0 | direction, 0);
                        idleTimer = 18 + GameMIDlet.nextRandom(12);
                        accelX = 0;
                    }
                    break;
                }
                alignFacing();
                if (pendingShots != 0) { summonPending(); break; }
                if (tryAttack()) { playAttackAnim(attackType); break; }
                // Inside attackRange a walking monster stops. alignFacing keeps frame 2, so
                // frameIndex is still 2 here.
                if (!outOfAttackRange() && frameIndex != 0) {
                    setFrame(0 | direction, 0);
                    accelX = 0;
                }
                break;
            case 3:
                // ATTACK: hits the player on tick 1
                if (frameTick == 1) { checkHits(); break; }
                if (isAnimDone()) {
                    setFrame(0 | direction, 0);
                    accelX = 0;
                }
                break;
            case 4:
                // RECOVER
                if (isAnimDone()) {
                    setFrame(0 | direction, 0);
                    accelX = 0;
                }
                break;
            case 5:
                // HURT
                if (--stunTimer <= 0) {
                    setFrame(0 | direction, 0);
                    accelX = 0;
                }
                break;
            case 6:
            case 7:
            case 8:
                // DEAD
                if (frameTick == 1) {
                    spawnDust(); looping = false;
                    spawnFx(
                        direction == 0 ? posX + (15 + GameMIDlet.nextRandom(25)) * 1024
                                       : posX - (15 + GameMIDlet.nextRandom(25)) * 1024,
                        0, 5);
                }
                // Mode 3: revive once the timer runs out
                if (mode == 3) {
                    // lifeTimer counts down only while dead and in mode 3. In other modes a dead
                    // monster stays in its death frame.
                    if (--lifeTimer <= 0) {
                        respawn();
                    }
                }
                break;
            case 9:
                // HIT (variant)
                if (isAnimDone()) {
                    setFrame(4 | direction, 0);
                }
                break;
            case 10:
                // RANGED ATTACK
                if (isAnimDone()) {
                    setFrame(0 | direction, 0);
                    accelX = 0;
                    break;
                }
                // The missile comes from actor type 8 and launches on tick 2. Setting cooldown to
                // 1 applies to this monster.
                if (frameTick == 2) {
                    Missile missile = (Missile) Level.getInstance().spawn(8, -1);
                    if (missile != null) {
                        missile.launch(0, posX, posY, direction);
                    }
                    cooldown = 1;
                }
                break;
        }
    }

    // Revives the monster at one of two fixed positions chosen from the camera position
    private void respawn() {
        // Revival chooses 80px or 610px. On one coin side, a camera x past 128px picks 80px; on
        // the other, a camera x below 512px picks 610px. posY, mode and the bounds are kept, and
        // clampPosition pulls posX inside the bounds if needed.
        if (GameMIDlet.nextRandom(2) == 0) {
            if (world.worldX > 128 * 1024) posX = 80 * 1024;
            else                           posX = 610 * 1024;
        } else {
            if (world.worldX < 512 * 1024) posX = 610 * 1024;
            else                           posX = 80 * 1024;
        }
        setFrame(0 | direction, 0);
        health        = 10;
        stunTimer     = 0;
        attackCooldown = 0;
        attackType    = 0;
        engaged       = true;
        lifeTimer     = 100;
        velY = 0; velX  = 0;
        accelY = 0; accelX = 0;
        accelStepY = 0; accelStepX = 0;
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
    }

    // True when the player has wandered far enough that this monster should deactivate
    private boolean isFarFromPlayer() {
        // The limit is 200px on either axis. update culls only when isActive holds and mode is not
        // 3.
        return Math.abs(posX - player.posX) > 200 * 1024
            || Math.abs(posY - player.posY) > 200 * 1024;
    }

    private boolean notAtBound() {
        // Exact equality works because clampPosition sets posX to the bound itself.
        if (direction == 0 && posX == rightBound) return false;
        if (direction != 0 && posX == leftBound)  return false;
        return true;
    }

    private boolean outOfAttackRange() {
        return playerDistance > attackRange;
    }

    // Begins an attack animation
    private void playAttackAnim(int attackKind) {
        accelX = 0;
        if (attackKind == 1) {
            setFrame(3 | direction, 0);  // close attack animation
        } else {
            setFrame(0xa | direction, 0); // ranged attack animation
        }
        // Clearing attackType means each tryAttack choice drives exactly one animation.
        attackType = 0;
    }

    // Checks if this monster's attack hitbox overlaps the player
    public final void checkHits() {
        if (player.cooldown != 0) return;
        if (collidesWith(player, 1)) {
            player.command = 1;
        }
    }

    // Handles incoming hit events: reduces HP, applies knockback, spawns FX
    private void handleHit() {
        accelX = 0;
        if (mode == 1) mode = 0; // a hit wakes a passive monster
        switch (command) {
            case 1:
            case 8: // hit -2 HP (1) or -4 HP (8)
                if (command == 1) { health -= 2; } else { health -= 4; }
                if (health <= 0) {
                    health = -1;
                    setFrame(7 | direction, 0);
                    GameMIDlet.playSound(3, 1, 200); // death sfx
                    // Command 1 kills score 10; command 8 kills score nothing.
                    if (command == 1) player.addScore(10);
                    spawnFx(posX, posY, 1);
                } else if (engaged) {
                    // The hurt chain goes: first hit to frame 5 with 4 stun ticks and a 10px
                    // pushback; a hit during frame 5 goes to frame 1, which leads to frame 4 and
                    // then idle.
                    if (frameIndex == 5) setFrame(1 | direction, 0);
                    else {
                        setFrame(5 | direction, 0);
                        nudgeTowardBounds();
                        stunTimer = 4;
                    }
                    spawnFx(direction == 0 ? posX + 8 * 1024 : posX - 8 * 1024, posY, 3);
                } else {
                    setFrame(1 | direction, 0);
                    spawnFx(direction == 0 ? posX + 8 * 1024 : posX - 8 * 1024, posY, 3);
                }
                break;
            // Commands 2 and 3 kill an unengaged monster regardless of health. That kill scores
            // 50, adds 1 to player.counter and launches a type-14 missile. An engaged monster dies
            // only at zero health, for 10 points.
            case 2: // hit -2 HP
                health -= 2;
                if (health <= 0 || !engaged) {
                    setFrame(6 | direction, 0);
                    health = -1;
                    GameMIDlet.playSound(3, 1, 200); // death sfx
                    if (!engaged) { player.counter++; player.addScore(50); }
                    else          { player.addScore(10); }
                    spawnFx(posX, posY, 0);
                    launchMissile();
                } else {
                    if (frameIndex == 5) setFrame(1 | direction, 0);
                    else {
                        setFrame(5 | direction, 0);
                        nudgeTowardBounds();
                        stunTimer = 4;
                    }
                    spawnFx(direction == 0 ? posX + 8 * 1024 : posX - 8 * 1024, posY, 3);
                }
                break;
            case 3: // hit -1 HP
                health--;
                if (!engaged) {
                    setFrame(6 | direction, 0);
                    health = -1;
                    GameMIDlet.playSound(3, 1, 200); // death sfx
                    player.counter++;
                    player.addScore(50);
                    spawnFx(posX, posY, 0);
                    launchMissile();
                } else if (health <= 0) {
                    setFrame(7 | direction, 0);
                    health = -1;
                    player.addScore(10);
                    spawnFx(posX, posY, 1);
                    GameMIDlet.playSound(3, 1, 200); // death sfx
                } else {
                    if (frameIndex == 5) setFrame(1 | direction, 0);
                    else {
                        setFrame(5 | direction, 0);
                        stunTimer = 4;
                        nudgeTowardBounds();
                    }
                    spawnFx(direction == 0 ? posX + 8 * 1024 : posX - 8 * 1024, posY, 3);
                }
                break;
            case 4: // hit -4 HP
                health -= 4;
                // Cooldown 4 makes Sprite.checkHits skip this monster for the next 4 ticks.
                cooldown = 4;
                if (health <= 0) {
                    setFrame(8 | direction, 0);
                    player.addScore(10);
                    spawnFx(posX, posY, 2);
                    health = -1;
                    GameMIDlet.playSound(3, 1, 200); // death sfx
                } else {
                    setFrame(1 | direction, 0);
                    spawnFx(direction == 0 ? posX + 8 * 1024 : posX - 8 * 1024, posY, 3);
                }
                break;
            case 5: // hit -1 HP
                health--;
                if (health <= 0) {
                    GameMIDlet.playSound(3, 1, 200); // death sfx
                    player.addScore(10);
                    int deathFrame = 7 | direction;
                    // A hit in frames 1, 9 or 4 is a follow-up. If it kills, the death frame
                    // starts at tick 4; otherwise the monster goes to frame 9. Either way the FX
                    // appears 29px ahead of the player and 23px below posY.
                    if (frameIndex == 1 || frameIndex == 9 || frameIndex == 4) {
                        setFrame(deathFrame, 4);
                        health = -1;
                        spawnDust();
                        looping = false;
                        int dustX = player.direction == 0
                            ? player.posX + 29 * 1024
                            : player.posX - 29 * 1024;
                        spawnFx(dustX, posY + 23 * 1024, 0);
                    } else {
                        setFrame(deathFrame, 0);
                        health = -1;
                        spawnFx(posX, posY, 1);
                    }
                } else if (frameIndex == 1 || frameIndex == 9 || frameIndex == 4) {
                    setFrame(9 | direction, 0);
                    spawnFx(player.direction == 0 ? player.posX + 29 * 1024 : player.posX - 29 * 1024,
                            posY + 23 * 1024, 3);
                } else {
                    if (frameIndex == 5) setFrame(1 | direction, 0);
                    else {
                        setFrame(5 | direction, 0);
                        nudgeTowardBounds();
                        stunTimer = 4;
                    }
                    spawnFx(direction == 0 ? posX + 8 * 1024 : posX - 8 * 1024, posY, 3);
                }
                break;
            case 6: // hit -2 HP
                health -= 2;
                // stunFrames 4 hides the sprite in isOnScreen for 4 ticks. This case neither
                // forces health to -1 nor adds score.
                stunFrames = 4;
                cooldown = 5;
                spawnEffect();
                if (health <= 0) {
                    setFrame(7 | direction, 0);
                    GameMIDlet.playSound(3, 1, 200); // death sfx
                } else {
                    setFrame(1 | direction, 0);
                    stunTimer = 3;
                }
                break;
            case 7: { // instant kill
                int deathFrame = 7 | direction;
                health = -1;
                GameMIDlet.playSound(3, 1, 200); // death sfx
                spawnDust();
                looping = false;
                setFrame(deathFrame, 4);
                spawnFx(posX, posY + 20 * 1024, 0);
                break;
            }
            case 10: // hit -3 HP
                health -= 3;
                if (health <= 0) {
                    setFrame(8 | direction, 0);
                    GameMIDlet.playSound(3, 1, 200); // death sfx
                } else setFrame(1 | direction, 0);
                cooldown = 4;
                break;
        }
        // Any handled hit leaves the monster engaged, even one that was passive.
        engaged = true;
    }

    // Physics tick
    public final void update() {
        // Culling happens before any movement, so a culled monster does not advance this tick.
        if (isActive() && mode != 3 && isFarFromPlayer()) {
            unregister();
            return;
        }
        advanceFrame();
        // accelX serves directly as horizontal speed. This update never changes posY.
        velX = accelX;
        posX += velX;
        if (stunFrames > 0) stunFrames--;
        // A dead monster skips clamping, cooldown countdowns and the distance update, so
        // playerDistance keeps its last value.
        if (health <= 0) return;
        clampPosition();
        if (attackCooldown > 0) attackCooldown--;
        if (cooldown > 0)    cooldown--;
        playerDistance = Math.abs(posX - player.posX);
    }

    // Launches a type-14 missile effect at this monster's position
    private void launchMissile() {
        Missile missile = (Missile) Level.getInstance().spawn(14, -1);
        if (missile != null) {
            missile.launch(0, posX, posY, direction);
        }
    }

    // Enforces the patrol bounds; turns around at an edge when not engaged
    private void clampPosition() {
        if (posX > rightBound) {
            posX = rightBound;
            if (direction == 0) {
                if (engaged) {
                    setFrame(0 | direction, 0);
                } else {
                    // 0x80000002 is walk frame 2 with the horizontal flip bit, so the monster
                    // turns back leftward. An engaged monster instead idles against the edge.
                    setFrame(0x80000002, 0);
                    accelX = -moveSpeed;
                }
            }
        } else if (posX < leftBound) {
            posX = leftBound;
            if (direction != 0) {
                if (engaged) {
                    setFrame(0 | direction, 0);
                } else {
                    setFrame(2, 0);
                    accelX = moveSpeed;
                }
            }
        }
    }

    // Instantly updates the monster's facing direction to match the player's position
    protected final void alignFacing() {
        if (direction == 0 && posX > player.posX) {
            // Turning via setFrame restarts the current animation at tick 0 and drops the vertical
            // flip bit.
            setFrame(frameIndex | 0x80000000, 0);
        } else if (direction != 0 && posX < player.posX) {
            setFrame(frameIndex, 0);
        }
    }

    // Checks whether the attack cooldown has expired and the player is within attack range
    private boolean tryAttack() {
        // Mode 2 never attacks. The close check comes first, so type 2 swings within 25px and
        // fires from 25px to 75px. Type 1 only swings, within 20px. Either attack starts a 25-tick
        // cooldown.
        if (attackCooldown != 0 || mode == 2) return false;
        if (playerDistance <= attackRange) {
            attackType = 1;                                  // close attack
            attackCooldown = 25;
            return true;
        }
        if (typeId == 2 && playerDistance <= 3 * attackRange) {
            attackType = 2;                                  // ranged attack
            attackCooldown = 25;
            return true;
        }
        return false;
    }

    // Summons a monster of the given type at the given position using a free actor slot
    private void summonMonster(int monsterType, int x, int y) {
        // With no free slot nothing is summoned. A summoned monster takes this monster's bounds
        // and mode 0.
        ChaserSprite summoned = (ChaserSprite) Level.getInstance().spawn(monsterType, -1);
        if (summoned != null) {
            summoned.reset(x, y, leftBound, rightBound, 0);
        }
    }

    // Spawns effect 3 or 1 (at random) above this monster's position
    private void spawnDust() {
        Minion efx = (Minion) Level.getInstance().spawn(3, -1);
        if (efx != null) {
            if (GameMIDlet.nextRandom(3) == 0) {
                efx.spawn(3, posX, posY - 17 * 1024, direction);
            } else {
                efx.spawn(1, posX, posY - 17 * 1024, direction);
            }
        }
    }

    // Pushes the monster back against its facing direction, staying within its bounds
    private void nudgeTowardBounds() {
        // For example, facing right at 105px with leftBound 100px gives 95px, which is clamped
        // back to 100px.
        posX += direction == 0 ? -10 * 1024 : 10 * 1024;
        if (posX > rightBound) posX = rightBound;
        if (posX < leftBound)  posX = leftBound;
    }
}
