import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 主游戏画面类，包含游戏循环、渲染和菜单系统
 */
/**
  * Game Render Canvas
  */
/**
 * Full-screen canvas for the whole game, drawn for a 128x128 display; the scrolling map occupies
 * the top 128x112.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private int levelIndex2 = 0;
    /**
     * Energy bar divisor for levelIndex2 0 to 2, so each entry must stay non-zero.
     */
    private final byte[] hitCodes = {15, 14, 13};
    private final byte[] fireRates = {3, 4, 5};
    private boolean dirty2 = false; // needs repaint
    private int tickCount = 0;
    private int formState = 0; // 0 normal, 1 transformed
    private int delayTimer = 0;
    /**
     * levelFlags[0] is the per-frame walking step used by updateWandering.
     */
    private final byte[] levelFlags = {0x01};
    private boolean[] dirPressed = new boolean[4];
    // 0 = idle, 1 = squares shrinking, 2 = squares growing
    private int p;
    // per-row square size of the transition, 0..4
    private byte[] q = new byte[9];
    private int phase;
    private int lastKey2;
    private Graphics graphics;
    /**
     * Monospace face, plain style, small size.
     */
    /**
     * Monospace, plain, small system font.
     */
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int fontHeight = font.getHeight();
    /**
     * This is the width of one full-width glyph.
     */
    private final int charWidth = font.charWidth('\u53e3');
    private int heldKey;
    private int keyCode;
    private boolean keyReleased;
    private int animFrame;
    /** Index into bossKinds for the current level */
    private int levelIndex;
    // stack of previous phases
    private byte[] r = new byte[16];
    private int s;
    private boolean running;
    private Random random;
    /** Frame Counter */
    private int frameCount;
    // 颜色表（0xf000 | RGB444）
    private static short[] palette;
    public static short[] animFrames;
    public static short[] animDelays;
    private short[][] bitmapRows;
    public static short[][] animSequences;
    public static short[] fallFrames;
    private int backgroundColor;
    /** Added to enemy hit points */
    private int difficulty;
    public static short[] frameIndexes;
    public static int frameCount2;
    private int frameBase = 0;
    public static short[][] tileFrames;
    public static short[] bgPalette;
    public static short[] enemyFrames;
    public static short[] bossFrames;
    public static short[] pattern;
    private int introIndex = 1;
    private int introDelay;
    private Image[] imageCache = new Image[6];
    private boolean active;
    private boolean running2 = true;
    // 菜单光标框坐标，每项 4 个值
    private final short[] borderRectsA = {33, 42, 80, 56, 33, 57, 80, 71, 33, 72, 80, 86, 33, 87, 80, 101, 33, 102, 80, 116};
    /**
     * One bracket rectangle per menu entry, as x1, y1, x2, y2 relative to the centred image.
     * cursorIndex must be 0..4.
     */
    private final short[] borderRectsB = {-2, -2, 45, 13, -2, 13, 45, 28, -2, 28, 45, 43, -2, 43, 45, 58, -2, 58, 45, 73};
    private boolean introStarted;
    private int highScore;
    /**
     * Per-layer object pools. spriteCounts[n] is the live count for layer n, and live objects
     * occupy slots 0..count-1. Spawners stop at fixed caps: layer 1 at 11, layers 2 and 3 at 19,
     * layer 4 at 15, layer 5 at 4, layer 7 at 8 and layer 8 at 2.
     */
    /**
     * objectCounts[n] is the number of live entries in objectLists[n]. List 7 holds the sprites
     * updateTracking steers, and list 6 holds the mobs they aim at in the playing phase.
     */
    /** Sprite lists by group (1 enemies, 2 enemy bullets, 3 player bullets, 6 boss parts) */
    private Sprite[][] spriteGrid;
    /** Sprite counts of each group */
    private byte[] spriteCounts;
    private Sprite player;
    private Sprite boss;
    private boolean flashing;
    private final byte[][] animTable2;
    private boolean bossMode;
    private int lives;
    private int flashTimer;
    private int deathTimer;
    private int soundPos;
    // lookup tables
    private final byte[] dirTable;
    private final byte[] bossOffsets;
    private final byte[][] blockOffsets;
    private final byte[][] blockShapes;
    private final byte[] fireMasks;
    private Sprite activeSprite;
    private final byte[] labelsA;
    private int blinkTimer;
    private final byte[] effectBytes;
    private final byte[] downFrames;
    private boolean isHit;
    private boolean homing;
    private boolean isDead;
    private boolean braking;
    private final byte[] chaserFrames;
    private int animFrame2;
    private final byte[] shooterFrames;
    private final byte[] shooterShots;
    /** Base hit points of each enemy type */
    private byte[] baseHp;
    private short[] enemyScores;
    private final byte[] bgBytes;
    /** Boss phase (0 entering, 1 and 2 fighting, 5 exploding, 8 defeated) */
    private int _nState;
    private final byte[][] bossPartKinds;
    private final short[][] bossPartHealth;
    private int fontWidth;
    private int attackPhase;
    private final byte[] partOffsets;
    private int bossPhase;
    private int velocityX;
    private final byte[] BOSS_OFFSETS;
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
    private int frameTick;
    /**
     * sprites and bullets are parallel arrays: bullets[k] is paired with sprites[k] and may be
     * null, and spriteCount bounds both.
     */
    private Sprite[] sprites;
    private Sprite[] bullets;
    private int spriteCount;
    private byte[] bulletBytes;
    private byte[] dirY;
    private int offsetOdd2;
    private int friction;
    private int offsetOdd1;
    private int offsetOdd3;
    private int scrollDistance;
    /**
     * Rows of four bytes, with x and y speed first.
     */
    private final byte[] scrollSpeeds;
    public int lives2;
    private String statusText;
    private int lineCount;
    private final int lineHeight;
    private int[] colorBuffer;
    private final int[] colWidths;
    private int[] colorChanges;
    private Image[] hudImages;
    private int mapStartX;
    private int pageCount;
    private int mapWidth;
    private final boolean[] isSolid;
    private final byte[] flagBytes;
    private boolean isTransition;
    private int tileSize;
    private byte[] keyBytes;
    private short[] keyShorts;
    private boolean[] solid;
    private boolean[] downFlags;
    private int leftCount;
    private int mapRows;
    private int scrollX;
    private int scrollY; // BG scroll offset
    private int scrollSpeed; // BG scroll speed
    private int bombCount;
    private int bonusCount;
    private boolean hitFlag;
    private int cursorIndex;
    private int hitCount;
    // DirectGraphics flip/rotation flags
    public static short[] angleTable;
    /**
     * sag and dir run parallel to objectLists[7] by index. dir holds a direction from 0 to 11.
     */
    private Sprite[] attachedTo;
    private byte[] dir;
    private boolean[] brickAlive;
    private boolean[] brickHit;
    private int score;
    private int bonusCount3;
    private final int[] colorTable;
    private final byte[] colorBytes;
    private int bonusCooldown;
    private byte colorByte;
    private DirectGraphics directGraphics;
    // 游戏阶段常量
    private static final int PHASE_LOGO = 0; // 开场标志
    private static final int PHASE_TITLE = 1; // 标题画面
    private static final int PHASE_MENU = 2; // 主菜单
    private static final int PHASE_PLAYING = 3; // 游戏中
    private static final int PHASE_EXTRA = 6;
    private static final int PHASE_PAUSE = 7; // 暂停菜单
    private static final int PHASE_MISSION_SELECT = 15;
    private static final int PHASE_BONUS = 12;
    private static final int PHASE_DEAD = 16;
    /**
     * phase must equal this value for tracked sprites to seek list 6 mobs.
     */
    private static final int STATE_PLAYING = 12;

    static {
        // Index 0 stays 0, meaning no transform. The others combine DirectGraphics flips (8192,
        // 16384) with rotations; e.g. 8282 = 8192 + 90.
        short[] transforms = new short[8];
        transforms[1] = 8192;
        transforms[2] = 16384;
        transforms[3] = 24576;
        transforms[4] = 8282;
        transforms[5] = 270;
        transforms[6] = 90;
        transforms[7] = 8462;
        angleTable = transforms;
    }

    public GameCanvas() {
        animTable2 = new byte[][]{{0, 1, 2, 3, 4}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 1, 2, 3, 4, 5, 6, 7, 8}, {0, 1, 2, 3, 4, 5, 6, 7}};
        // 16 script directions, dir 0 = left; (vx, vy) scaled by 16
        dirTable = new byte[]{-16, 0, -15, 6, -11, 11, -6, 15, 0, 16, 6, 15, 11, 11, 15, 6,
                16, 0, 15, -6, 11, -11, 6, -15, 0, -16, -6, -15, -11, -11, -15, -6};
        bossOffsets = new byte[]{0, -4, 2, -3, 3, -2, 4, 0, 3, 2, 2, 3, 0, 4, -2, 3, -3, 2, -4, 0, -3, -2, -2, -3};
        blockOffsets = new byte[][]{{0, 0}, {0, -4, 0, 4}, {0, -6, 0, 0, 0, 6}};
        blockShapes = new byte[][]{{8, 0}, {8, -1, 8, 1}, {8, -2, 8, 0, 8, 2}};
        fireMasks = new byte[]{7, 3, 1};
        labelsA = new byte[]{20, 32, 10};
        effectBytes = new byte[]{2, 1, 0};
        downFrames = new byte[]{0, 1, 2};
        chaserFrames = new byte[]{0, 1, 0, 0, 1, 0};
        // 12 directions clockwise from up: (frame, blend)
        shooterFrames = new byte[]{1, 0, 1, 0, 1, 0, 1, 0, 2, 0, 2, 0, 2, 0, 2, 0, 3, 0, 3, 0, 3, 0, 3, 0};
        // 12 directions: (type, blend, vx, vy)
        shooterShots = new byte[]{3, 0, 0, -3, 3, 0, 2, -3, 3, 0, 3, -2, 3, 0, 3, 0, 3, 0, 3, 2, 3, 0, 2, 3,
                3, 0, 0, 3, 3, 0, -2, 3, 3, 0, -3, 2, 3, 0, -3, 0, 3, 0, -3, -2, 3, 0, -2, -3};
        // 12 directions: (frame, blend, vx, vy)
        bgBytes = new byte[]{2, 0, 0, -6, 1, 0, 3, -5, 1, 0, 5, -3, 0, 0, 6, 0, 1, 0, 5, 3, 1, 0, 3, 5,
                2, 0, 0, 6, 1, 0, -3, 5, 1, 0, -5, 3, 0, 0, -6, 0, 1, 0, -5, -3, 1, 0, -3, -5};
        baseHp = new byte[]{2, 2, 3, 3, 3, 3, 3, 2, 1, 2, 3};
        enemyScores = new short[]{100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        bossPartKinds = new byte[][]{{0, 1, 2, 3, 4}, {0, 1, 2, 3, 4, 5, 5, 5, 5}, {0, 1, 1, 2, 3, 3, 3, 2}};
        bossPartHealth = new short[][]{{-1, 5, 5, 5, 5}, {-1, -1, -1, 5, 5, 3, 3, 3, 3}, {10, 5, 5, -1, 3, 3, 3, -1}};
        partOffsets = new byte[]{-16, -8, -16, 24, 8, -16, 8, 32, 32, -8, 32, 24, 8, -16, 8, 32};
        BOSS_OFFSETS = new byte[]{0, -16, 32, -16, -16, 8, 0, 8, 16, 16, 32, 16, 8, 32, 32, 32,
                32, -16, 0, -16, 48, 8, 32, 8, 24, 16, 8, 16, 32, 32, 8, 32};
        armOffsets = new byte[]{-8, -16, -8, 32, 32, 8, -16, -4, -16, 12, 32, -8, -24, -16};
        // 6 patterns of steps of rows {part, frame, dx, dy}
        attackFrames = new byte[][][][]{
                {{{1, 0, -12, -20}}, {{1, 1, -16, -24}}, {{1, 0, -8, -16}}},
                {{{2, 0, -12, 36}}, {{2, 1, -16, 40}}, {{2, 0, -8, 32}}},
                {{{1, 0, -16, -8}}, {{1, 1, -20, 0}}, {{1, 0, -8, -16}}},
                {{{2, 0, -16, 24}}, {{2, 1, -20, 16}}, {{2, 0, -8, 32}}},
                {{{1, 1, -16, 0}}, {{1, 0, -8, -16}}, {{1, 0, -8, -16}}},
                {{{2, 1, -16, 16}}, {{2, 0, -8, 32}}, {{2, 0, -8, 32}}}};
        armShotVelocities = new byte[]{-3, -2, -4, 0, -3, 2};
        scrollSpeeds = new byte[]{0, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0};
        lineHeight = fontHeight;
        colWidths = new int[]{0xFFFFFF, 0xFFFF00};
        colorBuffer = new int[128];
        colorChanges = new int[9];
        isSolid = new boolean[]{true, true, true, false};
        flagBytes = new byte[]{0, 2, 1, 0};
        colorTable = new int[]{0x0000FF, 0x4040FF, 0x8080FF, 0x008000, 0x40C040, 0x80FF80, 0x800000, 0xC04040, 0xFF8080};
        colorBytes = new byte[]{56, 66, 72, 66, 88, 66, 104, 66, 56, 74, 72, 74,
                56, 70, 70, 64, 84, 58, 70, 76, 84, 82, 98, 70,
                56, 60, 72, 56, 88, 60, 56, 80, 72, 84, 88, 80};
        sprites = new Sprite[6];
        bullets = new Sprite[6];
        bulletBytes = new byte[5];
        dirY = new byte[5];
        attachedTo = new Sprite[9];
        dir = new byte[9];
        brickAlive = new boolean[12];
        brickHit = new boolean[6];
        tileSize = 16;
    }

    public void run() {
        initGame();
        while (running) {
            long start = System.currentTimeMillis();
            update();
            frameCount++;
            lastKey2 = phase;
            repaint();
            serviceRepaints();
            long wait = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        GameMIDlet.instance.notifyDestroyed();
    }

    private boolean isIdle() {
        return this.p == 0;
    }

    /**
     * Every row starts full, so closing shrinks the squares away row by row.
     */
    private void startClosing() {
        for (int i = 0; i < 9; i++) {
            this.q[i] = 4;
        }
        this.p = 1;
    }

    /**
     * Every row starts empty, so opening grows the squares row by row.
     */
    private void startOpening() {
        for (int i = 0; i < 9; i++) {
            this.q[i] = 0;
        }
        this.p = 2;
    }

    // steps the row-by-row square transition and draws it
    private void animate() {
        if (isIdle()) {
            return;
        }
        // Clip is saved and restored around the fills, so the squares cover the screen without
        // changing the caller's clip.
        int[] clip = saveClip();
        this.graphics.setColor(0);
        // Closing walks rows bottom-up (8 to 0), so row i already sees row i+1's new size this
        // tick. Row 8 shrinks first; a row still at full size 4 starts only once the row below is
        // under 3, so the wave climbs upward.
        if (this.p == 1) {
            for (int i = 8; i >= 0; i--) {
                if (this.q[i] != 0) {
                    if (this.q[i] < 4) {
                        this.q[i] = (byte) (this.q[i] - 1);
                    } else if (i == 8) {
                        this.q[i] = (byte) (this.q[i] - 1);
                    } else if (this.q[i + 1] < 3) {
                        this.q[i] = (byte) (this.q[i] - 1);
                    }
                }
            }
            // Row 0 is the last row to start, so its reaching 0 ends the transition.
            if (this.q[0] == 0) {
                this.p = 0;
            }
        } else {
            // Opening runs top-down, so row i sees row i-1's updated size. Row 0 grows first, and
            // an empty row starts once the row above is over 1.
            for (int i = 0; i < 9; i++) {
                if (this.q[i] != 4) {
                    if (this.q[i] > 0) {
                        this.q[i] = (byte) (this.q[i] + 1);
                    } else if (i == 0) {
                        this.q[i] = (byte) (this.q[i] + 1);
                    } else if (this.q[i - 1] > 1) {
                        this.q[i] = (byte) (this.q[i] + 1);
                    }
                }
            }
            // Row 8 is the last to start, so its reaching full size ends the transition.
            if (this.q[8] == 4) {
                this.p = 0;
            }
        }
        for (int i = 8; i >= 0; i--) {
            if (this.q[i] != 0) {
                // Size 0..4 maps to a 0..16 pixel square centred in its 16 pixel cell; e.g. q=3
                // gives 12 px, offset (16-12)>>1 = 2.
                int num = this.q[i] * 16 / 4;
                // Eight 16 px columns cover a 128 px width, and nine rows cover 144 px; rows at
                // size 0 draw nothing.
                for (int j = 0; j < 128; j += 16) {
                    this.graphics.fillRect(j + (16 - num >> 1), i * 16 + (16 - num >> 1), num, num);
                }
            }
        }
        restoreClip(clip);
    }

    /**
     * Saves the current phase before switching. Holds at most 16 nested pushes, and phases are
     * kept as bytes, so they must fit in -128..127.
     */
    private void pushY(int y) {
        this.r[this.s] = (byte) this.phase;
        this.s++;
        this.phase = y;
    }

    /**
     * Must match an earlier pushY; restores the phase saved most recently.
     */
    private void popY() {
        this.s--;
        this.phase = this.r[this.s];
    }

    private void initGame() {
        // 清空方向键按下状态
        for (int i = 0; i < 4; i++) dirPressed[i] = false;

        running = true;
        // 初始化随机数生成器
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        showProgress(0);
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
        for (int i = 0; i < 12; i++) brickAlive[i] = false;
        showProgress(10);

        // 图像资源加载
        try {
            InputStream in = getClass().getResourceAsStream("/i");
            // 构建颜色表
            palette = new short[256];
            // Every palette color gets the 0xf000 alpha nibble, so it is opaque. Transparency
            // comes only from nibble 0, which maps to the value 0.
            for(int i=0;i<256;i++) palette[i] = (short) (toColor4444(readInt(in)) | 0xf000);
            loadSprites(in);
            in.close();
            loadImages();
            showProgress(65);
        } catch (Exception ex) {
        }

        // 设置主角
        player = spriteGrid[0][0];
        player.initFromStaticTable(0, 0, 56, 0, 0, 1);

        spriteCounts = new byte[9];
        // The player is the only live object in group 0.
        spriteCounts[0] = 1;
        showProgress(70);

        lives = 3;
        showProgress(100);
        introStarted = false;
        startClosing();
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
        drawAnchoredString("Option", 3 + ((122 - charWidth * 2) >> 1), 29, 4);
        // When unfocused the mode text is drawn in light gray instead of white.
        if (!focus) graphics.setColor(12632256);
        drawAnchoredString("Mode:" + (difficulty == 0 ? "easy" : difficulty == 2 ? "hard" : "normal"), 64, 52, 4);
        graphics.drawImage(hudImages[2], 115, 128 - hudImages[1].getHeight(), 0);
        drawImageWithTransform(hudImages[3], 5, 52, 1);
    }

    // ── 精灵图集加载 ────────────────────────────────────
    private void loadSprites(InputStream in) throws Exception {
        frameBase = readShort(in);
        // 在原来的基础上+3（额外3个固定资源）
        animSequences = new short[frameBase + 3][];
        animFrames = new short[frameBase + 3];
        animDelays = new short[frameBase + 3]; // 高度
        fallFrames = new short[frameBase + 3]; // 宽度
        short second = readShort(in);
        frameCount2 = second;
        // The first 17 records carry four extra bytes each, stored here; the later group records
        // do not have them.
        frameIndexes = new short[68]; // 17 块，每块 4 个值

        for(int index = 0; index < 17; index++) {
            int palBase = in.read() << 4;           // 调色板基址
            int imageIndex = in.read() & 255;
            frameIndexes[index * 4 + 0] = (short) (in.read() & 255);
            frameIndexes[index * 4 + 1] = (short) (in.read() & 255);
            frameIndexes[index * 4 + 2] = (short) (in.read() & 255);
            frameIndexes[index * 4 + 3] = (short) (in.read() & 255);
            int width = in.read() & 255;          // 宽度
            int height = in.read() & 255;          // 高度
            fallFrames[index] = (short) width;
            animFrames[index] = (short) imageIndex;
            animDelays[index] = (short) height;
            short[] pixels = new short[width * height];
            // 读取打包像素数据（0 表示透明）
            readPackedPixels(in, pixels, palBase, (short) 0, palette);
            animSequences[index] = pixels;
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
                fallFrames[index] = (short) width;
                animFrames[index] = (short) imageIndex;
                animDelays[index] = (short) height;
                short[] pixels = new short[width * height];
                readPackedPixels(in, pixels, palBase, (short) 0, palette);
                animSequences[index] = pixels;
                ++index;
            }
        }
    }

    // ── Tile图集加载 ────────────────────────────────────
    private void loadTiles(InputStream in) throws Exception {
        short count = readShort(in);
        tileFrames = new short[count][];
        enemyFrames = new short[count];
        bossFrames = new short[count]; // 高度
        bgPalette = new short[count]; // 宽度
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
            bgPalette[i] = (short) width;
            enemyFrames[i] = (short) value;
            bossFrames[i] = (short) height;
            short[] pixels = new short[width * height];
            readPackedPixels(in, pixels, palBase, (short) 0, palette);
            tileFrames[i] = pixels;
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
                expandPackedPixels(scratch, pal, mask[i] & 0xff, (short) (toColor4444(this.backgroundColor) | 0xf000), palette);
                bitmapRows[i] = pal;
            }
        }
    }

    // ── 按变换表绘制图像（使用DirectGraphics）────────

    private void drawImageWithTransform(Image img, int x, int y, int angleIdx) {
        directGraphics.drawImage(img, x, y, 0, angleTable[angleIdx]);
    }

    // ── 标题动画绘制────────────────────────────────────────
    private void drawTitleScreen(int t) {
        // 标题图片未加载时创建
        if (imageCache[2] == null) {
            // Load failures are swallowed, and m_tiles[2] must load for this block to stop
            // repeating.
            for (int i = 0; i < 6; i++) {
                try {
                    imageCache[i] = Image.createImage("/title" + i + ".png");
                } catch (Exception ex) {
                }
            }
        }

        // 黑色背景
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 224);
        graphics.drawImage(imageCache[0], 0, 128 - imageCache[0].getHeight(), 0);
        graphics.drawImage(imageCache[5], 128 - imageCache[5].getWidth(), 0, 0);
        graphics.drawImage(imageCache[4], 128 - imageCache[4].getWidth(), imageCache[5].getHeight(), 0);
        graphics.drawImage(imageCache[2], 128 - imageCache[2].getWidth() - 5, 31, 0);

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
            graphics.drawImage(imageCache[1], x > 1 ? x : 1, 5, 0);
            if (x < 1) {
                running2 = false;
                phase = 2;
                return;
            }
        } else if (!running2 && (t & 7) < 4) {
            graphics.drawImage(imageCache[1], 0, 4, 0);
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
        drawClippedImage(imageCache[3], 0, 0, imageCache[3].getWidth(), imageCache[3].getHeight() - 15, 35, 43);
        // Every 4 ticks the cursor alternates: blue at offset 0 for two ticks, then white and one
        // pixel wider for two ticks.
        if ((frameCount & 3) < 2) {
            graphics.setColor(255);
        } else {
            graphics.setColor(16777215);
        }

        int offset = 0;
        if ((frameCount & 3) >= 2) {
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
            imageCache[i] = null;
        }

        bossPhase = 0;
        tileFrames = null;
        enemyFrames = null;
        bossFrames = null;
        bgPalette = null;
        pattern = null;
        solid = null;
        keyBytes = null;
        keyShorts = null;
        downFlags = null;
        // Nulls the level data so it can be collected before the title is shown again.
        animSequences[this.frameBase] = null;
        bitmapRows = null;
        script = null;
        System.gc();
        phase = 1;
        lastKey2 = 1;
        // Setting running2 lets the title slide-in play again.
        running2 = true;
        scrollY = 0;
        animFrame = 0;
        cursorIndex = 0;
        delayTimer = 0;
        formState = 0;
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
                    imageCache[0] = null;
                    if (introIndex >= 2) {
                        phase = PHASE_TITLE;
                        break;
                    }
                    introStarted = false;
                    startClosing();
                    break;
                }
                // A failed image load is swallowed and retried on the next tick.
                if (!introStarted && imageCache[0] == null) {
                    try {
                        imageCache[0] = Image.createImage("/l" + introIndex + ".png");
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
                        this.imageCache[i] = null;
                    }

                    System.gc();
                    switch (cursorIndex) {
                        // 开始游戏
                        case 0: {
                            resetCounts();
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
                            pushY(20);
                            cursorIndex = 0;
                            break;
                        }
                        case 2: {
                            pushY(9);
                            hitCount = 0;
                            break;
                        }
                        case 3: {
                            pushY(8);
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
                    runLevelScript();
                }
                updateScroll();
                updatePlayer();
                updateActors();
                if (levelIndex2 == 2) {
                    updateTracking();
                }
                updateEnemies();
                updateEffects();
                updateBonuses();
                updateBullets();
                if (phase == PHASE_BONUS) {
                    updateBoss();
                    if (bonusCooldown > 0) {
                        --bonusCooldown;
                    }
                }
                break;
            }

            case PHASE_EXTRA: {
                if (keyCode == -4) {
                    ++levelIndex2;
                    if (levelIndex2 > 2) {
                        levelIndex2 = 0;
                    }
                } else if (keyCode == -3) {
                    --levelIndex2;
                    if (levelIndex2 < 0) {
                        levelIndex2 = 2;
                    }
                } else if (keyCode == -6) {
                    // kind is selection times 2. selectFrames is indexed by selection, so
                    // selection must stay 0..2.
                    player.kind = (short) (levelIndex2 << 1);
                    player.initFromStaticTable(levelIndex2 << 1, 0, 0, 0, 0, hitCodes[levelIndex2]);
                    lastKey2 = 15;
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
                            popY();
                            markDirty(4);
                            break;
                        }
                        case 1: {
                            pushY(19);
                            break;
                        }
                        case 2: {
                            pushY(9);
                            hitCount = 0;
                            break;
                        }
                        case 3: {
                            pushY(8);
                            hitCount = 0;
                            break;
                        }
                        case 4: {
                            popY();
                            resetLevel();
                            break;
                        }
                    }
                } else if (keyCode == -7) {
                    imageCache[0] = null;
                    popY();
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
                    popY();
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
                    popY();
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
                    popY();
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
                    popY();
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
        drawAnchoredString("Congratulations", 64, 64 - fontHeight - 6, 4);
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
                dir[index] = dir[spriteCounts[7]];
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
            if (!spriteGrid[group][i].isOffScreenClip(scrollY, 112)) {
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
        } else if (keyCode == 42) {       // '*' key
            phase = 12;
            if (isSolid[levelIndex]) {
                startLevel(0);
                return;
            }
            _nState = 8;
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
            if (bonusCount3 <= 0) {       // no ships left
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
            bonusCount3--;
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
        if (active && keyCode == -6) {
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
                                if (bullets[j] != null) bullets[j].frameCount -= 2;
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
            if (keyCode == 53 && lives > 0 && flashTimer <= 0) {   // bomb spend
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
            if (tickCount == 0 && heldKey != 0) {
                // Key '3' (51) toggles reversed fire, but only in the transformed form.
                if (formState == 1 && heldKey == 51) {   // flip firing direction
                    if (delayTimer == 0) {
                        delayTimer = 1;
                        player.setBlend(1);
                    } else {
                        delayTimer = 0;
                        player.setBlend(0);
                    }
                    tickCount = 15;
                } else if (heldKey == 57) { // switch form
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
            if (phase == 12 && _nState == 8) return;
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
                            dir[spriteCounts[7] - 1] = 9;
                        }
                    } else if ((s = spawnMissile(2, px, py - 5, 8, 0)) != null) {
                        Sprite e = findNearestActor(player);
                        attachedTo[spriteCounts[7] - 1] = e;
                        dir[spriteCounts[7] - 1] = 3;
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
        spriteCount = 0;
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
                    // activeSprite is set at timer value 31, or null when layer 4 was full. It
                    // releases 12 shots using the 24 x,y bytes of bossOffsets.
                    if (flashTimer == 14 && activeSprite != null)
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
                        bonusCount3++;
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

    private void updateTracking() {
        // Counts down from the last entry. Each pass removes entry i at most once, because the
        // removal branches below exclude each other.
        for (int i = spriteCounts[7] - 1; i >= 0; i--) {
            Sprite sprite = spriteGrid[7][i];      //lấy con đang nhắm
            // Direction 3 also gets a fixed speed of 10 through setVelocityFromAngle.
            if (dir[i] == 3) {
                sprite.setBlend(0);
                sprite.setVelocityFromAngle(dir[i], 10);    //hướng , tốc độ
            }
            // mapRows << 4 is mapRows times 16; with 10 rows the limit is 160.
            if (sprite.isOffScreen(mapRows << 4)) {
                removeObject(7, i);                 //ra khỏi màn thì xoá đi
            } else {
                if (spriteCounts[1] > 0) {
                    for (int j = 0; j < spriteCounts[1]; j++) {
                        Sprite hit = spriteGrid[1][j];     //lấy con bắn trúng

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
                        if (spriteCounts[1] > 0) {
                            // A result equal to player means nothing was found, and the previous
                            // target is kept.
                            if ((target = findNearestActor(sprite)) != player) {       //tìm mục tiểu 
                                attachedTo[i] = target;                                        //cho vào mảng sag ứng với i tìm đc
                            }
                        }
                    }
                    if ((frameCount & 3) == 0) {
                        Sprite previousTarget = attachedTo[i];          //lấy con cũ
                        if (attachedTo[i] != player) {
                            byte dirToTarget;
                            if (dir[i] != (dirToTarget = sprite.directionTo(attachedTo[i]))) {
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
                        for (int idx = spriteCounts[6] - 1; idx >= 0; --idx) {
                            Sprite mob = spriteGrid[6][idx];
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
                        attachedTo[i] = closestTarget;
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
        if ((slot2 & 63) == 0 && (bullet = spawnPlayerShot(8, baseHp[sprite.kind - 6], sprite.getCenterX(), sprite.getCenterY(), 0, 0)) != null) {
            bullet.setBlend(0);
            bullet.turnTowards(player, 4);
            bullet.exchangeSlot(2, 0);
        }
        sprite.posX -= scrollSpeed;
        sprite.move();
    }

	private void updateWalker(Sprite e)
	{
		// slot 2 is the walker's clock
		int clock = e.getSlot(2); 
		
		// At clock 15 the walker stops, and after that it flips between frames 1 and 2 each tick.
		if(clock == 15)
		{
			e.velocityX = 0;
			e.velocityY = 0;
		}
		
		if((clock > 15) && ((clock & 1) == 0))
			e.setFrameIndex(1);
		else if((clock > 15) && ((clock & 1) == 1))
			e.setFrameIndex(2);
			
		// close to the player or waited long enough: burst into smoke in four directions
		if(((e.squaredDistanceTo(player) < 400) || (clock > 45)) && (e.frameIndex != 0))
		{
			if(nextRandomByte() < 128)
			{
				spawnSmoke(3, e.posX, e.posY, 4, 0);
				spawnSmoke(3, e.posX, e.posY, -4, 0);
				spawnSmoke(3, e.posX, e.posY, 0, 4);
				spawnSmoke(3, e.posX, e.posY, 0, -4);
			}
			else
			{
				// The diagonals use 3,3, close to the axis speed of 4.
				spawnSmoke(3, e.posX, e.posY, 3, -3);
				spawnSmoke(3, e.posX, e.posY, 3, 3);
				spawnSmoke(3, e.posX, e.posY, -3, 3);
				spawnSmoke(3, e.posX, e.posY, -3, -3);
			}
			
			// Health 0 makes updateActors remove the walker on its next pass.
			e.frameCount = 0;
			e.velocityX = 0;
			e.velocityY = 0;
		}
		
		e.posX -= scrollSpeed;
		e.move();
	}

	private void updateChaser(Sprite e)
	{
		if(hitsWall(e))
		{
			int dirMask = 0;

			// Only one axis moves at a time, so its magnitude is the speed.
			int projectileSpeed = 0;
			if(e.velocityX != 0)
				projectileSpeed = Math.abs(e.velocityX);
			else
				projectileSpeed = Math.abs(e.velocityY);
				
			e.velocityX = 0;
			e.velocityY = 0;
		
			int wait = nextRandomByte();
			
			// pick a new random direction with the same speed
			if(wait < 64)
				e.velocityX = (byte)-projectileSpeed;
			else if(wait < 128)
				e.velocityX = (byte)projectileSpeed;
			else if(wait < 192)
				e.velocityY = (byte)-projectileSpeed;
			else
				e.velocityY = (byte)projectileSpeed;
		}

		e.posX -= scrollSpeed;
		e.move();
		
		// animFrame2 is one field shared by every chaser, so it steps once for each chaser
		// updated.
		if(animFrame2 < chaserFrames.length - 1)animFrame2 ++;
		else animFrame2 = 0;
		
		e.setFrameIndex(chaserFrames[animFrame2]);
		
		if(animFrame2 > 2)
		{
			e.setBlend(1);
			return;
		}
		e.setBlend(0);
	}

	private void updateShooter(Sprite e)
	{
		int evType = e.getSlot(0);

		switch(evType)
		{
		case 0:

			e.posX -= scrollSpeed;

			int clock = e.getSlot(2);

			// Aims every 4 ticks and fires every 16. shooterFrames holds (frame, blend) per
			// direction, and shooterShots holds (kind, blend, vx, vy).
			if((clock & 3) == 0)
			{
				byte dir = e.directionTo(player);

				e.setFrameIndex(shooterFrames[dir << 1]);
				e.setBlend(shooterFrames[(dir << 1) + 1]);

				Sprite shot;
				if((clock & 0xf) == 0
						&& (shot = spawnSmoke(shooterShots[dir << 2], e.getCenterX(),
							e.getCenterY(), shooterShots[(dir << 2) + 2],
							shooterShots[(dir << 2) + 3])) != null)
				{
					shot.setBlend(shooterShots[(dir << 2) + 1]);
					return;
				}
			}

			break;
		case 1:
			e.posX -= scrollSpeed;

			// State 1 slides in until x < 91, then switches to the aiming state 0.
			if(e.posX < 91)
			{
				e.setFrameIndex(1);
				e.exchangeSlot(0, 0);
			}
			break;
		default:
			break;
		}
	}

	private void updateActors()
	{
		// Counts down from the last actor, and spriteCounts[1] is read only once, when the loop
		// starts.
		for(int ni = spriteCounts[1] - 1; ni >= 0; --ni)
		{
			Sprite npc = spriteGrid[1][ni];

			if(flashTimer <= 0 && player.frameCount > 0 && blinkTimer <= 0 && blinkTimer <= 0 && npc.overlaps(player))
			{
				// A kind 6 actor showing frame 0 or 1 is handed to chaseTarget instead of hurting
				// the player.
				if(npc.kind == 6 && (npc.frameIndex == 0 || npc.frameIndex == 1))
				{
					chaseTarget(npc);
					continue;
				}
				player.frameCount --;

				spawnEnemy(2, player.getCenterX(), player.getCenterY(), 0, 0);

				// boss guns pass the hit on to their attached part, if any
				if (npc.kind == 9 || npc.kind == 10)
				{
					int j = 0;
					while (j < spriteCount)
					{
						if (sprites[j] == npc)
						{
							if (bullets [j] != null)
							{
								bullets [j].frameCount --;
							}
							else
							{
								npc.frameCount --;
							}
						}

						j ++;
					}

				}
				else
					npc.frameCount --;

				dirty2 = true;
			}

			if(npc.frameCount <= 0)
			{
				// whoever was aiming at this actor now aims at the player
				if (brickAlive [ni])
				{
					int j = 0;
					while (j < spriteCounts[7])
					{
						if (attachedTo[j] == npc)
							attachedTo[j] = player;

						j ++;
					}
				}

				brickAlive [ni] = false;

				if (npc.kind == 12 || npc.kind == 11)
				{
					int j = 0;
					while (j < spriteCount)
					{
						if (bullets [j] == npc)
						{
							bullets [j] = null;
							sprites [j].frameCount = 0;
							break;
						}
						j ++;
					}
				}
				else if (npc.kind == 9 || npc.kind == 10)
				{
					int j = 0;
					while (j < spriteCount)
					{
						if (sprites [j] == npc)
						{
							// Swap-remove: the last pair moves into slot j, so sprites and effects
							// stay paired but lose their order.
							spriteCount --;
							sprites [j] = sprites [spriteCount];
							bullets [j] = bullets [spriteCount];

							break;
						}
						j ++;
					}
				}

				// enemyScores is indexed by kind - 6, so actor kinds start at 6.
				addScore (enemyScores [npc.kind - 6]);
				spawnEnemy(0, npc.getCenterX(), npc.getCenterY(), 0, 0);

				// maybe drop a bonus item
				int selector = 0;
				// The drop threshold is (3 - difficulty) * 90: 270 at difficulty 0, 180 at 1, 90
				// at 2. A slot 4 value of 0 or 1 never drops, and bonus kind is slot 4 minus one.
				if ((selector = npc.getSlot(4)) > 1 && nextRandomByte() < ((3 - difficulty) * 90))
					spawnBonus(selector - 1, npc.getCenterX(), npc.getCenterY(), 0, 0);
				
				removeObject(1, ni);
				
				continue;
			}

			int enmData = npc.getSlot(1);

			// bit 15 of slot 1 is set while the actor has not yet entered the screen
			if((enmData & 0x8000) != 0)
			{
				npc.move();

				// Visible means x in [-width, 128) and y in [-height, mapRows * 16), with rows 16
				// px tall.
				if(npc.posX < 128 && npc.posX >= -npc.width
						&& npc.posY < mapRows << 4
						&& npc.posY >= -npc.height)
				{
					npc.exchangeSlot(1, enmData & ~0x8000);
				}
				else if(npc.getSlot(2) >= 64)
				{
					removeObject(1, ni);
					continue;
				}
			}
			else
			{
				if(npc.isOffScreen(mapRows << 4))
				{
					// a boss gun leaving the screen also disables its attached part
					if (npc.kind == 9 || npc.kind == 10)
					{
						int j = 0;
						while (j < spriteCount)
						{
							if (npc == sprites [j])
							{
								if (bullets [j] != null)
									bullets [j].frameCount = 0;

								spriteCount --;
								sprites [j] = sprites [spriteCount];
								bullets [j] = bullets [spriteCount];

								break;
							}
							j ++;
						}
					}
					removeObject(1, ni);

					continue;
				}

				int enmType = npc.kind;
				int enmType2 = enmType - 6;

				// Kinds 11 and 12 (cases 5 and 6) have no movement of their own.
				switch(enmType2)
				{
				case 0:
					moveChaser(npc);
					break;
				case 1:
					moveShooter(npc);
					break;
				case 2:
					updateFleeing(npc);
					break;
				case 3:
					updateWandering(npc);
					break;
				case 4:
					updateHunting(npc);
					break;
				case 7:
					updatePassive(npc);
					break;
				case 8:
					updateWalker(npc);
					break;
				case 9:
					updateChaser(npc);
					break;
				case 10:
					updateShooter(npc);
					break;
				default:
					break;
				}
			}

			// Slot 2 is the per-actor clock read by the update methods, so it advances once per
			// frame for every actor that survives.
			npc.getSlotThenIncrement(2);
		}
	}

	private Sprite findNearestActor(Sprite p)
	{
		// search the actor array for the nearest one.
		int min = 0xffff;
		Sprite minEntity = null;

		int index = 12;

		for(int ni = 0; ni < spriteCounts[1]; ni++)
		{
			int dist2;

			if(!spriteGrid[1][ni].isOffScreen(mapRows << 4)
					&& ((dist2 = p.squaredDistanceTo(spriteGrid[1][ni])) < min))
			{
				min = dist2;
				minEntity = spriteGrid[1][ni];
				index = ni;
			}
		}

		if(minEntity == null)
			minEntity = player;
		else
			brickAlive [index] = true;

		return minEntity;
	}

	private void startLevel(int state)
	{
		_nState = state;
		// rebuild the boss parts for the current stage
		spriteCounts[6] = 0;

		for(int bi = 0; bi < bossPartKinds[flagBytes[levelIndex]].length;
			bi++)
		{
			addPattern(bossPartKinds[flagBytes[levelIndex]][bi], bossPartHealth[flagBytes[levelIndex]][bi]);
		}

		Sprite[] boss = spriteGrid[6];

		if(flagBytes[levelIndex] == 1)
		{
			boss[1].setBlend(2);

			placeBoss();
		}
		else if(flagBytes[levelIndex] == 2)
		{
			boss[1].setBlend(2);	
			boss[2].setBlend(2);
		}
		
		if(flagBytes[levelIndex] != 1)
			this.boss.setCenter(192, scrollY + 56);

		fontWidth = 0;
	}

	private void addPattern(int kind, int currentHealth)
	{
		// health grows with difficulty unless the part is indestructible
		spriteGrid[6][spriteCounts[6]].initFromAnimTable(kind, 0,
				0, 0, 0, currentHealth <= 0 ? currentHealth : currentHealth + difficulty * 5);
		spriteGrid[6][spriteCounts[6]].setBlend(0);
		spriteCounts[6] ++;
	}

	private void reduceLaneA(int index, int energy)
	{
		Sprite[] boss = spriteGrid[6];
		Sprite bossL = boss[index];

		// In this layout -1 means the part is gone.
		if(bossL.frameCount == -1)
			return;

		if(bossL.frameCount >= 0)
		{
			bossL.frameCount -= energy;

			if(bossL.frameCount <= 0)
			{
				spawnEnemy(0, bossL.getCenterX(), bossL.getCenterY(), 0, 0);

				bossL.frameCount = -1;

				// Parts 1 to 3 become a wreck of kind + 4 with health -1 instead of disappearing.
				if(index > 0 && index < 4)
				{
					bossL.initFromAnimTable(bossL.kind + 4,
						bossL.getCenterX(), bossL.getCenterY(), 0, 0, -1);
					bossL.setFrameIndex(0);
				}

				// Stops at the first part still alive; the boss is beaten only when every part is
				// -1.
				for(int i = 0; i < spriteCounts[6]; i++)
				{
					if(boss[i].frameCount != -1)
						break;

					if(i == spriteCounts[6] - 1)
						_nState = 5;
				}
				return;
			}
		}
	}

	private void reduceLaneB(int index, int energy)
	{
		Sprite[] bosses = spriteGrid[6];

		// Part 3 shields part 4: while 3 has health, hits on 4 land on 3.
		if(index == 4 && bosses[3].frameCount > 0)
			index = 3;

		Sprite bossL = bosses[index];

		if(bossL.frameCount == -1)
			return;

		if(bossL.frameCount > 0)
		{
			bossL.frameCount -= energy;

			if(bossL.frameCount <= 0)
			{
				spawnEnemy(0, bossL.getCenterX(), bossL.getCenterY(), 0, 0);

				// Here a destroyed part sits at 0 rather than below it.
				if(bossL.frameCount < 0)
					bossL.frameCount = 0;

				if(index == 3)
				{
					bosses[4].frameCount = 0;
					spawnEnemy(0,
							bosses[4].getCenterX(), bosses[4].getCenterY(),
							0, 0);
				}

				// Only parts from index 3 up decide the win.
				for(int ni = 3; ni < spriteCounts[6]; ni++)
				{
					if(bosses[ni].frameCount != 0)
						break;

					if(ni == spriteCounts[6] - 1)
						_nState = 5;
				}
				return;
			}
		}
	}

	private void reduceLaneC(int index, int energy)
	{
		Sprite[] bosses = spriteGrid[6];

		// Part 0 can be hit only once parts 4, 5 and 6 are down; hits go to 5 first, then 6, then
		// 4.
		if(index == 0 && (bosses[4].frameCount > 0
						|| bosses[5].frameCount > 0
						|| bosses[6].frameCount > 0))
		{
			if(bosses[5].frameCount > 0)
				index = 5;
			else
			{
				if(bosses[6].frameCount > 0)
					index = 6;
				else
					index = 4;
			}
		}

		Sprite bossL = bosses[index];

		if(bossL.frameCount == -1)
			return;

		if(bossL.frameCount >= 0)
		{
			bossL.frameCount -= energy;

			if(bossL.frameCount <= 0)
			{
				spawnEnemy(0, bossL.getCenterX(), bossL.getCenterY(), 0, 0);

				if(bossL.frameCount < 0)
					bossL.frameCount = 0;

				if(index == 1)
				{
					bosses[7].frameCount = 0;
					spawnEnemy(0,
						bosses[7].getCenterX(), bosses[7].getCenterY(),
						0, 0);
				}
				else if(index == 0)
				{
					bosses[0].frameCount = -1;
					_nState = 5;
				}

				// In state 1, losing part 1 or 2 stops the attack, and losing both moves to state
				// 2.
				if(_nState == 1)
				{
					if(bossL == bosses[1] || bossL == bosses[2])
						attacking = false;

					if(bosses[1].frameCount == 0 && bosses[2].frameCount == 0)
						_nState = 2;
				}
			}
		}
	}

	private void reduceLane(int index, int energy)
	{
		if(flagBytes[levelIndex] == 0)
		{
			reduceLaneA(index, energy);
		}
		else if(flagBytes[levelIndex] == 1)
		{
			reduceLaneB(index, energy);
		}
		else if(flagBytes[levelIndex] == 2)
		{
			reduceLaneC(index, energy);
		}
	}

	private void updatePlayer2()
	{
		if(_nState == 1)
		{
			boss.move();

			if(boss.frameCount == -1)
			{
				// Roll bands: below 6 left, below 12 right, below 20 down, below 28 up, below 120
				// stop; otherwise the old velocity stays.
				int r = nextRandomByte();

				if(r < 6)
				{
					boss.velocityX = -2;
				}
				else if(r < 12)
				{
					boss.velocityX = 2;
				}
				else if(r < 20)
				{
					boss.velocityX = 0;
					boss.velocityY = 3;
				}
				else if(r < 28)
				{
					boss.velocityX = 0;
					boss.velocityY = -3;
				}
				else if(r < 120)
				{
					boss.velocityX = 0;
					boss.velocityY = 0;
				}

				// These rules override the roll: descend toward a player below it, climb back when
				// at the bottom or too far under the player.
				if(boss.posY < player.posY && r < 16)
				{
					boss.velocityY = 3;
				}
				else if(boss.posY + boss.height >= mapRows << 4
						|| boss.getCenterY() - boss.height > player.getCenterY())
				{
					boss.velocityY = -2;
				}
			}

			// fontWidth counts frames since startLevel. After 200 the boss leaves off the left
			// edge, and in phase 1 it comes back in from the left.
			if(fontWidth >= 200)
			{
				if(bossPhase == 0)
				{
					if(boss.posX + boss.width < -5)
					{
						bossPhase = 1;

						for(int i = 0; i < 5; i++)
							spriteGrid[6][i].setBlend(1);
					}
					else
						boss.velocityX = -3;
				}
				else
				{
					if(boss.posX < 10)
					{
						boss.velocityX = 3;
					}
				}
			}

			updateFirstBossParts();

			// Keeps the centre at x 128 or left of it, or at x 64 or left of it in phase 1.
			if(boss.getCenterX() > 128)
				boss.posX = 128 - (boss.width >> 1);
			else if(bossPhase == 1 && boss.getCenterX() > 64)
				boss.posX = 64 - (boss.width >> 1);

			if(boss.posY < 0)
				boss.posY = 0;
			else if(boss.getCenterY() > mapRows << 4)
				boss.posY = (mapRows << 4) - (boss.height >> 1);
		}
		else if(_nState == 5)
		{
			// boss destroyed: it sinks off the screen, trailing explosions
			active = false;

			if(formState == 1)
			{
				delayTimer = 0;
				formState = 0;

				player.initFromStaticTable(levelIndex2 << 1,
						player.getCenterX(), player.getCenterY(),
						player.velocityX, player.velocityY, player.frameCount);
				player.setBlend(0);

				spawnEnemy(1,
						player.getCenterX(), player.getCenterY(),
						player.velocityX, player.velocityY);
			}

			// Clears spriteGrid[2] every frame while the boss sinks.
			spriteCounts[2] = 0;

			attackPhase = -1;
			boss.velocityY = 6;
			boss.velocityX = 0;
			boss.move();

			updateFirstBossParts();

			if(boss.isOffScreen(mapRows << 4))
			{
				attackPhase = 0;
				_nState = 8;
				animFrame = 0;
			}
			else
			{
				// Java's % keeps the sign, so the jitter runs from -11 to 11 px.
				spawnEnemy(0,
						boss.getCenterX() + random.nextInt() % 12,
						boss.getCenterY() + random.nextInt() % 12, 0, 6);
			}
		}

		fontWidth ++;
	}

	private void updateFormation()
	{
		Sprite[] parts = spriteGrid[6];

		// attach the parts to the boss body
		if(velocityX == 0)
		{
			for(int i = 0; i < spriteCounts[6] - 1; i++)
			{
				parts[i + 1].posX =
						boss.posX + BOSS_OFFSETS[i << 1];
				parts[i + 1].posY =
					boss.posY + BOSS_OFFSETS[(i << 1) + 1];
			}
		}
		else
		{
			for(int i = 0; i < spriteCounts[6] - 1; i++)
			{
				parts[i + 1].posX =
						boss.posX + BOSS_OFFSETS[(i << 1) + 16];
				parts[i + 1].posY =
					boss.posY + BOSS_OFFSETS[(i << 1) + 17];
			}
		}

		if(_nState == 1)
		{
			// A 64-frame cycle. Positions are reset from BOSS_OFFSETS above on every call, so the
			// additions below shift parts 3 and 4 for this frame only: 1 to 6 px, held at 6 on
			// frame 15, then back down to 1.
			switch(frameCount & (64 - 1))
			{
			case 7 + 2:
			case 8 + 2:
			case 9 + 2:
			case 10 + 2:
			case 11 + 2:
			case 12 + 2:
			{
				int wagVelocity = velocityX == 0 ?
					   (frameCount & (64 - 1)) - 8
					 : 8 - (frameCount & (64 - 1));

				parts[3].posX += wagVelocity;
				parts[4].posX += wagVelocity;
				break;
			}

			case 15:
				
				// bossMode is on from frame 15 of the cycle through frame 46.
				bossMode = true;
				
				parts[3].posX += velocityX == 0 ? 6 : -6;
				parts[4].posX += velocityX == 0 ? 6 : -6;
				break;

			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			{
				int wagVelocity = velocityX == 0 ?
					   22 - (frameCount & (64 - 1))
					 : (frameCount & (64 - 1)) - 22;

				parts[3].posX += wagVelocity;
				parts[4].posX += wagVelocity;
				break;
			}

			case 24:
				parts[3].setFrameIndex(1);
				break;

			case 37:
				parts[3].setFrameIndex(0);
				break;

			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			{
				int wagVelocity = velocityX == 0 ?
					   (frameCount & (64 - 1)) - 40
					 : 40 - (frameCount & (64 - 1));

				parts[3].posX += wagVelocity;
				parts[4].posX += wagVelocity;
				break;
			}

			case 47:
				bossMode = false;

				parts[3].posX += velocityX == 0 ? 6 : -6;
				parts[4].posX += velocityX == 0 ? 6 : -6;
				break;

			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			{
				int wagVelocity = velocityX == 0 ?
					   54 - (frameCount & (64 - 1))
					: (frameCount & (64 - 1)) - 54;

				parts[3].posX += wagVelocity;
				parts[4].posX += wagVelocity;
				break;
			}

			default:
				break;
			}

			Sprite particle;

			// Frames 26 to 35 shed aimed particles, each with a 50 in 256 chance.
			if(((frameCount & (64 - 1)) > 25)
					&& ((frameCount & (64 - 1)) < 36)
				&& nextRandomByte() < 50)
			{
				if((particle = spawnSmoke(4,
						parts[3].posX + (velocityX == 0 ? 0 : parts[2].width),
						parts[3].getCenterY(), 0, 0)) != null)
					particle.turnTowards(player, 4);
			}

			boolean skip = true;

			if((frameCount & 3) == 0)
			{
				skip = false;
			}

			if(skip)
				return;

			// turrets face the player and fire now and then
			for(int i = 5; i < 9; i++)
			{
				if(parts[i].frameCount <= 0)
					continue;
				
				byte direction = parts[i].directionTo(player);

				switch(direction)
				{
				case 0:
					parts[i].setFrameIndex(0);
					parts[i].setBlend(4);

					if(nextRandomByte() < 35)
						spawnSmoke(3, parts[i].getCenterX(),
							parts[i].getCenterY(), 0, -4);
					break;
					
				case 1:
				case 2:
					parts[i].setFrameIndex(1);
					parts[i].setBlend(1);

					if(nextRandomByte() < 35)
						spawnSmoke(3, parts[i].getCenterX(),
							parts[i].getCenterY(), 3, -3);
					break;

				case 3:
					parts[i].setFrameIndex(0);
					parts[i].setBlend(1);

					if(nextRandomByte() < 35)
						spawnSmoke(3, parts[i].getCenterX(),
							parts[i].getCenterY(), 4, 0);
					break;
					
				case 4:
				case 5:
					parts[i].setFrameIndex(1);
					parts[i].setBlend(3);

					if(nextRandomByte() < 35)
						spawnSmoke(3, parts[i].getCenterX(),
							parts[i].getCenterY(), 3, 3);
					break;

				case 6:
					parts[i].setFrameIndex(0);
					parts[i].setBlend(5);

					if(nextRandomByte() < 35)
						spawnSmoke(3, parts[i].getCenterX(),
							parts[i].getCenterY(), 0, 4);
					break;
				
				case 7:
				case 8:
					parts[i].setFrameIndex(1);
					parts[i].setBlend(2);

					if(nextRandomByte() < 35)
						spawnSmoke(3, parts[i].getCenterX(),
							parts[i].getCenterY(), -3, 3);
					break;

				case 9:
					parts[i].setFrameIndex(0);
					parts[i].setBlend(0);

					if(nextRandomByte() < 35)
						spawnSmoke(3, parts[i].getCenterX(),
							parts[i].getCenterY(), -4, 0);
					break;

				case 10:
				case 11:
					parts[i].setFrameIndex(1);
					parts[i].setBlend(0);

					if(nextRandomByte() < 35)
						spawnSmoke(3, parts[i].getCenterX(),
							parts[i].getCenterY(), -3, -3);
					break;

				default:
					break;
				}
			}
		}
	}

//////////////////////////////////////InGame Methods////////////////////////////////////////////////////

    /** Second boss kind: movement and death */
    private void updateSecondBoss() {
        Sprite[] parts = spriteGrid[6];
        if (_nState == 1) {
            // Vertical tracking happens only while the boss and player overlap horizontally.
            if (Math.abs(boss.getCenterX() - player.getCenterX()) < boss.width + player.width) {
                if (player.getCenterY() > boss.posY + boss.height + 12) {
                    if (canPass(3, boss.posX, boss.posY)) {
                        if (bossSpeed < 3) bossSpeed++;
                        boss.posY += bossSpeed;
                        bossDirection = 1;
                        bossMoved = true;
                        // The boss is kept at least one extra boss height above the map bottom,
                        // with tiles 16 px tall. For example, with mapHeight 10 and height 20,
                        // posY stops at 120.
                        if (boss.posY + (boss.height << 1) > mapRows << 4) boss.posY = (mapRows << 4) - (boss.height << 1);
                    }
                } else if (player.getCenterY() < boss.posY + boss.height - 12 && canPass(2, boss.posX, boss.posY)) {
                    if (bossSpeed > -3) bossSpeed--;
                    boss.posY += bossSpeed;
                    bossDirection = 0;
                    bossMoved = true;
                }
            }
            if (boss.getCenterX() > player.getCenterX() + 12) {
                if (canPass(0, boss.posX, boss.posY)) {
                    if (bossSpeed > -3) bossSpeed--;
                    boss.posX += bossSpeed;
                    bossDirection = 2;
                    bossMoved = true;
                } else if (boss.posX > player.getCenterX() + (player.width << 1)) {
                    if (canPass(3, boss.posX, boss.posY) && checkPath(3, 0)) {
                        if (bossSpeed < 3) bossSpeed++;
                        boss.posY += bossSpeed;
                        bossDirection = 1;
                        bossMoved = true;
                    } else if (canPass(2, boss.posX, boss.posY) && checkPath(2, 0)) {
                        if (bossSpeed > -3) bossSpeed--;
                        boss.posY += bossSpeed;
                        bossDirection = 0;
                        bossMoved = true;
                    }
                }
            } else if (boss.getCenterX() < player.getCenterX() - 12) {
                if (canPass(1, boss.posX, boss.posY)) {
                    if (bossSpeed < 3) bossSpeed++;
                    boss.posX += bossSpeed;
                    bossDirection = 3;
                    bossMoved = true;
                } else if (boss.posX + boss.width + (player.width << 1) < player.posX) {
                    if (canPass(3, boss.posX, boss.posY) && checkPath(3, 1)) {
                        if (bossSpeed < 3) bossSpeed++;
                        boss.posY += bossSpeed;
                        bossDirection = 1;
                        bossMoved = true;
                    } else if (canPass(2, boss.posX, boss.posY) && checkPath(2, 1)) {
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
            boss.posX -= scrollSpeed;
            if (isTransition) {
                // The camera pans one pixel at a time to keep the boss centred in a 128 px view,
                // with 1 px slack. For example, with width 32 the target is 48, so panning happens
                // below 47 or above 49. The boss moves back by the same pixel.
                if ((128 - boss.width >> 1) - 1 > boss.posX && scrollX > 0) {
                    scrollX--;
                    boss.posX++;
                } else if ((128 - boss.width >> 1) + 1 < boss.posX && scrollX < (leftCount << 4) - 256) {
                    scrollX++;
                    boss.posX--;
                }
            }
        } else if (_nState == 5) {
            active = false;
            // A pending special state is cancelled and the player is rebuilt as the level's kind.
            if (formState == 1) {
                delayTimer = 0;
                formState = 0;
                player.initFromStaticTable(levelIndex2 << 1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY, player.frameCount);
                player.setBlend(0);
                spawnEnemy(1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY);
            }
            // Enemy bullets are cleared so the player can't be hit while the boss falls.
            spriteCounts[2] = 0;
            attackPhase = -1;
            boss.velocityY = 6;
            boss.velocityX = 0;
            boss.move();
            if (boss.isOffScreen(mapRows << 4)) {
                attackPhase = 0;
                _nState = 8;
                animFrame = 0;
            } else {
                // Java's % keeps the sign of nextInt, so the explosions scatter by -11 to 11 px.
                spawnEnemy(0, boss.getCenterX() + random.nextInt() % 12, boss.getCenterY() + random.nextInt() % 12, 0, 6);
            }
        }
        // turn the parts towards the player
        if (velocityX == 1 && player.getCenterX() + 4 < boss.getCenterX()) {
            velocityX = 0;
            for (int i = 0; i < spriteCounts[6]; i++) parts[i].setBlend(0);
            parts[1].setBlend(2);
        } else if (velocityX == 0 && player.getCenterX() - 4 > boss.getCenterX()) {
            velocityX = 1;
            for (int i = 0; i < spriteCounts[6]; i++) parts[i].setBlend(1);
            parts[1].setBlend(3);
        }
        updateFormation();
        fontWidth++;
    }

    /** First boss kind: parts placement and attacks */
    private void updateFirstBossParts() {
        Sprite[] parts = spriteGrid[6];
        // partOffsets holds x,y pairs for four parts per facing, so the second facing starts at
        // byte 8. For example, facing 1 with i=2 reads indices 12 and 13.
        int offset = bossPhase == 0 ? 0 : 8;
        for (int i = 0; i < 4; i++) {
            parts[i + 1].posX = boss.posX + partOffsets[(i << 1) + offset];
            parts[i + 1].posY = boss.posY + partOffsets[(i << 1) + offset + 1];
        }
        if (_nState == 1) {
            // The part events repeat every 32 frames. Part 1 acts at 1 and 6, and part 2 fires at
            // 10 and resets at 15.
            switch (frameCount & 0x1f) {
                case 1: {
                    if (parts[1].frameCount > 0) parts[1].setFrameIndex(1);
                    Sprite s;
                    if (nextRandomByte() < 100 && parts[1].frameCount > 0 && (s = spawnPlayerShot(0, baseHp[0], 0, 0, 0, 3)) != null) {
                        s.setCenter(parts[1].posX, parts[1].getCenterY());
                    }
                    break;
                }
                case 6:
                    if (parts[1].frameCount > 0) parts[1].setFrameIndex(1);
                    break;
                case 10:
                    if (parts[2].frameCount > 0) {
                        parts[2].setFrameIndex(1);
                        Sprite s;
                        if ((s = spawnPlayerShot(8, baseHp[8], parts[2].getCenterX(), parts[2].getCenterY(), 0, 0)) != null) {
                            s.setBlend(0);
                            s.turnTowards(player, 4);
                            s.exchangeSlot(2, 0);
                        }
                    }
                    break;
                case 15:
                    if (parts[2].frameCount > 0) parts[2].setFrameIndex(0);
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
                    spawnSmoke(3, parts[3].posX, parts[3].getCenterY() + 3, bossPhase == 0 ? -5 : 5, 0);
                    Sprite s;
                    if ((s = spawnSmoke(3, parts[3].posX + 3, parts[3].posY + 2, 0, 0)) != null) {
                        s.turnTowards(player, 5);
                    }
                }
            }
        }
    }

    /** Third boss kind: arm animation and attacks */
    private void updateThirdBossParts() {
        Sprite[] parts = spriteGrid[6];
        if (!attacking) {
            // While attacking, the arm positions come from attackFrames instead of armOffsets.
            for (int n = 0; n < spriteCounts[6] - 1; n++) {
                parts[n + 1].posX = boss.posX + armOffsets[n << 1];
                parts[n + 1].posY = boss.posY + armOffsets[(n << 1) + 1];
            }
        }
        if (_nState == 1) {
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
                        parts[steps[n][0]].initFromAnimTable(steps[n][4], steps[n][2], steps[n][3], 0, 0, parts[steps[n][0]].frameCount);
                        parts[steps[n][0]].setBlend(steps[n][5]);
                    }
                    parts[steps[n][0]].setFrameIndex(steps[n][1]);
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
                        if (useFirstArm) parts[1].setFrameIndex(1);
                        else parts[2].setFrameIndex(1);
                        break;
                    case 2:
                        // armShotVelocities holds one x,y pair per pattern pair. For example,
                        // pattern 4 or 5 reads indices 4 and 5.
                        if (useFirstArm) spawnSmoke(4, parts[1].posX, parts[1].getCenterY(),
                                armShotVelocities[(attackPattern >> 1) << 1], armShotVelocities[((attackPattern >> 1) << 1) + 1]);
                        else spawnSmoke(4, parts[2].posX, parts[2].getCenterY(),
                                armShotVelocities[(attackPattern >> 1) << 1], armShotVelocities[((attackPattern >> 1) << 1) + 1]);
                        fireArm = false;
                        break;
                    case 3:
                        if (useFirstArm) parts[1].setFrameIndex(0);
                        else parts[2].setFrameIndex(0);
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
                if (roll < 100 && parts[5].frameCount > 0) s = spawnSmoke(5, parts[5].posX, parts[5].posY + parts[5].height, -5, 1);
                else if (roll < 200 && parts[6].frameCount > 0) s = spawnSmoke(5, parts[6].posX, parts[6].posY + parts[6].height, -5, 1);
                if (s != null) s.setBlend(0);
            }
        } else if (_nState == 2) {
            if ((frameCount & 7) == 0) {
                if (nextRandomByte() < 100) {
                    spawnSmoke(3, boss.posX + 20, boss.posY + 7, -4, -3);
                    spawnSmoke(3, boss.posX + 18, boss.posY + 12, -6, 0);
                    spawnSmoke(3, boss.posX + 19, boss.posY + 18, -4, 3);
                } else {
                    Sprite s;
                    if ((s = spawnSmoke(5, boss.posX + 7, boss.posY + 24, -7, 0)) != null) s.setBlend(0);
                }
            }
            if ((frameCount & 1) == 0 && nextRandomByte() < 50) spawnSmoke(3, boss.posX + 8, boss.posY + 8, -8, 0);
        }
    }

    /** Third boss kind: movement, charges and death */
    private void updateThirdBoss() {
        // Only the death fall is handled here. Entry and exit are done in updateBoss.
        if (_nState != 1 && _nState != 2) {
            if (_nState == 5) {
                active = false;
                if (formState == 1) {
                    delayTimer = 0;
                    formState = 0;
                    player.initFromStaticTable(levelIndex2 << 1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY, player.frameCount);
                    player.setBlend(0);
                    spawnEnemy(1, player.getCenterX(), player.getCenterY(), player.velocityX, player.velocityY);
                }
                spriteCounts[2] = 0;
                attackPhase = -1;
                boss.velocityY = 6;
                boss.velocityX = 0;
                boss.move();
                if (boss.isOffScreen(mapRows << 4)) {
                    attackPhase = 0;
                    _nState = 8;
                    animFrame = 0;
                } else {
                    spawnEnemy(0, boss.getCenterX() + random.nextInt() % 12, boss.getCenterY() + random.nextInt() % 12, 0, 6);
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
        fontWidth++;
    }

    /** Boss entry, fight and exit */
    private void updateBoss() {
        frameTick++;
        if (_nState == 0) {
            boss.velocityX = -4;
            boss.velocityY = 0;
            boss.move();
            if (flagBytes[levelIndex] == 0) updateFirstBossParts();
            else if (flagBytes[levelIndex] == 1) updateFormation();
            else if (flagBytes[levelIndex] == 2) updateThirdBossParts();
            // Entry ends once the boss's right edge is inside the 128 px view.
            if (boss.posX + boss.width <= 128) _nState = 1;
        } else if (_nState == 8) {
            // After the boss dies, the player flies right at 6 px per tick until off the map, then
            // gameState becomes 13.
            active = false;
            if (player.isOffScreen(mapRows << 4)) {
                phase = 13;
            } else {
                player.velocityY = 0;
                player.velocityX = 6;
                player.move();
            }
        } else if (flagBytes[levelIndex] == 0) {
            updatePlayer2();
        } else if (flagBytes[levelIndex] == 1) {
            updateSecondBoss();
        } else if (flagBytes[levelIndex] == 2) {
            updateThirdBoss();
        }
    }

    /** Moves bullets and checks their hits */
    private void updateBullets() {
        // The loop runs from the end because entries are removed during it.
        for (int i = spriteCounts[3] - 1; i >= 0; i--) {
            Sprite shot = spriteGrid[3][i];
            shot.move();
            if (shot.isOffScreen(mapRows << 4)) {
                removeObject(3, i);
                continue;
            }
            if (isBlocked(shot.getCenterX(), shot.getCenterY())) {
                spawnEnemy(2, shot.getCenterX(), shot.getCenterY(), 0, 0);
                removeObject(3, i);
                continue;
            }
            Sprite target = null;
            for (int j = spriteCounts[1] - 1; j >= 0; j--) {
                Sprite enemy = spriteGrid[1][j];
                // some enemy kinds cannot be hit in certain states
                if ((enemy.kind != 6 || enemy.frameIndex != 0 && enemy.frameIndex != 1) && (enemy.kind != 9 || enemy.frameIndex != 2)
                        && (enemy.kind != 10 || enemy.frameIndex != 1) && (enemy.kind != 11 || enemy.frameIndex != 3)
                        && (enemy.kind != 12 || enemy.frameIndex != 2) && (enemy.kind != 16 || enemy.frameIndex != 0) && shot.overlaps(enemy)) {
                    target = enemy;
                    break;
                }
            }
            if (target == null) {
                // Boss parts are only tested in game state 12. The shot's frameCount is the damage
                // dealt.
                if (phase == 12) {
                    for (int j = spriteCounts[6] - 1; j >= 0; j--) {
                        Sprite part = spriteGrid[6][j];
                        if (shot.overlaps(part) && part.frameCount > 0) {
                            reduceLane(j, shot.frameCount);
                            spawnEnemy(2, shot.getCenterX(), shot.getCenterY(), part.velocityX, part.velocityY);
                            // The shot survives if the part's frameCount is exactly -1 after the
                            // damage.
                            if (part.frameCount != -1) removeObject(3, i);
                            break;
                        }
                    }
                }
                continue;
            }
            if (target.kind == 9 || target.kind == 10) {
                // a turret base passes damage to its gun while the gun exists
                for (int j = 0; j < spriteCount; j++) {
                    if (sprites[j] == target) {
                        if (bullets[j] != null) bullets[j].frameCount -= shot.frameCount;
                        else target.frameCount -= shot.frameCount;
                    }
                }
            } else {
                target.frameCount -= shot.frameCount;
            }
            spawnEnemy(2, shot.getCenterX(), shot.getCenterY(), target.velocityX, target.velocityY);
            removeObject(3, i);
        }
        for (int i = spriteCounts[2] - 1; i >= 0; i--) {
            Sprite shot = spriteGrid[2][i];
            // Only enemy bullets are shifted by the scroll.
            shot.posX -= scrollSpeed;
            shot.move();
            if (shot.isOffScreen(mapRows << 4)) {
                removeObject(2, i);
            } else if (isBlocked(shot.getCenterX(), shot.getCenterY())) {
                spawnEnemy(2, shot.getCenterX(), shot.getCenterY(), 0, 0);
                removeObject(2, i);
            } else if (flashTimer <= 0 && blinkTimer <= 0 && shot.overlaps(player) && player.frameCount > 0) {
                player.frameCount -= shot.frameCount;
                spawnEnemy(2, player.getCenterX(), player.getCenterY(), 0, 0);
                dirty2 = true;
                removeObject(2, i);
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
            if ((enemy = spawnPlayerShot(type, hp, 0, 0, pattern, frame + difficulty - 1)) != null) {
                enemy.posX = x;
                enemy.posY = y;
                if (type == 3 || type == 4) {
                    if (type == 3) alignActor(enemy);
                    sprites[spriteCount] = enemy;
                    Sprite gun = null;
                    // The low nibble of flags picks the gun. 0, or 2 with option 0, gives a kind 6
                    // gun. 1, or 2 with option 1, gives a kind 5 gun. Any other combination gives
                    // no gun.
                    if ((flags & 0xf) != 0 && ((flags & 0xf) != 2 || option != 0)) {
                        if ((flags & 0xf) == 1 || (flags & 0xf) == 2 && option == 1) {
                            gun = spawnPlayerShot(5, hp, enemy.getCenterX() + bulletBytes[2], enemy.getCenterY() + offsetOdd2, pattern, frame + difficulty - 1);
                        }
                    } else {
                        gun = spawnPlayerShot(6, hp, enemy.getCenterX() + bulletBytes[2], enemy.getCenterY() + offsetOdd2, pattern, frame + difficulty - 1);
                    }
                    if (gun != null) {
                        bullets[spriteCount] = gun;
                        spriteCount++;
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
            if ((item = spawnEffect(3, x, y, 0, 0)) != null) {
                item.posX = x;
                item.posY = y;
            }
        } else if (itemType == 1 && (item = spawnEffect(4, x, y, 0, 0)) != null) {
            item.posX = x;
            item.posY = y;
        }
    }

    /** Runs the level script entries reached by the scroll position */
    private void runLevelScript() {
        frameTick++;
        scrollDistance += scrollSpeed;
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
                    scrollSpeed = scrollSpeeds[speedIndex];
                    bombCount = scrollSpeeds[speedIndex + 1];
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

    // Word-wrapped text drawing. When relayout is set, line starts and colour changes
    // ('$' followed by a letter picks a colour) are recorded for later redraws.
    private final void drawTextChars(char[] cs, int length, int firstLine, int x, int y, int maxWidth, int height,
            boolean relayout) {
        int pos;
        int segStart;
        if (relayout) {
            this.lives2 = length;
            pos = 0;
            segStart = 0;
        } else {
            // Without relayout, drawing starts at the recorded first character of firstLine. This
            // needs colorBuffer from an earlier relayout of the same text, with lineCount+1
            // entries.
            segStart = pos = colorBuffer[firstLine];
        }
        int lineWidth = 0;
        int visibleLines = height / lineHeight;
        int line = relayout ? 0 : firstLine;
        if (!relayout) {
            // Draws only up to the start of the line after the visible window, or to the text end
            // when fewer lines remain. With lineCount 12, firstLine 5 and 4 visible lines, length
            // becomes colorBuffer[9].
            length = Math.min(colorBuffer[Math.min(lineCount, firstLine + Math.min(lineCount, visibleLines))], length);
            // Replays every recorded colour change before the first drawn character, so a page
            // starting mid-text keeps the colour in effect there. The number of recorded changes
            // lives in the last element of colorChanges.
            for (int n = 0; n < colorChanges[colorChanges.length - 1] && pos > colorChanges[n << 1]; n++) {
                graphics.setColor(colorChanges[(n << 1) + 1]);
            }
        } else {
            // colorBuffer[n] is the first character of line n, and its final entry is the text
            // end.
            colorBuffer[0] = 0;
            colorChanges[colorChanges.length - 1] = 0;
        }
        boolean atLineStart = true;
        boolean checkWord = true;
        while (pos < length) {
            int lineY = y + lineHeight * (line - firstLine);
            char ch = cs[pos];
            // Measures the coming word plus the current line width, up to a space, newline, the
            // end or the width limit. A word longer than a whole line is left to the per-character
            // break below.
            if (checkWord) {
                int wordWidth = lineWidth;
                int scan = pos;
                while (scan < length && wordWidth <= maxWidth) {
                    if (cs[scan] != ' ' && cs[scan] != '\n') {
                        wordWidth += font.charWidth(cs[scan]);
                        scan++;
                        continue;
                    }
                    checkWord = false;
                    if (wordWidth > 0) {
                        atLineStart = false;
                    }
                    break;
                }
                // the next word does not fit: break the line before it
                if (wordWidth > maxWidth && !atLineStart) {
                    if (line >= firstLine && line < firstLine + visibleLines && pos > segStart) {
                        graphics.drawChars(cs, segStart, pos - segStart, x, lineY, 0);
                    }
                    line++;
                    if (relayout) {
                        colorBuffer[line] = pos;
                    }
                    lineWidth = 0;
                    segStart = pos;
                    atLineStart = true;
                    checkWord = true;
                    continue;
                }
            }
            if (ch == '\n') {
                if (line >= firstLine && line < firstLine + visibleLines && pos > segStart) {
                    graphics.drawChars(cs, segStart, pos - segStart, x, lineY, 0);
                }
                line++;
                pos++;
                if (relayout) {
                    colorBuffer[line] = pos;
                }
                lineWidth = 0;
                segStart = pos;
                atLineStart = true;
                checkWord = true;
                continue;
            }
            // '$' must be followed by a lowercase letter and must not end the text. cs[pos] - 97
            // maps 'a' to 0, 'b' to 1 and so on into colWidths, whose entries are passed to
            // setColor.
            if (ch == '$') {
                pos++;
                graphics.setColor(colWidths[cs[pos] - 97]);
                segStart = pos + 1;
                if (relayout) {
                    // Each change is stored as a pair: the position of the letter, then the
                    // colour.
                    colorChanges[colorChanges[colorChanges.length - 1] << 1] = pos;
                    colorChanges[(colorChanges[colorChanges.length - 1] << 1) + 1] = colWidths[cs[pos] - 97];
                    colorChanges[colorChanges.length - 1]++;
                }
            } else {
                if (ch == ' ') {
                    // A space at the start of a line is skipped and costs no width: its width is
                    // subtracted here and added back below.
                    if (atLineStart) {
                        segStart++;
                        lineWidth -= font.charWidth(ch);
                    }
                    checkWord = true;
                }
                lineWidth += font.charWidth(ch);
            }
            // A character that overflows the line starts the next one, because pos is not
            // advanced. maxWidth must be at least the widest character; otherwise a single
            // character overflows every new line and the loop never ends.
            if (lineWidth > maxWidth) {
                if (line >= firstLine && line < firstLine + visibleLines) {
                    graphics.drawChars(cs, segStart, pos - segStart, x, lineY, 0);
                }
                line++;
                if (relayout) {
                    colorBuffer[line] = pos;
                }
                lineWidth = 0;
                segStart = pos;
                atLineStart = true;
                continue;
            }
            pos++;
        }
        // The last partial line is drawn and counted. Its recorded end is the text length, which
        // colorBuffer[lineCount] later returns.
        if (pos > segStart) {
            if (line >= firstLine && line < firstLine + visibleLines) {
                graphics.drawChars(cs, segStart, pos - segStart, x, y + lineHeight * (line - firstLine), 0);
            }
            line++;
            if (relayout) {
                colorBuffer[line] = pos;
            }
        }
        if (relayout) {
            lineCount = line;
        }
    }

    private final void drawTextBox(String s, int firstLine, int x, int y, int maxWidth, int height) {
        char[] cs = s.toCharArray();
        int length = cs.length;
        // lay the text out again only when it differs from the cached one
        boolean relayout = lives2 != length || length > 10 && statusText.compareTo(s.substring(0, 10)) != 0;
        // Only the length and the first 10 characters form the cache key. Equal-length texts
        // sharing those 10 characters reuse one layout, and texts of 10 characters or fewer are
        // compared by length alone.
        if (relayout && length > 10) {
            statusText = s.substring(0, 10);
        }
        drawTextChars(cs, length, firstLine, x, y, maxWidth, height, relayout);
    }

    /**
     * Reads four images from /u, each preceded by its byte length as a little-endian short. The
     * buffer is reused and only grows.
     */
    private void loadImages() throws Exception {
        this.hudImages = new Image[4];
        InputStream in = this.getClass().getResourceAsStream("/u");
        byte[] data = null;

        for (int n = 0; n < 4; ++n) {
            short size = readShort(in);
            if (data == null || data.length < size) {
                data = new byte[size];
            }

            new DataInputStream(in).readFully(data, 0, size);
            this.hudImages[n] = Image.createImage(data, 0, size);
        }

        in.close();
    }

    /**
     * Little-endian signed 16-bit. Bytes 0x34, 0x12 give 0x1234; bytes 0xFF, 0xFF give -1, and so
     * does reading at end of stream.
     */
    private static short readShort(InputStream in) throws IOException {
        return (short) (in.read() & 0xff | in.read() << 8 & 0xff00);
    }

    /**
     * Little-endian 32-bit; the fourth byte supplies the top 8 bits, sign included.
     */
    private static int readInt(InputStream in) throws IOException {
        return in.read() & 0xff | in.read() << 8 & 0xff00 | in.read() << 16 & 0xff0000 | in.read() << 24 & ~0xffffff;
    }

    /**
     * Frees the previous mission, then loads the /b resource through loadRom, the sprite frames
     * for levelIndex2, and the map, palettes and script for mission. Each stage swallows its own
     * exceptions, so a failed stage leaves partial data.
     */
    private void loadMission(int mission) {
        tileFrames = null;
        enemyFrames = null;
        bossFrames = null;
        bgPalette = null;
        pattern = null;
        this.solid = null;
        this.keyBytes = null;
        this.keyShorts = null;
        this.downFlags = null;
        animSequences[this.frameBase] = null;
        this.bitmapRows = null;
        this.script = null;
        // References are dropped and gc requested first, so the old mission's data is not held
        // alongside the new.
        System.gc();
        if (this.isSolid[mission]) {
            try {
                InputStream in = this.getClass().getResourceAsStream("/b" + this.flagBytes[mission]);
                this.loadTiles(in);
                in.close();
            } catch (Exception e) {
            }

            this.boss = this.spriteGrid[6][0];
        }

        for (int n = 0; n < 6; ++n) {
            this.imageCache[n] = null;
        }

        this.spriteCounts[6] = 0;
        System.gc();

        try {
            InputStream in = this.getClass().getResourceAsStream("/bo" + this.levelIndex2);
            int slot = this.frameBase;
            short count = readShort(in);

            // Each record is a byte shifted left 4 for readPackedPixels, then kind, width and
            // height, then packed pixels. Records fill consecutive slots from frameBase.
            for (int n = 0; n < count; ++n) {
                int bits = in.read() << 4;
                int kind = in.read() & 0xff;
                int width = in.read() & 0xff;
                int height = in.read() & 0xff;
                fallFrames[slot] = (short) width;
                animFrames[slot] = (short) kind;
                animDelays[slot] = (short) height;
                short[] pixels = new short[width * height];
                readPackedPixels(in, pixels, bits, (short) 0, palette);
                animSequences[slot] = pixels;
                ++slot;
            }

            in.close();
        } catch (Exception e) {
        }

        this.levelIndex = mission;
        InputStream in = this.getClass().getResourceAsStream("/s" + mission);

        try {
            int tileTypes = in.read() & 0xff;
            byte[] paletteOffsets = new byte[tileTypes];

            for (int n = 0; n < tileTypes; ++n) {
                // Offsets are stored as n<<4, so their low four bits are always 0, and none can
                // equal the -1 that marks a tile type this map never uses. Values 8 and above turn
                // negative in the byte cast; 8 becomes -128.
                paletteOffsets[n] = (byte) (in.read() << 4);
            }

            byte[] usedPalettes = new byte[tileTypes];

            for (int n = 0; n < usedPalettes.length; ++n) {
                usedPalettes[n] = -1;
            }

            this.backgroundColor = readInt(in);
            this.mapStartX = readShort(in);
            this.leftCount = readShort(in);
            this.mapRows = readShort(in);
            // pageCount counts columns from mapStartX to the stored end; updateScroll uses
            // pageCount*16 as a pixel position.
            this.pageCount = this.leftCount - this.mapStartX;
            this.mapWidth = this.leftCount + 8;
            this.solid = new boolean[this.mapWidth * this.mapRows];
            this.keyBytes = new byte[this.mapWidth * this.mapRows];
            this.keyShorts = new short[this.mapWidth * this.mapRows];
            if (this.levelIndex == 2) {
                this.downFlags = new boolean[this.mapWidth * this.mapRows];
            }

            for (int row = 0; row < this.mapRows; ++row) {
                for (int col = 0; col < this.leftCount; ++col) {
                    int idx = row * this.mapWidth + col;
                    this.keyBytes[idx] = (byte) in.read();
                    byte tile = this.keyBytes[idx];
                    if (tile == 7 || tile == 8 || tile == 9 || tile == 18 || tile == 19 || tile == 28 || tile == 29
                            || tile == 26 || tile == 27 || tile == 86 || tile == 87 || tile == 88) {
                        this.solid[idx] = true;
                    } else {
                        this.solid[idx] = false;
                    }

                    if (this.levelIndex == 2) {
                        if (tile != 75 && tile != 17) {
                            this.downFlags[idx] = false;
                        } else {
                            this.downFlags[idx] = true;
                        }
                    }

                    // Tile codes must be below tileTypes and below 128. A larger code throws, and
                    // the catch below abandons the rest of the load.
                    usedPalettes[tile] = paletteOffsets[tile];
                }

                // the first 8 columns are repeated after the end for wrap-around scrolling
                for (int col = 0; col < 8; ++col) {
                    this.keyBytes[row * this.mapWidth + col + this.leftCount] = this.keyBytes[row * this.mapWidth + col];
                    this.solid[row * this.mapWidth + col + this.leftCount] = this.solid[row * this.mapWidth + col];
                    if (this.levelIndex == 2) {
                        this.downFlags[row * this.mapWidth + col + this.leftCount] = this.downFlags[row * this.mapWidth + col];
                    }
                }
            }

            for (int row = 0; row < this.mapRows; ++row) {
                for (int col = 0; col < this.leftCount; ++col) {
                    // The byte is sign-extended before indexing angleTable, so only values 0..127
                    // work. The result is the per-cell manipulation passed to drawPixels.
                    this.keyShorts[row * this.mapWidth + col] = angleTable[(byte) in.read()];
                }

                for (int col = 0; col < 8; ++col) {
                    this.keyShorts[row * this.mapWidth + col + this.leftCount] = this.keyShorts[row * this.mapWidth + col];
                }
            }

            // Only after both grids are read does leftCount grow by the 8 copied columns. From
            // here on it equals mapWidth, serving as the row stride in drawMap and the map length
            // in updateScroll. Moving it above the reading loops would read 8 extra bytes per row.
            this.leftCount += 8;
            short scriptLength = readShort(in);
            this.script = new char[scriptLength];

            for (int n = 0; n < scriptLength; ++n) {
                this.script[n] = (char) readShort(in);
            }

            in.close();
            InputStream paletteIn = this.getClass().getResourceAsStream("t");
            this.loadPalettes(paletteIn, usedPalettes);
            paletteIn.close();
            this.scriptPos = 0;
            this.scrollDistance = 0;
            this.scrollX = 0;
            // scrollY starts at mapRows*4 pixels, and the player is placed 56 pixels below it.
            this.scrollY = this.mapRows << 2;
            this.frameTick = 0;
            this.active = true;
            this.player.setCenter(8, this.scrollY + 56);
            this.player.frameCount = this.hitCodes[this.levelIndex2];
            this.resetCounts();
            this.markDirty(-1);
            this.frameTick = 0;
            this.blinkTimer = 35;
            // When flagBytes is 1, phase 12 starts immediately instead of being reached by
            // scrolling.
            if (this.flagBytes[this.levelIndex] == 1) {
                this.phase = 12;
                this.startLevel(0);
                if (this.isTransition) {
                    this.isTransition = false;
                }
            }

            if (this.levelIndex == 2) {
                this.bonusCooldown = -1;
            }

            for (int n = 0; n < 6; ++n) {
                this.imageCache[n] = null;
            }

            System.gc();
        } catch (Exception e) {
        }
    }

    private void updateScroll() {
        this.scrollX += this.scrollSpeed;
        this.scrollY += this.bombCount;
        if (this.isSolid[this.levelIndex]) {
            // Wrapping is seamless because the last 8 columns copy the first 8, exactly one
            // 128-pixel screen. With leftCount 48 (768 pixels), scrollX 645 becomes 5. The bound
            // also keeps drawMap's ninth column inside the row.
            if (this.phase != 12 && this.scrollX >= (this.leftCount << 4) - 128) {
                this.scrollX -= (this.leftCount << 4) - 128;
            }

            if (this.phase == 12) {
                if (this.flagBytes[this.levelIndex] == 1) {
                    // In phase 12, a mission with flagBytes 1 stops 256 pixels before the map end
                    // and sets isTransition.
                    if (this.scrollX >= (this.leftCount << 4) - 256) {
                        this.scrollSpeed = 0;
                        this.isTransition = true;
                        return;
                    }
                } else if (this.scrollX >= (this.leftCount << 4) - 128) {
                    this.scrollX = this.pageCount << 4;
                    return;
                }
            } else if (this.scrollX >= this.pageCount << 4) {
                this.phase = 12;
                this.startLevel(0);
                return;
            }
        } else if (this.scrollX >= (this.leftCount << 4) - 256) {
            this.scrollX = (this.leftCount << 4) - 256;
            this.scrollSpeed = 0;
            this.phase = 12;
            this._nState = 8;
            // formState 1 reverts to 0. The player is rebuilt from table entry levelIndex2*2 at
            // its current centre and velocity, and spawnEnemy is called with kind 1 at that point.
            if (this.formState == 1) {
                this.delayTimer = 0;
                this.formState = 0;
                this.player.initFromStaticTable(this.levelIndex2 << 1, this.player.getCenterX(), this.player.getCenterY(),
                        this.player.velocityX, this.player.velocityY, this.player.frameCount);
                this.player.setBlend(0);
                this.spawnEnemy(1, this.player.getCenterX(), this.player.getCenterY(), this.player.velocityX,
                        this.player.velocityY);
            }

            this.animFrame = 0;
        }
    }

    private void drawMap() {
        int endX = 128;
        int endY = 112;
        int startX = -(this.scrollX & 0xf);
        int startY = -(this.scrollY & 0xf);
        int col = this.scrollX >> 4;
        int row = this.scrollY >> 4;
        // A partly scrolled view needs a ninth column. scrollX 37 gives col 2, startX -5 and endX
        // 139, so tiles start at -5, 11, ... 123. An aligned view draws exactly 8.
        if (startX != 0) {
            endX = 144 + startX;
        }

        if (startY != 0) {
            endY = 128 + startY + 0;
        }

        startY += 0;
        // While attackPhase is non-zero, every fourth frame is filled with that colour instead of
        // the map.
        if (this.attackPhase != 0 && (this.frameTick & 3) == 0) {
            this.graphics.setColor(this.attackPhase);
            this.graphics.fillRect(0, 0, 128, 112);
            return;
        }

        this.graphics.setColor(this.backgroundColor);

        for (int tileY = startY; tileY < endY; tileY += this.tileSize) {
            // leftCount is the row stride here, so this relies on loadMission having added the 8
            // wrap columns to it. idx then walks right along one row only.
            int idx = row * this.leftCount + col;

            for (int tileX = startX; tileX < endX; tileX += this.tileSize) {
                byte tile = this.keyBytes[idx];
                try {
                    if (tile == 0) {
                        this.graphics.fillRect(tileX, tileY, this.tileSize, this.tileSize);
                    } else {
                        // Tile bitmaps are 16 pixels wide (scan length 16) in 4444 ARGB format. A
                        // failure on one tile only leaves that cell undrawn.
                        this.directGraphics.drawPixels(this.bitmapRows[tile], false, 0, 16, tileX, tileY, this.tileSize,
                                this.tileSize, this.keyShorts[idx], 4444);
                    }
                } catch (Exception e) {
                }

                idx++;
            }

            row++;
        }
    }

    /**
     * Paints synchronously with hitFlag set; serviceRepaints returns only after the paint
     * completes, so later paints see hitFlag false.
     */
    private final void showProgress(int progress) {
        this.bonusCount = progress;
        this.hitFlag = true;
        this.repaint();
        this.serviceRepaints();
        this.hitFlag = false;
    }

    private final void drawLoadingScreen() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 128, 128);
        this.graphics.setColor(-1);
        this.graphics.drawRoundRect(12, 51, 104, 6, 5, 5);
        // progress is used directly as pixels. 0..100 fills the 100-pixel interior of the
        // 104-pixel frame, and larger values overrun it.
        int barWidth = this.bonusCount * 100 / 100;
        this.graphics.setColor(16711680);
        this.graphics.fillRect(14, 53, barWidth, 4);
        this.graphics.setColor(-1);
        drawAnchoredString("loading...", 64, 61, 4);
    }

    /**
     * lastKey2 selects the screen, and unknown values draw nothing. animate runs after any screen
     * while animState is non-zero.
     */
    private void paintScreen() {
        switch (this.lastKey2) {
            case 0:
                this.graphics.setClip(0, 0, 128, 128);
                if (this.imageCache[0] != null) {
                    if (this.introIndex == 1) {
                        this.graphics.setColor(0);
                    } else {
                        this.graphics.setColor(16777215);
                    }

                    this.graphics.fillRect(0, 0, 128, 128);
                    // Subtraction binds before the shift, so this is (128 - width) / 2, which
                    // centres the image.
                    this.graphics.drawImage(this.imageCache[0], 128 - this.imageCache[0].getWidth() >> 1,
                            128 - this.imageCache[0].getHeight() >> 1, 0);
                }
                break;
            case 1:
                this.graphics.setClip(0, 0, 128, 128);
                this.drawTitleScreen(this.animFrame);
                break;
            case 2:
                this.drawTitleScreen(this.animFrame);
                this.drawCursor();
                break;
            case 3:
            case 7:
            case 12: {
                int[] clip = this.saveClip();
                this.graphics.setClip(0, 0, 128, 112);
                // For levelIndex2 1, flashTimer above 18 alternates white and black, and 11..18
                // stays black. For levelIndex2 0, three of every four values are black.
                if (this.flashTimer > 10 && this.levelIndex2 == 1) {
                    if (this.flashTimer > 18 && (this.flashTimer & 1) == 0) {
                        this.graphics.setColor(-1);
                    } else {
                        this.graphics.setColor(0);
                    }

                    this.flashing = true;
                    this.graphics.fillRect(0, 0, 128, 112);
                } else if (this.flashTimer > 0 && (this.flashTimer & 3) < 3 && this.levelIndex2 == 0) {
                    this.graphics.setColor(0);
                    this.flashing = true;
                    this.graphics.fillRect(0, 0, 128, 112);
                } else {
                    this.flashing = false;
                    this.drawMap();
                }

                // Drawn back to front: later groups cover earlier ones, and the player sits
                // between groups 7 and 5.
                this.drawObjects(1);
                this.drawObjects(8);
                if (this.lastKey2 == 12) {
                    this.drawMappedObjects();
                }

                this.drawObjects(2);
                this.drawObjects(3);
                this.drawObjects(7);
                // With blinkTimer set to 35, the player is hidden while it is above 29, then shown
                // only on even values.
                if (this.blinkTimer > 0) {
                    if (this.blinkTimer <= 29 && (this.blinkTimer & 1) == 0) {
                        this.drawPlayer();
                    }
                } else {
                    this.drawPlayer();
                }

                this.drawObjects(5);
                this.drawObjects(4);
                // The HUD comes after the clip is restored, so it is not limited to the 112-pixel
                // play area.
                this.restoreClip(clip);
                this.drawHud();
                if (this.lastKey2 == 7) {
                    if (this.imageCache[0] == null) {
                        try {
                            this.imageCache[0] = Image.createImage("/title3.png");
                        } catch (Exception e) {
                        }
                    }

                    int x = 128 - this.imageCache[0].getWidth() >> 1;
                    int y = 112 - this.imageCache[0].getHeight() >> 1;
                    // Drawn in two slices: the rows from 15 to 15 above the bottom in place, and
                    // the 15-row band from row 75 across the top.
                    this.drawClippedImage(this.imageCache[0], 0, 15, this.imageCache[0].getWidth(),
                            this.imageCache[0].getHeight() - 30, x, y + 15);
                    this.drawClippedImage(this.imageCache[0], 0, 75, this.imageCache[0].getWidth(), 15, x, y);

                    if ((this.frameCount & 3) < 2) {
                        this.graphics.setColor(255);
                    } else {
                        this.graphics.setColor(16777215);
                    }

                    int offset = 0;
                    // On two of every four frames the brackets move 1 pixel outward and turn
                    // white; otherwise they are blue.
                    if ((this.frameCount & 3) >= 2) {
                        offset = 1;
                    }

                    // corner brackets around the selected entry
                    int base = this.cursorIndex << 2;
                    // The lines run 8 pixels across and 4 down from the top-left corner, mirrored
                    // at the bottom-right.
                    this.graphics.drawLine(this.borderRectsB[base] - offset + x, this.borderRectsB[base + 1] - offset + y,
                            this.borderRectsB[base] + 8 - offset + x, this.borderRectsB[base + 1] - offset + y);
                    this.graphics.drawLine(this.borderRectsB[base] - offset + x, this.borderRectsB[base + 1] - offset + y,
                            this.borderRectsB[base] - offset + x, this.borderRectsB[base + 1] - offset + 4 + y);
                    this.graphics.drawLine(this.borderRectsB[base + 2] + offset + x, this.borderRectsB[base + 3] + offset + y,
                            this.borderRectsB[base + 2] - 8 + offset + x, this.borderRectsB[base + 3] + offset + y);
                    this.graphics.drawLine(this.borderRectsB[base + 2] + offset + x, this.borderRectsB[base + 3] + offset + y,
                            this.borderRectsB[base + 2] + offset + x, this.borderRectsB[base + 3] - 4 + offset + y);
                }

                if (this.lastKey2 == 3 && this.frameTick <= 12) {
                    this.graphics.setClip(0, 0, 128, 128);
                    this.graphics.setColor(0);
                    // The bars shrink from 64 pixels each, covering the whole screen, to 0 over 12
                    // ticks; frameTick 6 gives 32.
                    int barHeight = (12 - this.frameTick) * 64 / 12;
                    this.graphics.fillRect(0, 0, 128, barHeight);
                    this.graphics.fillRect(0, 128 - barHeight, 128, barHeight);
                    this.graphics.setColor(-1);
                    // numbers covers levelIndex 0..2; levelIndex 3 has its own title.
                    String[] numbers = new String[]{"1", "2", "3"};
                    String title;
                    if (this.levelIndex == 3) {
                        title = "Final Mission";
                    } else {
                        title = new StringBuffer("Mission ").append(numbers[this.levelIndex]).toString();
                    }

                    drawAnchoredString(title, 64, 48, 4);
                    this.markDirty(-1);
                }
                break;
            }
            case 6:
                this.drawSelectScreen();
                break;
            case 8:
                this.drawDialog("About", "CopyRight \nAcme Game Studio ");
                break;
            case 9:
                this.drawDialog("help",
                        "With the development on the earth, resources are running out. People have united and stared to looking for new energy sources in the universe. In the year UC 01, rare nuclear resources was found on Mars. People began to build base on Mars. Emigration to Mars has also begun from then. On 15th, Feb, UC 45, immigrants on Mars announced their independence from the earth community. On 17th, Feb, UC 47, earth alliance declared war to Mars, which was called the First Universe War. Immigrants on Mars has built a fortress on one of the secondary planet of Mars. Earth alliance deployed their elites troop to infiltrate the fortress, preparing to launch a sudden strike.\n\nControls\uff1a\nleft soft key\uff1aGame Menu\uff1b\nkey up/2\uff1aUP\uff1b\nkey down/8\uff1aDOWN\uff1b\nkey left/4\uff1aLEFT\uff1b\nkey right/6\uff1aRIGHT\uff1b\nkey 5\uff1a\nBOMB\uff1b\nkey 9\uff1aChange Body\uff1b\nkey 3\uff1aChange Direction\uff08Robot\uff09\u3002");
                break;
            case 13:
                if (this.animFrame <= 16) {
                    // The reverse: the bars grow from 0 to 64 each over 16 frames; animFrame 8
                    // gives 32.
                    int barHeight = 64 * this.animFrame / 16;
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, 128, barHeight);
                    this.graphics.fillRect(0, 128 - barHeight, 128, barHeight);
                }
                break;
            case 14:
                this.drawCongratulations();
                break;
            case 16:
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 128, 128);
                this.graphics.setColor(16711680);
                drawAnchoredString("Mission Failed", 64, 128 - this.fontHeight >> 1, 4);
                this.graphics.drawImage(this.hudImages[1], 1, 128 - this.hudImages[1].getHeight(), 0);
                break;
            case 19:
                this.drawOptionMenu(false);
                break;
            case 20:
                this.drawOptionMenu(true);
                break;
            default:
                break;
        }

        if (this.p != 0) {
            this.animate();
        }
    }

   private void drawDialog(String title, String text) {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 128, 128);
      this.graphics.setColor(16777215);
      this.graphics.drawString(title, 128 - this.font.stringWidth(title) >> 1, 0, 0);
      this.graphics.drawRect(0, 0, 127, 111);
      this.drawTextBox(text, this.hitCount, 4, 14, 120, 94);
      this.graphics.drawImage(this.hudImages[1], 1, 128 - this.hudImages[1].getHeight(), 0);
      this.graphics.drawImage(this.hudImages[2], 115, 128 - this.hudImages[1].getHeight(), 0);
   }

   public final void keyPressed(int key) {
      this.heldKey = key;
      // Nokia arrow codes -1 to -4 and keys '2', '8', '4', '6' map to dirPressed 0 up, 1 down, 2
      // left, 3 right.
      switch(this.heldKey) {
      case -4:
      case 54:
         this.dirPressed[3] = true;
         break;
      case -3:
      case 52:
         this.dirPressed[2] = true;
         break;
      case -2:
      case 56:
         this.dirPressed[1] = true;
         break;
      case -1:
      case 50:
         this.dirPressed[0] = true;
      }

      this.keyCode = key;
   }

   public final void keyReleased(int i) {
      switch(i) {
      case -4:
      case 54:
         this.dirPressed[3] = false;
         break;
      case -3:
      case 52:
         this.dirPressed[2] = false;
         break;
      case -2:
      case 56:
         this.dirPressed[1] = false;
         break;
      case -1:
      case 50:
         this.dirPressed[0] = false;
      }

      this.keyReleased = true;
   }

   private void drawClippedImage(Image img, int x1, int y1, int x2, int y2, int x, int y) {
      int[] ai = this.saveClip();
      // x2 and y2 are the clip width and height, and x1 and y1 the source offset inside img. The
      // caller's clip is restored afterwards.
      this.graphics.setClip(x, y, x2, y2);
      this.graphics.drawImage(img, x - x1, y - y1, 0);
      this.restoreClip(ai);
   }

   private void drawNumber(int value, int x, int y) {
      String s = Integer.toString(value);

      for(int i = 0; i < s.length(); ++i) {
         // Each character is read as a digit and picks a 7-pixel cell of the digit strip, so value
         // must not be negative.
         int w = s.charAt(i) - 48;
         this.drawClippedImage(this.hudImages[0], 7 * w, 0, 7, 8, x + i * 7, y);
      }

   }

   private void setScore(int s) {
      // The cap keeps the score to eight digits.
      if(s > 99999999) {
         s = 99999999;
      }

      // one bonus for every 100000 points crossed
      int previous;
      // The count rises by at most one per call, so a jump from 95000 to 210000 adds a single
      // bonus.
      if(s > this.score && (previous = this.score / 100000) < s / 100000) {
         ++this.bonusCount3;
         this.markDirty(2);
      }

      this.score = s;
      this.markDirty(0);
   }

   private void addScore(int s) {
      // Every call also adds 100 per multiplier step, so 50 points at multiplier 3 add 350.
      this.setScore(this.score + s + 100 * this.difficulty);
   }

   private void markDirty(int i) {
      // A negative index marks every HUD element.
      if(i < 0) {
         for(int j = 0; j < this.brickHit.length; ++j) {
            this.brickHit[j] = true;
         }
      } else {
         this.brickHit[i] = true;
      }

   }

   private void drawHud() {
      boolean flag = false;

      for(int i = 0; i < 6; ++i) {
         // Any set flag repaints the whole strip, after which every element below redraws, so the
         // flags act all-or-nothing.
         if(this.brickHit[i]) {
            this.graphics.setClip(0, 0, 128, 128);
            flag = true;
            this.graphics.setColor(13500418);
            this.graphics.fillRect(0, 112, 128, 16);
            this.graphics.setColor(0);
            this.graphics.drawLine(0, 112, 128, 112);
            this.graphics.setColor(11184810);
            this.graphics.drawLine(0, 113, 128, 113);
            this.graphics.fillRect(11, 114, 4, 14);
            this.graphics.fillRect(74, 114, 4, 14);
            this.graphics.fillRect(108, 114, 4, 14);
            this.graphics.drawRect(16, 115, 12, 12);
            this.graphics.drawRect(88, 115, 12, 12);
            this.graphics.fillRect(31, 114, 42, 14);
            this.graphics.fillRect(28, 116, 3, 10);
            this.graphics.setColor(0);
            this.graphics.fillRect(12, 114, 2, 14);
            this.graphics.fillRect(75, 114, 2, 14);
            this.graphics.fillRect(109, 114, 2, 14);
            this.graphics.fillRect(17, 116, 11, 11);
            this.graphics.fillRect(89, 116, 11, 11);
            this.graphics.drawLine(27, 117, 31, 117);
            this.graphics.drawLine(27, 124, 31, 124);
            break;
         }
      }

      if(flag || this.dirty2) {
         this.drawEnergyBar(32, 115, 40, 5);
         this.dirty2 = false;
      }

      // The timer bar redraws every frame while tickCount is not negative.
      if(flag || this.tickCount >= 0) {
         this.drawTimerBar(32, 121, 40, 6);
      }

      this.drawImageWithTransform(this.hudImages[3], 70, 1, 0);
      this.drawNumber(this.score, 82, 3);
      if(flag || this.brickHit[2]) {
         // The box holds one digit, so the count shows at most 9.
         this.drawNumber(this.bonusCount3 > 9?9:this.bonusCount3, 18, 117);
      }

      if(flag || this.brickHit[1]) {
         this.drawNumber(this.lives, 90, 117);
      }

      if(flag || this.brickHit[4]) {
         this.graphics.drawImage(this.hudImages[1], 1, 128 - this.hudImages[1].getHeight(), 0);
         if(this.phase == 7) {
            this.graphics.drawImage(this.hudImages[2], 115, 128 - this.hudImages[1].getHeight(), 0);
         }
      }

      // All flags are cleared here, so a markDirty request lasts one frame.
      for(int j = 0; j < 6; ++j) {
         this.brickHit[j] = false;
      }

   }

   private final void drawSelectScreen() {
      // If images from another screen are cached, the whole cache is dropped so the select images
      // load again.
      if(this.imageCache[2] != null) {
         for(int j = 0; j < 6; ++j) {
            this.imageCache[j] = null;
         }
      }

      int y;
      if(this.imageCache[0] == null) {
         try {
            this.imageCache[0] = Image.createImage("/select0.png");
            this.imageCache[1] = Image.createImage("/select1.png");
         } catch (Exception ignored) {
         }
      }

      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 128, 128);
      int i1;
      // An 8-frame pulse over the level's three colorTable entries: first, second, third, second,
      // two frames each.
      if((this.frameCount & 7) < 2) {
         i1 = this.colorTable[this.levelIndex2 * 3];
         this.graphics.setColor(i1);
      } else if((this.frameCount & 7) < 4) {
         i1 = this.colorTable[this.levelIndex2 * 3 + 1];
         this.graphics.setColor(i1);
      } else if((this.frameCount & 7) < 6) {
         i1 = this.colorTable[this.levelIndex2 * 3 + 2];
         this.graphics.setColor(i1);
      } else {
         i1 = this.colorTable[this.levelIndex2 * 3 + 1];
         this.graphics.setColor(i1);
      }

      for(y = 0; y < 20; ++y) {
         this.graphics.drawLine(0, y * 12, 128, y * 12);
         this.graphics.drawLine(y * 12, 0, y * 12, 128);
      }

      this.graphics.setColor(7929995);
      this.graphics.fillRect(0, 8, 128, 17);
      this.graphics.setColor(15224063);
      this.graphics.drawLine(0, 7, 128, 7);
      this.graphics.drawLine(0, 25, 128, 25);
      // A highlight 30 pixels wide at x 13, 49 or 85, centred on the icons at 28, 64 and 100.
      this.graphics.fillRect(13 + this.levelIndex2 * 36, 8, 30, 17);
      this.graphics.drawImage(this.imageCache[1], 0, 31, 0);
      this.drawImageWithTransform(this.imageCache[1], 0, 31 + this.imageCache[1].getHeight(), 2);
      this.drawImageWithTransform(this.imageCache[1], 128 - this.imageCache[1].getWidth(), 31, 1);
      this.drawImageWithTransform(this.imageCache[1], 128 - this.imageCache[1].getWidth(), 31 + this.imageCache[1].getHeight(), 3);
      this.graphics.drawImage(this.imageCache[0], 15, 48, 0);
      this.drawImageWithTransform(this.imageCache[0], 15, 48 + this.imageCache[0].getHeight(), 2);
      this.drawImageWithTransform(this.imageCache[0], 15 + this.imageCache[0].getWidth(), 48, 1);
      this.drawImageWithTransform(this.imageCache[0], 15 + this.imageCache[0].getWidth(), 48 + this.imageCache[0].getHeight(), 3);
      Sprite[] asprite = this.spriteGrid[1];
      asprite[0].initFromStaticTable(0, 28, 16, 0, 0, 1);
      asprite[1].initFromStaticTable(2, 64, 16, 0, 0, 1);
      asprite[2].initFromStaticTable(4, 100, 16, 0, 0, 1);
      asprite[0].paint(this.directGraphics, this.scrollY);
      asprite[1].paint(this.directGraphics, this.scrollY);
      asprite[2].paint(this.directGraphics, this.scrollY);
      // In each 32-frame cycle the player shows frame levelIndex2 * 2 for 15 frames and the next
      // frame for 17.
      int playerFrame = (this.frameCount & 31) < 15?this.levelIndex2 << 1:(this.levelIndex2 << 1) + 1;
      this.player.initFromStaticTable(playerFrame, 64, 64, 0, 0, 1);
      this.player.setCenter(40, this.scrollY + 70);
      this.player.paint(this.directGraphics, this.scrollY);
      (asprite = this.spriteGrid[4])[0].initFromStaticTable(18, 45, this.scrollY, 0, 0, 0);
      asprite[0].setCenter(40, this.scrollY + 70);
      // The effect plays frames 0-3 at cycle steps 13-16, then again at steps 30, 31, 0 and 1,
      // spanning the wrap.
      if((this.frameCount & 31) >= 13 && (this.frameCount & 31) < 17) {
         asprite[0].setFrameIndex((this.frameCount & 31) - 13);
         asprite[0].paint(this.directGraphics, this.scrollY);
      } else if((this.frameCount & 31) >= 30 || (this.frameCount & 31) < 2) {
         if((this.frameCount & 31) >= 30) {
            asprite[0].setFrameIndex((this.frameCount & 31) - 30);
         } else {
            asprite[0].setFrameIndex((this.frameCount & 31) + 2);
         }

         asprite[0].paint(this.directGraphics, this.scrollY);
      }

      asprite = this.spriteGrid[2];

      for(y = 0; y < 6; ++y) {
         asprite[y].initFromStaticTable(22 + this.levelIndex2, 0, 0, 0, 0, 1);
         // colorBytes holds 12 bytes per level, an x, y pair for each of the six sprites. x
         // alternates between +0 and +8 every two frames.
         asprite[y].setCenter(this.colorBytes[(y << 1) + this.levelIndex2 * 12] + ((this.frameCount & 3) < 2?0:8), this.colorBytes[(y << 1) + 1 + this.levelIndex2 * 12]);
         if(this.levelIndex2 == 2) {
            if(y == 0) {
               asprite[y].setFrameIndex(1);
            } else if(y == 3) {
               asprite[y].setFrameIndex(1);
               asprite[y].setBlend(2);
            } else if(y == 4) {
               asprite[y].setFrameIndex(1);
               asprite[y].setBlend(2);
            } else if(y == 5) {
               asprite[y].setBlend(5);
            }
         } else {
            asprite[y].setBlend(0);
         }

         asprite[y].paint(this.directGraphics, this.scrollY);
      }

      this.graphics.drawImage(this.hudImages[1], 1, 128 - this.hudImages[1].getHeight(), 0);
      this.graphics.drawImage(this.hudImages[2], 115, 128 - this.hudImages[1].getHeight(), 0);
   }

   private void drawTimerBar(int x, int y, int width, int height) {
      // Integer form of (15 - tickCount) * (width - 2) / 15, since 3840 is 15 << 8. With width 40,
      // tickCount 0 fills all 38 inner pixels. With tickCount 5 it gives 2560 * 9728 / 3840 =
      // 6485, and 6485 >> 8 = 25.
      int fill = (15 - this.tickCount << 8) * (width - 2 << 8) / 3840 >> 8;
      this.graphics.setColor(0);
      this.graphics.fillRect(x, y, width, height);
      this.graphics.setColor(11141375);
      this.graphics.fillRect(x + 1, y + 1, fill, height - 2);
      this.graphics.setColor(16777215);
      this.graphics.drawLine(x + 2, y + 2, x + fill, y + 2);
      this.graphics.setColor(16755455);
      this.graphics.drawLine(x + 2, y + 3, x + fill, y + 3);
   }

   private void drawEnergyBar(int x, int y, int width, int height) {
      // Integer form of frameCount * (width - 2) / hitCodes[levelIndex2]. With width 40 on level
      // 0, frameCount 7 gives 112 * 608 / 240 = 283, and 283 >> 4 = 17. frameCount 15 fills all
      // 38.
      int fill = (this.player.frameCount << 4) * (width - 2 << 4) / (this.hitCodes[this.levelIndex2] << 4) >> 4;
      this.graphics.setColor(0);
      this.graphics.fillRect(x, y, width, height);
      this.graphics.setColor(16776960);
      this.graphics.fillRect(x + 1, y + 1, fill, height - 2 >> 1);
      this.graphics.setColor(16711680);
      this.graphics.fillRect(x + 1, y + 1 + (height - 2 >> 1), fill, height - 2 - (height - 2 >> 1));
   }

   private boolean isBlocked(int x, int y) {
      // x is relative to the view and is shifted by scrollX into map pixels, with 16-pixel tiles.
      // Any y of 0 or less, or at or past mapRows * 16, counts as open.
      return y > 0 && y < this.mapRows << 4 && this.solid[(this.scrollX + x >> 4) + (y >> 4) * this.mapWidth];
   }

   // snaps the sprite so that its bottom edge lies on the next tile boundary
   private static void alignActor(Sprite s) {
      // Example: y 20 and height 24 put the bottom at 44, which moves to 48, so y becomes 24. A
      // bottom already on a boundary, such as 32, still moves a whole tile down to 48.
      s.posY = (s.posY + s.height >> 4 << 4) + 16 - s.height;
   }

   private void chaseTarget(Sprite actor) {
      if(actor.getCenterX() < 64) {
         actor.posX += this.nextRandomByte() >> 2;
      } else {
         actor.posX -= this.nextRandomByte() >> 2;
      }

      if(actor.getCenterY() < this.scrollY + 56) {
         actor.posY += this.nextRandomByte() >> 2;
      } else {
         actor.posY -= this.nextRandomByte() >> 2;
      }

      // The random nudge repeats by recursion until the actor neither overlaps the player nor lies
      // outside the 112-pixel view starting at scrollY.
      if(actor.overlaps(this.player) || actor.isOffScreenClip(this.scrollY, 112)) {
         this.chaseTarget(actor);
      }

   }

   private boolean hitsWall(Sprite actor) {
      // Probes 3 pixels beyond the leading edge, at the middle of the other axis. An actor with dx
      // and dy both 0 never hits.
      if(actor.velocityX > 0 && this.isBlocked(actor.posX + actor.width + 3, actor.getCenterY())) {
         return true;
      } else if(actor.velocityX < 0 && this.isBlocked(actor.posX - 3, actor.getCenterY())) {
         return true;
      } else if(actor.velocityY > 0 && this.isBlocked(actor.getCenterX(), actor.posY + actor.height + 3)) {
         return true;
      } else {
         return actor.velocityY < 0 && this.isBlocked(actor.getCenterX(), actor.posY - 3);
      }
   }

   private void updateDirection(Sprite actor) {
      if(actor.velocityX > 0) {
         actor.velocityX = 0;
         // Turns horizontal motion into vertical. It goes down only when the tile 3 pixels below
         // is open, the ground one and two tiles lower is not blocked under both probes, and the
         // way up is blocked or the actor is near the top. Otherwise it goes up.
         if(!this.isBlocked(actor.getCenterX(), actor.posY + actor.height + 3) && (actor.posY + actor.height + 19 > this.mapRows || !this.isBlocked(actor.getCenterX(), actor.posY + actor.height + 19) || !this.isBlocked(actor.posX + actor.width + 3, actor.posY + actor.height + 19)) && (actor.posY + actor.height + 35 > this.mapRows || !this.isBlocked(actor.getCenterX(), actor.posY + actor.height + 35) || !this.isBlocked(actor.posX + actor.width + 3, actor.posY + actor.height + 35)) && (actor.posY < 3 || this.isBlocked(actor.getCenterX(), actor.posY - 3))) {
            actor.velocityY = 3;
         } else {
            actor.velocityY = -3;
         }
      } else if(actor.velocityX < 0) {
         actor.velocityX = 0;
         if(!this.isBlocked(actor.getCenterX(), actor.posY + actor.height + 3) && (actor.posY + actor.height + 19 > this.mapRows || !this.isBlocked(actor.getCenterX(), actor.posY + actor.height + 19) || !this.isBlocked(actor.posX - 3, actor.posY + actor.height + 19)) && (actor.posY + actor.height + 35 > this.mapRows || !this.isBlocked(actor.getCenterX(), actor.posY + actor.height + 35) || !this.isBlocked(actor.posX - 3, actor.posY + actor.height + 35)) && (actor.posY < 3 || this.isBlocked(actor.getCenterX(), actor.posY - 3))) {
            actor.velocityY = 3;
         } else {
            actor.velocityY = -3;
         }
      } else if(actor.velocityY > 0) {
         actor.velocityY = 0;
         // Turns vertical motion into horizontal. It goes right when the left side is blocked at 3
         // pixels, or one or two tiles further left is blocked both at mid-height and just beyond
         // the leading edge, or when the right side is open. Otherwise it goes left.
         if(actor.posX >= 3 && this.isBlocked(actor.posX - 3, actor.getCenterY()) || actor.posX >= 19 && this.isBlocked(actor.posX - 19, actor.getCenterY()) && this.isBlocked(actor.posX - 19, actor.posY + actor.height + 3) || actor.posX >= 35 && this.isBlocked(actor.posX - 35, actor.getCenterY()) && this.isBlocked(actor.posX - 35, actor.posY + actor.height + 3) || !this.isBlocked(actor.posX + actor.width + 3, actor.getCenterY())) {
            actor.velocityX = 3;
         } else {
            actor.velocityX = -3;
         }
      } else if(actor.velocityY < 0) {
         actor.velocityY = 0;
         if(actor.posX >= 3 && this.isBlocked(actor.posX - 3, actor.getCenterY()) || actor.posX >= 19 && this.isBlocked(actor.posX - 19, actor.getCenterY()) && this.isBlocked(actor.posX - 19, actor.posY - 3) || actor.posX >= 35 && this.isBlocked(actor.posX - 35, actor.getCenterY()) && this.isBlocked(actor.posX - 35, actor.posY - 3) || !this.isBlocked(actor.posX + actor.width + 3, actor.getCenterY())) {
            actor.velocityX = 3;
         } else {
            actor.velocityX = -3;
         }
      }

      // The new direction is tested again, and the turn repeats by recursion until the probe ahead
      // is open.
      if(this.hitsWall(actor)) {
         this.updateDirection(actor);
      }

   }

   private void placeBoss() {
      this.boss.posY = 10;
      this.boss.posX = this.scrollX + 128 + 4;

      // Steps down one tile at a time from y 10. It stops at the first row where both downFlags
      // probes are set, and the loop has no other exit.
      while(!this.isGroundBelow()) {
         this.boss.posY += 16;
      }

   }

   private boolean isGroundBelow() {
      return this.downFlags[(this.scrollX + this.boss.posX + 11 >> 4) + (this.boss.posY + 8 >> 4) * this.mapWidth] && this.downFlags[(this.scrollX + this.boss.posX + 11 >> 4) + (this.boss.posY + 36 >> 4) * this.mapWidth];
   }

   private boolean canPass(int mode, int x, int y) {
      // Here the boss counts as twice its height. Too near the top, or with that doubled bottom
      // within 4 pixels of the map end, no mode passes.
      if(y <= 5 || y + (this.boss.height << 1) + 4 >= this.mapRows << 4) {
         return false;
      } else {
         // Mode 0 probes the left edge and mode 1 the right edge. Mode 2 probes the top row at x +
         // 11 and x + 42, and mode 3 the row under the doubled height.
         switch(mode) {
         case 0:
            return this.downFlags[(this.scrollX + x >> 4) + (y + 8 >> 4) * this.mapWidth] && this.downFlags[(this.scrollX + x >> 4) + (y + 32 >> 4) * this.mapWidth];
         case 1:
            return this.downFlags[(this.scrollX + x + this.boss.width >> 4) + (y + 8 >> 4) * this.mapWidth] && this.downFlags[(this.scrollX + x + this.boss.width >> 4) + (y + 32 >> 4) * this.mapWidth];
         case 2:
            return this.downFlags[(this.scrollX + x + 11 >> 4) + (y >> 4) * this.mapWidth] && this.downFlags[(this.scrollX + x + 42 >> 4) + (y >> 4) * this.mapWidth];
         case 3:
            return this.downFlags[(this.scrollX + x + 11 >> 4) + (y + (this.boss.height << 1) >> 4) * this.mapWidth] && this.downFlags[(this.scrollX + x + 42 >> 4) + (y + (this.boss.height << 1) >> 4) * this.mapWidth];
         default:
            return false;
         }
      }
   }

   /**
    * dir 2 scans upward and dir 3 downward, in 4-pixel steps, up to mapRows - 1 of them. Mode 1
    * tests the right edge and any other mode the left edge. Any other dir returns false.
    */
   private boolean checkPath(int dir, int mode) {
      switch(dir) {
      case 2:
         if(mode == 1) {
            for(int j = 0; j < this.mapRows - 1; ++j) {
               if(this.canPass(1, this.boss.posX, this.boss.posY - (j << 2))) {
                  return true;
               }
            }
         } else {
            for(int k = 0; k < this.mapRows - 1; ++k) {
               if(this.canPass(0, this.boss.posX, this.boss.posY - (k << 2))) {
                  return true;
               }
            }
         }
         break;
      case 3:
         if(mode == 1) {
            for(int l = 0; l < this.mapRows - 1; ++l) {
               if(this.canPass(1, this.boss.posX, this.boss.posY + (l << 2))) {
                  return true;
               }
            }
         } else {
            for(int i1 = 0; i1 < this.mapRows - 1; ++i1) {
               if(this.canPass(0, this.boss.posX, this.boss.posY + (i1 << 2))) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   private int indexOfActor(Sprite actor) {
      Sprite[] actors = this.spriteGrid[6];

      // Only the first spriteCounts[6] entries are searched, and -1 means the actor is not among
      // them.
      for(int i = 0; i < this.spriteCounts[6]; ++i) {
         if(actor == actors[i]) {
            return i;
         }
      }

      return -1;
   }

   public final void paint(Graphics g) {
      // graphics and directGraphics are set only while paint runs, so drawing helpers must be
      // called from inside it. The DirectGraphics is taken from this Graphics each time.
      this.graphics = g;
      this.directGraphics = DirectUtils.getDirectGraphics(this.graphics);
      this.graphics.setFont(this.font);
      if(this.hitFlag) {
         this.drawLoadingScreen();
      } else {
         this.paintScreen();
      }

      this.directGraphics = null;
      this.graphics = null;
   }

   // packs a 0xRRGGBB colour into a 16-bit 4444 pixel value
   private static short toColor4444(int rgb) {
      // Each channel's top nibble is kept: red goes to bits 8-11, green to 4-7 and blue to 0-3.
      // For example 0xFF8040 becomes 0x0F84.
      return (short)((rgb & 0xf00000) >> 12 | (rgb & 0xf000) >> 8 | (rgb & 0xf0) >> 4 | (rgb & 0xf000) >> 16);
   }

   public final void hideNotify() {
      // Clearing every direction keeps a key held at hide time from staying pressed.
      for(int i = 0; i <= 3; ++i) {
         this.dirPressed[i] = false;
      }

      if(this.phase == 3 || this.phase == 12) {
         this.cursorIndex = 0;
         this.pushY(7);
         this.markDirty(4);
      }

   }

   // anchor bits: 1 right, 4 horizontal centre, 2 bottom, 8 vertical centre
   private void drawAnchoredString(String s, int x, int y, int anchor) {
      int stringWidth = this.font.stringWidth(s);
      if((anchor & 1) != 0) {
         x -= stringWidth;
      } else if((anchor & 4) != 0) {
         x -= stringWidth >> 1;
      }

      // With a 13-pixel font, bottom anchoring moves y up 12 and vertical centring moves it up 5.
      if((anchor & 2) != 0) {
         y -= this.fontHeight - 1;
      } else if((anchor & 8) != 0) {
         y -= (this.fontHeight >> 1) - 1;
      }

      this.graphics.drawString(s, x, y, 0);
   }
}
