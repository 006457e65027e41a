/*
 * Runs a scrolling field where nearby Bluetooth devices appear as actors that the player walks
 * among and mingles with. run() loops: checkUserInput sends polled key states to the open choice
 * menu, the ID box or player movement, then updateGameScreen paints the background, actors and
 * widgets. Fire drives a small menu state machine kept in choiceMenu and the menuShows flags, and
 * its choices lead to scanning, browsing, mingling or exit. A scan started by newArea ends in
 * receiveDeviceList, which rebuilds the background and the inhabitants. construct must finish
 * before start, because painting needs player, idBox and the viewfinder built by toInitialState.
 */
package org.garnenor.jmingle;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

import org.garnenor.bluetooth.BTHandler;
import org.garnenor.bluetooth.BluetoothClient;
import org.garnenor.bluetooth.Device;
import org.garnenor.widgets.ChoiceWidget;
import org.garnenor.widgets.MonologueWidget;

public class Field extends GameCanvas implements Runnable, BluetoothClient {
	private Actor				player;
	private BTHandler			bt					= new BTHandler();
	private MingleTracker		tracker;
	private Thread				gameThread;
	/**
	 * Kept ordered by ascending Y through the insertion in receiveDeviceList, so actors lower on
	 * screen are painted later and overlap those above them.
	 */
	private Vector				inhabitants			= new Vector();
	/**
	 * Null means no menu is open, which lets checkUserInput route keys to the ID box or to
	 * movement instead.
	 */
	private ChoiceWidget		choiceMenu;
	/**
	 * Set from the actor menu and read by the action menu that follows; handleFire clears it once
	 * an action is chosen.
	 */
	private Actor				mingleSelection;

	private TiledLayer			background;
	private LayerManager		viewfinder;

	private Camera				camera				= new Camera();

	private MonologueWidget		monologueBox;
	private IDWidget			idBox;

	private EventPipe			eventHandler;

	/**
	 * True from newArea until receiveDeviceList runs or fire cancels; while true the screen shows
	 * only the searching text.
	 */
	private boolean				searching			= false;

	/**
	 * Record which menu choiceMenu holds; handleFire tests them in the order main, actors,
	 * actions.
	 */
	private boolean				menuShowsActors		= false;
	private boolean				menuShowsActions	= false;
	private boolean				menuShowsMain		= false;

	/**
	 * Edge detection: holding fire calls handleFire once, and releasing the key re-arms it.
	 */
	private boolean				fireDown			= false;
	/**
	 * Same edge detection for the direction keys in a menu, so one press moves the selection one
	 * step.
	 */
	private boolean				menuCycle			= false;

	/**
	 * BOUNDARY_BOTTOM and BOUNDARY_RIGHT start from the canvas size; buildBackground later
	 * overwrites BOUNDARY_TOP and BOUNDARY_RIGHT to match the tiled field.
	 */
	private int					BOUNDARY_TOP		= 0;
	private int					BOUNDARY_BOTTOM		= getHeight();
	private int					BOUNDARY_LEFT		= 0;
	private int					BOUNDARY_RIGHT		= getWidth();

	private int					PLAYER_SPEED		= 2;
	/**
	 * Indices returned by addChoice whenever a menu is built, compared with getChoiceIndex in
	 * handleFire; a choice matching none of them, such as Cancel, just closes the menu.
	 */
	private int					CHOICE_MINGLE;
	private int					CHOICE_INFO;
	private int					CHOICE_MENU;
	private int					CHOICE_CANCEL;
	private int					CHOICE_EXIT;
	private int					CHOICE_SCAN;
	private int					CHOICE_BROWSE;

	public Field(MingleTracker tracker) {
		// Passing true suppresses key events, so input comes only from polling getKeyStates.
		super(true);
		this.tracker = tracker;
		construct();
	}

	public void run() {
		// Runs until pause() lets go of this thread.
		while (gameThread == Thread.currentThread()) {
			verifyGameState();
			checkUserInput();
			updateGameScreen(getGraphics());

			try {
				// About 20 ticks per second plus the time the update itself takes.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				System.err.println(e);
			}
		}
	}

	private void verifyGameState() {

	}

	private void checkUserInput() {
		// Store user input as bitfield
		int userInput = getKeyStates();

		// Toggle box
		if ((userInput & GameCanvas.FIRE_PRESSED) != 0 && !fireDown) {
			// Runs before routing, so a menu opened or closed here already decides where this
			// tick's direction keys go.
			handleFire();
			fireDown = true;
		} else if ((userInput & GameCanvas.FIRE_PRESSED) == 0)
			fireDown = false;

		// Choice menu is visible
		if (choiceMenu != null)
			updateMenuState(userInput);
		// ID is visible
		else if (idBox.isActive())
			updateIDBoxState(userInput);
		// No interface shown, so move the player
		else if (!idBox.isActive() && !monologueBox.isActive())
			updatePlayerPosition(userInput);
	}

	private void updateIDBoxState(int userInput) {
		// Left
		if ((userInput & GameCanvas.LEFT_PRESSED) != 0)
			idBox.previous();
		// Right
		else if ((userInput & GameCanvas.RIGHT_PRESSED) != 0)
			idBox.next();
	}

	/**
	 * Updates the screen.
	 * 
	 * @param g2d
	 */
	private void updateGameScreen(Graphics g2d) {
		g2d.setFont(JMingle.DEFAULT_FONT);
		g2d.setColor(0xFFFFFF);
		g2d.fillRect(0, 0, getWidth(), getHeight());

		if (searching) {
			g2d.setColor(0x000000);
			g2d.drawString("Searching...", getWidth() / 2, getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
			g2d.drawString("Press FIRE to cancel", getWidth() / 2, getHeight() / 2 +  g2d.getFont().getHeight(), Graphics.BOTTOM | Graphics.HCENTER);

			flushGraphics();
			return;
		}

		// Clamps the camera target so the view never leaves the field; with width 240 and
		// BOUNDARY_RIGHT 480 the target stays within 120 to 360.
		int playerX = Math.min(BOUNDARY_RIGHT - getWidth() / 2, Math.max(player.getX(), getWidth() / 2));

		camera.setSubjectPosition(playerX, player.getY());
		camera.interpolate();

		// The window starts half a screen left of the camera, so camera X is the centre of the
		// screen.
		viewfinder.setViewWindow(camera.getX() - getWidth() / 2, 0, getWidth(), getHeight());
		viewfinder.paint(g2d, 0, 0);

		// Set once the player has been painted next to a colliding actor; with no collision the
		// player is painted last, on top of everything.
		boolean inFront = false;
		player.nextFrame();

		for (int i = 0; i < inhabitants.size(); i++) {
			Actor actor = (Actor) inhabitants.elementAt(i);
			actor.nextFrame();

			// Layer player if at a lower Y than the current actor
			if (actor.collidesWith(player)) {

				// A player above a colliding actor is drawn before it and hidden behind it; one at
				// the same or lower Y is drawn after it.
				if (!inFront && player.getY() < actor.getY()) {
					paintActor(player);
				}

				paintActor(actor);

				if (player.getY() >= actor.getY()) {
					paintActor(player);
				}

				inFront = true;
			} else {
				paintActor(actor);
			}
		}

		if (!inFront)
			paintActor(player);

		// paintChoiceWidget overwrites the menu position with screen coordinates, so the world
		// position is restored from the player on every frame.
		if (choiceMenu != null)
			choiceMenu.setPosition(player.getX(), player.getY() - player.getHeight() / 2);

		paintChoiceWidget(choiceMenu);
		monologueBox.tick();
		monologueBox.paint(g2d);
		idBox.paint(g2d);

		flushGraphics();
	}

	private void paintChoiceWidget(ChoiceWidget m) {
		if (m == null)
			return;

		Graphics g2d = getGraphics();

		// Converts world X to screen X; with camera 300, menu X 320 and width 240 it lands at 140.
		m.setPosition(getWidth() / 2 + (m.getX() - camera.getX()), m.getY());
		m.paint(g2d);
	}

	private void paintActor(Actor actor) {
		if (actor == null)
			return;

		Graphics g2d = getGraphics();

		// If the actor I try to paint is outside the viewing window, do not paint it
		if (Math.abs(actor.getX() - camera.getX()) > getWidth() / 2 + actor.getWidth() / 2)
			return;

		// Paint the actor
		actor.paint(g2d, getWidth() / 2 + (actor.getX() - camera.getX()), actor.getY());

		// Only other actors that collide with the player get a nametag.
		if (actor == player || !actor.collidesWith(player))
			return;

		// Show name of device
		g2d.setColor(0x000000);
		// Y is the actor's bottom edge, so the tag anchored at Y minus height sits just above its
		// head.
		String name = actor.getName();

		g2d.setFont(JMingle.DEFAULT_FONT);

		g2d.drawString(name, getWidth() / 2 + (actor.getX() - camera.getX()), actor.getY() - actor.getHeight(), Graphics.HCENTER
				| Graphics.BOTTOM);
	}

	private void updatePlayerPosition(int userInput) {
		int pX = player.getX();
		int pY = player.getY();
		// Only the first pressed direction, in the order up, down, left, right, picks the walk
		// animation, while every pressed direction still moves; a diagonal shows the vertical
		// walk.
		boolean moved = false;

		if ((userInput & GameCanvas.UP_PRESSED) != 0) {
			// Y is the bottom edge, so the top limit includes the player's height.
			pY = Math.max(BOUNDARY_TOP + player.getHeight(), pY - PLAYER_SPEED);
			if (!moved) {
				moved = true;
				player.setState(Actor.WALK_UP);
			}
		}

		if ((userInput & GameCanvas.DOWN_PRESSED) != 0) {
			pY = Math.min(BOUNDARY_BOTTOM, pY + PLAYER_SPEED);
			if (!moved) {
				moved = true;
				player.setState(Actor.WALK_DOWN);
			}
		}

		if ((userInput & GameCanvas.LEFT_PRESSED) != 0) {
			// X is the centre, so half the width keeps the sprite inside the left boundary.
			pX = Math.max(BOUNDARY_LEFT + player.getWidth() / 2, pX - PLAYER_SPEED);
			if (!moved) {
				moved = true;
				player.setState(Actor.WALK_LEFT);
			}
		}

		if ((userInput & GameCanvas.RIGHT_PRESSED) != 0) {
			pX = Math.min(BOUNDARY_RIGHT - player.getWidth() / 2, pX + PLAYER_SPEED);
			if (!moved) {
				moved = true;
				player.setState(Actor.WALK_RIGHT);
			}
		}

		// Only a completely empty key state stops the walk; holding just fire leaves the last walk
		// state.
		if (userInput == 0)
			player.setState(Actor.STAND_STILL);

		player.setPosition(pX, pY);
	}

	private void updateMenuState(int userInput) {
		int mask = 0;
		mask |= GameCanvas.UP_PRESSED;
		mask |= GameCanvas.DOWN_PRESSED;
		mask |= GameCanvas.LEFT_PRESSED;
		mask |= GameCanvas.RIGHT_PRESSED;

		// Stops the walk animation while the menu has focus.
		if (player.getState() != Actor.STAND_STILL)
			player.setState(Actor.STAND_STILL);

		// Scroll down in menu
		if (!menuCycle && ((userInput & GameCanvas.RIGHT_PRESSED) != 0 || (userInput & GameCanvas.DOWN_PRESSED) != 0)) {
			choiceMenu.nextChoice();
			menuCycle = true;
		}
		// Scroll up in menu
		else if (!menuCycle && ((userInput & GameCanvas.LEFT_PRESSED) != 0 || (userInput & GameCanvas.UP_PRESSED) != 0))
			choiceMenu.previousChoice();

		// Reset if no input given last cycle
		if ((userInput & mask) == 0)
			menuCycle = false;
		else
			menuCycle = true;
	}

	public void construct() {
		String address, name;

		try {
			// Without a usable Bluetooth stack the fallback address and name still let the player
			// actor be built.
			address = LocalDevice.getLocalDevice().getBluetoothAddress();
			name = LocalDevice.getLocalDevice().getFriendlyName();
		} catch (BluetoothStateException e) {
			address = "0";
			name = "---";
		}

		player = Utils.makeActor(address, name);
		camera.setInterpolationFactor(0.2d);

		camera.setPosition(player.getX(), player.getY());

		monologueBox = new MonologueWidget(getWidth() / 4, getHeight() / 4, getWidth() / 2, 3, 3);
		monologueBox.setFont(JMingle.DEFAULT_FONT);

		// Tall enough for the portrait plus four lines of the canvas's current font.
		idBox = new IDWidget(0, 0, getWidth(), player.getHeight() + getGraphics().getFont().getHeight() * 4);
		// Builds the viewfinder through buildBackground, which the first paint needs.
		toInitialState();
	}

	public void pause() {
		// The interrupt wakes run() from its sleep, and run() ends as the thread is no longer the
		// game thread.
		if (gameThread != null && gameThread.isAlive())
			gameThread.interrupt();
		// Cleared even when the thread is already dead, so start() always makes a new one
		// afterwards.
		gameThread = null;
	}

	public void start() {
		// At most one game thread runs; calling start twice has no effect.
		if (gameThread == null || !gameThread.isAlive()) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public void toInitialState() {
		// Emptying first makes buildBackground size the field for zero inhabitants, so it is one
		// screen wide.
		inhabitants.removeAllElements();

		buildBackground();
		player.setPosition(getWidth() / 2, (BOUNDARY_BOTTOM + BOUNDARY_TOP) / 2);
		camera.setPosition(player.getX(), player.getY());

		choiceMenu = null;
		mingleSelection = null;

		idBox.setActive(false);
		monologueBox.setActive(false);
	}

	private void buildBackground() {
		buildBackground(inhabitants.size());
	}

	private void buildBackground(int inhabitantCount) {
		// Two player widths per inhabitant, never narrower than the screen; 10 devices with
		// 24-pixel actors give 480.
		int fieldWidth = Math.max(getWidth(), 2 * inhabitantCount * player.getWidth());
		int fieldHeight = getHeight();
		int rows, cols;

		Image tiles;

		// If the image fails to load, the exception is swallowed and the boundaries and layers
		// keep their earlier values.
		try {
			tiles = Image.createImage("/res/graphics/bg-tiles.png");

			// Integer division, then one extra tile; width 240 gives 16 columns and BOUNDARY_RIGHT
			// 256, and height 320 gives 21 rows, putting BOUNDARY_TOP at 256.
			cols = 1 + (int) Math.ceil(fieldWidth / 16);
			rows = 1 + (int) Math.ceil(fieldHeight / 16);

			// Top
			BOUNDARY_TOP = 16 * (rows - 5);
			// Right
			BOUNDARY_RIGHT = cols * 16;

			// A new LayerManager on each rebuild drops the old background layer.
			viewfinder = new LayerManager();
			viewfinder.setViewWindow(0, 0, getWidth(), getHeight());

			background = new TiledLayer(cols, rows, tiles, 16, 16);
			viewfinder.append(background);

			// Generate the background
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < cols; x++) {
					// The last three rows, the fourth from last and the rest each get their own
					// tile, giving the band its bottom edge.
					if (y > rows - 4)
						// Shadow
						background.setCell(x, y, 7);
					else if (y == rows - 4)
						// Fade
						background.setCell(x, y, 6);
					else
						// Middle section
						background.setCell(x, y, 5);
				}
			}

			// Menu signboard
			background.setCell(cols - 3, 1, 1);
			background.setCell(cols - 2, 1, 2);
			background.setCell(cols - 3, 2, 3);
			background.setCell(cols - 2, 2, 4);

		} catch (IOException e) {
		}
	}

	public void newArea() {
		// The scan result comes back through receiveDeviceList, which clears the searching flag;
		// without Bluetooth it comes back before doNewSearch returns, so the flag is set first.
		searching = true;
		bt.doNewSearch(this);
		System.out.println("SERCH");
	}

	/**
	 * Priority order: cancel a search, advance the monologue, close the ID box, and only then
	 * drive the menus.
	 */
	private void handleFire() {
		if (searching) {
			bt.stopScan();
			searching = false;

			return;
		}

		if (monologueBox.isActive()) {
			monologueBox.action();
			return;
		}

		if (idBox.isActive()) {
			idBox.setActive(false);
			return;
		}
		// With no menu open, fire opens the actor menu, or the main menu when no actor touches the
		// player.
		if (choiceMenu == null)
			choiceMenu = buildMenuFromCollisions();
		else if (menuShowsMain) {
			if (choiceMenu.getChoiceIndex() == CHOICE_SCAN)
				newArea();
			else if (choiceMenu.getChoiceIndex() == CHOICE_BROWSE)
				handleBrowseBox();
			else if (choiceMenu.getChoiceIndex() == CHOICE_EXIT && eventHandler != null)
				// Exit event
				eventHandler.eventReceived(2);

			// Any main-menu choice closes the menu, including Cancel; Exit sends event 2 only if
			// an event handler is set.
			choiceMenu = null;
			menuShowsMain = false;
		} else if (menuShowsActors) {
			// The Menu entry sits after the actors; any other index holds the chosen Actor as its
			// choice object.
			if (choiceMenu.getChoiceIndex() == CHOICE_MENU)
				choiceMenu = buildMainMenu();
			else {
				mingleSelection = (Actor) choiceMenu.getChoiceObject();
				choiceMenu = buildMenuFromActions();
			}
		}

		else if (menuShowsActions) {
			if (choiceMenu.getChoiceIndex() == CHOICE_MINGLE && mingleSelection != null)
				handleMingle();
			else if (choiceMenu.getChoiceIndex() == CHOICE_INFO && mingleSelection != null)
				handleIDBox();

			// The action menu closes after any choice, so the next fire starts again from the
			// collisions.
			mingleSelection = null;
			choiceMenu = null;
			menuShowsActions = false;
		}

		// Styles whichever menu is now open; a 32-pixel player gives a diameter of 48.
		if (choiceMenu != null) {
			choiceMenu.setDefaultFont(JMingle.DEFAULT_FONT);
			choiceMenu.setSelectedFont(JMingle.DEFAULT_FONT);
			choiceMenu.setDiameter(player.getHeight() * 15 / 10);
		}
	}

	private void handleIDBox() {
		idBox.clear();
		// addSubject stores a new actor built from this one's address, owner and last-seen time.
		idBox.addSubject(mingleSelection);
		idBox.setActive(true);
	}

	private void handleBrowseBox() {
		idBox.clear();
		// setTracker also clears the widget, so browsing starts at the first tracked device.
		idBox.setTracker(tracker);
		idBox.setActive(true);
	}

	private void handleMingle() {
		monologueBox.setActive(true);
		monologueBox.clearBuffer();
		monologueBox.display("Mingled with " + mingleSelection.getName() + "!");

		// The previous last-seen time is read before it is overwritten below; if reading it
		// throws, only the first line is shown.
		try {
			monologueBox.display("Last seen " + tracker.getLastSeenTime(mingleSelection) + " ago!");
		} catch (Exception e) {
		}

		mingleSelection.setLastSeen(System.currentTimeMillis());
		tracker.doMingle(mingleSelection);
	}

	private ChoiceWidget buildMenuFromCollisions() {
		menuShowsActors = true;
		menuShowsActions = false;

		ChoiceWidget menu = new ChoiceWidget(ChoiceWidget.TYPE_CIRCULAR);
		Actor at;
		int collisions = 0;

		for (int i = 0; i < inhabitants.size(); i++) {
			at = (Actor) inhabitants.elementAt(i);

			if (at.collidesWith(player)) {
				collisions++;
				menu.addChoice(at);
			}
		}

		// Added after the actors, so CHOICE_MENU equals the number of colliding actors.
		CHOICE_MENU = menu.addChoice("Menu");

		// An actor menu with no actors is dropped in favour of the main menu, whose flags replace
		// these.
		if (collisions == 0) {
			menuShowsActors = false;
			menuShowsActions = false;
			return buildMainMenu();
		}

		return menu;
	}

	private ChoiceWidget buildMenuFromActions() {
		menuShowsActors = false;
		menuShowsMain = false;
		menuShowsActions = true;

		ChoiceWidget menu = new ChoiceWidget(ChoiceWidget.TYPE_CIRCULAR);
		CHOICE_MINGLE = menu.addChoice("Mingle");
		CHOICE_INFO = menu.addChoice("Info");
		CHOICE_CANCEL = menu.addChoice("Cancel");

		return menu;
	}

	private ChoiceWidget buildMainMenu() {
		menuShowsActors = false;
		menuShowsMain = true;
		menuShowsActions = false;

		ChoiceWidget menu = new ChoiceWidget(ChoiceWidget.TYPE_CIRCULAR);
		CHOICE_SCAN = menu.addChoice("Scan");
		CHOICE_BROWSE = menu.addChoice("Browse");
		CHOICE_CANCEL = menu.addChoice("Cancel");
		CHOICE_EXIT = menu.addChoice("Exit");

		return menu;
	}

	/**
	 * A null list only ends the search and leaves the current field as it was.
	 */
	public void receiveDeviceList(Vector devices) {
		System.out.println("Now I'm done.");

		if (devices == null) {
			searching = false;
			return;
		}

		Random rand = new Random();
		Actor actor;
		Device device;

		inhabitants.removeAllElements();
		// Sizing the field for the device count first gives BOUNDARY_RIGHT the width the random
		// placement below uses.
		buildBackground(devices.size());

		for (int i = 0; i < devices.size(); i++) {
			device = (Device) devices.elementAt(i);
			// Aquire the information we know of this actor
			if (tracker.know(device.getID())) {
				try {
					long lastSeen = tracker.getRawLastSeenTime(device.getID());
					System.out.println("Outside time: " + lastSeen);
					actor = Utils.makeActor(device.getID(), device.getName(), lastSeen);
					System.out.println("Got 'em!");
				} catch (Exception e) {
					System.err.println(e);
					actor = Utils.makeActor(device.getID(), device.getName());
				}
			} else {
				System.out.println("We did not know " + device.getID());
				actor = Utils.makeActor(device.getID(), device.getName());
			}

			// Spread the actors around nicely.
			actor.setPosition(BOUNDARY_LEFT + actor.getWidth() / 2 + rand.nextInt(BOUNDARY_RIGHT - BOUNDARY_LEFT - actor.getWidth()),
					BOUNDARY_TOP + actor.getHeight() + rand.nextInt(BOUNDARY_BOTTOM - BOUNDARY_TOP - actor.getHeight()));

			// Insertion keeps ascending Y; equal Y goes after the existing actor. With Ys 100 and
			// 140, a new 120 lands at index 1.
			if (inhabitants.size() == 0)
				inhabitants.addElement(actor);
			else {
				boolean inserted = false;

				for (int k = 0; k < inhabitants.size(); k++) {
					Actor at = (Actor) inhabitants.elementAt(k);

					if (actor.getY() < at.getY()) {
						inhabitants.insertElementAt(actor, k);
						inserted = true;
						break;
					}
				}

				if (!inserted)
					// this means this actor is lower than all others
					inhabitants.addElement(actor);
			}

			System.out.println("Seen " + actor.getName());
		}

		// Restore the player to its horizontal middle.
		player.setPosition(getWidth() / 2, player.getY());

		// Camera and player return to the screen centre, where the view starts on the rebuilt
		// field.
		camera.setPosition(getWidth() / 2, getHeight() / 2);

		// Cleared last, so the render loop keeps showing the searching screen while the list is
		// rebuilt.
		searching = false;
	}

	public void setTracker(MingleTracker mt) {
		tracker = mt;
	}

	/**
	 * The pipe receives event 2 when Exit is chosen from the main menu.
	 */
	public void setEventHandler(EventPipe pipe) {
		eventHandler = pipe;
	}
}
