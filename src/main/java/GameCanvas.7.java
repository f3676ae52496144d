import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas for the whole game, drawn for a 128x128 display; the scrolling map occupies
 * the top 128x112.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private int levelIndex2 = 0;
    private final byte[] hitCodes = {15, 14, 13};
    private final byte[] fireRates = {3, 4, 5};
    private int tickCount = 0;
    private int formState = 0;
    private int delayTimer = 0;
    private int animState;
    private int phase;
    private int lastKey2;
    private Graphics graphics;
    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int fontHeight = font.getHeight();
    private int animFrame;
    private int levelIndex;
    private byte[] buffer = new byte[16];
    private int inputState;
    private boolean running;
    private Random random;
    private int frameCount;
    private static short[] decodeTable;
    public static short[] animFrames;
    public static short[] animDelays;
    private short[][] bitmapRows;
    public static short[][] animSequences;
    public static short[] fallFrames;
    private int backgroundColor;
    public static short[] frameIndexes;
    public static int frameCount2;
    private int frameBase = 0;
    public static short[][] tileFrames;
    public static short[] bgPalette;
    public static short[] enemyFrames;
    public static short[] bossFrames;
    public static short[] pattern;
    private int darkMode = 1;
    private Image[] imageCache = new Image[6];
    private boolean active;
    /**
     * One bracket rectangle per menu entry, as x1, y1, x2, y2 relative to the centred image.
     * cursorIndex must be 0..4.
     */
    private final short[] borderRectsB = {
            -2, -2, 45, 13,
            -2, 13, 45, 28,
            -2, 28, 45, 43,
            -2, 43, 45, 58,
            -2, 58, 45, 73};
    private Sprite[][] spriteGrid;
    private byte[] spriteCounts;
    private Sprite player;
    private Sprite boss;
    private boolean flashing;
    private int flashTimer;
    private int blinkTimer;
    private int state;
    private int attackPhase;
    private char[] scriptData;
    private int scriptPos;
    private int frameTick;
    private int bonusCount2;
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
    private int scrollY;
    private int scrollSpeed;
    private int bombCount;
    private int bonusCount;
    private boolean hitFlag;
    private int cursorIndex;
    public static short[] angleTable;
    private int bonusTime;
    private DirectGraphics directGraphics;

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

            in.read(data, 0, size);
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
        this.scriptData = null;
        // References are dropped and gc requested first, so the old mission's data is not held
        // alongside the new.
        System.gc();
        if (this.isSolid[mission]) {
            try {
                InputStream in = this.getClass().getResourceAsStream("/b" + this.flagBytes[mission]);
                this.loadRom(in);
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
                readPackedPixels(in, pixels, bits, (short) 0, decodeTable);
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
            this.scriptData = new char[scriptLength];

            for (int n = 0; n < scriptLength; ++n) {
                this.scriptData[n] = (char) readShort(in);
            }

            in.close();
            InputStream paletteIn = this.getClass().getResourceAsStream("t");
            this.loadPalettes(paletteIn, usedPalettes);
            paletteIn.close();
            this.scriptPos = 0;
            this.bonusCount2 = 0;
            this.scrollX = 0;
            // scrollY starts at mapRows*4 pixels, and the player is placed 56 pixels below it.
            this.scrollY = this.mapRows << 2;
            this.frameTick = 0;
            this.active = true;
            this.player.setBox(8, this.scrollY + 56);
            this.player.frameCount = this.hitCodes[this.levelIndex2];
            this.clearPools();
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
                this.bonusTime = -1;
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
            if (this.scrollX >= (this.leftCount << 4) - 128) {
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
            this.state = 8;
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
        drawText("loading...", 64, 61, 4);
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
                    if (this.darkMode == 1) {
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

                    drawText(title, 64, 48, 4);
                    this.markDirty(-1);
                }
                break;
            }
            case 6:
                this.drawSelectScreen();
                break;
            case 8:
                this.drawTextPage("About", "CopyRight \nAcme Game Studio ");
                break;
            case 9:
                this.drawTextPage("help",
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
                this.drawEndingScreen();
                break;
            case 16:
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 128, 128);
                this.graphics.setColor(16711680);
                drawText("Mission Failed", 64, 128 - this.fontHeight >> 1, 4);
                this.graphics.drawImage(this.hudImages[1], 1, 128 - this.hudImages[1].getHeight(), 0);
                break;
            case 19:
                this.drawMenu(false);
                break;
            case 20:
                this.drawMenu(true);
                break;
            default:
                break;
        }

        if (this.animState != 0) {
            this.animate();
        }
    }
}
