/*
 * Starts the emulated phone once for the class, and each test shows a new main menu through menu()
 * and drives it with joystick keys. Tests that change static state, such as key codes, sound,
 * coins or upgrades, put back what later tests read. putRecord and getRecord use record 1 of a
 * store: "ut" holds saved progress, which BattleTest also checks, and "s" holds the sound setting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's jobs, driven through the joystick keys of the real GameScreen. */
public class MenuTest {
    /**
     * Joystick codes, negative unlike the Canvas.KEY_NUM digits that BattleTest presses.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SELECT = -5;
    static GameScreen screen;

    @BeforeClass
    public static void startPhone() throws Exception {
        screen = Phone.start();
    }

    static MenuScreen menu() throws Exception {
        final MenuScreen menu = new MenuScreen(screen, null, MenuScreen.stateMenu);
        Phone.show(menu);
        return menu;
    }

    static void putRecord(String name, byte[] record) throws Exception {
        // create true makes a missing store; a new store gives its first record id 1, so an empty
        // store gets an add and any other has record 1 overwritten.
        final RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
        } else {
            store.setRecord(1, record, 0, record.length);
        }
        store.closeRecordStore();
    }

    static byte[] getRecord(String name) throws Exception {
        // Record 1 must exist, or getRecord throws InvalidRecordIDException.
        final RecordStore store = RecordStore.openRecordStore(name, true);
        final byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void startShowsBothSplashScreensThenTheMainMenu() {
        // Phone.start adds each state once in order, so a splash that lasts several polls counts
        // once.
        assertEquals(Arrays.asList(MenuScreen.stateSplashNokia, MenuScreen.stateSplashLogo,
            MenuScreen.stateMenu), Phone.startStates);
    }

    @Test
    public void resumeAfterAPauseGoesOnWithTheSameScreenAndScene() throws Exception {
        final MenuScreen menu = menu();
        final UrbanTactics midlet = (UrbanTactics)MIDletBridge.getCurrentMIDlet();
        midlet.pauseApp();
        midlet.startApp();
        // Gives the resumed MIDlet time to act before checking that it kept its screen and scene.
        Thread.sleep(200);
        assertSame(screen, Display.getDisplay(midlet).getCurrent());
        assertSame(menu, Phone.scene());
    }

    @Test
    public void mainMenuEntriesCycle() throws Exception {
        final MenuScreen menu = menu();
        // The menu opens on entry 1 and six RIGHT presses come back to it, so entries 0 to 5 wrap.
        assertEquals(1, Phone.get(menu, "selected"));
        for (int i = 0; i < 6; i++) {
            Phone.press(RIGHT);
        }
        assertEquals(1, Phone.get(menu, "selected"));
        Phone.press(LEFT);
        Phone.press(SELECT);
        // Entry 0 retries a battle, and there is none behind this menu.
        assertSame(MenuScreen.stateMenu, Phone.state(menu));
        assertSame(menu, Phone.scene());
        Phone.press(LEFT);
        assertEquals(5, Phone.get(menu, "selected"));
    }

    @Test
    public void newGameOpensTheFirstBriefingThenItsBattle() throws Exception {
        // Values that New game must overwrite, with level 0 and 500 coins.
        Battlefield.currentLevel = 3;
        Battlefield.coins = 0;
        final MenuScreen menu = menu();
        Phone.press(SELECT);
        assertSame(MenuScreen.stateLevels, Phone.state(menu));
        assertEquals(0, Battlefield.currentLevel);
        assertEquals(500, Battlefield.coins);
        assertEquals("Level 1: Back alley", Phone.get(menu, "levelTitle"));
        assertEquals(300, Phone.get(menu, "levelNumber"));
        Phone.press(SELECT);
        Phone.press(Canvas.KEY_POUND);
        assertSame(MenuScreen.stateLoading, Phone.state(menu));
        Phone.await(() -> (Boolean)Phone.get(menu, "finished"), 5000);
        Phone.press(SELECT);
        Phone.await(() -> Phone.scene() instanceof Battlefield, 5000);
        assertEquals(300, Phone.get(Phone.scene(), "reward"));
    }

    @Test
    public void upgradeShopBuysOnlyWhatIsUnlockedAndPaidFor() throws Exception {
        final MenuScreen menu = menu();
        Phone.press(SELECT);
        Phone.press(SELECT);
        assertSame(MenuScreen.stateUpgrade, Phone.state(menu));
        // From 500 coins the first upgrade costs 480, leaving 20, which is too little to buy it
        // again.
        Phone.press(SELECT);
        assertEquals(1, Battlefield.upgradeLevels[0]);
        assertEquals(20, Battlefield.coins);
        Phone.press(SELECT);
        assertEquals(1, Battlefield.upgradeLevels[0]);
        assertEquals(20, Battlefield.coins);
        Battlefield.coins = 5000;
        Phone.press(DOWN);
        Phone.press(DOWN);
        // Entry 2 stays at 0 even with 5000 coins, so it is locked; entry 1 then costs 420, 5000
        // down to 4580.
        Phone.press(SELECT);
        assertEquals(0, Battlefield.upgradeLevels[2]);
        assertEquals(5000, Battlefield.coins);
        Phone.press(UP);
        Phone.press(SELECT);
        assertEquals(1, Battlefield.upgradeLevels[1]);
        assertEquals(4580, Battlefield.coins);
    }

    @Test
    public void scrollbarsGoWhenTheContentShrinksToThePane() throws Exception {
        final ScrollPane pane = new ScrollPane(0, 0, 100, 50, -1, -1);
        final Widget content = new Widget(0, 0, 150, 80, -1, -1);
        pane.addChild(content);
        pane.layout();
        // The first layout with oversized content brings scrollbars in; view sizes equal to the
        // pane show that the second layout took them away.
        content.setWidth(100);
        content.height = 50;
        pane.layout();
        pane.paint(Image.createImage(100, 50).getGraphics(), 0, 0);
        assertEquals(100, pane.viewWidth());
        assertEquals(50, pane.viewHeight());
    }

    @Test
    public void keyBindingSurvivesANewScreen() throws Exception {
        final int old = KeyBindingScreen.keyCodes[0];
        final MenuScreen menu = menu();
        Phone.press(RIGHT);
        Phone.press(RIGHT);
        Phone.press(SELECT);
        assertTrue(Phone.scene() instanceof KeyBindingScreen);
        Phone.press(SELECT);
        // Entry 3 opens the key screen, SELECT picks binding 0 and the next key becomes it.
        Phone.press(Canvas.KEY_NUM3);
        assertEquals(Canvas.KEY_NUM3, KeyBindingScreen.keyCodes[0]);
        Phone.press(-7);
        assertSame(menu, Phone.scene());
        KeyBindingScreen.keyCodes[0] = old;
        final KeyBindingScreen again = new KeyBindingScreen(screen, menu);
        // The in-memory code was put back, so finding KEY_NUM3 here shows the screen loads stored
        // bindings; saveKeys then stores the old code again.
        Phone.show(again);
        assertEquals(Canvas.KEY_NUM3, KeyBindingScreen.keyCodes[0]);
        KeyBindingScreen.keyCodes[0] = old;
        again.saveKeys();
    }

    @Test
    public void soundEntryTogglesAndIsStored() throws Exception {
        final boolean before = GameScreen.soundEnabled;
        final MenuScreen menu = menu();
        for (int i = 0; i < 3; i++) {
            Phone.press(RIGHT);
        }
        Phone.press(SELECT);
        assertEquals(!before, GameScreen.soundEnabled);
        // The store "s" holds one byte, 1 when sound is on.
        assertArrayEquals(new byte[] { (byte)(before ? 0 : 1) }, getRecord("s"));
        GameScreen.soundEnabled = before;
        new MenuScreen(screen, null, MenuScreen.stateMenu);
        assertEquals(!before, GameScreen.soundEnabled);
        GameScreen.soundEnabled = before;
        menu.saveSettings();
    }

    @Test
    public void continueLoadsSavedProgress() throws Exception {
        final byte[] record = new byte[17];
        record[0] = 2;
        record[4] = 100;
        // Byte 0 is level 2, shown as "Level 3"; byte 4 is the low byte of the big-endian coin
        // count; byte 5 is upgrade 0's level.
        record[5] = 3;
        putRecord("ut", record);
        final MenuScreen menu = menu();
        Phone.press(RIGHT);
        Phone.press(SELECT);
        assertSame(MenuScreen.stateLevels, Phone.state(menu));
        assertEquals(2, Battlefield.currentLevel);
        assertEquals(100, Battlefield.coins);
        assertEquals(3, Battlefield.upgradeLevels[0]);
        assertEquals("Level 3: Warehouse", Phone.get(menu, "levelTitle"));
    }
}
