/*
 * Static helpers for formatting time spans, parsing hex strings, making pronounceable names from a
 * seed, recolouring images pixel by pixel, and building an actor with four animations.
 * customizeMinglet chains the pieces: the hex string seeds a Random, which picks two colours, and
 * changeColor swaps them in. Each pixel helper reads the whole image into an ARGB int array, edits
 * it and builds a new image. Colours are passed through getDeviceColor first so they compare equal
 * to what getRGB returns on the device.
 */
package org.garnenor.jmingle;

import java.util.Random;

import javax.microedition.lcdui.Image;

public class Utils {
	/**
	 * Letter sets for makeName; the soft and hard sets share no letters.
	 */
	private static final String consonants = "bcdfghjklmnpqrstvwxyz";
	private static final String vowels = "aeiou";
	private static final String hardConsonants = "cdgkpqt";
	private static final String softConsonants = "flnrs";
	
	public static String preciseTimeDiff(long msDelta) {
		int ms = ((int)msDelta % 1000);
		// Milliseconds come after the dot as a plain number: 12345 ms gives "12.345s".
		int timeVal = (int)msDelta / 1000;
		
		return timeVal + "." + ms + "s";
	}
	
	public static String friendlyTimeDiff(long msDelta) {
		int ms = (int) (msDelta % 1000);
		int timeVal = (int) (msDelta / 1000);
		String unitStr;
		
		// Each division works on the running total, so these are whole totals, not remainders. The
		// largest unit that is not zero wins: 90,000 ms gives secs 90 and mins 1, so the result is
		// "1m".
		int secs = timeVal;
		
		timeVal /= 60;
		int mins = timeVal;
		
		timeVal /= 60;
		int hours = timeVal;
		
		timeVal /= 24;
		int days = timeVal;
		
		timeVal /= 7;
		int weeks = timeVal;
		
		if (weeks > 0) {
			unitStr = weeks + "w";
		} else if (days > 0) {
			unitStr = days + "d";
		} else if (hours > 0) {
			unitStr = hours + "h";
		} else if (mins > 0) {
			unitStr = mins + "m";
		} else if (secs > 0) {
			unitStr = secs + "s";
		} else {
			unitStr = ms + "ms";
		}
		
		return unitStr;
	}
	
	public static String friendlyTimeDiffNow(long past) {
		// A negative time means no moment was recorded.
		if (past < 0) {
			return "Never";
		} else {
			System.out.println("Now(" + System.currentTimeMillis() + ") - " + past);
			
			return friendlyTimeDiff(System.currentTimeMillis() - past);
		}
	}
	
	public static long hexToDecimal(String hex) {
		long value = 0;
		
		for (int i=0; i < hex.length(); i++) {
			// Each digit is weighted by 16 to the power of its place from the right: "1A" gives
			// 1*16 + 10 = 26.
			value += hexDigitEquivalent(hex.charAt(i)) * pow(16,(hex.length() - i - 1));
		}
		
		return value;
	}
	

	
	public static int hexDigitEquivalent(char digit) {
		switch(Character.toUpperCase(digit)) {
			case '0':
				return 0;
			case '1':
				return 1;
			case '2':
				return 2;
			case '3':
				return 3;
			case '4':
				return 4;
			case '5':
				return 5;
			case '6':
				return 6;
			case '7':
				return 7;
			case '8':
				return 8;
			case '9':
				return 9;
			case 'A':
				return 10;
			case 'B':
				return 11;
			case 'C':
				return 12;
			case 'D':
				return 13;
			case 'E':
				return 14;
			case 'F':
				return 15;
			// Any character that is not a hex digit counts as 0, so parsing never throws.
			default:
				return 0;
		}
	}
	
	public static long pow(long value, long power) {
		long result = 1;
		
		// Plain repeated multiplication; a power of zero or less gives 1.
		for (int i=0; i < power; i++) {
			result *= value;
		}
		
		return result;
	}
	
	public static String makeName(long seed) {
		Random r = new Random(seed);
		// Names are 3 to 7 letters long, and the same seed always gives the same name. A vowel is
		// always followed by a consonant. A consonant is followed by a vowel, except that after a
		// soft consonant a hard one may come, once the name has two letters. So no more than two
		// consonants come in a row.
		int length = 3 + r.nextInt(5);
		String str = "";
		
		while (str.length() < length) {
			if (r.nextInt(2) == 0) {
				if (str.length() == 0) {
					str += vowels.charAt(r.nextInt(vowels.length()));
				} else if (vowels.indexOf(str.charAt(str.length() -1)) >= 0) {
					str += consonants.charAt(r.nextInt(consonants.length()));
				} else {
					str += vowels.charAt(r.nextInt(vowels.length()));
				}
			} else {
				if (str.length() == 0) {
					str += consonants.charAt(r.nextInt(consonants.length()));
				} else if (vowels.indexOf(str.charAt(str.length() -1)) >= 0) {
					str += consonants.charAt(r.nextInt(consonants.length()));
				} else if (str.length() > 1 && softConsonants.indexOf(str.charAt(str.length()-1)) >= 0) {
					str += hardConsonants.charAt(r.nextInt(hardConsonants.length()));
				} else {
					str += vowels.charAt(r.nextInt(vowels.length()));
				}
			}
		}
		
		// Only the first letter is capitalised.
		return str.substring(0,1).toUpperCase() + str.substring(1);
	}
	
	public static Image customizeMinglet(Image raw, String customizer) {
		Image out;
		
		if (raw == null) {
			return null;
		}
		
		// The same customizer string always gives the same colours; 16777216 is 2^24, so any
		// 24-bit RGB value can come up. Pure blue pixels get the shirt colour, then pure red
		// pixels get the skin colour.
		Random r = new Random(hexToDecimal(customizer));
		int shirtColor = r.nextInt(16777216);
		int skinColor = r.nextInt(16777216);
		
		out = changeColor(raw, 0xFF,shirtColor);
		out = changeColor(out, 0xFF0000, skinColor);
		
		return out;
	}
	
	public static Image changeColor(Image raw, int toBeReplaced, int replacement) {
		int width = raw.getWidth();
		int height = raw.getHeight();
		int[] rgb = new int[width * height];
		
		// The round trip also sets alpha to 0xFF, so only fully opaque pixels of that exact colour
		// match.
		toBeReplaced = getDeviceColor(toBeReplaced);
		replacement = getDeviceColor(replacement);
		
		raw.getRGB(rgb,0,width,0,0,width,height);
		
		for (int i=0; i < rgb.length; i++) {
			if (rgb[i] == toBeReplaced) {
				rgb[i] = replacement;
			}
		}
		
		// Alpha processing stays on, so transparent pixels remain transparent.
		return Image.createRGBImage(rgb, width, height, true);
	}
	
	public static Image blend(Image raw, int alpha) {
		// An out-of-range alpha returns the same image, not a copy.
		if (alpha > 255 || alpha < 0) {
			return raw;
		} else {
			alpha = (alpha << 24);
		}
		
		int width = raw.getWidth();
		int height = raw.getHeight();
		int[] rgb = new int[width * height];
		
		raw.getRGB(rgb,0,width, 0,0, width,height);
		
		for (int i=0; i < rgb.length; i++) {
			// Every pixel's alpha is replaced, transparent ones included. Because the low 24 bits
			// are masked first, the addition acts as a bitwise OR: alpha 128 puts 0x80 in the top
			// byte.
			rgb[i] = (rgb[i] & 0x00FFFFFF) + alpha;
		}
		
		return Image.createRGBImage(rgb, width, height, true);
	}
	
	public static boolean isWhite(Image img) {
		int width = img.getWidth();
		int height = img.getHeight();
		int[] rgb = new int[width * height];
		
		img.getRGB(rgb,0,width,0,0,width,height);
		
		for (int i=0; i < rgb.length; i++) {
			// Alpha is ignored, and an image with no pixels counts as white.
			if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
				return false;
			}
		}
		
		return true;
	}
	
	public static int getDeviceColor(int color) {
		// An opaque 1x1 image is read back to see how the device stores this colour.
		Image temp = Image.createRGBImage(new int[]{color},1,1,false);
		int[] onePixel = new int[1];
		
		temp.getRGB(onePixel,0,1,0,0,1,1);
		
		return onePixel[0];
	}
	
	public static Actor makeActor(String addr, String name) {
		return makeActor(addr, name, -1);
	}
	
	public static Actor makeActor(String addr, String name, long rendezvousTime) {
		System.out.println("MakeActor got " + rendezvousTime);
		Actor minglet = new Actor(addr, name, rendezvousTime);
		
		// Both walk animations reuse the jump sheets; standing uses its own sheet with different
		// frame dimensions.
		minglet.addAnimation(Actor.WALK_RIGHT, "/res/animations/minglet/jump-right.png", 34, 34);
		minglet.addAnimation(Actor.WALK_UP, "/res/animations/minglet/jump-up.png", 34, 34);
		minglet.addAnimation(Actor.WALK_DOWN, "/res/animations/minglet/jump-down.png", 34, 34);
		minglet.addAnimation(Actor.STAND_STILL, "/res/animations/minglet/standing.png", 28, 29);
		
		return minglet;
	}
}
