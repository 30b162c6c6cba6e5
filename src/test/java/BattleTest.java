/*
 * openLevel starts or reuses the one emulated phone, makes a main menu the scene and then builds
 * level 0. Most tests then move units with BattlefieldTest.place before play shows the battle.
 * Coins, key codes and Player2's registry are static and shared with the other test classes, so
 * each test sets what it needs. Checks read private fields and states by name through Phone.get
 * and Phone.state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The battle as played: keys go through the real GameScreen to the Battlefield on level 0, where
 * the cursor starts on the person's unit 1 at (3,1). See BattlefieldTest for the level's layout.
 */
public class BattleTest {
    /**
     * Keypad digit codes, unlike the negative joystick codes in MenuTest; reboundKeyMovesTheCursor
     * needs the two to differ.
     */
    static final int UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
        DOWN = Canvas.KEY_NUM8, SELECT = Canvas.KEY_NUM5;
    GameScreen screen;
    Battlefield battle;

    @Before
    public void openLevel() throws Exception {
        screen = Phone.start();
        // A menu becomes the scene first, so the game thread is not updating an old battle while
        // the new level fills Player2's registry.
        Phone.show(new MenuScreen(screen, null, MenuScreen.stateMenu));
        battle = BattlefieldTest.level(screen, 0);
    }

    /** Shows the battle and closes its message with the first key. */
    void play() throws Exception {
        Phone.show(battle);
        Phone.press(SELECT);
    }

    /**
     * States are compared by identity, and name is the battle's field that holds the state, such
     * as stateCursor.
     */
    boolean inState(String name) {
        return Phone.state(battle) == Phone.get(battle, name);
    }

    @Test
    public void levelWonThroughTheKeysPaysSavesAndOpensTheNextBriefing() throws Exception {
        // Coins start at 100 so the payout shows: 100 plus level 0's reward of 300 gives the 400
        // checked below.
        Battlefield.coins = 100;
        // With units 4 and 5 gone, gangster 3 is the enemy's last unit, so killing it wins the
        // level.
        Player2.removeUnitFromAll(BattlefieldTest.unit(4));
        Player2.removeUnitFromAll(BattlefieldTest.unit(5));
        final Unit gangster = BattlefieldTest.place(3, 1, 5);
        gangster.setHealth(1);
        play();
        Phone.press(SELECT);
        Phone.press(DOWN);
        Phone.press(SELECT);
        // This SELECT fires without moving the aim, so the test expects the aim to start on the
        // only enemy, at row 1, column 5.
        Phone.press(SELECT);
        assertEquals(0, gangster.getHealth());
        Phone.await(() -> Phone.scene() instanceof MenuScreen, 6000);
        assertSame(MenuScreen.stateLevels, Phone.state(Phone.scene()));
        assertEquals(400, Battlefield.coins);
        assertEquals(1, Battlefield.currentLevel);
        // Byte 0 is the level, now 1, and bytes 1 to 4 hold the coins as a big-endian int:
        // 0x00000190 = 400.
        final byte[] record = new byte[17];
        record[0] = 1;
        record[3] = 1;
        record[4] = (byte)0x90;
        assertArrayEquals(record, MenuTest.getRecord("ut"));
    }

    @Test
    public void defeatOpensTheMenuWhoseFirstEntryRetriesTheLevel() throws Exception {
        // Leaves the person only unit 0, at row 1, column 1 with 1 health, and the enemy only
        // gangster 3, right beside it at column 2.
        for (int i = 1; i < 6; i++) {
            if (i != 3) {
                Player2.removeUnitFromAll(BattlefieldTest.unit(i));
            }
        }
        BattlefieldTest.place(0, 1, 1).setHealth(1);
        BattlefieldTest.place(3, 1, 2);
        play();
        Phone.press(Canvas.KEY_NUM0);
        Phone.await(() -> Phone.scene() instanceof MenuScreen, 10000);
        final MenuScreen menu = (MenuScreen)Phone.scene();
        assertSame(MenuScreen.stateMenu, Phone.state(menu));
        assertEquals(0, Phone.get(menu, "selected"));
        Phone.press(MenuTest.SELECT);
        Phone.await(() -> Phone.scene() instanceof Battlefield, 6000);
        assertNotSame(battle, Phone.scene());
        assertEquals(300, Phone.get(Phone.scene(), "reward"));
        // Three units again, so the retry builds the level anew rather than reusing the emptied
        // battle.
        assertEquals(3, BattlefieldTest.player(0).getUnitCount());
    }

    @Test
    public void menuKeyOpensTheMenuWithTheBattleBehindIt() throws Exception {
        play();
        Phone.press(Canvas.KEY_POUND);
        assertSame(MenuScreen.stateMenu, Phone.state(Phone.scene()));
        assertEquals(true, Phone.get(Phone.scene(), "autoEnabled"));
    }

    @Test
    public void reboundKeyMovesTheCursor() throws Exception {
        // keyCodes is static and outlives the test, hence the finally; entry 4 is the binding that
        // moves the cursor right.
        final int old = KeyBindingScreen.keyCodes[4];
        KeyBindingScreen.keyCodes[4] = MenuTest.RIGHT;
        try {
            play();
            Phone.press(MenuTest.RIGHT);
            assertEquals(2, Phone.get(battle, "cursorCol"));
            Phone.press(RIGHT);
            // Keypad 6 no longer moves the cursor, so the new code replaces the old one rather
            // than adding to it.
            assertEquals(2, Phone.get(battle, "cursorCol"));
        } finally {
            KeyBindingScreen.keyCodes[4] = old;
        }
    }

    @Test
    public void disabledOrdersAreSkipped() throws Exception {
        BattlefieldTest.place(3, 3, 5);
        BattlefieldTest.unit(1).setRemaining(0);
        play();
        Phone.press(SELECT);
        final SelectableMenu orders = (SelectableMenu)Phone.get(battle, "orders");
        assertFalse(orders.isItemEnabled(0));
        // With no steps left entry 0 is off, so the menu opens on 1; UP skips 0 and wraps to 2,
        // the last entry.
        assertEquals(1, orders.getSelectedIndex());
        Phone.press(UP);
        assertEquals(2, orders.getSelectedIndex());
        Phone.press(DOWN);
        assertEquals(1, orders.getSelectedIndex());
    }

    @Test
    public void moveRefusedByTheRulesCostsNothing() throws Exception {
        BattlefieldTest.place(0, 3, 2);
        final Unit unit = BattlefieldTest.unit(1);
        play();
        Phone.press(SELECT);
        Phone.press(SELECT);
        // Unit 0 stands at row 3, column 2, so the step right is refused and keeps all 5 steps;
        // the step left to column 0 costs one.
        Phone.press(RIGHT);
        assertEquals(1, unit.column);
        assertEquals(5, unit.getRemaining());
        Phone.press(LEFT);
        assertEquals(0, unit.column);
        assertEquals(4, unit.getRemaining());
        Phone.press(SELECT);
        assertSame(Phone.get(battle, "stateOrders"), Phone.state(battle));
    }

    @Test
    public void lastStepWithNothingInReachEndsTheUnitAndTheBattleGoesOn() throws Exception {
        final Unit unit = BattlefieldTest.unit(1);
        play();
        Phone.press(SELECT);
        Phone.press(SELECT);
        // From row 3, column 1 this path ends at row 0, column 1 after five steps, which uses up
        // all 5.
        final int[] keys = {LEFT, UP, UP, UP, RIGHT};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
        }
        assertEquals(0, unit.getRemaining());
        assertTrue(inState("stateCursor"));
        assertEquals(0, Phone.get(battle, "cursorRow"));
        assertEquals(1, Phone.get(battle, "cursorCol"));
        Phone.press(DOWN);
        assertEquals(1, Phone.get(battle, "cursorRow"));
    }

    @Test
    public void shotOutOfRangeIsRefused() throws Exception {
        BattlefieldTest.place(3, 3, 5);
        final Unit far = BattlefieldTest.place(4, 3, 9);
        final Unit unit = BattlefieldTest.unit(1);
        play();
        Phone.press(SELECT);
        Phone.press(DOWN);
        Phone.press(SELECT);
        // The aim is expected to start on the gangster at column 5, so four presses reach the far
        // unit at column 9.
        for (int i = 0; i < 4; i++) {
            Phone.press(RIGHT);
        }
        Phone.press(SELECT);
        assertEquals(far.getMaxHealth(), far.getHealth());
        assertEquals(unit.getMaxCharge(), unit.getCharge());
        assertSame(Phone.get(battle, "stateOrders"), Phone.state(battle));
    }

    @Test
    public void messageBreaksBetweenWordsWhenALineFitsExactly() {
        final TextBlock box = new TextBlock("", true);
        final int width = GameScreen.font.stringWidth("ab cd");
        // "ab cde" is wider than "ab cd", so the break falls at the space, which stays on the
        // first line, and "cde" moves whole to the next.
        assertArrayEquals(new String[] {"ab ", "cde"}, box.wrapText(GameScreen.font, "ab cde", width));
    }
}
