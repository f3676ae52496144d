// Stands in for the Nokia UI API (com.nokia.mid.ui) on MIDP 2 / MicroEmulator, which has no such package.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    // The DirectGraphics draws on g itself.
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
