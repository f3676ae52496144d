// Stands in for the Nokia UI API (com.nokia.mid.ui) on MIDP 2 / MicroEmulator, which has no such package.
// Only the two calls the game makes, done with MIDP 2 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    // MIDP transforms by clockwise quarter turns, without and with a mirror done before the turn
    private static final int[] TURNS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT270};
    private static final int[] MIRROR_TURNS = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    // Nokia first turns the image counter-clockwise, then flips it vertically, then horizontally.
    // A turn followed by a mirror is the mirror followed by the opposite turn, and a vertical flip
    // is a mirror and a half turn.
    static int toTransform(int manipulation) {
        boolean vertical = (manipulation & FLIP_VERTICAL) != 0;
        boolean mirror = ((manipulation & FLIP_HORIZONTAL) != 0) != vertical;
        int ccw = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        int cw = mirror ? ccw : 360 - ccw;
        if (vertical) {
            cw += 180;
        }
        return (mirror ? MIRROR_TURNS : TURNS)[cw / 90 % 4];
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y, anchor);
    }

    // Only TYPE_USHORT_4444_ARGB pixels (0xARGB in a short).
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                // one nibble per byte, then times 0x11 turns each nibble n into the byte nn
                int c = ((p & 0xF000) << 12 | (p & 0xF00) << 8 | (p & 0xF0) << 4 | (p & 0xF)) * 0x11;
                argb[row * width + col] = transparency ? c : c | 0xFF000000;
            }
        }
        Image img = Image.createRGBImage(argb, width, height, true);
        g.drawRegion(img, 0, 0, width, height, toTransform(manipulation), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
