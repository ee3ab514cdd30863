/*
 * Starts its own session and checks that back first deletes a typed character, then cancels the
 * empty entry, so the default name from the labels plays.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.alexa.GameMIDlet;

public class NameCancelTest {

	@Test
	public void backDeletesThenOnAnEmptyEntryCancelsToTheDefaultName() {
		start();
		waitFor("end of the intro", () -> on(GameScreen.KEYBOARD) && canvas.currentScreen.finished);
		press(FIRE);
		waitFor("name entry", () -> GameCanvas.textInputMode);
		press('a', BACK);
		assertEquals("", GameCanvas.textBuffer.toString());
		press(BACK);
		waitFor("how to play", () -> on(GameScreen.DIALOG));
		assertEquals(GameCanvas.labels[3], GameMIDlet.playerName);
	}
}
