package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames of one size, laid out row by row in one image.
 */
public final class SpriteSheet {

	private Image image;
	private int frameWidth;
	private int frameHeight;

	public SpriteSheet(Image image, int frameWidth, int frameHeight) {
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	// The frames are still, so time picks nothing.
	public void drawSprite(Graphics g, int frame, long time, int x, int y, boolean centred) {
		int columns = image.getWidth() / frameWidth;
		g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight,
				Sprite.TRANS_NONE, x, y, centred ? Graphics.HCENTER|Graphics.VCENTER : Graphics.TOP|Graphics.LEFT);
	}
}
