/*
 * Plays the hero's harm to others: karma falling as peaceful characters are struck down, death at
 * no health, and the ending reached by talking in the last cave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FateTest extends Play
{

	/**
	 * Walks against the character with the sword held and strikes until it falls.
	 */
	private void strike(int slot, int column, int row) throws Exception
	{
		Phone.ticks(3);
		read();
		// The hero is put below the character; holding 2 walks it up against the character, and
		// the sword (item 0) is chosen before striking.
		Phone.place(scene, column, row);
		Phone.hold(scene, Canvas.KEY_NUM2, 1500);
		select(0);
		// Up to 10 presses of 5, each after reading any shown lines, until the slot's stage is 0.
		for (int i = 0; i < 10 && scene.getStage(slot) != 0; i++) {
			read();
			Phone.press(scene, Canvas.KEY_NUM5);
		}
		assertEquals("fallen", 0, scene.getStage(slot));
	}

	@Test
	public void strikingPeacefulCharactersLowersKarmaTwiceAtMost() throws Exception
	{
		strike(0, 24, 18);
		// The first fall shows text 37 in state 12, with status level 1.
		assertEquals(12, GameScreen.gameState);
		assertEquals(GameMIDlet.getString(37), line());
		assertEquals(1, scene.statusLevel);
		Phone.press(scene, Canvas.KEY_STAR);
		Phone.waitUntil("* to return to play", () -> GameScreen.gameState == 1);

		strike(7, 29, 23);
		// The next fall brings no message.
		assertEquals(1, GameScreen.gameState);
		strike(8, 32, 22);
		// The fall after that shows text 38 and raises the status level to 2.
		assertEquals(12, GameScreen.gameState);
		assertEquals(GameMIDlet.getString(38), line());
		assertEquals(2, scene.statusLevel);
		Phone.waitUntil("time to return to play", () -> GameScreen.gameState == 1);

		strike(9, 22, 21);
		assertEquals("no third fall", 1, GameScreen.gameState);
		read();
		// At health 5 the hero is hurt, yet the character at (42, 17) refuses with text 34.
		scene.health = 5;
		Phone.place(scene, 42, 17);
		Phone.hold(scene, Canvas.KEY_NUM2, 1500);
		Phone.press(scene, Canvas.KEY_NUM5);
		assertTrue(line().endsWith(GameMIDlet.getString(34)));
	}

	@Test
	public void atNoHealthTheHeroDiesTheSaveGoesAndFiveStartsAgain() throws Exception
	{
		// At 1 health, striking the character at (33, 53) brings its blow back, and state 13
		// follows.
		scene.health = 1;
		Phone.place(scene, 33, 53);
		Phone.hold(scene, Canvas.KEY_NUM2, 1500);
		read();
		select(0);
		Phone.press(scene, Canvas.KEY_NUM5);
		assertEquals("the wise man strikes back", 13, GameScreen.gameState);
		Phone.waitUntil("the save deleted", () -> !scene.hasSaveRecord());
		read();
		assertFalse(scene.isSaveReady());
		Phone.press(scene, Canvas.KEY_NUM5);
		Phone.waitUntil("a new game", () -> GameScreen.gameState == 1);
		// A new game restores health 8 and the start x of 18 * 12.
		assertEquals(8, scene.health);
		assertEquals(18 * 12, scene.playerX);
	}

	@Test
	public void speakingWithBothInTheLastCaveEndsTheGame() throws Exception
	{
		enterTheLastCave();
		read();
		Phone.hold(scene, Canvas.KEY_NUM4, 200);
		Phone.hold(scene, Canvas.KEY_NUM2, 1500);
		Phone.press(scene, Canvas.KEY_NUM5);
		Phone.press(scene, Canvas.KEY_NUM5);
		read();
		Phone.waitUntil("the guardian's word", () -> scene.getStage(14) == 2);

		Phone.hold(scene, Canvas.KEY_NUM6, 500);
		Phone.hold(scene, Canvas.KEY_NUM2, 1500);
		Phone.press(scene, Canvas.KEY_NUM5);
		Phone.press(scene, Canvas.KEY_NUM5);
		read();
		Phone.waitUntil("the ending", () -> scene.endingShown);
		// Spaces are removed from both strings, so the test does not depend on how the wrapping
		// spaces the words.
		String first = new String(scene.wrappedText[0]).replace(" ", "");
		assertTrue("the ending story", GameMIDlet.getString(50).replace(" ", "").startsWith(first));
		Phone.waitUntil("the end", () -> GameScreen.gameState == 2);
	}
}
