/**
 * hpTable to shieldTable and airborneTable have 15 entries, and getCost and getReloadTime index
 * costTable and reloadTable by kind. offsetTable, sizeTable and frameTable have 13 entries and are
 * indexed by type, so type must stay within 0 to 12 for kinds 0 to 2.
 */
public class Unit {
    //list of strength based on unit type
    public static final byte[] hpTable = { 10, 10, 10, 8, 6, 15, 10, 18, 24, 22, 30, 60, 18, 18, 10 };

    //list of speed based on unit type

    public static final byte[] speedTable = { 5, 5, 5, 5, 7, 5, 7, 10, 8, 10, 17, 16, 0, 0, 0 };

    //list of attack power based on unit type

    public static final byte[] attackTable = { 10, 10, 10, 8, 10, 7, 14, 12, 10, 15, 12, 17, 0, 0, 0 };

    //list of reload times based on unit type

    public static final byte[] reloadTable = { 5, 5, 5, 4, 4, 5, 5, 5, 5, 6, 9, 8, 0, 0, 0 };

    //list of player cost in supply units based on unit type

    public static final byte[] costTable = { 5, 5, 5, 1, 6, 1, 8, 2, 8, 8, 1, 10, 0, 0, 0 };

    //list of fixed damage reduction from single attacks based on unit type

    public static final byte[] armorTable = { 6, 6, 6, 5, 8, 5, 7, 5, 5, 7, 7, 8, 0, 0, 0 };

    //list of fixed damage reduction from repeated attacks based on unit type

    public static final byte[] shieldTable = { 0, 0, 0, 1, 2, 1, 2, 1, 2, 2, 1, 2, 0, 0, 0 };

    public static final int[] cooldownTable = { 0, 0, 0, 100, 120, 140, 160, 180, 200, 250, 280, 300, 0, 0, 0, -100 };

    //list of which units can only attack airborne units

    public static final boolean[] airborneTable = { true, true, true, false, false, false, false, false, false, true, true, true, false, false, false };

    //upgradeTable[x] is the index in Battlefield.weights corresponding to the panel gauge

    public static final byte[] upgradeTable = { 3, 5, 6, 7};
    public static final byte levelCap = 20;

    //attack bonus added per unit type

    public static final byte[] offsetTable = { 0, 5, 0, 3, 0, -2, 0, 3, 0, 2, 0, 0, 3 };

    //list of formation offset for spawning squadrons of a given type
    public static final byte[] spawnTable = { 1, 3, 4, 5, 0, 1, 1, 4, 2, 1, 2, 0, 3 };
    public static final byte[] sizeTable = { 6, 12, 2, 4, 1, 4, 0, 2, 6, 1, 0, 0, 6 };


    public static final byte[] frameTable = { 10, 16, 4, 6, 0, 0, 0, 14, 14, 14, 10, 0, 16 };
    // AI info
    public int id;
    public int column;
    public int aimRow;          //row of the square the unit aims at
    public int aimColumn;       //column of the square the unit aims at
    public int kind;            //indexes the per-kind tables; kinds 0 to 2 get weight padding
    private int baseSpeed;      //base value stored without padding
    private int health;
    private int baseMaxHealth;  //base value stored without padding
    private int baseAttack;     //base value stored without padding
    private int baseRange;      //base value stored without padding
    private int charge, maxCharge;

    public int[] timers;
    private int remaining;

    // gamestate unit information
    private boolean visible;		//whether the unit body is visible
    private long accumulator;	//elapsed time for the visibility toggle
    private Battlefield game;   //used to call event handlers like unitDepleted()

    public Player2 owner;
    public int row;
    public int type;
    public int rank;
    public int threatMode;
    public boolean cheat;

    /**
     * Health, speed, attack, range and charge start at zero. Remaining is zero too, so the unit
     * counts as inactive until setRemaining gets a positive amount. aimRow and aimColumn of -1
     * mean no aim.
     */
    public Unit(int id, int kind, int threatMode, Battlefield aGame) {
        this.id = id;
        row = 0;
        column = 0;
        aimRow = -1;
        aimColumn = -1;
        this.kind = kind;
        this.type = 0;
        timers = new int[4];
        this.threatMode = threatMode;

        visible = true;
        accumulator = 0;
        this.game = aGame;
    }

    /**
     * Amounts at or below zero report the unit to game.unitDepleted on every call, and larger ones
     * are capped at getSpeed. With baseSpeed 5 and weights[0] 2 on kind 0, setRemaining(20) stores
     * 15.
     */
    public final void setRemaining(int amount) {
        remaining = amount;
        if (remaining <= 0) {
            game.unitDepleted(this);
        } else if (remaining > getSpeed()) {
            remaining = getSpeed();
        }
    }

    public final int getRemaining() {
        return remaining;
    }

    public final void setBaseSpeed(int amount) {
        baseSpeed = amount;
    }

    //returns padded speed
    public int getSpeed() {
        // Kinds 0 to 2 gain 5 speed per point of weights[0], so base 5 with weights[0] 3 gives 20.
        if (kind == 0 || kind == 1 || kind == 2) {
            return baseSpeed + 5 * game.weights[0];
        }
        return baseSpeed;
    }

    public int getBaseSpeed() {
        return baseSpeed;
    }

    public final void setHealth(int amount) {
        health = amount;

        // The cap is read at set time, so lowering weights[1] later leaves stored health above the
        // new maximum until the next set.
        if (health < 0) {
            health = 0;
        } else if (health > getMaxHealth()) {
            health = getMaxHealth();
        }
    }

    public final int getHealth() {
        return health;
    }

    public final void setBaseAttack(int amount) {
        baseAttack = amount;
    }

    public final int getAttack() {
        if (kind == 0 || kind == 1 || kind == 2) {
            // offsetTable is indexed by type, not kind.
            return baseAttack + offsetTable[type] + 2 * game.weights[5];
        }
        return baseAttack;
    }

    public final void setBaseRange(int amount) {
        baseRange = amount;
    }

    public final int getRange() {
        // Kind 2 gets the weights[4] bonus on top of the weights[10] one given to all of kinds 0
        // to 2, so this check must come first.
        if (kind == 2) {
            return baseRange + 2 * game.weights[10] + 2 * game.weights[4];
        }
        if (kind == 0 || kind == 1 || kind == 2) {
            return baseRange + 2 * game.weights[10];
        }
        return baseRange;
    }

    public final void setBaseMaxHealth(int amount) {
        baseMaxHealth = amount;
    }

    public final int getMaxHealth() {
        if (kind == 0 || kind == 1 || kind == 2) {
            return baseMaxHealth + 4 * game.weights[1];
        }
        return baseMaxHealth;
    }

    public final int getBaseMaxHealth() {
        return baseMaxHealth;
    }

    public final void setCharge(int amount) {
        charge = amount;
        if (charge < 0) {
            charge = 0;
        } else if (charge > getMaxCharge()) {
            charge = getMaxCharge();
        }
    }

    public final int getCharge() {
        return charge;
    }

    public final void setMaxCharge(int amount) {
        maxCharge = amount;
    }

    public final int getMaxCharge() {
        if (kind == 0 || kind == 1 || kind == 2) {
            return maxCharge + 2 * game.weights[11];
        }
        return maxCharge;
    }

    public final int getBaseMaxCharge() {
        return maxCharge;
    }

    /**
     * Ready means charge has reached zero.
     */
    public final boolean isReady() {
        return getCharge() <= 0;
    }

    /**
     * For kinds 0 to 2 the cost depends on type, with type 6 costing the larger of max supply and
     * max demand. Other kinds use costTable.
     */
    public final int getCost() {
        if (kind == 0 || kind == 1 || kind == 2) {
            if (type == 6) {
                return Math.max(game.getMaxSupply(), game.getMaxDemand());
            }
            return sizeTable[type];
        }
        return costTable[kind];
    }

    //returns padded values
    public final int getReloadTime() {
        // The result is frameTable[type] plus weights[6] plus four times a weight chosen by type,
        // and type 2 skips weights[6]. For type 3 with weights[6] 1 and weights[7] 2 it is 6 + 1 +
        // 8 = 15.
        if (kind == 0 || kind == 1 || kind == 2) {
            switch (type) {
                case 3:
                    return frameTable[type] + game.weights[6] + 4 * game.weights[7];
                case 7:
                    return frameTable[type] + game.weights[6] + 4 * game.weights[3];
                case 8:
                    return frameTable[type] + game.weights[6] + 4 * game.weights[8];
                case 2:
                    return frameTable[type] + 4 * game.weights[2];
                case 12:
                    return frameTable[type] + game.weights[6] + 4 * game.weights[9];
            }
            return frameTable[type] + game.weights[6];
        }
        return reloadTable[kind];
    }

    public final void reload() {
        if (isActive()) {
            // While timers[1] runs, reload empties the charge instead of filling it, so the unit
            // stays ready.
            if (timers[1] > 0) {
                setCharge(0);
            } else {
                setCharge(getMaxCharge());
            }
        }
    }

    //counts all timers down to zero
    public final void tickTimers() {
        // Timers only run down while remaining is above zero, and they stop at zero.
        if (isActive()) {
            for (int i = 0; i < timers.length; i++) {
                timers[i]--;
                if (timers[i] < 0) {
                    timers[i] = 0;
                }
            }
        }
    }

    //whether unit still has remaining reserve
    public final boolean isActive() {
        // This is separate from isVisible: this one tracks reserve, that one tracks visibility.
        return remaining > 0;
    }

    //whether invisible or visible for death effect
    public final void toggleVisible() {
        visible = !visible;
    }

    //whether unit body is visible
    public final boolean isVisible() {
        return visible;
    }

    //toggles visibility once per 300 elapsed time units
    public final void advance(long delta) {
        accumulator += delta;

        // The loop toggles once per period when a delta spans several, so a delta of 700 toggles
        // twice and leaves 100.
        while (accumulator >= 300L) {
            // When cheat is set and randomBelow(100) returns 3 or more, the toggle is skipped. The
            // accumulator is not reduced, so the next call tries again.
            if (cheat && UrbanTactics.randomBelow(100) >= 3) {
                return;
            }
            toggleVisible();
            accumulator -= 300L;

        }
    }
}
