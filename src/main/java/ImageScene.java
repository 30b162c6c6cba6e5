import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for scenes. It holds the scene images in a vector indexed by image ID, and any slot
 * may be null.
 */
public abstract class ImageScene {

    /** The images for this scene. */
    private Vector images;

    /** Class constructor. */
    public ImageScene() {
        images = new Vector();
    }

    /**
     * Updates the scene.
     *
     * @param elapsedTime
     *   the amount of time that has passed during the last frame
     */
    public abstract void update(long elapsedTime);

    /**
     * Paints the scene.
     *
     * @param g The graphics object
     */
    public abstract void paint(Graphics g);

    /**
     * Processes key press events.
     *
     * @param gameAction
     *   the game action for the key
     * @param keyCode
     *   the key code of the key
     */
    public abstract void keyPressed(int gameAction, int keyCode);

    /**
     * Processes key release events.
     *
     * @param gameAction
     *   the game action for the key
     * @param keyCode
     *   the key code of the key
     */
    public abstract void keyReleased(int gameAction, int keyCode);

    /**
     * Processes long key press events.  Called periodically while a key
     * is held down.
     *
     * @param gameAction
     *   the game action for the key
     * @param keyCode
     *   the key code of the key
     */
    public abstract void keyRepeated(int gameAction, int keyCode);

    /** Shows the scene.  Called when the scene is made visible. */
    public abstract void show();

    /** Hides the scene.  Called when the scene is removed. */
    public abstract void hide();

    /**
     * Adds an image to the scene.
     *
     * @param imageID
     *  the ID of the image
     * @param image
     *  the image
     * @param left
     *  not used
     * @param top
     *  not used
     */
    public final void setImage(
        int imageID, Image image, int left, int top) throws IOException {
        // A negative imageID passes this test, and setElementAt then throws
        // ArrayIndexOutOfBoundsException.
        if (imageID < images.size()) {
            images.setElementAt(image, imageID);
        } else {
            // Grows the vector so imageID becomes a valid index, and the slots in between are
            // null. Example: with size 2, setImage(5, ...) gives size 6 with slots 2 to 4 null.
            images.setSize(imageID + 1);
            images.setElementAt(image, imageID);
        }
    }

    /**
     * Gets a scene image by its ID.  Returns null if the image with the
     * specified ID was not found.
     *
     * @param id
     *   the ID of the image
     *
     * @return the image with the specified ID
     */
    public final Image getImage(int id) {
    	// The catch covers negative IDs, which pass the size check but fail in elementAt. Unset
    	// slots also return null.
    	try {
    		if (id >= images.size()) {
    			return null;
    		}
    		return (Image)images.elementAt(id);
    	} catch (ArrayIndexOutOfBoundsException ex) {
    		return null;
    	}
    }

    /**
     * Draws an image on the scene with a specified transform.
     *
     * @param g
     *   the graphics object
     * @param imageID
     *   the ID of the image to draw
     * @param x
     *   the x coordinate
     * @param y
     *   the y coordinate
     * @param anchor
     *   the rendering anchor for the image
     * @param manipulation
     *   the direct graphics manipulation flags for the image
     */
    public final void drawImageTransformed(
        Graphics g, int imageID, int x, int y, int anchor, int manipulation) {

        // DirectGraphics is needed because plain Graphics cannot apply the manipulation flags. An
        // unknown ID draws nothing.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        Image image = getImage(imageID);
        if (image != null) {
            dg.drawImage(image, x, y, anchor, manipulation);
        }
    }

    /**
     * Draws an image on the scene.
     *
     * @param g
     *   the graphics object
     * @param imageID
     *   the ID of the image to draw
     * @param x
     *   the x coordinate
     * @param y
     *   the y coordinate
     * @param anchor
     *   the rendering anchor for the image
     */
    public final void drawImage(
        Graphics g, int imageID, int x, int y, int anchor) {

        Image image = getImage(imageID);
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Clears a scene image by its ID.
     *
     * @param id
     *   the ID of the image
     */
    public final void clearImage(int id) {
        // The id must be below the current size or this throws. The size is kept, so the other IDs
        // keep their slots.
        images.setElementAt(null, id);
    }

    /** Clears all the scene images. */
    public final void clearImages() {
        // Resets the size to zero, so getImage returns null for every ID afterwards.
        images.removeAllElements();
    }
}
