import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
  * Game Render Canvas
  */
public final class GameCanvas extends FullCanvas implements Runnable {

    private int levelIndex = 0;
    private boolean playerHit = false;
    private int specialState = 0;
    private int specialTimer = 0;
    private byte[] stateFlags = new byte[9];
    private int gameState;
    private int nextState;
    private Graphics graphics;
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int fontHeight = font.getHeight();
    /**
     * This is the width of one full-width glyph.
     */
    private final int glyphWidth = font.charWidth('口');
    private int viewWidth;
    private int viewHeight;
    private boolean paused;
    private int stateTimer;

    /** Index into bossKinds for the current level */
    private int bossIndex;
    private Random random;

    /** Frame Counter */
    private int frameCount;
    public static short[] mapData;
    public static short[] mapRows;
    public static short[][] mapLayers;
    public static short[] frameData;

    /** Added to enemy hit points */
    private int difficulty;
    public static short[] animData;
    public static int tableCount;
    public static short[][] frameTables;
    public static short[] spriteData;
    public static short[] tileData;
    private boolean inputEnabled;

    /** Sprite lists by group (1 enemies, 2 enemy bullets, 3 player bullets, 6 boss parts) */
    private Sprite[][] sprites;

    /** Sprite counts of each group */
    private byte[] spriteCounts;
    private Sprite player;
    private Sprite boss;
    private int invincibleTimer;
    private int blinkTimer;

    /** Base hit points of each enemy type */
    private byte[] baseHp;

    /** Boss phase (0 entering, 1 and 2 fighting, 5 exploding, 8 defeated) */
    private int phase;
    private int bossTicks;
    private int bossStatus;
    private final byte[] partOffsets;
    private int bossFacing;
    private int partsFacing;
    private int bossSpeed;
    private boolean bossMoved;
    private int bossDirection;
    private final byte[] armOffsets;
    private boolean attacking;
    private int attackPattern;
    private int attackStep;
    /**
     * Indexed by pattern, then step, then row.
     */
    private byte[][][][] attackFrames;
    private boolean fireArm;
    private boolean useFirstArm;
    private final byte[] armShotVelocities;
    private boolean chargeForward;
    private boolean chargeBack;
    private boolean accelerating;
    private int chargeSpeed;

    /** Level script */
    private char[] script;
    private int scriptPos;
    private int levelTicks;
    private Sprite[] turretBases;
    private Sprite[] turretGuns;
    private int turretCount;
    private byte[] turretGunOffsets;
    private int turretGunOffsetY;
    private int scrollDistance;
    /**
     * Rows of four bytes, with x and y speed first.
     */
    private final byte[] scrollSpeeds;
    private final byte[] bossKinds;
    private boolean cameraFollow;
    private int mapWidth;
    private int mapHeight;
    private int cameraX;
    private int scrollSpeedX;
    private int scrollSpeedY;

//////////////////////////////////////InGame Methods////////////////////////////////////////////////////

    /** Second boss kind: movement and death */
    private void updateSecondBoss() {
        Sprite[] parts = sprites[6];
        if (phase == 1) {
            // Vertical tracking happens only while the boss and player overlap horizontally.
            if (Math.abs(boss.getCenterX() - player.getCenterX()) < boss.width + player.width) {
                if (player.getCenterY() > boss.posY + boss.height + 12) {
                    if (canBossMove(3, boss.posX, boss.posY)) {
                        if (bossSpeed < 3) bossSpeed++;
                        boss.posY += bossSpeed;
                        bossDirection = 1;
                        bossMoved = true;
                        // The boss is kept at least one extra boss height above the map bottom,
                        // with tiles 16 px tall. For example, with mapHeight 10 and height 20,
                        // posY stops at 120.
                        if (boss.posY + (boss.height << 1) > mapHeight << 4) boss.posY = (mapHeight << 4) - (boss.height << 1);
                    }
                } else if (player.getCenterY() < boss.posY + boss.height - 12 && canBossMove(2, boss.posX, boss.posY)) {
                    if (bossSpeed > -3) bossSpeed--;
                    boss.posY += bossSpeed;
                    bossDirection = 0;
                    bossMoved = true;
                }
            }
            if (boss.getCenterX() > player.getCenterX() + 12) {
                if (canBossMove(0, boss.posX, boss.posY)) {
                    if (bossSpeed > -3) bossSpeed--;
                    boss.posX += bossSpeed;
                    bossDirection = 2;
                    bossMoved = true;
                } else if (boss.posX > player.getCenterX() + (player.width << 1)) {
                    if (canBossMove(3, boss.posX, boss.posY) && isPathClear(3, 0)) {
                        if (bossSpeed < 3) bossSpeed++;
                        boss.posY += bossSpeed;
                        bossDirection = 1;
                        bossMoved = true;
                    } else if (canBossMove(2, boss.posX, boss.posY) && isPathClear(2, 0)) {
                        if (bossSpeed > -3) bossSpeed--;
                        boss.posY += bossSpeed;
                        bossDirection = 0;
                        bossMoved = true;
                    }
                }
            } else if (boss.getCenterX() < player.getCenterX() - 12) {
                if (canBossMove(1, boss.posX, boss.posY)) {
                    if (bossSpeed < 3) bossSpeed++;
                    boss.posX += bossSpeed;
                    bossDirection = 3;
                    bossMoved = true;
                } else if (boss.posX + boss.width + (player.width << 1) < player.posX) {
                    if (canBossMove(3, boss.posX, boss.posY) && isPathClear(3, 1)) {
                        if (bossSpeed < 3) bossSpeed++;
                        boss.posY += bossSpeed;
                        bossDirection = 1;
                        bossMoved = true;
                    } else if (canBossMove(2, boss.posX, boss.posY) && isPathClear(2, 1)) {
                        if (bossSpeed > -3) bossSpeed--;
                        boss.posY += bossSpeed;
                        bossDirection = 0;
                        bossMoved = true;
                    }
                }
            }
            // keep sliding and slow down when no move was made
            if (!bossMoved && bossSpeed != 0) {
                switch (bossDirection) {
                    case 0: case 1:
                        boss.posY += bossSpeed; break;
                    case 2: case 3:
                        boss.posX += bossSpeed; break;
                    default:
                        break;
                }
                // The speed eases by one toward zero only on ticks when the random byte is below
                // 100.
                if (nextRandomByte() < 100) {
                    if (bossSpeed > 0) bossSpeed--;
                    else bossSpeed++;
                }
            }
            bossMoved = false;
            // The scroll is subtracted so the boss keeps its place against the scrolling map.
            boss.posX -= scrollSpeedX;
            if (cameraFollow) {
                // The camera pans one pixel at a time to keep the boss centred in a 128 px view,
                // with 1 px slack. For example, with width 32 the target is 48, so panning happens
                // below 47 or above 49. The boss moves back by the same pixel.
                if ((128 - boss.width >> 1) - 1 > boss.posX && cameraX > 0) {
                    cameraX--;
                    boss.posX++;
                } else if ((128 - boss.width >> 1) + 1 < boss.posX && cameraX < (mapWidth << 4) - 256) {
                    cameraX++;
                    boss.posX--;
                }
            }
        } else if (phase == 5) {
            inputEnabled = false;
            // A pending special state is cancelled and the player is rebuilt as the level's kind.
            if (specialState == 1) {
                specialTimer = 0;
                specialState = 0;
                player.resetAt(levelIndex << 1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY, player.frameCount);
                player.setBlend(0);
                spawnExplosion(1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY);
            }
            // Enemy bullets are cleared so the player can't be hit while the boss falls.
            spriteCounts[2] = 0;
            bossStatus = -1;
            boss.velocityY = 6;
            boss.velocityX = 0;
            boss.move();
            if (boss.isOutside(mapHeight << 4)) {
                bossStatus = 0;
                phase = 8;
                stateTimer = 0;
            } else {
                // Java's % keeps the sign of nextInt, so the explosions scatter by -11 to 11 px.
                spawnExplosion(0, boss.getCenterX() + random.nextInt() % 12, boss.getCenterY() + random.nextInt() % 12, 0, 6);
            }
        }
        // turn the parts towards the player
        if (partsFacing == 1 && player.getCenterX() + 4 < boss.getCenterX()) {
            partsFacing = 0;
            for (int i = 0; i < spriteCounts[6]; i++) parts[i].setBlend(0);
            parts[1].setBlend(2);
        } else if (partsFacing == 0 && player.getCenterX() - 4 > boss.getCenterX()) {
            partsFacing = 1;
            for (int i = 0; i < spriteCounts[6]; i++) parts[i].setBlend(1);
            parts[1].setBlend(3);
        }
        updateSecondBossParts();
        bossTicks++;
    }

    /** First boss kind: parts placement and attacks */
    private void updateFirstBossParts() {
        Sprite[] parts = sprites[6];
        // partOffsets holds x,y pairs for four parts per facing, so the second facing starts at
        // byte 8. For example, facing 1 with i=2 reads indices 12 and 13.
        int offset = bossFacing == 0 ? 0 : 8;
        for (int i = 0; i < 4; i++) {
            parts[i + 1].posX = boss.posX + partOffsets[(i << 1) + offset];
            parts[i + 1].posY = boss.posY + partOffsets[(i << 1) + offset + 1];
        }
        if (phase == 1) {
            // The part events repeat every 32 frames. Part 1 acts at 1 and 6, and part 2 fires at
            // 10 and resets at 15.
            switch (frameCount & 0x1f) {
                case 1: {
                    if (parts[1].frameCount > 0) parts[1].setFrame(1);
                    Sprite s;
                    if (nextRandomByte() < 100 && parts[1].frameCount > 0 && (s = spawnEnemy(0, baseHp[0], 0, 0, 0, 3)) != null) {
                        s.setCenter(parts[1].posX, parts[1].getCenterY());
                    }
                    break;
                }
                case 6:
                    if (parts[1].frameCount > 0) parts[1].setFrame(1);
                    break;
                case 10:
                    if (parts[2].frameCount > 0) {
                        parts[2].setFrame(1);
                        Sprite s;
                        if ((s = spawnEnemy(8, baseHp[8], parts[2].getCenterX(), parts[2].getCenterY(), 0, 0)) != null) {
                            s.setBlend(0);
                            s.turnTowards(player, 4);
                            s.exchangeSlot(2, 0);
                        }
                    }
                    break;
                case 15:
                    if (parts[2].frameCount > 0) parts[2].setFrame(0);
                    break;
                default:
                    break;
            }
            if ((frameCount & 1) == 0) parts[4].advanceFrame();
            // Part 3 is active during the first 8 of every 16 frames. On even frames it fires one
            // straight shot (-5 or 5 by facing) and one shot aimed at the player at speed 5.
            if ((frameCount & 0xf) < 8 && parts[3].frameCount != -1) {
                parts[3].advanceFrame();
                if ((frameCount & 1) == 0 && parts[3].frameCount > 0) {
                    spawnBossBullet(3, parts[3].posX, parts[3].getCenterY() + 3, bossFacing == 0 ? -5 : 5, 0);
                    Sprite s;
                    if ((s = spawnBossBullet(3, parts[3].posX + 3, parts[3].posY + 2, 0, 0)) != null) {
                        s.turnTowards(player, 5);
                    }
                }
            }
        }
    }

    /** Third boss kind: arm animation and attacks */
    private void updateThirdBossParts() {
        Sprite[] parts = sprites[6];
        if (!attacking) {
            // While attacking, the arm positions come from attackFrames instead of armOffsets.
            for (int n = 0; n < spriteCounts[6] - 1; n++) {
                parts[n + 1].posX = boss.posX + armOffsets[n << 1];
                parts[n + 1].posY = boss.posY + armOffsets[(n << 1) + 1];
            }
        }
        if (phase == 1) {
            // The mask 0x2f leaves bit 4 free, so this holds when frameCount mod 64 is 0 or 16,
            // which is twice every 64 frames.
            if ((frameCount & 0x2f) == 0 && !attacking && (parts[1].frameCount > 0 || parts[2].frameCount > 0)) {
                attacking = true;
                // A player above the boss picks pattern 0 or 1, below picks 4 or 5, and level
                // picks 2 or 3. Even patterns use the first arm and odd ones the second. If
                // neither branch can assign, the previous pattern is kept.
                if (player.getCenterY() < boss.getCenterY()) {
                    if (nextRandomByte() < 128 && parts[1].frameCount > 0) attackPattern = 0;
                    else if (parts[2].frameCount > 0) attackPattern = 1;
                } else if (player.getCenterY() > boss.getCenterY() + boss.height) {
                    if (nextRandomByte() < 128 && parts[1].frameCount > 0) attackPattern = 4;
                    else if (parts[2].frameCount > 0) attackPattern = 5;
                } else if (nextRandomByte() < 128 && parts[1].frameCount > 0) {
                    attackPattern = 2;
                } else if (parts[2].frameCount > 0) {
                    attackPattern = 3;
                }
                if (attackPattern != 0 && attackPattern != 2 && attackPattern != 4) useFirstArm = false;
                else useFirstArm = true;
            }
            // One attack step runs every fourth frame. Its rows set part, frame, position and
            // optionally shape and blend.
            if (attacking && (frameCount & 3) == 0) {
                // each row: part, frame, x offset, y offset[, shape, mode]
                byte[][] steps = attackFrames[attackPattern][attackStep];
                for (int n = 0; n < steps.length; n++) {
                    if (steps[n].length > 4) {
                        parts[steps[n][0]].reshape(steps[n][4], steps[n][2], steps[n][3], 0, 0, parts[steps[n][0]].frameCount);
                        parts[steps[n][0]].setBlend(steps[n][5]);
                    }
                    parts[steps[n][0]].setFrame(steps[n][1]);
                    parts[steps[n][0]].posX = boss.posX + steps[n][2];
                    parts[steps[n][0]].posY = boss.posY + steps[n][3];
                }
                // Patterns 0 to 3 fire at step 1, and patterns 4 and 5 fire at step 0.
                if (attackPattern < 4 && attackStep == 1 || attackPattern > 3 && attackStep == 0) fireArm = true;
                if (attackStep < attackFrames[attackPattern].length - 1) {
                    attackStep++;
                } else {
                    attackStep = 0;
                    attacking = false;
                }
            }
            if (fireArm) {
                // A shot spans three frames. The arm opens at 1, fires at 2 and closes at 3.
                switch (frameCount & 3) {
                    case 1:
                        if (useFirstArm) parts[1].setFrame(1);
                        else parts[2].setFrame(1);
                        break;
                    case 2:
                        // armShotVelocities holds one x,y pair per pattern pair. For example,
                        // pattern 4 or 5 reads indices 4 and 5.
                        if (useFirstArm) spawnBossBullet(4, parts[1].posX, parts[1].getCenterY(),
                                armShotVelocities[(attackPattern >> 1) << 1], armShotVelocities[((attackPattern >> 1) << 1) + 1]);
                        else spawnBossBullet(4, parts[2].posX, parts[2].getCenterY(),
                                armShotVelocities[(attackPattern >> 1) << 1], armShotVelocities[((attackPattern >> 1) << 1) + 1]);
                        fireArm = false;
                        break;
                    case 3:
                        if (useFirstArm) parts[1].setFrame(0);
                        else parts[2].setFrame(0);
                        break;
                    default:
                        break;
                }
            }
            // Every 16 frames, a roll below 100 fires from part 5. Otherwise, a roll below 200
            // fires from part 6, including when part 5 is gone. Higher rolls fire nothing.
            if ((frameCount & 0xf) == 0) {
                int roll = nextRandomByte();
                Sprite s = null;
                if (roll < 100 && parts[5].frameCount > 0) s = spawnBossBullet(5, parts[5].posX, parts[5].posY + parts[5].height, -5, 1);
                else if (roll < 200 && parts[6].frameCount > 0) s = spawnBossBullet(5, parts[6].posX, parts[6].posY + parts[6].height, -5, 1);
                if (s != null) s.setBlend(0);
            }
        } else if (phase == 2) {
            if ((frameCount & 7) == 0) {
                if (nextRandomByte() < 100) {
                    spawnBossBullet(3, boss.posX + 20, boss.posY + 7, -4, -3);
                    spawnBossBullet(3, boss.posX + 18, boss.posY + 12, -6, 0);
                    spawnBossBullet(3, boss.posX + 19, boss.posY + 18, -4, 3);
                } else {
                    Sprite s;
                    if ((s = spawnBossBullet(5, boss.posX + 7, boss.posY + 24, -7, 0)) != null) s.setBlend(0);
                }
            }
            if ((frameCount & 1) == 0 && nextRandomByte() < 50) spawnBossBullet(3, boss.posX + 8, boss.posY + 8, -8, 0);
        }
    }

    /** Third boss kind: movement, charges and death */
    private void updateThirdBoss() {
        // Only the death fall is handled here. Entry and exit are done in updateBoss.
        if (phase != 1 && phase != 2) {
            if (phase == 5) {
                inputEnabled = false;
                if (specialState == 1) {
                    specialTimer = 0;
                    specialState = 0;
                    player.resetAt(levelIndex << 1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY, player.frameCount);
                    player.setBlend(0);
                    spawnExplosion(1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY);
                }
                spriteCounts[2] = 0;
                bossStatus = -1;
                boss.velocityY = 6;
                boss.velocityX = 0;
                boss.move();
                if (boss.isOutside(mapHeight << 4)) {
                    bossStatus = 0;
                    phase = 8;
                    stateTimer = 0;
                } else {
                    spawnExplosion(0, boss.getCenterX() + random.nextInt() % 12, boss.getCenterY() + random.nextInt() % 12, 0, 6);
                }
            }
        } else if (!attacking) {
            if (boss.posY + boss.height + 4 < player.posY) {
                if (bossSpeed < 3) bossSpeed++;
                boss.posY += bossSpeed;
                bossMoved = true;
            } else if (boss.posY + boss.height - 4 > player.posY + player.height) {
                if (bossSpeed > -3) bossSpeed--;
                boss.posY += bossSpeed;
                bossMoved = true;
            }
            // Unlike the second boss, the sliding speed here is never reduced.
            if (!bossMoved && bossSpeed != 0) boss.posY += bossSpeed;
            bossMoved = false;
            // charge forward, then back
            if ((frameCount & 0x7f) == 15) {
                chargeForward = true;
                accelerating = true;
            }
            if (chargeForward) {
                if (accelerating) {
                    if (chargeSpeed < 14) chargeSpeed += 3;
                    if (chargeSpeed >= 14) accelerating = false;
                } else {
                    if (chargeSpeed > 0) chargeSpeed -= 3;
                    if (chargeSpeed <= 0) {
                        chargeSpeed = 0;
                        chargeForward = false;
                        chargeBack = true;
                        accelerating = true;
                    }
                }
                boss.posX -= chargeSpeed;
            } else if (chargeBack) {
                if (accelerating) {
                    if (chargeSpeed < 14) chargeSpeed += 3;
                    if (chargeSpeed >= 14) accelerating = false;
                } else {
                    if (chargeSpeed > 0) chargeSpeed -= 3;
                    if (chargeSpeed <= 0) {
                        chargeSpeed = 0;
                        chargeBack = false;
                    }
                }
                boss.posX += chargeSpeed;
            }
        }
        updateThirdBossParts();
        bossTicks++;
    }

    /** Boss entry, fight and exit */
    private void updateBoss() {
        levelTicks++;
        if (phase == 0) {
            boss.velocityX = -4;
            boss.velocityY = 0;
            boss.move();
            if (bossKinds[bossIndex] == 0) updateFirstBossParts();
            else if (bossKinds[bossIndex] == 1) updateSecondBossParts();
            else if (bossKinds[bossIndex] == 2) updateThirdBossParts();
            // Entry ends once the boss's right edge is inside the 128 px view.
            if (boss.posX + boss.width <= 128) phase = 1;
        } else if (phase == 8) {
            // After the boss dies, the player flies right at 6 px per tick until off the map, then
            // gameState becomes 13.
            inputEnabled = false;
            if (player.isOutside(mapHeight << 4)) {
                gameState = 13;
            } else {
                player.velocityY = 0;
                player.velocityX = 6;
                player.move();
            }
        } else if (bossKinds[bossIndex] == 0) {
            updateFirstBoss();
        } else if (bossKinds[bossIndex] == 1) {
            updateSecondBoss();
        } else if (bossKinds[bossIndex] == 2) {
            updateThirdBoss();
        }
    }

    /** Moves bullets and checks their hits */
    private void updateBullets() {
        // The loop runs from the end because entries are removed during it.
        for (int i = spriteCounts[3] - 1; i >= 0; i--) {
            Sprite shot = sprites[3][i];
            shot.move();
            if (shot.isOutside(mapHeight << 4)) {
                removeSprite(3, i);
                continue;
            }
            if (isSolidAt(shot.getCenterX(), shot.getCenterY())) {
                spawnExplosion(2, shot.getCenterX(), shot.getCenterY(), 0, 0);
                removeSprite(3, i);
                continue;
            }
            Sprite target = null;
            for (int j = spriteCounts[1] - 1; j >= 0; j--) {
                Sprite enemy = sprites[1][j];
                // some enemy kinds cannot be hit in certain states
                if ((enemy.kind != 6 || enemy.state != 0 && enemy.state != 1) && (enemy.kind != 9 || enemy.state != 2)
                        && (enemy.kind != 10 || enemy.state != 1) && (enemy.kind != 11 || enemy.state != 3)
                        && (enemy.kind != 12 || enemy.state != 2) && (enemy.kind != 16 || enemy.state != 0) && shot.intersects(enemy)) {
                    target = enemy;
                    break;
                }
            }
            if (target == null) {
                // Boss parts are only tested in game state 12. The shot's frameCount is the damage
                // dealt.
                if (gameState == 12) {
                    for (int j = spriteCounts[6] - 1; j >= 0; j--) {
                        Sprite part = sprites[6][j];
                        if (shot.intersects(part) && part.frameCount > 0) {
                            damageBossPart(j, shot.frameCount);
                            spawnExplosion(2, shot.getCenterX(), shot.getCenterY(), part.velocityX, part.velocityY);
                            // The shot survives if the part's frameCount is exactly -1 after the
                            // damage.
                            if (part.frameCount != -1) removeSprite(3, i);
                            break;
                        }
                    }
                }
                continue;
            }
            if (target.kind == 9 || target.kind == 10) {
                // a turret base passes damage to its gun while the gun exists
                for (int j = 0; j < turretCount; j++) {
                    if (turretBases[j] == target) {
                        if (turretGuns[j] != null) turretGuns[j].frameCount -= shot.frameCount;
                        else target.frameCount -= shot.frameCount;
                    }
                }
            } else {
                target.frameCount -= shot.frameCount;
            }
            spawnExplosion(2, shot.getCenterX(), shot.getCenterY(), target.velocityX, target.velocityY);
            removeSprite(3, i);
        }
        for (int i = spriteCounts[2] - 1; i >= 0; i--) {
            Sprite shot = sprites[2][i];
            // Only enemy bullets are shifted by the scroll.
            shot.posX -= scrollSpeedX;
            shot.move();
            if (shot.isOutside(mapHeight << 4)) {
                removeSprite(2, i);
            } else if (isSolidAt(shot.getCenterX(), shot.getCenterY())) {
                spawnExplosion(2, shot.getCenterX(), shot.getCenterY(), 0, 0);
                removeSprite(2, i);
            } else if (invincibleTimer <= 0 && blinkTimer <= 0 && shot.intersects(player) && player.frameCount > 0) {
                player.frameCount -= shot.frameCount;
                spawnExplosion(2, player.getCenterX(), player.getCenterY(), 0, 0);
                playerHit = true;
                removeSprite(2, i);
            }
        }
    }

    /** Reads an enemy entry from the level script */
    private void spawnScriptEnemy() {
        // The command char's high byte is the enemy type. It is followed by a flags char (low byte
        // used), x, y, and a packed char. For example, a packed value of 0x0312 gives option 3,
        // frame 1 and pattern 2. Six chars are consumed in all.
        int type = script[scriptPos] >>> 8;
        scriptPos++;
        int flags = script[scriptPos] & 0xff;
        scriptPos++;
        int x = script[scriptPos];
        scriptPos++;
        int y = script[scriptPos];
        scriptPos++;
        int option = script[scriptPos] >>> 8;
        int pattern = script[scriptPos] & 0xf;
        int frame = script[scriptPos] >>> 4 & 0xf;
        scriptPos++;
        int hp = baseHp[type];
        // Only types 5 and above gain the difficulty bonus on hit points.
        if (type >= 5) hp += difficulty;
        // A turret takes two enemy slots, so it spawns only while at least two of the twelve are
        // free. With 10 enemies it still spawns; with 11 it is skipped.
        if (type != 3 && type != 4 || spriteCounts[1] + 2 <= 12) {
            Sprite enemy;
            if ((enemy = spawnEnemy(type, hp, 0, 0, pattern, frame + difficulty - 1)) != null) {
                enemy.posX = x;
                enemy.posY = y;
                if (type == 3 || type == 4) {
                    if (type == 3) setupTurret(enemy);
                    turretBases[turretCount] = enemy;
                    Sprite gun = null;
                    // The low nibble of flags picks the gun. 0, or 2 with option 0, gives a kind 6
                    // gun. 1, or 2 with option 1, gives a kind 5 gun. Any other combination gives
                    // no gun.
                    if ((flags & 0xf) != 0 && ((flags & 0xf) != 2 || option != 0)) {
                        if ((flags & 0xf) == 1 || (flags & 0xf) == 2 && option == 1) {
                            gun = spawnEnemy(5, hp, enemy.getCenterX() + turretGunOffsets[2], enemy.getCenterY() + turretGunOffsetY, pattern, frame + difficulty - 1);
                        }
                    } else {
                        gun = spawnEnemy(6, hp, enemy.getCenterX() + turretGunOffsets[2], enemy.getCenterY() + turretGunOffsetY, pattern, frame + difficulty - 1);
                    }
                    if (gun != null) {
                        turretGuns[turretCount] = gun;
                        turretCount++;
                        // The gun gets the same blend and slot values as its base.
                        gun.setBlend(flags >>> 4 & 7);
                        gun.exchangeSlot(0, flags & 0xf);
                        gun.exchangeSlot(2, 0);
                        gun.exchangeSlot(1, 32768);
                        gun.exchangeSlot(3, 0);
                    } else {
                        spriteCounts[1]--;
                    }
                }
                enemy.setBlend(flags >>> 4 & 7);
                enemy.exchangeSlot(0, flags & 0xf);
                enemy.exchangeSlot(2, 0);
                enemy.exchangeSlot(1, 32768);
                enemy.exchangeSlot(3, 0);
                enemy.exchangeSlot(4, option);
            }
        }
    }

    /** Reads an item entry from the level script */
    private void spawnScriptItem() {
        // This skips the command char. Then the type, x and y are read, and unknown item types are
        // ignored.
        scriptPos++;
        int itemType = script[scriptPos] & 0xff;
        scriptPos++;
        int x = script[scriptPos];
        scriptPos++;
        int y = script[scriptPos];
        scriptPos++;
        Sprite item;
        if (itemType == 0) {
            if ((item = spawnItem(3, x, y, 0, 0)) != null) {
                item.posX = x;
                item.posY = y;
            }
        } else if (itemType == 1 && (item = spawnItem(4, x, y, 0, 0)) != null) {
            item.posX = x;
            item.posY = y;
        }
    }

    /** Runs the level script entries reached by the scroll position */
    private void runLevelScript() {
        levelTicks++;
        scrollDistance += scrollSpeedX;
        // Every entry starts with a trigger distance, and all entries whose trigger is at or below
        // the scrolled distance run in the same tick. The script must end with a trigger the
        // scroll never reaches, or reading runs past the array.
        while (script[scriptPos] <= scrollDistance) {
            scriptPos++;
            switch (script[scriptPos] & 0xff) {
                case 1: {
                    // The argument is multiplied by 4 because scrollSpeeds holds rows of four
                    // bytes, and only the first two are read. For example, argument 2 reads
                    // indices 8 and 9.
                    int speedIndex = script[scriptPos] >>> 8 << 2;
                    scriptPos++;
                    scrollSpeedX = scrollSpeeds[speedIndex];
                    scrollSpeedY = scrollSpeeds[speedIndex + 1];
                    break;
                }
                case 2:
                    spawnScriptEnemy();
                    break;
                case 4:
                    spawnScriptItem();
                    break;
                default:
                    break;
            }
        }
    }
}
