/*
 * Declares only drawImage and the two flip constants, in a class built from a Graphics, whereas
 * Nokia's DirectGraphics is an interface got through DirectUtils that also has pixel and polygon
 * methods.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone's Nokia UI API DirectGraphics, which no registry serves. It draws
 * transformed images through Graphics.drawRegion.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    /** The Sprite transforms by clockwise quarter turn, unmirrored then mirrored. */
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
        Sprite.TRANS_MIRROR_ROT270
    };

    private Graphics graphics;

    DirectGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Draws an image flipped and then rotated counter-clockwise.
     *
     * @param image
     *   the image
     * @param x
     *   the x coordinate
     * @param y
     *   the y coordinate
     * @param anchor
     *   the anchor, 0 meaning top left
     * @param manipulation
     *   the FLIP_ flags plus counter-clockwise degrees (90, 180 or 270), 0 for none
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
        // Counter-clockwise degrees become clockwise quarter turns.
        int turns = (4 - (manipulation & 0x1FF) / 90 % 4) % 4;
        // A vertical flip is a horizontal flip turned half way round.
        if ((manipulation & FLIP_VERTICAL) != 0) {
            mirror = !mirror;
            turns = (turns + 2) % 4;
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
            TRANSFORMS[(mirror ? 4 : 0) + turns], x, y, anchor);
    }
}
