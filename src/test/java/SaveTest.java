/*
 * Checks that exit saves the game and that continue on a fresh start restores it: each test
 * changes the hero's state, then exitAndContinue backs out to the title, exits, starts a new
 * midlet, taps its title, picks continue and waits for gameState 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest
{
	private static GameMIDlet midlet()
	{
		GameMIDlet midlet = GameMIDlet.instance;
		// A midlet whose scene is exiting counts as gone, so newGame starts a fresh one instead of
		// reusing it.
		return midlet == null || midlet.scene.exiting ? null : midlet;
	}

	private static GameScreen newGame() throws Exception
	{
		GameMIDlet midlet = midlet();
		if (midlet == null)
			return Phone.newGame();
		if (Phone.shown() == midlet.scene)
			Phone.command(BaseScreen.backCommand);
		Phone.waitShown(midlet.title);
		return Phone.newGame(midlet);
	}

	private static GameScreen exitAndContinue() throws Exception
	{
		Phone.command(BaseScreen.backCommand);
		Phone.waitShown(GameMIDlet.instance.title);
		Phone.command(BaseScreen.exitCommand);
		GameMIDlet next = Phone.start();
		next.title.pointerPressed(0, 0);
		Phone.command(BaseScreen.continueCommand);
		Phone.waitShown(next.scene);
		Phone.waitUntil("play", () -> GameScreen.gameState == 1);
		return next.scene;
	}

	@Test
	public void exitInABattleSavesTheHeroWhereTheBattleBegan() throws Exception
	{
		GameScreen scene = newGame();
		Phone.place(scene, 10, 28);
		Phone.waitUntil("a battle", () -> GameScreen.gameState == 6);
		// Taken once state 6 begins; the restored hero must stand here on floor 1, not where the
		// battle left him.
		int x = scene.savedPlayerX;
		int y = scene.savedPlayerY;
		GameScreen again = exitAndContinue();
		assertEquals(1, GameScreen.currentFloor);
		assertEquals(x, again.playerX);
		assertEquals(y, again.playerY);
	}

	@Test
	public void exitSavesAndContinueOnTheNextStartRestoresTheGame() throws Exception
	{
		GameScreen scene = newGame();
		Phone.place(scene, 24, 30);
		Phone.hold(scene, Canvas.KEY_NUM6, 300);
		// Set under the scene's lock; all of it is expected back after continue.
		synchronized (scene) {
			scene.addItem(8);
			scene.health = 5;
			scene.potions = 6;
			scene.setStage(16, 3);
		}
		int x = scene.playerX;
		int y = scene.playerY;
		GameScreen again = exitAndContinue();
		assertEquals(2, GameScreen.currentFloor);
		assertEquals(x, again.playerX);
		assertEquals(y, again.playerY);
		assertEquals(5, again.health);
		assertEquals(6, again.potions);
		assertEquals(3, again.getStage(16));
		boolean ring = false;
		// Item 8 may sit in any of the 12 slots, so every slot is searched.
		for (int i = 0; i < 12; i++)
			ring |= again.slotItems[i] == 8;
		assertTrue("the ring", ring);
	}
}
