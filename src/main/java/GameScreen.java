import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * A full-screen canvas. The UI thread queues key events, and the game thread delivers them to the
 * current scene in fixed 33 ms steps.
 */
public class GameScreen extends FullCanvas implements Runnable {

    public static boolean soundEnabled = true;

    private final Vector stringTables = new Vector();

    /** The desired canvas width. */
    public static int width = 176;

    /** The desired canvas height. */
    public static int height = 208;

    /** The paint lock. */
    public static Object paintLock = new Object();

    /** The MIDI player. */
    private Player midiPlayer;
    
    /** The x offset to horizontally draw on the canvas. */
    public static int offsetX;

    /** The y offset to vertically draw on the canvas. */
    public static int offsetY;

    /** The current scene. */
    private ImageScene currentScene;

    /** The logic thread. */
    private Thread gameThread;

    /** Flag indicating if the game is running. */
    private boolean running;

    /** The rendering font. */
    public static Font font;

    /** Flag indicating if the currentScene is ready to be rendered. */
    public boolean sceneReady = true;
    
    /** The 'key pressed' event ID. */
    private static final int EVENT_PRESS = 0;

    /** The 'key released' event ID. */
    private static final int EVENT_RELEASE = 1;

    /** The 'key repeated' event ID. */
    private static final int EVENT_REPEAT = 2;

    /** The maximum number of key events in the input queue. */
    private static final int QUEUE_SIZE = 32;

    /** The input queue. */
    private int[][] inputQueue;

    /** The index in the queue to read from. */
    private int inputReadIndex;

    /** The index in the queue to write to. */
    private int inputWriteIndex;

    private MIDlet midlet;

    public GameScreen(MIDlet midlet) {
        try {
            // A failed load is ignored, which leaves the tables empty, and getString then throws.
            loadStrings("/0.dat");
        } catch (Exception ex) {}
        this.midlet = midlet;
        // Initialize the input queue.
        inputQueue = new int[QUEUE_SIZE][2];
        inputReadIndex = 0;
        inputWriteIndex = 0;                
        
        // Construct the rendering font.
        font = Font.getFont(
            Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Set the game state.
        currentScene = null;
        running = true;

        // Construct and start the game thread.
        gameThread = new Thread(this);
        // Starts in the constructor, so run sees currentScene as null until setScene is called.
        gameThread.start();                
    }

    public void run() {
    	try {
    		long timeOffset = 0;
    		long startTime = System.currentTimeMillis();
    		while (running) {

    			// Run one update for every 33 ms that have passed.
    			timeOffset += System.currentTimeMillis() - startTime;
    			// After a long pause, several steps run back to back. Example: 100 ms gives 3
    			// updates with 1 ms carried over.
    			while (timeOffset > 33) {
    				timeOffset -= 33;

    				// Update the canvas.
    				if (currentScene != null) {
    					// Holding the lock through dispatch and update makes the UI thread's
    					// queueInput wait. The nested pollInput relocks the same monitor, which
    					// Java allows.
    					synchronized (inputQueue) {
    						int[] key;
    						// Drains every queued event before the step's update.
    						while (true) {
    							key = pollInput();

    							if (key != null) {
    								final int gameAction = getGameAction(key[1]);
    								final int keyCode = key[1];

    								switch (key[0]) {
    								case EVENT_PRESS:                                     
    									currentScene.keyPressed(gameAction, keyCode);
    									break;
    								case EVENT_RELEASE:
    									currentScene.keyReleased(gameAction, keyCode);
    									break;
    								case EVENT_REPEAT:
    									currentScene.keyRepeated(gameAction, keyCode);
    									break;
    								}
    							}

    							if (key == null) {
    								break;
    							}
    						}
    						currentScene.update(33);
    					}
    				}

    			}
    			// Sleep for 33 ms between frames.
    			try {
    				// Timing from here counts the sleep toward the next step, but not the updates
    				// just run.
    				startTime = System.currentTimeMillis();
    				Thread.sleep(33);
    				// Only requests a repaint; paint runs later on the UI thread.
    				repaint();
    			} catch (final InterruptedException ex) {}
    		}    		
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }

    public void paint(Graphics g) {
        // If the current scene is not ready, skip this frame.
        if (!sceneReady) {
            return;
        }
        synchronized (paintLock) {
            // Render the current scene.
            if (currentScene != null) {
                // Set the rendering offset.
                g.setFont(font);
                // Centres the fixed width × height area. Example: a 240×320 screen gives offsets
                // of 32 and 56.
                offsetX = (getWidth() - width) / 2;
                offsetY = (getHeight() - height) / 2;
                g.setClip(offsetX, offsetY, width, height);
                currentScene.paint(g);
                offsetX = -(getWidth() - width) / 2;
                offsetY = -(getHeight() - height) / 2;
            }
        }
    }

    public void setScene(ImageScene scene) {
        // scene must not be null, because show is called on it.
        sceneReady = false;
        if (this.currentScene != null) {
            this.currentScene.hide();
        }
        this.currentScene = scene;       
        this.currentScene.show();
        sceneReady = true;
    }

    public void keyPressed(int keyCode) {
        queueInput(EVENT_PRESS, keyCode);
    }

    public void keyReleased(int keyCode) {
        queueInput(EVENT_RELEASE, keyCode);
    }

    public void keyRepeated(int keyCode) {
        queueInput(EVENT_REPEAT, keyCode);
    }

    public void queueInput(int event, int keyCode) {
        synchronized (inputQueue) {
            // The queue counts as full when advancing the write index would reach the read index,
            // and the event is then dropped. Example: read 0 and write 31 give 32 % 32 = 0.
            if ((inputWriteIndex + 1) % QUEUE_SIZE == inputReadIndex) {
                return;
            }
            inputQueue[inputWriteIndex][0] = event;
            inputQueue[inputWriteIndex][1] = keyCode;
            inputWriteIndex++;
            if (inputWriteIndex == QUEUE_SIZE) {
                inputWriteIndex = 0;
            }                
        }
    }

    public int[] pollInput() {
        synchronized (inputQueue) {
            if (inputWriteIndex == inputReadIndex) {
                return null;
            }
            // Returns the stored array, not a copy.
            final int key[] = inputQueue[inputReadIndex];
            inputReadIndex++;
            if (inputReadIndex == QUEUE_SIZE) {
                inputReadIndex = 0;
            }            
            return key;
        }
    }
    
    public void quit() {
        ((UrbanTactics)midlet).destroyApp(true);
    }
    
    /**
     * Closes any previous player first. Exceptions are ignored, so a missing resource just leaves
     * no music. Per Player.setLoopCount, -1 loops indefinitely.
     */
    public void playMidi(String resourceName, int numLoops) {
        if (!soundEnabled) {
            return;
        }
        try {
            // stop any playing MIDI
            if (midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.close();
                midiPlayer = null;
            }
            
            // read the midi into a player
            midiPlayer =
                Manager.createPlayer(
                    getClass().getResourceAsStream(resourceName),
                    "audio/midi");
            
            // play the MIDI
            midiPlayer.realize();
            midiPlayer.prefetch();
            // Starts from the beginning even if the media was already positioned.
            midiPlayer.setMediaTime(0);
            midiPlayer.setLoopCount(numLoops);
            midiPlayer.start();
        } catch (final Exception ex) {}
    }

    public void stopMidi() {
        try {
            if (midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.close();
                midiPlayer = null;
            }
        } catch (final Exception ex) {}
    }
    
    /**
     * Reads the whole resource into memory, then parses it. The format is a signed byte table
     * count; for each table, a byte entry count; for each entry, a byte string count followed by
     * that many readUTF strings. Counts above 127 read as negative.
     */
    public void loadStrings(final String fileName) throws Exception {
        final InputStream in = getClass().getResourceAsStream(fileName);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        try {
            while ((b = in.read()) != -1) {
                out.write(b);
            }
        } finally {
            in.close();
        }
        final DataInputStream data =
            new DataInputStream(
                new ByteArrayInputStream(out.toByteArray()));
        stringTables.setSize(data.readByte());
        for (int i = 0; i < stringTables.size(); i++) {
            final Vector table = new Vector();
            table.setSize(data.readByte());
            for (int j = 0; j < table.size(); j++) {
                final byte length = data.readByte();
                // Entries with a count of 0 or less stay null.
                if (length > 0) {
                    final String[] strings = new String[length];
                    for (int k = 0; k < strings.length; k++) {
                        strings[k] = data.readUTF();
                    }
                    table.setElementAt(strings, j);
                }
            }
            // An empty table leaves its slot null.
            if (table.size() > 0) {
                stringTables.setElementAt(table, i);
            }
        }
    }

    public final String[] getString(int table, int id) {
        // Returns null for an entry with no strings. A null table slot throws
        // NullPointerException, and an index past the size throws ArrayIndexOutOfBoundsException.
        return (String[])((Vector)stringTables.elementAt(table)).elementAt(id);
    }
}
