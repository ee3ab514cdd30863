package game;

/**
 * Something on the field. Screen positions are fixed point with 10 fractional bits.
 */
public abstract class Actor {

	public boolean active;
	public int screenX;
	public int screenY;
	public int prevScreenY;

	public abstract int getSpriteWidth();

	public abstract int getFrameSize();

	public void setX(int x) {
		screenX = x << 10;
	}

	public void setY(int y) {
		screenY = y << 10;
	}

	public int getX() {
		return screenX >> 10;
	}

	public int getY() {
		return screenY >> 10;
	}

	public int getCenterX() {
		return getX() + (getSpriteWidth() >> 1);
	}

	public int getCenterY() {
		return getY() + (getFrameSize() >> 1);
	}
}
