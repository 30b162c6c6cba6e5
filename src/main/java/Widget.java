/*
 * Base of a tree of rectangles that lay themselves out and paint recursively. A parent's arrange
 * places each child at a cursor that moves right along a row and starts a new row after row or
 * column children, calls the child's layout so its own children are placed first, then stretches
 * end-of-row and end-of-column children to the bounding box and may shrink itself to it. x and y
 * are relative to the parent, so paint hands each child its parent's absolute origin.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Widget {
    /**
     * Both are -1; NONE marks no selection, as in SelectableMenu.
     */
    public static final int NONE = -1;
    public static final int UNSET = -1;
    /**
     * ALIGN_START as a horizontal mode and ALIGN_MIDDLE as a vertical one make arrange fit the
     * widget to its children; the layout modes tell the parent how to place and size it.
     */
    public static final int ALIGN_START = 0;
    public static final int ALIGN_MIDDLE = 1;
    public static final int LAYOUT_ROW = 2;
    public static final int LAYOUT_COLUMN = 3;
    public static final int LAYOUT_ROW_END = 4;
    public static final int LAYOUT_COLUMN_END = 5;
    public int x;
    public int y;
    public int height;
    /**
     * Inset between the widget's edge and the segment bar.
     */
    private int padding = 2;
    public int
        horizontalMode,
        verticalMode,
        segmentCount,
        selectedColor,
        normalColor,
        borderColor,
        disabledColor;
    public boolean
        selected,
        enabled,
        segmented = false;
    /**
     * How many of segmentCount segments are drawn filled; used only when segmented.
     */
    public int filledSegments;
    protected Vector children;
    protected int width;

    public Widget(int horizontalMode, int verticalMode, boolean segmented) {
        this(0, 0, 0, 0, horizontalMode, verticalMode);
        this.segmented = segmented;
    }

    public Widget(int horizontalMode, int verticalMode) {
        this(0, 0, 0, 0, horizontalMode, verticalMode);
    }

    protected Widget(
        int x, int y, int width, int height, int horizontalMode,
        int verticalMode) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.horizontalMode = horizontalMode;
        this.verticalMode = verticalMode;
        normalColor = -12892085;
        borderColor = -15850452;
        disabledColor = -16777216;
        selectedColor = -7316966;
        selected = false;
        enabled = true;
        children = new Vector();
    }

    public void setWidth(int width) {
        this.width = width;        
    }
    
    public int getWidth() {
        return width;
    }
    
    public void addChild(Widget child) {
        children.addElement(child);
    }

    public void removeChild(Widget child) {
        children.removeElement(child);        
    }

    public Widget getChild(int i) {
        return (Widget)children.elementAt(i);
    }
    
    public void layout() {
        arrange(width, height);
    }
    
    /**
     * Places the children in rows, stretches the end-of-row and
     * end-of-column children and fits this widget to its children.
     */
    public void arrange(int width, int height) {
        int 
            cx = 0,
            cy = 0,
            dx = 0,
            dy = 0,
            maxX = 0,
            maxY = 0;
        boolean init = false;
        for (final Enumeration e = children.elements(); e.hasMoreElements();) {
            final Widget child = (Widget)e.nextElement();
            switch (child.horizontalMode) {
            case LAYOUT_ROW:
                // A row child gets all the width left to the right of the cursor.
                child.setWidth(width - cx);
                break;
            }
            switch (child.verticalMode) {
            case LAYOUT_COLUMN:
                child.height = height - cy;
                break;
            }
            child.x = cx;
            child.y = cy;
            // The child's layout runs after its position and stretched size are set, so it can
            // size itself before the bounding box reads it.
            child.layout();
            // Track the bounding box of all children.
            if (!init) {
                dx = child.x;
                dy = child.y;
                maxX = child.x + child.width;
                maxY = child.y + child.height;
                init = true;
            } else {
                dx = Math.min(dx, child.x);
                dy = Math.min(dy, child.y);
                maxX = Math.max(maxX, child.x + child.width);
                maxY = Math.max(maxY, child.y + child.height);
            }
            // Row modes end the line: the cursor returns to the left and drops by the child's
            // height, while other children sit side by side. A child with both a row mode and a
            // column mode drops twice.
            switch (child.horizontalMode) {
            case LAYOUT_ROW:
            case LAYOUT_ROW_END:
                cx = 0;
                cy += child.height;
                break;
            default:
                cx += child.width;
                break;
            }
            switch (child.verticalMode) {
            case LAYOUT_COLUMN:
            case LAYOUT_COLUMN_END:
                cx = 0;
                cy += child.height;
                break;
            }
        }
        for (final Enumeration e = children.elements(); e.hasMoreElements();) {
            final Widget child = (Widget)e.nextElement();
            switch (child.horizontalMode) {
            case LAYOUT_ROW_END:
                // Example: menu items 40 and 60 wide, each LAYOUT_ROW_END, are stacked at x 0, so
                // maxX is 60 and both become 60 wide.
                child.setWidth(maxX - child.x);
                break;
            }
            switch (child.verticalMode) {
            case LAYOUT_COLUMN_END:
                child.height = maxY - child.y;
                break;
            }
        }
        // With no children maxX and dx stay 0, so an ALIGN_START widget ends up 0 wide.
        switch (horizontalMode) {
        case ALIGN_START:
            setWidth(maxX - dx);
            break;
        }
        switch (verticalMode) {
        case ALIGN_MIDDLE:
            this.height = maxY - dy;
            break;
        }
    }
    
    public void paint(Graphics g, int dx, int dy) {
        if (segmented) {
            paintBackground(g, dx, dy);
            // Every filled rectangle starts at the same left edge, so the widest decides the
            // visible bar. Example: inner width 100, segmentCount 4 and filledSegments 3 draw 75,
            // 50 and 25 wide, leaving a bar 75 wide.
            for (int j = segmentCount - 1; j >= 0; j--) {
                if (j < filledSegments) {
                    g.setColor(selectedColor);
                    g.fillRect(
                        x + dx + padding, y + dy + padding, (j + 1) * (width - (padding * 2)) / segmentCount, height -
                        (padding * 2));
                }
            }
            // The outlines, 25, 50, 75 and 100 wide in that example, share a left edge, so their
            // right sides mark the segment boundaries. With segmentCount 0 neither loop runs.
            for (int j = 0; j < segmentCount; j++) {
                g.setColor(borderColor);
                g.drawRect(
                    x + dx + padding, y + dy + padding, (j + 1) * (width - (padding * 2)) / segmentCount -
                    1, height - (padding * 2) - 1);
            }
            paintChildren(g, dx, dy);
        } else {
            paintChildren(g, dx, dy);
        }
    }

    public void paintBackground(Graphics g, int dx, int dy) {
        // Selection takes priority over the disabled colour.
        if (selected) {
            g.setColor(selectedColor);
        } else if (!enabled) {
            g.setColor(disabledColor);
        } else {
            g.setColor(normalColor);
        }
        g.fillRect(x + dx, y + dy, width, height);
        g.setColor(borderColor);
        g.drawRect(x + dx, y + dy, width - 1, height - 1);
    }

    public void paintChildren(Graphics g, int dx, int dy) {
        for (final Enumeration e = children.elements(); e.hasMoreElements();) {
            final Widget child = (Widget)e.nextElement();
            // Skip children lying entirely outside this widget.
            if ((child.x < 0 && child.x + child.getWidth() < 0) ||
                (child.x >= getWidth() && child.x + child.getWidth() >= getWidth()) ||
                (child.y < 0 && child.y + child.height < 0) ||
                (child.y >= height && child.y + child.height >= height)) {
                continue;
            }
            // The child's position is relative to this widget, so this widget's absolute origin is
            // passed on.
            child.paint(g, dx + x, dy + y);
        }
    }
}
