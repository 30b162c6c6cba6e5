import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBlock extends Widget {
	static final int NORMAL_COLOR = 0xFFC7B299;
	static final int HIGHLIGHT_COLOR = 0xFFF7941D;
	
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;

	private boolean wrap;
	private String text;
	private Font font;
	private int lineHeight;
	private int textWidth;
	private String [] lines;

	/**
	 * The text color to use in the normal state.
	 */
	public int textColor;
	/**
	 * The text color to use in the selected state.
	 */
	public int highlightColor;
	/**
	 * The text alignment, must be one of the class constants.
	 */
	public int alignment;
	/**
	 * The padding.
	 */
	public int padding;
	/**
	 * The horizontal scrolling position.
	 */
	public int scrollX;
	
	/**
	 * Creates a new TextBlock.
	 * @param text The text for the block.
	 * @param wrap Whether the text is wrapped to the widget's width.
	 */
	public TextBlock(String text, boolean wrap) {
		// ALIGN_START fits the width to the text and ALIGN_MIDDLE sizes the height from the line
		// count, as layout shows.
		this(text, ALIGN_START, ALIGN_MIDDLE, wrap);
	}
	
	/**
	 * Creates a new TextBlock.
	 * @param text The text for the block.
	 * @param horzMode The horizontal sizing mode.
	 * @param vertMode The vertical sizing mode.
	 * @param wrap Whether the text is wrapped to the widget's width.
	 */
	public TextBlock(String text, int horzMode, int vertMode, boolean wrap) {
		super(0, 0, 0, 0, horzMode, vertMode);
		this.text = text;
		this.scrollX = 0;
		lines = new String [1];
		lines[0] = this.text;
		textColor = NORMAL_COLOR;
		highlightColor = HIGHLIGHT_COLOR;
		font = GameScreen.font;
		textWidth = font.stringWidth(lines[0]);
		lineHeight = font.getHeight();
		alignment = ALIGN_LEFT;
		padding = 2;
		this.wrap = wrap;
	}
	
	/**
	 * Sets the text for this block.
	 * @param text The text to set.
	 */
	public void setText(String text) {
		this.text = text;
		lines = new String [1];
		lines[0] = this.text;
		// textWidth is set only here and in the constructor, and it measures the whole unwrapped
		// text.
		textWidth = font.stringWidth(lines[0]);
		layout();
	}
	
	/**
	 * Sets the width for this widget.
	 * @param width The width to set.
	 */
	public void setWidth(int width) {
		int oldWidth = getWidth();
		super.setWidth(width);
		// Text is rewrapped only when the width actually changed. The one-pixel margin matches
		// layout.
		if (wrap && oldWidth != getWidth()) {
			lines = wrapText(font, text, this.width - 1);
		}
		if (verticalMode == ALIGN_MIDDLE)
			updateHeight();
	}
	
	/**
	 * Gets the width of this widget.
	 * @return The width.
	 */
	public int getWidth() {
		return width;
	}
	
	/**
	 * Sets the width of this widget to the minimum to
	 * entirely show the text.
	 */
	public void fitToText() {
		setWidth(font.stringWidth(text) + padding * 2);
	}
	
	/**
	 * Updates the height of this widget.
	 */
	public void updateHeight() {
		// For example, three lines of height 15 with padding 2 give 3 * 17 + 2 = 53 pixels.
		height = lines.length * (lineHeight + padding) + padding;
	}
	
	/**
	 * Updates the layout for this widget.
	 */
	public void layout() {
		super.layout();
		// The order matters. The width is fitted first, then the text is wrapped to it, and then
		// the height follows from the resulting line count.
		switch (horizontalMode) {
		case ALIGN_START:
		case LAYOUT_ROW_END:
			fitToText();
			break;
		}
		if (wrap) {
			lines = wrapText(font, text, this.width - 1);
		}
		switch (verticalMode) {
		case ALIGN_MIDDLE:
		case LAYOUT_COLUMN_END:
			updateHeight();
			break;
		}
	}
	
	/**
	 * Draws the text block's contents.
	 * @param g The graphics context.
	 */
	public void paint(Graphics g, int x, int y) {
		super.paintBackground(g, x, y);
		g.setFont(font);
		if (this.enabled) {
			if (this.selected)
				g.setColor(highlightColor);
			else
				g.setColor(textColor);
		} else {
			// Disabled blocks draw in the inherited normalColor, not in textColor.
			g.setColor(normalColor);
		}
		for (int i = 0; i < lines.length; ++i) {
			switch (alignment) {
			// Each baseline sits two thirds of a line below its row's top. With lineHeight 15 and
			// padding 2, line 0 is at 12 and line 1 is at 29 below the block's top.
			case ALIGN_LEFT:
				g.drawString(lines[i], this.x + x + padding + scrollX,
					this.y + y + i * (padding + lineHeight) +
					lineHeight * 2 / 3 + padding,
					Graphics.BASELINE | Graphics.LEFT);
				break;
			case ALIGN_CENTER:
				g.drawString(lines[i], this.x + x + width / 2 +
					scrollX, this.y + y + i * (padding +
					lineHeight) + lineHeight * 2 / 3 + padding,
					Graphics.BASELINE | Graphics.HCENTER);
				break;
			case ALIGN_RIGHT:
				g.drawString(lines[i], this.x + width + x -
					padding + scrollX, this.y + y + i *
					(padding + lineHeight) + lineHeight * 2 /
					3 + padding,
					Graphics.BASELINE | Graphics.RIGHT);
				break;
			}
		}
		// scrollX is only reset here. Once the text has moved fully past the left edge it restarts
		// at the right edge. Text narrower than the widget first travels one extra width.
		if (textWidth < width) {
			if (scrollX < -textWidth - width)
				scrollX = width;
		} else if (scrollX < -textWidth)
			scrollX = width;
		super.paintChildren(g, x, y);
	}

	/**
	 * Breaks up a string into an array of strings, each no wider than
	 * maxWidth.
	 * 
	 * @param fnt		The font to use for measuring string widths.
	 * @param str		The string to wrap.
	 * @param maxWidth	The max width each string can be, in pixels
	 * @return			The array of wrapped strings.
	 */
	protected String []
	wrapText(Font fnt, String str, int maxWidth) {
		Vector wrapped = new Vector();
		StringBuffer strBuf = new StringBuffer(str);
		int breakIndex;
		
		//While there is text left to deal with...
		while (strBuf.length() > 0) {
			//Find our next line break
			breakIndex = findBreak(fnt, strBuf.toString(), maxWidth);
			if (breakIndex == -1) {
				//Unable to find a break, this is the last line
				wrapped.addElement(strBuf.toString());
				break;
			} else {
				StringBuffer tempBuf = new StringBuffer();
	
				// A newline break leaves the newline out of the line, while a space break keeps
				// the trailing space. The delete below removes either one from the buffer.
				if (strBuf.charAt(breakIndex) == '\n') {
					char chars[] = new char[breakIndex];
					strBuf.getChars(0, breakIndex, chars, 0);
					tempBuf.append(chars);
				} else {					
					char chars[] = new char[breakIndex + 1];
					strBuf.getChars(0, breakIndex + 1, chars, 0);
					tempBuf.append(chars);
				}
				//Delete that much from our main string
				strBuf = strBuf.delete(0, breakIndex + 1);
	
				wrapped.addElement(tempBuf.toString());
			}
		}
		//Transform our vector into a string array
		String [] wrappedStr;
		
		if (wrapped.size() != 0) {
			wrappedStr = new String[wrapped.size()];
		
			for (int strCount = 0; strCount < wrapped.size(); strCount++) {	 
				wrappedStr[strCount] = (String)wrapped.elementAt(strCount);
			}
		} else {
			//Vector was empty (blank string), pass back empty string array
			wrappedStr = new String[1];
			wrappedStr[0] = "";
		}
		
		return wrappedStr;
	}
	
	/**
	 * Finds the index at which the first line of the text breaks.
	 * @param fnt The font to use for measuring string widths.
	 * @param text The text.
	 * @param maxWidth The max width of the line, in pixels.
	 * @return The break index, or -1 if none was found.
	 */
	protected int findBreak(Font fnt, String text, int maxWidth) {
		// Scans space by space and returns the last space whose prefix fits maxWidth. A newline
		// before the next space wins if its prefix fits. If the first word already overflows, -1
		// is returned and wrapText keeps the rest as one line.
		int breakIndex = -1;
		int curIndex = 0;
		int fitIndex = 0;
		
		// The scan ends once the last accepted space is the final character.
		while (breakIndex != text.length() - 1) {
			//Get our indexes from this spot
			curIndex = text.indexOf(" ", breakIndex + 1);
			int curIndexLB = text.indexOf("\n", breakIndex + 1);
			//Check if a linebreak is before the space, and
			//before the end of the line
			if (((curIndexLB < curIndex) && (curIndexLB >= 0)) ||
					((curIndexLB >= 0) && (curIndex < 0))) {
				if (fnt.substringWidth(text, 0, curIndexLB) <= maxWidth)
					return curIndexLB;
			}
			
			//Check if this is the end of the line
			if (curIndex == -1) {
				fitIndex = 0;
				//Try to get the rest of the line
				do {
					// The prefix grows one character at a time until it passes maxWidth or covers
					// the whole text.
					fitIndex++;
				
				} while ((fnt.substringWidth(text, 0,
						fitIndex) <= maxWidth) &&
						(fitIndex < text.length()));
				
				//If this isn't the 1st word of the line and it doesn't fit, return now
				if (breakIndex != -1 && fnt.substringWidth(text, 0, fitIndex) > maxWidth)
					return breakIndex;

				//The rest of the line fits entirely
				if (fitIndex >= text.length())
					return fitIndex - 1;
				
				// The last fitIndex passed maxWidth, so the line ends one character earlier. For
				// example, stopping at fitIndex 4 returns 2, which keeps three characters.
				// Stopping at 1 returns -1.
				return fitIndex - 2;
			} else {
				if (fnt.substringWidth(text, 0, curIndex) <= maxWidth) {
					breakIndex = curIndex;
				} else {
					return breakIndex;
				}
			}
		}
		return breakIndex;
	}
}
