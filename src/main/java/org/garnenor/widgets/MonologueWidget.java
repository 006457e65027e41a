/*
 * A boxed text panel that types its text out one character at a time. Text arrives through
 * loadFile, which reads a resource and fills in %key% values, or through display. Each
 * newline-separated piece becomes a block, which formatBuffer word-wraps to the box's inner width.
 * The owner calls tick() each frame to reveal more of the current block, action() to skip ahead or
 * go to the next block, and paint() to draw; the box deactivates itself after its last block. A
 * helper thread flips continueBlink every 500 ms so the prompt blinks.
 */
package org.garnenor.widgets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MonologueWidget implements Runnable {
	private int x;
	private int y;
	private int width;
	private int height;
	private Font font;
	/**
	 * Number of characters of the current line shown so far.
	 */
	private int tick;
	private int rows;
	private int currentLine;
	private int currentBlock;
	private boolean active;
	private boolean waitForAction;
	private boolean continueBlink;
	private boolean graphicsFlushed;
	private int margin;
	/**
	 * One Vector of wrapped lines for each entry in rawBuffer, at the same index.
	 */
	private Vector fullText;
	private Vector rawBuffer;
	private Hashtable substitutions;
	private Thread blinkThread;
	private Image orb;
	
	public MonologueWidget(int x, int y, int width, int rows, int margin) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.rows = rows;
		this.margin = margin;
		
		tick = 1;
		currentLine = 0;
		currentBlock = 0;
		active = false;
		waitForAction = false;
		continueBlink = false;
		graphicsFlushed = false;
		
		font = Font.getDefaultFont();
		
		fullText = new Vector();
		rawBuffer = new Vector();
		
		// For example, 3 rows of a 13 px font with a 3 px margin give a 45 px box.
		height = rows * font.getHeight() + 2 * margin;
		
		try {
			orb = Image.createImage("/res/graphics/orb.png");
		} catch (IOException e) {}
	}
	
	public void loadFile(String filename) {
		if (substitutions == null) {
			substitutions = new Hashtable();
		}
		
		// Loading replaces any earlier text and restarts at the first block.
		clearBuffer();
		
		int c;
		InputStream in = null;
		
		try {
			in = getClass().getResourceAsStream(filename);
			StringBuffer sb = new StringBuffer();
			
			while ((c = in.read()) != -1) {
				// Bytes become chars one at a time, so only single-byte characters come through
				// unchanged.
				sb.append((char) c);
			}
			
			String str = sb.toString();
			
			// Replace each %key% with its value from the substitution table
			while (str.indexOf('%') >= 0) {
				int beg = str.indexOf('%');
				int end = str.indexOf('%', beg + 1);
				
				// An unpaired '%' ends substitution and leaves the rest of the text as it is. Each
				// pass searches from the start again, so "Hi %name%!" with name set to "Bob" gives
				// "Hi Bob!".
				if (end < 0) {
					break;
				}
				
				String key = str.substring(beg + 1, end);
				String sub = (String) substitutions.get(key);

				if (sub == null) {
					// A key missing from the table shows up as "(null)".
					sub = "(null)";
				}
				
				str = str.substring(0, beg) + sub + str.substring(end + 1, str.length());
			}
			
			addToBuffer(str);
		} catch (IOException e) {
			System.err.println(e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {}
		}
	}

	public void display(String buf) {
		addToBuffer(buf);
	}
	
	public void clearBuffer() {
		tick = 1;
		currentLine = 0;
		currentBlock = 0;
		rawBuffer.removeAllElements();
		fullText.removeAllElements();
	}
	
	public void run() {
		while(true) {
			// The loop never ends, so the blink thread runs for as long as the program does.
			continueBlink = !continueBlink;
			
			try {
				Thread.sleep(500);
			} catch (Exception e) {}
		}
	}
	
	private void addToBuffer(String line) {
		String[] lines = Utils.tokenize(line,'\n');
		
		for (int i=0; i < lines.length; i++) {
			// Every call reformats every block, including older ones.
			rawBuffer.addElement(lines[i].trim());
		}
		
		formatBuffer();
	}
	
	private void formatBuffer() {
		fullText.removeAllElements();
		
		for (int block=0; block < rawBuffer.size(); block++) {
			Vector v = new Vector();
			String line = "";
			String raw = (String) rawBuffer.elementAt(block);
			String[] words = Utils.tokenize(raw);
			
			for (int i=0; i < words.length; i++) {
				String word = words[i];
				int len = font.charsWidth(line.toCharArray(), 0, line.length());
				int add = font.charsWidth(word.toCharArray(), 0, word.length());
				
				// A word wider than the box gets a line to itself, unbroken, after the line in
				// progress is flushed.
				if (add > width - 2*margin) {
					if (line.length() > 0) {
						v.addElement(line);
						line = "";
					}
					
					v.addElement(word);
				} else	if (len + add > width - 2*margin) {
					v.addElement(line);
					line = word + " ";
				} else {
					line += word + " ";
				}
			}
			
			if (line.length() > 0) {
				v.addElement(line);
			}
			
			// A block with no words still gets an empty Vector, so block indexes stay aligned.
			fullText.addElement(v);
		}
	}
	
	public void tick() {
		if (!active) {
			return;
		}
		
		// The thread is made on the first active tick; since run never returns, later ticks find
		// it alive.
		if (blinkThread == null || !blinkThread.isAlive()) {
			if (blinkThread == null) {
				blinkThread = new Thread(this);
			}
			
			blinkThread.start();
		}

		int strSize;
		Vector v = (Vector) fullText.elementAt(currentBlock);
		
		strSize = ((String) v.elementAt(currentLine)).length();
		
		// One more character per tick, then the next line from zero. After the last line is
		// complete, waitForAction stays set until action() is called.
		if (tick < strSize) {
			++tick;
		} else if (currentLine < v.size() - 1) {
			++currentLine;
			tick = 0;
		} else {
			waitForAction = true;
		}
	}
	
	public void action() {
		if (!active) {
			return;
		}
		
		Vector v = (Vector) fullText.elementAt(currentBlock);
		
		if (!waitForAction) {
			// A first press while the block is still typing shows the whole block at once; the
			// next press moves on.
			currentLine = v.size() - 1;
			tick = ((String) v.lastElement()).length();
			waitForAction = true;
		} else {
			waitForAction = false;
			tick = 0;
			currentLine = 0;
			currentBlock++;
			
			// After the last block the box turns inactive, so tick, action and paint return before
			// they index past the end of fullText.
			if (currentBlock >= fullText.size()) {
				active = false;
			}
		}
	}
	
	public void paint(Graphics g) {
		if (!active) {
			return;
		}
		
		graphicsFlushed = false;
		Font prevFont = g.getFont();
		g.setFont(font);
		
		g.setColor(0xFFFFFF);
		g.fillRect(x,y,width,height);
		
		g.setColor(0x000000);
		g.drawRect(x,y,width,height);
		
		Vector v = (Vector) fullText.elementAt(currentBlock);
		
		if (v.size() > 0) {
			// Current line is drawn lowest, with earlier lines above it, up to rows lines in all;
			// the lines shown are centred vertically in the box.
			int blockHeight = font.getHeight() * Math.min(rows, currentLine + 1);
			// With 3 rows, a 13 px font and a 45 px box, the first line gives a block height of 13
			// and a baseline at y + 29.
			int startCorner = (height + blockHeight) / 2;
			String currentChunk = (String) v.elementAt(currentLine);
			
			if (tick < currentChunk.length()) {
				// Only the current line is cut to tick characters; earlier lines are drawn in
				// full.
				currentChunk = currentChunk.substring(0, tick);
			}
			
			g.drawString(currentChunk, x + margin, y + startCorner, Graphics.BOTTOM | Graphics.LEFT);
			
			int offsetY = startCorner - font.getHeight();
			
			for (int l = 1; l < Math.min(rows, currentLine + 1); l++) {
				g.drawString((String) v.elementAt(currentLine - l), x + margin, y + offsetY, Graphics.BOTTOM | Graphics.LEFT);
				
				offsetY -= font.getHeight();
			}
		}
		
		
		// The prompt shows only on the visible half of the blink, once the block is fully typed;
		// without the orb image a text arrow stands in for it.
		if (continueBlink && waitForAction) {
			if (orb != null) {
				g.drawImage(orb, x + width - 1, y + height - 1, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString(">>", x + width - 1, y + height - 1, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		
		g.setFont(prevFont);
	}
	
	public void setSubTable(Hashtable subs) {
		substitutions = subs;
	}
	
	public void setActive(boolean b) {
		active = b;
	}
	
	public boolean isActive() {
		return active;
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
	/**
	 * @return Returns the width.
	 */
	public int getWidth() {
		return width;
	}
	/**
	 * @return Returns the height.
	 */
	public int getHeight() {
		return height;
	}
	
	public void flushGraphics(GameCanvas c) {
		if (!graphicsFlushed) {
			// Set first: the emulator's flushGraphics calls paint again, which would flush anew.
			graphicsFlushed = true;
			// The extra pixel covers drawRect, which reaches one pixel past width and height.
			c.flushGraphics(x,y,width+1, height+1);
			c.repaint();
		}
	}
	
	public void setFont(Font f) {
		font = f;
		// Changing the font rewraps every block at once.
		formatBuffer();
	}
}
