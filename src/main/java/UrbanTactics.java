import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class UrbanTactics extends MIDlet {

	/**
	 * Common random number generator.
	 */
	public static Random rng;
	static {
		rng = new Random(System.currentTimeMillis());
	}
	
	/**
	 * Retrieves a random integer.
	 * @param range The maximum value.
	 * @return A random value between zero and range, exclusive.
	 */
	public static int randomBelow(int range) {
	    // A range of zero returns zero instead of failing on a remainder by zero. For a positive
	    // range the result is 0 to range - 1.
	    if (range == 0)
	        return 0;
	    return Math.abs(rng.nextInt() % range);
	}
	
	/**
	 * The screen of the running game, kept over a pause.
	 */
	private GameScreen screen;

	/**
	 * Starts the MIDlet.
	 */
	public void startApp() {
		// The lights are set on each start, which includes a resume after pauseApp. A resume goes
		// on with the screen and game already made.
		DeviceControl.setLights(0, 100);
		if (screen != null)
			return;
		screen = new GameScreen(this);
		Display.getDisplay(this).setCurrent(
			screen
		);
		screen.setScene(new MenuScreen(screen, null, null));
	}

	/**
	 * Pauses the MIDlet's operation.
	 */
	public void pauseApp() {
	}

	/**
	 * Stops MIDlet's operation.
	 * @param unconditional Whether the destruction is unconditional.
	 */
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

}
