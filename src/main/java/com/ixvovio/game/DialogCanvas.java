/*
 * Paints a screen made of an optional centred image, then one of four bodies: word-wrapped text, a
 * scrollable selectable list, a two-column score table, or a status area drawn by the midlet, with
 * up to two outlined captions above the body. Each show method calls reset(), which pauses
 * painting and clears state, fills the content fields, runs layout() to place the body, then
 * resume() and repaint(). Key presses move the selection and pass ACTION_COMMAND or
 * List.SELECT_COMMAND to the midlet's commandAction. With a positive delay, showScreen starts a
 * one-shot thread that plays a sound, paints, sleeps and then calls onRoundEnd(0).
 */
package com.ixvovio.game;

import java.util.Vector;

import com.ixvovio.resource.ResourceLoader;
import com.ixvovio.util.RecordStoreUtil;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class DialogCanvas extends Canvas implements Runnable {

    /**
     * Sent to the midlet only when UP or DOWN actually moves the selection, so it can read the new
     * getSelected() value.
     */
    public static final Command ACTION_COMMAND = new Command("c", Command.ITEM, 1000);

    private GameMIDlet midlet;
    private ResourceLoader imageCache;

    private Image image;
    private int imageId;
    /**
     * When positive, this is the height of the image band: paint clips the image to it and layout
     * starts the body below it.
     */
    private int clipHeight;
    private boolean dirty;

    private boolean running;
    private Thread thread;
    private int pendingSound;
    private int sleepMs;

    private int width;
    private int height;
    private Font font;
    private int lineHeight;
    private int backColor;
    private int selectColor;
    private int textColor;
    /**
     * Row of the selection inside the visible window; the first drawn row is selected -
     * scrollOffset.
     */
    private int scrollOffset;

    private Command leftCommand;
    private Command rightCommand;

    private String[] captions;
    /**
     * Holds either wrapped text lines or list items; drawList indexes it directly.
     */
    private String[] wrappedLines;
    private boolean visible;
    private boolean plainText;
    private int selected;
    private int contentWidth;
    private int listHeight;
    private int visibleRows;
    private int margin;
    private int padding;
    /**
     * Top of the body; layout adds the image band and one line per caption to it.
     */
    private int bodyY;
    private boolean showScrollbar;
    private boolean customPaint;

    private boolean paused;

    private boolean tableVisible;
    private String tableTitle;
    private String[] rowLabels;
    private int[] rowValues;

    public DialogCanvas(GameMIDlet parent, ResourceLoader loader) {
	this.midlet = parent;
	this.imageCache = loader;
	this.imageId = -1;
	this.clipHeight = 0;
	this.pendingSound = -1;
	this.selected = 0;
	this.image = null;

	this.width = getWidth();
	this.height = getHeight();

	// Reserves 15 pixels at the bottom; all drawing and layout use the reduced height.
	this.height -= 15;
	font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	lineHeight = font.getHeight();

	captions = new String[2];
	// setDefaultStyle runs layout, which reads captions, so the array must exist first.
	setDefaultStyle();
	markDirty();
    }

    private void startThread() {
	running = true;
	thread = new Thread(this);
	thread.start();
    }

    public void run() {
	try {
	    // A negative pendingSound means no sound.
	    if (pendingSound >= 0) {
		midlet.playSound(pendingSound);
	    }
	    // startThread sets running before start, so this normally paints once and sleeps; there is
	    // no loop.
	    if (running) {
		repaint();
		serviceRepaints();
		try {
		    Thread.sleep(sleepMs);
		} catch (InterruptedException e) {
		    // empty on purpose
		}
	    }
	    // Reached even when running is false, so the round ends after the delay whether or not a
	    // paint happened.
	    midlet.onRoundEnd(0);
	} catch (Exception e) {
	    // Failures are recorded with the exception text rather than propagated, since nothing
	    // catches them on this thread.
	    RecordStoreUtil.touchStore(e.toString());
	    e.printStackTrace();
	}
    }

    public void showScreen(int sound, int sleepMs) {
	Display.getDisplay(midlet).setCurrent(this);
	markDirty();
	// Stored before startThread so run sees them; with sleepMs 0 or less no thread runs, and so
	// there is no sound and no onRoundEnd.
	this.pendingSound = sound;
	this.sleepMs = sleepMs;
	if (sleepMs > 0) {
	    startThread();
	}
    }

    public void setCustomPaint(boolean custom) {
	this.customPaint = custom;
	if (custom) {
	    this.visible = false;
	}
    }

    public void setImageId(int imageId) {
	setImage(imageId, 0);
    }

    public void setImage(int imageId, int clipHeight) {
	// A new id drops the cached Image and unloads the previous one from the loader; the same id
	// keeps it. An id of -1 leaves no image.
	if (imageId != this.imageId) {
	    image = null;
	    if (this.imageId != -1) {
		imageCache.unload(1, this.imageId);
	    }
	}
	this.imageId = imageId;
	this.clipHeight = clipHeight;
	if (image == null && this.imageId >= 0) {
	    image = imageCache.getImage(this.imageId);
	}
    }

    /**
     * Commands are only removed and added when they differ from the stored ones. layout reads
     * leftCommand only when it runs, so a change here does not resize the list until the next
     * layout.
     */
    public void setCommands(Command leftCommand, Command rightCommand) {
	if (leftCommand != this.leftCommand) {
	    removeCommand(this.leftCommand);
	    if (leftCommand != null) {
		addCommand(leftCommand);
	    }
	}
	if (rightCommand != this.rightCommand) {
	    removeCommand(this.rightCommand);
	    if (rightCommand != null) {
		addCommand(rightCommand);
	    }
	}
	this.leftCommand = leftCommand;
	this.rightCommand = rightCommand;
	repaint();
    }

    public void markDirty() {
	this.dirty = true;
    }

    public void paint(Graphics g) {
	// reset sets paused, so nothing is drawn between a reset and the resume of the following show
	// call.
	if (!paused) {
	    // The white clear happens once per markDirty; later paints draw over what is already
	    // there.
	    if (dirty) {
		int prevColor = g.getColor();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(prevColor);
		dirty = false;
	    }
		
	    if (image != null) {
	    	int w = image.getWidth();
	    	int x = width >> 1;
	    	// only half of this image is shown
	    	if(imageId == 17) {
	    		w = w / 2;
	    		// Example: an 80-pixel-wide image on a 176-pixel screen gives w = 40 and x = 88 +
	    		// 10 = 98, so the clip spans 78 to 118.
	    		x = x + w / 4;
	    	}
	    	
		int y;
		// With a body, the image bottom sits at its own height, so its top is at 0, or it is
		// centred in a taller band: a 40-pixel image in a 60-pixel band gives y = 50, top at 10.
		// Without a body, it is centred in the whole height.
		if (isVisible()) {
		    y = image.getHeight();
		    if (clipHeight > 0) {
			 if (image.getHeight() < clipHeight) {
			     y += (clipHeight - image.getHeight()) >> 1;
			 }
		    }
		} else {
		    y = (height + image.getHeight()) >> 1;
		}
		g.setClip(x-w/2, 0, w, (clipHeight > 0) ? clipHeight : height);
		g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	        g.setClip(0, 0, width, height);
	    }
	
	    if (customPaint) {
	        midlet.drawStatus(g, width, height);
	    } else {
	    	if (isVisible()) {
	    		drawList(g);
	        }
	        if(isTableVisible())
	        {
	        	drawTable(g);
	        }
	        
	        // Captions stack upward from bodyY, lower caption first, in the lines that layout
	        // reserved; they get a textColor outline around a black fill.
	        int y = bodyY - lineHeight;
	        if (captions[1] != null) {
		        drawOutlinedString(g, captions[1], margin + padding, y, 0, textColor,
				Graphics.TOP | Graphics.LEFT);
		        y -= lineHeight;
	        }
	        if (captions[0] != null) {
		        drawOutlinedString(g, captions[0], margin + padding, y, 0, textColor,
				Graphics.TOP | Graphics.LEFT);
	        }
	    }
	}
    }

    public void resume() {
	paused = false;
    }

    public void reset() {
	paused = true;
	markDirty();
	tableVisible = false;
	customPaint = false;
	visible = false;
	wrappedLines = null;
	setCommands(null, null);
	captions[0] = captions[1] = null;
    }

    public void keyReleased(int keyCode) {
	// Do nothing!
    }

    public void keyPressed(int keyCode) {
	// Repaints only when handleKey consumed the action.
	int action = this.getGameAction(keyCode);
	if (handleKey(action)) {
	    repaint();
	}
    }
    
    public boolean isVisible() {
	return visible;
    }

    public boolean isListActive() {
	return visible && !plainText;
    }

    public void showText(String text) {
	showWrappedText(null, null, text);
    }

    public void showWrappedText(String upperCaption, String lowerCaption, String text) {
	reset();
	
	// The two extra breaks end the last real line and add a final empty line. "ab" becomes the
	// lines "ab" and "".
	text = text + "\n\n";
	captions[0] = upperCaption;
	captions[1] = lowerCaption;
	// With the default style on a 176-pixel screen: 176 - 12 - 5 - 4 = 155. wrapWidth must be
	// positive for the capacity division below.
	int wrapWidth = width - 2 * (margin + padding) - (showScrollbar ? 5 : 0) - 4;
	int rowWidth = 0;
	int wordWidth = 0;
	int lineStart = 0;
	int i = 0;
	int end = text.length();
	Vector lines = new Vector(font.stringWidth(text) / wrapWidth, 4);
	
	while (i < end) {
	    // Adds character widths until the row exceeds wrapWidth, so i stops one past the character
	    // that overflowed, or at a break.
	    while (rowWidth <= wrapWidth && i < end && text.charAt(i) != '\n') {
		wordWidth = font.charWidth(text.charAt(i));
		rowWidth += wordWidth;
		i++;
	    }
	    int next = i;
	    if (i < end) {
		if (text.charAt(i) == '\n') {
		    // preserve manual break
		} else {
		    // Scans back for a space. Example: with wrapWidth 20 and 6-pixel characters, "aaa bbb"
		    // overflows at i = 4, finds the space at 3, emits "aaa" and resumes at 4.
		    while (i >= lineStart && text.charAt(i) != ' ') {
			i--;
		    }
		}
		if (i >= lineStart) {
		    next = i + 1;
		} else {
		    // No space in the row: the word is cut at the overflow point, including the
		    // overflowing character.
		    i = next;
		}
	    }
	    
	    lines.addElement((lineStart == i) ? "" : text.substring(lineStart, i));
	    i = next;
	    next = lineStart = i;
	    rowWidth = 0;
	}
	
	wrappedLines = new String[lines.size()];
	for (int j = 0; j < wrappedLines.length; j++) {
	    // Trimming removes spaces left at the edges of each line.
	    wrappedLines[j] = ((String) lines.elementAt(j)).trim();
	}
	
	// Run after wrappedLines is set, so visibleRows is based on the line count.
	layout();
	visible = true;
	plainText = true;
	resume();
	repaint();
    }

    public void showList(String[] items) {
	showTitledList(null, null, items);
    }

    public void showTitledList(String upperCaption, String lowerCaption, String[] items) {
	reset();
	
	this.wrappedLines = items;
	this.captions[0] = upperCaption;
	this.captions[1] = lowerCaption;
	layout();
	visible = true;
	plainText = false;
	resume();
	repaint();
    }

    public void showMessage(String msg) {
	showText(msg);
    }

    public void showListItems(String[] items) {
	// With content already shown, only the items are swapped: selection, scroll and visibleRows
	// are kept, so the new array must cover rows up to selected - scrollOffset + visibleRows.
	if (wrappedLines == null) {
	    showList(items);
	} else {
	    visible = true;
	    wrappedLines = items;
	    repaint();
	}
    }

    public void setStyle(int margin, int padding, boolean showScrollbar, int backColor, int selectColor,
	    int textColor) {
	this.margin = margin;
	this.padding = padding;
	this.showScrollbar = showScrollbar;
	this.backColor = backColor;
	this.selectColor = selectColor;
	this.textColor = textColor;

	layout();
	repaint();
    }
    
    public void setDefaultStyle() {
	setStyle(3, 3, true, 0x000000, 0x00FF00, 0x008800);
    }

    private void layout() {
	// Every layout returns to the top, including a setStyle call during a list.
	selected = 0;
	scrollOffset = 0;
	bodyY = 2;
	if (clipHeight > 0) {
	    bodyY += clipHeight;
	} else {
	    // An image taller than half the height, with no band, does not push the body down.
	    if (image != null && image.getHeight() <= (height >> 1)) {
		bodyY += image.getHeight();
	    }
	}
	if (captions[0] != null) {
	    bodyY += lineHeight;
	}
	if (captions[1] != null) {
	    bodyY += lineHeight;
	}
	
	// Example: height 193, one 14-pixel caption (bodyY 16), margin and padding 3: listHeight 171,
	// rows (171 - 6) / 14 = 11, listHeight then 11 * 14 + 6 = 160.
	contentWidth = width - (margin << 1);
	listHeight = height - bodyY - (margin << 1);
	if (leftCommand != null) {
	    listHeight -= lineHeight + 2;
	}
	// Without content, the previous visibleRows is kept before the cap is applied.
	if (wrappedLines != null) {
	    visibleRows = wrappedLines.length;
	}
	visibleRows = Math.min(visibleRows, ((listHeight - (padding << 1)) / lineHeight));
	listHeight = (visibleRows * lineHeight) + (padding << 1);
	
	markDirty();
    }

    public int getSelected() {
	return selected;
    }

    private boolean handleKey(int action) {
	boolean handled = true;
	boolean hasFocus = visible;
	Command cmd = null;

	if (hasFocus) {
	    switch (action) {
	    	case Canvas.UP:
	    		// In list mode the highlight moves inside the window until it reaches the top row,
	    		// then the window scrolls. In text mode scrollOffset stays 0, so selected is the
	    		// first visible line.
	    		if (selected > 0) {
	    			selected--;
	    			if (!plainText) {
	    				if (scrollOffset > 0) {
	    					scrollOffset--;
	    				}
	    			}
	    			cmd = ACTION_COMMAND;
	    		}
	    		break;
	    		
	    	case Canvas.DOWN:
	    		int max = wrappedLines.length - 1;
	    		if (plainText) {
	    			max -= (visibleRows - 1);
	    		}
	    		if (selected < max) {
	    			selected++;
	    			if (!plainText) {
	    				if (scrollOffset < visibleRows - 1) {
	    					scrollOffset++;
	    				}
	    			}
	    			cmd = ACTION_COMMAND;
	    		}
	    		break;

	    	case Canvas.FIRE:
	    		cmd = List.SELECT_COMMAND;
	    		break;
	    		
	    	default:
	    		handled = false;
	    		 break;
	    }
	} else {
	    // Without a visible body, FIRE is still forwarded but reports unhandled, so no repaint
	    // follows.
	    if (action == Canvas.FIRE) {
	    	handled = false;
	    	cmd = List.SELECT_COMMAND;
	    }
	}
	if (cmd != null) {
	    midlet.commandAction(cmd, this);
	}

	return handled;
    }

    private void drawList(Graphics g) {
	int prevColor = g.getColor();
	Font prevFont = g.getFont();
	g.setFont(font);
	g.setClip(margin, bodyY + margin, contentWidth, listHeight);
	g.setColor(backColor);
	g.fillRoundRect(margin, bodyY + margin, contentWidth, listHeight, 10, 10);

	int minRow = selected - scrollOffset;
	int maxRow = (selected - scrollOffset) + visibleRows;
	for (int row = minRow; row < maxRow; row++) {
	    if (isListActive() && row == selected) {
		g.setColor(selectColor);
	    } else {
		g.setColor(textColor);
	    }
	    g.drawString(wrappedLines[row], margin + padding, margin + bodyY + padding
		    + ((row - minRow) * lineHeight), Graphics.TOP | Graphics.LEFT);
	}
	
	if (wrappedLines.length > visibleRows) {
	    if (showScrollbar) {
		// draw scrollbar (right):
		int x = margin + contentWidth - 5;
		int y = margin + bodyY + 5;
		int w = 2;
		int h = listHeight - 10;
		// Thumb offset and length are proportional: 20 lines, h 150, minRow 9 and 11 rows give s =
		// 67 and t = 82.
		int s = (minRow * h) / wrappedLines.length;
		int t = (visibleRows * h) / wrappedLines.length;
		g.setColor(textColor);
		g.fillRect(x, y, w, h);
		g.setColor(selectColor);
		g.fillRect(x, y + s, w, t);
	    }

	    // draw scroll indicators (top/bottom):
	    if (minRow > 0) {
		// Drawn in the last colour set: selectColor with the scrollbar, otherwise the last row's
		// colour.
		g.fillRect(margin + (contentWidth / 2) - 1, margin + bodyY + 2, 2, 2);
	    }
	    if (maxRow < wrappedLines.length) {
		g.fillRect(margin + (contentWidth / 2) - 1, margin + bodyY + listHeight - 4, 2, 2);
	    }
	}

	// Restores clip, font and colour for the captions that paint draws next.
	g.setClip(0, 0, width, height);
	g.setFont(prevFont);
	g.setColor(prevColor);
    }
    
    public boolean isTableVisible()
    {
    	return tableVisible;
    }
    
    public void showTable(String title, String[] rowLabels, int[] rowValues)
    {
		reset();
		
		// reset cleared visible, and no layout runs, so only the table and image are drawn.
		tableVisible = true;
		this.tableTitle = title;
		this.rowLabels = rowLabels;
		this.rowValues = rowValues;
		
		resume();
		repaint();
    }
    
    private void drawTable(Graphics g)
    {
		Font prevFont = g.getFont();
		int margin = 5;
		
		Font labelFont = Font.getFont(prevFont.getFace(), Font.STYLE_BOLD, prevFont.getSize());
		
		int lineHeight = g.getFont().getHeight() - 1;
		
		// Half of both header widths plus four margins. Headers 40 and 30 wide give 45, so on 176
		// pixels the labels start at 43 and the values end at 133.
		int labelWidth = (labelFont.stringWidth(GameText.highScoreLabels[2]) + labelFont.stringWidth(GameText.highScoreLabels[3])) + (margin * 4); 
		labelWidth = labelWidth / 2;
		
		int labelX = (getWidth() / 2) - labelWidth;
		int valuesX = (getWidth() / 2) + labelWidth;
		int tableTitleX = (getWidth() - labelFont.stringWidth(tableTitle)) / 2;
		
		int height = (rowLabels.length * lineHeight) + (2 * labelFont.getHeight()) + 2;
		
		int topY = (getHeight() - (2 * margin) - height) / 2;
	
		g.setFont(labelFont);
		g.setColor(backColor);
		// The background fills the canvas area inset by 5 pixels on each side, using the field
		// height.
		g.fillRoundRect(margin, margin, getWidth() - (margin * 2), this.height - (margin * 2), margin * 2, margin * 2);
		g.setColor(selectColor);
		
		topY += 5;
		
		g.drawString(
				tableTitle, 
				tableTitleX, 
				topY, 
				Graphics.TOP | Graphics.LEFT);
		
		int y = topY + (labelFont.getHeight() + margin);
		
		g.setFont(prevFont);
		
		g.drawString(GameText.highScoreLabels[2], labelX, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(GameText.highScoreLabels[3], valuesX, y, Graphics.TOP | Graphics.RIGHT);
		
		y += prevFont.getHeight();
		g.drawLine(labelX, y, valuesX, y);

		y += 3;
		// rowValues is read in parallel, so it needs at least as many entries as rowLabels.
		for(int i = 0; i < rowLabels.length; i++)
		{
			g.drawString(
					rowLabels[i], 
					labelX, 
					y + (i * lineHeight), 
					Graphics.TOP | Graphics.LEFT);
			
			g.drawString(
					String.valueOf(rowValues[i]),
					valuesX,
					y + (i * lineHeight),
					Graphics.TOP | Graphics.RIGHT);
		}
    }

    public static void drawOutlinedString(Graphics g, String s, int x, int y, int fillCol, int outlineCol,
	    int anchor) {
	// Eight copies offset by one pixel form a 1-pixel outline; the fill copy is drawn last on top
	// and its colour stays set on g.
	g.setColor(outlineCol);
	g.drawString(s, x - 1, y - 1, anchor);
	g.drawString(s, x, y - 1, anchor);
	g.drawString(s, x + 1, y - 1, anchor);
	g.drawString(s, x - 1, y, anchor);
	g.drawString(s, x + 1, y, anchor);
	g.drawString(s, x - 1, y + 1, anchor);
	g.drawString(s, x, y + 1, anchor);
	g.drawString(s, x + 1, y + 1, anchor);
	g.setColor(fillCol);
	g.drawString(s, x, y, anchor);
    }

}
