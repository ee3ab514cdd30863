package game;

import javax.microedition.lcdui.Image;

/**
 * What the screens and the actors share: the field, the player, the clock and the fade layer.
 */
public final class GameUtil {

	public static Player player;
	// the field lies under a one-line status bar
	public static int fieldY;
	public static int fieldHeight;
	// kept between frames, so a fade doesn't allocate every frame
	private static int[] fadePixels;

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static int interpolate(int from, int to, long elapsed, long duration) {
		return (int)(from + (to - from) * elapsed / duration);
	}

	public static Image fadeImage(int width, int height, int alpha, int color) {
		if (fadePixels == null || fadePixels.length != width * height) fadePixels = new int[width * height];
		int argb = (alpha << 24) | (color & 0xFFFFFF);
		for (int i = 0; i < fadePixels.length; i++) fadePixels[i] = argb;
		return Image.createRGBImage(fadePixels, width, height, true);
	}

	public static void flushCache() {
		fadePixels = null;
	}
}
