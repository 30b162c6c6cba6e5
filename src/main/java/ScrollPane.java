/*
 * Shows a widget's children through a window that scrolls in both directions. layout arranges the
 * children as a plain Widget would, measures their bounding box into minX, minY, maxX and maxY,
 * turns on a bar for each axis the content overflows and then arranges again in the narrower view.
 * paint clips to the pane, shifts the children by scrollX and scrollY and draws the bars on top.
 * The scroll methods keep those offsets inside the measured box, so layout must run before
 * scrolling or painting.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public class ScrollPane extends Widget {
    private int minX, minY, maxX, maxY;
    /**
     * scrollX and scrollY are added to each child's position when painting; the scroll methods
     * keep them between the view size minus max and min, which is 0 or below, so they are negative
     * while content is moved up or left.
     */
    private int scrollX, scrollY, scrollbarSize = 8, thumbColor, thumbBorderColor;
    private boolean horizontalScroll = false, verticalScroll = false;

    public ScrollPane() {
        // With LAYOUT_ROW and LAYOUT_COLUMN a parent's arrange stretches the pane into the space
        // left at its position, and the pane's own arrange keeps that size because only
        // ALIGN_START and ALIGN_MIDDLE fit a widget to its children.
        this(0, 0, 0, 0, LAYOUT_ROW, LAYOUT_COLUMN);
    }
    
    public ScrollPane(
        int x, int y, int width, int height, int horizontalMode, int verticalMode) {
        super(x, y, width, height, horizontalMode, verticalMode);
        scrollX = 0;
        scrollY = 0;
        thumbColor = -7316966;
        thumbBorderColor = -12892085;
    }

    public void layout() {
        super.layout();
        minX = 0;
        minY = 0;
        maxX = 0;
        maxY = 0;
        for (final Enumeration e = children.elements(); e.hasMoreElements();) {
            final Widget child = (Widget)e.nextElement();
            if (minX > child.x) {
                minX = child.x;
            }
            if (minY > child.y) {
                minY = child.y;
            }
            if (maxX < child.x + child.width) {
                maxX = child.x + child.width;
            }
            if (maxY < child.y + child.height) {
                maxY = child.y + child.height;
            }
        }
        // Each layout decides the flags anew, so a scrollbar goes once the content fits again.
        horizontalScroll = maxX - minX > width;
        // Example: with height 100 and two stacked children 60 high, maxY is 120, so
        // verticalScroll turns on and viewWidth drops to 92 when scrollbarSize is 8.
        verticalScroll = maxY - minY > height;
        // Re-arrange within the area left beside the scrollbars.
        if (horizontalScroll || verticalScroll) {
            arrange(viewWidth(), viewHeight());
            minX = 0;
            minY = 0;
            maxX = 0;
            maxY = 0;
            for (final Enumeration e = children.elements(); e.hasMoreElements();) {
                final Widget child = (Widget)e.nextElement();
                if (minX > child.x) {
                    minX = child.x;
                }
                if (minY > child.y) {
                    minY = child.y;
                }
                if (maxX < child.x + child.width) {
                    maxX = child.x + child.width;
                }
                if (maxY < child.y + child.height) {
                    maxY = child.y + child.height;
                }
            }
        }
    }
    
    /**
     * A vertical bar takes scrollbarSize pixels from the right edge, just as a horizontal one
     * takes them from the bottom in viewHeight.
     */
    public int viewWidth() {
        if (verticalScroll) {
            return width - scrollbarSize;
        }
        return width;
    }

    public int viewHeight() {
        if (horizontalScroll) {
            return height - scrollbarSize;            
        }
        return height;
    }

    public void paintChildren(Graphics g, int dx, int dy) {
        for (final Enumeration e = children.elements(); e.hasMoreElements();) {
            final Widget child = (Widget)e.nextElement();
            // Same culling as Widget.paintChildren but on scrolled positions; the vertical tests
            // use the full height, so a child lying under the horizontal bar is still painted and
            // the bar covers it.
            if ((child.x + scrollX < 0 &&
                 child.x + scrollX + child.getWidth() < 0) ||
                (child.x + scrollX >= getWidth() &&
                 child.x + scrollX + child.getWidth() >= getWidth()) ||
                (child.y + scrollY < 0 && child.y + scrollY + child.height < 0) ||
                (child.y + scrollY >= height && child.y + scrollY + child.height >= height)) {
                continue;
            }
            child.paint(g, dx + x, dy + y);
        }
    }
    
    public void paint(Graphics g, int dx, int dy) {
        super.paintBackground(g, dx, dy);

        // paint children
        int oldClipX = g.getClipX(),
            oldClipY = g.getClipY(),
            oldClipWidth = g.getClipWidth(),
            oldClipHeight = g.getClipHeight();
        // The clip is replaced rather than intersected, so shifted children cannot show outside
        // the pane; the old clip is restored once the translation is undone, and the bars are then
        // drawn unshifted.
        g.setClip(dx + x, dy + y, width, height);
        g.translate(scrollX, scrollY);
        paintChildren(g, dx, dy);
        g.translate(-scrollX, -scrollY);
        g.setClip(
            oldClipX, oldClipY, oldClipWidth, oldClipHeight);

        // paint horizontal scrollbar
        int hThumbX;
        if (horizontalScroll) {
            g.setColor(normalColor);
            g.fillRect(dx + x, dy + y + height - scrollbarSize, width, scrollbarSize);
            // Example: width 100 and scrollbarSize 8 give a travel of 88; with 188 of content the
            // divisor is 88, so scrollX -88 gives hThumbX -88 and the thumb is drawn from 88 to
            // 96.
            hThumbX = scrollX * (width - (scrollbarSize * 3) / 2) / (maxX - minX - width);
            g.setColor(thumbColor);
            g.fillRect(dx + x - hThumbX, dy + y + height - scrollbarSize, scrollbarSize, scrollbarSize);
            g.setColor(thumbBorderColor);
            g.drawRect(dx + x, dy + y + height - scrollbarSize, width - 1, scrollbarSize - 1);
        }

        // paint vertical scrollbar
        if (verticalScroll) {
            g.setColor(normalColor);
            g.fillRect(dx + x + width - scrollbarSize, dy + y, scrollbarSize, height);
            g.setColor(thumbColor);
            g.fillRect(dx + x + width - scrollbarSize, dy + y, scrollbarSize, scrollbarSize);
            g.setColor(-1);
            for (int j = 0; j < scrollbarSize - 4; j++) {
                g.drawLine(
                    dx + x + width - scrollbarSize / 2 - j / 2, dy + y + j + 2, dx + x +
                    width - scrollbarSize / 2 + j / 2, dy + y + j + 2);
            }
            g.setColor(thumbColor);
            g.fillRect(dx + x + width - scrollbarSize, dy + y + height - scrollbarSize, scrollbarSize, scrollbarSize);
            g.setColor(-1);
            for (int j = 0; j < scrollbarSize - 4; j++) {
                g.drawLine(
                    dx + x + width - scrollbarSize / 2 - j / 2, dy + y + height - j - 3,
                    dx + x +width - scrollbarSize / 2 + j / 2, dy + y + height - j - 3);
            }
            // The thumb travels between the two arrow squares. Example: height 100, scrollbarSize
            // 8 and 176 of content give 76 over 76, so scrollY -76 puts the thumb at y + 84, just
            // above the bottom arrow at y + 92.
            int vThumbY = scrollY * (height - scrollbarSize * 3) / (maxY - minY - height);
            g.setColor(thumbColor);
            g.fillRect(dx + x + width - scrollbarSize, dy + y - vThumbY + scrollbarSize, scrollbarSize, scrollbarSize);
            g.setColor(thumbBorderColor);
            g.drawRect(dx + x + width - scrollbarSize, dy + y, scrollbarSize - 1, height - 1);        
        }
    }
    
    /**
     * Positive sx moves the content left. Example: view 92, maxX 150 and minX 0 allow scrollX from
     * -58 to 0, so sx 70 from 0 gives -70, clamped to -58. Nothing happens while the content fits.
     */
    public void scrollHorizontal(int sx) {
        if (viewWidth() < maxX - minX) {
            scrollX -= sx;
            if (scrollX + maxX < viewWidth()) {
                scrollX = viewWidth() - maxX;
            } else if (scrollX > minX) {
                scrollX = minX;
            }
        }
    }

    public void scrollVertical(int sy) {
        if (viewHeight() < maxY - minY) {
            scrollY -= sy;
            if (scrollY + maxY < viewHeight()) {
                scrollY = viewHeight() - maxY;
            } else if (scrollY > minY) {
                scrollY = minY;
            }
        }
    }
    
    /**
     * Scrolls just enough to bring content row y to the top of the view when it lies above it;
     * example: scrollY -20 and y 10 give scrollY -10.
     */
    public void clampScrollYMax(int y) {
        if (y < -scrollY) {
            scrollY = -y;
        }
    }

    public void clampScrollYMin(int y) {
        if (y + scrollY > viewHeight()) {
            scrollY = viewHeight() - y;
        }
    }
}
