/*
 * A selector over a Vector of any objects, drawn by their toString in one of two ways. Circular
 * mode shows a ring with a shaded sector for the chosen item and only that item's label. List mode
 * stacks every label and puts the cursor image beside the chosen one. choiceIndex drives both
 * painting and navigation. nextChoice and previousChoice wrap around in circular mode and stop at
 * the ends in list mode. addChoice grows the ring's minimum size so the widest label fits inside
 * it.
 */
package org.garnenor.widgets;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceWidget {
	private Vector choices;
	private int type;
	private int diameter;
	/**
	 * The smallest ring that fits any label added so far; it only ever grows.
	 */
	private int minimumDiameter;
	private int direction;
	private int choiceIndex;
	private int x;
	private int y;
	private Font defaultFont;
	private Font selectedFont;
	/**
	 * Stays null if the image fails to load.
	 */
	private Image cursor;
	
	public static final int DIR_DOWN = 0;
	public static final int DIR_UP = 1;
	public static final int TYPE_CIRCULAR = 0;
	public static final int TYPE_LIST = 1;
	
	public ChoiceWidget(int type) {
		choices = new Vector();
		diameter = minimumDiameter = 0;
		choiceIndex = x = y = 0;
		defaultFont = Font.getDefaultFont();
		selectedFont = Font.getDefaultFont();
		direction = DIR_DOWN;
		
		this.type = type;
		
		try {
			cursor = Image.createImage("/res/graphics/cursor.png");
		} catch (IOException e) {
			System.err.println(e);
		}
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setDirection(int dir) {
		direction = dir;
	}
	
	public int addChoice(Object choice) {
		choices.addElement(choice);
		String tmp = choice.toString();
		int halfWidth = defaultFont.charsWidth(tmp.toCharArray(), 0, tmp.length()) / 2;
		int halfHeight = defaultFont.getHeight() / 2;

		// The ring must enclose the label's box, so its diameter is twice the half-diagonal. A 60
		// px label in a 14 px font gives sqrt(30*30 + 7*7) = 30 after truncation, so a diameter of
		// 60. Labels are measured with the font in use when they are added.
		minimumDiameter = Math.max(minimumDiameter, 2 * (int) Math.sqrt(halfWidth*halfWidth + halfHeight*halfHeight));
		diameter = Math.max(diameter, minimumDiameter);

		return choices.size() - 1;
	}
	
	public void paint(Graphics g) {
		Font prevFont = g.getFont();
		g.setFont(defaultFont);
		
		// Any other type value draws nothing.
		if (type == TYPE_LIST) {
			paintList(g);
		}
		
		if (type == TYPE_CIRCULAR) {
			paintCircular(g);
		}
		
		g.setFont(prevFont);
	}
	
	public void paintCircular(Graphics g) {
		if (choices.size() == 0 || diameter <= 0) {
			return;
		}
		
		// A black disc with a white disc 4 px smaller and offset 2 px on top leaves a 2 px ring.
		int smallDiam = diameter - 4;
		int lineWidth = Math.abs(diameter - smallDiam);
		
		g.setColor(0x000000);
		g.fillArc(x - diameter/2, y - diameter / 2, diameter, diameter, 0, 360);
		
		g.setColor(0xFFFFFF);
		g.fillArc(x - diameter/2 + lineWidth/2, y - diameter/2 + lineWidth/2, smallDiam, smallDiam, 0, 360);
		
		// Each item gets an equal sector, and higher indexes turn clockwise from 3 o'clock: with 3
		// items, index 1 shades from -120 to 0 degrees.
		int anglePerChoice = 360 / choices.size();
		
		g.setColor(0xCCCCCC);
		g.fillArc(x - diameter/2 + lineWidth/2, y - diameter/2 + lineWidth/2, smallDiam, smallDiam, -choiceIndex * anglePerChoice, anglePerChoice);
		
		g.setColor(0x000000);
		// Drawn bottom-anchored half a font height below y, so the text is centred on (x, y).
		g.drawString(choices.elementAt(choiceIndex).toString(), x, y + defaultFont.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
	}
	
	public void paintList(Graphics g) {
		int anchor;
		int yOffset = 0;
		int longestLine = 0;
		
		// Going up, each label hangs above its offset by its bottom edge; going down, it sits
		// below it by its top edge.
		if (direction == DIR_UP) {
			anchor = Graphics.BOTTOM | Graphics.HCENTER;
		} else {
			anchor = Graphics.TOP | Graphics.HCENTER;
		}
		
		for (int i=0; i < choices.size(); i++) {
			String tmp = choices.elementAt(i).toString();
			// The widest label, measured in the selected font, sets where the cursor goes for
			// every row.
			longestLine = Math.max(selectedFont.charsWidth(tmp.toCharArray(), 0, tmp.length()), longestLine);
		}
		
		g.setColor(0x000000);
		
		for (int i=0; i < choices.size(); i++) {
			switch(direction) {
				case DIR_DOWN:
					// The offset moves before each label is drawn, so the first label sits one
					// line away from y, not at y.
					yOffset += defaultFont.getHeight();
					break;
				case DIR_UP:
					yOffset -= defaultFont.getHeight();
					break;
			}
			
			String line = choices.elementAt(i).toString();
			
			if (i == choiceIndex) {
				g.setFont(selectedFont);
				// Cursor goes 5 px left of the widest line's left edge, whatever the current
				// line's width, centred on the line: below y + yOffset going down, above it going up.
				g.drawImage(cursor, x - longestLine/2 - 5,y + yOffset + (direction == DIR_UP ? -1 : 1) * (selectedFont.getHeight() / 2), Graphics.VCENTER | Graphics.RIGHT);
			} else {
				g.setFont(defaultFont);
			}
			
			g.drawString(line, x, y + yOffset, anchor);
		}
	}

	/**
	 * @param x The x to set.
	 */
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}
	
	public void setChoice(int c) {
		// Out-of-range indexes are ignored.
		if (c >= 0 && c < choices.size()) {
			choiceIndex = c;
		}
	}
	
	public void setRadius(int r) {
		// Unlike setDiameter, this does not enforce minimumDiameter.
		diameter = 2 * r;
	}
	
	public void setDiameter(int d) {
		diameter = Math.max(minimumDiameter, d);
	}
	
	public int getRadius() {
		return diameter / 2;
	}
	
	public int getDiameter() {
		return diameter;
	}
	
	/**
	 * @return Returns the x.
	 */
	public int getX() {
		return x;
	}
	
	/**
	 * @return Returns the y.
	 */
	public int getY() {
		return y;
	}
	
	public void nextChoice() {
		++choiceIndex;
		
		// In list mode, past the end stays on the last item; in circular mode it wraps to the
		// first.
		if (choiceIndex < choices.size()) {
			return;
		}
		
		if (type == TYPE_CIRCULAR) {
			choiceIndex = 0;
		} else if (type == TYPE_LIST) {
			choiceIndex = choices.size() - 1;
		}
	}
	
	public void previousChoice() {
		--choiceIndex;
		
		if (choiceIndex >= 0) {
			return;
		}
		
		if (type == TYPE_CIRCULAR) {
			choiceIndex = choices.size() - 1;
		} else if (type == TYPE_LIST) {
			choiceIndex = 0;
		}
	}
	
	public int getChoiceIndex() {
		return choiceIndex;
	}
	
	public Object getChoiceObject() {
		// An empty widget makes this throw, since index 0 does not exist.
		return choices.elementAt(choiceIndex);
	}
	
	public void setDefaultFont(Font f) {
		defaultFont = f;
	}
	
	public void setSelectedFont(Font f) {
		selectedFont = f;
	}
}
