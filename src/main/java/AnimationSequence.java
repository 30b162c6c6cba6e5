import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A frame-timed animation. Instances are recycled through a static pool that obtain and release
 * share.
 */
public class AnimationSequence {

    private static Vector pool = new Vector();

    /** Used to indicate a looping animation. */
    public static final int LOOP_FOREVER = -1;

    /** The x coordinate on the screen where this animation is drawn. */
    public int x;

    /** The y coordinate on the screen where this animation is drawn. */
    public int y;

    /** The loop count of this animation. */
    public int loopCount;

    /** The frames in this frame set. */
    private Image frames[];

    /** The offset to horizontally draw this frame. */
    private int frameOffsetX[];

    /** The offset to vertically draw this frame. */
    private int frameOffsetY[];

    /** The anchor point of this frame. */
    private int frameAnchor[];

    /** The amount of times in milliseconds each frame is played. */
    private long frameTimes[];

    /** The index of the current frame being played. */
    private int currentFrame;

    /** The amount of time that has passed. */
    private long elapsedTime;

    /** The number of loops that have been rendered. */
    private int loopsDone;

    public static AnimationSequence
        obtain(Image[] frames, long[] frameTimes) {
        AnimationSequence anim;
        if (pool.size() > 0) {
            // Takes the oldest released instance. init resets its playback state.
            anim = (AnimationSequence)pool.firstElement();
            pool.removeElement(anim);
            anim.init(frames, frameTimes);
        } else {
            anim = new AnimationSequence(frames, frameTimes);
        }
        return anim;
    }

    public static void release(AnimationSequence anim) {
        // The caller must stop using anim after release, because obtain may hand it out again
        // reinitialized.
        pool.addElement(anim);
    }

    /**
     * Class constructor.
     *
     * @param frames the frames in this frame set
     */
    private AnimationSequence(Image[] frames, long[] frameTimes) {
        init(frames, frameTimes);        
    }

    /**
     * With null frames the previous arrays are kept, which for a pooled instance are the last
     * animation's. If frames is not null, frameTimes must not be null either.
     */
    public void init(Image[] frames, long[] frameTimes) {
        // Set the frames.
        if (frames != null) {
            // Copies the arrays, so later changes to the caller's arrays have no effect.
            this.frames = new Image[frames.length];
            for (int i = 0; i < frames.length; i++) {
                this.frames[i] = frames[i];
            }
            this.frameTimes = new long[frameTimes.length];
            for (int i = 0; i < frameTimes.length; i++) {
                this.frameTimes[i] = frameTimes[i];
            }
            // Default frame offsets to 0.
            frameOffsetX = new int[frames.length];
            for (int i = 0; i < frames.length; i++) {
                frameOffsetX[i] = 0;
            }
            frameOffsetY = new int[frames.length];
            for (int i = 0; i < frames.length; i++) {
                frameOffsetY[i] = 0;
            }
            // Default anchor points to 0.
            frameAnchor = new int[frames.length];
            for (int i = 0; i < frames.length; i++) {
                frameAnchor[i] = 0;
            }
        }

        // Default player settings.
        currentFrame = -1;
        // currentFrame stays -1 until advance or restart. loopCount -1 equals LOOP_FOREVER, so by
        // default the animation loops forever.
        elapsedTime = 0;
        loopCount = -1;
        loopsDone = 0;
    }

    /**
     * Sets the horizontal offset of the frames.
     *
     * @param offsetX
     *   the horizontal offset of the frames
     */
    public void setOffsetX(int[] offsetX) {
        // The length may differ from the frame count, and the getters do not check the index.
        this.frameOffsetX = new int[offsetX.length];
        for (int i = 0; i < offsetX.length; i++) {
            this.frameOffsetX[i] = offsetX[i];
        }
    }

    /**
     * Sets the vertical offset of the frames.
     *
     * @param offsetY
     *   the vertical offset of the frames
     */
    public void setOffsetY(int[] offsetY) {
        this.frameOffsetY = new int[offsetY.length];
        for (int i = 0; i < offsetY.length; i++) {
            this.frameOffsetY[i] = offsetY[i];
        }
    }

    /**
     * Sets the anchor point of the frames.
     *
     * @param anchor the anchor point of the frames
     */
    public void setAnchors(int[] anchor) {
        this.frameAnchor = new int[anchor.length];
        for (int i = 0; i < anchor.length; i++) {
            this.frameAnchor[i] = anchor[i];
        }
    }

    /**
     * Determine if this animation is still playing.  Returns true if
     * this animation has not finished playing.
     *
     * @return true if this animation has not finished playing
     */
    public boolean isPlaying() {
        // A loopCount of 0 means the animation never counts as playing.
        return loopCount == LOOP_FOREVER ? true : loopsDone < loopCount;
    }

    /**
     * Gets a frame of this frame set.
     *
     * @param frame the index of the frame to get
     *
     * @return the frame
     */
    public Image getFrame(int frame) {
    	// Out-of-range indexes return null, including -1 before the first advance.
    	if (frame < 0 || frame >= frames.length)
    		return null;
        return frames[frame];
    }

    /**
     * Gets the offset to horizontally draw this frame.
     *
     * @param frame the index of the frame
     *
     * @return the  offset to horizontally draw this frame
     */
    public int getFrameOffsetX(int frame) {
        // Throws ArrayIndexOutOfBoundsException for -1 or any index past the array.
        return frameOffsetX[frame];
    }

    /**
     * Gets the offset to vertically draw this frame.
     *
     * @param frame the index of the frame
     *
     * @return the offset to vertically draw this frame
     */
    public int getFrameOffsetY(int frame) {
        return frameOffsetY[frame];
    }

    /**
     * Gets the anchor point of this frame.
     *
     * @param frame the index of the frame
     *
     * @return the anchor point of this frame
     */
    public int getFrameAnchor(int frame) {
        return frameAnchor[frame];
    }

    /**
     * Gets the index of the current frame being played.
     *
     * @return the index of this frame
     */
    public int getCurrentFrame() {
        return currentFrame;
    }

    /** Restarts the playing of this frame set. */
    public void restart() {
        // Keeps loopCount, so a finished animation plays again.
        currentFrame = 0;
        elapsedTime = 0;
        loopsDone = 0;
    }

    /**
     * Advances the frame being played by a specified amount of time.
     *
     * @param deltaTime the amount of time that has passed
     */
    public void advance(long deltaTime) {
        // Return if the animation is finished playing.
        if (loopCount != LOOP_FOREVER && loopsDone >= loopCount) {
            return;
        }

        // Advance the frame.
        elapsedTime += deltaTime;
        // Walks from frame 0 on every call, summing frame times. frameTimes must be non-empty.
        long totalTime = 0;
        int frame = 0;
        // The test is strict, so a frame holds until its end time is passed. Example: times
        // {100,100} with elapsed 250 pass frames 0 and 1, wrap with elapsed 50 and one loop done,
        // and stop on frame 0.
        while ((totalTime + frameTimes[frame]) < elapsedTime) {
            totalTime += frameTimes[frame];
            frame++;
            if (frame >= frameTimes.length) {
                frame = 0;
                // Keeps the overshoot, so time carries over into the next loop.
                elapsedTime -= totalTime;
                totalTime = 0;
                loopsDone++;
            }
        }
        currentFrame = frame;
    }
}
