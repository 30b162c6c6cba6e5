/*
 * Imitates Nokia FullCanvas as a full-screen lcdui Canvas.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API FullCanvas, which no registry serves: a canvas that takes
 * the whole screen.
 */
public abstract class FullCanvas extends Canvas {

    /** Class constructor. Switches the canvas to full-screen mode. */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
