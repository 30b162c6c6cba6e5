/**
 * Holds a screen position, a width and a selectable flag alongside a level that addValue moves by
 * a signed amount and clamps to 0 through 99, with hasValue reporting a non-zero level.
 */
public class Gauge {
    public int xPos;
    public int yPos;
    public int width;
    private int value;
    public boolean selectable;

    public Gauge(int x, int y, int w, boolean select) {
        xPos = x;
        yPos = y;
        width = w;
        value = 0;
        selectable = select;
    }

    public void addValue(int amount) {
        value += amount;
        if (value < 0) {
            value = 0;
        } else if (value > 99) {
            value = 99;
        }
    }

    public int getLevel() {
        return value;
    }

    public boolean hasValue() {
        return value != 0;
    }
}
