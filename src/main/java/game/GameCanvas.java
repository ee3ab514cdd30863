package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.playw.alexa.GameMIDlet;

/**
 * The game's one screen. Its thread runs the GameScreen screens and play in turn; the keys are
 * queued here and latched for each 30 ms tick.
 */
public final class GameCanvas extends Canvas implements Runnable {

	public GameScreen currentScreen;

	public static Record[] records;
	public static int recordCount;
	public static TextRenderer textFont;
	public static String[] labels;
	public static Image cursorImage;
	public static SpriteSheet missileSheet;
	public static SpriteSheet bulletSheet;
	public static String music = "/music.mid";
	public static StringBuffer textBuffer = new StringBuffer();
	public static boolean textInputMode;
	public static int[] keyHeld = new int[20];
	public static boolean[] keyPressed = new boolean[20];
	public static long startMillis;
	public static long elapsed;
	public static boolean repaintNeeded;

	private static int[] keyQueue = new int[20];
	// key codes -1..-8: up, down, left, right, fire, left soft, right soft, clear
	private static final int[] KEYS = { 0, 1, 2, 3, 5, 4, 6, 19 };

	private GameMIDlet midlet;
	// the menu panel is light, so the menu gets dark text
	private TextRenderer menuFont;
	private Image introImage;
	private Image gameOverImage;
	// slot 0 is the player's shot, the others hold missiles and their fragments
	private Projectile[] actors = new Projectile[12];
	private boolean playing;
	private int ticks;
	private int hits;
	private Random random = new Random();

	public GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		textFont = new TextRenderer(font, 0xFFFFFF);
		menuFont = new TextRenderer(font, 0x330C01);
		GameUtil.fieldY = textFont.lineHeight + 4;
		GameUtil.fieldHeight = 208 - GameUtil.fieldY;
		for (int i = 0; i < actors.length; i++) actors[i] = new Projectile();
	}

	public void run() {
		try {
			labels = readLabels();
			Thread loader = new Thread() {
				public void run() {
					load();
				}
			};
			loader.start();
			GameScreen.waitForThread(labels[0].toCharArray(), textFont, loader, this);
			SoundManager.getInstance().enabled = GameMIDlet.sound;
			SoundManager.getInstance().play(music);
			GameScreen.runScreenWithImage(0, GameScreen.KEYBOARD, labels[1].toCharArray(), null, textFont, this, 0, introImage);
			String name = GameScreen.inputText(labels[2].toCharArray(), null, textFont, this);
			// back on an empty entry cancels it: the default name plays
			GameMIDlet.playerName = name.length() > 0 ? name : labels[3];
			GameScreen.runScreen(0, GameScreen.DIALOG, labels[4].toCharArray(), labels[5].toCharArray(), textFont, this, 1);
			do {
				play();
				GameScreen.runScreenWithImage(0, GameScreen.GAMEOVER, new char[0], null, textFont, this, 0, gameOverImage);
				int seconds = seconds();
				GameScreen.runScreen(0, GameScreen.SPINNER_IMG, (GameMIDlet.playerName + "\n" + labels[11] + " " + seconds
						+ "\n" + labels[12] + " " + hits).toCharArray(), null, textFont, this, 1);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeUTF(GameMIDlet.playerName);
				out.writeInt(hits);
				out.writeInt(seconds);
				loadRecords(bytes.toByteArray());
			} while (GameScreen.runScreen(1, GameScreen.RECORD, null, labels[9].toCharArray(), textFont, this, 3) == 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SoundManager.getInstance().stop();
		midlet.notifyDestroyed();
	}

	// One label a line; '|' stands for a line break inside a label.
	private static String[] readLabels() throws Exception {
		InputStreamReader in = new InputStreamReader(GameCanvas.class.getResourceAsStream("/labels.txt"), "UTF-8");
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int c = in.read(); c != -1; c = in.read()) {
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			else line.append(c == '|' ? '\n' : (char)c);
		}
		in.close();
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private void load() {
		try {
			cursorImage = Image.createImage("/cursor.png");
			introImage = Image.createImage("/intro.png");
			gameOverImage = Image.createImage("/gameover.png");
			missileSheet = new SpriteSheet(Image.createImage("/missiles.png"), 8, 8);
			bulletSheet = new SpriteSheet(Image.createImage("/bullets.png"), 4, 8);
			loadRecords(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Stores a finished game, if given, then loads all games ranked by seconds, the longest first.
	private static void loadRecords(byte[] result) throws Exception {
		RecordStore store = RecordStore.openRecordStore("records", true);
		if (result != null) store.addRecord(result, 0, result.length);
		Record[] ranked = new Record[store.getNumRecords()];
		RecordEnumeration games = store.enumerateRecords(null, null, false);
		for (int n = 0; n < ranked.length; n++) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(games.nextRecord()));
			Record record = new Record();
			record.tag = in.readUTF();
			record.hits = Integer.toString(in.readInt());
			record.time = in.readInt();
			int i = n;
			for (; i > 0 && ranked[i - 1].time < record.time; i--) ranked[i] = ranked[i - 1];
			ranked[i] = record;
		}
		store.closeRecordStore();
		for (int i = 0; i < ranked.length; i++) ranked[i].rank = i + 1;
		recordCount = ranked.length;
		records = ranked;
	}

	// One game, in the 30 ms steps of GameScreen.loop, until it ends.
	private void play() {
		GameUtil.player = new Player();
		GameUtil.player.setX(98);
		GameUtil.player.setY(GameUtil.fieldY + GameUtil.fieldHeight - 8);
		for (int i = 0; i < actors.length; i++) actors[i].active = false;
		ticks = 0;
		hits = 0;
		playing = true;
		startMillis = System.currentTimeMillis();
		elapsed = 0;
		while (playing) {
			elapsed += frameTime();
			while (elapsed > 30 && playing) {
				tick();
				playing = step();
				elapsed -= 30;
			}
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(5);
			} catch (InterruptedException ex) { ex.printStackTrace(); }
		}
	}

	// One step of play; false when a missile has landed or the pause menu quits.
	private boolean step() {
		// back pauses in the options menu, whose option 2 quits the game
		if (keyHeld[6] > 0) return GameScreen.runScreen(5, GameScreen.SETTINGS, null, labels[10].toCharArray(), menuFont, this, 3) != 2;
		Player player = GameUtil.player;
		Projectile shot = actors[0];
		int bottom = GameUtil.fieldY + GameUtil.fieldHeight;
		long now = GameUtil.currentTime();
		ticks++;
		player.update();
		if (player.done && (keyHeld[5] > 0 || keyHeld[12] > 0)) {
			player.done = false;
			shot.launch(player.getCenterX() - 1, player.getY() - 2, 0, -8 << 10, (byte)0);
		}
		// a missile about every two seconds, somewhere along the top
		if (ticks % 66 == 0) {
			for (int i = 1; i < actors.length; i++) {
				if (actors[i].active) continue;
				actors[i].launchFast(8 + random.nextInt(192), GameUtil.fieldY, random.nextInt(601) - 300, 0, (byte)1, 0);
				break;
			}
		}
		for (int i = 0; i < actors.length; i++) {
			Projectile p = actors[i];
			if (!p.active) continue;
			p.update(now);
			if (p.animType == 11 && p.getY() > bottom) p.active = false;
			if (p.animType != 82) continue;
			if (shot.active && Math.abs(p.getCenterX() - shot.getCenterX()) < 6 && Math.abs(p.getCenterY() - shot.getCenterY()) < 10) {
				// the hit missile ends in a fragment, and the shot turns home
				hits++;
				p.launchSimple(p.getX(), p.getY(), p.getDirection() == 1 ? -512 : 512, 0);
				shot.reverse();
			}
			else if (p.getCenterY() >= bottom) return false;
		}
		if (shot.active && shot.getY() < GameUtil.fieldY) shot.reverse();
		return true;
	}

	// Seconds survived, from the 30 ms ticks of play.
	private int seconds() {
		return ticks * 30 / 1000;
	}

	protected void paint(Graphics g) {
		GameScreen screen = currentScreen;
		g.setClip(0, 0, 208, 208);
		g.setColor(0x000000);
		g.fillRect(0, 0, 208, 208);
		if (screen != null) screen.render(g);
		else if (playing) {
			g.setColor(0xC0D8F0);
			g.fillRect(0, GameUtil.fieldY, 208, GameUtil.fieldHeight);
			textFont.drawText(g, labels[11] + " " + seconds() + "   " + labels[12] + " " + hits, 2, 2, Graphics.TOP|Graphics.LEFT);
			long now = GameUtil.currentTime();
			for (int i = 0; i < actors.length; i++) if (actors[i].active) actors[i].draw(g, now, 0, 0);
			GameUtil.player.draw(g);
		}
	}

	// Soft-key labels: bit 1 select accepts, 2 and 4 back closes, 8 back deletes.
	public static void drawOverlay(Graphics g, int flags) {
		int y = 206 - textFont.lineHeight;
		g.setClip(0, 0, 208, 208);
		if ((flags & 1) != 0) textFont.drawText(g, labels[6], 2, y, Graphics.TOP|Graphics.LEFT);
		if ((flags & 8) != 0) textFont.drawText(g, labels[8], 206, y, Graphics.TOP|Graphics.RIGHT);
		else if ((flags & 6) != 0) textFont.drawText(g, labels[7], 206, y, Graphics.TOP|Graphics.RIGHT);
	}

	protected void keyPressed(int keyCode) {
		char c = (char)keyCode;
		// typed letters, digits and spaces go into the name, not to the keys
		if (textInputMode && (c == ' ' || Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c))) {
			textBuffer.append(c);
			return;
		}
		int i = keyIndex(keyCode);
		if (i < 0) return;
		synchronized (keyQueue) {
			keyQueue[i]++;
		}
		keyPressed[i] = true;
	}

	protected void keyReleased(int keyCode) {
		int i = keyIndex(keyCode);
		if (i >= 0) keyPressed[i] = false;
	}

	private static int keyIndex(int keyCode) {
		if (keyCode >= '0' && keyCode <= '9') return keyCode - '0' + 7;
		if (keyCode == '*') return 17;
		if (keyCode == '#') return 18;
		if (keyCode < 0 && keyCode >= -8) return KEYS[-keyCode - 1];
		return -1;
	}

	// Moves the presses queued since the last tick into keyHeld, so each is seen by one update.
	public static void tick() {
		synchronized (keyQueue) {
			for (int i = 0; i < keyQueue.length; i++) {
				keyHeld[i] = keyQueue[i];
				keyQueue[i] = 0;
			}
		}
	}

	// Milliseconds since the last call.
	public static long frameTime() {
		long now = System.currentTimeMillis();
		long time = now - startMillis;
		startMillis = now;
		return time;
	}
}
