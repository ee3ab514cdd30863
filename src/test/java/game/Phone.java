/*
 * Runs the real game headless in MicroEmulator and gives tests key presses, timed waits and the
 * last painted frame. start() sets up a display whose repaint listener copies each frame, then
 * launches GameMIDlet. press and hold send key codes through the display access, waitFor polls a
 * condition, and lit scans the copied frame.
 */
package game;

import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import z.playw.alexa.GameMIDlet;

/**
 * Starts the real GameMIDlet in MicroEmulator inside this JVM with no window, as
 * org.microemu.app.Headless does, and plays it with key codes.
 */
final class Phone {

	/**
	 * The canvas maps these negative codes to its key slots: -5 goes to slot 5, which fires, and
	 * -7 goes to slot 6, which pauses play.
	 */
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, BACK = -7, CLEAR = -8;

	static GameCanvas canvas;
	static boolean loadingPainted;
	// the last frame painted, 208 pixels a row
	static int[] frame;

	static void start() {
		NoUiDisplayComponent display = new NoUiDisplayComponent();
		display.addDisplayRepaintListener(image -> {
			// Kept as ARGB ints, so tests index it as row * 208 + column.
			frame = ((BufferedImage) ((J2SEMutableImage) image).getImage()).getRGB(0, 0, 208, 208, null, 0, 208);
			// the game thread may paint before start() returns, and the launcher after the MIDlet's end
			Object current = access().getCurrent();
			GameScreen screen = current instanceof GameCanvas ? ((GameCanvas) current).currentScreen : null;
			if (screen != null && screen.kind == GameScreen.PROGRESS && lit(0, 0, 208, 208)) loadingPainted = true;
		});
		EmulatorContext context = new EmulatorContext() {
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) {
				// Resources such as /labels.txt are loaded from the running MIDlet's classpath.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) { return false; }
		};
		Common emulator = new Common(context);
		// Record stores are kept in memory, and the device is 208 by 208, the size the game
		// paints.
		emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "--resizableDevice", "208", "208",
				GameMIDlet.class.getName())), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		// Waits until the MIDlet has put its canvas on the display.
		waitFor("canvas", () -> access().getCurrent() != null);
		canvas = (GameCanvas) access().getCurrent();
	}

	static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static boolean on(int screenType) {
		GameScreen screen = canvas.currentScreen;
		return screen != null && screen.screenType == screenType;
	}

	// Each key goes down and up, then a few ticks pass.
	static void press(int... keys) {
		for (int key : keys) hold(key, 0);
	}

	static void hold(int key, int millis) {
		access().keyPressed(key);
		sleep(millis);
		access().keyReleased(key);
		// 100 ms covers more than three 30 ms ticks, so GameCanvas.tick() moves the queued press
		// into keyHeld before the next key comes.
		sleep(100);
	}

	static void waitFor(String what, BooleanSupplier done) {
		// Polls every 20 ms and fails the test after 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); sleep(20)) {
			if (System.currentTimeMillis() > end) fail("no " + what);
		}
	}

	// Whether light text shows in the rectangle of the last frame.
	static boolean lit(int x, int y, int width, int height) {
		for (int row = y; row < y + height; row++) {
			// Every colour channel must be 0xF0 or above, so white text at 0xFFFFFF passes while
			// the field's 0xC0D8F0 and the black background do not.
			for (int column = x; column < x + width; column++) if ((frame[row * 208 + column] & 0xF0F0F0) == 0xF0F0F0) return true;
		}
		return false;
	}

	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Rethrown unchecked, so callers don't have to handle checked exceptions.
			throw new RuntimeException(e);
		}
	}
}
