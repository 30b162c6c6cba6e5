/**
 * A map item with limited uses.
 */
public class LimitedItem {
	/**
	 * The item's horizontal grid coordinate.
	 */
	public int posX;
	/**
	 * The item's vertical grid coordinate.
	 */
	public int posY;
	/**
	 * The item's tag.
	 */
	public String tag;
	/**
	 * The number of uses left for the item, or -1 for unlimited.
	 */
	public int uses;
	/**
	 * Whether the item is an obstacle rather than a pick-up.
	 */
	public boolean solid;

	/**
	 * Constructs a new LimitedItem.
	 * @param x The item's horizontal grid coordinate.
	 * @param y The item's vertical grid coordinate.
	 * @param tag The item's tag.
	 * @param uses The number of uses left for the item, or -1 for unlimited.
	 */
	public LimitedItem(int x, int y, String tag, int uses) {
		posX = x;
		posY = y;
		this.tag = tag;
		this.uses = uses;
	}
	
	/**
	 * Determines whether the item can still be used/picked up.
	 * @return true if the item still has uses; false if otherwise.
	 */
	public boolean hasUses() {
		// Zero means used up. Any negative value other than -1 also counts as used up.
		return uses == -1 || uses > 0;
	}
	
	/**
	 * Consumes one use from the item.
	 */
	public void consume() { 
		// Unlimited items (-1) and exhausted ones are left unchanged, so consume never moves uses
		// below zero or away from -1.
		if (uses == -1 || uses > 0) {
			if (uses > 0)
				uses--;
		}
	}
}
