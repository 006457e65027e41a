/*
 * A canvas that draws a tiled backdrop, one animated character and an intro monologue box over it.
 * The constructor builds the backdrop, character and box in construct(), then toInitialState()
 * places the character and loads the intro text, so the backdrop's Y_MIN is known before the
 * character is placed. A worker thread made by start() advances the character's animation and the
 * box's typing about twelve times a second and repaints. pause() releases that thread. FIRE
 * presses go to the box while it is active and otherwise go to the event pipe.
 */
package org.garnenor.jmingle;

import java.io.IOException;
import java.util.Hashtable;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;

import org.garnenor.widgets.MonologueWidget;

public class TutorialScreen extends GameCanvas implements Runnable {
	private Actor minglet;
	private Thread gameThread;
	private MonologueWidget monoBox;
	private EventPipe eventHandler;
	private TiledLayer background;
	/**
	 * Top pixel of the ground band, the top of the fourth-last tile row; it stays 0 if the tile
	 * image fails to load.
	 */
	private int Y_MIN;
	
	public TutorialScreen() {
		super(false);
		
		construct();
		toInitialState();
	}

	/**
	 * @see javax.microedition.lcdui.game.GameCanvas#keyPressed(int)
	 */
	public void keyPressed(int keyCode) {
		if (getGameAction(keyCode) == FIRE) {
			if (monoBox.isActive()) {
				monoBox.action();
			} else if (eventHandler != null){
				// Event 2 is sent only once the monologue has closed, and only if a pipe was set.
				eventHandler.eventReceived(2);
			}
		}
	}
	
	public void run() {
		// Runs until pause() lets go of this thread; its interrupt cuts the current sleep short.
		while(gameThread == Thread.currentThread()) {
			minglet.nextFrame();
			monoBox.tick();
			
			repaint();
			
			try {
				// An 83 ms pause per frame gives about 12 frames per second.
				Thread.sleep(83);
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * @see javax.microedition.lcdui.game.GameCanvas#paint(javax.microedition.lcdui.Graphics)
	 */
	public void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,getWidth(),getHeight());
		
		background.paint(g);
		
		minglet.paint(g);
		
		if (monoBox.isActive()) {
			monoBox.paint(g);
		} else {
			// Once the box closes, this hands the canvas to the widget so the area the box covered
			// is flushed and repainted one more time.
			monoBox.flushGraphics(this);
		}
	}
	
	public void construct() {
		String addr, name;
		
		try {
			addr = LocalDevice.getLocalDevice().getBluetoothAddress();
			name = LocalDevice.getLocalDevice().getFriendlyName();
		} catch (BluetoothStateException e) {
			// Without Bluetooth, fixed placeholder values still give makeActor an address and name
			// to build from.
			name = "BT off";
			addr = "RAR";
		}
		
		buildBackground();
		minglet = Utils.makeActor(addr, name);
		
		// The box spans from 1/16 to 15/16 of the screen width, 10 px from the top, with 3 text
		// rows and a 3 px margin.
		monoBox = new MonologueWidget(getWidth() / 16,10,14 * getWidth() / 16,3,3);
		monoBox.setFont(JMingle.DEFAULT_FONT);
	}
	
	private void buildBackground() {
		int width = getWidth();
		int height = getHeight();
		
		try {
			Image bgImg = Image.createImage("/res/graphics/bg-tiles.png");
			// Integer division truncates, so the extra tile covers any leftover pixels: 176 px and
			// 180 px both give 11 + 1 = 12 columns.
			int horizTiles = 1 + (int) Math.ceil(width / 16);
			int vertTiles = 1 + (int) Math.ceil(height / 16);
			
			background = new TiledLayer(horizTiles, vertTiles, bgImg, 16, 16);
			
			Y_MIN = vertTiles * 16 - 64;
			
			for (int row = 0; row < vertTiles; row++) {
				for (int col=0; col < horizTiles; col++) {
					// The last three rows get tile 7, the row above them tile 6, and every row
					// higher up tile 5.
					if (row > (vertTiles-4)) {
						background.setCell(col,row,7);
					} else if (row == vertTiles-4) {
						background.setCell(col,row,6);
					} else {
						background.setCell(col,row,5);
					}
				}
			}
			
			// A 2x2 group of tiles 1 to 4 sits in rows 1 and 2 of the third- and second-last
			// columns.
			background.setCell(horizTiles - 3, 1, 1);
			background.setCell(horizTiles - 2, 1, 2);
			background.setCell(horizTiles - 3, 2,3);
			background.setCell(horizTiles - 2, 2,4);
		} catch (IOException e) {
			
		}
	}
	
	/**
	 * @param router The eventHandler to set.
	 */
	public void setEventPipe(EventPipe router) {
		eventHandler = router;
	}
	
	public void toInitialState() {
		// Place minglet center bottom
		minglet.setPosition(getWidth() / 2, (Y_MIN + getHeight()) / 2);
		
		// The table must be set before loadFile, because %name% in the file is replaced while the
		// file is being read.
		Hashtable subs = new Hashtable();
		subs.put("name", minglet.getName());
		
		monoBox.setSubTable(subs);
		monoBox.clearBuffer();
		monoBox.loadFile("/res/text/intro.txt");
		
		monoBox.setActive(true);
		monoBox.setSubTable(subs);
	}
	
	public void pause() {
		if (gameThread != null && gameThread.isAlive()) {
			gameThread.interrupt();
		}
		// Clearing the field is what ends run's loop; the interrupt only cuts the current sleep
		// short.
		gameThread = null;
	}
	
	public void start() {
		// A second thread is made only when none is running, so repeated calls never run two
		// loops.
		if (gameThread == null || !gameThread.isAlive()) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}
}
