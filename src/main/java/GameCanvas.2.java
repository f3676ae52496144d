import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 主游戏画面类，包含游戏循环、渲染和菜单系统
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private int selection = 0;
    private final byte[] selectFrames = {15, 14, 13};
    private final byte[] selectParams = {3, 4, 5};
    private boolean stateFlag = false;
    private int extraCounter = 0;
    private int pauseTimer = 0;
    private int pauseCount = 0;
    private final byte[] stepTable = {1};
    private boolean[] dirEdge = new boolean[4];
    private int inputState;
    private int phase;
    private int nextPhase;
    private Graphics graphics;
    private final int fontHeight = font.getHeight();
    private final int charWidth = font.charWidth('\u53e3');
    private int heldKey;
    private int keyCode;
    private boolean keyReleased;
    private int animFrame;
    private int levelIndex;
    private byte[] stageFlags = new byte[16];
    private boolean running;
    private Random random;
    private int ticks;
    // 颜色表（0xf000 | RGB444）
    private static short[] palette;
    public static short[] image_indexs;
    public static short[] animAddrs;
    private short[][] bitmapRows;
    public static short[][] spriteData;
    public static short[] m_physic2;
    private int backgroundColor;
    private int difficulty;
    public static short[] animFrames;
    public static int frameCount2;
    private int frameBase = 0;
    public static short[][] tileData;
    public static short[] bossFrames;
    public static short[] bgPalette;
    public static short[] enemyFrames;
    public static short[] pattern;
    private int introIndex = 1;
    private int introDelay;
    private Image[] m_tiles = new Image[6];
    private boolean running2 = true;
    // 菜单光标框坐标，每项 4 个值
    private final short[] borderRectsA = {33, 42, 80, 56, 33, 57, 80, 71, 33, 72, 80, 86, 33, 87, 80, 101, 33, 102, 80, 116};
    private boolean introStarted;
    private int highScore;
    private Sprite[][] spriteGrid;
    private byte[] spriteCounts;
    private Sprite player;
    private boolean flashing;
    private final byte[][] animTable2;
    private boolean bossMode;
    private int lives;
    private int flashTimer;
    private int deathTimer;
    private int soundPos;
    private int attackPhase;
    private int bossPhase;
    private char[] textChars;
    private int textPos;
    public int status;
    private int lineCount;
    private Image[] m_art_imgs;
    private final byte[] flagBytes;
    private byte[] mapBytes;
    private short[] mapValues;
    private boolean[] mapFlags;
    private boolean[] mapMarks;
    private int scrollY;
    private int bombCount;
    private int cursorIndex;
    private int hitCount;
    public static short[] transforms;
    private Sprite[] attachedTo;
    private byte[] attachTypes;
    private boolean[] solid;
    private int score;
    private int bonusCount3;
    private int bonusCooldown;
    private byte colorByte;
    private DirectGraphics directGraphics;

    // 游戏阶段常量
    private static final int PHASE_LOGO      = 0; // 开场标志
    private static final int PHASE_TITLE     = 1; // 标题画面
    private static final int PHASE_MENU      = 2; // 主菜单
    private static final int PHASE_PLAYING   = 3; // 游戏中
    private static final int PHASE_EXTRA     = 6;
    private static final int PHASE_PAUSE     = 7; // 暂停菜单
    private static final int PHASE_MISSION_SELECT  = 15;
    private static final int PHASE_BONUS           = 12;
    private static final int PHASE_DEAD      = 16;

    private void initGame() {
        // 清空方向键按下状态
        for (int i = 0; i < 4; i++) dirEdge[i] = false;

        running = true;
        // 初始化随机数生成器
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        setProgress(0);
        loadHighScore();
        // 初始化游戏对象池
        spriteGrid = new Sprite[9][];
        spriteGrid[0] = new Sprite[1];
        spriteGrid[3] = new Sprite[20];
        spriteGrid[1] = new Sprite[12];
        spriteGrid[2] = new Sprite[20];
        spriteGrid[4] = new Sprite[16];
        spriteGrid[5] = new Sprite[5];
        spriteGrid[6] = new Sprite[9];
        spriteGrid[7] = new Sprite[9];
        spriteGrid[8] = new Sprite[3];
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < spriteGrid[i].length; j++) {
                // Only group 1 sprites get a 5-int array. Group 0's single slot is replaced below
                // with a 4-int one.
                if (i == 1) spriteGrid[i][j] = new Sprite(new int[5]);
                else spriteGrid[i][j] = new Sprite(null);
            }
        }
        spriteGrid[0][0] = new Sprite(new int[4]);
        for (int i = 0; i < 12; i++) solid[i] = false;
        setProgress(10);

        // 图像资源加载
        try {
            InputStream in = getClass().getResourceAsStream("/i");
            // 构建颜色表
            palette = new short[256];
            // Every palette color gets the 0xf000 alpha nibble, so it is opaque. Transparency
            // comes only from nibble 0, which maps to the value 0.
            for(int i=0;i<256;i++) palette[i] = (short) (toRgb444(readInt(in)) | 0xf000);
            loadSprites(in);
            in.close();
            loadImages();
            setProgress(65);
        } catch (Exception ex) {
        }

        // 设置主角
        player = spriteGrid[0][0];
        player.initFromStaticTable(0, 0, 56, 0, 0, 1);

        spriteCounts = new byte[9];
        // The player is the only live object in group 0.
        spriteCounts[0] = 1;
        setProgress(70);

        lives = 3;
        setProgress(100);
        introStarted = false;
        prepareIntro();
        flashTimer = 0;
        attackPhase = 0;
        difficulty = 1;
        score = 0;

        phase = PHASE_LOGO;
    }

    /** 随机获取字节 */
    private final int nextRandomByte() {
        // Result is always in 0..255.
        return this.random.nextInt() & 0xFF;
    }

    private void drawOptionMenu(boolean focus) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(-1);
        graphics.drawRect(3, 21, 122, 70);
        // "Option" is centred in the 122 px box, taking its width as two wide characters.
        drawText("Option", 3 + ((122 - charWidth * 2) >> 1), 29, 4);
        // When unfocused the mode text is drawn in light gray instead of white.
        if (!focus) graphics.setColor(12632256);
        drawText("Mode:" + (difficulty == 0 ? "easy" : difficulty == 2 ? "hard" : "normal"), 64, 52, 4);
        graphics.drawImage(m_art_imgs[2], 115, 128 - m_art_imgs[1].getHeight(), 0);
        drawImageWithTransform(m_art_imgs[3], 5, 52, 1);
    }

    // ── 精灵图集加载 ────────────────────────────────────
    private void loadSprites(InputStream in) throws Exception {
        frameBase = readShort(in);
        // 在原来的基础上+3（额外3个固定资源）
        spriteData = new short[frameBase + 3][];
        image_indexs = new short[frameBase + 3];
        animAddrs = new short[frameBase + 3]; // 高度
        m_physic2 = new short[frameBase + 3]; // 宽度
        short second = readShort(in);
        frameCount2 = second;
        // The first 17 records carry four extra bytes each, stored here; the later group records
        // do not have them.
        animFrames = new short[68]; // 17 块，每块 4 个值

        for(int index = 0; index < 17; index++) {
            int palBase = in.read() << 4;           // 调色板基址
            int imageIndex = in.read() & 255;
            animFrames[index * 4 + 0] = (short) (in.read() & 255);
            animFrames[index * 4 + 1] = (short) (in.read() & 255);
            animFrames[index * 4 + 2] = (short) (in.read() & 255);
            animFrames[index * 4 + 3] = (short) (in.read() & 255);
            int width = in.read() & 255;          // 宽度
            int height = in.read() & 255;          // 高度
            m_physic2[index] = (short) width;
            image_indexs[index] = (short) imageIndex;
            animAddrs[index] = (short) height;
            short[] pixels = new short[width * height];
            // 读取打包像素数据（0 表示透明）
            readPackedPixels(in, pixels, palBase, (short) 0, palette);
            spriteData[index] = pixels;
        }

        // 后续 3 组的块数
        short[] groupSizes = new short[3];
        for(int group = 0; group < 3; group++) {
            groupSizes[group] = readShort(in);
        }

        // Group records continue numbering after the 17 fixed records, in group order.
        int index = 17;
        for(int group = 0; group < 3; group++) {
            for(int j = 0; j < groupSizes[group]; j++) {
                // 调色板基址
                int palBase = in.read() << 4;
                int imageIndex = in.read() & 255;
                // 宽度
                int width = in.read() & 255;
                // 高度
                int height = in.read() & 255;
                m_physic2[index] = (short) width;
                image_indexs[index] = (short) imageIndex;
                animAddrs[index] = (short) height;
                short[] pixels = new short[width * height];
                readPackedPixels(in, pixels, palBase, (short) 0, palette);
                spriteData[index] = pixels;
                ++index;
            }
        }
    }
    // ── Tile图集加载 ────────────────────────────────────
    private void loadTiles(InputStream in) throws Exception {
        short count = readShort(in);
        tileData = new short[count][];
        bgPalette = new short[count];
        enemyFrames = new short[count]; // 高度
        bossFrames = new short[count]; // 宽度
        // 每块 4 个值
        pattern = new short[count * 4];
        // Each tile record is 8 header bytes (palette, value, four pattern bytes, width, height)
        // followed by width*height/2 pixel bytes.
        for (int i = 0; i < count; i++) {
            int palBase = in.read() << 4;
            int value = in.read() & 255;
            pattern[i * 4 + 0] = (short) (in.read() & 255);
            pattern[i * 4 + 1] = (short) (in.read() & 255);
            pattern[i * 4 + 2] = (short) (in.read() & 255);
            pattern[i * 4 + 3] = (short) (in.read() & 255);
            // 读取宽高
            int width = in.read() & 255;
            int height = in.read() & 255;
            bossFrames[i] = (short) width;
            bgPalette[i] = (short) value;
            enemyFrames[i] = (short) height;
            short[] pixels = new short[width * height];
            readPackedPixels(in, pixels, palBase, (short) 0, palette);
            tileData[i] = pixels;
        }
    }

    // ── 半字节像素解包 ────────────────────────────────────────
    // 每字节包含2个像素，低4位→第一个像素，高4位→第二个像素，0=透明。
    private static void readPackedPixels(InputStream in, short[] dest, int palOffset, short transparent, short[] palette) throws IOException {
        // Each source byte fills two entries, so dest is expected to have an even length
        // (width*height even); the stream advances by dest.length/2 bytes.
        for(int idx = 0; idx < dest.length; idx += 2) {
            int packed = in.read() & 0xff; // 每字节两个像素
            int nibble = packed & 0xf;
            if (nibble != 0) {
                // palOffset is the palette byte times 16, so with a 256-entry palette only palette
                // bytes 0..15 keep palOffset + nibble in range. Example: palette byte 3, nibble 5
                // gives palette[53]. Nibble 0 never reads the palette.
                dest[idx] = palette[palOffset + nibble];
            } else {
                dest[idx] = transparent;
            }
            nibble = packed >> 4 & 0xf;
            if (nibble != 0) {
                dest[idx + 1] = palette[palOffset + nibble];
            } else {
                dest[idx + 1] = transparent;
            }
        }
    }

    // ── 半字节像素解包 ────────────────────────────────────────
    // 每字节包含2个像素，低4位→第一个像素，高4位→第二个像素，0=透明。
    private static void expandPackedPixels(byte[] src, short[] dest, int palOffset, short transparent, short[] palette) {
        // Always expands exactly 256 pixels (one 16x16 block) from 128 bytes, whatever the sizes
        // of src and dest.
        for (int i = 0; i < 256; i += 2) {
            // The byte is sign-extended here, but masking still yields the right nibbles. Example:
            // 0xA3 reads as -93; -93 & 0xf = 3, and (-93 >> 4) & 0xf = 10.
            int packed = src[i >> 1];
            int nibble = packed & 0xf;
            if (nibble != 0) {
                dest[i] = palette[palOffset + nibble];
            } else {
                dest[i] = transparent;
            }
            nibble = packed >> 4 & 0xf;
            if (nibble != 0) {
                dest[i + 1] = palette[palOffset + nibble];
            } else {
                dest[i + 1] = transparent;
            }
        }
    }


    // ── 16x16 位图加载 ─────────────────────────────────
    // 每块读 128 字节；mask 为 -1 的块不展开，透明处填背景色。
    private void loadPalettes(InputStream in, byte[] mask) throws Exception {
        int count = in.read() & 0xff;
        bitmapRows = new short[count][];
        byte[] scratch = new byte[256];
        for (int i = 0; i < count; i++) {
            // The 128 bytes are read even for skipped blocks so the stream stays aligned with the
            // next block.
            for (int j = 0; j < 128; j++) {
                scratch[j] = (byte) in.read();
            }
            // A mask entry of -1 leaves bitmapRows[i] null. mask must have at least count entries.
            if (mask[i] != -1) {
                short[] pal = new short[256];
                // Unlike the sprite loaders, the mask byte is used directly as the palette offset,
                // without multiplying by 16. Transparent pixels get the opaque background color
                // instead of 0.
                expandPackedPixels(scratch, pal, mask[i] & 0xff, (short) (toRgb444(this.backgroundColor) | 0xf000), palette);
                bitmapRows[i] = pal;
            }
        }
    }
    // ── 按变换表绘制图像（使用DirectGraphics）────────

    private void drawImageWithTransform(Image img, int x, int y, int angleIdx) {
        directGraphics.drawImage(img, x, y, 0, transforms[angleIdx]);
    }

    // ── 标题动画绘制────────────────────────────────────────
    private void drawTitleScreen(int t) {
        // 标题图片未加载时创建
        if (m_tiles[2] == null) {
            // Load failures are swallowed, and m_tiles[2] must load for this block to stop
            // repeating.
            for (int i = 0; i < 6; i++) {
                try {
                    m_tiles[i] = Image.createImage("/title" + i + ".png");
                } catch (Exception ex) {
                }
            }
        }

        // 黑色背景
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 224);
        graphics.drawImage(m_tiles[0], 0, 128 - m_tiles[0].getHeight(), 0);
        graphics.drawImage(m_tiles[5], 128 - m_tiles[5].getWidth(), 0, 0);
        graphics.drawImage(m_tiles[4], 128 - m_tiles[4].getWidth(), m_tiles[5].getHeight(), 0);
        graphics.drawImage(m_tiles[2], 128 - m_tiles[2].getWidth() - 5, 31, 0);

        graphics.setColor(16777215);
        if (t > 12 && t < 15) {
            // The rule grows 30 px per tick (30, then 60), then stays at 100 from t=15.
            graphics.drawLine(0, 30, (t - 12) * 30, 30);
        } else if (t >= 15) {
            graphics.drawLine(0, 30, 100, 30);
        }

        // 标题文字从右侧滑入，到位后转入主菜单并闪烁显示
        if (t > 8 && running2) {
            // The title slides 64 px per tick: t=9 gives x=64, and t=10 gives x=0, drawn at 1,
            // after which the menu starts.
            int x = 128 - ((t - 8) << 6);
            graphics.drawImage(m_tiles[1], x > 1 ? x : 1, 5, 0);
            if (x < 1) {
                running2 = false;
                phase = 2;
                return;
            }
        } else if (!running2 && (t & 7) < 4) {
            graphics.drawImage(m_tiles[1], 0, 4, 0);
        }
    }


    // ── 裁剪区操作工具方法 ────────────────────────────────────────────────

    private final int[] saveClip() {
        // The current color is saved in slot 4, so restoreClip also restores the color.
        int[] clip = new int[5];
        clip[0] = this.graphics.getClipX();
        clip[1] = this.graphics.getClipY();
        clip[2] = this.graphics.getClipWidth();
        clip[3] = this.graphics.getClipHeight();
        clip[4] = this.graphics.getColor();
        return clip;
    }

    private void restoreClip(int[] clip) {
        this.graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        this.graphics.setColor(clip[4]);
    }

    // ── 主菜单光标绘制──────────────────────────────────────
    // 蓝白闪烁的框角光标，cursorIndex=0~4 对应菜单项位置
    private void drawCursor() {
        drawClippedImage(m_tiles[3], 0, 0, m_tiles[3].getWidth(), m_tiles[3].getHeight() - 15, 35, 43);
        // Every 4 ticks the cursor alternates: blue at offset 0 for two ticks, then white and one
        // pixel wider for two ticks.
        if ((ticks & 3) < 2) {
            graphics.setColor(255);
        } else {
            graphics.setColor(16777215);
        }

        int offset = 0;
        if ((ticks & 3) >= 2) {
            offset = 1;
        }

        // Each item uses 4 values (left, top, right, bottom). Example: cursorIndex 2 gives base 8,
        // the box (33,72)-(80,86). The corners are 8 px wide and 4 px tall.
        int base = cursorIndex << 2;
        graphics.drawLine(borderRectsA[base] - offset, borderRectsA[base + 1] - offset, borderRectsA[base] + 8 - offset, borderRectsA[base + 1] - offset);
        graphics.drawLine(borderRectsA[base] - offset, borderRectsA[base + 1] - offset, borderRectsA[base] - offset, borderRectsA[base + 1] - offset + 4);
        graphics.drawLine(borderRectsA[base + 2] + offset, borderRectsA[base + 3] + offset, borderRectsA[base + 2] - 8 + offset, borderRectsA[base + 3] + offset);
        graphics.drawLine(borderRectsA[base + 2] + offset, borderRectsA[base + 3] + offset, borderRectsA[base + 2] + offset, borderRectsA[base + 3] - 4 + offset);
    }

    // ── 释放关卡资源并回到标题画面────────────────────────────────

    private final void resetLevel() {
        for (int i = 0; i < 6; i++) {
            m_tiles[i] = null;
        }

        bossPhase = 0;
        tileData = null;
        bgPalette = null;
        enemyFrames = null;
        bossFrames = null;
        pattern = null;
        mapFlags = null;
        mapBytes = null;
        mapValues = null;
        mapMarks = null;
        // Nulls the level data so it can be collected before the title is shown again.
        spriteData[this.frameBase] = null;
        bitmapRows = null;
        textChars = null;
        System.gc();
        phase = 1;
        nextPhase = 1;
        // Setting running2 lets the title slide-in play again.
        running2 = true;
        scrollY = 0;
        animFrame = 0;
        cursorIndex = 0;
        pauseCount = 0;
        pauseTimer = 0;
        player.setBlend(0);
    }

    // ── 游戏逻辑更新────────────────────────────────────────

    private void update() {
        switch (phase) {
            // With introDelay 10 it waits ten idle ticks, calls startOpening, then marks -1. The
            // next idle tick advances introIndex. Starting from 1, that first advance reaches 2
            // and goes to the title.
            case PHASE_LOGO: {
                if (isIdle()) {
                    if (!introStarted) {
                        introStarted = true;
                        introDelay = 10;
                        break;
                    }
                    if (introDelay == 0) {
                        startOpening();
                        introDelay = -1;
                        break;
                    }
                    if (introDelay > 0) {
                        --introDelay;
                        break;
                    }
                    ++introIndex;
                    m_tiles[0] = null;
                    if (introIndex >= 2) {
                        phase = PHASE_TITLE;
                        break;
                    }
                    introStarted = false;
                    prepareIntro();
                    break;
                }
                // A failed image load is swallowed and retried on the next tick.
                if (!introStarted && m_tiles[0] == null) {
                    try {
                        m_tiles[0] = Image.createImage("/l" + introIndex + ".png");
                    } catch (Exception ex) {
                    }
                }
                break;
            }

            case PHASE_TITLE: {
                this.colorByte = 0;
                this.animFrame++;
                break;
            }

            case PHASE_MENU: {
                // On FullCanvas -1/-2 are up/down, -3/-4 left/right, and -6/-7 the left/right soft
                // keys. The cursor wraps across the five items 0..4.
                if (keyCode == -1) {
                    --cursorIndex;
                    if (cursorIndex < 0) {
                        cursorIndex = 4;
                    }
                } else if (keyCode == -2) {
                    ++cursorIndex;
                    if (cursorIndex > 4) {
                        cursorIndex = 0;
                    }
                } else if (keyCode == -6) {
                    // Title images are dropped before any menu choice. drawTitleScreen reloads
                    // them because m_tiles[2] is then null.
                    for (int i = 0; i < 6; i++) {
                        this.m_tiles[i] = null;
                    }

                    System.gc();
                    switch (cursorIndex) {
                        // 开始游戏
                        case 0: {
                            clearPools();
                            flashTimer = 0;
                            lives = 3;
                            soundPos = 0;
                            // Keeps only the part of the score below 100.
                            score %= 100;
                            bonusCount3 = 2;
                            phase = PHASE_EXTRA;
                            cursorIndex = 0;
                            animFrame = 0;
                            break;
                        }

                        // 选择难度
                        case 1: {
                            pushPhase(20);
                            cursorIndex = 0;
                            break;
                        }
                        case 2: {
                            pushPhase(9);
                            hitCount = 0;
                            break;
                        }
                        case 3: {
                            pushPhase(8);
                            hitCount = 0;
                            break;
                        }
                        case 4: {
                            // 退出游戏
                            running = false;
                            break;
                        }
                    }
                }

                ++animFrame;
                break;
            }

            case PHASE_PLAYING:
            case PHASE_BONUS: {
                // runScript always runs in PHASE_PLAYING, but in PHASE_BONUS only when the level
                // flag is 1.
                if (flagBytes[levelIndex] == 1 || phase == PHASE_PLAYING) {
                    runScript();
                }
                updateScroll();
                updatePlayer();
                updateSprites();
                if (selection == 2) {
                    updateTracking();
                }
                updateEnemies();
                updateEffects();
                updateBonuses();
                updatePhysicsList();
                if (phase == PHASE_BONUS) {
                    updateFrame();
                    if (bonusCooldown > 0) {
                        --bonusCooldown;
                    }
                }
                break;
            }

            case PHASE_EXTRA: {
                if (keyCode == -4) {
                    ++selection;
                    if (selection > 2) {
                        selection = 0;
                    }
                } else if (keyCode == -3) {
                    --selection;
                    if (selection < 0) {
                        selection = 2;
                    }
                } else if (keyCode == -6) {
                    // kind is selection times 2. selectFrames is indexed by selection, so
                    // selection must stay 0..2.
                    player.kind = (short) (selection << 1);
                    player.initFromStaticTable(selection << 1, 0, 0, 0, 0, selectFrames[selection]);
                    nextPhase = 15;
                    phase = PHASE_MISSION_SELECT;
                } else if (keyCode == -7) {
                    resetLevel();
                }
                break;
            }

            case PHASE_PAUSE: {
                if (keyCode == -1) {
                    --cursorIndex;
                    if (cursorIndex < 0) {
                        cursorIndex = 4;
                    }
                } else if (keyCode == -2) {
                    ++cursorIndex;
                    if (cursorIndex > 4) {
                        cursorIndex = 0;
                    }
                } else if (keyCode == -6) {
                    switch (cursorIndex) {
                        case 0: {
                            popPhase();
                            markDirty(4);
                            break;
                        }
                        case 1: {
                            pushPhase(19);
                            break;
                        }
                        case 2: {
                            pushPhase(9);
                            hitCount = 0;
                            break;
                        }
                        case 3: {
                            pushPhase(8);
                            hitCount = 0;
                            break;
                        }
                        case 4: {
                            popPhase();
                            resetLevel();
                            break;
                        }
                    }
                } else if (keyCode == -7) {
                    m_tiles[0] = null;
                    popPhase();
                    markDirty(4);
                }
                break;
            }

            case 8: {
                if (keyCode == -2) {
                    // hitCount stays within 0..lineCount-1. With lineCount 0 or 1 it stays at 0.
                    // Any other key leaves.
                    if (hitCount < lineCount - 1) {
                        ++hitCount;
                    }
                } else if (keyCode == -1) {
                    if (hitCount > 0) {
                        --hitCount;
                    }
                } else if (keyCode != 0) {
                    markDirty(-1);
                    popPhase();
                }
                break;
            }

            case 9: {
                if (keyCode == -2) {
                    if (hitCount < lineCount - 1) {
                        ++hitCount;
                    }
                } else if (keyCode == -1) {
                    if (hitCount > 0) {
                        --hitCount;
                    }
                } else if (keyCode != 0) {
                    markDirty(-1);
                    popPhase();
                }
                break;
            }

            case 13: {
                // Waits 16 ticks before saving the score and moving on. levelIndex 3 is the last
                // level.
                if (animFrame < 16) {
                    ++animFrame;
                    break;
                }
                saveHighScore();
                if (levelIndex == 3) {
                    // 最后一关结束
                    phase = 14;
                    spriteGrid[1][0].frameCount = 0;
                } else {
                    loadMission(this.levelIndex + 1);
                    // phase is switched to playing here only when the new level's flag is not 1.
                    if (flagBytes[this.levelIndex] != 1) {
                        phase = PHASE_PLAYING;
                    }
                }
                break;
            }

            case 14: {
                if (keyCode == -6) {
                    resetLevel();
                }
                break;
            }

            case PHASE_MISSION_SELECT: {
                System.gc();
                loadMission(colorByte);
                phase = PHASE_PLAYING;
                if (flagBytes[colorByte] == 1) {
                    phase = PHASE_BONUS;
                }
                break;
            }

            case PHASE_DEAD: {
                if (keyCode == -6) {
                    resetLevel();
                }
                break;
            }

            case 17:
            case 18: {
                // Checked before the decrement. Example: deathTimer 12 calls startOpening on the
                // 4th tick and reaches PHASE_DEAD on the 13th.
                if (deathTimer == 9) {
                    startOpening();
                } else if (deathTimer <= 0) {
                    phase = PHASE_DEAD;
                }
                --deathTimer;
                break;
            }

            case 19: {
                cursorIndex = 0;
                if (keyCode == -7) {
                    markDirty(-1);
                    popPhase();
                }
                break;
            }

            case 20: {
                // difficulty wraps over 0..2, which drawOptionMenu shows as easy, normal and hard.
                if (keyCode == -3 || keyCode == -4) {
                    if (keyCode == -4) {
                        difficulty++;
                        if(difficulty > 2){
                            difficulty = 0;
                        }
                    } else {
                        difficulty--;
                        if(difficulty < 0){
                            difficulty = 2;
                        }
                        
                    }
                } else if (keyCode == -7 || keyCode == -6) {
                    popPhase();
                }
                break;
            }
        }

        // keyCode is consumed every tick, so a press acts only once. heldKey survives until a
        // release has been seen.
        keyCode = 0;
        if (keyReleased) {
            heldKey = 0;
            keyReleased = false;
        }

        if (bombCount != 0) {
            bombCount = 0;
        }

    }

    private void drawCongratulations() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(16777215);
        drawText("Congratulations", 64, 64 - fontHeight - 6, 4);
    }

    // ── 最高分读取（记录不存在时创建）────────────────────────────────

    private final void loadHighScore() {
        try {
            RecordStore store;
            try {
                store = RecordStore.openRecordStore("hs_stg", false);
                byte[] record = store.getRecord(1);
                // Record 1 holds the score as 4 little-endian bytes.
                highScore = record[0] & 255 | (record[1] & 255) << 8 | (record[2] & 255) << 16 | (record[3] & 255) << 24;
            } catch (RecordStoreNotFoundException notFound) {
                store = RecordStore.openRecordStore("hs_stg", true);
                byte[] empty = new byte[4];
                store.addRecord(empty, 0, empty.length);
            }

            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // ── 最高分保存 ────────────────────────────────────────
    private final void saveHighScore() {
        if (score > highScore) {
            try {
                RecordStore store = RecordStore.openRecordStore("hs_stg", false);
                // Same little-endian layout as loadHighScore. Example: 300 is stored as 44, 1, 0,
                // 0.
                byte[] data = new byte[4];
                data[0] = (byte) (score & 255);
                data[1] = (byte) (score >>> 8 & 255);
                data[2] = (byte) (score >>> 16 & 255);
                data[3] = (byte) (score >>> 24 & 255);
                store.setRecord(1, data, 0, data.length);
                store.closeRecordStore();
                // Updated only after the write succeeds, so a failed write is retried on the next
                // call.
                highScore = score;
            } catch (Exception ex) {
                Exception e = ex;
                ex.printStackTrace();
            }

        }
    }

    // 移除对象：与该组最后一个有效对象交换位置
    private void removeObject(int groupIdx, int index) {
        if (spriteCounts[groupIdx] <= 0) {
            return;
        }
        spriteCounts[groupIdx]--;
        if (index < spriteCounts[groupIdx]) {
            Sprite temp = spriteGrid[groupIdx][index];
            spriteGrid[groupIdx][index] = spriteGrid[groupIdx][spriteCounts[groupIdx]];
            spriteGrid[groupIdx][spriteCounts[groupIdx]] = temp;
            // Group 7 keeps attachedTo and attachTypes parallel to the pool, so they follow the
            // moved sprite.
            if (groupIdx == 7 && spriteCounts[7] > index) {
                attachedTo[index] = attachedTo[spriteCounts[7]];
                attachTypes[index] = attachTypes[spriteCounts[7]];
            }
        }
    }

    // ── drawObjects（渲染清单对象）────────────────────────────────

    private void drawObjects(int group) {
        // Group 8 is hidden entirely while flashing is set.
        if (flashing && group == 8) {
            return;
        }
        // Drawn from the last live slot down, so lower indices end up on top.
        for (int i = spriteCounts[group] - 1; i >= 0; --i) {
            if (!spriteGrid[group][i].shouldSkipRender(scrollY, 112)) {
                spriteGrid[group][i].paint(directGraphics, scrollY);
            }
        }

    }

    // ── drawPlayer ────────────────────────────────

    private void drawPlayer() {
        player.paint(directGraphics, scrollY);
    }

    // ── drawMappedObjects（按映射表绘制第6组对象）────────────

    private void drawMappedObjects() {
        // bossMode 时使用 animTable2[1] 从下标 9 开始的映射
        if (flagBytes[levelIndex] == 1 && bossMode) {
            for (int i = 0; i < spriteCounts[6]; i++) {
                if (spriteGrid[6][animTable2[1][i + 9]].frameCount != 0) {
                    spriteGrid[6][animTable2[1][i + 9]].paintWithAltTable(directGraphics, scrollY);
                }
            }
            return;
        }
        for (int i = 0; i < spriteCounts[6]; i++) {
            if (spriteGrid[6][animTable2[flagBytes[levelIndex]][i]].frameCount != 0) {
                spriteGrid[6][animTable2[flagBytes[levelIndex]][i]].paintWithAltTable(directGraphics, scrollY);
            }
        }
    }

}
