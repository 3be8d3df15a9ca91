/*
 * Chooses Back and then Exit, checks that the MIDlet is gone and the scene is exiting, then starts
 * the MIDlet again and expects it to find a save to continue.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitClosesTheMidletAndSavesTheGameInPlay() throws Exception
	{
		GameScreen scene = Phone.newGame();
		GameMIDlet first = GameMIDlet.instance;
		Phone.command(BaseScreen.backCommand);
		Phone.waitShown(first.title);
		Phone.command(BaseScreen.exitCommand);
		assertNotSame(first, MIDletBridge.getCurrentMIDlet());
		assertTrue(scene.exiting);

		GameMIDlet next = Phone.start();
		assertTrue("a save to continue", next.scene.isSaveReady());
	}
}
