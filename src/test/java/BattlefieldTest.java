/*
 * Calls Battlefield's methods straight from the test thread, with keyPressed and update as the
 * only input path. The static helpers are shared with BattleTest: level resets the level number
 * and upgrades and builds a battle, unit and place find units in Player2's registry by index, and
 * place moves them. player, distanceToPerson and personHealth take the registry's first player as
 * the person and the second as the enemy.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The field and its rules, on the shipped levels. Level 0 has the person's units 0 to 2 at (1,1),
 * (3,1) and (5,1), gangsters 3 and 4 and a thug 5, walls at (1,7) and (4,5), cover at (2,3) and
 * (2,4), a crate at (2,7), a health pick-up at (4,4) and a charge pick-up at (6,3).
 */
public class BattlefieldTest {
    GameScreen screen;

    @Before
    public void quietScene() throws Exception {
        screen = Phone.start();
        // The game thread then runs a menu, not a battle that shares Player2's registry.
        Phone.show(new MenuScreen(screen, null, MenuScreen.stateMenu));
    }

    /** A level as a retry opens it, from its file. */
    static Battlefield level(GameScreen screen, int level) throws Exception {
        Battlefield.currentLevel = level;
        // A new all-zero array, so upgrades that MenuTest's shop test writes into this static
        // field do not carry over.
        Battlefield.upgradeLevels = new int[12];
        return new Battlefield(screen, null, 0, null, null, "auto");
    }

    static Unit unit(int index) {
        return Player2.findUnit(index);
    }

    /**
     * Writes the position fields directly, with none of moveUnit's checks, so a unit can be put on
     * any square; all tests reuse the returned unit.
     */
    static Unit place(int index, int row, int column) {
        final Unit unit = unit(index);
        unit.row = row;
        unit.column = column;
        return unit;
    }

    /**
     * Skips index players; asking for one past the last makes nextElement throw
     * NoSuchElementException.
     */
    static Player2 player(int index) {
        final Enumeration e = Player2.getAll();
        for (int i = 0; i < index; i++) {
            e.nextElement();
        }
        return (Player2)e.nextElement();
    }

    /**
     * Sums, over enemy units, the Manhattan distance to the nearest person unit: an enemy at (3,5)
     * with person units at (1,1) and (3,1) adds min(2+4, 0+4) = 4.
     */
    static int distanceToPerson() {
        int sum = 0;
        for (Enumeration e = player(1).getUnits(); e.hasMoreElements();) {
            final Unit enemy = (Unit)e.nextElement();
            int nearest = Integer.MAX_VALUE;
            for (Enumeration p = player(0).getUnits(); p.hasMoreElements();) {
                final Unit unit = (Unit)p.nextElement();
                nearest = Math.min(nearest, Math.abs(unit.row - enemy.row) + Math.abs(unit.column - enemy.column));
            }
            sum += nearest;
        }
        return sum;
    }

    static int personHealth() {
        int sum = 0;
        for (Enumeration p = player(0).getUnits(); p.hasMoreElements();) {
            sum += ((Unit)p.nextElement()).getHealth();
        }
        return sum;
    }

    @Test
    public void enemyTurnRunsToItsEndOnEveryLevel() throws Exception {
        for (int level = 0; level < 5; level++) {
            final Battlefield battle = level(screen, level);
            final int distance = distanceToPerson();
            final int health = personHealth();
            // The first key closes the level's opening message, so the next key reaches the
            // battle.
            battle.keyPressed(0, Canvas.KEY_NUM5);
            // End turn: the enemy's units start their turn and Player2.activateFirst runs.
            battle.keyPressed(0, Canvas.KEY_NUM0);
            assertFalse(Player2.isFinished());
            // At most 100000 steps of 33 ms, about 55 minutes of game time.
            for (int i = 0; i < 100000 && !Player2.isFinished(); i++) {
                battle.update(33);
            }
            assertTrue("level " + level, Player2.isFinished());
            // Only level 0's start is known well enough to demand progress: the enemy must have
            // come closer or done damage.
            if (level == 0) {
                assertTrue(distanceToPerson() < distance || personHealth() < health);
            }
        }
    }

    @Test
    public void moveUnitRefusesWhatBlocksAndCostsAStep() throws Exception {
        final Battlefield battle = level(screen, 0);
        final Unit unit = unit(0);
        assertEquals(5, unit.getRemaining());
        // Direction 5 moves one column right, from (1,1) to (1,2), at a cost of one of the 5
        // steps.
        assertTrue(battle.moveUnit(unit, 5));
        assertEquals(1, unit.row);
        assertEquals(2, unit.column);
        assertEquals(4, unit.getRemaining());
        // The square right of (1,6) is the wall at (1,7).
        assertFalse(battle.moveUnit(place(0, 1, 6), 5));
        assertFalse(battle.moveUnit(place(0, 1, 3), 7));
        assertFalse(battle.moveUnit(place(0, 3, 7), 0));
        assertFalse(battle.moveUnit(place(0, 2, 1), 7));
        assertFalse(battle.moveUnit(place(0, 0, 0), 1));
        assertEquals(4, unit.getRemaining());
        unit.setRemaining(0);
        assertFalse(battle.moveUnit(place(0, 0, 5), 7));
        assertEquals(0, unit.row);
    }

    @Test
    public void pickUpsAreUsedUp() throws Exception {
        final Battlefield battle = level(screen, 0);
        // Stepping right from (4,3) lands on the health pick-up at (4,4); it refills health and is
        // removed, as the charge pick-up at (6,3) is below, while the crate at (2,7) stays.
        final Unit unit = place(0, 4, 3);
        unit.setHealth(3);
        assertTrue(battle.moveUnit(unit, 5));
        assertEquals(unit.getMaxHealth(), unit.getHealth());
        assertFalse(battle.hasObject(4, 4));
        place(0, 6, 2).setCharge(0);
        assertTrue(battle.moveUnit(unit, 5));
        assertEquals(unit.getMaxCharge(), unit.getCharge());
        assertNull(battle.getObject(6, 3));
        assertTrue(battle.getObject(2, 7).solid);
    }

    @Test
    public void sightIsBlockedByWallsAndSolidItemsButNotCover() throws Exception {
        final Battlefield battle = level(screen, 0);
        final int[] blocker = new int[2];
        // blocker receives the square that stops sight, here the wall between (1,6) and (1,8).
        assertFalse(battle.canSee(1, 6, 1, 8, blocker));
        assertArrayEquals(new int[] { 1, 7 }, blocker);
        assertFalse(battle.canSee(2, 6, 2, 8, blocker));
        assertArrayEquals(new int[] { 2, 7 }, blocker);
        // The cover at (2,3) and (2,4) lies on this line yet does not block it.
        assertTrue(battle.canSee(2, 2, 2, 5, null));
        assertTrue(battle.isPassageBlocked(4, 4, 4, 7));
        assertFalse(battle.canSee(0, 0, 0, 11, null));
        // With 4 columns against 2 rows the trace takes one square per column, both ends included,
        // 5 in all.
        assertArrayEquals(new int[][] { { 0, 0 }, { 0, 1 }, { 1, 2 }, { 1, 3 }, { 2, 4 } },
            battle.traceLine(0, 0, 2, 4));
        assertTrue(battle.isBlocked(-1, 0));
        assertFalse(battle.isCover(-1, 0));
    }

    @Test
    public void attackDamageAndDeath() throws Exception {
        final Battlefield battle = level(screen, 0);
        final Unit gangster = place(3, 2, 5);
        // Attack 10 against armour 5.
        battle.attack(place(0, 3, 5), 2, 5);
        assertEquals(10, gangster.getHealth());
        // Halved by the cover at (2,3) and (2,4).
        battle.attack(place(0, 2, 1), 2, 5);
        // The 5 damage, halved, rounds down to 2 and takes 10 to 8.
        assertEquals(8, gangster.getHealth());
        // Attack 7 against armour 6, halved: still 1.
        final Unit rifleman = place(1, 2, 2);
        battle.attack(place(4, 2, 6), 2, 2);
        assertEquals(rifleman.getMaxHealth() - 1, rifleman.getHealth());
        gangster.setHealth(1);
        battle.attack(place(0, 3, 5), 2, 5);
        assertEquals(0, gangster.getHealth());
        // A dead unit loses its owner, the enemy goes from 3 units to 2 and the square is free
        // again.
        assertNull(gangster.owner);
        assertEquals(2, player(1).getUnitCount());
        assertFalse(battle.isOccupied(2, 5));
        assertEquals(4, battle.animations.size());
    }

    @Test
    public void abilityEmptiesTheNextReloadOfUnitsInSight() throws Exception {
        final Battlefield battle = level(screen, 0);
        final Unit jammer = place(3, 3, 4);
        jammer.timers[3] = 1;
        final Unit seen = place(0, 3, 1);
        final Unit hidden = place(1, 4, 7);
        battle.useAbility(jammer);
        // The jammer's timers[3] is spent, unit 0 in its row gets timers[1] = 2, and unit 1 at
        // (4,7), out of its sight, is untouched.
        assertEquals(0, jammer.timers[3]);
        assertEquals(2, seen.timers[1]);
        assertEquals(0, hidden.timers[1]);
        seen.tickTimers();
        seen.reload();
        assertEquals(0, seen.getCharge());
    }
}
