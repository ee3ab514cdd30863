package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one font and one colour. A wrapped line is {start, length} in the text.
 */
public final class TextRenderer {

	public int lineHeight;
	public int lineGap = 2;
	private Font font;
	private int color;

	public TextRenderer(Font font, int color) {
		this.font = font;
		this.color = color;
		this.lineHeight = font.getHeight();
	}

	/**
	 * Breaks at newlines, and at the last space before the width runs out; a line keeps at least
	 * one character, so any width ends.
	 */
	public short[][] wrap(char[] text, int width) {
		Vector rows = new Vector();
		int start = 0;
		while (start < text.length) {
			int end = start;
			int space = -1;
			while (end < text.length && text[end] != '\n') {
				if (text[end] == ' ') space = end;
				if (end > start && font.charsWidth(text, start, end - start + 1) > width) break;
				end++;
			}
			if (end < text.length && text[end] != '\n' && space > start) end = space;
			rows.addElement(new short[] { (short)start, (short)(end - start) });
			start = end;
			if (start < text.length && (text[start] == ' ' || text[start] == '\n')) start++;
		}
		short[][] lines = new short[rows.size()][];
		rows.copyInto(lines);
		return lines;
	}

	public int textWidth(char[] text) {
		return font.charsWidth(text, 0, text.length);
	}

	// In a box: wrapped to its width, centred in its height with VCENTER.
	public void drawText(Graphics g, char[] text, int x, int y, int width, int height, int anchor) {
		short[][] lines = wrap(text, width);
		if ((anchor & Graphics.VCENTER) != 0) y += (height - lines.length * (lineHeight + lineGap) + lineGap) >> 1;
		drawText(g, text, lines, x, y, width, anchor, 0, lines.length);
	}

	public void drawText(Graphics g, String text, int x, int y, int width, int height, int anchor) {
		drawText(g, text.toCharArray(), x, y, width, height, anchor);
	}

	public void drawText(Graphics g, String text, int x, int y, int anchor) {
		g.setColor(color);
		g.setFont(font);
		g.drawString(text, x, y, anchor);
	}

	// Wrapped lines from first on; one more than count, for the row a scroll shows in part.
	public void drawText(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int first, int count) {
		g.setColor(color);
		g.setFont(font);
		for (int i = first; i < lines.length && i <= first + count; i++) {
			int left = x;
			if ((anchor & Graphics.HCENTER) != 0) left += (width - font.charsWidth(text, lines[i][0], lines[i][1])) >> 1;
			g.drawChars(text, lines[i][0], lines[i][1], left, y, Graphics.TOP|Graphics.LEFT);
			y += lineHeight + lineGap;
		}
	}
}
