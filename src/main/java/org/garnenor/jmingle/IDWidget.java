package org.garnenor.jmingle;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The IDWidget shows information about an Actor or a MingleNode.
 * 
 * @see Actor
 * @see MingleNode
 */
public class IDWidget {
	private Vector			subjects		= new Vector();
	private Image			portrait;
	private Image			basePortrait;
	private MingleTracker	tracker;

	private Image			arrowLeft, arrowRight;
	private String			friendlyLastSeen;

	private int				x, y, width=125, height=100;
	private int				elementIndex	= 0;
	private boolean			active			= false;

	/**
	 * Creates a new IDWidget.
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	IDWidget(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		loadImages();
	}

	private void loadImages() {
		try {
			arrowLeft = Image.createImage("/res/graphics/arrow-left.png");
			arrowRight = Image.createImage("/res/graphics/arrow-right.png");

		} catch (IOException e) {
			// Both arrows fall back together, so the drawing code checks only one per side.
			arrowLeft = arrowRight = null;
		}

		try {
			basePortrait = Image.createImage("/res/graphics/minglet-still.png");
		} catch (IOException e) {
			basePortrait = null;
		}
	}

	/**
	 * Paints the widget if it is active.
	 */
	public void paint(Graphics g2d) {
		if(!active)
			return;
		
		// The caller's font is restored on every return path.
		Font currentFont = g2d.getFont();
		
		g2d.setFont(JMingle.DEFAULT_FONT);
		g2d.setColor(0xFFFFFF);
		g2d.fillRoundRect(x, y, width, height, width / 10, height / 10);
		g2d.setColor(0x000000);
		g2d.drawRoundRect(x, y, width, height, width / 10, height / 10);

		if (isEmpty()) {
			g2d.drawString("Your Mingle book is empty!", x + width / 2, y + height / 2, Graphics.HCENTER
					| Graphics.BOTTOM);
			g2d.setFont(currentFont);
			return;
		}

		// Portrait and last-seen text are cached until next, previous or clear reset them.
		if (portrait == null)
			portrait = getPortrait();

		if (friendlyLastSeen == null || friendlyLastSeen.length() == 0)
			friendlyLastSeen = getLastSeenTime();

		// Draw the subject in the upper part, centered
		int xCenter = x + width / 2;
		// The BOTTOM anchor puts the portrait's lower edge half its height below the quarter line.
		int yCenter = y + height / 4 + portrait.getHeight() / 2;

		g2d.drawImage(portrait, xCenter, yCenter, Graphics.HCENTER | Graphics.BOTTOM);

		// Use the lower half to display information.
		int textHeight = g2d.getFont().getHeight();
		// The three text lines end at the baseline, one font height apart, with the last line one
		// and a half font heights below the three-quarter mark.
		int baseLine = y + height * 3 / 4 + 3 * g2d.getFont().getHeight() / 2;

		g2d.drawString("Name: " + getName(), x + width / 2, baseLine - textHeight * 2, Graphics.BOTTOM
				| Graphics.HCENTER);
		g2d.drawString("Owner: " + getOwner(), x + width / 2, baseLine - textHeight, Graphics.BOTTOM
				| Graphics.HCENTER);
		g2d.drawString("Last seen: " + friendlyLastSeen, x + width / 2, baseLine, Graphics.BOTTOM
				| Graphics.HCENTER);

		// Draw right arrow
		if (hasNext()) {
			if (arrowRight != null)
				g2d.drawImage(arrowRight, x + width - 3, y + height / 2, Graphics.RIGHT | Graphics.VCENTER);
			else
				g2d.drawString(">>", x + width - 3, y + height / 2, Graphics.BASELINE | Graphics.RIGHT);
		}

		// Draw left arrow
		if (hasPrevious()) {
			if (arrowLeft != null)
				g2d.drawImage(arrowLeft, x + 3, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
			else
				g2d.drawString("<<", x + 3, y + height / 2, Graphics.BASELINE | Graphics.LEFT);
		}

		g2d.setFont(currentFont);
	}

	/**
	 * Add a subject to the list of subjects that are to be displayed.
	 * Information about the subject will be extracted from the actor passed as
	 * a parameter to this method.
	 * 
	 * @param subject the subject to add
	 * @see Actor
	 */
	public void addSubject(Actor subject) {
		// Stores a fresh actor built from the subject's address, owner and last-seen time rather
		// than the passed object.
		subjects.addElement(Utils.makeActor(subject.getAddress(), subject.getOwner(), subject.getLastSeen()));
	}

	/**
	 * Removes all subjects from the subject list.
	 * 
	 */
	public void clear() {
		subjects.removeAllElements();
		// Clearing also detaches the tracker, so the widget goes back to showing the subject list.
		tracker = null;
		portrait = null;
		friendlyLastSeen = null;
		elementIndex = 0;
	}

	public void next() {
		if (hasNext()) {
			elementIndex++;
			friendlyLastSeen = null;
			portrait = null;
		}
	}

	public void previous() {
		if (hasPrevious()) {
			elementIndex--;
			portrait = null;
			friendlyLastSeen = null;
		}
	}

	/**
	 * Are there subjects after the currently selected one?
	 * 
	 * @return true if there are next subjects
	 */
	public boolean hasNext() {
		// With a tracker attached the tracker's devices are browsed and the subject list is
		// ignored.
		if (tracker != null)
			return elementIndex < tracker.numberOfDevices() - 1;

		return elementIndex < subjects.size() - 1;
	}

	/**
	 * Are there subjects before the currently selected one?
	 * 
	 * @return true if there are previous subjects
	 */
	public boolean hasPrevious() {
		return elementIndex > 0;
	}

	/**
	 * Load a new Mingle book into the IDWidget.
	 * 
	 * @param tracker the new mingle book
	 */
	public void setTracker(MingleTracker tracker) {
		// Resets the index and cached images so browsing starts at the first device.
		clear();
		this.tracker = tracker;
	}

	/**
	 * Set whether this widget is active, and should respond to user input and
	 * be painted.
	 * 
	 * @param a
	 */
	public void setActive(boolean a) {
		active = a;
	}

	/**
	 * true if this widget responds to user input and is painted, false if not.
	 * 
	 * @return true if this widget responds to user input and is painted, false
	 *          if not
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * The portrait of the currently selected Minglet.
	 * 
	 * @return the portrait of the currently selected Minglet
	 */
	public Image getPortrait() {
		// Assumes at least one subject; paint calls this only after isEmpty returns false.
		if (tracker == null) {
			Actor actor = (Actor) subjects.elementAt(elementIndex);
			return Utils.customizeMinglet(basePortrait, actor.getAddress());
		}

		MingleNode node = tracker.deviceAt(elementIndex);
		return Utils.customizeMinglet(basePortrait, node.getAddress());
	}

	/**
	 * The name of the currently selected Minglet
	 * 
	 * @return the name of the currently selected Minglet
	 */
	public String getName() {
		if (tracker == null)
			return ((Actor) subjects.elementAt(elementIndex)).getName();
		else
			return Utils.makeName(Utils.hexToDecimal(tracker.deviceAt(elementIndex).getAddress()));
	}

	/**
	 * The name of the owner of the currently selected Minglet
	 * 
	 * @return the name of the owner of the currently selected Minglet
	 */
	public String getOwner() {
		if (tracker == null)
			return ((Actor) subjects.elementAt(elementIndex)).getOwner();
		else
			return tracker.deviceAt(elementIndex).getName();
	}

	/**
	 * The time the currently selected Minglet was seen last
	 * 
	 * @return the time the currently selected Minglet was seen last
	 */
	public String getLastSeenTime() {
		if (tracker == null)
			return Utils.friendlyTimeDiffNow(((Actor) subjects.elementAt(elementIndex)).getLastSeen());
		else
			return Utils.friendlyTimeDiffNow(tracker.deviceAt(elementIndex).getLastSeen());
	}

	/**
	 * Check if there are any subjects in this widget
	 * 
	 * @return true if there are no subjects to view
	 */
	public boolean isEmpty() {
		if (tracker == null)
			return subjects.size() == 0;
		else
			return tracker.numberOfDevices() == 0;
	}
}
