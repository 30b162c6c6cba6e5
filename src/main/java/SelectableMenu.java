/**
 * Vertical list of centred text items, one of which at a time is marked selected. Each item is a
 * LAYOUT_ROW_END child, so arrange stacks them one per row and widens each to the widest, while
 * the ALIGN_START and ALIGN_MIDDLE modes shrink the menu to fit them. Moving the selection skips
 * disabled items and wraps around either end.
 */
public class SelectableMenu extends Widget {
    private TextBlock[] items;
    private int selectedIndex;

    public SelectableMenu(String[] labels) {
        super(ALIGN_START, ALIGN_MIDDLE);
        items = new TextBlock[labels.length];
        for (int i = 0; i < labels.length; i++) {
            items[i] = new TextBlock(labels[i], LAYOUT_ROW_END, ALIGN_MIDDLE, true);
            items[i].alignment = TextBlock.ALIGN_CENTER;
            addChild(items[i]);
        }
        layout();
        selectFirstEnabled();
    }
    
    public void enableItem(int i) {
        items[i].enabled = true;
    }
    
    public void disableItem(int i) {
        items[i].enabled = false;
    }
    
    public boolean isItemEnabled(int i) {
        return items[i].enabled;
    }
    
    /**
     * Needs a current selection and at least one enabled item, because the recursion stops only on
     * an enabled item.
     */
    public void selectPrevious() {
        items[selectedIndex].selected = false;
        selectedIndex--;
        if (selectedIndex < 0) {
            selectedIndex = items.length - 1;
        }
        if (!items[selectedIndex].enabled) {
            selectPrevious();
        } else {
            items[selectedIndex].selected = true;
        }
    }

    public void selectNext() {
        items[selectedIndex].selected = false;
        selectedIndex++;
        if (selectedIndex >= items.length) {
            selectedIndex = 0;
        }
        if (!items[selectedIndex].enabled) {
            selectNext();
        } else {
            items[selectedIndex].selected = true;
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int i) {
        if (selectedIndex >= 0) {
            items[selectedIndex].selected = false;
        }
        selectedIndex = i;
        if (selectedIndex >= 0) {
            items[selectedIndex].selected = true;
        }
    }
    
    public void selectFirstEnabled() {
        // Clearing first unmarks the old item; if no item is enabled the menu is left at NONE.
        setSelectedIndex(NONE);
        int j = 0;
        while (j < items.length && !isItemEnabled(j)) {
            j++;
        }
        if (j < items.length) {
            setSelectedIndex(j);
        }            
    }
}
