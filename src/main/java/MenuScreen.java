/*
 * Runs the game's front end as a state machine: two timed splash screens, a main menu carousel, a
 * level briefing, an upgrade shop, a key-map picture and a loading screen, then hands control to a
 * Battlefield scene. The StateMachine holds the current TransitionMap, and three methods branch on
 * it: addListener builds the widgets and images for the state it is given, paint draws that state,
 * and keyPressed routes input. menuToken moves along a fixed chain from splash to exit, and
 * errorToken leads from the key map back to the menu. Progress is shared through Battlefield's
 * static fields (currentLevel, coins, upgradeLevels) and persisted in the record stores "ut"
 * (progress) and "s" (sound setting).
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MenuScreen extends ImageScene implements Listener {

    /**
     * Minimum Battlefield.currentLevel for each upgrade row; a row is disabled while the current
     * level is below its entry, e.g. row 5 needs level 2.
     */
    public static final byte[] unlockLevels;
    /**
     * Base price per upgrade row; buying the next level costs base times (current level + 1), so
     * row 0 costs 480 from level 0 and 960 from level 1.
     */
    public static final int[] upgradeCosts;
    private GameScreen screen;
    /**
     * Index into the main menu labels; the FIRE switch treats 0 as auto play, 1 as new game, 2 as
     * continue, 3 as key bindings, 4 as sound and 5 as quit.
     */
    private int selected;
    /**
     * Selected row in the upgrade list, kept within 0..items.length-1 by prevUpgrade and
     * nextUpgrade.
     */
    private int upgradeIndex;
    /**
     * Flipped between 1 and -1 by update every 300 ms so the menu arrows shift back and forth.
     */
    private int blinkOffset;
    private long elapsed;
    /**
     * Set by the paint thread and polled in startGame's busy-wait, which is why both flags are
     * volatile.
     */
    private volatile boolean loaded;
    private volatile boolean finished;
    /**
     * Built while the loading screen is painted, and given to the screen when the exit state is
     * entered.
     */
    private Battlefield levelSession;
    private Widget mainPanel;
    private Widget infoPanel;
    private ScrollPane levelList;
    private TextBlock titleLabel;
    private TextBlock subtitleLabel;
    private TextBlock hintLabel;
    private TextBlock costLabel;
    private TextBlock scoreLabel;
    private TextBlock[] items;
    private Widget[] itemBars;
    private StateMachine stateMachine;
    /**
     * Enables menu entry 0; true only when the constructor received a background scene.
     */
    private boolean autoEnabled;
    private boolean showHint;
    /**
     * Event objects compared by identity; menuToken drives every forward transition, and
     * errorToken only leads from the key map back to the menu.
     */
    private Object menuToken;
    private Object errorToken;
    /**
     * Opened on entering the level briefing, where only the header is read; the Battlefield built
     * in the loading state reads the rest and the stream is closed afterwards.
     */
    private InputStream levelStream;
    private String levelTitle;
    private String levelSubtitle;
    private String levelMessage;
    private String levelNotes;
    private int levelNumber;
    private int levelFlagA;
    private int levelFlagB;
    /**
     * Static maps shared by all instances; each constructor registers its own tokens on them.
     */
    public static TransitionMap stateSplashNokia = new TransitionMap();
    public static TransitionMap stateSplashLogo = new TransitionMap();
    public static TransitionMap stateMenu = new TransitionMap();
    public static TransitionMap stateLevels = new TransitionMap();
    public static TransitionMap stateUpgrade = new TransitionMap();
    public static TransitionMap stateKeymap = new TransitionMap();
    public static TransitionMap stateLoading = new TransitionMap();
    public static TransitionMap stateExit = new TransitionMap();
    /**
     * Set by startGame so the next menu paint shows the loading text and releases the wait.
     */
    private boolean startRequested;
    /**
     * Read once in the constructor; gates the continue entry.
     */
    private boolean hasSave;

    /**
     * Wires the state chain, picks the starting menu entry, loads the sound setting and checks for
     * a save before entering the first state.
     */
    public MenuScreen(GameScreen screen, ImageScene background, TransitionMap state) {
        this.elapsed = 0L;
        this.loaded = false;
        this.finished = false;
        this.startRequested = false;
        this.screen = screen;
        this.blinkOffset = 1;
        this.showHint = false;
        this.menuToken = new Object();
        this.errorToken = new Object();
        // Forward chain under menuToken: splash, logo, menu, levels, upgrade, key map, loading,
        // exit.
        MenuScreen.stateSplashNokia.putTarget(this.menuToken, MenuScreen.stateSplashLogo);
        MenuScreen.stateSplashLogo.putTarget(this.menuToken, MenuScreen.stateMenu);
        MenuScreen.stateMenu.putTarget(this.menuToken, MenuScreen.stateLevels);
        MenuScreen.stateLevels.putTarget(this.menuToken, MenuScreen.stateUpgrade);
        MenuScreen.stateUpgrade.putTarget(this.menuToken, MenuScreen.stateKeymap);
        // The key map has two exits: errorToken returns to the menu and menuToken goes on to
        // loading.
        MenuScreen.stateKeymap.putTarget(this.errorToken, MenuScreen.stateMenu);
        MenuScreen.stateKeymap.putTarget(this.menuToken, MenuScreen.stateLoading);
        MenuScreen.stateLoading.putTarget(this.menuToken, MenuScreen.stateExit);
        this.stateMachine = new StateMachine(this);
        // With a background, auto play is offered and selected first; without one, selection
        // starts on entry 1 so the cursor never rests on a dead entry.
        if (background != null) {
            this.autoEnabled = true;
            this.selected = 0;
        } else {
            this.autoEnabled = false;
            this.selected = 1;
        }
        this.loadSettings();
        this.hasSave = this.hasSaveRecord();
        // A null state starts from the first splash; any other state resumes the flow there.
        if (state == null) {
            this.stateMachine.setState(MenuScreen.stateSplashNokia);
        }
        else {
            this.stateMachine.setState(state);
        }
    }

    /**
     * Draws only the current state, over a black-cleared game area; returns at once once finished
     * is set.
     */
    public final void paint(final Graphics g) {
        if (this.finished) {
            return;
        }
        final TransitionMap currentState = this.stateMachine.getState();
        g.setColor(0);
        g.fillRect(GameScreen.offsetX, GameScreen.offsetY, GameScreen.width, GameScreen.height);
        if (currentState == MenuScreen.stateSplashNokia) {
            this.drawImage(g, 5, GameScreen.offsetX + GameScreen.width / 2, GameScreen.offsetY + GameScreen.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (currentState == MenuScreen.stateSplashLogo) {
            // The logo splash is drawn on a white fill instead of the black one.
            g.setColor(16777215);
            g.fillRect(GameScreen.offsetX, GameScreen.offsetY, GameScreen.width, GameScreen.height);
            this.drawImage(g, 0, GameScreen.offsetX + GameScreen.width / 2, GameScreen.offsetY + GameScreen.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (currentState == MenuScreen.stateMenu) {
            // The menu picture is loaded here on first paint, because entering the menu state
            // clears all images; if loading fails, drawing goes on with slot 1 as it stands.
            if (this.getImage(1) == null) {
                try {
                    this.setImage(1, Image.createImage("/splash.png"), 0, GameScreen.width);
                }
                catch (IOException ex) {}
            }
            this.drawImage(g, 1, GameScreen.offsetX, GameScreen.offsetY, Graphics.TOP | Graphics.LEFT);
            // After startGame asks for a start, one frame shows the loading text and then sets
            // both flags, which ends startGame's wait and stops later painting.
            if (this.startRequested) {
                final int h = g.getFont().getHeight();
                g.setColor(TextBlock.HIGHLIGHT_COLOR);
                g.drawString(this.screen.getString(0, 1)[0], GameScreen.offsetX + GameScreen.width / 2, GameScreen.offsetY + GameScreen.height - 3 - h / 2, Graphics.BASELINE | Graphics.HCENTER);
                this.loaded = true;
                this.finished = true;
            }
            else {
                int j = 4;
                final int h = GameScreen.font.getHeight();
                // Entry 0 is drawn in the dim color when auto play is off, and entry 2 when there
                // is no save; every other entry uses the highlight color.
                if (this.selected == 0) {
                    if (this.autoEnabled) {
                        g.setColor(TextBlock.HIGHLIGHT_COLOR);
                    }
                    else {
                        g.setColor(-12892085);
                    }
                }
                else if (this.selected == 2) {
                    if (this.hasSave) {
                        g.setColor(TextBlock.HIGHLIGHT_COLOR);
                    }
                    else {
                        g.setColor(-12892085);
                    }
                }
                else {
                    g.setColor(TextBlock.HIGHLIGHT_COLOR);
                }
                // The sound entry takes its label from a separate string set while sound is off.
                if (this.selected == 4 && !GameScreen.soundEnabled) {
                    final String[] soundOffLabels = this.screen.getString(0, 7);
                    g.drawString(soundOffLabels[0], GameScreen.offsetX + GameScreen.width / 2, GameScreen.offsetY + GameScreen.height - 3 - h / 3 - 10, Graphics.BASELINE | Graphics.HCENTER);
                }
                else {
                    final String[] menuLabels = this.screen.getString(0, 0);
                    g.drawString(menuLabels[this.selected], GameScreen.offsetX + GameScreen.width / 2, GameScreen.offsetY + GameScreen.height - 3 - h / 3 - 10, Graphics.BASELINE | Graphics.HCENTER);
                }
                final int arrowY = GameScreen.height - 3 - h / 2 - 10;
                g.setColor(TextBlock.NORMAL_COLOR);
                // Left and right arrows, shifted back and forth by blinkOffset
                for (int step = 0; step < 5; ++step) {
                    g.drawLine(GameScreen.offsetX + 5 - this.blinkOffset + step, GameScreen.offsetY + arrowY - step, GameScreen.offsetX + 5 - this.blinkOffset + step, GameScreen.offsetY + arrowY + step);
                    g.drawLine(GameScreen.offsetX + GameScreen.width - 5 + this.blinkOffset - step, GameScreen.offsetY + arrowY - step, GameScreen.offsetX + GameScreen.width - 5 + this.blinkOffset - step, GameScreen.offsetY + arrowY + step);
                }
                // showHint is cleared by every key press in the menu state.
                if (this.showHint) {
                    g.setColor(TextBlock.HIGHLIGHT_COLOR);
                    g.drawString(this.screen.getString(0, 5)[0], GameScreen.offsetX + GameScreen.width / 2, GameScreen.offsetY + GameScreen.height / 2, Graphics.BASELINE | Graphics.HCENTER);
                }
            }
        }
        else if (currentState == MenuScreen.stateLevels) {
            // The level panel is painted only once the scroll pane has a positive size, while the
            // info bar is painted whenever it exists.
            if (this.mainPanel != null && this.levelList.width > 0 && this.levelList.height > 0) {
                this.mainPanel.paint(g, GameScreen.offsetX, GameScreen.offsetY);
            }
            if (this.infoPanel != null) {
                this.infoPanel.paint(g, GameScreen.offsetX, GameScreen.offsetY);
            }
        }
        else if (currentState == MenuScreen.stateUpgrade) {
            // The upgrade screen paints neither panel until the scroll pane has a positive size.
            if (this.levelList.width > 0 && this.levelList.height > 0) {
                if (this.mainPanel != null) {
                    this.mainPanel.paint(g, GameScreen.offsetX, GameScreen.offsetY);
                }
                if (this.infoPanel != null) {
                    this.infoPanel.paint(g, GameScreen.offsetX, GameScreen.offsetY);
                }
            }
        }
        else if (currentState == MenuScreen.stateKeymap) {
            // Nothing is drawn until addListener has loaded the key-map image into slot 209.
            if (this.getImage(209) == null) {
                return;
            }
            this.drawImage(g, 209, GameScreen.offsetX + GameScreen.width / 2, GameScreen.offsetY + GameScreen.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            final int h = g.getFont().getHeight();
            g.setColor(TextBlock.HIGHLIGHT_COLOR);
            g.drawString(this.screen.getString(0, 1)[0], GameScreen.offsetX + GameScreen.width / 2, GameScreen.offsetY + GameScreen.height - 3 - h / 2, Graphics.BASELINE | Graphics.HCENTER);
        }
        else if (currentState == MenuScreen.stateLoading) {
            if (this.getImage(209) == null) {
                return;
            }
            this.drawImage(g, 209, GameScreen.offsetX + GameScreen.width / 2, GameScreen.offsetY + GameScreen.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            // The level is built inside paint, reading the rest of levelStream; images are cleared
            // first. An IOException skips the close and leaves levelSession as it was.
            try {
                this.clearImages();
                this.levelSession = new Battlefield(this.screen, this.levelStream, this.levelNumber, this.levelSubtitle, this.levelMessage, "");
                this.levelStream.close();
            }
            catch (IOException ex) {}
            final int h = g.getFont().getHeight();
            g.setColor(TextBlock.HIGHLIGHT_COLOR);
            g.drawString(this.screen.getString(0, 6)[0], GameScreen.offsetX + GameScreen.width / 2, GameScreen.offsetY + GameScreen.height - 3 - h / 2, Graphics.BASELINE | Graphics.HCENTER);
            // Setting finished stops later paints, so the Battlefield is constructed only once.
            this.finished = true;
        }
    }

    /**
     * Handles a key in the menu, level briefing, upgrade and loading states; other states ignore
     * keys.
     */
    public final void keyPressed(final int gameAction, final int keyCode) {
        final TransitionMap currentState = this.stateMachine.getState();
        if (currentState == MenuScreen.stateMenu) {
            this.showHint = false;
            switch (gameAction) {
                case Canvas.LEFT: {
                    --this.selected;
                    // Left and right step the selection with wrap-around. The entry count comes from
                    // the label strings, so adding a label adds an entry.
                    if (this.selected < 0) {
                        this.selected = this.screen.getString(0, 0).length - 1;
                        break;
                    }
                    break;
                }
                case Canvas.RIGHT: {
                    ++this.selected;
                    if (this.selected >= this.screen.getString(0, 0).length) {
                        this.selected = 0;
                        break;
                    }
                    break;
                }
                case Canvas.FIRE: {
                    switch (this.selected) {
                        case 0: {
                            if (this.autoEnabled) {
                                this.startGame("auto");
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // A new game starts at level 0 with 500 coins and the starting upgrade
                            // levels, then moves on to the level briefing.
                            Battlefield.currentLevel = 0;
                            Battlefield.coins = 500;
                            // A fresh array is filled from startingUpgradeLevels, so buying
                            // upgrades never alters the starting values.
                            Battlefield.upgradeLevels = new int[Battlefield.startingUpgradeLevels.length];
                            for (int i = 0; i < Battlefield.upgradeLevels.length; ++i) {
                                Battlefield.upgradeLevels[i] = Battlefield.startingUpgradeLevels[i];
                            }
                            this.stateMachine.handleEvent(this.menuToken);
                            break;
                        }
                        case 2: {
                            if (this.hasSave) {
                                // Continue loads progress from the "ut" store and then goes to the
                                // level briefing for the saved level.
                                this.loadProgress("ut");
                                this.stateMachine.handleEvent(this.menuToken);
                                break;
                            }
                            break;
                        }
                        case 3: {
                            // The key binding screen replaces this scene and is given this
                            // instance.
                            this.screen.setScene(new KeyBindingScreen(this.screen, this));
                            break;
                        }
                        case 4: {
                            // Toggling sound stops any playing music when turned off and writes
                            // the new value to the "s" store.
                            GameScreen.soundEnabled = !GameScreen.soundEnabled;
                            if (!GameScreen.soundEnabled) {
                                this.screen.stopMidi();
                            }
                            this.saveSettings();
                            break;
                        }
                        case 5: {
                            this.screen.quit();
                            break;
                        }
                    }
                    break;
                }
            }
        }
        else if (currentState == MenuScreen.stateLevels) {
            switch (gameAction) {
                case Canvas.FIRE: {
                    this.stateMachine.handleEvent(this.menuToken);
                    break;
                }
                case Canvas.UP: {
                    // Up and down scroll the briefing text by 10 pixels per press.
                    this.levelList.scrollVertical(-10);
                    break;
                }
                case Canvas.DOWN: {
                    this.levelList.scrollVertical(10);
                    break;
                }
            }
        }
        else if (currentState == MenuScreen.stateUpgrade) {
            switch (gameAction) {
                case Canvas.UP: {
                    this.prevUpgrade();
                    // Passes the top of the selected row, the row height times its index, e.g. 24
                    // for row 2 at height 12, so the pane can scroll back to keep it in view.
                    this.levelList.clampScrollYMax(this.items[0].height * this.upgradeIndex);
                    break;
                }
                case Canvas.DOWN: {
                    this.nextUpgrade();
                    // Passes the bottom of the selected row, the row height times index plus one,
                    // so moving down can scroll the pane forward.
                    this.levelList.clampScrollYMin(this.items[0].height * (this.upgradeIndex + 1));
                    break;
                }
                case Canvas.FIRE: {
                    // A purchase needs an enabled row below level 3 and enough coins; e.g. row 2
                    // at level 1 costs 150*2 = 300, so 350 coins leave 50 and the row reaches
                    // level 2.
                    if (this.items[this.upgradeIndex].enabled && Battlefield.upgradeLevels[this.upgradeIndex] < 3) {
                        final int cost = MenuScreen.upgradeCosts[this.upgradeIndex] * (Battlefield.upgradeLevels[this.upgradeIndex] + 1);
                        if (Battlefield.coins >= cost) {
                            ++Battlefield.upgradeLevels[this.upgradeIndex];
                            Battlefield.coins -= cost;
                            this.refreshLabels();
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
            }
            // Checked apart from the game action switch, so the # key leaves this screen whatever
            // game action came with it.
            switch (keyCode) {
                case Canvas.KEY_POUND: {
                    this.stateMachine.handleEvent(this.menuToken);
                    break;
                }
            }
        }
        else if (currentState == MenuScreen.stateLoading) {
            // In the loading state, FIRE or key 5 schedules the exit transition after 100 ms,
            // which hands control to the built level.
            if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                this.stateMachine.schedule(100L, this.menuToken);
            }
            else {
                return;
            }
        }
    }

    public final void keyReleased(final int gameAction, final int keyCode) {
    }

    /**
     * Auto-repeat acts as repeated presses, but only in the menu, briefing and upgrade states, so
     * loading and splash screens ignore held keys.
     */
    public final void keyRepeated(final int gameAction, final int keyCode) {
        final TransitionMap currentState = this.stateMachine.getState();
        if (currentState == MenuScreen.stateMenu || currentState == MenuScreen.stateLevels || currentState == MenuScreen.stateUpgrade) {
            this.keyPressed(gameAction, keyCode);
        }
    }

    /**
     * Accumulates time and flips the arrow offset every 300 ms; subtracting 300 keeps the
     * remainder, e.g. 290 + 30 = 320 flips and leaves 20, so the rhythm does not drift.
     */
    public final void update(final long delta) {
        this.elapsed += delta;
        if (this.elapsed > 300L) {
            this.elapsed -= 300L;
            this.blinkOffset *= -1;
        }
        this.stateMachine.update(delta);
    }

    public final void show() {
    }

    /**
     * Blocks the calling thread for one second before yielding.
     */
    public final void hide() {
        try {
            Thread.sleep(1000L);
            Thread.yield();
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets up the state it is given: loads images, builds widgets, reads the level header or
     * schedules the next transition.
     */
    public final void addListener(final TransitionMap transitionMap) {
        if (transitionMap == MenuScreen.stateSplashNokia) {
            this.clearImages();
            try {
                this.setImage(5, Image.createImage("/nokia.png"), 0, 146);
            }
            catch (IOException ex) {}
            // Each splash moves on by itself after two seconds.
            this.stateMachine.schedule(2000L, this.menuToken);
        }
        else if (transitionMap == MenuScreen.stateSplashLogo) {
            this.clearImages();
            try {
                this.setImage(0, Image.createImage("/logo.png"), 0, 128);
            }
            catch (IOException ex) {}
            this.stateMachine.schedule(2000L, this.menuToken);
        }
        else if (transitionMap == MenuScreen.stateMenu) {
            // Entering the menu starts the background music and clears the loaded flag; the menu
            // picture is loaded lazily by paint.
            this.screen.playMidi("/bgm.mid", 1);
            this.loaded = false;
            this.clearImages();
        }
        else if (transitionMap == MenuScreen.stateLevels) {
            try {
                // The resource is named after the level number, e.g. level 3 reads "3.lvl".
                this.levelStream = this.getClass().getResourceAsStream(Battlefield.currentLevel + ".lvl");
                final DataInputStream dataInputStream = new DataInputStream(this.levelStream);
                // Header layout: short-prefixed title and subtitle, a byte-prefixed run of digits
                // parsed as the level number, short-prefixed message and notes, two flag bytes,
                // then six ints for Battlefield's grid settings. An IOException stops reading and
                // leaves the later fields unchanged.
                final byte[] titleBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(titleBytes);
                this.levelTitle = new String(titleBytes);
                final byte[] subtitleBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(subtitleBytes);
                this.levelSubtitle = new String(subtitleBytes);
                final byte[] numberBytes = new byte[dataInputStream.readByte()];
                dataInputStream.readFully(numberBytes);
                this.levelNumber = Integer.parseInt(new String(numberBytes));
                final byte[] messageBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(messageBytes);
                this.levelMessage = new String(messageBytes);
                final byte[] notesBytes = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(notesBytes);
                this.levelNotes = new String(notesBytes);
                this.levelFlagA = dataInputStream.readByte();
                this.levelFlagB = dataInputStream.readByte();
                Battlefield.levelRows = dataInputStream.readInt();
                Battlefield.levelColumns = dataInputStream.readInt();
                Battlefield.levelMaxSupply = dataInputStream.readInt();
                Battlefield.levelMaxDemand = dataInputStream.readInt();
                Battlefield.levelStartRow = dataInputStream.readInt();
                Battlefield.levelStartColumn = dataInputStream.readInt();
            }
            catch (IOException ex) {}
            // The info bar is laid out once to learn the label's height, then moved to the bottom
            // and laid out again.
            this.infoPanel = new Widget(0, 0, GameScreen.width, 0, Widget.LAYOUT_ROW, Widget.ALIGN_MIDDLE);
            (this.scoreLabel = new TextBlock(this.screen.getString(4, 2)[0] + " : " + this.levelNumber + this.screen.getString(4, 3)[0], Widget.LAYOUT_ROW, Widget.ALIGN_MIDDLE, true)).alignment = TextBlock.ALIGN_CENTER;
            this.infoPanel.addChild(this.scoreLabel);
            this.infoPanel.layout();
            this.infoPanel.y = GameScreen.height - this.scoreLabel.height;
            this.infoPanel.layout();
            // The main panel takes the height left above the info bar.
            this.mainPanel = new Widget(0, 0, GameScreen.width, GameScreen.height - this.infoPanel.height, Widget.UNSET, Widget.UNSET);
            this.levelList = new ScrollPane();
            this.titleLabel = new TextBlock(this.levelTitle, Widget.LAYOUT_ROW, Widget.ALIGN_MIDDLE, true);
            this.titleLabel.normalColor = -7316966;
            this.subtitleLabel = new TextBlock(this.levelSubtitle, Widget.LAYOUT_ROW, Widget.ALIGN_MIDDLE, true);
            // The scrollable text shows the level message followed by the prompt string.
            this.hintLabel = new TextBlock(this.levelMessage + "\n\n" + this.screen.getString(0, 6)[0], Widget.LAYOUT_ROW, Widget.ALIGN_MIDDLE, true);
            this.levelList.normalColor = -16108495;
            this.hintLabel.normalColor = -16108495;
            this.hintLabel.borderColor = -16108495;
            this.clearImages();
            this.levelList.addChild(this.hintLabel);
            this.mainPanel.addChild(this.titleLabel);
            this.mainPanel.addChild(this.subtitleLabel);
            this.mainPanel.addChild(this.levelList);
            this.mainPanel.layout();
            this.titleLabel.textColor = TextBlock.HIGHLIGHT_COLOR;
            this.subtitleLabel.textColor = TextBlock.HIGHLIGHT_COLOR;
            this.scoreLabel.textColor = TextBlock.HIGHLIGHT_COLOR;
        }
        else if (transitionMap == MenuScreen.stateUpgrade) {
            // Builds the upgrade shop: an info bar with cost and coins at the bottom, a title, a
            // scrolling list of upgrade rows and a description line.
            this.infoPanel = new Widget(0, 0, GameScreen.width, 0, Widget.LAYOUT_ROW, Widget.ALIGN_MIDDLE);
            this.costLabel = new TextBlock(this.screen.getString(4, 0)[0] + " : " + this.screen.getString(4, 3)[0], Widget.ALIGN_START, Widget.ALIGN_MIDDLE, true);
            this.costLabel.borderColor = this.costLabel.normalColor;
            this.scoreLabel = new TextBlock(this.screen.getString(4, 1)[0] + " : " + Battlefield.coins + this.screen.getString(4, 3)[0], Widget.LAYOUT_ROW, Widget.ALIGN_MIDDLE, true);
            this.scoreLabel.borderColor = this.scoreLabel.normalColor;
            this.scoreLabel.alignment = TextBlock.ALIGN_RIGHT;
            this.infoPanel.addChild(this.costLabel);
            this.infoPanel.addChild(this.scoreLabel);
            this.infoPanel.layout();
            this.infoPanel.y = GameScreen.height - this.infoPanel.height;
            this.subtitleLabel = new TextBlock(this.screen.getString(0, 2)[0], Widget.LAYOUT_ROW, Widget.ALIGN_MIDDLE, true);
            int maxWidth = 0;
            // The list starts at half the screen height and is resized below once the other
            // heights are known.
            this.levelList = new ScrollPane(0, 0, 0, GameScreen.height / 2, Widget.LAYOUT_ROW, Widget.UNSET);
            this.items = new TextBlock[this.screen.getString(0, 3).length];
            this.itemBars = new Widget[this.screen.getString(0, 3).length];
            // One row per label in getString(0, 3); unlockLevels, upgradeCosts,
            // Battlefield.upgradeLevels and the description strings are indexed by the same row,
            // so each needs at least as many entries as there are labels.
            for (int i = 0; i < this.screen.getString(0, 3).length; ++i) {
                final Widget child = new Widget(Widget.LAYOUT_ROW, Widget.ALIGN_MIDDLE);
                this.items[i] = new TextBlock(this.screen.getString(0, 3)[i], true);
                if (Battlefield.currentLevel < MenuScreen.unlockLevels[i]) {
                    this.items[i].enabled = false;
                }
                // Each row's bar shows the bought level as filled segments out of three.
                this.itemBars[i] = new Widget(Widget.LAYOUT_ROW, Widget.LAYOUT_COLUMN, true);
                this.itemBars[i].filledSegments = Battlefield.upgradeLevels[i];
                this.itemBars[i].segmentCount = 3;
                child.addChild(this.items[i]);
                child.addChild(this.itemBars[i]);
                this.levelList.addChild(child);
                this.items[i].fitToText();
                if (maxWidth < this.items[i].getWidth()) {
                    maxWidth = this.items[i].getWidth();
                }
            }
            // All labels are widened to the longest label's width so the bars line up in one
            // column.
            for (int j = 0; j < this.screen.getString(0, 3).length; ++j) {
                this.items[j].setWidth(maxWidth);
                this.items[j].scrollX = -1;
            }
            (this.hintLabel = new TextBlock(this.screen.getString(0, 4)[0], Widget.LAYOUT_ROW, Widget.ALIGN_MIDDLE, true)).normalColor = -16777216;
            this.hintLabel.borderColor = -16777216;
            this.mainPanel = new Widget(0, 0, GameScreen.width, this.infoPanel.y, Widget.UNSET, Widget.UNSET);
            this.mainPanel.addChild(this.subtitleLabel);
            this.mainPanel.addChild(this.levelList);
            this.mainPanel.addChild(this.hintLabel);
            this.mainPanel.layout();
            // The first layout measures the title and description; the list then gets the
            // remaining height and the panel is laid out again.
            this.levelList.height = GameScreen.height - this.infoPanel.height - this.subtitleLabel.height - this.hintLabel.height;
            this.mainPanel.layout();
            // Every entry to the shop resets the selection to the first row.
            this.items[this.upgradeIndex = 0].selected = true;
            this.refreshLabels();
            this.subtitleLabel.textColor = TextBlock.HIGHLIGHT_COLOR;
            this.costLabel.textColor = TextBlock.HIGHLIGHT_COLOR;
            this.scoreLabel.textColor = TextBlock.HIGHLIGHT_COLOR;
        }
        else if (transitionMap == MenuScreen.stateKeymap) {
            this.clearImages();
            try {
                this.setImage(209, Image.createImage("/keymap.png"), 0, GameScreen.width);
                this.stateMachine.handleEvent(this.menuToken);
            }
            catch (IOException ex) {}
        }
        else if (transitionMap == MenuScreen.stateExit) {
            this.releaseResources();
            this.screen.setScene(this.levelSession);
        }
    }

    public void removeListener(final TransitionMap transitionMap) {
    }

    /**
     * Updates the cost and coin texts, the description of the selected row and every bar after a
     * selection change or a purchase.
     */
    public final void refreshLabels() {
        if (Battlefield.upgradeLevels[this.upgradeIndex] < 3) {
            // Same price rule as a purchase; a maxed row shows dashes instead of a price.
            final int cost = MenuScreen.upgradeCosts[this.upgradeIndex] * (Battlefield.upgradeLevels[this.upgradeIndex] + 1);
            this.costLabel.setText(this.screen.getString(4, 0)[0] + " : " + cost + this.screen.getString(4, 3)[0]);
        }
        else {
            this.costLabel.setText(this.screen.getString(4, 0)[0] + " : ---");
        }
        this.scoreLabel.setText(this.screen.getString(4, 1)[0] + " : " + Battlefield.coins + this.screen.getString(4, 3)[0]);
        this.infoPanel.layout();
        this.hintLabel.setText(this.screen.getString(0, 4)[this.upgradeIndex]);
        for (int i = 0; i < this.itemBars.length; ++i) {
            this.itemBars[i].filledSegments = Battlefield.upgradeLevels[i];
        }
    }

    /**
     * Moves the selection up one row, stopping at the first row instead of wrapping.
     */
    public final void prevUpgrade() {
        this.items[this.upgradeIndex].selected = false;
        --this.upgradeIndex;
        if (this.upgradeIndex < 0) {
            this.upgradeIndex = 0;
        }
        this.items[this.upgradeIndex].selected = true;
        this.refreshLabels();
    }

    /**
     * Moves the selection down one row, stopping at the last row.
     */
    public final void nextUpgrade() {
        this.items[this.upgradeIndex].selected = false;
        ++this.upgradeIndex;
        if (this.upgradeIndex >= this.items.length) {
            this.upgradeIndex = this.items.length - 1;
        }
        this.items[this.upgradeIndex].selected = true;
        this.refreshLabels();
    }

    /**
     * Drops all widget references and clears images before the scene is replaced.
     */
    public final void releaseResources() {
        this.mainPanel = null;
        this.infoPanel = null;
        this.levelList = null;
        this.titleLabel = null;
        this.subtitleLabel = null;
        this.hintLabel = null;
        this.costLabel = null;
        this.scoreLabel = null;
        this.items = null;
        this.itemBars = null;
        this.clearImages();
    }

    /**
     * Opening with create set makes an empty store when none exists, so a fresh install reports no
     * save; any store error also reports none.
     */
    public final boolean hasSaveRecord() {
        boolean found = false;
        try {
            final RecordStore store = RecordStore.openRecordStore("ut", true);
            found = (store.getNumRecords() != 0);
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {}
        return found;
    }

    /**
     * Record 1 holds one byte for the level, an int for the coins, then one byte per entry of
     * startingUpgradeLevels. An empty store leaves progress untouched, and any read error is
     * swallowed.
     */
    public void loadProgress(final String storeName) {
        try {
            final RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                final byte[] record = store.getRecord(1);
                if (record != null) {
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                    final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    Battlefield.currentLevel = dataInputStream.readByte();
                    Battlefield.coins = dataInputStream.readInt();
                    // The array length follows startingUpgradeLevels, not the record size; a
                    // record that is too short throws, after currentLevel and coins have already
                    // been set.
                    Battlefield.upgradeLevels = new int[Battlefield.startingUpgradeLevels.length];
                    for (int i = 0; i < Battlefield.upgradeLevels.length; ++i) {
                        Battlefield.upgradeLevels[i] = dataInputStream.readByte();
                    }
                    dataInputStream.close();
                    byteArrayInputStream.close();
                }
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Starts a level on the calling thread once the menu has painted its loading text.
     */
    public void startGame(final String mode) {
        try {
            this.startRequested = true;
            // Wait until the paint thread has shown the loading text
            this.screen.repaint();
            // Spins until paint has set both flags.
            while (!this.loaded || !this.finished) {}
            this.releaseResources();
            Player2.clearAll();
            // The level is built with no stream and the given mode string.
            this.screen.setScene(new Battlefield(this.screen, null, this.levelNumber, this.levelSubtitle, this.levelMessage, mode));
        }
        catch (IOException ex) {
            // The menu is painted again and a start may be asked for anew.
            this.startRequested = false;
            this.finished = false;
            this.stateMachine.handleEvent(this.errorToken);
        }
    }

    /**
     * Sound is on only when byte 0 of record 1 equals 1; a missing store or record leaves the
     * current value, and errors are ignored.
     */
    public void loadSettings() {
        try {
            final RecordStore store = RecordStore.openRecordStore("s", true);
            if (store.getNumRecords() > 0) {
                final byte[] record = store.getRecord(1);
                if (record != null) {
                    GameScreen.soundEnabled = (record[0] == 1);
                }
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    public void saveSettings() {
        try {
            final byte[] data = { 0 };
            if (GameScreen.soundEnabled) {
                data[0] = 1;
            }
            else {
                data[0] = 0;
            }
            final RecordStore store = RecordStore.openRecordStore("s", true);
            try {
                // The first save adds the record, which becomes record 1 in a new store; later
                // saves overwrite record 1, and the store is closed even if the write fails.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                }
                else {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }

    static {
        // Twelve entries in each table, one per upgrade row and in the same order.
        unlockLevels = new byte[] { 0, 0, 1, 1, 1, 2, 2, 3, 3, 3, 4, 4 };
        upgradeCosts = new int[] { 480, 420, 150, 150, 150, 580, 500, 200, 200, 200, 560, 600 };
    }
}
