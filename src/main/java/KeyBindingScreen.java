/*
 * Shows a scrollable list of twelve key actions plus a Back entry, and lets the user rebind the
 * key for each action. Each action is paired with the name of the key bound to it. A two-state
 * machine keeps cursor movement apart from key capture. FIRE on an entry blanks its label and
 * flips to the capture state, and the next key press of any kind is stored in the shared keyCodes
 * array and flips back. Bindings are read from the "keys" record store when the screen is shown
 * and written back when it is hidden.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class KeyBindingScreen extends ImageScene implements Listener {
    //cursor selection
    private int cursor = 0;
    private GameScreen host;
    private ImageScene parent;
    private ScrollPane menu;
    private TextBlock[] keyItems;
    private TextBlock[] keyLabels;
    private TextBlock backItem;
    private StateMachine stateMachine;
    private TransitionMap navigateState, bindState;
    /**
     * The single cue both states map to each other, so every handleEvent(token) flips between
     * navigating and binding.
     */
    private Object token;
    /**
     * Default bindings in display order, where entry i pairs with string i of the host's table.
     * Being static, rebinding and loadKeys overwrite these codes for every instance and for any
     * class reading them.
     */
    public static int[] keyCodes = {
            Canvas.KEY_NUM1,
            Canvas.KEY_NUM2,
            Canvas.KEY_NUM3,
            Canvas.KEY_NUM4,
            Canvas.KEY_NUM6,
            Canvas.KEY_NUM7,
            Canvas.KEY_NUM8,
            Canvas.KEY_NUM9,
            Canvas.KEY_NUM5,
            Canvas.KEY_STAR,
            Canvas.KEY_NUM0,
            Canvas.KEY_POUND
        };

    public KeyBindingScreen(GameScreen gameScreen, ImageScene parentScreen) {
        host = gameScreen;
        parent = parentScreen;
        Widget menuItems = new Widget(0, 0, GameScreen.width, GameScreen.height,
            Widget.LAYOUT_ROW, Widget.ALIGN_MIDDLE);
        keyItems = new TextBlock[keyCodes.length];
        keyLabels = new TextBlock[keyCodes.length];

        //keyItems are fitted to their text
        int maxWidth = 0;

        for (int i = 0; i < keyCodes.length; i++) {
            // Action names come from the host string table (1, 0), indexed in the same order as
            // keyCodes.
            keyItems[i] = new TextBlock(host.getString(1, 0)[i], true);

            String keyName;
            // If the name lookup throws IllegalArgumentException, the label shows "???" so
            // construction still finishes.
            try {
                keyName = host.getKeyName(keyCodes[i]);
            } catch (IllegalArgumentException e) {
                keyName = "???";
            }
            keyLabels[i] = new TextBlock(keyName,
                Widget.LAYOUT_ROW, Widget.ALIGN_MIDDLE, true);

            keyLabels[i].alignment = TextBlock.ALIGN_RIGHT;

            menuItems.addChild(keyItems[i]);
            menuItems.addChild(keyLabels[i]);

            // Text is fitted before the width is read, so maxWidth ends as the widest text, e.g.
            // widths 40, 56 and 48 give 56.
            keyItems[i].fitToText();

            if (maxWidth < keyItems[i].getWidth()) {
                maxWidth = keyItems[i].getWidth();
            }
        }

        //all keyItems are fitted to the maximum width of any of the keyItems
        for (int i = 0; i < keyCodes.length; i++) {
            // Equal widths make the right-aligned key labels beside them line up in one column.
            keyItems[i].setWidth(maxWidth);
            keyItems[i].scrollX = -1;
        }

        backItem = new TextBlock("Back",
            Widget.LAYOUT_ROW, Widget.ALIGN_MIDDLE, true);
        backItem.alignment = TextBlock.ALIGN_CENTER;

        menuItems.addChild(backItem);

        menu = new ScrollPane(0, 0, GameScreen.width, GameScreen.height, Widget.UNSET, Widget.UNSET);

        menu.addChild(menuItems);

        // Layout has to run here because keyPressed reads each item's y and height to clamp
        // scrolling.
        menu.layout();

        keyItems[cursor].selected = true;

        //two states: menu navigation and waiting for the key to bind
        navigateState = new TransitionMap();
        bindState = new TransitionMap();
        token = new Object();
        // Each map points the shared token at the other state, forming a two-way toggle.
        navigateState.putTarget(token, bindState);
        bindState.putTarget(token, navigateState);
        stateMachine = new StateMachine(this);
        stateMachine.setState(navigateState);
    }

    //Paint side of things
    public void paint(Graphics g) {
        menu.paint(g, GameScreen.offsetX, GameScreen.offsetY);
    }

    public void keyPressed(int gameAction, int keyCode) {
        //Main menu state
        if (stateMachine.getState() == navigateState) {
            // A raw keyCode of -7 returns to the parent scene before the game action is looked at,
            // and the switch below still runs for the same press.
            if (keyCode == -7)   host.setScene(parent);
            
            switch(gameAction) {
                case Canvas.UP:
                    if (cursor < keyCodes.length) {
                        keyItems[cursor].selected = false;
                    } else {
                        backItem.selected = false;
                    }
                    
                    if (cursor > 0)
                        cursor--;
                        keyItems[cursor].selected = true;
                        // Scrolls so the top edge of the newly selected entry is kept in view.
                        menu.clampScrollYMax(keyItems[cursor].y);
                    break;
                case Canvas.DOWN:
                    if (cursor < keyCodes.length) {
                        keyItems[cursor].selected = false;
                    } else {
                        backItem.selected = true;
                    }
                    
                    // Moving down from the last key entry lands on Back, e.g. cursor 11 becomes
                    // 12, and pressing down again stays there.
                    if (cursor < keyCodes.length - 1) {
                        cursor++;
                        keyItems[cursor].selected = true;
                        menu.clampScrollYMin(keyItems[cursor].y + keyItems[cursor].height);
                    } else {
                        cursor = keyCodes.length;
                        backItem.selected = true;
                        menu.clampScrollYMin(backItem.y + backItem.height);
                    }
                    break;
                case Canvas.FIRE:
                    if (cursor < keyCodes.length) {
                        // A blank, selected label marks the entry as waiting for a key, and the
                        // token then switches to the binding state.
                        keyLabels[cursor].setText("");
                        keyLabels[cursor].selected = true;
                        stateMachine.handleEvent(token);
                    } else {
                        host.setScene(parent);
                    }
                    break;
            }
        }
        
        //Different state - the next key pressed is bound to the selected entry
        else {
            // The bind state is entered only from a key entry, so cursor is below keyCodes.length
            // here. Whatever key arrives, with or without a game action, replaces that binding.
            keyCodes[cursor] = keyCode;
            
            try {
                keyLabels[cursor].selected = false;
                keyLabels[cursor].setText(host.getKeyName(keyCode));
            } catch (IllegalArgumentException e) {
                keyLabels[cursor].setText("???");
            }
            
            // Returns to navigation, so only one key is captured per FIRE.
            stateMachine.handleEvent(token);
        }
    }

    public void keyReleased(int gameAction, int keyCode) {}

    public void keyRepeated(int gameAction, int keyCode) {}

    public void update(long delta) {}

    /**
     * Loading on show and saving on hide keeps the record store and keyCodes in step around each
     * visit to this screen.
     */
    public void show() {
        loadKeys();
    }

    public void hide() {
        saveKeys();
    }

    public void addListener(TransitionMap state) {}

    public void removeListener(TransitionMap state) {}

    //Translate KeyCodes into binary to save through RecordStore
    public final void saveKeys() {
        // Each code is cast to one byte, so the record holds one byte per binding in keyCodes
        // order.
        byte[] keyBytes = new byte[keyCodes.length];
        for (int i = 0; i < keyCodes.length; i++) {
            keyBytes[i] = (byte)keyCodes[i];
        }
        try {
            RecordStore store = RecordStore.openRecordStore("keys", true);
            try {
                // The first save adds the record, and later saves overwrite record 1, the ID the
                // record store gives its first record.
                if (store.getNumRecords() == 0) {
                    store.addRecord(keyBytes, 0, keyBytes.length);
                } else {
                    store.setRecord(1, keyBytes, 0, keyBytes.length);
                }
            } finally {
                // The store is closed even if writing fails. A RecordStoreException is ignored,
                // leaving the bindings only in memory.
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {}
    }

    //Translate binary from RecordStore into keyCodes for game
    public final void loadKeys() {
        // Any exception is swallowed, so the defaults or whatever codes were read before it stay
        // in use.
        try {
            // Passing true creates the store if it is absent, so on a first run no records are
            // found and the defaults stay.
            RecordStore store = RecordStore.openRecordStore("keys", true);
            if (store.getNumRecords() > 0) {
                byte[] keyBytes = store.getRecord(1);
                if (keyBytes != null) {
                    for (int i = 0; i < keyBytes.length; i++) {
                        // The stored byte is sign-extended back to an int code.
                        keyCodes[i] = keyBytes[i];
                        String keyName;
                        try {
                            keyName = host.getKeyName(keyCodes[i]);
                        } catch (IllegalArgumentException e) {
                            keyName = "???";
                        }
                        // Refreshes the visible label so it matches the loaded code.
                        keyLabels[i].setText(keyName);
                    }
                }
            }
            store.closeRecordStore();
        } catch(Exception err) {}
    }
}
