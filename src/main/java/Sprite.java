/*
 * Holds one on-screen game object: its position, velocity, life, animation frames, a hit box and
 * an externally supplied int slot array, drawn through Nokia's DirectGraphics. One of the two init
 * methods loads size, hit box and frame count from the GameCanvas sprite tables or part tables. It
 * must run before advanceFrame, paint or paintPart, because the frames array only exists after
 * that call. Each move() call adds the velocity to the top-left position. directionTo and
 * turnTowards aim the sprite at another one using twelve compass-like sectors. overlaps compares
 * the hit boxes of two sprites, which are offsets from the top-left corner.
 */
import com.nokia.mid.ui.DirectGraphics;

public final
class Sprite
{
    public short kind;
    public short life;
    public int posX;
    public int posY;
    public short width;
    public short height;
    public byte velocityX;
    public byte velocityY;
    private byte halfWidth;
    private byte halfHeight;
    private short boxX;
    private short boxY;
    private short boxWidth;
    private short boxHeight;
    public short transform;
    public byte mode = 0;
    private byte[] frames;
    public byte frameIndex;
    /**
     * The array reference is kept, not copied, so slot writes here are seen by whoever else holds
     * the same array.
     */
    private int[] slots; // attribute slot array
    // (x, y) unit vectors scaled by 256 for each of the 12 directions
    private static final short[] DIRECTION_TABLE;

    public
    Sprite(int[] slots)
    {
        this.slots = slots;
    }

    public final void initFromSpriteTables(int type, int centerX, int centerY, int velX, int velY, int initialLife)
    {
        velocityX = (byte)velX;
        velocityY = (byte)velY;
        life = (short)initialLife;
        width = GameCanvas.spriteWidths[type];
        height = GameCanvas.spriteHeights[type];
        kind = (short)type;
        // Types at or above hitboxCount have no table entry, so their hit box is the whole width
        // by height rectangle.
        if(kind < GameCanvas.hitboxCount)
        {
            boxX = GameCanvas.spriteHitboxes[type * 4 + 0];
            boxY = GameCanvas.spriteHitboxes[type * 4 + 1];
            boxWidth = GameCanvas.spriteHitboxes[type * 4 + 2];
            boxHeight = GameCanvas.spriteHitboxes[type * 4 + 3];
        } else
        {
            boxX = 0;
            boxY = 0;
            boxWidth = width;
            boxHeight = height;
        }
        // The halves must be set before setCenter, which subtracts them. Integer division makes
        // odd sizes lean left and up: a width of 15 gives 7.
        halfWidth = (byte)(width / 2);
        halfHeight = (byte)(height / 2);
        setCenter(centerX, centerY);
        // initFrames divides by width and indexes by kind, so both must already be assigned.
        initFrames();
        frameIndex = 0;
    }

    public final void initFromPartTables(int type, int centerX, int centerY, int velX, int velY, int initialLife)
    {
        velocityX = (byte)velX;
        velocityY = (byte)velY;
        life = (short)initialLife;
        width = GameCanvas.partWidths[type];
        height = GameCanvas.partHeights[type];
        kind = (short)type;
        // Only the first nine part types have hit box entries in partHitboxes.
        if(kind < 9)
        {
            boxX = GameCanvas.partHitboxes[type * 4 + 0];
            boxY = GameCanvas.partHitboxes[type * 4 + 1];
            boxWidth = GameCanvas.partHitboxes[type * 4 + 2];
            boxHeight = GameCanvas.partHitboxes[type * 4 + 3];
        } else
        {
            boxX = 0;
            boxY = 0;
            boxWidth = width;
            boxHeight = height;
        }
        halfWidth = (byte)(width / 2);
        halfHeight = (byte)(height / 2);
        setCenter(centerX, centerY);
        initPartFrames();
        frameIndex = 0;
    }

    public final void setTransform(int value)
    {
        transform = (short)value;
    }

    private final void initFrames()
    {
        int count;
        // The strip holds frames side by side, so strip width divided by frame width gives the
        // frame count, with a minimum of one. A 64-wide strip with width 16 gives frames 0 to 3.
        if((count = GameCanvas.spriteStripWidths[kind] / width) <= 0)
            count = 1;
        frames = new byte[count];
        for(byte frame = 0; frame < count; frame++)
            frames[frame] = frame;

    }

    private final void initPartFrames()
    {
        int count;
        if((count = GameCanvas.partStripWidths[kind] / width) <= 0)
            count = 1;
        frames = new byte[count];
        for(byte frame = 0; frame < count; frame++)
            frames[frame] = frame;

    }

    public final int getSlot(int index)
    {
        return slots[index];
    }

    public final int exchangeSlot(int index, int value)
    {
        int previous = slots[index];
        slots[index] = value;
        return previous;
    }

    public final int getSlotThenIncrement(int index)
    {
        int previous = slots[index];
        slots[index]++;
        return previous;
    }

    public final void setBox(int x, int y, int w, int h)
    {
        boxX = (short)x;
        boxY = (short)y;
        boxWidth = (short)w;
        boxHeight = (short)h;
    }

    public final int getCenterX()
    {
        return posX + halfWidth;
    }

    public final int getCenterY()
    {
        return posY + halfHeight;
    }

    public final void setCenter(int centerX, int centerY)
    {
        posX = centerX - halfWidth;
        posY = centerY - halfHeight;
    }

    /**
     * The edge tests are asymmetric. The left edge of this box equal to the other box's right edge
     * counts as overlap, but the right edge of this box equal to the other box's left edge does
     * not.
     */
    public final boolean overlaps(Sprite sprite)
    {
        return posX + boxX + boxWidth > sprite.posX + sprite.boxX && posX + boxX <= (sprite.posX + sprite.boxX) + sprite.boxWidth && posY + boxY + boxHeight > sprite.posY + sprite.boxY && posY + boxY <= (sprite.posY + sprite.boxY) + sprite.boxHeight;
    }

    public final void setFrameIndex(int index)
    {
    	frameIndex = (byte)index;
    }

    public final void advanceFrame()
    {
        frameIndex++;
        if(frameIndex >= frames.length)
            frameIndex = 0;
    }

    public final void turnTowards(Sprite sprite, int speed)
    {
        setVelocityFromDirection(directionTo(sprite), speed);
    }

    public final void setVelocityFromDirection(int direction, int speed)
    {
        // The direction is first reduced to 0..11. The table component is multiplied by speed,
        // then shifted right by 8 to undo the 256 scale. For speed 4 and direction 1, this gives x
        // = 4*128>>8 = 2 and y = 4*-221>>8 = -4, since the shift rounds down.
        direction %= 12;
        velocityX = (byte)(speed * DIRECTION_TABLE[direction << 1] >> 8);
        velocityY = (byte)(speed * DIRECTION_TABLE[(direction << 1) + 1] >> 8);
    }

    public final byte directionTo(Sprite sprite)
    {
        // The direction is measured between the two sprites' centers, not their corners.
        return computeDirection(posX + halfWidth, posY + halfHeight, sprite.posX + sprite.halfWidth, sprite.posY + sprite.halfHeight);
    }

    // Maps the vector between two points to one of 12 direction sectors (slope scaled by 256)
    private static byte computeDirection(int fromX, int fromY, int toX, int toY)
    {
        int dx = toX - fromX;
        int dy = toY - fromY;
        // A vertical line cannot produce a slope. Straight down gives 6, straight up gives 0, and
        // identical points fall through to 9.
        if(dx == 0)
        {
            if(dy > 0)
                return 6;
            return dy >= 0 ? (byte)9 : (byte)0;
        }
        // For dx=10 and dy=5 the slope is 128. It lies between 69 and 256, so the result is sector
        // 4, right of the down-right diagonal's upper neighbour. When dx is negative, the sign of
        // the slope is flipped relative to dy, so the left-side branches mirror the right side.
        int slope = (dy << 8) / dx;
        if(dx > 0)
        {
            if(slope >= 69)
            {
                if(slope < 256)
                    return 4;
                return slope >= 955 ? (byte)6 : (byte)5;
            }
            if(slope <= -69)
            {
                if(slope > -256)
                    return 2;
                return slope <= -955 ? (byte)0 : (byte)1;
            } else
            {
                return 3;
            }
        }
        if(slope >= 69)
        {
            if(slope < 256)
                return 10;
            return slope >= 955 ? (byte)0 : (byte)11;
        }
        if(slope <= -69)
        {
            if(slope > -256)
                return 8;
            return slope <= -955 ? (byte)6 : (byte)7;
        } else
        {
            return 9;
        }
    }

    public final void move()
    {
        posX += velocityX;
        posY += velocityY;
    }

    public final int squaredDistanceTo(Sprite sprite)
    {
        // Measured between top-left corners and left squared, so callers compare it against
        // squared thresholds.
        return (sprite.posX - posX) * (sprite.posX - posX) + (sprite.posY - posY) * (sprite.posY - posY);
    }

    public final void paint(DirectGraphics graphics, int scrollY)
    {
        byte frame;
        // frameIndex picks an entry of frames, and that entry times width is the x offset into the
        // strip. A negative entry draws nothing.
        if((frame = frames[frameIndex]) >= 0)
            graphics.drawPixels(GameCanvas.spritePixels[kind], true, frame * width, GameCanvas.spriteStripWidths[kind], posX, posY - scrollY, width, height, GameCanvas.manipulations[transform], DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    public final void paintPart(DirectGraphics graphics, int scrollY)
    {
        byte frame = frames[frameIndex];
        // Only paintPart catches exceptions from drawing; they are printed and the frame is
        // skipped.
        try {
        	if(frame >= 0)
        		graphics.drawPixels(GameCanvas.partPixels[kind], true, frame * width, GameCanvas.partStripWidths[kind], posX, posY - scrollY, width, height, GameCanvas.manipulations[transform], DirectGraphics.TYPE_USHORT_4444_ARGB);
        } catch (Exception ex) {
                ex.printStackTrace();
        }

    }

    public final boolean isOffScreen(int screenHeight)
    {
        // The right edge is fixed at 176 and the bottom at screenHeight, both compared in the same
        // coordinates as posY without scroll.
        return posX + width < 0 || posY + height < 0 || posX >= 176 || posY >= screenHeight;
    }

    public final boolean isOffScreenClip(int top, int viewHeight)
    {
        // The visible band runs from top up to, but not including, top + viewHeight.
        return posX + width < 0 || posY + height < top || posX >= 176 || posY >= top + viewHeight;
    }

    public final void setLifeToFrames()
    {
        // This uses the frames length, replacing the life passed to the init methods.
        life = (short)frames.length;
    }

    static 
    {
        // Pairs are ordered clockwise from straight up, with y growing downward: index 0 is up, 3
        // is right, 6 is down and 9 is left. Each pair has a length close to 256.
        DIRECTION_TABLE = (new short[] {
            0, -256, 128, -221, 221, -128, 256, 0, 221, 128,
            128, 221, 0, 256, -128, 221, -221, 128, -256, 0,
            -221, -128, -128, -221
        });
    }
}
