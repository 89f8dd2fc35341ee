/*
 * Runs one loaded level as a singleton that holds the sprite pools, the actor slot table, trigger
 * records and the per-cell lists deciding which placed sprites exist near the camera. load parses
 * a level resource into the static tables. reset places the hero and spawns the global and
 * start-cell actors. Each tick, update drives a small state machine (play, fade out and in,
 * host-driven pan, countdown, timed key prompt), and render draws the map, the sorted visible
 * actors and the overlays. updateLoadedCell swaps actors as the camera crosses cell borders, and
 * destroy releases everything except the hero's pool.
 */
package game.sprite;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Level {
    /**
     * Pools of reusable sprites indexed by type id; a null entry means that type's pool has not
     * been created, and group 0 holds the single hero.
     */
    private static Sprite[][] spriteGroups;
    /**
     * One flag per placed spawn id, set when its actor is removed for good so spawn will not bring
     * it back until reset clears it.
     */
    private static boolean[] removed;
    /**
     * One flag per trigger; checkTrigger skips a trigger once it is set, and resetFlags clears it
     * again only for action-1 triggers.
     */
    public static boolean[] triggerDone;
    /**
     * Per-trigger latch so an action-0 trigger starts its camera pan at most once while the hero
     * keeps standing in it.
     */
    private static boolean[] triggerLatched;
    /**
     * Active actor slots: indices below typeCount belong to the placed spawn with the same id, and
     * the 30 above are for sprites spawned at run time.
     */
    public static Sprite[] actors;
    public static Sprite[] actorsCopy;
    public static Sprite[] visibleActors;
    /**
     * Scratch list of spawn ids that updateLoadedCell collects before spawning any of them.
     */
    private static byte[] pendingSpawns;
    /**
     * Per sprite group read by load: the type id, and the sum of two further bytes from the
     * resource.
     */
    private static int[][] spawnTable;
    /**
     * Number of placed spawn records in the level, which also sizes removed and the reserved low
     * part of actors.
     */
    public static int typeCount;
    public static int levelIndex;
    /**
     * Pixel position the hero is moved to in the middle of the fade, set by action-0 triggers.
     */
    public int pathX;
    public int pathY;
    public int targetActor;
    public int waitActor;
    public int countdown;
    public int cameraTargetX;
    public int cameraTargetY;
    /**
     * 0 play, 1 fade out, 2 fade in, 3 host-driven update, 4 countdown before the camera returns
     * to the hero, 5 timed key prompt.
     */
    public int state;
    public int stateFrame;
    public int activeIndex;
    public boolean redrawHud;
    public Boss boss;
    public int progress;
    public int stepTimer;
    public int stepMode;
    public int visibleCount;
    /**
     * Draw-order tie breaker indexed by typeId, used only when two sprites share the same
     * priority; lower values are drawn first.
     */
    private static final int[] priorityTable = new int[]{21, 5, 5, 19, 25, 5, 5, 8, 5, 5, 0, 35, 26, 20, 0, 30, 0, 0, 0};
    /**
     * Raw trigger records: byte 0 is the action, bytes 10 to 17 the overlap rectangle as four
     * 16-bit little-endian values, and action arguments start at byte 18.
     */
    private static byte[][] triggerData;
    /**
     * Raw placed-spawn records; byte 0 is the type id, and record 0 also carries the hero start
     * position at bytes 1 to 4.
     */
    private static byte[][] spawnData;
    private int cellWidth;
    private int cellHeight;
    /**
     * Per-cell trigger ids tested on each tick of play; cells are numbered row by row.
     */
    private static byte[][] cellTriggers;
    /**
     * Per-cell spawn ids, expected in ascending order for the merge in updateLoadedCell.
     */
    private static byte[][] cellSpawns;
    private int cellCount;
    private int currentCell;
    private int globalSpawnCount;
    /**
     * Spawn ids created on every reset regardless of which cell the camera starts in.
     */
    private static byte[] globalSpawns;
    GameView host;
    Viewport viewport;
    private static Level instance = null;

    private Level() {
    }

    public static final Level getInstance() {
        return instance;
    }

    /**
     * Called once per tick; only the current state's branch runs, and states 1, 2 and 5 return to
     * 0 on their own.
     */
    public final void update() {
        switch (this.state) {
            case 0:
                int i;
                // Triggers are tested against the hero's position from the previous tick, before
                // any actor moves.
                if (cellTriggers[this.currentCell] != null) {
                    for (i = 0; i < cellTriggers[this.currentCell].length; ++i) {
                        this.checkTrigger(cellTriggers[this.currentCell][i]);
                    }
                }

                // Every actor runs update before any runs think, so think sees all positions of
                // this tick.
                for (i = 0; i < actors.length; ++i) {
                    if (actors[i] != null) {
                        actors[i].update();
                    }
                }

                for (i = 0; i < actors.length; ++i) {
                    if (actors[i] != null) {
                        actors[i].think();
                    }
                }

                this.host.centerOnPlayer();
                break;
            case 1:
                // stateFrame rises by 3 from 0 (0, 3, 6, 9, 12, 15), so the hero is moved on the
                // sixth tick and the fade then reverses.
                if (this.stateFrame == 15) {
                    this.viewport.reset();
                    PlayerSprite hero = this.getHero();
                    // World positions are fixed point with 10 fractional bits.
                    hero.posX = this.pathX << 10;
                    hero.posY = this.pathY << 10;
                    hero.setFrame(hero.direction | 0, 0);
                    hero.accelY = 0;
                    hero.accelX = 0;
                    hero.command = 0;
                    this.host.centerOnPlayer();
                    this.state = 2;
                } else {
                    this.stateFrame += 3;
                }
                break;
            case 2:
                // Counts stateFrame back down by 3 to 0, undoing the pattern render draws, then
                // resumes play.
                if (this.stateFrame == 0) {
                    this.state = 0;
                } else {
                    this.stateFrame -= 3;
                }
                break;
            case 3:
                this.host.update();
                break;
            case 4:
                // When the countdown reaches 0 the camera aims 64 pixels left of and 78 above the
                // hero (65536 and 79872 in 10-bit fixed point) and control passes to state 3.
                --this.countdown;
                if (this.countdown <= 0) {
                    this.cameraTargetX = this.getHero().posX - 65536;
                    this.cameraTargetY = this.getHero().posY - 79872;
                    this.clampCamera();
                    this.updateCamera();
                    this.state = 3;
                } else if (actors[this.activeIndex].typeId == 5) {
                    if (this.countdown == 7) {
                        GameMIDlet.playSound(4, 1, 200);
                        actors[this.activeIndex].frameTick = 6;
                    } else if (this.countdown == 6) {
                        actors[this.activeIndex].frameTick = 7;
                    }
                }
                break;
            case 5:
                // A press counts only when stepTimer has run out and some key is down; each
                // counted press adds 2 to progress and waits 6 more ticks.
                --this.stepTimer;
                if (this.stepTimer <= 0 && this.host.getKeyState() != 0) {
                    this.progress += 2;
                    this.stepTimer = 6;
                }

                // runTrigger starts modes 0 to 2 four below their limit here, so two counted
                // presses end them (18 to 22, 22 to 26, 26 to 30); mode 3 keeps the boss and hero
                // moving and ends at 18 from whatever progress was left.
                if (this.stepMode == 3) {
                    this.boss.update();
                    this.getHero().update();
                    this.host.centerOnPlayer();
                    if (this.progress >= 18) {
                        this.state = 0;
                    }
                } else if (this.stepMode == 1) {
                    if (this.progress >= 26) {
                        this.state = 0;
                    }
                } else if (this.stepMode == 0) {
                    if (this.progress >= 22) {
                        this.state = 0;
                    }
                } else if (this.stepMode == 2 && this.progress >= 30) {
                    this.state = 0;
                }

                // Runs on every tick of state 5, whether or not a press counted.
                this.host.syncKeyState();
        }

    }

    /**
     * Draws back to front: map, actors, the bobbing frame, HUD, boss bar, then the state overlay.
     */
    public final void render(Graphics g) {
        this.viewport.draw(g);
        this.renderWorld(g);
        // frameCount % 4 keeps the same frame at y 116 for two ticks and at y 117 for the next
        // two.
        int flashMod = this.host.frameCount % 4;
        if (flashMod == 0 || flashMod == 1) {
            this.host.sprites.draw(g, 6, 116, 11, 0, 0);
        } else {
            this.host.sprites.draw(g, 6, 117, 11, 0, 0);
        }

        // The HUD is drawn only on frames where redrawHud was set, and the flag then stays clear
        // until something sets it again.
        if (this.redrawHud) {
            this.renderHud(g);
            this.redrawHud = false;
        }

        if (this.boss != null) {
            g.setClip(0, 0, 128, 128);
            this.host.sprites.draw(g, 26, 118, 14, 0, 0);
            g.setColor(15918908);
            // Bar width is half the boss's health, clamped so it is never negative.
            g.fillRect(29, 119, Math.max(this.boss.health / 2, 0), 4);
        }

        // States 1 and 2 draw the transition pattern for stateFrame; state 5 draws the help text
        // in a box, passing progress to drawScrollText.
        if (this.state == 1 || this.state == 2) {
            this.host.drawPixelPattern(g, 0, this.stateFrame);
        } else if (this.state == 5) {
            GameView.drawBox(g, 2, 28);
            g.setColor(217, 193, 76);
            this.host.drawScrollText(g, this.host.helpText, 5, 31, this.progress, 2, 15, 20);
        }

    }

    /**
     * Converts the camera from fixed point to pixels, then draws only active, on-screen actors in
     * sorted order.
     */
    private final void renderWorld(Graphics g) {
        int cameraX = this.host.worldX >> 10;
        int cameraY = this.host.worldY >> 10;
        // Works on a snapshot of the slot table, so collecting and sorting never touch actors
        // itself.
        System.arraycopy(actors, 0, actorsCopy, 0, actorsCopy.length);
        this.collectVisible();
        this.sortVisible();

        for (int i = 0; i < this.visibleCount; ++i) {
            visibleActors[i].draw(g, cameraX, cameraY);
        }

    }

    /**
     * Fills visibleActors from index 0 with active on-screen actors, leaving visibleCount as how
     * many were found.
     */
    private void collectVisible() {
        this.visibleCount = 0;

        for (int i = 0; i < actorsCopy.length; ++i) {
            if (actorsCopy[i] != null && actorsCopy[i].active && actorsCopy[i].isOnScreen()) {
                visibleActors[this.visibleCount++] = actorsCopy[i];
            }
        }

    }

    /**
     * Re-arms only action-1 triggers but clears every latch, so action-0 camera pans can play
     * again.
     */
    public final void resetFlags() {
        for (int i = 0; i < triggerDone.length; ++i) {
            if (GameMIDlet.readIntLE(triggerData[i], 0, 1) == 1) {
                triggerDone[i] = false;
            }
        }

        for (int i = 0; i < triggerLatched.length; ++i) {
            triggerLatched[i] = false;
        }

    }

    /**
     * Clips to the top 24 rows, draws frame 0 at the origin as the background, then lives,
     * progress and shields right-aligned at their x.
     */
    private final void renderHud(Graphics g) {
        g.setClip(0, 0, 128, 24);
        PlayerSprite hero = this.getHero();
        this.host.sprites.draw(g, 0, 0, 0, 0, 0);
        this.renderNumber(g, 1, hero.lives, 65, 14);
        this.renderNumber(g, 1, hero.progress, 119, 3);
        this.renderNumber(g, 1, hero.shields, 116, 14);
        g.setColor(15918908);
        // Health bar is health * 12 / 5 pixels wide, e.g. 10 health gives 24; zero or negative
        // health draws nothing.
        g.fillRect(29, 7, Math.max(hero.health, 0) * 12 / 5, 2);
    }

    // Draws the digits right to left, starting at startX.
    private void renderNumber(Graphics g, int spriteBase, int value, int startX, int y) {
        // Example: 305 at x 65 draws 5 at 65, 0 at 60 and 3 at 55, each digit's frame being
        // spriteBase plus the digit.
        int digits = this.digitCount(value);

        for (int i = 0; i < digits; ++i) {
            this.host.sprites.draw(g, startX, y, spriteBase + value % 10, 0, 1);
            value /= 10;
            startX -= 5;
        }

    }

    /**
     * Counts by dividing until zero, starting at 1, so 0 has one digit and 1234 has four.
     */
    private int digitCount(int value) {
        int digits;
        for (digits = 1; (value /= 10) != 0; ++digits) {
        }

        return digits;
    }

    /**
     * Must run after load; it rebuilds the actor table from scratch, so every pooled sprite is
     * deactivated and every slot emptied before any spawn.
     */
    public final void reset() {
        // Start position in pixels, taken from bytes 1 to 4 of spawn record 0.
        int startX = GameMIDlet.readIntLE(this.getRegionData(0), 1, 2);
        int startY = GameMIDlet.readIntLE(this.getRegionData(0), 3, 2);
        this.host.centerAt(startX, startY);
        PlayerSprite hero = this.getHero();
        hero.posX = startX << 10;
        hero.posY = startY << 10;
        hero.accelX = 0;
        hero.accelY = 0;
        this.pathX = 0;
        this.pathY = 0;
        this.state = 0;
        this.stateFrame = 0;
        this.redrawHud = true;
        this.boss = null;
        this.viewport.reset();

        int idx;
        for (idx = 0; idx < spriteGroups.length; ++idx) {
            for (int i = 0; spriteGroups[idx] != null && i < spriteGroups[idx].length; ++i) {
                spriteGroups[idx][i].active = false;
            }
        }

        for (idx = 0; idx < removed.length; ++idx) {
            removed[idx] = false;
        }

        for (idx = 0; idx < triggerDone.length; ++idx) {
            triggerDone[idx] = false;
        }

        for (idx = 0; idx < triggerLatched.length; ++idx) {
            triggerLatched[idx] = false;
        }

        for (idx = 0; idx < actors.length; ++idx) {
            actors[idx] = null;
        }

        // Global ids go through the placed-spawn path, since typeId -1 makes spawn read the type
        // from the record.
        for (idx = 0; idx < globalSpawns.length; ++idx) {
            this.spawn(-1, globalSpawns[idx]);
        }

        int cameraX = this.host.worldX >> 10;
        int cameraY = this.host.worldY >> 10;
        // Row-by-row numbering: with 128 by 104 cells on a map 512 wide there are 4 per row, so
        // camera pixel (300, 220) is row 2, column 2, cell 10.
        int cellIndex = cameraY / this.cellHeight * (this.viewport.getWidth() / this.cellWidth) + cameraX / this.cellWidth;
        this.currentCell = cellIndex;

        int slot;
        for (slot = 0; cellSpawns[cellIndex] != null && slot < cellSpawns[cellIndex].length; ++slot) {
            this.spawn(-1, cellSpawns[cellIndex][slot]);
        }

        // Triggers of the start cell run at once, so one under the start position fires before the
        // first update.
        for (slot = 0; cellTriggers[cellIndex] != null && slot < cellTriggers[cellIndex].length; ++slot) {
            this.checkTrigger(cellTriggers[cellIndex][slot]);
        }

    }

    /**
     * The hero is the only sprite in group 0.
     */
    public final PlayerSprite getHero() {
        return (PlayerSprite) spriteGroups[0][0];
    }

    // Both cell lists are sorted; actors only in the old cell are released, those only in the new one are spawned.
    public final void updateLoadedCell(int cameraX, int cameraY) {
        int newCell = cameraY / this.cellHeight * (this.viewport.getWidth() / this.cellWidth) + cameraX / this.cellWidth;
        if (newCell != this.currentCell) {
            // Worked merge: old cell {3, 5, 8} and new cell {5, 9} release 3 and 8, keep 5
            // untouched and spawn 9.
            int curIdx = 0;
            int newIdx = 0;
            int pending = 0;

            int i;
            // The merge runs only while both cells have lists; if either is null, the tail loops
            // below handle the other list alone.
            while (cellSpawns[this.currentCell] != null && cellSpawns[newCell] != null && curIdx < cellSpawns[this.currentCell].length && newIdx < cellSpawns[newCell].length) {
                byte curVal = cellSpawns[this.currentCell][curIdx];
                byte newVal = cellSpawns[newCell][newIdx];
                if (curVal < newVal) {
                    // A departing sprite of type 1 or 2 with no health left is removed for good;
                    // any other is unregistered.
                    if (actors[curVal] != null) {
                        if (this.isDeadChaser(actors[curVal])) {
                            actors[curVal].removeForGood();
                        } else {
                            actors[curVal].unregister();
                        }
                    }

                    ++curIdx;
                } else if (curVal > newVal) {
                    // New ids are only queued here; they are spawned after every release below.
                    pendingSpawns[pending++] = cellSpawns[newCell][newIdx++];
                } else {
                    ++curIdx;
                    ++newIdx;
                }
            }

            while (cellSpawns[this.currentCell] != null && curIdx < cellSpawns[this.currentCell].length) {
                if (actors[cellSpawns[this.currentCell][curIdx]] != null) {
                    if (this.isDeadChaser(actors[cellSpawns[this.currentCell][curIdx]])) {
                        actors[cellSpawns[this.currentCell][curIdx]].removeForGood();
                    } else {
                        actors[cellSpawns[this.currentCell][curIdx]].unregister();
                    }
                }

                ++curIdx;
            }

            while (cellSpawns[newCell] != null && newIdx < cellSpawns[newCell].length) {
                // A zero id among the leftover new entries is skipped here, though not inside the
                // merge above.
                if (cellSpawns[newCell][newIdx] != 0) {
                    pendingSpawns[pending++] = cellSpawns[newCell][newIdx];
                }

                ++newIdx;
            }

            // Spawning last means the old cell's actors are already released when new ones take
            // sprites from the pools.
            for (i = 0; i < pending; ++i) {
                this.spawn(-1, pendingSpawns[i]);
            }

            this.currentCell = newCell;
        }
    }

    /**
     * Types 1 and 2 at zero or less health count; updateLoadedCell removes these for good instead
     * of unregistering them.
     */
    public final boolean isDeadChaser(Sprite sprite) {
        return (sprite.typeId == 1 || sprite.typeId == 2) && sprite.health <= 0;
    }

    /**
     * Fires a trigger while the hero overlaps its rectangle and it is not done; action 0 never
     * marks itself done, so it runs on every tick of overlap.
     */
    private final void checkTrigger(byte id) {
        int x1 = GameMIDlet.readIntLE(triggerData[id], 10, 2);
        int y1 = GameMIDlet.readIntLE(triggerData[id], 12, 2);
        int x2 = GameMIDlet.readIntLE(triggerData[id], 14, 2);
        int y2 = GameMIDlet.readIntLE(triggerData[id], 16, 2);
        if (this.getHero().overlaps(x1, y1, x2, y2) && !triggerDone[id]) {
            this.runTrigger(id);
        }

    }

    /**
     * typeId < 0 reads the type from spawnData[spawnId][0]; spawnId < 0 takes the first free slot
     * at or above typeCount, while a placed spawn needs its own slot empty and not removed. Null
     * comes back when no slot qualifies or the pool has no inactive sprite.
     */
    public final Sprite spawn(int typeId, int spawnId) {
        Sprite sprite = null;
        int slotIdx;
        if (typeId < 0) {
            typeId = spawnData[spawnId][0];
        }

        // The first inactive sprite in the pool is used; if all are active, slotIdx reaches the
        // length and nothing is spawned.
        for (slotIdx = 0; slotIdx < spriteGroups[typeId].length; ++slotIdx) {
            sprite = spriteGroups[typeId][slotIdx];
            if (!sprite.active) {
                break;
            }
        }

        if (slotIdx < spriteGroups[typeId].length) {
            int i;
            if (spawnId < 0) {
                for (i = typeCount; i < actors.length; ++i) {
                    if (actors[i] == null) {
                        actors[i] = sprite.bind(i);
                        return sprite;
                    }
                }
            } else if (actors[spawnId] == null && !removed[spawnId]) {
                sprite.spawnIndex = spawnId;
                // Placed sprites take their state from their record; run-time sprites are left for
                // the caller to set up, as runTrigger does with launch.
                sprite.loadState(spawnData[spawnId]);
                actors[spawnId] = sprite.bind(spawnId);
                return sprite;
            }
        }

        return null;
    }

    /**
     * True when there is no actor to wait on (waitActor 0) or that actor has reached frameTick 7.
     */
    public final boolean isFinished() {
        if (this.waitActor == 0) {
            return true;
        } else {
            return actors[this.waitActor].frameTick == 7;
        }
    }

    /**
     * Unlike deleteActor, marks the spawn id removed when the sprite reports inactive afterwards,
     * so spawn skips it on later cell entries and only reset brings it back.
     */
    public final void removeActor(int index) {
        if (actors[index] != null) {
            actors[index].active = false;
            if (!actors[index].isActive()) {
                removed[index] = true;
            }

            actors[index] = null;
        }
    }

    /**
     * Empties the slot without touching removed, so a placed sprite can spawn again when its cell
     * is entered.
     */
    public final void deleteActor(int index) {
        if (actors[index] != null) {
            actors[index].active = false;
            actors[index] = null;
        }
    }

    /**
     * Byte 0 picks the action; larger numbers are stored as two bytes, high times 100 plus low, so
     * bytes 3 and 45 give 345.
     */
    public final void runTrigger(int index) {
        int action = GameMIDlet.readIntLE(triggerData[index], 0, 1);
        switch (action) {
            case 0:
                this.pathX = GameMIDlet.readIntLE(triggerData[index], 18, 1) * 100;
                this.pathX += GameMIDlet.readIntLE(triggerData[index], 19, 1);
                this.pathY = GameMIDlet.readIntLE(triggerData[index], 20, 1) * 100;
                this.pathY += GameMIDlet.readIntLE(triggerData[index], 21, 1);
                this.targetActor = GameMIDlet.readIntLE(triggerData[index], 22, 1);
                this.waitActor = GameMIDlet.readIntLE(triggerData[index], 23, 1);
                // pathX and pathY are refreshed each time, but the pan toward targetActor starts
                // only on the first firing and only while waitActor has not reached frameTick 7.
                if (!triggerLatched[index]) {
                    triggerLatched[index] = true;
                    if (this.targetActor != 0 && actors[this.waitActor].frameTick != 7) {
                        this.activeIndex = this.targetActor;
                        this.state = 3;
                        this.countdown = 10;
                        // The camera aims 64 pixels left of and 52 above the target actor (65536
                        // and 53248 in fixed point).
                        this.cameraTargetX = actors[this.targetActor].posX - 65536;
                        this.cameraTargetY = actors[this.targetActor].posY - 53248;
                        this.clampCamera();
                        this.updateCamera();
                    }
                }
                break;
            case 1:
                // Byte 18 places the single sprite of group 11 at one of three fixed spots with
                // accelX of plus 4 in fixed point, or minus 4 for variant 1, which also sets the
                // top frame bit.
                if (GameMIDlet.readIntLE(triggerData[index], 18, 1) == 0) {
                    spriteGroups[11][0].accelX = 4096;
                    spriteGroups[11][0].posY = 233472;
                    spriteGroups[11][0].posX = 138240;
                } else if (GameMIDlet.readIntLE(triggerData[index], 18, 1) == 1) {
                    spriteGroups[11][0].setFrame(Integer.MIN_VALUE, 0);
                    spriteGroups[11][0].accelX = -4096;
                    spriteGroups[11][0].posY = 110592;
                    spriteGroups[11][0].posX = 829440;
                } else {
                    spriteGroups[11][0].accelX = 4096;
                    spriteGroups[11][0].posY = 86016;
                    spriteGroups[11][0].posX = 291840;
                }

                // Cooldown uses the same hundreds encoding, shifted into fixed point; marking done
                // keeps this trigger quiet until resetFlags.
                int cooldownTicks = GameMIDlet.readIntLE(triggerData[index], 19, 1) * 100 + GameMIDlet.readIntLE(triggerData[index], 20, 1);
                spriteGroups[11][0].cooldown = cooldownTicks << 10;
                triggerDone[index] = true;
                break;
            case 2:
                int x = GameMIDlet.readIntLE(triggerData[index], 18, 1) * 100 + GameMIDlet.readIntLE(triggerData[index], 19, 1);
                int y = GameMIDlet.readIntLE(triggerData[index], 20, 1) * 100 + GameMIDlet.readIntLE(triggerData[index], 21, 1);
                int velocity = GameMIDlet.readIntLE(triggerData[index], 22, 1);
                // Takes a run-time slot from pool 12; the trigger is marked done whether or not a
                // missile was free.
                Missile missile = (Missile) this.spawn(12, -1);
                if (missile != null) {
                    missile.launch(velocity, x << 10, y << 10, 0);
                }
                triggerDone[index] = true;
                break;
            case 3:
                this.state = 5;
                // Modes 0 to 2 get a start progress four below their limit in update; mode 3 keeps
                // progress as it was.
                this.stepMode = GameMIDlet.readIntLE(triggerData[index], 18, 1);
                if (this.stepMode == 0) {
                    this.progress = 18;
                } else if (this.stepMode == 1) {
                    this.progress = 22;
                } else if (this.stepMode == 2) {
                    this.progress = 26;
                }

                this.stepTimer = 6;
                triggerDone[index] = true;
        }

    }

    /**
     * Sets the host's per-tick camera step to 10 pixels (10240 in fixed point) toward the target
     * on each axis, or 0 when the axis already matches exactly.
     */
    public final void updateCamera() {
        if (this.cameraTargetX == this.host.worldX) {
            this.host.dx = 0;
        } else {
            this.host.dx = this.cameraTargetX > this.host.worldX ? 10240 : -10240;
        }

        if (this.cameraTargetY == this.host.worldY) {
            this.host.dy = 0;
        } else {
            this.host.dy = this.cameraTargetY > this.host.worldY ? 10240 : -10240;
        }

    }

    /**
     * Keeps a 128 by 104 pixel window (131072 by 106496 in fixed point) inside the map. Example: a
     * map 256 wide and target x of 200 pixels gives 204800 + 131072 > 262144, so x becomes 131072,
     * which is 128 pixels. The upper bound is checked last, so it wins on a map smaller than the
     * window.
     */
    public final void clampCamera() {
        int maxWorldX = this.viewport.getWidth() << 10;
        int maxWorldY = this.viewport.getHeight() << 10;
        int viewWidth = 131072;
        int viewHeight = 106496;
        if (this.cameraTargetX < 0) {
            this.cameraTargetX = 0;
        }

        if (this.cameraTargetX + viewWidth > maxWorldX) {
            this.cameraTargetX = maxWorldX - viewWidth;
        }

        if (this.cameraTargetY < 0) {
            this.cameraTargetY = 0;
        }

        if (this.cameraTargetY + viewHeight > maxWorldY) {
            this.cameraTargetY = maxWorldY - viewHeight;
        }

    }

    /**
     * Selection sort over at most 30 visible actors, moving the one drawn earliest into each
     * position in turn; equal actors may change order.
     */
    private final void sortVisible() {
        for (int i = 0; i < this.visibleCount - 1; ++i) {
            int best = i;

            for (int j = i + 1; j < this.visibleCount; ++j) {
                if (this.isDrawnBefore(visibleActors[j], visibleActors[best])) {
                    best = j;
                }
            }

            if (i != best) {
                Sprite temp = visibleActors[i];
                visibleActors[i] = visibleActors[best];
                visibleActors[best] = temp;
            }
        }

    }

    /**
     * Lower priority draws first; on equal priority the priorityTable entry for each type decides.
     */
    private final boolean isDrawnBefore(Sprite a, Sprite b) {
        if (a == null || b == null) {
            return false;
        } else if (a.priority == b.priority) {
            return priorityTable[a.typeId] < priorityTable[b.typeId];
        } else {
            return a.priority < b.priority;
        }
    }

    public final byte[] getRegionData(int spawnId) {
        return spawnData[spawnId];
    }

    /**
     * Clears the static tables and the viewport so they can be collected, then asks for a garbage
     * collection.
     */
    public final void destroy() {
        instance.viewport.dispose();
        instance.viewport = null;
        int i;
        for (i = 0; i < actors.length; ++i) {
            actors[i] = null;
            actorsCopy[i] = null;
        }

        actors = null;
        actorsCopy = null;

        for (i = 0; i < visibleActors.length; ++i) {
            visibleActors[i] = null;
        }

        int j;
        // Starts at group 1 so the hero's pool survives; since loadGroup skips existing pools, the
        // same hero sprite carries into the next level.
        for (i = 1; i < spriteGroups.length; ++i) {
            if (spriteGroups[i] != null) {
                for (j = 0; j < spriteGroups[i].length; ++j) {
                    spriteGroups[i][j] = null;
                }

                spriteGroups[i] = null;
            }
        }

        for (i = 0; i < cellSpawns.length; ++i) {
            cellSpawns[i] = null;
        }

        cellSpawns = null;

        for (i = 0; i < spawnData.length; ++i) {
            spawnData[i] = null;
        }

        spawnData = null;

        for (i = 0; i < triggerData.length; ++i) {
            triggerData[i] = null;
        }

        triggerData = null;
        triggerDone = null;
        triggerLatched = null;
        removed = null;
        globalSpawns = null;
        this.boss = null;
        System.gc();
    }

    /**
     * Creates a pool only when the type has none, so repeated loads reuse existing sprites.
     */
    private static void loadGroup(GameView view, int typeId, int count) {
        if (spriteGroups[typeId] == null) {
            spriteGroups[typeId] = new Sprite[count];

            for (int i = 0; i < count; ++i) {
                spriteGroups[typeId][i] = view.createEntity(typeId, Layout.forType(typeId));
            }

        }
    }

    /**
     * Each row is a type id and its pool size; index selects the row, and each row's type equals
     * its index.
     */
    public static final void loadSpriteType(GameView view, int index) {
        int[][] groupConfigs = new int[][]{{0, 1}, {1, 10}, {2, 10}, {3, 10}, {4, 18}, {5, 20}, {6, 5}, {7, 1}, {8, 5}, {9, 5}, {10, 5}, {11, 1}, {12, 5}, {13, 1}, {14, 6}, {15, 5}};
        Layout.prepare(groupConfigs[index][0]);
        loadGroup(view, groupConfigs[index][0], groupConfigs[index][1]);
    }

    /**
     * Reads the level resource in a fixed order and must finish before reset; any exception is
     * printed and null is returned.
     */
    public static final Level load(GameView view, int levelIndex) {
        instance = new Level();
        instance.viewport = new Viewport(128, 104);
        instance.host = view;
        Level.levelIndex = levelIndex;

        try {
            InputStream input = GameMIDlet.openResource("/res/s.bin", levelIndex);
            instance.cellWidth = GameMIDlet.readShort(input);
            instance.cellHeight = GameMIDlet.readShort(input);
            int mapIndex = input.read();
            GameMIDlet.readByte(input);
            byte tileSetIndex = GameMIDlet.readByte(input);
            instance.viewport.load(tileSetIndex, 0, mapIndex);
            // Each group entry is three signed bytes.
            int groupCount = input.read();

            int len;
            for (int i = 0; i < groupCount; ++i) {
                Level.spawnTable[i][0] = GameMIDlet.readByte(input);
                byte base = GameMIDlet.readByte(input);
                Level.spawnTable[i][1] = GameMIDlet.readByte(input) + base;
            }

            int triggerCount = GameMIDlet.readByte(input);
            triggerData = new byte[triggerCount][];
            triggerDone = new boolean[triggerCount];
            triggerLatched = new boolean[triggerCount];

            for (int i = 0; i < triggerCount; ++i) {
                // Each trigger record is its length byte plus 18 fixed bytes, so byte 18 is where
                // the arguments start.
                len = GameMIDlet.readByte(input);
                len += 18;
                triggerData[i] = new byte[len];
                input.read(triggerData[i]);
            }

            Level.typeCount = input.read();
            // The 30 extra slots above the placed spawns are for run-time spawns.
            actors = new Sprite[Level.typeCount + 30];
            actorsCopy = new Sprite[Level.typeCount + 30];
            spawnData = new byte[Level.typeCount][];
            removed = new boolean[Level.typeCount];

            for (int i = 0; i < Level.typeCount; ++i) {
                len = GameMIDlet.readByte(input);
                // Each spawn record is its length byte plus 7 fixed bytes.
                len += 7;
                spawnData[i] = new byte[len];
                input.read(spawnData[i]);
            }

            // Cell count follows from map size over cell size, matching the row-by-row numbering
            // used elsewhere.
            instance.cellCount = instance.viewport.getHeight() / instance.cellHeight * (instance.viewport.getWidth() / instance.cellWidth);
            cellTriggers = new byte[instance.cellCount][];

            for (int i = 0; i < instance.cellCount; ++i) {
                byte cellTriggerCount = GameMIDlet.readByte(input);
                // A count of 0 leaves the cell's list null, which the loops elsewhere test for.
                if (cellTriggerCount > 0) {
                    cellTriggers[i] = new byte[cellTriggerCount];
                    input.read(cellTriggers[i]);
                }
            }

            instance.globalSpawnCount = GameMIDlet.readByte(input);
            globalSpawns = new byte[instance.globalSpawnCount];
            input.read(globalSpawns);
            cellSpawns = new byte[instance.cellCount][];

            for (int i = 0; i < instance.cellCount; ++i) {
                int cellSpawnCount = input.read();
                if (cellSpawnCount > 0) {
                    cellSpawns[i] = new byte[cellSpawnCount];
                    input.read(cellSpawns[i]);
                }
            }

            input.close();

            // Pools are created only after the stream is closed, one per group entry read above.
            for (int i = 0; i < groupCount; ++i) {
                loadSpriteType(view, spawnTable[i][0]);
            }
        } catch (Exception ex) {
            System.out.println("Exception when load scene: " + ex);
            return null;
        }

        return instance;
    }

    static {
        // levelIndex stays -1 until a level loads; pendingSpawns and visibleActors are fixed at 30
        // entries each.
        levelIndex = -1;
        spriteGroups = new Sprite[16][];
        spawnTable = new int[16][2];
        pendingSpawns = new byte[30];
        visibleActors = new Sprite[30];
    }
}
