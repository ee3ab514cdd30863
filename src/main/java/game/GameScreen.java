/*
 * Runs one modal screen at a time (text boxes, the record table, text entry, a game-over fade,
 * scrolling text over an image and the options menu) inside a blocking loop. A static entry point
 * builds a GameScreen, stores it in canvas.currentScreen and calls loop. The loop calls update
 * once per 30 ms step and then repaints the canvas. render draws the layout that screenType
 * selects. Once finished is true, update passes the shared GameCanvas key arrays to
 * handleNavigation or handleActions. These end the loop by clearing running and leave the result
 * in selection, which the entry point returns after clearing currentScreen.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.alexa.GameMIDlet;

public final class GameScreen {

	public int clipX;
	public int clipY;
	public int footerY;
	public int boxHeight;
	public int boxWidth;
	public int contentHeight;
	public int contentWidth;
	public int contentY;
	public int selection;
	public long startTime;
	public TextRenderer font;
	public GameCanvas canvas;
	public Image image;
	
	public char[] text;
	public char[] header;
	public boolean finished;
	public int alpha;
	public int kind;
	public int screenType;
	public int flags;
	/**
	 * Label indices into GameCanvas.labels for the menu rows; optionCount mirrors its length, and
	 * row 1 of a three-row menu is the sound toggle.
	 */
	private int[] optionIds;
	private byte optionCount;
	private int cursor;
	/**
	 * Wrapped text from font.wrap, one entry per display line; its length drives the content
	 * height and the scroll limits.
	 */
	public short[][] lines;
	private boolean running;
	public boolean overflow;
	/**
	 * Held-scroll direction for update: -1 for none, 1 for up, 2 for down.
	 */
	public int pendingAction;
	/**
	 * Pixel scroll position; render splits it into a first line index and a sub-line shift.
	 */
	public int scrollOffset;
	public int visibleRows;
	/**
	 * Scroll limit in pixels for the record table, set only on RECORD screens.
	 */
	public int maxScroll;
	
	static final int DIALOG 	= 0;
	static final int RECORD 	= 1;
	static final int PROGRESS 	= 2;
	static final int SPINNER_IMG= 3;
	static final int KEYBOARD	= 4; //keyboard
	static final int GAMEOVER	= 5;
	static final int SETTINGS	= 6;
	
	/**
	 * Lays out the screen from its type. Text-box types get fixed box geometry, SPINNER_IMG fills
	 * the 208 px screen, and SETTINGS returns early with no layout. It then wraps the text,
	 * measures the content height, decides overflow and centres the visible rows vertically in the
	 * content area.
	 */
	private GameScreen(int kind, int type, char[] text, char[] header, TextRenderer font, GameCanvas canvas, int flags) {
		this.text        = GameScreen.buffer;
		this.boxHeight   = 0;
		this.boxWidth    = 168;
		this.contentY    = 0;
		this.clipX       = 0;
		this.clipY       = 0;
		this.contentWidth= 0;
		this.footerY     = 0;
		// Label ids for the three menu rows used by drawMenu and handleNavigation.
		this.optionIds   = new int[]{ 30, 17, 31 };
		this.optionCount = (byte)optionIds.length;
		this.pendingAction = -1;
		this.overflow    = false;
		this.scrollOffset= 0;
		this.visibleRows = 0;
		
		this.kind   = kind;
		this.screenType = type;		// 0, 1, 2 - text boxes (1 - records) / 3 - full-screen text /
									// 4 - scrolling text over image / 5 - gameover / 6 - menu
		this.text   = text;
		this.header = header;
		this.flags  = flags;
		this.font   = font;
		this.canvas = canvas;
		
		// All text-box types share one 203x133 box at y 49: contentWidth = 203 - 20 = 183, clipY =
		// 59, footerY = 49 + (133 >> 1) = 115.
		switch (type) {
			case DIALOG:                // text boxes (menu + dialog)
			case RECORD:
			case PROGRESS:
			case KEYBOARD:
			    boxHeight = 133;
			    boxWidth = 203;
			    contentY = 49;
			    clipX = 12;
			    clipY = contentY + 10;
			    contentWidth = boxWidth - 20;             // 183
			    footerY  = contentY + (boxHeight >> 1);   // 115 -> footer text box top
			    break;
		case SPINNER_IMG:
			lines = font.wrap(text, contentWidth);
			boxHeight  = 208;
			contentY   = 0;
			clipX      = 0;
			clipY      = 0;
			contentWidth= 208;
			break;
		case SETTINGS: // options menu
			finished = true;
			overflow = false; // no scrolling content
			return;
		default: break;
		}
		
		finished = (type == GAMEOVER || type == KEYBOARD) ? false : true; // animated screens start unfinished

		if (type == GAMEOVER || type == KEYBOARD) startTime = System.currentTimeMillis();
		// The content is 20 px less high than the box, e.g. 133 - 20 = 113 for text boxes.
		contentHeight = boxHeight - 20;
		if (header != null) {
			if (type == RECORD) {	
				clipY+=2;
				contentHeight-=2;								
			}
		}
		if (this.text != null) lines = font.wrap(this.text, contentWidth);
		int height = 0;
		switch (type) {
			case RECORD:
				// No records: drawRecords shows its message, nothing scrolls.
				if (GameCanvas.records == null) break;
				// Each record row is 22 px with a 2 px gap, e.g. 10 records give 220 + 18 = 238
				// px, and maxScroll subtracts the 133 px box to get 105.
				height = GameCanvas.records.length * 22 + (GameCanvas.records.length-1) * 2;
				maxScroll = GameCanvas.records.length * 22 + (GameCanvas.records.length-1) * 2 - 133;
				// Adds one more 22 px row of scroll when recordCount exceeds the number of loaded
				// records.
				if (GameCanvas.recordCount > GameCanvas.records.length) maxScroll+=22;
				// With those numbers 105 is not above 133, but the height check after the switch
				// still sets overflow, since 238 exceeds contentHeight.
				if (maxScroll > boxHeight) overflow = true;
				else {
					overflow  = false;
				}
				break;
			default:
				height = lines.length*(font.lineHeight + font.lineGap) - font.lineGap;
				break;
		}
		pendingAction = -1;
		if (height > contentHeight) overflow = true;
		// Whole rows that fit, e.g. 113 / 12 = 9 for a text box with 12 px rows.
		visibleRows = contentHeight / (font.lineHeight + font.lineGap);
		
		// Centres the block of visible rows in the content area, e.g. 59 + 56 - 54 = 61 with the
		// numbers above; an overflowing box moves down by one lineGap more.
		if (overflow) clipY = (clipY + (contentHeight >> 1)) - (visibleRows*(font.lineHeight + font.lineGap) >> 1) + font.lineGap;
		else clipY = (clipY + (contentHeight >> 1)) - (visibleRows*(font.lineHeight + font.lineGap) >> 1);
	}
	
	/**
	 * Draws the options menu. Seven nested rectangles, each inset 2 px, form a graded frame. Below
	 * it come centred rows 20 px apart from y 66, with the cursor image placed just left of the
	 * selected row's text.
	 */
	private final void drawMenu(Graphics g) {
		int rowHeight = 20;
		int textY     = 66;
		int textH     = 15;
		int offset    = (textH - GameCanvas.textFont.lineHeight) >> 1;
		g.setColor(0x330C01);
		g.fillRect(0, 0, 208, 208);
		g.setColor(0x6D3809);
		g.fillRect(9, 13, 190, 182);
		g.setColor(0x966A26);	 
		g.fillRect(11, 15, 186, 178);
		g.setColor(0xAA8135);
		g.fillRect(13, 17, 182, 174);
		g.setColor(0xB8974D);	 
		g.fillRect(15, 19, 178, 170);
		g.setColor(0xCBB169);
		g.fillRect(17, 21, 174, 166);
		g.setColor(0xDCC885);	
		g.fillRect(19, 23, 170, 162);
		g.setColor(0xEEE0AD);	 
		g.fillRect(21, 25, 166, 158);
		if (header != null) {
			if (!header.equals("")) font.drawText(g, header, 21, 27, 162, 15, Graphics.HCENTER|Graphics.VCENTER);
		}
		String[] labels = GameCanvas.labels;
		// The sound row shows its current state by appending label 19 when sound is on or label 20
		// when it is off.
		String sound = GameMIDlet.sound ? GameCanvas.labels[19] : GameCanvas.labels[20];
		for (int i = 0; i < optionCount; i++) {
			if (i == cursor) {
				if (optionCount == 3 && (i == 1)) { // sound on/off
					// The cursor x is the screen centre 104 minus half the label width minus the
					// cursor width, so it sits flush left of the centred text; the sound row
					// measures the label with its state appended.
					g.drawImage(GameCanvas.cursorImage, 104-(font.textWidth((labels[optionIds[i]] + " " + sound).toCharArray())/2)-GameCanvas.cursorImage.getWidth(), textY-offset-(GameCanvas.cursorImage.getHeight()/5), 0);
				}
				else g.drawImage(GameCanvas.cursorImage, 104-(font.textWidth((labels[optionIds[i]]).toCharArray())/2)-GameCanvas.cursorImage.getWidth(), textY-offset-(GameCanvas.cursorImage.getHeight()/5), 0);
			}
			g.setClip(0, 0, 208, 208);
			if (optionCount == 3 && (i == 1)) font.drawText(g, labels[optionIds[i]] + " " + sound, 104, textY, Graphics.TOP|Graphics.HCENTER);
			else font.drawText(g, labels[optionIds[i]], 104, textY, Graphics.TOP|Graphics.HCENTER);
			textY += rowHeight;
		}
		g.setClip(0, 0, 208, 208);
		GameCanvas.drawOverlay(g, flags);
	}

	/**
	 * Text-box types that have no case of their own fall to default; kind PROGRESS returns before the
	 * overlay, so it shows no buttons.
	 */
	public final void render(Graphics g) {
		switch (screenType) {
		default: { // text boxes
			g.setClip(0, 0, 208, 208);
			if (header != null) {
			if (!header.equals("")) font.drawText(g, header, 21, 27, 162, 15, Graphics.HCENTER|Graphics.VCENTER);
			}
			g.setClip(2, 49, 203, 133);
			switch (kind) {
			case DIALOG:
			case RECORD:
			case PROGRESS:	
				if (overflow) {
					font.drawText(g, this.text, lines, clipX, clipY-(scrollOffset%(font.lineHeight + font.lineGap)), contentWidth, 1, scrollOffset/(font.lineHeight+font.lineGap), visibleRows);
				} 
				else font.drawText(g, this.text, clipX, clipY, contentWidth, contentHeight, 3);
				break;
			case KEYBOARD:
				font.drawText(g, this.text, clipX, clipY, contentWidth, contentHeight, Graphics.TOP|Graphics.HCENTER);
				break;
			}
			g.setClip(0, 0, 208, 208);
			switch (kind) {
			case KEYBOARD:
				// The KEYBOARD kind adds a one-line input box at footerY that shows the typed text
				// buffer.
				g.drawRect(2, footerY, 203, 15);
				font.drawText(g, GameCanvas.textBuffer.toString(), 4, footerY, 200, 16, 3);
				break;
			}
			if (overflow) drawFrame(g, 0xff2B83A3);
			if (kind == PROGRESS) return;
			break; // buttons + box
		}
		case RECORD:
			drawRecords(g);
			return;
		case SPINNER_IMG:
			g.setClip(0,0,208,208);
			g.setColor(0x000000);
			g.fillRect(0,0,208,208);

			if (header != null) {
			if (!header.equals("")) font.drawText(g, header, 21, 27, 162, 15, Graphics.HCENTER|Graphics.VCENTER);
			} 
			// Clips the text to the content rectangle so that scrolled lines do not spill over the
			// header.
			g.setClip(clipX, clipY, contentWidth, contentHeight);
				switch (kind) {
				case DIALOG:
				case RECORD:
				case PROGRESS:	
					if (overflow) {
						font.drawText(g, this.text, lines, clipX, clipY-(scrollOffset%(font.lineHeight + font.lineGap)), contentWidth-5, 1, scrollOffset/(font.lineHeight+font.lineGap), visibleRows);
					} 
					else font.drawText(g, this.text, clipX, clipY, contentWidth, contentHeight, 3);
					break;
				case KEYBOARD:
					font.drawText(g, this.text, clipX, clipY, contentWidth, contentHeight, Graphics.TOP|Graphics.HCENTER);
					break;
				}

			g.setClip(0, 0, 208, 208);

			switch (kind) {
			case KEYBOARD:
				g.drawRect(2, footerY, 203, 15);
				font.drawText(g, GameCanvas.textBuffer.toString(), 4, footerY, 200, 16, 3);
				break;
			}
			
			if (overflow) drawFrame(g, 0xff2B83A3); // up + down indicators if content exceeds box height
			if (kind == PROGRESS) return;
			break;
		case KEYBOARD:
			g.setClip(0, 0, 208, 208);
			g.setColor(0x000000);
			g.fillRect(0, 0, 208, 208);
			// (208 - height) >> 1 centres the image vertically, because subtraction binds before
			// the shift.
			g.drawImage(image, 0, 208-image.getHeight()>>1, Graphics.LEFT|Graphics.TOP);
			// Always drawn scrolled; on this screen type update advances scrollOffset by one pixel
			// per tick.
			font.drawText(g, text, lines, clipX, clipY-(scrollOffset%(font.lineHeight + font.lineGap)), contentWidth-5, 1, scrollOffset/(font.lineHeight+font.lineGap), visibleRows);
			GameCanvas.textFont.drawText(g, GameCanvas.labels[32], 3, 208-(GameCanvas.textFont.lineHeight+3), Graphics.TOP|Graphics.LEFT);
			return;
		case GAMEOVER:
			g.setClip(0, 0, 208, 208);
			g.setColor(0x000000);
			g.fillRect(0, 0, 208, 208);
			g.drawImage(image, 0, 208-image.getHeight()>>1, Graphics.LEFT|Graphics.TOP);
			// The fade image is laid over the picture using the alpha that update computes from
			// the elapsed time.
			g.drawImage(GameUtil.fadeImage(208, image.getHeight(), alpha, 0), 0, 208-image.getHeight()>>1, Graphics.LEFT|Graphics.TOP);
			GameCanvas.textFont.drawText(g, "GAME OVER", 0, 0, 208, 208, Graphics.HCENTER|Graphics.VCENTER);
			GameCanvas.textFont.drawText(g, GameCanvas.labels[32], 3, 208-(GameCanvas.textFont.lineHeight+3), Graphics.TOP|Graphics.LEFT);
			return;
		case SETTINGS: // main menu
			drawMenu(g);
			return;
		}
		GameCanvas.drawOverlay(g, flags);
	}
	
	/**
	 * Draws two small triangles near the bottom centre, one line per i. The first runs from a 9 px
	 * line at y 193 up to a 1 px tip at y 189. The second runs from 9 px at y 188 down to 1 px at
	 * y 192, 11 px further right. For i = 0, x = ((208 - 11) >> 1) - 4 = 94.
	 */
	public static final void drawFrame(Graphics g, int color) {
		g.setColor(color);
		g.setClip(0,0,208,208);
		for (int i = 0; i < 5; i++) {
			int barWidth = 2 * i;		
			int x = (208 - (9 - barWidth + 2)) >> 1;
			x-=4;
			g.drawLine(x, 188-i+5, x + (9 - barWidth), 188-i+5);
			g.drawLine(x+11, 188+i, x+ (9 - barWidth) + 11, 188+i);
		}
	}
	
	/**
	 * prevRank starts at 0, so a first rank above 1 is already preceded by a ". . ." row. Any
	 * jump of more than 1 between neighbours adds one 22 px row, and each record advances 24 px.
	 */
	private void drawRecords(Graphics g) {
		if (header != null) {
			if (!header.equals("")) font.drawText(g, header, 21, 27, 162, 15, Graphics.HCENTER|Graphics.VCENTER);
		} 
		int prevRank = 0;
		if (GameCanvas.records == null) {
			GameCanvas.textFont.drawText(g, "NO RECORDS", 0, 0, 208, 208, Graphics.HCENTER|Graphics.VCENTER);
		} 
		else {
			// Rows start at the top of the box and move up by scrollOffset; the clip hides any row
			// outside the 133 px box.
			int currY = 49-scrollOffset;
			g.setClip(2, 49, 203, 133);
			for (int i = 0; i < GameCanvas.records.length; i++) {
				int rank = GameCanvas.records[i].rank;
				if (rank > (prevRank + 1)) { //continuity check
					GameCanvas.textFont.drawText(g, ". . .", 2, currY, 162, 22, Graphics.HCENTER|Graphics.VCENTER);
					currY+=22;
				}
				String hits = GameCanvas.records[i].hits;
				String nick = GameCanvas.records[i].tag;
				long   time = GameCanvas.records[i].time;

				// Marks the row whose tag matches the player's name with the cursor image.
				if (GameMIDlet.playerName.toString().equals(nick)) {
					g.drawImage(GameCanvas.cursorImage, 2, currY, 0);
				}

				GameCanvas.textFont.drawText(g, Integer.toString(rank), 7, currY+3, 35, 8, Graphics.HCENTER|Graphics.VCENTER);
				GameCanvas.textFont.drawText(g, hits, 60, currY+3, 21, 8, Graphics.HCENTER|Graphics.VCENTER);
				GameCanvas.textFont.drawText(g, nick, 49, currY+14, 70, 8, Graphics.HCENTER|Graphics.VCENTER);
				GameCanvas.textFont.drawText(g, ""+time, 162, currY+3, 24);
				prevRank = rank;
				currY+=24;
			}
		}
		if (overflow) drawFrame(g, 0xff2B83A3);
		// The PROGRESS kind shows no overlay here, as in render.
		if (kind != PROGRESS) GameCanvas.drawOverlay(g, flags);
	}

	/**
	 * Blocks the caller in loop until an input handler clears running, then returns the selection
	 * that handler left, or 0 if none was set.
	 */
	public static final int runScreen(int kind, int type, char[] text, char[] header, TextRenderer font, GameCanvas canvas, int flags) {
		canvas.currentScreen = new GameScreen(kind, type, text, header, font, canvas, flags);
		canvas.currentScreen.loop();
		
		int result = canvas.currentScreen.selection; 
		canvas.currentScreen = null;
		GameUtil.flushCache();
		return result;
	}
	
	// like runScreen, with an image shown behind the content
	public static final int runScreenWithImage(int kind, int type, char[] text, char[] header, TextRenderer font, GameCanvas canvas, int flags, Image image) {
		canvas.currentScreen = new GameScreen(kind, type, text, header, font, canvas, flags);
		// The image is set after construction, so the constructor's layout never reads it; render
		// uses it on the KEYBOARD and GAMEOVER screen types.
		canvas.currentScreen.image= image;
		canvas.currentScreen.loop();
		
		int result = canvas.currentScreen.selection;
		canvas.currentScreen = null;
		GameUtil.flushCache();		
		
		return result;
	}
	
	/**
	 * Runs a text-entry screen of kind KEYBOARD laid out as a PROGRESS text box, starting from an
	 * empty GameCanvas.textBuffer; textInputMode is on only while loop runs. It returns whatever
	 * the buffer holds when the screen ends, which is empty if the player backs out of an empty
	 * field.
	 */
	public static final String inputText(char[] text, char[] header, TextRenderer font, GameCanvas canvas) {
		GameCanvas.textInputMode = true;
		if (GameCanvas.textBuffer.length() > 0)  GameCanvas.textBuffer.delete(0, GameCanvas.textBuffer.length());

		// Flags 4 leave bit 0 clear, so confirming is refused until update sets the flags from the
		// buffer length.
		canvas.currentScreen = new GameScreen(KEYBOARD, 2, text, header, font, canvas, 0x00000004);
		canvas.currentScreen.loop();
		
		GameCanvas.textInputMode = false;
		canvas.currentScreen = null;
		GameUtil.flushCache();	
		
		return GameCanvas.textBuffer.toString();
	}

	/**
	 * Paints one PROGRESS message box synchronously, then blocks until the thread ends. No loop
	 * runs, so the box is neither redrawn nor animated while waiting, and an InterruptedException
	 * from join propagates.
	 */
	public static void waitForThread(char[] text, TextRenderer font, Thread thread, GameCanvas canvas) throws Exception {
		canvas.currentScreen = new GameScreen(PROGRESS, DIALOG, text, "".toCharArray(), font, canvas, -1);
		canvas.repaint();canvas.serviceRepaints();
		thread.join();
		canvas.currentScreen = null;
		System.gc();
	}
	
	/**
	 * Shared empty text that the constructor assigns before copying in its argument.
	 */
	private static final char[] buffer = new char[0];
	
	/**
	 * Per-step logic, called by loop once per 30 ms step. It advances animations first, handles
	 * input once finished is true, and then applies held-arrow scrolling.
	 */
	private void update() {
			switch (screenType) {
			case KEYBOARD:
				// This screen type scrolls one pixel per tick by itself; scrollDown sets finished
				// at the end, which enables input.
				scrollDown();
				break;
			case GAMEOVER:
				long elapsed = System.currentTimeMillis() - startTime;
				// The fade lasts two seconds; after that finished turns on and input is accepted.
				if (elapsed > 2000L) this.finished = true;
				else {
					alpha = GameUtil.interpolate(255, 0, elapsed, 2000L);	
				}
				break;
			}
			
			switch (kind) {
			case KEYBOARD:
				// Flags follow the input length, e.g. 1 or 2 characters give 8 and 3 or more give
				// 9; only 9 has bit 0, which handleActions needs before confirming.
				if (GameCanvas.textBuffer.length() == 0)       flags = 0x00000004; 
				else if (GameCanvas.textBuffer.length() < 3)   flags = 0x00000008; 
				else if (GameCanvas.textBuffer.length() >= 3)  flags = 0x00000009; 
				break;
			}
		
			// Input is ignored while an animated screen is still running its scroll or fade.
			if (this.finished) {
				switch (screenType) {
				case SETTINGS: // menu - select updates menu cursor
					handleNavigation();
					break;					
				default: // dialogue (records/infobox etc.) - select closes dialog and returns exit code
					handleActions();
					break;
				}
			}
			
			// This runs even before finished is true, and it adds to the step handleActions
			// already took, so a held arrow moves 2 px on such a tick.
			if (overflow) { // keep scrolling while an arrow key is held
				if (pendingAction == 1) 	scrollUp();
				else if (pendingAction == 2) scrollDown();
			}
	}
	
	/**
	 * Menu input. Keys 0 or 9 move the cursor up and stop at row 0, while keys 1 or 15 move it
	 * down and wrap from the last row to row 0. Select keys 5, 4 or 12 and back key 6 end the
	 * screen with a selection that depends on kind; kind 5 instead toggles sound in place on the
	 * sound row.
	 */
	private final void handleNavigation() {
		if (GameCanvas.keyHeld[0] > 0 || GameCanvas.keyHeld[9] > 0) {
			cursor--;
			if (cursor < 0) cursor = 0;
		} 
		else if (GameCanvas.keyHeld[1] > 0 || GameCanvas.keyHeld[15] > 0) {
			// E.g. with three options, cursor 2 moves to 0.
			cursor = (cursor + 1) % optionCount;
		}
		if ((GameCanvas.keyHeld[5] > 0) || (GameCanvas.keyHeld[4] > 0) || (GameCanvas.keyHeld[12] > 0)) {
			switch (kind) {
			case 5:
				if (optionCount == 3 && (cursor == 1)) { // sound toggle
					GameMIDlet.sound = !GameMIDlet.sound;
					// Keeps the sound manager in step with the setting and starts or stops the
					// music at once.
					SoundManager.getInstance().enabled = GameMIDlet.sound;
					if (GameMIDlet.sound) SoundManager.getInstance().play(GameCanvas.music);
					else SoundManager.getInstance().stop();
				}
				else {
					selection = cursor;
					running = false;
				}
				break;
			case 1:
				selection = 1;
				running = false;
				break;
			case 0:
				running = false; 
				break;
			}
		} 
		if (GameCanvas.keyHeld[6] > 0) {
			switch (kind) {
			case 5: 
				selection = 0;
				running = false;
				break;
			case 1: 
				selection = 2;
				running = false;
				break;
			case 0: 
				running = false;
				break;
			}
		}
	}
	
	/**
	 * Input for text-box, record and text-entry screens. Arrow keys scroll when the content
	 * overflows. Select and back end the screen or edit the text depending on kind. Each count in
	 * keyHeld[19] removes one typed character.
	 */
	private void handleActions() {
		// pendingAction is dropped as soon as none of the four arrow keys is pressed, which stops
		// held scrolling in update.
		if (overflow && (!GameCanvas.keyPressed[0] && !GameCanvas.keyPressed[9] &&
						!GameCanvas.keyPressed[1] && !GameCanvas.keyPressed[15])) pendingAction = -1;
		if (overflow && (GameCanvas.keyHeld[0] > 0 || GameCanvas.keyHeld[9] > 0)) {
			pendingAction = 1;
			scrollUp();
		} else if (overflow && (GameCanvas.keyHeld[1] > 0 || GameCanvas.keyHeld[15] > 0)) {
			pendingAction = 2;
			scrollDown();
		}

		// dismiss dialogue	 
		if (GameCanvas.keyHeld[5] > 0 ||
			GameCanvas.keyHeld[4] > 0 ||
			GameCanvas.keyHeld[12] > 0) {
			switch (kind) {
			case RECORD:
				selection = 1;
				running = false;
				break;
			case DIALOG:
				selection = 1;
				running = false;
				break;
			case KEYBOARD:
				// Confirming works only with flag bit 0, which update sets once at least 3
				// characters are typed.
				if ((flags & 1) == 1) running = false;
				break;
			}
		}
		
		// dismiss dialog
		if (GameCanvas.keyHeld[6] > 0) {
			switch (kind) {
			case RECORD: 
				selection = 2;
				// Back closes a records screen only when flag value 2 or 4 is set; selection is
				// set to 2 either way.
				if ((flags & 2) == 2) running = false;
				if ((flags & 4) == 4) running = false;
				break;
			case KEYBOARD: 
				deleteChar();
				break;
			}
		}
		// Consumes the counter so that each pending delete is applied once.
		while (GameCanvas.keyHeld[19] > 0) {
			deleteChar();
			GameCanvas.keyHeld[19]--;
		}
	}
	
	/**
	 * Removes the last typed character; on an empty buffer it ends the screen instead, so back on
	 * an empty field leaves input with an empty string.
	 */
	private void deleteChar() {
		if (GameCanvas.textBuffer.length() > 0) GameCanvas.textBuffer.deleteCharAt(GameCanvas.textBuffer.length()-1);
		else running = false;
	}
	
	/**
	 * Moves down one pixel; record screens stop at maxScroll and never go below 0.
	 */
	private void scrollDown() {	
		scrollOffset++;
		switch (screenType) {
		case RECORD:
			if (scrollOffset >= maxScroll) {
				scrollOffset = Math.max(0, maxScroll);
				return;
			}
			break;
		default:
			// Clamps to the last full page, e.g. 20 lines, 9 visible, 12 px rows gives 132, or to 0
			// when all lines fit. Reaching it sets finished, which enables input on auto-scrolled screens.
			if (scrollOffset >= (lines.length - visibleRows)*(font.lineHeight + font.lineGap)) {
				scrollOffset = Math.max(0, (lines.length - visibleRows)*(font.lineHeight + font.lineGap));
				finished = true;
				return;
			}
			break;
		}	
	}
	
	private void scrollUp() {
		scrollOffset--;
		if (scrollOffset < 0) scrollOffset = 0;
	}
	
	/**
	 * Fixed-step loop: frame time builds up in GameCanvas.elapsed, and each 30 ms beyond the first
	 * 30 runs one tick and update, e.g. 75 ms pending runs two steps and carries 15 ms. The canvas
	 * repaints only after a frame that ran a step. The inner loop stops as soon as update clears
	 * running.
	 */
	private void loop() {
		GameCanvas.startMillis = System.currentTimeMillis();
		GameCanvas.elapsed = 0;
		running = true;
				
		while (running) {	
			GameCanvas.repaintNeeded = false;
			GameCanvas.elapsed+=GameCanvas.frameTime();
			while (GameCanvas.elapsed > 30 && running) {
				GameCanvas.tick();
				GameCanvas.repaintNeeded = true;
				update();
				GameCanvas.elapsed-=30;
			}
			if (GameCanvas.repaintNeeded) {
				canvas.repaint();
				canvas.serviceRepaints();
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException ex) { ex.printStackTrace(); }
		}
	}
 }
