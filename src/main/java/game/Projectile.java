/*
 * Moves and draws a small Actor shot in one of three motion modes chosen by animType. Mode 10
 * takes a fixed step per update and ends on returning to its start, mode 11 follows a vertical
 * rise-and-return curve, and mode 82 falls in an arc under gravity. A launch method sets the
 * position, step and mode and marks the shot active; update dispatches to the matching mover, and
 * draw picks a sprite or a plain rectangle.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Projectile extends Actor {
 
	private int startX,startY;
	private int dx,dy;
	public byte kind;
	public byte animType;
	private int speed;
	private int velocity;
	private int baseY;
	private long startTime;
	private boolean accelerating;
	
	public void reverse() {
		this.dx*=-1;
		this.dy*=-1;
	}

	public void launch(int startX, int startY, int dx, int dy, byte  type) {
		// The start is stored shifted left by 10 bits, and moveStep ends the shot when screenX and
		// screenY equal these stored values again.
		this.startX = startX<<10;
		this.startY = startY<<10;
		setX(startX);setY(startY);
		this.dx = dx;
		this.dy = dy;
		this.kind = type;
		this.animType = 10;
		this.active = true;
	}
	
	public void launchFast(int startX, int startY, int dx, int dy, byte  type, int speed) {
		this.startX = startX<<10;
		this.startY = startY<<10;
		setX(startX);setY(startY);
		this.dx = dx;
		this.dy = dy;
		this.kind = type;
		this.animType = 82;
		this.active = true;
	}
	
	public void launchSimple(int startX, int startY, int dx, int dy) {
		setX(startX);setY(startY);
		this.dx = dx;
		this.dy = dy;
		this.kind = 0;
		this.animType = 11;
		startAccelerate();
		this.active = true;
	}
	
	public byte getDirection() {
		if (dx < 0) return 1;
		return 0;
	}
	
	public int getSpriteWidth() {
		switch (this.animType) {
		case 10:
			return 3;
		case 11: return 3;
		}
		return 3;
	}
	
	public int getFrameSize() {
		switch (this.animType) {
		case 10: return 2;
		case 11: return 5;
		}
		return 2;
	}
	
	public void update(long currentTime) {
		switch (animType) {
		case 10:
			moveStep();
			break;
		case 11:
			updateAccelerate(currentTime);
			break;
		case 82:
			moveFall();
			break;
		}
	}
	
	private void moveStep() {	
		screenX+=dx;
		screenY+=dy;
		
		if ((screenX == startX) && (screenY == startY)) {
			this.active = false;
			if (this.kind == 0) GameUtil.player.done = true;
		}
	}
	
	private void startAccelerate() {		
		speed = 0x00004000;
		velocity = speed;
		baseY = screenY;
		accelerating = true;
		startTime = GameUtil.currentTime();
	}
	
	/**
	 * The offset from baseY is velocity - speed. It starts at 0 and moves one way while velocity
	 * drops by elapsed² + 1000 per update. Once velocity goes negative, the offset reverses as
	 * velocity grows by 9 × elapsed, e.g. 16384 drops to 15384 at elapsed 0.
	 */
	private void updateAccelerate(long currentTime) {
		long elapsed = currentTime - startTime;
		int offset = 0;
		if (accelerating) {
			offset = velocity - speed;
			velocity = (int)(velocity - ((elapsed*elapsed)+1000));
			if (velocity < 0) {
				accelerating = false;
				startTime = currentTime;
			}
		} else {
			offset = velocity - speed;
			velocity = (int)(velocity + (9*elapsed));
		}
		prevScreenY = screenY;
		screenY = baseY + offset;
		screenX+=dx;
	}
	
	private void moveFall() {
		screenY+=dy;
		screenX+=dx;
		// Adds 256 to dy on each update, a constant downward pull.
		dy+=256;
	}
	
	public void draw(Graphics g, long currentTime, int offsetX, int offsetY) {	
		g.setClip(0, GameUtil.fieldY, 208, GameUtil.fieldHeight);

		switch (this.animType) {
		case 82: // frame follows the flight direction
			int frame = 0;
			// Frame 2 when |dx| < |dy|, 1 when |dy| < |dx| and 3 when they are equal (integer
			// division), e.g. dx 512 and dy 256 give 1; a dy of 0 or less gives 0, and dx > 0 adds
			// 4.
			if (dy < 0) frame = 0;
			else if (dy != 0) frame = Math.abs(dx / dy) * 3 < 1 ? 2 : (Math.abs(dy/dx) * 5 < 1 ? 1 : 3);
			
			if (dx > 0) frame+=4;
			GameCanvas.missileSheet.drawSprite(g, frame, currentTime, getCenterX()-offsetX, getCenterY()-offsetY, true);
			break;
		case 10:
			GameCanvas.bulletSheet.drawSprite(g, 97, currentTime, getCenterX()-offsetX, getCenterY()-offsetY, true);
			break;
		case 11:
			g.setColor(0x000000);
			g.fillRect(getX()-offsetX, getY()-offsetY, 3,5);
			break;
		}
	}
}
