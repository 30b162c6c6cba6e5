/*
 * Runs one turn-based battle on a grid of squares. The constructor reads the level's squares,
 * units and items from a level stream. A StateMachine then walks the person's turn through
 * message, cursor, orders, move and aim states, hands the enemy turn to Player2, and ends on a
 * victory or defeat banner. keyPressed maps each key to its index in KeyBindingScreen.keyCodes.
 * update advances the state machine, effects, dying units and the enemy's Player2.tick, and checks
 * whether a side has run out of units. addListener prepares whichever state it is given, and both
 * entry points change shared field state under GameScreen.paintLock.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The battle scene of one level. It holds the field, the person's Player2 and the enemy's, runs
 * the person's turn from the keys bound in KeyBindingScreen.keyCodes and the enemy's turn through
 * Player2.
 */
public class Battlefield extends ImageScene implements Listener {

    /** The level being played, which names its file: 0 reads 0.lvl. */
    public static int currentLevel;

    /** The coins left for upgrades. */
    public static int coins;

    /** The bought level of each upgrade, 0 to 3, in the order Unit reads them as weights. */
    public static int[] upgradeLevels = new int[12];

    /** The upgrade levels of a new game. */
    public static int[] startingUpgradeLevels = new int[12];

    /**
     * The six ints of the level header: rows, columns, max supply, max demand, and the row and
     * column the cursor starts on.
     */
    public static int levelRows, levelColumns, levelMaxSupply, levelMaxDemand, levelStartRow,
        levelStartColumn;

    /** The square kinds of a level. */
    private static final byte WALL = 1, COVER = 2;

    /** The overlay marks. */
    private static final int MARK_MOVE = 1, MARK_TARGET = 2, MARK_AIM = 3;

    /** The scene images of the effects. 10 is the ability effect Player2 asks for. */
    static final int IMAGE_ABILITY = 10, IMAGE_HIT = 11;

    /** The size of a square in pixels. */
    private static final int TILE = 16;

    /** The top of the field view, its height, and the top of the panel below it. */
    private static final int VIEW_Y = 14, VIEW_HEIGHT = 150, PANEL_Y = VIEW_Y + VIEW_HEIGHT;

    /** Row and column steps of Player2's direction codes: up, up-left, left, up-right, ... */
    private static final int[] DIR_ROWS = { -1, -1, 0, -1, 1, 0, 1, 1 };
    /**
     * Code d steps DIR_ROWS[d] rows and DIR_COLS[d] columns. For example, code 4 is (1, -1),
     * down-left, and code 7 is (1, 0), down. Codes d and 7 - d always point in opposite
     * directions.
     */
    private static final int[] DIR_COLS = { 0, -1, -1, 1, -1, 1, 1, 0 };

    /** The orthogonal direction codes. */
    private static final int[] ORTHOGONAL = { 0, 2, 5, 7 };

    /** The direction code of each direction key, in KeyBindingScreen.keyCodes order. */
    private static final int[] KEY_DIRS = { 1, 0, 3, 2, 5, 4, 7, 6 };

    /** The colours of floor, wall and cover, and of the overlay marks. */
    private static final int[] SQUARE_COLORS = { 0x5E5A4C, 0x242424, 0x8A6A3A };
    /**
     * Both tables are indexed by value. SQUARE_COLORS takes the square byte from the level (0 for
     * floor, then WALL and COVER), so every level byte must lie in 0..2. MARK_COLORS takes the
     * overlay mark; its 0 entry is never read, because paint skips unmarked squares.
     */
    private static final int[] MARK_COLORS = { 0, 0x40A0FF, 0xFF3030, 0xFFFF00 };

    /** The top left of the view over the field, in pixels. */
    private static int viewX, viewY;

    /** A copy of upgradeLevels, read by every Unit. */
    public int[] weights;

    /** The running effects. */
    public Vector animations = new Vector();

    private GameScreen screen;
    private int reward;
    private String subtitle;
    /**
     * One byte per square, indexed [row][column], filled straight from the level body.
     */
    private byte[][] squares;
    /**
     * One mark per square, indexed like squares. setOverlay, markMoves and markTargets rewrite it,
     * and paint outlines every nonzero entry.
     */
    private int[][] overlay;
    /**
     * LimitedItems in level order. Used-up items stay in the list, but getObject and paint pass
     * over them.
     */
    private Vector items = new Vector();
    /**
     * Both are built by Player2.create in the constructor, the person's first.
     */
    private Player2 person, enemy;
    /** Units taken from their player that blink until dyingTime runs out. */
    private Vector dying = new Vector();
    /**
     * Milliseconds of blinking left. Each kill resets it to 1200, so every dying unit vanishes
     * together 1200 ms after the latest kill.
     */
    private long dyingTime;
    private int cursorRow, cursorCol;
    /**
     * While true, centerOn moves the cursor along with the view.
     */
    private boolean tracking;
    /**
     * Set only when the battle ends: true when the enemy has no units left.
     */
    private boolean won;
    /** The person's unit being given orders. */
    private Unit selected;
    /** The person's units that are done for this turn. */
    private Vector finished = new Vector();
    /**
     * Rebuilt each time the orders state is entered, with unavailable items disabled.
     */
    private SelectableMenu orders;
    private TextBlock messageBox;
    /**
     * One bar per Unit.upgradeTable entry, drawn in the bottom panel.
     */
    private Gauge[] gauges;
    private StateMachine stateMachine;
    /**
     * Each map holds the events that lead out of its state. The constructor registers all the
     * transitions.
     */
    private TransitionMap stateMessage = new TransitionMap(), stateCursor = new TransitionMap(),
        stateOrders = new TransitionMap(), stateMove = new TransitionMap(),
        stateAim = new TransitionMap(), stateEnemy = new TransitionMap(),
        stateOver = new TransitionMap(), stateLeave = new TransitionMap();
    /**
     * Plain objects, used only by identity as transition keys.
     */
    private Object evNext = new Object(), evOrders = new Object(), evMove = new Object(),
        evAim = new Object(), evEnemy = new Object();

    /**
     * Reads the level body from in, which stands just past the header that MenuScreen read. With
     * in null, the level file of currentLevel is opened and its header read here, which gives the
     * reward, subtitle and message: a retry of the level.
     */
    public Battlefield(GameScreen screen, InputStream in, int reward, String subtitle,
        String message, String mode) throws IOException {
        // Player2 keeps its players in static state, so the previous battle's players are dropped
        // before two new ones are created.
        Player2.clearAll();
        this.screen = screen;
        weights = new int[upgradeLevels.length];
        // Units read this copy, so this battle keeps the levels bought before it began.
        System.arraycopy(upgradeLevels, 0, weights, 0, weights.length);
        final boolean retry = in == null;
        if (retry) {
            in = getClass().getResourceAsStream(currentLevel + ".lvl");
        }
        final DataInputStream data = new DataInputStream(in);
        if (retry) {
            // The header as MenuScreen reads it: title, subtitle, reward digits, message, notes,
            // two flag bytes and six ints.
            readText(data);
            // Only the subtitle, reward and message are kept. The title, notes and both flag bytes
            // are read past to reach the six ints.
            subtitle = readText(data);
            // The reward is a byte count followed by that many digit characters. For example, a
            // count of 3 and "150" give 150. A non-digit makes parseInt throw out of the
            // constructor.
            final byte[] digits = new byte[data.readByte()];
            data.readFully(digits);
            reward = Integer.parseInt(new String(digits));
            message = readText(data);
            readText(data);
            data.readByte();
            data.readByte();
            // These overwrite the statics that MenuScreen set on the first play, so the arrays
            // below are sized the same way either way.
            levelRows = data.readInt();
            levelColumns = data.readInt();
            levelMaxSupply = data.readInt();
            levelMaxDemand = data.readInt();
            levelStartRow = data.readInt();
            levelStartColumn = data.readInt();
        }
        // On a first play, the arguments are kept exactly as passed.
        this.reward = reward;
        this.subtitle = subtitle;
        // Sized from the header statics, which must already hold this level's values.
        squares = new byte[levelRows][levelColumns];
        overlay = new int[levelRows][levelColumns];
        // The body starts with levelRows rows of levelColumns square bytes each.
        for (int i = 0; i < squares.length; i++) {
            data.readFully(squares[i]);
        }
        // The person's player comes first, so Player2.activateFirst starts the enemy's.
        person = Player2.create(this);
        person.setTeam(1);
        enemy = Player2.create(this);
        // The unit count is a signed byte, so a value above 127 reads as negative and no units are
        // read. Each record is seven bytes: side, kind, type, row, column, and a seventh byte for
        // the Unit constructor. Side 0 goes to the person and any other value to the enemy.
        int count = data.readByte();
        for (int i = 0; i < count; i++) {
            final int side = data.readByte();
            final int kind = data.readByte();
            final int type = data.readByte();
            final int row = data.readByte();
            final int column = data.readByte();
            // The unit's index in the file, its kind and the seventh byte go to the Unit
            // constructor.
            final Unit unit = new Unit(i, kind, data.readByte(), this);
            unit.type = type;
            unit.row = row;
            unit.column = column;
            // Base stats come from Unit's tables, indexed by kind, and health starts full.
            unit.setBaseSpeed(Unit.speedTable[kind]);
            unit.setBaseMaxHealth(Unit.hpTable[kind]);
            unit.setHealth(unit.getMaxHealth());
            unit.setBaseAttack(Unit.attackTable[kind]);
            unit.setBaseRange(unit.getCost());
            unit.setMaxCharge(unit.getReloadTime());
            (side == 0 ? person : enemy).addUnit(unit);
        }
        // Each item record holds row, column and uses bytes, then a solid byte (1 means solid),
        // then a UTF tag. LimitedItem takes the column first, which is why getObject compares posX
        // with the column and posY with the row.
        count = data.readByte();
        for (int i = 0; i < count; i++) {
            final int row = data.readByte();
            final int column = data.readByte();
            final int uses = data.readByte();
            final boolean solid = data.readByte() == 1;
            final LimitedItem item = new LimitedItem(column, row, data.readUTF(), uses);
            item.solid = solid;
            items.addElement(item);
        }
        // Only a stream opened here is closed; a stream passed in is left to its caller.
        if (retry) {
            in.close();
        }
        // Image.createImage throws IOException when the resource is missing, and that ends the
        // constructor.
        setImage(IMAGE_ABILITY, Image.createImage("/ability.png"), 0, 0);
        setImage(IMAGE_HIT, Image.createImage("/hit.png"), 0, 0);
        gauges = new Gauge[Unit.upgradeTable.length];
        for (int i = 0; i < gauges.length; i++) {
            // Bars are 39 pixels wide, 43 apart and 8 pixels above the bottom, so bar 2 starts at
            // x = 4 + 2 * 43 = 90. Each bar shows the weight of the upgrade its table entry names.
            gauges[i] = new Gauge(4 + i * 43, GameScreen.height - 8, 39, false);
            gauges[i].addValue(weights[Unit.upgradeTable[i]]);
        }
        messageBox = new TextBlock(message, Widget.LAYOUT_ROW, Widget.ALIGN_MIDDLE, true);
        messageBox.setWidth(GameScreen.width - 20);
        messageBox.layout();
        messageBox.x = 10;
        // Centred vertically: y = (screen height - box height) / 2.
        messageBox.y = (GameScreen.height - messageBox.height) / 2;

        // The routes are: message to cursor; cursor to orders or enemy; orders to move, aim or
        // back to cursor; move and aim back to orders; enemy to cursor; over to leave. No event
        // leads into stateOver; update enters it with setState.
        stateMessage.putTarget(evNext, stateCursor);
        stateCursor.putTarget(evOrders, stateOrders);
        stateCursor.putTarget(evEnemy, stateEnemy);
        stateOrders.putTarget(evMove, stateMove);
        stateOrders.putTarget(evAim, stateAim);
        stateOrders.putTarget(evNext, stateCursor);
        stateMove.putTarget(evOrders, stateOrders);
        stateAim.putTarget(evOrders, stateOrders);
        stateEnemy.putTarget(evNext, stateCursor);
        stateOver.putTarget(evNext, stateLeave);
        stateMachine = new StateMachine(this);

        // The cursor starts on the header's square with tracking off, and the view is centred
        // there.
        tracking = false;
        cursorRow = levelStartRow;
        cursorCol = levelStartColumn;
        centerOn(cursorRow, cursorCol);
        // The person's moves are set before the message shows, so they are ready as soon as it
        // closes.
        beginTurn(person);
        stateMachine.setState(stateMessage);
    }

    /** Reads a short length and that many bytes of text. */
    private static String readText(DataInputStream data) throws IOException {
        // The length is a signed short, and the bytes are decoded with the platform's default
        // charset.
        final byte[] bytes = new byte[data.readShort()];
        data.readFully(bytes);
        return new String(bytes);
    }

    public int getRowCount() {
        return squares.length;
    }

    public int getColumnCount() {
        // This needs at least one row; with levelRows 0, squares[0] throws.
        return squares[0].length;
    }

    public int getMaxSupply() {
        return levelMaxSupply;
    }

    public int getMaxDemand() {
        return levelMaxDemand;
    }

    public boolean isOutOfBounds(int row, int column) {
        return row < 0 || column < 0 || row >= getRowCount() || column >= getColumnCount();
    }

    /** A wall, and every square off the field. */
    public boolean isBlocked(int row, int column) {
        // The bounds test comes first, so squares is never indexed off the field.
        return isOutOfBounds(row, column) || squares[row][column] == WALL;
    }

    public boolean isCover(int row, int column) {
        return !isOutOfBounds(row, column) && squares[row][column] == COVER;
    }

    public boolean hasObject(int row, int column) {
        // This goes through getObject, so a used-up item counts as no item.
        return getObject(row, column) != null;
    }

    /** The item on the square that still has uses, or null. */
    public LimitedItem getObject(int row, int column) {
        // A linear scan. If two items share a square, the first in level order wins.
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            final LimitedItem item = (LimitedItem)e.nextElement();
            if (item.posY == row && item.posX == column && item.hasUses()) {
                return item;
            }
        }
        return null;
    }

    /** The living unit on the square, or null. */
    private Unit unitAt(int row, int column) {
        // Units in dying have already been removed from their player. A blinking unit is therefore
        // never found here, never blocks a square and is never hit again.
        for (Enumeration p = Player2.getAll(); p.hasMoreElements();) {
            for (Enumeration u = ((Player2)p.nextElement()).getUnits(); u.hasMoreElements();) {
                final Unit unit = (Unit)u.nextElement();
                if (unit.row == row && unit.column == column) {
                    return unit;
                }
            }
        }
        return null;
    }

    public boolean isOccupied(int row, int column) {
        return unitAt(row, column) != null;
    }

    /** Whether a unit may step onto the square, as Player2.findPath decides it. */
    private boolean canEnter(int row, int column) {
        // Cover stops walking here, but canSee lets sight pass through it.
        return !isBlocked(row, column) && !isCover(row, column) && !isOccupied(row, column)
            && !(hasObject(row, column) && getObject(row, column).solid);
    }

    /** Both ends lie on the field. */
    public boolean canTrace(int row1, int column1, int row2, int column2) {
        return !isOutOfBounds(row1, column1) && !isOutOfBounds(row2, column2);
    }

    /** The squares of the straight line between two squares, both ends included. */
    public int[][] traceLine(int row1, int column1, int row2, int column2) {
        // Bresenham's line. The length is max(dr, dc) + 1, so a diagonal step counts once and the
        // last entry is exactly the end square. From (0,0) to (1,3): dr 1, dc 3, error starts at
        // 2, and the trace gives (0,0), (0,1), (1,2), (1,3).
        final int dr = Math.abs(row2 - row1);
        final int dc = Math.abs(column2 - column1);
        final int stepRow = row1 < row2 ? 1 : -1;
        final int stepColumn = column1 < column2 ? 1 : -1;
        final int[][] line = new int[Math.max(dr, dc) + 1][2];
        int error = dc - dr;
        for (int i = 0; i < line.length; i++) {
            line[i][0] = row1;
            line[i][1] = column1;
            final int twice = 2 * error;
            if (twice > -dr) {
                error -= dr;
                column1 += stepColumn;
            }
            if (twice < dc) {
                error += dc;
                row1 += stepRow;
            }
        }
        return line;
    }

    /**
     * Whether no wall or solid item stands on the line between the two squares. When blocked, the
     * first blocking square goes into blocker if it is not null.
     */
    public boolean canSee(int row1, int column1, int row2, int column2, int[] blocker) {
        // Sight to or from a square off the field is always refused.
        if (!canTrace(row1, column1, row2, column2)) {
            return false;
        }
        final int[][] line = traceLine(row1, column1, row2, column2);
        // Both end squares are skipped, so the shooter's and target's own squares never block.
        // Cover never blocks sight either.
        for (int i = 1; i < line.length - 1; i++) {
            final int row = line[i][0];
            final int column = line[i][1];
            if (squares[row][column] == WALL
                || (hasObject(row, column) && getObject(row, column).solid)) {
                if (blocker != null) {
                    blocker[0] = row;
                    blocker[1] = column;
                }
                return false;
            }
        }
        return true;
    }

    public boolean isPassageBlocked(int row1, int column1, int row2, int column2) {
        return !canSee(row1, column1, row2, column2, null);
    }

    /** Whether target belongs to another player and lies within the unit's range and sight. */
    private boolean isTarget(Unit unit, Unit target) {
        // The distance is Chebyshev: a target 3 rows down and 2 across is at range 3. A unit of
        // the same owner is never a target.
        return target.owner != unit.owner
            && Math.max(Math.abs(target.row - unit.row), Math.abs(target.column - unit.column))
                <= unit.getRange()
            && canSee(unit.row, unit.column, target.row, target.column, null);
    }

    /** Whether the unit has the charge for a shot and something to shoot at. */
    private boolean canFire(Unit unit) {
        // A shot costs 5 charge, taken in keyPressed, so below 5 there is nothing to fire.
        if (unit.getCharge() < 5) {
            return false;
        }
        for (Enumeration p = Player2.getAll(); p.hasMoreElements();) {
            for (Enumeration u = ((Player2)p.nextElement()).getUnits(); u.hasMoreElements();) {
                if (isTarget(unit, (Unit)u.nextElement())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the person's unit is not done and can still move or fire this turn. */
    private boolean canAct(Unit unit) {
        // A unit marked done stays done until beginTurn clears finished.
        return !finished.contains(unit) && (unit.isActive() || canFire(unit));
    }

    public void setOverlay(int value) {
        for (int i = 0; i < overlay.length; i++) {
            for (int j = 0; j < overlay[i].length; j++) {
                overlay[i][j] = value;
            }
        }
    }

    public void clearOverlay() {
        setOverlay(0);
    }

    /** Marks the squares the unit reaches in orthogonal steps with its remaining moves. */
    public void markMoves(Unit unit) {
        // A breadth-first search over orthogonal steps. steps holds distance + 1, and 0 means
        // unvisited. Squares are marked when taken from the queue, but one is expanded only while
        // its steps do not exceed the remaining moves. With 2 moves left, the start (1) and its
        // neighbours (2) expand, so squares two steps out (3) are marked and go no further. The
        // unit's own square is seeded directly, because canEnter refuses an occupied square.
        final int[][] steps = new int[getRowCount()][getColumnCount()];
        final Vector queue = new Vector();
        queue.addElement(new int[] { unit.row, unit.column });
        steps[unit.row][unit.column] = 1;
        // The queue only grows, and i walks it in place of a removing head.
        for (int i = 0; i < queue.size(); i++) {
            final int[] square = (int[])queue.elementAt(i);
            overlay[square[0]][square[1]] = MARK_MOVE;
            if (steps[square[0]][square[1]] > unit.getRemaining()) {
                continue;
            }
            for (int d = 0; d < ORTHOGONAL.length; d++) {
                final int row = square[0] + DIR_ROWS[ORTHOGONAL[d]];
                final int column = square[1] + DIR_COLS[ORTHOGONAL[d]];
                if (canEnter(row, column) && steps[row][column] == 0) {
                    steps[row][column] = steps[square[0]][square[1]] + 1;
                    queue.addElement(new int[] { row, column });
                }
            }
        }
    }

    /** Marks the units the unit can shoot at, and its aim square (aimRow, aimColumn). */
    public void markTargets(Unit unit) {
        // The aim mark is written last, so it replaces a target mark on the same square.
        for (Enumeration p = Player2.getAll(); p.hasMoreElements();) {
            for (Enumeration u = ((Player2)p.nextElement()).getUnits(); u.hasMoreElements();) {
                final Unit target = (Unit)u.nextElement();
                if (isTarget(unit, target)) {
                    overlay[target.row][target.column] = MARK_TARGET;
                }
            }
        }
        if (!isOutOfBounds(unit.aimRow, unit.aimColumn)) {
            overlay[unit.aimRow][unit.aimColumn] = MARK_AIM;
        }
    }

    /**
     * Moves the unit one step in a Player2 direction code and takes one of its moves. Refused off
     * the field, onto walls, cover, solid items and units, and with no moves left. A pick-up on
     * the new square is used up.
     */
    public boolean moveUnit(Unit unit, int direction) {
        // Any of the eight codes is accepted, diagonals included.
        final int row = unit.row + DIR_ROWS[direction];
        final int column = unit.column + DIR_COLS[direction];
        if (unit.getRemaining() == 0 || !canEnter(row, column)) {
            return false;
        }
        unit.row = row;
        unit.column = column;
        // canEnter already refused solid items, so any item found here can be walked onto. A
        // "health" tag refills health, a "charge" tag refills charge, and any other tag only loses
        // a use.
        final LimitedItem item = getObject(row, column);
        if (item != null) {
            item.consume();
            if ("health".equals(item.tag)) {
                unit.setHealth(unit.getMaxHealth());
            } else if ("charge".equals(item.tag)) {
                unit.setCharge(unit.getMaxCharge());
            }
        }
        unit.setRemaining(unit.getRemaining() - 1);
        return true;
    }

    /**
     * Shoots at a square. The unit there loses the attack less its armour, at least 1, halved
     * when cover stands between. At 0 health it leaves its player and blinks before it is gone.
     */
    public void attack(Unit attacker, int row, int column) {
        final int[] position = new int[2];
        toScreen(row, column, position);
        // The hit effect plays even when no unit stands on the square.
        final AnimationSequence hit = createAnimation(IMAGE_HIT);
        if (hit != null) {
            hit.x += position[0];
            hit.y += position[1];
            addAnimation(hit);
        }
        final Unit target = unitAt(row, column);
        if (target == null) {
            return;
        }
        // Example: attack 6 against armour 2 gives 4, halved to 2 through cover. Attack 3 against
        // armour 4 gives -1, which halves to 0 and is raised to the minimum of 1. Cover halves the
        // damage only once, however many cover squares lie between.
        int damage = attacker.getAttack() - Unit.armorTable[target.kind];
        final int[][] line = traceLine(attacker.row, attacker.column, row, column);
        for (int i = 1; i < line.length - 1; i++) {
            if (isCover(line[i][0], line[i][1])) {
                damage /= 2;
                break;
            }
        }
        target.setHealth(target.getHealth() - Math.max(1, damage));
        // The unit leaves its player as soon as getHealth reports 0, so only the dying list draws
        // it from then on.
        if (target.getHealth() == 0) {
            Player2.removeUnitFromAll(target);
            dying.addElement(target);
            dyingTime = 1200;
        }
    }

    /** Every unit of another player within 9 squares in sight gets its next reload emptied. */
    public void useAbility(Unit unit) {
        for (Enumeration p = Player2.getAll(); p.hasMoreElements();) {
            final Player2 player = (Player2)p.nextElement();
            if (player == unit.owner) {
                continue;
            }
            for (Enumeration u = player.getUnits(); u.hasMoreElements();) {
                final Unit target = (Unit)u.nextElement();
                if (Math.max(Math.abs(target.row - unit.row),
                        Math.abs(target.column - unit.column)) <= 9
                    && canSee(unit.row, unit.column, target.row, target.column, null)) {
                    target.timers[1] = 2;
                }
            }
        }
        unit.timers[3] = 0;
    }

    /**
     * An effect over scene image id, played once, at screen x and y 0. Null when the scene has no
     * such image.
     */
    public AnimationSequence createAnimation(int id) {
        final Image image = getImage(id);
        if (image == null) {
            return null;
        }
        // A single frame of 400 ms with loopCount 1. Once it stops playing, update drops it and
        // releases it.
        final AnimationSequence anim =
            AnimationSequence.obtain(new Image[] { image }, new long[] { 400 });
        anim.loopCount = 1;
        anim.restart();
        // Position 0, so callers add the screen position, as attack does with toScreen.
        anim.x = 0;
        anim.y = 0;
        return anim;
    }

    public void addAnimation(AnimationSequence anim) {
        animations.addElement(anim);
    }

    /** The centre of the square in the play area, as x and y. */
    public static void toScreen(int row, int column, int[] out) {
        // Measured from the play area's left edge and the screen top; paint adds GameScreen's
        // offsets. With viewX 0 and viewY 16, square (2, 3) centres at x 3*16+8 = 56 and y
        // 14+32+8-16 = 38.
        out[0] = column * TILE + TILE / 2 - viewX;
        out[1] = VIEW_Y + row * TILE + TILE / 2 - viewY;
    }

    /** Whether the whole square lies in the view. */
    public boolean isVisible(int row, int column) {
        // y is measured from the top of the view, so it is checked against VIEW_HEIGHT without
        // VIEW_Y.
        final int x = column * TILE - viewX;
        final int y = row * TILE - viewY;
        return x >= 0 && y >= 0 && x + TILE <= GameScreen.width && y + TILE <= VIEW_HEIGHT;
    }

    /** Scrolls the view to the square, and the cursor with it while tracking. */
    public void centerOn(int row, int column) {
        // The view is clamped to the field. On a screen 176 wide over 20 columns (320 px), column
        // 2 gives 40-88, which clamps to 0, and column 19 gives 224, which clamps to 320-176 =
        // 144. A field narrower than the screen always gets 0.
        viewX = Math.max(0, Math.min(column * TILE + TILE / 2 - GameScreen.width / 2,
            getColumnCount() * TILE - GameScreen.width));
        viewY = Math.max(0, Math.min(row * TILE + TILE / 2 - VIEW_HEIGHT / 2,
            getRowCount() * TILE - VIEW_HEIGHT));
        if (tracking) {
            cursorRow = row;
            cursorCol = column;
        }
    }

    public void setTracking(boolean value) {
        tracking = value;
    }

    /** The unit has no moves left: the person's unit being moved goes back to its orders. */
    public void unitDepleted(Unit unit) {
        // In any other state the call does nothing. Back in the orders state, addListener may
        // finish the unit at once.
        if (unit == selected && stateMachine.getState() == stateMove) {
            stateMachine.handleEvent(evOrders);
        }
    }

    /** Starts a side's turn: moves and timers, and for the person's units their reload. */
    private void beginTurn(Player2 player) {
        // Emptying finished lets every person's unit act again. Only the person's units are
        // reloaded here.
        finished.removeAllElements();
        for (Enumeration e = player.getUnits(); e.hasMoreElements();) {
            final Unit unit = (Unit)e.nextElement();
            unit.setRemaining(unit.getSpeed());
            unit.tickTimers();
            if (player == person) {
                unit.reload();
            }
        }
    }

    /** Moves the cursor one square in a direction code and keeps it in view. */
    private void moveCursor(int direction) {
        // A step off the field leaves the cursor where it is, though the view still recentres if
        // the cursor is out of sight.
        final int row = cursorRow + DIR_ROWS[direction];
        final int column = cursorCol + DIR_COLS[direction];
        if (!isOutOfBounds(row, column)) {
            cursorRow = row;
            cursorCol = column;
        }
        if (!isVisible(cursorRow, cursorCol)) {
            centerOn(cursorRow, cursorCol);
        }
    }

    /** Puts the cursor on the person's next unit after the one under it that can act. */
    private void nextUnit() {
        // Given units A, B and C with the cursor on B, C is picked if it can act; otherwise the
        // search wraps around to A. With the cursor on an empty square, the first unit that can
        // act is picked. If only the unit under the cursor can act, nothing changes.
        final Unit current = unitAt(cursorRow, cursorCol);
        Unit first = null;
        Unit next = null;
        boolean passed = current == null;
        for (Enumeration e = person.getUnits(); e.hasMoreElements() && next == null;) {
            final Unit unit = (Unit)e.nextElement();
            if (unit == current) {
                passed = true;
            } else if (canAct(unit)) {
                if (passed) {
                    next = unit;
                } else if (first == null) {
                    first = unit;
                }
            }
        }
        if (next == null) {
            next = first;
        }
        if (next != null) {
            cursorRow = next.row;
            cursorCol = next.column;
            centerOn(cursorRow, cursorCol);
        }
    }

    /** Leaves for the main menu, with this battle as its background for a retry. */
    private void openMenu() {
        screen.setScene(new MenuScreen(screen, this, MenuScreen.stateMenu));
    }

    /**
     * After a victory: pays the reward, moves on a level and, if that level exists, saves the
     * progress in the format of MenuScreen.loadProgress and opens its briefing.
     */
    private void leave() {
        // A defeat pays nothing and saves nothing.
        if (!won) {
            openMenu();
            return;
        }
        coins += reward;
        currentLevel++;
        // The resource is opened only to learn whether the next level exists. After the last
        // level, the menu opens with no background and nothing is saved.
        final InputStream next = getClass().getResourceAsStream(currentLevel + ".lvl");
        if (next == null) {
            screen.setScene(new MenuScreen(screen, null, MenuScreen.stateMenu));
            return;
        }
        try {
            next.close();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // The record is one level byte, a four-byte coin count and one byte per upgrade: 1 + 4
            // + 12 = 17 bytes for twelve upgrades.
            out.writeByte(currentLevel);
            out.writeInt(coins);
            for (int i = 0; i < startingUpgradeLevels.length; i++) {
                out.writeByte(upgradeLevels[i]);
            }
            final byte[] record = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore("ut", true);
            try {
                // The first save adds the record, which is record 1 in a new store; later saves
                // overwrite record 1.
                if (store.getNumRecords() == 0) {
                    store.addRecord(record, 0, record.length);
                } else {
                    store.setRecord(1, record, 0, record.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {}
        screen.setScene(new MenuScreen(screen, this, MenuScreen.stateLevels));
    }

    public void update(long elapsedTime) {
        synchronized (GameScreen.paintLock) {
            // The state machine runs first, so scheduled events fire before this frame's checks.
            stateMachine.update(elapsedTime);
            // The loop walks backwards so that removeElementAt does not skip the next effect.
            for (int i = animations.size() - 1; i >= 0; i--) {
                final AnimationSequence anim = (AnimationSequence)animations.elementAt(i);
                anim.advance(elapsedTime);
                if (!anim.isPlaying()) {
                    animations.removeElementAt(i);
                    AnimationSequence.release(anim);
                }
            }
            for (Enumeration e = dying.elements(); e.hasMoreElements();) {
                ((Unit)e.nextElement()).advance(elapsedTime);
            }
            dyingTime -= elapsedTime;
            if (dyingTime <= 0) {
                dying.removeAllElements();
            }
            final TransitionMap state = stateMachine.getState();
            // Enemy players advance only in the enemy state. Once Player2 reports them finished,
            // path caches are dropped, the person's units get their moves and reload, and control
            // goes back to the cursor.
            if (state == stateEnemy) {
                Player2.tick(elapsedTime);
                if (Player2.isFinished()) {
                    Player2.clearPathCaches();
                    beginTurn(person);
                    stateMachine.handleEvent(evNext);
                }
            }
            // The end waits for dying to empty, so the last kill blinks before the banner. If both
            // sides empty together, won is true.
            if (state != stateOver && state != stateLeave && dying.size() == 0
                && (enemy.getUnitCount() == 0 || person.getUnitCount() == 0)) {
                won = enemy.getUnitCount() == 0;
                stateMachine.setState(stateOver);
            }
        }
    }

    public void keyPressed(int gameAction, int keyCode) {
        synchronized (GameScreen.paintLock) {
            // key becomes the binding index, or -1 for an unbound key. Indices 0-7 are directions,
            // 8 is confirm, 9 is next unit, 11 is menu, and the remaining index in the cursor
            // state ends the turn.
            int key = KeyBindingScreen.keyCodes.length - 1;
            while (key >= 0 && KeyBindingScreen.keyCodes[key] != keyCode) {
                key--;
            }
            final TransitionMap state = stateMachine.getState();
            // In the message state any key closes the message, even an unbound one.
            if (state == stateMessage) {
                stateMachine.handleEvent(evNext);
            } else if (state == stateOver || state == stateLeave || key < 0) {
                return;
            } else if (key == 11) {
                openMenu();
            } else if (state == stateCursor) {
                if (key < 8) {
                    moveCursor(KEY_DIRS[key]);
                } else if (key == 8) {
                    final Unit unit = unitAt(cursorRow, cursorCol);
                    if (unit != null && unit.owner == person && canAct(unit)) {
                        selected = unit;
                        stateMachine.handleEvent(evOrders);
                    }
                } else if (key == 9) {
                    nextUnit();
                } else {
                    stateMachine.handleEvent(evEnemy);
                }
            } else if (state == stateOrders) {
                // Indices 1 and 6 are the up and down keys: KEY_DIRS gives codes 0 and 7.
                if (key == 1) {
                    orders.selectPrevious();
                } else if (key == 6) {
                    orders.selectNext();
                } else if (key == 8) {
                    // Entry 0 moves, entry 1 aims, and any other entry marks the unit done.
                    switch (orders.getSelectedIndex()) {
                    case 0:
                        stateMachine.handleEvent(evMove);
                        break;
                    case 1:
                        stateMachine.handleEvent(evAim);
                        break;
                    default:
                        finished.addElement(selected);
                        stateMachine.handleEvent(evNext);
                        break;
                    }
                }
            } else if (state == stateMove) {
                if (key < 8) {
                    // The last step can end the unit's orders, and with them the selection.
                    final Unit unit = selected;
                    if (moveUnit(unit, KEY_DIRS[key])) {
                        cursorRow = unit.row;
                        cursorCol = unit.column;
                        centerOn(cursorRow, cursorCol);
                        // Otherwise entering the orders state has already cleared the marks.
                        if (stateMachine.getState() == stateMove) {
                            clearOverlay();
                            markMoves(unit);
                        }
                    }
                } else if (key == 8) {
                    stateMachine.handleEvent(evOrders);
                }
            } else if (state == stateAim) {
                if (key < 8) {
                    // While aiming, the cursor moves freely and the aim follows it.
                    moveCursor(KEY_DIRS[key]);
                    aim();
                } else if (key == 8) {
                    // Only a marked target is shot at; anywhere else the shot is called off.
                    final Unit target = unitAt(cursorRow, cursorCol);
                    if (target != null && isTarget(selected, target)) {
                        attack(selected, cursorRow, cursorCol);
                        // Charge is spent only when a shot is fired. The return to orders may then
                        // finish the unit.
                        selected.setCharge(selected.getCharge() - 5);
                    }
                    stateMachine.handleEvent(evOrders);
                }
            }
        }
    }

    /** Aims the selected unit at the cursor and marks its targets. */
    private void aim() {
        selected.aimRow = cursorRow;
        selected.aimColumn = cursorCol;
        clearOverlay();
        markTargets(selected);
    }

    public void keyReleased(int gameAction, int keyCode) {
    }

    public void keyRepeated(int gameAction, int keyCode) {
        // A held key repeats moves and menu steps.
        keyPressed(gameAction, keyCode);
    }

    public void show() {
    }

    public void hide() {
    }

    public void addListener(TransitionMap state) {
        if (state == stateCursor) {
            clearOverlay();
            // Leaving a unit's orders always drops the selection.
            selected = null;
        } else if (state == stateOrders) {
            clearOverlay();
            // The cursor jumps back to the selected unit after moving or aiming.
            cursorRow = selected.row;
            cursorCol = selected.column;
            // A unit that can neither move nor fire is marked done, and control returns to the
            // cursor before any menu is built.
            if (!canAct(selected)) {
                finished.addElement(selected);
                stateMachine.handleEvent(evNext);
                return;
            }
            // The menu entries come from string table (2, 0), in the order keyPressed reads them:
            // move, aim, done.
            orders = new SelectableMenu(screen.getString(2, 0));
            if (selected.getRemaining() == 0) {
                orders.disableItem(0);
            }
            if (!canFire(selected)) {
                orders.disableItem(1);
            }
            orders.selectFirstEnabled();
            // Placed at the right edge, 4 pixels in.
            orders.x = GameScreen.width - orders.getWidth() - 4;
            orders.y = VIEW_Y + 4;
        } else if (state == stateMove) {
            markMoves(selected);
        } else if (state == stateAim) {
            // The cursor starts on the first target.
            for (Enumeration e = enemy.getUnits(); e.hasMoreElements();) {
                final Unit target = (Unit)e.nextElement();
                if (isTarget(selected, target)) {
                    cursorRow = target.row;
                    cursorCol = target.column;
                    break;
                }
            }
            aim();
        } else if (state == stateEnemy) {
            clearOverlay();
            // beginTurn also empties finished, and then Player2 starts its first enemy player.
            beginTurn(enemy);
            Player2.activateFirst();
        } else if (state == stateOver) {
            clearOverlay();
            // The banner stays for 1500 ms, then evNext leads to the leave state.
            stateMachine.schedule(1500, evNext);
        } else if (state == stateLeave) {
            leave();
        }
    }

    public void removeListener(TransitionMap state) {
    }

    public void paint(Graphics g) {
        final int x0 = GameScreen.offsetX;
        final int y0 = GameScreen.offsetY;
        final int lineHeight = GameScreen.font.getHeight();
        final int[] position = new int[2];
        g.setColor(0);
        g.fillRect(x0, y0, GameScreen.width, GameScreen.height);
        // Everything up to the clip reset is cut to the field view.
        g.setClip(x0, y0 + VIEW_Y, GameScreen.width, VIEW_HEIGHT);
        for (int i = 0; i < getRowCount(); i++) {
            for (int j = 0; j < getColumnCount(); j++) {
                // Every square is drawn, and the clip hides those outside the view.
                toScreen(i, j, position);
                final int x = x0 + position[0] - TILE / 2;
                final int y = y0 + position[1] - TILE / 2;
                g.setColor(SQUARE_COLORS[squares[i][j]]);
                g.fillRect(x, y, TILE, TILE);
                if (overlay[i][j] != 0) {
                    g.setColor(MARK_COLORS[overlay[i][j]]);
                    // Marks are outlines inset one pixel, so the square's colour still shows.
                    g.drawRect(x + 1, y + 1, TILE - 3, TILE - 3);
                }
            }
        }
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            final LimitedItem item = (LimitedItem)e.nextElement();
            if (item.hasUses()) {
                toScreen(item.posY, item.posX, position);
                // Solid items are grey, "health" items green and all others cyan, each as a
                // 9-pixel square centred on the square.
                g.setColor(item.solid ? 0x9A9A9A : "health".equals(item.tag) ? 0x30D030 : 0x30D0D0);
                g.fillRect(x0 + position[0] - 4, y0 + position[1] - 4, 9, 9);
            }
        }
        for (Enumeration p = Player2.getAll(); p.hasMoreElements();) {
            for (Enumeration u = ((Player2)p.nextElement()).getUnits(); u.hasMoreElements();) {
                paintUnit(g, (Unit)u.nextElement(), position);
            }
        }
        for (Enumeration e = dying.elements(); e.hasMoreElements();) {
            final Unit unit = (Unit)e.nextElement();
            // Dying units are drawn only while isVisible holds, which makes them blink.
            if (unit.isVisible()) {
                paintUnit(g, unit, position);
            }
        }
        toScreen(cursorRow, cursorCol, position);
        g.setColor(0xFFFFFF);
        g.drawRect(x0 + position[0] - TILE / 2, y0 + position[1] - TILE / 2, TILE - 1, TILE - 1);
        for (Enumeration e = animations.elements(); e.hasMoreElements();) {
            final AnimationSequence anim = (AnimationSequence)e.nextElement();
            final Image frame = anim.getFrame(anim.getCurrentFrame());
            if (frame != null) {
                // Each effect's current frame is centred on its x and y.
                g.drawImage(frame, x0 + anim.x, y0 + anim.y,
                    Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        g.setClip(x0, y0, GameScreen.width, GameScreen.height);

        // The subtitle above the field, the turn and the unit under the cursor below it.
        g.setColor(0xF7941D);
        g.drawString(subtitle, x0 + 2, y0 + 1, Graphics.TOP | Graphics.LEFT);
        // String table (2, 1) gives the turn label: entry 1 during the enemy turn, otherwise entry
        // 0.
        g.drawString(screen.getString(2, 1)[stateMachine.getState() == stateEnemy ? 1 : 0],
            x0 + GameScreen.width - 2, y0 + PANEL_Y + 1, Graphics.TOP | Graphics.RIGHT);
        final Unit unit = unitAt(cursorRow, cursorCol);
        if (unit != null) {
            final String[] labels = screen.getString(2, 2);
            g.setColor(0xC7B299);
            g.drawString(screen.getString(3, 1)[unit.kind], x0 + 2, y0 + PANEL_Y + 1,
                Graphics.TOP | Graphics.LEFT);
            // Health as current/max, then remaining moves, then charge, each after its label from
            // string table (2, 2).
            g.drawString(labels[0] + unit.getHealth() + "/" + unit.getMaxHealth() + " "
                + labels[1] + unit.getRemaining() + " " + labels[2] + unit.getCharge(),
                x0 + 2, y0 + PANEL_Y + 1 + lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < gauges.length; i++) {
            g.setColor(0xF7941D);
            // The filled width scales with the gauge level out of 3: level 2 of 39 pixels fills
            // 39*2/3 = 26.
            g.fillRect(x0 + gauges[i].xPos, y0 + gauges[i].yPos,
                gauges[i].width * gauges[i].getLevel() / 3, 5);
            g.setColor(0xC7B299);
            g.drawRect(x0 + gauges[i].xPos, y0 + gauges[i].yPos, gauges[i].width, 5);
        }

        final TransitionMap state = stateMachine.getState();
        if (state == stateMessage) {
            messageBox.paint(g, x0, y0);
        } else if (state == stateOrders) {
            orders.paint(g, x0, y0);
        } else if (state == stateOver || state == stateLeave) {
            // Entry 0 of string table (3, 0) shows on victory, entry 1 on defeat.
            final String line = screen.getString(3, 0)[won ? 0 : 1];
            g.setColor(0x242424);
            g.fillRect(x0, y0 + GameScreen.height / 2 - lineHeight, GameScreen.width, 2 * lineHeight);
            g.setColor(0xF7941D);
            g.drawString(line, x0 + GameScreen.width / 2, y0 + GameScreen.height / 2 - lineHeight / 2,
                Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Draws a unit: a disc in its side's colour with its kind's initial and a health bar. */
    private void paintUnit(Graphics g, Unit unit, int[] position) {
        toScreen(unit.row, unit.column, position);
        final int x = GameScreen.offsetX + position[0];
        final int y = GameScreen.offsetY + position[1];
        // The person's units are blue, units with no owner grey, and all others red.
        g.setColor(unit.owner == person ? 0x3070E0 : unit.owner == null ? 0x808080 : 0xD03020);
        g.fillArc(x - 6, y - 6, 12, 12, 0, 360);
        g.setColor(0xFFFFFF);
        // The initial is the first letter of the kind's name in string table (3, 1).
        g.drawString(screen.getString(3, 1)[unit.kind].substring(0, 1), x,
            y - GameScreen.font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x30D030);
        // The bar is 14 pixels at full health; 5 of 10 health draws 7 pixels.
        g.fillRect(x - 7, y + 6, 14 * unit.getHealth() / unit.getMaxHealth(), 2);
    }
}
