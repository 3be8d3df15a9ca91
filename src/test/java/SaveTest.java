import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest
{
	@Test
	public void exitSavesAndContinueOnTheNextStartRestoresTheGame() throws Exception
	{
		GameScreen scene = Phone.newGame();
		Phone.place(scene, 24, 30);
		Phone.hold(scene, Canvas.KEY_NUM6, 300);
		synchronized (scene) {
			scene.addItem(8);
			scene.health = 5;
			scene.potions = 6;
			scene.setStage(16, 3);
		}
		int x = scene.playerX;
		int y = scene.playerY;
		Phone.command(BaseScreen.backCommand);
		Phone.waitShown(GameMIDlet.instance.title);
		Phone.command(BaseScreen.exitCommand);

		GameMIDlet next = Phone.start();
		GameScreen again = next.scene;
		next.title.pointerPressed(0, 0);
		Phone.command(BaseScreen.continueCommand);
		Phone.waitShown(again);
		Phone.waitUntil("play", () -> GameScreen.gameState == 1);
		assertEquals(2, GameScreen.currentFloor);
		assertEquals(x, again.playerX);
		assertEquals(y, again.playerY);
		assertEquals(5, again.health);
		assertEquals(6, again.potions);
		assertEquals(3, again.getStage(16));
		boolean ring = false;
		for (int i = 0; i < 12; i++)
			ring |= again.slotItems[i] == 8;
		assertTrue("the ring", ring);
	}
}
