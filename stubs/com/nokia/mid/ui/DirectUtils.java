/*
 * Imitates Nokia DirectUtils, wrapping the given Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone's Nokia UI API DirectUtils, which no registry serves.
 */
public class DirectUtils {

    /**
     * Gets a DirectGraphics that draws on the given Graphics.
     *
     * @param g
     *   the graphics object
     *
     * @return the direct graphics object
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
