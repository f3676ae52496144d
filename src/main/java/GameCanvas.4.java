import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * phase must equal this value for tracked sprites to seek list 6 mobs.
     */
    private static final int STATE_PLAYING = 12;
    
    private int levelIndex2 = 0;
    private final byte hitCodes[] = {
        15, 14, 13
    };
    /**
     * levelFlags[0] is the per-frame walking step used by updateWandering.
     */
    private final byte levelFlags[] = {
        1
    };
    private boolean dirPressed[] = new boolean[4];
    private int phase;
    private int frameCount;
    public static short animFrames[];
    public static short animDelays[];
    public static short animSequences[][];
    public static short fallFrames[];
    public static short frameIndexes[];
    public static int frameCount2;
    public static short tileFrames[][];
    public static short bgPalette[];
    public static short bossFrames[];
    /**
     * objectCounts[n] is the number of live entries in objectLists[n]. List 7 holds the sprites
     * updateTracking steers, and list 6 holds the mobs they aim at in the playing phase.
     */
    private Sprite objectLists[][];
    private byte objectCounts[];
    private Sprite player;
    private byte lastBuffer[];
    private final byte bgBytes[];
    /**
     * sprites and bullets are parallel arrays: bullets[k] is paired with sprites[k] and may be
     * null, and spriteCount bounds both.
     */
    private Sprite sprites[];
    private Sprite bullets[];
    private int spriteCount;
    private byte bulletBytes[];
    private byte dirY[];
    private int offsetOdd2;
    private int friction;
    private int offsetOdd1;
    private int offsetOdd3;
    private int mapRows;
    private int scrollSpeed;
    public static short angleTable[];
    /**
     * sag and dir run parallel to objectLists[7] by index. dir holds a direction from 0 to 11.
     */
    private Sprite sag[];
    private byte dir[];

    private void updateTracking() {
        // Counts down from the last entry. Each pass removes entry i at most once, because the
        // removal branches below exclude each other.
        for (int i = objectCounts[7] - 1; i >= 0; i--) {
            Sprite sprite = objectLists[7][i];      //lấy con đang nhắm
            // Direction 3 also gets a fixed speed of 10 through setVelocityFromAngle.
            if (dir[i] == 3) {
                sprite.setBlend(0);
                sprite.setVelocityFromAngle(dir[i], 10);    //hướng , tốc độ
            }
            // mapRows << 4 is mapRows times 16; with 10 rows the limit is 160.
            if (sprite.isOffScreen(mapRows << 4)) {
                removeObject(7, i);                 //ra khỏi màn thì xoá đi
            } else {
                if (objectCounts[1] > 0) {
                    for (int j = 0; j < objectCounts[1]; j++) {
                        Sprite hit = objectLists[1][j];     //lấy con bắn trúng

                        if (!sprite.overlaps(hit) || hit.frameCount <= 0) {    //chưa trúng  
                            continue;
                        }
                        // For kinds 9 and 10 the damage goes to the bullet paired with the hit
                        // sprite. The hit sprite itself takes it only when its bullets slot is
                        // null.
                        if (hit.kind == 9 || hit.kind == 10) {
                            for (int k = 0; k < spriteCount; k++) {
                                if (sprites[k] != hit) {                    //đây chưa phải trúng
                                    continue;
                                }
                                if (bullets[k] != null) {                   //đạn khác null
                                       
                                    bullets[k].frameCount -= sprite.frameCount;    //đạn hiện tại
                                } else {
                                    hit.frameCount -= sprite.frameCount;
                                }
                            }
                        } else {
                            hit.frameCount -= sprite.frameCount;
                        }
                        // Zeroed inside the loop, so any further list 1 entry this sprite overlaps
                        // in the same pass has nothing subtracted from it.
                        sprite.frameCount = 0;                          // trúng thì bằng 0 rồi xoá khỏi màn
                    }
                }
                // A sprite worn down by hits leaves spawnFrom(2), and one zeroed by striking its
                // own target below leaves spawnFrom(0). One that strikes a list 6 mob spawns an
                // enemy with that mob's velocity instead.
                if (sprite.frameCount <= 0) {
                    spawnFrom(2, sprite);
                    removeObject(7, i);
                } else {
                    sprite.move();
                    // Retargeting and steering run only when the low two bits of frameCount are
                    // zero, that is on frames 0, 4, 8 and so on.
                    if ((frameCount & 3) == 0) {
                        Sprite target;
                        if (objectCounts[1] > 0) {
                            // A result equal to player means nothing was found, and the previous
                            // target is kept.
                            if ((target = findNearestActor(sprite)) != player) {       //tìm mục tiểu 
                                sag[i] = target;                                        //cho vào mảng sag ứng với i tìm đc
                            }
                        }
                    }
                    if ((frameCount & 3) == 0) {
                        Sprite previousTarget = sag[i];          //lấy con cũ
                        if (sag[i] != player) {
                            byte dirToTarget;
                            if (dir[i] != (dirToTarget = sprite.directionTo(sag[i]))) {
                                // Turns one step per update on a 12-step circle. If the gap is 6
                                // or less it steps straight toward the target. Otherwise it goes
                                // the short way round through the wrap: dir 1 and target 10 differ
                                // by 9, so dir goes 1, 0, 11, 10 instead of climbing nine steps.
                                if (Math.abs(dirToTarget - dir[i]) <= 6) {
                                    if (dirToTarget < dir[i]) {
                                        dir[i]--;
                                    } else {
                                        dir[i]++;
                                    }
                                } else if (dirToTarget < dir[i]) {
                                    dir[i]++;
                                    if (dir[i] > 11) {
                                        dir[i] -= 12;
                                    }
                                } else {
                                    dir[i]--;
                                    if (dir[i] < 0) {
                                        dir[i] += 12;
                                    }
                                }
                                // bgBytes holds four bytes per direction: frame index, blend, x
                                // velocity and y velocity. Directions 0 to 11 need 48 bytes;
                                // direction 5 reads entries 20 to 23.
                                int base = dir[i] << 2;      
                                sprite.setFrameIndex(bgBytes[base]); 
                                sprite.setBlend(bgBytes[base + 1]);
                                sprite.velocityX = bgBytes[base + 2];
                                sprite.velocityY = bgBytes[base + 3];
                            }
                        } else {
                            int base = dir[i] << 2;
                            sprite.setFrameIndex(bgBytes[base]);
                            sprite.setBlend(bgBytes[base + 1]);
                            sprite.velocityX = bgBytes[base + 2];
                            sprite.velocityY = bgBytes[base + 3];
                        }
                        if (previousTarget != player && sprite.overlaps(previousTarget) && previousTarget.frameCount > 0) {
                            int previousTargetIndex;
                            // indexOfActor gives -1 when the target is not among the paired
                            // sprites. Found targets take damage through reduceLane; others lose
                            // frameCount directly.
                            if ((previousTargetIndex = indexOfActor(previousTarget)) >= 0) {               //ko bằng -1
                                reduceLane(previousTargetIndex, sprite.frameCount);
                            } else {
                                previousTarget.frameCount -= sprite.frameCount;
                            }
                            sprite.frameCount = 0;
                        }
                    }
                    if (sprite.frameCount <= 0) {
                        spawnFrom(0, sprite);
                        removeObject(7, i);
                    } else if (phase == STATE_PLAYING) {
                        // Only squared distances under 65535 can win. A mob 255 pixels away
                        // (65025) can be picked, but one 256 away (65536) cannot. With no mob in
                        // range the player becomes the target.
                        int closestDistance = 65535;
                        Sprite closestTarget = null;
                        int closestTargetIndex = 0;
                        for (int idx = objectCounts[6] - 1; idx >= 0; --idx) {
                            Sprite mob = objectLists[6][idx];
                            if (mob.isOffScreen(mapRows << 4) || mob.frameCount <= 0) {
                                continue;
                            }
                            int distance = sprite.squaredDistanceTo(mob);
                            if (distance < closestDistance) {
                                closestDistance = distance;
                                closestTarget = mob;
                                closestTargetIndex = idx;
                            }
                        }
                        if (closestTarget == null) {
                            closestTarget = player;
                        }
                        // In the playing phase this overwrites sag[i] on every update, replacing
                        // the pick made from list 1 every fourth frame.
                        sag[i] = closestTarget;
                        if (closestTarget != player && sprite.overlaps(closestTarget) && closestTarget.frameCount >= 0) {
                            reduceLane(closestTargetIndex, sprite.frameCount);
                            spawnEnemy(2, sprite.getCenterX(), sprite.getCenterY(), closestTarget.velocityX, closestTarget.velocityY);
                            removeObject(7, i);
                        }
                    }
                }
            }
        }
    }

    private void updatePassive(Sprite sprite) {
        Sprite smoke;
        // Smoke spawns when the low five bits of slot 2 equal 4, e.g. at 4, 36 and 68. When
        // spawnSmoke returns null nothing is aimed.
        if ((sprite.getSlot(2) & 31) == 4 && (smoke = spawnSmoke(3, sprite.getCenterX(), sprite.getCenterY(), 0, 0)) != null) {
            smoke.turnTowards(player, 4);
        }
        if (hitsWall(sprite)) {
            // Keeps the current speed, taken from x when it is nonzero and from y otherwise, so a
            // sprite that hits a wall turns without changing speed.
            int mag;
            if (sprite.velocityX != 0) {
                mag = Math.abs(sprite.velocityX);
            } else {
                mag = Math.abs(sprite.velocityY);
            }
            sprite.velocityX = 0;
            sprite.velocityY = 0;
            int rand;
            // The random byte is split into quarters: below 64 left, below 128 right, below 192
            // up, otherwise down. Each branch sets the blend that matches its direction.
            if ((rand = nextRandomByte()) < 64) { //    < 64 đi trái
                sprite.velocityX = (byte) -mag;
                sprite.setBlend(0);
            } else if (rand < 128) {     
                sprite.velocityX = (byte) mag;
                sprite.setBlend(1);
            } else if (rand < 192) {
                sprite.velocityY = (byte) -mag;
                sprite.setBlend(5);
            } else {
                sprite.velocityY = (byte) mag;
                sprite.setBlend(4);
            }
        }
        // Scroll is applied before move, on every call.
        sprite.posX -= scrollSpeed;
        sprite.move();
    }

    /**
     * Slot 0 holds the state. States 0 and 1 walk and aim the paired bullet at the player; state 2
     * holds the bullet above the sprite until posX drops below 91.
     */
    private void updateWandering(Sprite sprite) {
        int slot2 = sprite.getSlot(0);  // trạng thái
        int slot3 = sprite.getSlot(2);
        if (slot2 == 0 || slot2 == 1) {
            // The walking frame alternates with bit 0 of slot 2.
            if ((slot3 & 1) == 0) {
                sprite.setFrameIndex(0);
            } else {
                sprite.setFrameIndex(1);
            }
            // Steps only onto ground. The leading-edge point at centre height must be free, and
            // the point one sprite height lower must be blocked. levelFlags[0] is the step size.
            if (sprite.posX > player.posX + 2
                    && !isBlocked(sprite.posX, sprite.getCenterY())
                    && isBlocked(sprite.posX, sprite.getCenterY() + sprite.height)) {
                sprite.posX -= levelFlags[0];
            } else if (sprite.getCenterX() < player.getCenterX()
                    && !isBlocked(sprite.posX + sprite.width, sprite.getCenterY())
                    && isBlocked(sprite.posX + sprite.width, sprite.getCenterY() + sprite.height)) {
                sprite.posX += levelFlags[0];               //đi sang phải
            }
        }
        // Every state scrolls here. This method never calls move, so walking happens only through
        // the posX steps above.
        sprite.posX -= scrollSpeed;
        switch (slot2) {
            case 0:
                for (int i = 0; i < spriteCount; i++) {
                    if (sprites[i] != sprite || bullets[i] == null) {
                        continue;
                    }
                    Sprite bullet = bullets[i];
                    byte directionToPlayer;
                    // directionTo returns one of 12 directions. The sectors are 0, 1 to 2, 3 to 6,
                    // 7 to 9 and 10 to 11; each picks the bullet frame, the facing and a
                    // horizontal offset.
                    switch (directionToPlayer = bullets[i].directionTo(player)) {
                        case 0: 
                            bullet.setFrameIndex(2);
                            sprite.setBlend(0);
                            // Across the sectors bulletBytes is read in the order 2, 0, 1, 4, 3,
                            // while state 1 reads dirY in order 0 to 4. The two tables lay out
                            // their offsets differently, and both need at least five entries.
                            bullet.setCenter(sprite.getCenterX() + bulletBytes[2], sprite.getCenterY() + offsetOdd2);
                            break;
                        case 1: 
                        case 2: 
                            bullet.setFrameIndex(1);
                            bullet.setBlend(1);
                            sprite.setBlend(1);
                            bullet.setCenter(sprite.getCenterX() + bulletBytes[0], sprite.getCenterY() + offsetOdd2);
                            break;
                        case 3: 
                        case 4: 
                        case 5: 
                        case 6:
                            bullet.setFrameIndex(0);        //bắn ngang
                            bullet.setBlend(1);
                            sprite.setBlend(1);
                            bullet.setCenter(sprite.getCenterX() + bulletBytes[1], sprite.getCenterY() + offsetOdd2);
                            break;
                        case 7: 
                        case 8: 
                        case 9: 
                            bullet.setFrameIndex(0);
                            sprite.setBlend(0);
                            bullet.setCenter(sprite.getCenterX() + bulletBytes[4], sprite.getCenterY() + offsetOdd2);
                            break;
                        case 10:
                        case 11: 
                            bullet.setFrameIndex(1);
                            sprite.setBlend(0);
                            bullet.setCenter(sprite.getCenterX() + bulletBytes[3], sprite.getCenterY() + offsetOdd2);
                            break;
                    }
                    // Smoke spawns from the bullet's centre toward the same sector, only when the
                    // low five bits of slot 2 are zero, e.g. at 0, 32 and 64.
                    if ((slot3 & 31) == 0) {
                        switch (directionToPlayer) {
                            case 0: 
                                Sprite sm1;
                                if ((sm1 = spawnSmoke(5, bullet.getCenterX() + 3, bullet.getCenterY(), 0, -5)) != null) {
                                    sm1.setBlend(5);
                                }
                                break;
                            case 1: 
                            case 2: 
                                Sprite sm2;
                                if ((sm2 = spawnSmoke(6, bullet.getCenterX(), bullet.getCenterY(), 3, -3)) != null) {
                                    sm2.setBlend(1);
                                }
                                break;
                            case 3: 
                            case 4: 
                            case 5: 
                            case 6:
                                Sprite sm3;
                                if ((sm3 = spawnSmoke(5, bullet.getCenterX(), bullet.getCenterY(), 5, 0)) != null) {
                                    sm3.setBlend(1);
                                }
                                break;
                            case 7: 
                            case 8: 
                            case 9: 
                                Sprite sm4;
                                if ((sm4 = spawnSmoke(5, bullet.getCenterX(), bullet.getCenterY(), -5, 0)) != null) {
                                    sm4.setBlend(0);
                                }
                                break;
                            case 10: 
                            case 11: 
                                Sprite sm5;
                                if ((sm5 = spawnSmoke(6, bullet.getCenterX(), bullet.getCenterY(), -3, -3)) != null) {
                                    sm5.setBlend(0);
                                }
                                break;
                        }
                    }
                }
                break;
            case 1:
                for (int i = 0; i < spriteCount; i++) {
                    if (sprites[i] != sprite || bullets[i] == null) {
                        continue;
                    }
                    Sprite bullet = bullets[i];
                    byte directionToPlayer;
                    switch (directionToPlayer = bullets[i].directionTo(player)) {
                        case 0: 
                            bullet.setFrameIndex(2);
                            bullet.setBlend(0);
                            sprite.setBlend(0);
                            bullet.setCenter(sprite.getCenterX() + dirY[0], sprite.getCenterY() + offsetOdd1);
                            break;
                        case 1: 
                        case 2: 
                            bullet.setFrameIndex(1);
                            bullet.setBlend(1);
                            sprite.setBlend(1);
                            bullet.setCenter(sprite.getCenterX() + dirY[1], sprite.getCenterY() + offsetOdd1);
                            break;
                        case 3: 
                        case 4: 
                        case 5: 
                        case 6:
                            bullet.setFrameIndex(0);
                            bullet.setBlend(1);
                            sprite.setBlend(1);
                            bullet.setCenter(sprite.getCenterX() + dirY[2], sprite.getCenterY() + offsetOdd1);
                            break;
                        case 7: 
                        case 8: 
                        case 9: 
                            bullet.setFrameIndex(0);
                            bullet.setBlend(0);
                            sprite.setBlend(0);
                            bullet.setCenter(sprite.getCenterX() + dirY[3], sprite.getCenterY() + offsetOdd1);
                            break;
                        case 10: 
                        case 11: 
                            bullet.setFrameIndex(1);
                            bullet.setBlend(0);
                            sprite.setBlend(0);
                            bullet.setCenter(sprite.getCenterX() + dirY[4], sprite.getCenterY() + offsetOdd1);
                            break;
                    }
                    if ((slot3 & 31) == 0) {
                                                        
                        switch (directionToPlayer) {
                            case 0: 
                                Sprite sm1;
                                if ((sm1 = spawnSmoke(5, bullet.getCenterX() + 3, bullet.getCenterY(), 0, -5)) != null) {
                                    sm1.setBlend(5);
                                }
                                break;
                            case 1: 
                            case 2: 
                                Sprite sm2;
                                if ((sm2 = spawnSmoke(6, bullet.getCenterX(), bullet.getCenterY(), 3, -3)) != null) {
                                    sm2.setBlend(1);
                                }
                                break;
                            case 3: 
                            case 4: 
                            case 5: 
                            case 6:
                                Sprite sm3;
                                if ((sm3 = spawnSmoke(5, bullet.getCenterX(), bullet.getCenterY(), 5, 0)) != null) {
                                    sm3.setBlend(1);
                                }
                                break;
                            case 7: 
                            case 8: 
                            case 9: 
                                Sprite sm4;
                                if ((sm4 = spawnSmoke(5, bullet.getCenterX(), bullet.getCenterY(), -5, 0)) != null) {
                                    sm4.setBlend(0);
                                }
                                break;
                            case 10: 
                            case 11: 
                                Sprite sm5;
                                if ((sm5 = spawnSmoke(6, bullet.getCenterX(), bullet.getCenterY(), -3, -3)) != null) {
                                    sm5.setBlend(0);
                                }
                                break;
                        }
                    }
                }
                break;
            case 2:
                sprite.setFrameIndex(2);
                for (int i = 0; i < spriteCount; i++) {
                    if (sprites[i] != sprite) {
                        continue;
                    }
                    if (bullets[i] != null) {
                        bullets[i].setCenter(sprite.getCenterX(), sprite.getCenterY() - 5);
                        if (sprite.getSlot(4) == 0) {
                            bullets[i].setFrameIndex(2);
                        } else {
                            bullets[i].setFrameIndex(3);
                        }
                    }
                }
                // Once posX drops below 91, slot 0 is exchanged using slot 4's value. Slot 4 also
                // picks bullet frame 2 or 3 above.
                if (sprite.posX < 91) {
                    sprite.exchangeSlot(0, sprite.getSlot(4));
                }
                break;
        }
    }

    private void updateHunting(Sprite sprite) {
        int slot2 = sprite.getSlot(0);  // trang thái
        int slot3 = sprite.getSlot(2);
        if (slot2 == 0 || slot2 == 1) {
            // Moves with the velocities from the previous call; the ones set below take effect on
            // the next frame.
            sprite.posX -= scrollSpeed;
            sprite.move();

            // Stays within 32 pixels of the player horizontally and is pushed right when posX is
            // under 2. Inside the band it stops when the random byte is under 60.
            if (sprite.getCenterX() > player.getCenterX() + 32) {
                sprite.velocityX = -3;
            } else if (sprite.getCenterX() < player.getCenterX() - 32 || sprite.posX < 2) {
                sprite.velocityX = 3;
            } else if (nextRandomByte() < 60) {              
                sprite.velocityX = 0;
            }

            // Descends, on a random byte under 50, while its top is above the player's bottom
            // edge, until its own bottom reaches mapRows << 4. It rises when lower than
            // player.posY plus twice the player's height. Between those bands velocityY is left as
            // it was.
            if (sprite.posY < player.posY + player.height) {
                if (sprite.posY + sprite.height < mapRows << 4) {
                    if (nextRandomByte() < 50) {
                        sprite.velocityY = 2;
                    }
                } else {
                    sprite.velocityY = 0;
                }
            } else if (sprite.posY > player.posY + (player.height << 1)) {
                if (nextRandomByte() < 50) {
                    sprite.velocityY = -2;
                } else {
                    sprite.velocityY = 0;
                }
            }
            if (hitsWall(sprite)) {
                updateDirection(sprite);
            }
        }
        switch (slot2) {
            case 0:
                for (int i = 0; i < spriteCount; i++) {
                    if (sprites[i] != sprite || bullets[i] == null) {
                        continue;
                    }
                    Sprite bullet = bullets[i];
                    byte directionToPlayer;
                    // Same sectors as updateWandering, except that direction 6 belongs to the
                    // left-facing group 6 to 9 here.
                    switch (directionToPlayer = bullets[i].directionTo(player)) {
                        case 0: 
                            bullet.setFrameIndex(2);
                            sprite.setBlend(0);
                            bullet.setCenter(sprite.getCenterX() + bulletBytes[2], sprite.getCenterY() + friction);
                            break;
                        case 1: 
                        case 2: 
                            bullet.setFrameIndex(1);
                            bullet.setBlend(1);
                            sprite.setBlend(1);
                            bullet.setCenter(sprite.getCenterX() + bulletBytes[0], sprite.getCenterY() + friction);
                            break;
                        case 3: 
                        case 4: 
                        case 5: 
                            bullet.setFrameIndex(0);
                            bullet.setBlend(1);
                            sprite.setBlend(1);
                            bullet.setCenter(sprite.getCenterX() + bulletBytes[1], sprite.getCenterY() + friction);
                            break;
                        case 6: 
                        case 7: 
                        case 8: 
                        case 9: 
                            bullet.setFrameIndex(0);
                            sprite.setBlend(0);
                            bullet.setCenter(sprite.getCenterX() + bulletBytes[4], sprite.getCenterY() + friction);
                            break;
                        case 10: 
                        case 11: 
                            bullet.setFrameIndex(1);
                            sprite.setBlend(0);
                            bullet.setCenter(sprite.getCenterX() + bulletBytes[3], sprite.getCenterY() + friction);
                            break;
                    }
                    if ((slot3 & 31) == 0) {
                        switch (directionToPlayer) {
                            case 0: 
                                Sprite sm1;
                                if ((sm1 = spawnSmoke(5, bullet.getCenterX() + 3, bullet.getCenterY(), 0, -5)) != null) {
                                    sm1.setBlend(5);
                                }
                                break;
                            case 1: 
                            case 2: 
                                Sprite sm2;
                                if ((sm2 = spawnSmoke(6, bullet.getCenterX(), bullet.getCenterY(), 3, -3)) != null) {
                                    sm2.setBlend(1);
                                }
                                break;
                            case 3: 
                            case 4: 
                            case 5: 
                                Sprite sm3;
                                if ((sm3 = spawnSmoke(5, bullet.getCenterX(), bullet.getCenterY(), 5, 0)) != null) {
                                    sm3.setBlend(1);
                                }
                                break;
                            case 6: 
                            case 7: 
                            case 8: 
                            case 9: 
                                Sprite sm4;
                                if ((sm4 = spawnSmoke(5, bullet.getCenterX(), bullet.getCenterY(), -5, 0)) != null) {
                                    sm4.setBlend(0);
                                }
                                break;
                            case 10: 
                            case 11: 
                                Sprite sm5;
                                if ((sm5 = spawnSmoke(6, bullet.getCenterX(), bullet.getCenterY(), -3, -3)) != null) {
                                    sm5.setBlend(0);
                                }
                                break;
                        }
                    }
                }
                break;
            case 1:
                for (int i = 0; i < spriteCount; i++) {
                    if (sprites[i] != sprite || bullets[i] == null) {
                        continue;
                    }
                    Sprite bullet = bullets[i];
                    byte directionToPlayer;
                    switch (directionToPlayer = bullets[i].directionTo(player)) {
                        case 0: 
                            bullet.setFrameIndex(2);
                            bullet.setBlend(0);
                            sprite.setBlend(0);
                            bullet.setCenter(sprite.getCenterX() + dirY[0], sprite.getCenterY() + offsetOdd3);
                            break;
                        case 1: 
                        case 2: 
                            bullet.setFrameIndex(1);
                            bullet.setBlend(1);
                            sprite.setBlend(1);
                            bullet.setCenter(sprite.getCenterX() + dirY[1], sprite.getCenterY() + offsetOdd3);
                            break;
                        case 3: 
                        case 4: 
                        case 5: 
                            bullet.setFrameIndex(0);
                            bullet.setBlend(1);
                            sprite.setBlend(1);
                            bullet.setCenter(sprite.getCenterX() + dirY[2], sprite.getCenterY() + offsetOdd3);
                            break;
                        case 6: 
                        case 7: 
                        case 8: 
                        case 9: 
                            bullet.setFrameIndex(0);
                            bullet.setBlend(0);
                            sprite.setBlend(0);
                            bullet.setCenter(sprite.getCenterX() + dirY[3], sprite.getCenterY() + offsetOdd3);
                            break;
                        case 10: 
                        case 11: 
                            bullet.setFrameIndex(1);
                            bullet.setBlend(0);
                            sprite.setBlend(0);
                            bullet.setCenter(sprite.getCenterX() + dirY[4], sprite.getCenterY() + offsetOdd3);
                            break;
                    }
                    if ((slot3 & 31) == 0) {
                        
                        switch (directionToPlayer) {
                            case 0: 
                                Sprite sm1;
                                if ((sm1 = spawnSmoke(5, bullet.getCenterX() + 3, bullet.getCenterY(), 0, -5)) != null) {
                                    sm1.setBlend(5);
                                }
                                break;
                            case 1: 
                            case 2: 
                                Sprite sm2;
                                if ((sm2 = spawnSmoke(6, bullet.getCenterX(), bullet.getCenterY(), 3, -3)) != null) {
                                    sm2.setBlend(1);
                                }
                                break;
                            case 3: 
                            case 4: 
                            case 5: 
                                Sprite sm3;
                                if ((sm3 = spawnSmoke(5, bullet.getCenterX(), bullet.getCenterY(), 5, 0)) != null) {
                                    sm3.setBlend(1);
                                }
                                break;
                            case 6: 
                            case 7: 
                            case 8: 
                            case 9: 
                                Sprite sm4;
                                if ((sm4 = spawnSmoke(5, bullet.getCenterX(), bullet.getCenterY(), -5, 0)) != null) {
                                    sm4.setBlend(0);
                                }
                                break;
                            case 10: 
                            case 11: 
                                Sprite sm5;
                                if ((sm5 = spawnSmoke(6, bullet.getCenterX(), bullet.getCenterY(), -3, -3)) != null) {
                                    sm5.setBlend(0);
                                }
                                break;
                        }
                    }
                }
                break;
            case 2:
                sprite.setFrameIndex(1);
                // State 2 skips the scrolling in the walking block above, so this is its only
                // scroll.
                sprite.posX -= scrollSpeed;
                for (int i = 0; i < spriteCount; i++) {
                    if (sprites[i] != sprite) {
                        continue;
                    }
                    if (bullets[i] != null) {
                        bullets[i].setCenter(sprite.getCenterX(), sprite.getCenterY() - 5);
                        if (sprite.getSlot(4) == 0) {
                            bullets[i].setFrameIndex(2);
                        } else {
                            bullets[i].setFrameIndex(3);
                        }
                    }
                }
                // Same hand-off as in updateWandering, and the sprite also goes back to frame 0.
                if (sprite.posX < 91) {
                    sprite.exchangeSlot(0, sprite.getSlot(4));
                    sprite.setFrameIndex(0);
                }
                break;
        }
    }

    private void updateFleeing(Sprite sprite) {
        int slot2 = sprite.getSlot(2);
        // hitsWall is checked both before and after the chase rules set new velocities. The second
        // check covers velocities chosen below.
        if (hitsWall(sprite)) {
            updateDirection(sprite);
        }

        if (sprite.getCenterX() > player.getCenterX() + 32) {
            sprite.velocityX = -3;
        } else if (sprite.getCenterX() < player.getCenterX() - 32 || sprite.posX < 2) {
            sprite.velocityX = 3;
        } else if (nextRandomByte() < 60) {
            sprite.velocityX = 0;
        }

        // Closes the vertical gap only when the centres are more than 28 pixels apart. At 40 apart
        // it moves at speed 2 toward the player; at 20 apart it stops.
        if (Math.abs(sprite.getCenterY() - player.getCenterY()) > 28) {
            if (sprite.posY > player.posY) {
                sprite.velocityY = -2;
            } else {
                sprite.velocityY = 2;
            }
        } else {
            sprite.velocityY = 0;
        }
        if (hitsWall(sprite)) {
            updateDirection(sprite);
        }

        // When velocityX is zero the facing from the last frame is kept.
        if (sprite.velocityX < 0) {                     // địch đang nhìn qua bên trái
            sprite.setBlend(0);
        } else if (sprite.velocityX > 0) {
            sprite.setBlend(1);
        }

        Sprite bullet = null;
        // Fires when the low six bits of slot 2 are zero, e.g. at 0, 64 and 128. lastBuffer is
        // indexed by kind minus 6, so kind must be at least 6; kind 6 reads entry 0.
        if ((slot2 & 63) == 0 && (bullet = spawnPlayerShot(8, lastBuffer[sprite.kind - 6], sprite.getCenterX(), sprite.getCenterY(), 0, 0)) != null) {
            bullet.setBlend(0);
            bullet.turnTowards(player, 4);
            bullet.exchangeSlot(2, 0);
        }
        sprite.posX -= scrollSpeed;
        sprite.move();
    }
}
