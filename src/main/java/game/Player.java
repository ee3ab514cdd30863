package game;

import javax.microedition.lcdui.Graphics;

/**
 * The gun at the foot of the field, moved by left/right (4/6) while held. done means it may fire.
 */
public final class Player extends Actor {

	public boolean done = true;

	public int getSpriteWidth() {
		return 12;
	}

	public int getFrameSize() {
		return 8;
	}

	public void update() {
		if (GameCanvas.keyPressed[2] || GameCanvas.keyPressed[11]) screenX -= 3 << 10;
		if (GameCanvas.keyPressed[3] || GameCanvas.keyPressed[13]) screenX += 3 << 10;
		if (getX() < 0) setX(0);
		if (getX() > 208 - getSpriteWidth()) setX(208 - getSpriteWidth());
	}

	public void draw(Graphics g) {
		g.setColor(0x203060);
		g.fillRect(getX(), getY(), getSpriteWidth(), getFrameSize());
	}
}
