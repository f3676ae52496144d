import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {

    private boolean active;
    private int levelIndex2 = 0;
    private int levelIndex;
    private int state;
    private int spriteCount;
    private Sprite[] sprites;

    private int mapRows;
    private Sprite player;
    private int score;
    private int shipsLeft;

    // lookup tables
    private final byte[] dirTable;
    private final byte[] bossOffsets;
    private final byte[][] blockOffsets;
    private final byte[][] blockShapes;

    private final byte[] fireRates = {3, 4, 5};
    private final byte[] hitCodes = {15, 14, 13};
    private final byte[] fireMasks;
    private final byte[] labelsA;

    private final byte[] levelFlags = { 0x01 };

    /**
     * Per-layer object pools. spriteCounts[n] is the live count for layer n, and live objects
     * occupy slots 0..count-1. Spawners stop at fixed caps: layer 1 at 11, layers 2 and 3 at 19,
     * layer 4 at 15, layer 5 at 4, layer 7 at 8 and layer 8 at 2.
     */
    private Sprite[][] spriteGrid;
    private byte[] spriteCounts;

    private int frameCount;
    private int formState = 0;   // 0 normal, 1 transformed
    private int lastKey;
    private int keyCode;
    private int lastKey2;
    private int tickCount = 0;
    private boolean[] dirPressed = new boolean[4];
    private int phase;
    private int blinkTimer;
    private int deathTimer;
    private int flashTimer;
    private int soundPos;

    private final byte[] effectBytes;
    private final byte[] downFrames;
    private byte[] attachTypes;
    public static short[][] frameSets;
    public static short[] animFrames;
    public static short[] animDelays;
    public static short[] fallFrames;
    public static short[] frameIndexes;
    public static short[][] tileFrames;
    public static short[] bgPalette;
    public static short[] enemyFrames;
    public static short[] bossFrames;
    private boolean isHit;
    private boolean homing;
    private boolean isDead;
    private boolean braking;
    private final boolean[] isSolid;
    private Sprite activeSprite;
    private Sprite[] effects;
    private Sprite[] attachedTo;

    public static int frameCount2;
    public static short[] animSequences;
    public int lives2;
    private int lives;
    private int scrollSpeed;        // BG scroll speed
    private int scrollY;            // BG scroll offset
    private int cursorIndex;

    private int delayTimer = 0;
    private boolean dirty2 = false;  // needs repaint

    /**
     * Spawns a layer-4 object centred at the given point.
     */
    private Sprite spawnEnemy(int type, int cx, int cy, int xs, int ys) {
        // Returns null when layer 4 is full, so callers must check the result before using it.
        if (spriteCounts[4] >= 15) return null;
        Sprite s = spriteGrid[4][spriteCounts[4]];
        s.initFromStaticTable(17 + type, cx, cy, xs, ys, 0);
        s.setCenter(cx, cy);
        s.updateFrameCount();
        spriteCounts[4]++;
        return s;
    }

    private Sprite spawnEffect(int type, int cx, int cy, int xs, int ys) {
        if (spriteCounts[8] >= 2) return null;
        Sprite s = spriteGrid[8][spriteCounts[8]];
        s.initFromStaticTable(17 + type, cx, cy, xs, ys, 0);
        s.setCenter(cx, cy);
        s.updateFrameCount();
        spriteCounts[8]++;
        return s;
    }

    private Sprite spawnFrom(int type, Sprite src) {
        return spawnEnemy(type, src.getCenterX(), src.getCenterY(),
                src.velocityX, src.velocityY);
    }

    private void spawnBonus(int type, int cx, int cy, int xs, int ys) {
        if (spriteCounts[5] < 4) {
            Sprite s = spriteGrid[5][spriteCounts[5]];
            s.initFromStaticTable(type + 30, cx, cy, xs, ys, 0);
            spriteCounts[5]++;
        }
    }

    /**
     * Player update: input, movement, weapon firing.
     */
    private void updatePlayer() {
        // A hull of -10000 or less marks game over. It is set only when the last ship is lost, and
        // the normal loss check at <= 0 cannot reach it again because of the early return here.
        if (player.frameCount <= -10000) { // out of ships
            deathTimer--;
            if (deathTimer <= 0) {
                deathTimer = 13;
                if (phase == 12) {
                    phase = 18;
                } else phase = 17;
                lastKey2 = phase;
            }
            return;
        }
        if (tickCount >= 0) {
            tickCount--;
            if (tickCount < 0) tickCount = 0;
        }
        if (active && blinkTimer <= 0) {
            // keep the ship inside the playfield. bounce back if it touches BG walls.
            if (isBlocked(player.getCenterX(), player.posY)) {
                spawnFrom(2, player);   // effect on hit
                player.frameCount--;         // lose 1 hull point
                if (player.posY + player.height + 6 <= mapRows << 4) // push down
                    player.posY += 5;
                dirty2 = true;
            } else if (isBlocked(player.posX + player.width, player.getCenterY())) {
                spawnFrom(2, player);
                player.frameCount--;
                if (player.posX >= 5)  // push left
                    player.posX -= 5;
                dirty2 = true;
            } else if (isBlocked(player.getCenterX(), player.posY + player.height)) {
                spawnFrom(2, player);
                player.frameCount--;
                if (player.posY >= 5)   // push up
                    player.posY -= 5;
                dirty2 = true;
            } else if (isBlocked(player.posX, player.getCenterY())) {
                spawnFrom(2, player);
                player.frameCount--;
                if (player.posX + player.width + 5 <= 128)  // push right
                    player.posX += 5;
                dirty2 = true;
            }
        }
        if (phase == 12 && flashTimer <= 0) {
            for (int i = spriteCounts[6] - 1; i >= 0; i--) {
                if (spriteGrid[6][i].frameCount > 0 && spriteGrid[6][i].overlaps(player)) {
                    player.frameCount--;
                    reduceLane(i, 1);
                    // Only the first overlapping layer-6 object counts, so this contact costs at
                    // most one hull point per frame.
                    break;
                }
            }
        } else if (lastKey == 42) {       // '*' key
            phase = 12;
            if (isSolid[levelIndex]) {
                startLevel(0);
                return;
            }
            state = 8;
            if (formState == 1) { // transformed form, downgrade
                delayTimer = 0;
                formState = 0;
                player.initFromStaticTable(levelIndex2 << 1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY, player.frameCount);
                player.setBlend(0);
                spawnEnemy(1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY); // pop effect
            }
            return;
        }
        if (blinkTimer > 0) blinkTimer--;
        if (player.frameCount <= 0) {     // lose a ship
            // The hull is raised to 1 before the spawn, so if the game-over path is not taken this
            // check stays false for the rest of the frame.
            player.frameCount = 1;
            spawnEnemy(0, player.getCenterX(), player.getCenterY(), 0, 0);
            if (shipsLeft <= 0) {       // no ships left
                player.frameCount = -10000;
                active = false;
                player.posX = -40;
                player.posY = (scrollY + 112) >> 1;
                deathTimer = 24;
                // Adding 1 only while the score is below 99999999 keeps it within eight digits.
                if (score < 99999999) addScore(1);
                saveHighScore();
                return;
            }
            shipsLeft--;
            lives = 3;
            soundPos = 0;
            blinkTimer = 35;                 // invuln frames
            formState = 0;
            // Respawning restores the level's full hull from hitCodes (15, 14 or 13), three bombs
            // and weapon level 0, and gives 35 frames of invulnerability.
            player.initFromStaticTable(levelIndex2 << 1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY, hitCodes[levelIndex2]);
            player.setBlend(0);
            delayTimer = 0;
            player.setCenter(8, scrollY + 56);
            dirty2 = true;
        }
        // -6 is the Nokia left soft key (FullCanvas.KEY_SOFTKEY1).
        if (active && lastKey == -6) {
            pushY(7);
            markDirty(4);
            cursorIndex = 0;
            return;
        }
        int px = player.getCenterX(), py = player.getCenterY();
        if (flashTimer > 0) {
            if (levelIndex2 == 0) {
                // On level 0, pairs of type-19 objects spawn at timer values 20, 15 and 10, moving
                // up-left at increasing speed.
                switch (flashTimer) {
                    case 10: {
                        spawnEnemy(19, 152, 51 + scrollY, -12, -12);
                        spawnEnemy(19, 84, 133 + scrollY, -12, -12);
                        break;
                    }
                    case 15: {
                        spawnEnemy(19, 138, 112 + scrollY - 25, -9, -9);
                        spawnEnemy(19, 108, 112 + scrollY + 20, -9, -9);
                        break;
                    }
                    case 20:
                        spawnEnemy(19, 128, 112 + scrollY, -6, -6);
                        break;
                    default:
                        break;
                }
            } else if (levelIndex2 == 1) {
                // labelsA[1] is the starting timer value for level 1, so this spawns once, on the
                // bomb's first tick.
                if (flashTimer == labelsA[1]) spawnEnemy(19, 64, 56 + scrollY, 0, 0);
            } else {
                int randomPos;
                if ((randomPos = nextRandomByte()) < 128) spawnEnemy(19, randomPos, scrollY + 56, 0, 0);
            }
            // While the bomb timer runs, every layer-2 object is dropped on each tick.
            spriteCounts[2] = 0;            // drop layer 2
            for (int i = spriteCounts[1] - 1; i >= 0; i--) {   // damage every on-screen layer-1 object
                Sprite bs;
                if (!(bs = spriteGrid[1][i]).isOffScreen(mapRows << 4)) {
                    // For kinds 9 and 10, damage goes to the linked effects entry when the object
                    // appears in sprites[] with one. Otherwise it goes to the object itself.
                    if (bs.kind == 9 || bs.kind == 10) {
                        for (int j = 0; j < spriteCount; j++) {
                            if (sprites[j] == bs) {
                                if (effects[j] != null) effects[j].frameCount -= 2;
                                else bs.frameCount -= 2;
                            }
                        }
                    } else bs.frameCount -= 2;
                }
            }
            if (phase == 12)
                for (int i = spriteCounts[6] - 1; i >= 0; i--)
                    if (spriteGrid[6][i].frameCount != 0) reduceLane(i, 1);
            flashTimer--;
        }
        if (active) {
            // Key '5' (53). A bomb needs at least one in stock and no bomb already running. Its
            // duration comes from labelsA for the current level.
            if (lastKey == 53 && lives > 0 && flashTimer <= 0) {   // bomb spend
                lives--;
                markDirty(1);
                flashTimer = labelsA[levelIndex2];
            }
            if (dirPressed[0]) {           // move up
                if (player.posY > 0) {
                    if (formState == 0) player.posY -= 6;
                    else player.posY -= 5;
                    if (player.posY < 0) player.posY = 0;
                }
            } else if (dirPressed[1]) {    // move down
                if (player.posY + player.height < mapRows << 4) {
                    if (formState == 0) player.posY += 6;
                    else player.posY += 5;
                    if (player.posY > (mapRows << 4) - player.height - 3)
                        player.posY = (mapRows << 4) - player.height - 3;
                }
            }
            // Maps the ship's height onto a 112-pixel view. With mapRows 14 the map is 224 px
            // tall: posY 0 gives scrollY 0, and posY at 224 minus height gives 112, so the view
            // tracks the ship proportionally.
            scrollY = ((mapRows << 4) - 112) * player.posY / ((mapRows << 4) - player.height);
            if (dirPressed[2]) {           // move left
                if (formState == 0 && player.posX > 6) player.posX -= 6;
                else if (formState == 1 && player.posX > 5) player.posX -= 5;
            } else if (dirPressed[3]) {    // move right
                if (formState == 0 && player.posX + player.width < 123) player.posX += 6;
                else if (formState == 1 && player.posX + player.width < 123) player.posX += 5;
            }
            // After a form key, tickCount blocks the next one for 15 frames.
            if (tickCount == 0 && keyCode != 0) {
                // Key '3' (51) toggles reversed fire, but only in the transformed form.
                if (formState == 1 && keyCode == 51) {   // flip firing direction
                    if (delayTimer == 0) {
                        delayTimer = 1;
                        player.setBlend(1);
                    } else {
                        delayTimer = 0;
                        player.setBlend(0);
                    }
                    tickCount = 15;
                } else if (keyCode == 57) { // switch form
                    if (formState == 0) {              // -> transformed form
                        formState = 1;
                        delayTimer = 0;
                        player.initFromStaticTable((levelIndex2 << 1) + 1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY, player.frameCount);
                        spawnEnemy(1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY);
                        // The transformed frame can have a different height, so the ship is pulled
                        // back inside the map.
                        if (player.posY < 0) player.posY = 1;
                        else if (player.posY + player.height > mapRows << 4)
                            player.posY = (mapRows << 4) - player.height - 1;
                        tickCount = 15;
                    } else if (delayTimer == 0) {
                        formState = 0;
                        player.initFromStaticTable(levelIndex2 << 1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY, player.frameCount);
                        spawnEnemy(1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY);
                        tickCount = 15;
                    }
                }
            }
            // No weapon fire while phase is 12 and state is 8.
            if (phase == 12 && state == 8) return;
            switch (player.kind) {
                case 0:
                case 1: {
                    if ((frameCount & 3) != 0) break;
                    // Weapon level soundPos (0..2) fires soundPos+1 shots. blockOffsets[soundPos]
                    // must hold at least 2*(soundPos+1) bytes.
                    for (int i = soundPos << 1; i >= 0; i -= 2) {   // line shots
                        if (formState != 0 && delayTimer != 0) {
                            Sprite s;
                            if ((s = spawnEnemyShot(0, px + blockOffsets[soundPos][i], py + blockOffsets[soundPos][i + 1], -8, 0)) != null)
                                s.setBlend(1);
                        } else {
                            Sprite s;
                            if ((s = spawnEnemyShot(0, px + blockOffsets[soundPos][i], py + blockOffsets[soundPos][i + 1], 8, 0)) != null)
                                s.setBlend(0);
                        }
                    }
                    return;
                }
                // Kinds 2 and 3 fall through to the spread shot after the switch.
                case 2:
                case 3:
                    break;
                case 4:
                case 5: {
                    // Level 0 fires only on every eighth frame, in addition to its fireMasks mask.
                    if ((frameCount & fireMasks[soundPos]) != 0) return;
                    if (soundPos == 0 && (frameCount & 7) != 0) return;
                    Sprite s;
                    if (formState != 0 && delayTimer != 0) {
                        if ((s = spawnMissile(2, px, py - 5, -8, 0)) != null) {
                            Sprite e = findNearestActor(player);
                            // spawnMissile has already incremented spriteCounts[7], so count minus
                            // one is the slot of the missile just created. Its target and attach
                            // type go in the matching index.
                            attachedTo[spriteCounts[7] - 1] = e;
                            attachTypes[spriteCounts[7] - 1] = 9;
                        }
                    } else if ((s = spawnMissile(2, px, py - 5, 8, 0)) != null) {
                        Sprite e = findNearestActor(player);
                        attachedTo[spriteCounts[7] - 1] = e;
                        attachTypes[spriteCounts[7] - 1] = 3;
                    }
                    return;
                }
                default:
                    return;
            }
            if ((frameCount & 3) != 0) return;
            for (int i = soundPos << 1; i >= 0; i -= 2) {           // spread shots
                if (formState != 0 && delayTimer != 0) {
                    Sprite s;
                    // Reversing fire negates only the x component of the spread direction.
                    if ((s = spawnEnemyShot(1, px, py, -blockShapes[soundPos][i], blockShapes[soundPos][i + 1])) != null)
                        s.setBlend(1);
                } else {
                    Sprite s;
                    if ((s = spawnEnemyShot(1, px, py, blockShapes[soundPos][i], blockShapes[soundPos][i + 1])) != null)
                        s.setBlend(0);
                }
            }
        }
    }

    private void resetCounts() {
        // Layer 0 is never cleared here.
        for (int i = 1; i < 9; i++) spriteCounts[i] = 0;
    }

    /**
     * Spawns a layer-2 object with its hitbox shrunk to 75%.
     */
    private final Sprite spawnSmoke(int type, int cx, int cy, int xs, int ys) {
        if (spriteCounts[2] >= 19) return null;
        Sprite s = spriteGrid[2][spriteCounts[2]];
        s.initFromStaticTable(22 + type, cx, cy, xs, ys, 1);
        // shrink hitbox to 75%, centred
        short gw = animFrames[22 + type];
        short gh = animDelays[22 + type];
        // Keeps 75% of the hitbox, centred. For a 16-pixel frame the offset is 2 and the size is
        // 12, leaving 2 pixels on each side.
        s.setBox(gw >> 3, gh >> 3, gw - (gw >> 2), gh - (gh >> 2));
        spriteCounts[2]++;
        return s;
    }

    private final Sprite spawnMissile(int type, int cx, int cy, int xs, int ys) {
        if (spriteCounts[7] >= 8) return null;
        Sprite s;
        (s = spriteGrid[7][spriteCounts[7]]).initFromStaticTable(22 + type, cx, cy, xs, ys, 1);
        short gw = animFrames[22 + type];
        short gh = animDelays[22 + type];
        s.setBox(gw >> 3, gh >> 3, gw - (gw >> 2), gh - (gh >> 2));
        spriteCounts[7]++;
        return s;
    }

    private final Sprite spawnEnemyShot(int type, int cx, int cy, int xs, int ys) {
        if (spriteCounts[3] >= 19) return null;
        Sprite s;
        (s = spriteGrid[3][spriteCounts[3]]).kind = (short) (22 + type);
        // The kind is set before initFromStaticTable, and the level's fire rate is passed as the
        // last argument.
        s.initFromStaticTable(22 + type, cx, cy, xs, ys, fireRates[levelIndex2]);
        spriteCounts[3]++;
        return s;
    }

    /**
     * Spawns a layer-1 object moving along one of the table directions.
     */
    private final Sprite spawnPlayerShot(int type, int param, int cx, int cy, int dir, int speed) {
        if (spriteCounts[1] >= 11) return null;
        Sprite s;
        (s = spriteGrid[1][spriteCounts[1]]).initFromStaticTable(6 + type, cx, cy, (dirTable[dir << 1] * speed) >> 4, (dirTable[(dir << 1) + 1] * speed) >> 4, param);
        spriteCounts[1]++;
        return s;
    }

    /* =====================================================================
     *  Enemy update
     * ===================================================================== */

    private void updateEnemies() {
        for (int i = spriteCounts[4] - 1; i >= 0; i--) {
            Sprite e;
            if ((e = spriteGrid[4][i]).isOffScreen(mapRows << 4) || e.frameCount <= 0) {
                // On level 0, finished objects of kind 36 and up keep moving until their right
                // edge passes x=0.
                if (levelIndex2 == 0 && e.kind >= 36 && e.posX + e.width > 0) {
                    e.move();
                    continue;
                }
                if (e.kind == 20) {    // scrolls out
                    if (e.posX + e.width < 0) removeObject(4, i);
                    else e.posX -= scrollSpeed;
                } else removeObject(4, i);
                continue;
            }
            if (e.kind == 20) {     // scroll + frame tiers
                e.posX -= scrollSpeed;
                // Kind 20 shows frame 1 at x 93-95 and frame 2 at x 91-92. Below 91 it is sent to
                // x=-100, so the off-screen check removes it next pass.
                if (e.posX < 91) e.posX = -100;
                else if (e.posX < 93) e.setFrameIndex(2);
                else if (e.posX < 96) e.setFrameIndex(1);
            } else if (e.kind == 18) {             // follows the player
                // For kind 18, frameCount acts as a lifetime that drops by one each frame.
                e.frameCount--;
                e.setCenter(player.getCenterX(), player.getCenterY());
                e.advanceFrame();
            } else if (levelIndex2 == 1 && flashTimer > 0 && (e.kind == 36 || e.kind == 37)) {
                if (flashTimer > 17 && (flashTimer & 1) == 0) {    // homing spray
                    int x = nextRandomByte(), y = nextRandomByte();
                    Sprite s;
                    // Subtracting 128 or 112 folds the random value into the 128x112 view. A value
                    // of 200 gives x 72 and y 88 plus scrollY.
                    if ((s = spawnEnemy(21, x > 128 ? x - 128 : x, y > 112 ? y - 112 + scrollY : y + scrollY, 0, 0)) != null
                            && activeSprite != null) s.turnTowards(activeSprite, x >> 3);
                }if (flashTimer > 10 && e.kind == 36) {
                    e.advanceFrame();
                    // Timer value 31 creates activeSprite 10 px above kind 36. Kind 36 ends at
                    // value 11.
                    if (flashTimer == 31)
                        activeSprite = spawnEnemy(20, e.getCenterX(), e.getCenterY() - 10, 0, 0);
                    else if (flashTimer == 11) e.frameCount = 0;
                }if (flashTimer > 14 && e.kind == 37) {  // wobble: bob one way, then the other
                    // The object moves down for two ticks and up for two, so the net drift over
                    // four ticks is zero.
                    if ((flashTimer & 3) < 2) e.posY++;
                    else e.posY--;
                } else if (flashTimer < 15 && e.kind == 37) {
                    if ((flashTimer & 1) == 0) {
                        e.frameCount--;
                        e.advanceFrame();
                    }
                    // This relies on activeSprite having been set at timer value 31. It releases
                    // 12 shots using the 24 x,y bytes of bossOffsets.
                    if (flashTimer == 14)
                        for (int j = 0; j < 12; j++)                      // release shots
                            spawnEnemy(21, activeSprite.getCenterX(), activeSprite.getCenterY(), bossOffsets[j << 1], bossOffsets[(j << 1) + 1]);
                }
            } else {
                // Kinds below 36 always age. Kind 38 ages only late in a bomb, and on level 2
                // every kind ages.
                if (e.kind < 36 || levelIndex2 == 2 || e.kind == 38 && flashTimer > 14) e.frameCount--;
                e.move();
                e.advanceFrame();
            }
        }
    }

    private void updateEffects() {
        for (int i = spriteCounts[8] - 1; i >= 0; i--) {
            Sprite e;
            e = spriteGrid[8][i];
            e.posX -= scrollSpeed;
            // Effects scroll left with the background. They show frame 1 at x 91-93 and are
            // removed below x 91.
            if (e.posX < 91) {
                removeObject(8, i);
                continue;
            }
            if (e.posX < 94) e.setFrameIndex(1);
        }
    }

    private void updateBonuses() {
        for (int i = spriteCounts[5] - 1; i >= 0; i--) {
            Sprite b;
            int kind = (b = spriteGrid[5][i]).kind - 31;    // 0..4
            if (b.isOffScreen(mapRows << 4)) {
                removeObject(5, i);
                continue;
            }
            int b1;
            if ((b1 = nextRandomByte()) < 40) b.posX += b1 < 20 ? 2 : 1;        // wander
            else if (b1 < 80) b.posX -= b1 < 60 ? 2 : 1;
            else if (b1 < 120) b.posY += b1 < 100 ? 2 : 1;
            else if (b1 < 160) b.posY -= b1 < 140 ? 2 : 1;
            // Each pickup scores 200 on top of its own effect.
            if (b.overlaps(player)) {      // collected
                removeObject(5, i);
                addScore(200);
                switch (kind) {
                    case 0:             // weapon power-up, score when maxed
                        // The weapon level is capped at 2 because it indexes blockOffsets,
                        // blockShapes and fireMasks. A further pickup scores 500 instead.
                        if (soundPos < 2) {
                            soundPos++;
                            break;
                        } else {
                            addScore(500);
                            break;
                        }
                    case 1:             // score bonus
                        addScore(1500);
                        break;
                    case 2:             // extra ship
                        shipsLeft++;
                        markDirty(2);
                        break;
                    case 3:             // hull repair
                        player.frameCount += 4;
                        // The hull repair cannot exceed the level's starting hull.
                        if (player.frameCount > hitCodes[levelIndex2])
                            player.frameCount = hitCodes[levelIndex2];
                        break;
                    case 4:             // one more bomb
                        lives++;
                        markDirty(1);
                        break;
                }
            }
        }
    }

    /* =====================================================================
     *  Move archetypes
     * ===================================================================== */

    private void moveChaser(Sprite e) {
        // Mode bits cycle the chaser through four steps. Bit 2 plays downFrames and then sets bit
        // 1 (homing). Bit 1 waits for bit 8 (braking), and braking fires one aimed shot. That shot
        // clears bits 8 and 1 and sets bit 4, which plays effectBytes and then clears itself.
        // 0xfd, 0xfb, 0xf7 and 0xfe each clear one of these bits.
        int t = e.getSlot(2);
        if (isBlocked(e.getCenterX(), e.getCenterY())) {    // wall -> turn
            chaseTarget(e);
            return;
        }
        if (e.getCenterX() > player.getCenterX()) e.setBlend(0);
        else e.setBlend(1);
        if ((e.mode & 1) != 0) homing = true;
        else homing = false;
        if ((e.mode & 2) != 0) isHit = true;
        else isHit = false;
        if ((e.mode & 4) != 0) isDead = true;
        else isDead = false;
        if ((e.mode & 8) != 0) braking = true;
        else braking = false;
        if (!homing) {
            // t & 47 keeps bits 0-3 and 5 of the slot counter. A new cycle starts only when no
            // phase bit is set and those bits are all zero.
            if (!isHit && !isDead && (t & 47) == 0) {
                chaseTarget(e);
                e.mode |= 2;
            } else if (isHit && (t & 47) > 0 && (t & 47) <= downFrames.length) {
                e.setFrameIndex(downFrames[(t & 47) - 1]);
                if ((t & 47) == downFrames.length) {
                    e.mode &= 0xfd;
                    e.mode |= 1;
                }
            }
            if (isDead && (t & 31) > 0 && (t & 31) <= effectBytes.length) {
                e.setFrameIndex(effectBytes[(t & 31) - 1]);
                if ((t & 31) == effectBytes.length) e.mode &= 0xfb;
            }
        } else if ((t & 7) == 0 && !braking) {
            e.setFrameIndex(4);
            e.mode |= 8;
        } else if ((t & 7) == 3 && braking) {
            Sprite s;
            if ((s = spawnSmoke(3, e.getCenterX(), e.getCenterY(), 0, 0)) != null)
                s.turnTowards(player, 4);
            e.setFrameIndex(3);
            e.mode &= 0xf7;
            e.mode &= 0xfe;
            e.mode |= 4;
        }
        e.posX -= scrollSpeed;
    }

    private void moveShooter(Sprite e) {
        int t = e.getSlot(2);
        // The shooter closes to within 32 px horizontally and is pushed right near the left edge.
        // Inside that band it sometimes stops.
        if (e.getCenterX() > player.getCenterX() + 32) e.velocityX = -3;
        else if (e.getCenterX() < player.getCenterX() - 32 || e.posX < 2) e.velocityX = 3;
        else if (nextRandomByte() < 60) e.velocityX = 0;
        if (Math.abs(e.getCenterY() - player.getCenterY()) > 28) {
            if (e.posY > player.posY) e.velocityY = -2;
            else e.velocityY = 2;
        } else e.velocityY = 0;
        if (hitsWall(e)) updateDirection(e);
        if (e.velocityX < 0) e.setBlend(0);
        else if (e.velocityX > 0) e.setBlend(1);
        Sprite s;
        // Fires one aimed shot each time the low five bits of the slot counter are zero, which is
        // once every 32 counts.
        if ((t & 31) == 0) {
            if ((s = spawnSmoke(4, e.getCenterX(), e.getCenterY(), 0, 0)) != null)
                s.turnTowards(player, 4);           // aimed shot
        }
        e.posX -= scrollSpeed;
        e.move();
    }

}
