/*
 * Drives one emulated session through the whole game, from loading to the MIDlet's end, and each
 * test picks up where the one before it stopped. The t01 to t12 prefixes and the name-ascending
 * order keep that sequence. The tests share the state held in Phone and in GameCanvas's statics,
 * so none of them can run alone.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import z.playw.alexa.GameMIDlet;

/**
 * One player's way through the started MIDlet, a job a step, in the order the game runs them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	@BeforeClass
	public static void startGame() {
		// Started once for the class, because every test goes on with the same running game.
		start();
	}

	@Test
	public void t01LoadingPaintsItsTextThenTheIntroFollows() {
		waitFor("intro", () -> on(GameScreen.KEYBOARD));
		assertTrue(loadingPainted);
		// The bullet sheet is the last sheet load() creates, so the loader is expected to have got
		// that far by the time the intro shows.
		assertNotNull(GameCanvas.bulletSheet);
	}

	@Test
	public void t02IntroTakesSelectOnlyOnceScrolledToItsEnd() {
		GameScreen intro = canvas.currentScreen;
		press(FIRE);
		assertSame(intro, canvas.currentScreen);
		waitFor("end of the intro", () -> intro.finished);
		assertTrue(intro.scrollOffset > 0);
		press(FIRE);
		waitFor("name entry", () -> GameCanvas.textInputMode);
	}

	@Test
	public void t03SoftKeyLabelsFollowTheNameEntry() {
		// The soft-key labels sit in these strips above the bottom edge, and with nothing typed
		// only the right one shows.
		assertFalse(lit(0, 190, 40, 18));
		assertTrue(lit(168, 190, 40, 18));
		press('a', 'b', 'c');
		assertTrue(lit(0, 190, 40, 18));
		press(CLEAR, CLEAR, CLEAR);
		assertEquals("", GameCanvas.textBuffer.toString());
	}

	@Test
	public void t04NameEntryAcceptsThreeOrMoreCharacters() {
		press('a', 'l', FIRE);
		// Two characters are not enough, so select leaves the name entry open.
		assertTrue(GameCanvas.textInputMode);
		press(CLEAR, 'e', 'x', FIRE);
		waitFor("how to play", () -> on(GameScreen.DIALOG));
		assertEquals("aex", GameMIDlet.playerName);
	}

	@Test
	public void t05DialogScrollsWhileHeldAndSelectCloses() {
		GameScreen dialog = canvas.currentScreen;
		assertTrue(dialog.overflow);
		hold(DOWN, 300);
		assertTrue(dialog.scrollOffset > 5);
		press(FIRE);
		waitFor("play", () -> canvas.currentScreen == null && GameUtil.player != null);
	}

	@Test
	public void t06ShotFliesUpAndComesHomeSoThePlayerMayFireAgain() {
		int x = GameUtil.player.getX();
		// While right is held the player moves 3 pixels a tick, so 200 ms is about six ticks, or
		// about 18 pixels.
		hold(RIGHT, 200);
		assertTrue(GameUtil.player.getX() > x);
		press(FIRE);
		assertFalse(GameUtil.player.done);
		waitFor("shot home", () -> GameUtil.player.done);
	}

	@Test
	public void t07PauseMenuTogglesSoundAndBackContinues() {
		press(BACK);
		assertTrue(on(GameScreen.SETTINGS));
		// Down then select turns the sound off, and a second select on the same entry turns it
		// back on.
		press(DOWN, FIRE);
		assertFalse(GameMIDlet.sound || SoundManager.getInstance().enabled);
		press(FIRE);
		assertTrue(GameMIDlet.sound && SoundManager.getInstance().enabled);
		press(BACK);
		assertNull(canvas.currentScreen);
	}

	@Test
	public void t08LandedMissileEndsTheGameInItsFadingGameOver() {
		waitFor("game over", () -> on(GameScreen.GAMEOVER));
		press(FIRE);
		assertTrue(on(GameScreen.GAMEOVER));
		waitFor("end of the fade", () -> canvas.currentScreen.finished);
		press(FIRE);
		assertTrue(on(GameScreen.SPINNER_IMG));
	}

	@Test
	public void t09ResultTellsNameSecondsAndHits() {
		String result = new String(canvas.currentScreen.text);
		// At least one second must show, and ticks * 30 / 1000 is 0 for fewer than 34 ticks.
		assertTrue(result, result.matches("aex\nSeconds [1-9]\\d*\nShot down \\d+"));
		press(FIRE);
		assertTrue(on(GameScreen.RECORD));
	}

	@Test
	public void t10RecordsMarkThePlayerAndSelectPlaysAgain() {
		// The finished game is expected to be the only record in the store.
		assertEquals(1, GameCanvas.recordCount);
		assertEquals("aex", GameCanvas.records[0].tag);
		assertEquals(0xE08020, frame[53 * 208 + 4] & 0xFFFFFF);
		press(FIRE);
		assertTrue(canvas.currentScreen == null);
	}

	@Test
	public void t11QuitFromThePauseMenuEndsTheGame() {
		// Back opens the pause menu, and two downs reach option 2, which quits.
		press(BACK, DOWN, DOWN, FIRE);
		assertTrue(on(GameScreen.GAMEOVER));
	}

	@Test
	public void t12RecordsRankByTimeStayInPlaceWhenTheyFitAndBackLeaves() {
		waitFor("end of the fade", () -> canvas.currentScreen.finished);
		press(FIRE, FIRE);
		assertEquals(2, GameCanvas.recordCount);
		// The first game ran for seconds and the second was quit at once, and the table lists the
		// longest first.
		assertTrue(GameCanvas.records[0].time > GameCanvas.records[1].time);
		assertEquals(2, GameCanvas.records[1].rank);
		// five rows are taller than the text box but fit the table's clip, so down keeps them
		for (int game = 3; game <= 5; game++) {
			press(FIRE, BACK, DOWN, DOWN, FIRE);
			waitFor("end of the fade", () -> on(GameScreen.GAMEOVER) && canvas.currentScreen.finished);
			press(FIRE, FIRE);
		}
		assertEquals(5, GameCanvas.recordCount);
		press(DOWN);
		assertEquals(0, canvas.currentScreen.scrollOffset);
		press(BACK);
		waitFor("the MIDlet's end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
	}
}
