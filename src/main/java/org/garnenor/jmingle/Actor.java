/*
 * Represents one on-screen character tied to a Bluetooth address, holding its position, current
 * state and one sprite per state. addAnimation loads and customizes a sprite sheet for a state,
 * setState switches which sprite is drawn, nextFrame advances it, and paint draws it anchored at
 * the actor's feet. A state with no sprite falls back to the STAND_STILL sprite. When no sprite
 * exists at all, drawing does nothing, collisions are false and sizes are 0.
 */
package org.garnenor.jmingle;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An <code>Actor</code> is a representation of another Minglet and provides
 * an encapsulation for animation, position on screen, etc.
 */
public class Actor
{
	// Constants that identify the action and direction
	// the Mingle will be taking on the screen.
	public static final	int STAND_STILL		= 0;
	public static final	int WALK_UP			= 1;
	public static final	int WALK_DOWN		= 2;
	public static final	int WALK_LEFT		= 3;
	public static final	int WALK_RIGHT		= 4;

	public static final int CUSTOM_STATE	= 500;
	
	
	private String						id;
	private	String						owner;
	private String						name;
	private long						lastSeen;
	private int							state		= STAND_STILL;
	private int							x			= 0;
	private int							y			= 0;
	private Hashtable					animations	= new Hashtable();

	public Actor(String address, String owner)
	{
		// Passes -1 as lastSeen.
		this(address, owner, -1);
		System.out.println("2-arg constructor called");
	}
	
	public Actor(String id, String owner, long lastSeen)
	{
	
		System.out.println("Actor() got " + lastSeen);
		this.id			= id;
		this.owner 		= owner;
		// The name is computed once from the id here and never recomputed, since the id has no
		// setter.
		this.name			= Utils.makeName(Utils.hexToDecimal(id));
		this.lastSeen	= lastSeen;

	}

	public void paint(Graphics g)
	{
		this.paint(g, x, y);
	}
	
	
	public void paint(Graphics g, int x, int y)
	{
	if (currentSprite() == null)
	{
		return;
	}
	// (x, y) is the bottom centre: a 16x24 sprite painted at (50, 100) gets its top-left corner at
	// (42, 76).
	currentSprite().setPosition(x - (currentSprite().getWidth() / 2), y - currentSprite().getHeight());
	
		currentSprite().paint(g);
	}
	
	public void addAnimation(int animationState, String spriteResourcePath, int spriteWidth, int spriteHeight)
	{
		Image	baseAnimation	= null;
	try
	{
		baseAnimation = Utils.customizeMinglet(Image.createImage(spriteResourcePath), this.id);
	}
	catch(IOException e)
	{
		// If the sheet can't be loaded, a blank image the size of one frame with a red X stands
		// in, so the actor still has a sprite for this state.
		baseAnimation				= Image.createImage(spriteWidth, spriteHeight);
		Graphics g = baseAnimation.getGraphics();
		g.setColor(0xff0000);
		g.drawLine(0,0, spriteWidth, spriteHeight);
		g.drawLine(spriteWidth,0, 0, spriteHeight);
	}	
		Sprite	sprite			= new Sprite(baseAnimation, spriteWidth, spriteHeight);
		// Both sprites share one image; the mirrored copy fills the opposite walking direction
		// only if that direction has no sprite yet, so adding WALK_LEFT then WALK_RIGHT replaces
		// the mirror with the real sheet.
		Sprite	spriteReverse	= new Sprite(baseAnimation, spriteWidth, spriteHeight);
		spriteReverse.setTransform(Sprite.TRANS_MIRROR);

		putSprite(animationState, sprite);
		
		if (animationState == WALK_LEFT && getSprite(WALK_RIGHT) == null)
		{
			putSprite(WALK_RIGHT, spriteReverse);
		}
		else if (animationState == WALK_RIGHT && getSprite(WALK_LEFT) == null)
		{
			putSprite(WALK_LEFT, spriteReverse);
		}
	}

	/* Housekeeping Getters & Setters */
	public void setLastSeen(long lastSeen){ this.lastSeen = lastSeen; }	
	
	/* Drawing Getters & Setters */
	public void setPosition(int x, int y){ this.x = x; this.y = y; }	
	public void setState(int state)
	{ 
		if (this.state != state) 
		{ 
			// Rewinds the outgoing sprite (or the STAND_STILL fallback) before switching, so a
			// state that is entered again starts its animation from frame 0.
			if (currentSprite() != null)
				currentSprite().setFrame(0);

				this.state = state;
			}
		}

	public void nextFrame()
	{
		if (currentSprite() != null)
			currentSprite().nextFrame();
	}	

	
	/* Identification */
	public String getName() { return this.name; }
	public String getOwner() { return (this.owner); }
	public String getAddress() { return (this.id); }
	public long   getLastSeen() { return this.lastSeen; }

	/* Drawing Getters */
	public int getX() { return x; }
	public int getY() { return y; }
	public int getState() { return state; }
	public int getHeight()
	 { 
		if (currentSprite() != null)
			return (currentSprite().getHeight());
		else
			return 0;	
	}
	
	public int getWidth()
	 { 
		if (currentSprite() != null)
			return currentSprite().getWidth();
		else
			return 0;	
	}

	private Sprite putSprite(int state, Sprite sprite)
	{
		// Keys are boxed state ints, so each state holds at most one sprite; returns the sprite it
		// replaced, if any.
		return (Sprite)animations.put(new Integer(state), sprite);
	}

	private Sprite getSprite(int state)
	{
		return (Sprite)animations.get(new Integer(state));
	}
	
	public Sprite currentSprite()
	{
		Sprite	currentSprite = (Sprite)animations.get(new Integer(state));
		if (currentSprite == null)
			return (Sprite)animations.get(new Integer(STAND_STILL));
		else
			return currentSprite;
	}

	public boolean collidesWith(Actor another)
	{
	if (currentSprite() == null)
		return false;
	if (another.currentSprite() == null)
		return false;


		// true requests pixel-level collision on the sprites' current frames at the positions
		// paint last set, since only paint moves the sprites.
		return currentSprite().collidesWith(another.currentSprite(), true);
		}
		
	
	public String toString(){ return getName(); }
	
}
