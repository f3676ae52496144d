// Stands in for the Nokia UI API (com.nokia.mid.ui) on MIDP 2 / MicroEmulator, which has no such package.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

// A canvas that covers the whole screen.
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
