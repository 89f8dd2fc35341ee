/*
 * Runs the player sprite each game frame: think either applies a pending hit code through applyHit
 * or, with none, reads keys through updateAction and then advances frame-driven logic through
 * updateAi, while update moves the sprite through the tile map in sub-steps of at most one tile,
 * asking collideLeft, collideRight, collideUp and collideDown how far each sub-step may go.
 * Positions and speeds are fixed point with 10 fraction bits, so 1024 units make one pixel. The
 * key handlers only set the accel fields and the frame; update turns accel into motion and then
 * adds accelStepX and accelStepY. visible and onLedge mark support, armed picks the armed or
 * unarmed frame set, and moveMode with landY carry a grab from the collide methods to
 * handleRelease. Facing travels in the high bit of each setFrame argument, and direction is 0 when
 * the sprite faces +x.
 */
package game.sprite;

public final class PlayerSprite extends Sprite {

    /**
     * Half a pixel (512), used only in multiples: 10x gives 5120, the 5 px per update horizontal
     * speed of the run and sideways jump keys; 14x gives 7168 for frame 10; 6x gives the 3 px
     * shift at the end of frame 22; 40x and 50x give the 20 px and 25 px reach of isNearEnemy.
     */
    private static final int GLOBAL_X = (int) (0.5 * (1 << 10));
    /**
     * Start speed of every full jump here, 18 px per update toward -y. With GLOBAL_FALL added
     * after each update the sprite moves 18, 13, 8 and 3 px up, 42 px in all, then starts down,
     * unless limitY caps it first. findFloor's not-found value equals this number.
     */
    private static final int GLOBAL_Y = (int) (-18 * (1 << 10));
    /**
     * Added to accelY after every update while airborne, so the vertical speed grows by 5 px per
     * update; collideDown sets it on any miss and zeroes it on landing.
     */
    private static final int GLOBAL_FALL = (int) (5 * (1 << 10));
    /**
     * Spare lives. Frame 14 takes one when its animation ends and respawns while the count stays
     * at zero or above; addScore adds one per thousand points.
     */
    public int lives;
    /**
     * Cleared here only by launchShot and set by both loadState paths. While false the key
     * handlers use frames 16, 18, 19 and 20, attack and boost keys are refused, and canClimbWall
     * always fails.
     */
    public boolean armed;
    /**
     * Kind of grab taken by the collide methods: 1 for a type 4 tile, 2 for a climbable wall edge,
     * 0 for none. handleRelease reads it, also tests 4, and resets it to 0, as applyHit does.
     */
    public int moveMode;
    /**
     * Set when a collide method enters frame 11 during an update and cleared at the start of each
     * update; updateAction does not run handleRelease while it is set.
     */
    public boolean collided;
    /**
     * Countdown for frames 12, 21 and 15, decremented once per updateAi call in those frames.
     */
    public int timer;
    /**
     * Respawn point, taken from the loaded position on a full load and written back to posX and
     * posY by loadState(null).
     */
    public int spawnX;
    public int spawnY;
    /**
     * Score. addScore grants a life when a gain crosses the next multiple of 1000.
     */
    public int progress;
    /**
     * Charges that useBoost spends before it takes health.
     */
    public int shields;
    public int counter;
    /**
     * Sum of the per-sub-step moves applied during the last update, in fixed point.
     */
    public int travelX; //x
    public int travelY; //y
    /**
     * Fixed-point y of the top of the row where a wall grab happened; handleRelease moves posY
     * there when pulling up.
     */
    public int landY;
    /**
     * Counts as support like visible. Set when handleRelease leaves a grab on key 4 with a
     * moveMode other than 1, 2 or 4, cleared by every jump or fall start; update skips collideDown
     * while it is true.
     */
    public boolean onLedge;
    /**
     * Number of tile columns the leading box edge spans from its old to its new position this
     * update, counting both ends; 0 when velX is 0. tilesY counts rows the same way but is at
     * least 1, even when velY is 0.
     */
    public int tilesX; //xtiles
    public int tilesY; //ytiles
    /**
     * Sub-steps still to be tested on each axis. The collide methods lower them by one on a free
     * step and set them to 0 on a block or grab, which ends motion on that axis for the rest of
     * the update.
     */
    public int remainingX; //counterX
    public int remainingY; //counterY
    /**
     * Fixed-point distance the leading edge travels inside its final tile, measured from the tile
     * boundary, negative toward -x or -y. Read only on the last of two or more sub-steps.
     */
    public int edgeOffsetX;
    public int edgeOffsetY;
    private int fxTimer;

    /**
     * host becomes world, which the handlers use for key state, syncKeyState and screen changes.
     */
    public PlayerSprite(int viewId, Layout bbox, GameView host) {
        super(viewId, bbox);
        world = host;
    }

    /**
     * Two modes chosen by save. With data, the base state loads, then health, frame flags and
     * counters reset, the loaded position becomes the respawn point, and lives, progress and
     * shields come from GameMIDlet.getSaveValue with keys 2, 4 and 3. With null, the sprite
     * respawns at spawnX and spawnY with motion, timers and level flags reset, while lives,
     * progress and shields are kept. Always returns true.
     */
    protected final boolean loadState(byte[] save) {
        if (save != null) {
            super.loadState(save);
            health = 20;
            state = 1;
            armed = true;
            onLedge = false;
            moveMode = 0;
            timer = 0;
            // Taken after super.loadState, so the respawn point is the position just loaded.
            spawnX = posX;
            spawnY = posY;
            counter = 0;
            lives = GameMIDlet.getSaveValue(2);
            progress = GameMIDlet.getSaveValue(4);
            shields = GameMIDlet.getSaveValue(3);
        } else {
            // Respawn path, reached from updateAi when frame 14 ends with lives left.
            Level.getInstance().redrawHud = true;
            viewport.reset();
            Level.getInstance().resetFlags();
            velY = 0;
            velX = 0;
            accelY = 0;
            accelX = 0;
            accelStepX = 0;
            accelStepY = 0;
            delay = 0;
            visible = true;
            looping = true;
            fxTimer = 0;
            cooldown = 0;
            stunFrames = 0;
            health = 20;
            armed = true;
            onLedge = false;
            moveMode = 0;
            timer = 0;
            posX = spawnX;
            posY = spawnY;
            // Frame 17 is one of the frames ignoresCommand guards, so hits are dropped until it
            // ends and updateAi returns to frame 0; its first tick spawns effects 2 and 1.
            setFrame(17, 0);
        }
        return true;
    }

    /**
     * command is written by other actors during the frame. Any pending hit is applied instead of
     * input and AI, then cleared. Hits arriving while ignoresCommand is true are therefore dropped.
     */
    public final void think() {
        if (command == 0 || ignoresCommand()) {
            updateAction();
            updateAi();
        } else {
            applyHit();
        }
        command = 0;
    }

    /**
     * Decides whether think drops a pending command. A dead sprite drops everything; otherwise
     * code 7 always gets through and every other code is dropped during frames 13, 14, 15 and 17.
     * Example: a code 1 hit arriving in frame 13 is lost, while code 7 in the same frame sets
     * health to -1.
     */
    private boolean ignoresCommand() {
        if (health <= 0) {
            return true;
        }
        if (command == 7) {
            return false;
        }
        return frameIndex == 13 || frameIndex == 14 || frameIndex == 15 || frameIndex == 17;
    }

    /**
     * The threshold is taken before adding, so one gain grants at most one life. Example: 950 plus
     * 100 gives nextThousand 1 and 1050 reaches 1000, so lives goes up; 0 plus 2500 also adds only
     * one.
     */
    public final void addScore(int points) {
        Level.getInstance().redrawHud = true;
        int nextThousand = (progress / 1000) + 1;
        progress += points;
        if (progress >= nextThousand * 1000) {
            delay = 10;
            ++lives;
        }
    }

    // Pushes the hero 10 px against his facing, as Boss.moveBack does, stopping at a wall
    private void applyKnockback() {
        velX = direction == 0 ? -10240 : 10240;
        if (velX < 0) {
            hitWallLeft();
        } else {
            hitWallRight();
        }
        posX += velX;
    }

    /**
     * Clears horizontal acceleration, accelY and any grab, then applies damage by code: 1 and 10
     * take 2, 6 takes 3, 8 and 9 take 4, 7 sets health to -1, and other codes change nothing more.
     * accelStepY is kept, so an airborne sprite goes on falling. Each damaging case picks frame 14
     * when dead and supported, or hurt frame 12 or 21 with timer 3 when airborne, so death waits
     * for landing.
     */
    private void applyHit() {
        accelStepX = 0;
        accelX = 0;
        accelY = 0;
        moveMode = 0;
        switch (command) {
        case 1:
        case 8:
        case 9:
            if (command == 1) {
                health -= 2;
            } else if (command == 8) {
                cooldown = 8;
                health -= 4;
            } else {
                health -= 4;
            }
            // On the ground, death shows frame 14 at once. In the air, the hurt frame (12, or 21
            // when armed is false) plays first, and updateAi switches to 14 on landing.
            if (health <= 0) {
                GameMIDlet.playSound(7, 1, 200);
                if (visible) {
                    setFrame(14 | direction, 0);
                } else {
                    if (armed) {
                        setFrame(12 | direction, 0);
                    } else {
                        setFrame(21 | direction, 0);
                    }
                    timer = 3;
                }
            } else if (visible && (frameIndex == 12 || frameIndex == 21)) {
                GameMIDlet.playSound(6, 1, 200);
                setFrame(13 | direction, 0);
                cooldown = 6;
            } else {
                if (armed) {
                    setFrame(12 | direction, 0);
                } else {
                    setFrame(21 | direction, 0);
                }
                timer = 3;
                GameMIDlet.playSound(6, 1, 200);
            }
            // Effect 3 appears 10 px in front of the sprite: +10 px when direction is 0, -10 px
            // otherwise.
            spawnFx(direction == 0 ? posX + (10 * (1 << 10)) : posX - (10 * (1 << 10)), posY, 3);
            break;
        // Only code 6 pushes the sprite back, and only while supported, adding 4 stun frames.
        case 6:
            cooldown = 4;
            health -= 3;
            if (health <= 0) {
                GameMIDlet.playSound(7, 1, 200);
                if (visible) {
                    setFrame(14 | direction, 0);
                } else {
                    if (armed) {
                        setFrame(12 | direction, 0);
                    } else {
                        setFrame(21 | direction, 0);
                    }
                    timer = 3;
                }
            } else if (visible) {
                stunFrames = 4;
                applyKnockback();
                setFrame(13 | direction, 0);
                GameMIDlet.playSound(6, 1, 200);
            } else {
                if (armed) {
                    setFrame(12 | direction, 0);
                } else {
                    setFrame(21 | direction, 0);
                }
                timer = 3;
                GameMIDlet.playSound(6, 1, 200);
            }
            break;
        case 7:
            // Sets health below zero whatever it was, so the death path runs even from full
            // health.
            health = -1;
            GameMIDlet.playSound(7, 1, 200);
            if (visible) {
                setFrame(14 | direction, 0);
            } else {
                if (armed) {
                    setFrame(12 | direction, 0);
                } else {
                    setFrame(21 | direction, 0);
                }
                timer = 3;
            }
            break;
        case 10:
            health -= 2;
            cooldown = 4;
            if (health <= 0) {
                GameMIDlet.playSound(7, 1, 200);
                if (visible) {
                    setFrame(14 | direction, 0);
                } else {
                    if (armed) {
                        setFrame(12 | direction, 0);
                    } else {
                        setFrame(21 | direction, 0);
                    }
                    timer = 3;
                }
            } else if (visible) {
                setFrame(13 | direction, 0);
                GameMIDlet.playSound(6, 1, 200);
            } else {
                if (armed) {
                    setFrame(12 | direction, 0);
                } else {
                    setFrame(21 | direction, 0);
                }
                timer = 3;
                GameMIDlet.playSound(6, 1, 200);
            }
            break;
        default:
            break;
        }
        // Set for every code, including ones that change nothing else.
        Level.getInstance().redrawHud = true;
    }

    /**
     * For each other actor in Level.actorsCopy that is active, has state neither 0 nor 3, health
     * above 0 and cooldown 0, and overlaps this sprite, writes a hit code chosen by this sprite's
     * frame: 6 and 17 give 1, 7 gives 2, 4 gives 3, 9 gives 5. Null entries and this sprite are
     * skipped, and in any other frame nothing is written.
     */
    public final void checkHits() {
        for (int i = 0; i < Level.actorsCopy.length; ++i) {
            Sprite other = Level.actorsCopy[i];
            if (other != null) {
                if (other != this) {
                    if (other.active) {
                        if (other.state != 3) {
                            if (other.state != 0) {
                                if (other.health > 0) {
                                    if (other.cooldown == 0) {
                                        if (collidesWith(other, 1)) {
                                            if (frameIndex == 6) {
                                                other.command = 1;
                                            } else if (frameIndex == 7) {
                                                other.command = 2;
                                            } else if (frameIndex == 4) {
                                                other.command = 3;
                                            } else if (frameIndex == 9) {
                                                other.command = 5;
                                            } else if (frameIndex == 17) {
                                                other.command = 1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Per-frame follow-up after input: ends animations, plays sounds, runs hit tests and counts
     * timers. Frames 0, 1, 3, 11, 18, 19 and 20 return at once; they change only through
     * updateAction.
     */
    private void updateAi() {
        switch (frameIndex) {
        case 0:
        case 1:
        case 3:
        case 11:
        case 18:
        case 19:
        case 20:
            return;
        case 2:
            // Frame 2 goes to frame 5 when its animation ends, as frame 16 does.
            if (isAnimDone()) {
                setFrame(5 | direction, 0);
                return;
            }
            break;
        case 4:
            // Sound on the first tick only. While airborne the hit test runs on every update; on
            // landing, key state 1 or 2 turns straight into frame 1 facing that way at 5 px per
            // update, and anything else stands in frame 0.
            if (frameTick == 0) {
                GameMIDlet.playSound(2, 1, 200);
            }
            if (!visible && !onLedge) {
                checkHits();
                return;
            }
            if (world.getKeyState() == 1) {
                setFrame(Integer.MIN_VALUE | 1, 0);
                accelStepY = 0;
                accelStepX = 0;
                accelY = 0;
                accelX = -GLOBAL_X * 10;
                return;
            } else if (world.getKeyState() == 2) {
                setFrame(1, 0);
                accelStepY = 0;
                accelStepX = 0;
                accelY = 0;
                accelX = GLOBAL_X * 10;
                return;
            } else {
                accelY = 0;
                accelX = 0;
                accelStepY = 0;
                accelStepX = 0;
                setFrame(0 | direction, 0);
                return;
            }
        case 5:
            // Waits while airborne. On landing, key state 1 or 2 starts running that way and
            // anything else stops; frames 18 and 19 replace 1 and 0 when armed is false.
            if (!visible && !onLedge) {
                break;
            }
            if (world.getKeyState() == 1) {
                if (armed) {
                    setFrame(Integer.MIN_VALUE | 1, 0);
                } else {
                    setFrame(Integer.MIN_VALUE | 18, 0);
                }
                accelStepY = 0;
                accelStepX = 0;
                accelY = 0;
                accelX = -GLOBAL_X * 10;
                return;
            } else if (world.getKeyState() == 2) {
                if (armed) {
                    setFrame(1, 0);
                } else {
                    setFrame(18, 0);
                }
                accelStepY = 0;
                accelStepX = 0;
                accelY = 0;
                accelX = GLOBAL_X * 10;
                return;
            }
            accelY = 0;
            accelX = 0;
            if (armed) {
                setFrame(0 | direction, 0);
            } else {
                setFrame(19 | direction, 0);
            }
            return;
        case 6:
            // Frames 6, 7 and 9 run the hit test only on tick 1, so one animation writes a code to
            // a given target at most once; frame 0 follows when the animation ends.
            if (isAnimDone()) {
                setFrame(0 | direction, 0);
            } else if (frameTick == 1) {
                GameMIDlet.playSound(2, 1, 200);
                checkHits();
            }
            return;
        case 7:
            if (isAnimDone()) {
                setFrame(0 | direction, 0);
            } else if (frameTick == 1) {
                GameMIDlet.playSound(2, 1, 200);
                checkHits();
            }
            return;
        case 8:
            // The shot leaves at the end of frame 8 and the sprite goes to frame 19. launchShot
            // clears armed only when Level.spawn returns a missile; with none, armed stays true
            // while the frame is 19.
            if (isAnimDone()) {
                GameMIDlet.playSound(2, 1, 200);
                launchShot();
                setFrame(19 | direction, 0);
            }
            return;
        case 9:
            if (isAnimDone()) {
                setFrame(0 | direction, 0);
            } else if (frameTick == 1) {
                GameMIDlet.playSound(2, 1, 200);
                checkHits();
            }
            return;
        case 10:
            // At the end of frame 10 a supported sprite stops and goes to frame 3, or 20 when
            // unarmed; an airborne one stays in frame 10 until it lands.
            if (isAnimDone()) {
                if (!visible && !onLedge) {
                    return;
                }
                accelY = 0;
                accelX = 0;
                if (armed) {
                    setFrame(3 | direction, 0);
                } else {
                    setFrame(20 | direction, 0);
                }
            }
            return;
        case 12:
            // timer falls on every update, even in the air, but the frame changes only once
            // supported. Example: applyHit sets timer 3, and three supported updates bring it to 0
            // and return the sprite to frame 0. A dead sprite goes to frame 14 as soon as it
            // lands.
            timer--;
            if (!visible && !onLedge) {
                return;
            }
            accelX = 0;
            if (health <= 0) {
                setFrame(14 | direction, 0);
                return;
            } else if (timer <= 0) {
                setFrame(0 | direction, 0);
                return;
            } else {
                return;
            }
        case 13:
            if (isAnimDone()) {
                if (armed) {
                    setFrame(0 | direction, 0);
                } else {
                    setFrame(19 | direction, 0);
                }
            }
            return;
        case 14:
            if (isAnimDone()) {
                // Each death costs one life here: lives 1 becomes 0 and still respawns, while
                // lives 0 becomes -1 and sets world.screen to 6.
                --lives;
                if (lives >= 0) {
                    loadState(null);
                } else {
                    world.screen = 6;
                }
            }
            return;
        case 15:
            // Counts timer down from whatever it held when frame 15 began and sets world.screen to
            // 13 once it reaches 0; ignoresCommand drops hits during this frame.
            --timer;
            if (timer <= 0) {
                world.screen = 13;
            }
            return;
        case 16:
            if (isAnimDone()) {
                setFrame(5 | direction, 0);
            }
            return;
        case 17:
            // Tick 1 spawns effects 2 and 1 at the sprite position; frame 0 follows when the
            // animation ends.
            if (frameTick == 1) {
                spawnFx(posX, posY, 2);
                spawnFx(posX, posY, 1);
            } else if (isAnimDone()) {
                setFrame(0 | direction, 0);
            }
            return;
        // Same as frame 12 for the variant used when armed is false; recovery returns to 19
        // instead of 0.
        case 21:
            timer--;
            if (!visible && !onLedge) {
                return;
            }
            accelX = 0;
            if (health <= 0) {
                setFrame(14 | direction, 0);
                return;
            } else if (timer <= 0) {
                setFrame(19 | direction, 0);
                return;
            } else {
                return;
            }
        case 22:
            // At the end the sprite moves 3 px (6 times 512) toward its facing and goes to frame
            // 3.
            if (isAnimDone()) {
                setFrame(3 | direction, 0);
                posX += direction == 0 ? GLOBAL_X * 6 : -GLOBAL_X * 6;
            }
            return;
        default:
            break;
        }
    }

    /**
     * Routes key input by frame. Frames 4, 6 to 9, 12 to 17, 21 and 22 have no case and ignore
     * keys. Frames 10, 18, 19 and 20 need support, frame 5 takes keys only when armed, and frame
     * 11 takes none while collided is set.
     */
    private void updateAction() {
        switch (frameIndex) {
        case 0:
            handleStand();
            return;
        case 1:
            handleRun();
            return;
        case 2:
            handleJump();
            return;
        case 3:
            handleCrouch();
            return;
        case 5:
            if (armed) {
                handleFall();
            }
            return;
        case 10:
            if (!visible && !onLedge) {
                return;
            }
            handleDash();
            return;
        case 11:
            if (collided) {
                return;
            } else {
                handleRelease();
                return;
            }
        case 18:
            if (!visible && !onLedge) {
                return;
            }
            handleUnarmedRun();
            return;
        case 19:
            if (!visible && !onLedge) {
                return;
            }
            handleUnarmedStand();
            return;
        case 20:
            if (!visible && !onLedge) {
                return;
            }
            handleUnarmedCrouch();
            return;
        default:
            return;
        }
    }

    // Switches the unarmed variants of a frame back to the armed ones.
    public final void restoreArmedFrame() {
        if (!armed) {
            return;
        }
        // frameTick is passed on, so the swap keeps the animation position.
        switch (frameIndex) {
        case 18:
            setFrame(1 | direction, frameTick);
            break;
        case 19:
            setFrame(0 | direction, frameTick);
            break;
        case 20:
            setFrame(3 | direction, frameTick);
            break;
        case 21:
            setFrame(12 | direction, frameTick);
            break;
        }
    }

    /**
     * Input for frame 0. Keys 1 and 2 turn on the first call if the sprite faces the other way and
     * start running on a later one, and do not call syncKeyState. Every other handled key calls it
     * after acting, and acts only when supported. Example: facing +x with key state 1, the first
     * call flips facing in frame 0, and the next sets accelX to -5120 and frame 1.
     */
    private void handleStand() {
        switch (world.getKeyState()) {
        case 1:
            if (!visible && !onLedge) {
                break;
            }
            if (direction == 0) {
                setFrame(Integer.MIN_VALUE, 0);
                return;
            }
            accelX = -GLOBAL_X * 10;
            setFrame(1 | direction, 0);
            return;
        case 2:
            if (!visible && !onLedge) {
                break;
            }
            if (direction != 0) {
                setFrame(0, 0);
                return;
            }
            accelX = GLOBAL_X * 10;
            setFrame(1, 0);
            return;
        case 4:
            if (visible || onLedge) {
                // Reads the tile column under posX at 4 and 8 tile heights above posY; if either
                // holds type 3 and the level is finished, Level state 1 starts instead of a jump.
                int tX = posX >> 10;
                int tY = (posY >> 10) - 4 * viewport.tileHeight;
                int tY2 = (posY >> 10) - 8 * viewport.tileHeight;
                if ((viewport.tileAt(tX, tY) == 3 || viewport.tileAt(tX, tY2) == 3) && canInteract()) {
                    Level.getInstance().state = 1;
                    Level.getInstance().stateFrame = 0;
                } else if (!snapToCeiling(1)) {
                    visible = false;
                    onLedge = false;
                    accelX = 0;
                    accelY = GLOBAL_Y;
                    accelStepY = GLOBAL_FALL;
                    setFrame(2 | direction, 0);
                }
            }
            world.syncKeyState();
            return;
        case 8:
            if (visible || onLedge) {
                setFrame(3 | direction, 0);
            }
            world.syncKeyState();
            return;
        case 16:
            if (!visible && !onLedge) {
                // In the air this key gives frame 4; on the ground frame 7 when an actor is within
                // isNearEnemy range, else frame 6.
                setFrame(4 | direction, 0);
            } else if (isNearEnemy()) {
                setFrame(7 | direction, 0);
            } else {
                setFrame(6 | direction, 0);
            }
            world.syncKeyState();
            return;
        case 32:
            if ((visible || onLedge) && !snapToCeiling(1)) {
                accelY = GLOBAL_Y;
                accelX = -GLOBAL_X * 10;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(Integer.MIN_VALUE | 2, 0);
            }
            world.syncKeyState();
            return;
        case 64:
            if ((visible || onLedge) && !snapToCeiling(1)) {
                accelY = GLOBAL_Y;
                accelX = GLOBAL_X * 10;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(2, 0);
            }
            world.syncKeyState();
            return;
        case 256:
            if (visible || onLedge) {
                // 7 px per update toward the facing; it lasts until frame 10 ends and updateAi
                // zeroes it.
                accelX = direction == 0 ? GLOBAL_X * 14 : -GLOBAL_X * 14;
                setFrame(10 | direction, 0);
            }
            world.syncKeyState();
            return;
        case 8192:
            // useBoost pays its cost only when supported and armed, before frame 8 starts; the
            // shot itself leaves when frame 8 ends.
            if ((visible || onLedge) && armed && useBoost()) {
                setFrame(8 | direction, 0);
            }
            world.syncKeyState();
            break;
        case 16384:
            if (visible || onLedge) {
                setFrame(9 | direction, 0);
            }
            world.syncKeyState();
            return;
        default:
            break;
        }
    }

    /**
     * Input during frame 10 while supported. Jumps need 3 free rows above the box, the attack and
     * shot keys 2, and these keys also zero the dash speed. Key 4 starts frame 2, or 16 when
     * unarmed; keys 16, 8192 and 16384 need armed.
     */
    private void handleDash() {
        switch (world.getKeyState()) {
        case 4:
            if (!snapToCeiling(3)) {
                accelX = 0;
                visible = false;
                onLedge = false;
                accelY = GLOBAL_Y;
                accelStepY = GLOBAL_FALL;
                if (armed) {
                    setFrame(2 | direction, 0);
                } else {
                    setFrame(16 | direction, 0);
                }
            }
            world.syncKeyState();
            return;
        case 16:
            if (!snapToCeiling(2) && armed) {
                accelY = 0;
                accelX = 0;
                if (isNearEnemy()) {
                    setFrame(7 | direction, 0);
                } else {
                    setFrame(6 | direction, 0);
                }
            }
            world.syncKeyState();
            return;
        case 32:
            if (!snapToCeiling(3)) {
                accelY = GLOBAL_Y;
                accelX = -GLOBAL_X * 10;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(Integer.MIN_VALUE | 2, 0);
            }
            world.syncKeyState();
            return;
        case 64:
            if (!snapToCeiling(3)) {
                accelY = GLOBAL_Y;
                accelX = GLOBAL_X * 10;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(2, 0);
            }
            world.syncKeyState();
            return;
        case 8192:
            if (!snapToCeiling(2) && armed && useBoost()) {
                accelY = 0;
                accelX = 0;
                setFrame(8 | direction, 0);
            }
            world.syncKeyState();
            break;
        case 16384:
            if (armed && !snapToCeiling(2)) {
                accelY = 0;
                accelX = 0;
                setFrame(9 | direction, 0);
            }
            world.syncKeyState();
            return;
        default:
            break;
        }
    }

    /**
     * Clears armed, which gates the armed frames, attacks and ledge grabs, when a shot is
     * spawned. The cast requires Level.spawn type 7 to return a Missile.
     */
    private void launchShot() {
        Missile shot = (Missile) Level.getInstance().spawn(7, -1);
        if (shot != null) {
            armed = false;
            shot.launch(0, posX, posY, direction);
        }
    }

    /**
     * Unarmed counterpart of handleStand for frame 19: the same turn-then-run for keys 1 and 2,
     * jumps into frame 16, key 8 into frame 20 and key 256 into frame 10. No attack keys, and
     * support is checked by updateAction instead.
     */
    private void handleUnarmedStand() {
        switch (world.getKeyState()) {
        case 1:
            if (direction == 0) {
                setFrame(Integer.MIN_VALUE | 19, 0);
                return;
            } else {
                accelX = -GLOBAL_X * 10;
                setFrame(18 | direction, 0);
                return;
            }
        case 2:
            if (direction != 0) {
                setFrame(19, 0);
                return;
            }
            accelX = GLOBAL_X * 10;
            setFrame(18, 0);
            return;
        case 4:
            // One free row above is enough to jump from frame 19.
            if (!snapToCeiling(1)) {
                accelY = GLOBAL_Y;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(16 | direction, 0);
            }
            world.syncKeyState();
            return;
        case 8:
            setFrame(20 | direction, 0);
            world.syncKeyState();
            return;
        case 32:
            if (!snapToCeiling(1)) {
                accelY = GLOBAL_Y;
                accelX = -GLOBAL_X * 10;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(Integer.MIN_VALUE | 16, 0);
            }
            world.syncKeyState();
            return;
        case 64:
            if (!snapToCeiling(1)) {
                accelY = GLOBAL_Y;
                accelX = GLOBAL_X * 10;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(16, 0);
            }
            world.syncKeyState();
            return;
        // Frame 10 is shared by both sets; its end picks frame 3 or 20 by armed.
        case 256:
            accelX = direction == 0 ? GLOBAL_X * 14 : -GLOBAL_X * 14;
            setFrame(10 | direction, 0);
            world.syncKeyState();
            break;
        default:
            break;
        }
    }

    private void handleRun() {
        switch (world.getKeyState()) {
        // Key state 0 stops and returns to frame 0. Keys 1 and 2 reapply 5 px per update on every
        // call while the facing matches; the opposite key zeroes speed and turns in place.
        case 0:
            if (!visible && !onLedge) {
                break;
            }
            accelY = 0;
            accelX = 0;
            setFrame(0 | direction, 0);
            break;
        case 1:
            if (!visible && !onLedge) {
                break;
            }
            if (direction == 0) {
                accelY = 0;
                accelX = 0;
                setFrame(Integer.MIN_VALUE, 0);
                return;
            }
            accelX = -GLOBAL_X * 10;
            return;
        case 2:
            if (!visible && !onLedge) {
                break;
            }
            if (direction != 0) {
                accelY = 0;
                accelX = 0;
                setFrame(0, 0);
                return;
            }
            accelX = GLOBAL_X * 10;
            return;
        case 4:
            if (visible || onLedge) {
                int tX = posX >> 10;
                int tY = (posY >> 10) - 4 * viewport.tileHeight;
                int tY2 = (posY >> 10) - 8 * viewport.tileHeight;
                if ((viewport.tileAt(tX, tY) == 3 || viewport.tileAt(tX, tY2) == 3) && canInteract()) {
                    Level.getInstance().state = 1;
                    Level.getInstance().stateFrame = 0;
                } else if (!snapToCeiling(1)) {
                    accelX = 0;
                    accelY = GLOBAL_Y;
                    accelStepY = GLOBAL_FALL;
                    visible = false;
                    onLedge = false;
                    setFrame(2 | direction, 0);
                }
            }
            world.syncKeyState();
            return;
        case 8:
            if (visible || onLedge) {
                accelY = 0;
                accelX = 0;
                setFrame(3 | direction, 0);
            }
            world.syncKeyState();
            return;
        case 16:
            if (!visible && !onLedge) {
                setFrame(4 | direction, 0);
            } else {
                accelY = 0;
                accelX = 0;
                if (isNearEnemy()) {
                    setFrame(7 | direction, 0);
                } else {
                    setFrame(6 | direction, 0);
                }
            }
            world.syncKeyState();
            return;
        case 32:
            if ((visible || onLedge) && !snapToCeiling(1)) {
                accelY = GLOBAL_Y;
                accelX = -GLOBAL_X * 10;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(Integer.MIN_VALUE | 2, 0);
            }
            world.syncKeyState();
            return;
        case 64:
            if ((visible || onLedge) && !snapToCeiling(1)) {
                accelY = GLOBAL_Y;
                accelX = GLOBAL_X * 10;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(2, 0);
            }
            world.syncKeyState();
            return;
        case 256:
            if (visible || onLedge) {
                accelX = direction == 0 ? GLOBAL_X * 14 : -GLOBAL_X * 14;
                setFrame(10 | direction, 0);
            }
            world.syncKeyState();
            return;
        case 8192:
            if ((visible || onLedge) && armed && useBoost()) {
                accelY = 0;
                accelX = 0;
                setFrame(8 | direction, 0);
            }
            world.syncKeyState();
            return;
        case 16384:
            if (visible || onLedge) {
                accelY = 0;
                accelX = 0;
                setFrame(9 | direction, 0);
            }
            world.syncKeyState();
            return;
        default:
            break;
        }
    }

    /**
     * Unarmed counterpart of handleRun for frame 18; key state 0 returns to frame 19 and jumps use
     * frame 16.
     */
    private void handleUnarmedRun() {
        switch (world.getKeyState()) {
        case 0:
            accelY = 0;
            accelX = 0;
            setFrame(19 | direction, 0);
            break;
        case 1:
            if (direction == 0) {
                setFrame(Integer.MIN_VALUE | 19, 0);
                return;
            } else {
                accelX = -GLOBAL_X * 10;
                return;
            }
        case 2:
            if (direction != 0) {
                setFrame(19, 0);
                return;
            }
            accelX = GLOBAL_X * 10;
            return;
        case 4:
            if (!snapToCeiling(1)) {
                accelY = GLOBAL_Y;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(16 | direction, 0);
            }
            world.syncKeyState();
            return;
        case 8:
            setFrame(20 | direction, 0);
            world.syncKeyState();
            return;
        case 32:
            if (!snapToCeiling(1)) {
                accelY = GLOBAL_Y;
                accelX = -GLOBAL_X * 10;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(Integer.MIN_VALUE | 16, 0);
            }
            world.syncKeyState();
            return;
        case 64:
            if (!snapToCeiling(1)) {
                accelY = GLOBAL_Y;
                accelX = GLOBAL_X * 10;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(16, 0);
            }
            world.syncKeyState();
            return;
        case 256:
            accelX = direction == 0 ? GLOBAL_X * 14 : -GLOBAL_X * 14;
            setFrame(10 | direction, 0);
            world.syncKeyState();
            return;
        default:
            break;
        }
    }

    /**
     * Input while holding a grab in frame 11; each handled key resets moveMode to 0, and other
     * keys leave the hold as it is. Key 4 jumps up from a type 4 grab (moveMode 1 or 4) or pulls
     * up onto a wall edge (moveMode 2, frame 22 at landY). Key 8 drops. Keys 32 and 64 jump
     * sideways, except that moveMode 2 pulls up when the key points the way the sprite faces.
     */
    private void handleRelease() {
        switch (world.getKeyState()) {
        case 4:
            if (moveMode == 1 || moveMode == 4) {
                accelY = GLOBAL_Y;
                accelStepY = GLOBAL_FALL;
                visible = false;
                setFrame(2 | direction, 0);
            } else if (moveMode == 2) {
                posY = landY;
                setFrame(22 | direction, 0);
                visible = true;
            } else {
                posY = landY;
                setFrame(22 | direction, 0);
                // Any other moveMode lands at landY with onLedge set rather than visible.
                onLedge = true;
            }
            moveMode = 0;
            world.syncKeyState();
            return;
        case 8:
            // findFloor(3) looks for a type 1 tile up to 3 rows below the box.
            int y = findFloor(3);
            // findFloor returns -18432 when it finds nothing, and that equals GLOBAL_Y. If
            // GLOBAL_Y changes, this literal and the one returned by findFloor must change with
            // it.
            if (y == -18432) {
                accelY = 18432;
                accelStepY = GLOBAL_FALL;
                // Subtracting GLOBAL_Y moves the box 18 px toward +y, and the fall starts at 18 px
                // per update.
                posY -= GLOBAL_Y;
                setFrame(5 | direction, 0);
            } else {
                accelY = 0;
                accelX = 0;
                accelStepY = 0;
                accelStepX = 0;
                visible = true;
                // Stands on the floor row found, with all motion cleared.
                posY = y;
                setFrame(0 | direction, 0);
            }
            onLedge = false;
            moveMode = 0;
            world.syncKeyState();
            return;
        case 32:
            if (moveMode == 1) {
                // A hop from a moveMode 1 grab: 6 px toward -x at once, then 8 px per update up
                // and 11 px per update sideways until gravity turns it.
                accelY = -8192;
                accelX = -11264;
                posX -= 6144;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(Integer.MIN_VALUE | 5, 0);
            } else if (moveMode == 4) {
                // moveMode 4 shifts 11 px out and then uses a full jump.
                posX -= 11264;
                accelY = GLOBAL_Y;
                accelX = -GLOBAL_X * 10;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(Integer.MIN_VALUE | 5, 0);
            } else if (moveMode == 2 && direction != 0) {
                posY = landY;
                setFrame(22 | direction, 0);
                visible = true;
            } else {
                accelY = GLOBAL_Y;
                accelX = -GLOBAL_X * 10;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(Integer.MIN_VALUE | 5, 0);
            }
            moveMode = 0;
            world.syncKeyState();
            return;
        case 64:
            if (moveMode == 1) {
                accelY = -8192;
                accelX = 11264;
                posX += 6144;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(5, 0);
            } else if (moveMode == 4) {
                posX += 11264;
                accelY = GLOBAL_Y;
                accelX = GLOBAL_X * 10;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(5, 0);
            } else if (moveMode == 2 && direction == 0) {
                posY = landY;
                setFrame(22 | direction, 0);
                visible = true;
            } else {
                accelY = GLOBAL_Y;
                accelX = GLOBAL_X * 10;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(5, 0);
            }
            moveMode = 0;
            world.syncKeyState();
            break;
        default:
            break;
        }
    }

    /**
     * Input for frame 3. Keys 1 and 2 leave frame 3 at 5 px per update only with 2 free rows
     * above; without them the sprite can only turn in place. Key 4 needs 3 free rows to jump, and
     * key 8 returns to frame 0 when 2 rows are free.
     */
    private void handleCrouch() {
        switch (world.getKeyState()) {
        case 1:
            if (!visible && !onLedge) {
                break;
            }
            // Blocked and already facing -x: nothing changes and the key state is not synced.
            if (!snapToCeiling(2)) {
                setFrame(Integer.MIN_VALUE | 1, 0);
                accelX = -GLOBAL_X * 10;
                return;
            }
            if (direction == 0) {
                setFrame(Integer.MIN_VALUE | 3, 0);
                return;
            }
            break;
        case 2:
            if (!visible && !onLedge) {
                break;
            }
            if (!snapToCeiling(2)) {
                setFrame(1, 0);
                accelX = GLOBAL_X * 10;
                return;
            }
            if (direction != 0) {
                setFrame(3, 0);
                return;
            }
            break;
        case 4:
            if (visible || onLedge) {
                int tX = posX >> 10;
                int tY = (posY >> 10) - 4 * viewport.tileHeight;
                int tY2 = (posY >> 10) - 8 * viewport.tileHeight;
                if ((viewport.tileAt(tX, tY) == 3 || viewport.tileAt(tX, tY2) == 3) && canInteract()) {
                    Level.getInstance().state = 1;
                    Level.getInstance().stateFrame = 0;
                } else if (!snapToCeiling(3)) {
                    accelY = GLOBAL_Y;
                    accelStepY = GLOBAL_FALL;
                    visible = false;
                    onLedge = false;
                    setFrame(2 | direction, 0);
                }
            }
            world.syncKeyState();
            return;
        case 8:
            if ((visible || onLedge) && !snapToCeiling(2)) {
                setFrame(0 | direction, 0);
            }
            world.syncKeyState();
            return;
        case 16:
            if (!visible && !onLedge) {
                setFrame(4 | direction, 0);
            } else if (!snapToCeiling(2)) {
                if (isNearEnemy()) {
                    setFrame(7 | direction, 0);
                } else {
                    setFrame(6 | direction, 0);
                }
            }
            world.syncKeyState();
            return;
        case 32:
            if ((visible || onLedge) && !snapToCeiling(3)) {
                accelY = GLOBAL_Y;
                accelX = -GLOBAL_X * 10;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(Integer.MIN_VALUE | 2, 0);
            }
            world.syncKeyState();
            return;
        case 64:
            if ((visible || onLedge) && !snapToCeiling(3)) {
                accelY = GLOBAL_Y;
                accelX = GLOBAL_X * 10;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(2, 0);
            }
            world.syncKeyState();
            return;
        case 256:
            if (visible || onLedge) {
                accelX = direction == 0 ? GLOBAL_X * 14 : -GLOBAL_X * 14;
                setFrame(10 | direction, 0);
            }
            world.syncKeyState();
            return;
        case 8192:
            if ((visible || onLedge) && !snapToCeiling(2) && armed && useBoost()) {
                setFrame(8 | direction, 0);
            }
            world.syncKeyState();
            break;
        case 16384:
            if ((visible || onLedge) && !snapToCeiling(2)) {
                setFrame(9 | direction, 0);
            }
            world.syncKeyState();
            return;
        default:
            break;
        }
    }

    /**
     * Unarmed counterpart of handleCrouch for frame 20, with the same headroom of 2 rows to stand
     * or run and 3 to jump.
     */
    private void handleUnarmedCrouch() {
        switch (world.getKeyState()) {
        case 1:
            if (!snapToCeiling(2)) {
                setFrame(Integer.MIN_VALUE | 18, 0);
                accelX = -GLOBAL_X * 10;
                return;
            }
            if (direction == 0) {
                setFrame(Integer.MIN_VALUE | 20, 0);
                return;
            }
            break;
        case 2:
            if (!snapToCeiling(2)) {
                setFrame(18, 0);
                accelX = GLOBAL_X * 10;
                return;
            }
            if (direction != 0) {
                setFrame(20, 0);
                return;
            }
            break;
        case 4:
            if (!snapToCeiling(3)) {
                accelY = GLOBAL_Y;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(16 | direction, 0);
            }
            world.syncKeyState();
            return;
        case 8:
            if (!snapToCeiling(2)) {
                setFrame(19 | direction, 0);
            }
            world.syncKeyState();
            return;
        case 32:
            if (!snapToCeiling(3)) {
                accelY = GLOBAL_Y;
                accelX = -GLOBAL_X * 10;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(Integer.MIN_VALUE | 16, 0);
            }
            world.syncKeyState();
            return;
        case 64:
            if (!snapToCeiling(3)) {
                accelY = GLOBAL_Y;
                accelX = GLOBAL_X * 10;
                accelStepY = GLOBAL_FALL;
                visible = false;
                onLedge = false;
                setFrame(16, 0);
            }
            world.syncKeyState();
            return;
        case 256:
            accelX = direction == 0 ? GLOBAL_X * 14 : -GLOBAL_X * 14;
            setFrame(10 | direction, 0);
            world.syncKeyState();
            break;
        default:
            break;
        }
    }

    /**
     * Input in frame 5 while armed. Key 16 switches to frame 4 one tick past the current tick on a
     * 0 to 3 cycle, so tick 3 becomes 0 and tick 1 becomes 2. Key 8192 fires a shot at once,
     * without frame 8.
     */
    private void handleFall() {
        switch (world.getKeyState()) {
        case 16:
            if (armed) {
                ++frameTick;
                if (frameTick == 4) {
                    frameTick = 0;
                }
                setFrame(4 | direction, frameTick);
            }
            // Runs even when armed is false, so the key is always passed on.
            world.syncKeyState();
            return;
        case 8192:
            if (armed && useBoost()) {
                launchShot();
            }
            world.syncKeyState();
            break;
        default:
            break;
        }
    }

    /**
     * Input in frame 2: key 16 starts frame 4 from tick 0, and key 8192 fires at once if armed and
     * useBoost pays.
     */
    private void handleJump() {
        switch (world.getKeyState()) {
        case 16:
            setFrame(4 | direction, 0);
            world.syncKeyState();
            return;
        case 8192:
            if (armed && useBoost()) {
                launchShot();
            }
            world.syncKeyState();
            break;
        default:
            break;
        }
    }

    /**
     * True unless the tile one column toward -x holds type 4. The grab code then snaps to the end
     * of the hit column when true and to its start when false.
     */
    private boolean isBlockedAt(int x, int y) {
        return viewport.tileAt(x - viewport.tileWidth, y) != 4;
    }

    /**
     * Refuses only with no shields and health of 5 or less; otherwise it spends one shield or 4
     * health. Example: shields 0 and health 6 leaves health 2, so paying never kills. On success
     * it sets cooldown 2 and asks for a HUD redraw.
     */
    public final boolean useBoost() {
        if (shields <= 0 && health <= 5) {
            return false;
        }
        if (shields > 0) {
            --shields;
        } else {
            health -= 4;
        }
        Level.getInstance().redrawHud = true;
        cooldown = 2;
        return true;
    }

    /**
     * Ledge test for the hit point (x, y). The tile above must be empty, the tile on the sprite's
     * side of the wall must be empty, and at least 4 empty rows must lie below that side. depth
     * counts the row where the scan stops, so depth 5 means rows 1 to 4 were free. The test always
     * fails when armed is false.
     */
    private boolean canClimbWall(int x, int y, int dirSign) {
        if (!armed) {
            return false;
        }
        int stepX = dirSign * viewport.tileWidth;
        int stepY = viewport.tileHeight;
        if (viewport.tileAt(x, y - stepY) != 0) {
            return false;
        }
        if (viewport.tileAt(x - stepX, y) != 0) {
            return false;
        }
        int cx = x - stepX;
        // count the free tiles below the ledge
        int depth = 0;
        // The scan has no limit of its own; it stops at the first tile in that column that is not
        // 0.
        do {
            y += stepY;
            depth++;
        } while (viewport.tileAt(cx, y) == 0);
        return depth > 4;
    }

    // Returns -18432 when no solid tile is found.
    public final int findFloor(int distance) {
        // Probes columns from 2 px inside the box's left edge to 2 px inside its right edge, in
        // tile-width steps, and rows from the box bottom down distance tile heights, so distance 3
        // tests 4 rows. Only type 1 counts; a type 2 tile is not found.
        int stepX = viewport.tileWidth;
        int stepY = viewport.tileHeight;
        int ax = (posX >> 10) + boxLeft + 2;
        int bx = (posX >> 10) + boxRight - 2;
        int ay = (posY >> 10) + boxBottom;
        int by = (posY >> 10) + boxBottom + distance * stepY;
        for (int iy = ay; iy <= by; iy += stepY) {
            for (int ix = ax; ix <= bx; ix += stepX) {
                if (viewport.tileAt(ix, iy) == 1) {
                    // Rounds the hit pixel down to its row top and converts it to fixed point.
                    // Example with 16 px rows: iy 37 gives 32, returned as 32768.
                    return (iy / stepY * stepY) << 10;
                }
            }
        }

        return -18432;
    }

    /**
     * Same probe pattern as findFloor, but upward from the box top for distance rows, so distance
     * 1 tests 2 rows. A type 1 tile there means no headroom: accelY is zeroed and true returned,
     * and callers refuse the jump, stand or attack. Type 2 tiles never count.
     */
    private boolean snapToCeiling(int distance) {
        int stepX = viewport.tileWidth;
        int stepY = viewport.tileHeight;
        int ax = (posX >> 10) + boxLeft + 2;
        int bx = (posX >> 10) + boxRight - 2;
        int ay = (posY >> 10) + boxTop;
        int by = (posY >> 10) + boxTop - distance * stepY;
        for (int iy = ay; iy >= by; iy -= stepY) {
            for (int ix = ax; ix <= bx; ix += stepX) {
                if (viewport.tileAt(ix, iy) == 1) {
                    accelY = 0;
                    // Clears the low 3 bits of the hit pixel, rounds to the row top, and gives
                    // velY the offset that would put the box top 6 px below that row top.
                    int frac = iy & ~7;
                    velY = (frac / stepY * stepY + 6 << 10) - (posY + (boxTop << 10));
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * One movement step. velX and velY start as accelX and accelY, the leading edges give tilesX
     * and tilesY, and the larger count of sub-steps runs. In each sub-step the matching collide
     * method rewrites velX or velY to the move that step may make, the position takes it, and both
     * are zeroed, so later sub-steps move only by what collide computes. Afterwards accel advances
     * by accelStep and is clamped, and cooldown and stunFrames count down.
     */
    public final void update() {
        this.collided = false;
        this.advanceFrame();
        velX = accelX;
        velY = accelY;
        this.travelX = 0;
        this.travelY = 0;
        if (velX > 0) {
            // Example with 16 px columns: posX 100 px and boxRight 8 put the edge at 108 in column
            // 6; velX 5120 moves it to 113 in column 7, so tilesX is 2 and edgeOffsetX is 1 px
            // (1024).
            this.tilesX = ((posX + velX >> 10) + boxRight) / viewport.tileWidth - ((posX >> 10) + boxRight) / viewport.tileWidth + 1;
            if (this.tilesX >= 2) {
                this.edgeOffsetX = ((posX + velX >> 10) + boxRight) % viewport.tileWidth << 10;
            }
        } else if (velX < 0) {
            this.tilesX = ((posX >> 10) + boxLeft) / viewport.tileWidth - ((posX + velX >> 10) + boxLeft) / viewport.tileWidth + 1;
            if (this.tilesX >= 2) {
                this.edgeOffsetX = -(viewport.tileWidth - ((posX + velX >> 10) + boxLeft) % viewport.tileWidth << 10);
            }
        } else {
            this.remainingX = 0;
            this.tilesX = 0;
        }

        // A velY of 0 takes this branch and gives tilesY 1, so a resting sprite probes the floor
        // under it every update; walking off an edge is found that way.
        if (velY >= 0) {
            this.tilesY = ((posY + velY >> 10) + boxBottom) / viewport.tileHeight - ((posY >> 10) + boxBottom) / viewport.tileHeight + 1;
            if (this.tilesY >= 2) {
                this.edgeOffsetY = ((posY + velY >> 10) + boxBottom) % viewport.tileHeight << 10;
            }
        } else {
            this.tilesY = ((posY >> 10) + boxTop) / viewport.tileHeight - ((posY + velY >> 10) + boxTop) / viewport.tileHeight + 1;
            if (this.tilesY >= 2) {
                this.edgeOffsetY = -(viewport.tileHeight - ((posY + velY >> 10) + boxTop) % viewport.tileHeight << 10);
            }
        }

        int steps;
        if (this.tilesY >= this.tilesX) {
            steps = this.tilesY;
        } else {
            steps = this.tilesX;
        }

        // The collide methods compare these against tilesX and tilesY to tell the first, last and
        // middle sub-steps apart.
        this.remainingX = this.tilesX;
        this.remainingY = this.tilesY;

        for (int step = 0; step < steps; ++step) {
            if (this.remainingX != 0) {
                // Direction comes from accel, not vel, because vel is zeroed after the first
                // sub-step.
                if (accelX > 0) {
                    collideRight(viewport, boxTop, boxBottom);
                } else if (accelX < 0) {
                    collideLeft(viewport, boxTop, boxBottom);
                }

                this.travelX += velX;
                this.posX += velX;
            }

            if (this.remainingY != 0) {
                if (accelY < 0) {
                    collideUp(viewport, boxLeft, boxRight, boxTop);
                } else if (accelY >= 0 && frameIndex != 11 && !onLedge && frameIndex != 22) {
                    collideDown(viewport, boxLeft, boxRight, boxBottom);
                }

                this.travelY += velY;
                this.posY += velY;
            }

            velX = 0;
            velY = 0;
        }

        // The clamp applies only in the direction of the step: a positive step stops at limitX
        // from below, a negative one from above.
        accelX += accelStepX;
        if (accelStepX > 0 && accelX > limitX) {
            accelX = limitX;
        }

        if (accelStepX < 0 && accelX < limitX) {
            accelX = limitX;
        }

        accelY += accelStepY;
        if (accelStepY > 0 && accelY > limitY) {
            accelY = limitY;
        }

        if (accelStepY < 0 && accelY < limitY) {
            accelY = limitY;
        }

        // Both counters drop by one per update and stop at 0.
        if (cooldown > 0) {
            --cooldown;
        }

        if (stunFrames > 0) {
            --stunFrames;
        }

    }

    /**
     * Sub-step toward -x. fX is the probe column: for a single sub-step the new left edge (velX
     * taken modulo a tile width), on the first of several the start of the column holding the
     * edge, on the last the final edge via edgeOffsetX, and in between one tile further left. Rows
     * are probed in tile steps from 1 px below the box top to 1 px above its bottom, or to the
     * bottom itself when not standing. Returns true when the step was stopped or became a grab.
     */
    public final boolean collideLeft(Viewport tmap, int top, int bottom) {
        int fX;
        if (this.remainingX == this.tilesX) {
            if (this.tilesX == 1) {
                fX = (posX >> 10) + (velX >> 10) % tmap.tileWidth + boxLeft; /*newLeft*/
            } else {
                int impreciseX;
                if ((impreciseX = ((posX >> 10) + boxLeft) % tmap.tileWidth) == 0) {
                    fX = (posX >> 10) + boxLeft;
                } else {
                    fX = -impreciseX + ((posX >> 10) + boxLeft);
                }
            }
        } else if (this.remainingX == 1 && this.tilesX >= 2) {
            fX = (posX + this.edgeOffsetX >> 10) + boxLeft;
        } else {
            fX = (posX >> 10) - tmap.tileWidth + boxLeft;
        }

        int startY = (posY >> 10) + top + 1;
        int endY;
        if (visible) {
            endY = (posY >> 10) + bottom - 1;
        } else {
            endY = (posY >> 10) + bottom;
        }

        for (int cY = startY; cY <= endY; cY += tmap.tileHeight) {
            int tile = tmap.tileAt(fX, cY);
            if (tile == 1) {
                // A wall grab needs the sprite to be falling or rising slower than 8 px per
                // update: accelY of -3072 qualifies, while the jump start of -18432 and a resting
                // 0 do not.
                if (accelY > -8192 && accelY < 0 || accelY > 0) {
                    if (canClimbWall(fX, cY / tmap.tileHeight * tmap.tileHeight, -1)) {
                        accelY = 0;
                        accelX = 0;
                        accelStepY = 0;
                        accelStepX = 0;
                        this.remainingX = 0;
                        this.remainingY = 0;
                        // moveMode 2: the box bottom is put 25 px below the top of the hit row,
                        // landY records that row top, and velX puts the box's left edge on the end
                        // of the wall column.
                        this.moveMode = 2;
                        this.landY = cY / tmap.tileHeight * tmap.tileHeight << 10;
                        this.setFrame(direction | 11, 0);
                        this.collided = true;
                        this.posY = (cY / tmap.tileHeight * tmap.tileHeight - bottom + 25) << 10;
                        this.velX = (((fX / tmap.tileWidth + 1) * tmap.tileWidth - boxLeft) << 10) - posX;
                        return true;
                    }
                }
                // Only a rising sprite keeps its horizontal speed after bumping a wall.
                if (accelY >= 0) {
                    accelX = 0;
                }

                this.remainingX = 0;
                // The box left edge is placed 1 px past the end of the wall column; at fX of 0 or
                // less it is placed at x 1.
                if (fX > 0) {
                    this.velX = (((fX / tmap.tileWidth + 1) * tmap.tileWidth - boxLeft + 1) << 10) - posX;
                } else {
                    this.velX = ((1 - boxLeft) << 10) - posX;
                }

                return true;
            }

            // Type 2 blocks nothing sideways; it only allows the wall grab.
            if (tile == 2) {
                if (accelY > -8192 && accelY < 0 || accelY > 0) {
                    if (canClimbWall(fX, cY / tmap.tileHeight * tmap.tileHeight, -1)) {
                        accelY = 0;
                        accelX = 0;
                        accelStepY = 0;
                        accelStepX = 0;
                        this.remainingX = 0;
                        this.remainingY = 0;
                        this.moveMode = 2;
                        this.landY = cY / tmap.tileHeight * tmap.tileHeight << 10;
                        this.setFrame(direction | 11, 0);
                        this.collided = true;
                        this.posY = (cY / tmap.tileHeight * tmap.tileHeight - bottom + 25) << 10;
                        this.velX = (((fX / tmap.tileWidth + 1) * tmap.tileWidth - boxLeft) << 10) - posX;
                        return true;
                    }
                }
            } else if (tile == 4) {
                accelY = 0;
                accelX = 0;
                accelStepY = 0;
                accelStepX = 0;
                this.moveMode = 1;
                int f;
                if (isBlockedAt(fX, cY)) {
                    f = (fX / tmap.tileWidth + 1) * tmap.tileWidth;
                } else {
                    f = fX / tmap.tileWidth * tmap.tileWidth;
                }

                this.remainingX = 0;
                this.remainingY = 0;
                this.setFrame(direction | 11, 0);
                this.collided = true;
                this.velX = (f << 10) - posX;
                if (top == -19) {
                    this.posY = ((cY / tmap.tileHeight + 1) * tmap.tileHeight - top + 5) << 10;
                } else {
                    this.posY = ((cY / tmap.tileHeight + 1) * tmap.tileHeight - top - 4) << 10;
                }

                return true;
            }
        }

        // Free step: the left edge moves to fX.
        this.velX = ((fX - boxLeft) << 10) - posX;
        if (this.remainingX > 0) {
            --this.remainingX;
        }

        return false;
    }

    /**
     * Mirror of collideLeft toward +x. On the first of several sub-steps fX is the start of the
     * next column unless the edge already sits on a column start. A blocked step leaves the right
     * edge 1 px before the wall column, and a wall grab puts it on the column start.
     */
    public final boolean collideRight(Viewport tmap, int top, int bottom) {
        int fX;
        if (this.remainingX == this.tilesX) {
            if (this.tilesX == 1) {
                fX = (posX + velX >> 10) + boxRight;
            } else {
                int impreciseX;
                if ((impreciseX = ((posX >> 10) + boxRight) % tmap.tileWidth) == 0) {
                    fX = (posX >> 10) + boxRight;
                } else {
                    fX = (posX >> 10) + boxRight + tmap.tileWidth - impreciseX;
                }
            }
        } else if (this.remainingX == 1 && this.tilesX >= 2) {
            fX = (posX + this.edgeOffsetX >> 10) + boxRight;
        } else {
            fX = (posX >> 10) + tmap.tileWidth + boxRight;
        }

        int startY = (posY >> 10) + top + 1;
        int endY;
        if (visible) {
            endY = (posY >> 10) + bottom - 1;
        } else {
            endY = (posY >> 10) + bottom;
        }

        for (int cY = startY; cY <= endY; cY += tmap.tileHeight) {
            int tile = tmap.tileAt(fX, cY);
            if (tile == 1) {
                if ((accelY > -8192 && accelY < 0 || accelY > 0) && canClimbWall(fX, cY / tmap.tileHeight * tmap.tileHeight, 1)) {
                    accelY = 0;
                    accelX = 0;
                    accelStepY = 0;
                    accelStepX = 0;
                    this.moveMode = 2;
                    this.landY = cY / tmap.tileHeight * tmap.tileHeight << 10;
                    this.remainingX = 0;
                    this.remainingY = 0;
                    this.setFrame(direction | 11, 0);
                    this.collided = true;
                    this.posY = (cY / tmap.tileHeight * tmap.tileHeight - bottom + 25) << 10;
                    this.velX = ((fX / tmap.tileWidth * tmap.tileWidth - boxRight) << 10) - posX;
                    return true;
                }

                if (accelY >= 0) {
                    accelX = 0;
                }

                this.remainingX = 0;
                this.velX = ((fX / tmap.tileWidth * tmap.tileWidth - boxRight - 1) << 10) - posX;
                return true;
            }

            if (tile == 2) {
                if ((accelY > -8192 && accelY < 0 || accelY > 0) && canClimbWall(fX, cY / tmap.tileHeight * tmap.tileHeight, 1)) {
                    accelY = 0;
                    accelX = 0;
                    accelStepY = 0;
                    accelStepX = 0;
                    this.moveMode = 2;
                    this.landY = cY / tmap.tileHeight * tmap.tileHeight << 10;
                    this.remainingX = 0;
                    this.remainingY = 0;
                    this.setFrame(direction | 11, 0);
                    this.collided = true;
                    this.posY = (cY / tmap.tileHeight * tmap.tileHeight - bottom + 25) << 10;
                    this.velX = ((fX / tmap.tileWidth * tmap.tileWidth - boxRight) << 10) - posX;
                    return true;
                }
            } else if (tile == 4) {
                accelY = 0;
                accelX = 0;
                accelStepY = 0;
                accelStepX = 0;
                this.moveMode = 1;
                int f;
                if (isBlockedAt(fX, cY)) {
                    f = (fX / tmap.tileWidth + 1) * tmap.tileWidth;
                } else {
                    f = fX / tmap.tileWidth * tmap.tileWidth;
                }

                this.remainingX = 0;
                this.remainingY = 0;
                this.setFrame(direction | 11, 0);
                this.collided = true;
                this.velX = (f << 10) - posX;
                if (top == -19) {
                    this.posY = ((cY / tmap.tileHeight + 1) * tmap.tileHeight - top + 5) << 10;
                } else {
                    this.posY = ((cY / tmap.tileHeight + 1) * tmap.tileHeight - top - 4) << 10;
                }

                return true;
            }
        }

        // Free step: the right edge moves to fX.
        this.velX = ((fX - boxRight) << 10) - posX;
        if (this.remainingX > 0) {
            --this.remainingX;
        }

        return false;
    }

    /**
     * Sub-step toward -y, probing columns from the box's left edge to its right edge at row topY,
     * chosen the way fX is in collideLeft. Type 1 stops the rise, type 4 starts a moveMode 1 hang,
     * and type 2 lets the sprite pass, so a sprite can rise through type 2 and then stand on it.
     */
    public final boolean collideUp(Viewport tmap, int left, int right, int top) {
        int topY;
        if (this.remainingY == this.tilesY) {
            if (this.tilesY == 1) {
                topY = (posY + velY >> 10) + boxTop;
            } else {
                topY = (posY >> 10) + boxTop - ((posY >> 10) + boxTop) % viewport.tileHeight;
            }
        } else if (this.remainingY == 1 && this.tilesY >= 2) {
            topY = (posY + this.edgeOffsetY >> 10) + boxTop;
        } else {
            topY = (posY >> 10) - tmap.tileHeight + boxTop;
        }

        int lX = (posX >> 10) + left;
        int rX = (posX >> 10) + right;

        for (int cX = lX; cX <= rX; cX += tmap.tileWidth) {
            int tile = tmap.tileAt(cX, topY);
            if (tile == 1) {
                accelY = 0;
                this.remainingY = 0;
                // Places the box top at the bottom edge of the tile row that was hit.
                this.velY = (((topY / tmap.tileHeight + 1) * tmap.tileHeight - top) << 10) - posY;
                return true;
            }

            // Unlike the side cases, posX is set directly to the chosen column edge, and velY
            // carries the vertical snap with the same rule for a top of -19.
            if (tile == 4) {
                accelY = 0;
                accelX = 0;
                accelStepY = 0;
                accelStepX = 0;
                this.moveMode = 1;
                int f;
                if (isBlockedAt(cX, topY)) {
                    f = (cX / tmap.tileWidth + 1) * tmap.tileWidth;
                } else {
                    f = cX / tmap.tileWidth * tmap.tileWidth;
                }

                this.remainingX = 0;
                this.remainingY = 0;
                this.setFrame(direction | 11, 0);
                this.collided = true;
                this.posX = f << 10;
                if (top == -19) {
                    this.velY = (((topY / tmap.tileHeight + 1) * tmap.tileHeight - top + 5) << 10) - posY;
                } else {
                    this.velY = (((topY / tmap.tileHeight + 1) * tmap.tileHeight - top - 4) << 10) - posY;
                }

                return true;
            }
        }

        // Free step: the box top moves to topY.
        this.velY = ((topY - boxTop) << 10) - posY;
        if (this.remainingY > 0) {
            --this.remainingY;
        }

        return false;
    }

    /**
     * One downward sub-step. Type 1 and type 2 tiles both support from above. On a hit, the box
     * bottom is set on the row top and visible becomes true. Elsewhere in this class,
     * visible is what marks the sprite as standing.
     */
    public final boolean collideDown(Viewport tmap, int left, int right, int bottom) {
        int bottomY;
        // bottomY is chosen as fX is in collideRight: for a single sub-step the new bottom, on the
        // first of several the start of the next row unless aligned, on the last the final edge,
        // in between one row further. With velY 0 this is the current bottom, which tests the row
        // the box rests on.
        if (this.remainingY == this.tilesY) {
            if (this.tilesY == 1) {
                bottomY = (posY + velY >> 10) + boxBottom;
            } else {
                int impreciseY;
                if ((impreciseY = ((posY >> 10) + boxBottom) % viewport.tileHeight) == 0) {
                    bottomY = (posY >> 10) + boxBottom;
                } else {
                    bottomY = (posY >> 10) + boxBottom + viewport.tileHeight - impreciseY;
                }
            }
        } else if (this.remainingY == 1 && this.tilesY >= 2) {
            bottomY = (posY + this.edgeOffsetY >> 10) + boxBottom;
        } else {
            bottomY = (posY >> 10) + tmap.tileHeight + boxBottom;
        }

        // Columns are probed from 1 px inside each side, so a tile under only the outermost pixel
        // of either side gives no support.
        int lX = (posX >> 10) + left + 1;
        int rX = (posX >> 10) + right - 1;

        for (int cX = lX; cX <= rX; cX += tmap.tileWidth) {
            int tile = tmap.tileAt(cX, bottomY);
            if (tile == 1 || tile == 2) {
                accelStepY = 0;
                accelY = 0;
                this.remainingY = 0;
                // The box bottom is set on the top of the hit row.
                this.velY = (bottomY / tmap.tileHeight * tmap.tileHeight - bottom << 10) - posY;
                this.visible = true;
                return true;
            }
        }

        this.velY = (bottomY - boxBottom << 10) - posY;
        if (this.remainingY > 0) {
            --this.remainingY;
        }

        // A accelStepY of zero means the sprite just walked off an edge rather than being mid-jump.
        // Horizontal speed is halved (5120 to 2560) and no more sideways steps run this frame.
        if (accelStepY == 0) {
            accelX /= 2;
            this.remainingX = 0;
        }

        // Every miss re-arms gravity and clears visible, including the single probe a resting
        // sprite makes each update.
        accelStepY = GLOBAL_FALL;
        this.visible = false;
        // Frame 5 is shown only when no type 1 tile lies within 7 rows below and canShowFallFrame
        // allows it; shorter drops keep the current frame.
        if (this.canShowFallFrame() && findFloor(7) == -18432) {
            setFrame(5 | direction, 0);
        }

        return false;
    }

    /**
     * Frames 4, 5, 12 and 21 keep playing when the sprite loses support.
     */
    private boolean canShowFallFrame() {
        return frameIndex != 5 && frameIndex != 4 && frameIndex != 21 && frameIndex != 12;
    }

    /**
     * True when any other active actor with state not 0 and health above 0 lies within 20 px
     * vertically and 25 px horizontally of posX and posY (20480 and 25600 in fixed point). Unlike
     * checkHits it ignores the target's cooldown and state 3, and tests no box overlap.
     */
    private boolean isNearEnemy() {
        for (int i = 0; i < Level.actorsCopy.length; ++i) {
            Sprite enem = Level.actorsCopy[i];
            if (enem != null && enem != this && enem.active && enem.state != 0 && enem.health > 0) {
                if (Math.abs(enem.posY - posY) <= GLOBAL_X * 40) {
                    if (Math.abs(enem.posX - posX) <= GLOBAL_X * 50) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Gate for the type 3 tile check in the key 4 handlers: true while Level reports the level
     * finished.
     */
    private boolean canInteract() {
        return Level.getInstance().isFinished();
    }

}
