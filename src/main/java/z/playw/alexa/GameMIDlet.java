package z.playw.alexa;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import game.GameCanvas;
import game.SoundManager;

/**
 * The start: shows the game's canvas and runs its thread, which leaves through notifyDestroyed.
 */
public class GameMIDlet extends MIDlet {

	public static boolean sound = true;
	public static String playerName;
	private GameCanvas canvas;

	protected void startApp() {
		// startApp comes again after a pause: the game thread is still there
		if (canvas != null) return;
		canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	protected void pauseApp() {
		SoundManager.getInstance().stop();
	}

	protected void destroyApp(boolean unconditional) {
		SoundManager.getInstance().stop();
	}
}
