import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Base of the tests that play: the MIDlet starts once, and every test begins with a new game.
 */
public abstract class Play
{
	protected static GameMIDlet midlet;
	protected GameScreen scene;

	@BeforeClass
	public static void start() throws Exception
	{
		midlet = Phone.start();
	}

	@Before
	public void newGame() throws Exception
	{
		// A test that ended in play goes back to the menu first.
		if (Phone.shown() == midlet.scene)
			Phone.command(BaseScreen.backCommand);
		Phone.waitShown(midlet.title);
		scene = Phone.newGame(midlet);
	}

	protected String line()
	{
		String[] lines = scene.dialogLines;
		// dialogIndex selects the line currently shown.
		return lines == null ? null : lines[scene.dialogIndex];
	}

	/**
	 * Reads the shown lines to their end.
	 */
	protected void read() throws Exception
	{
		// Presses 6 until no lines are left, or until lines marked dialogNearPlayer are shown.
		while (scene.dialogLines != null && !scene.dialogNearPlayer)
			Phone.press(scene, Canvas.KEY_NUM6);
	}

	/**
	 * Presses * until the item is held.
	 */
	protected void select(int item) throws Exception
	{
		// At most 12 presses of *, then it fails if the item is still not held.
		for (int i = 0; i < 12 && scene.slotItems[scene.selectedSlot] != item; i++)
			Phone.press(scene, Canvas.KEY_STAR);
		assertEquals(item, scene.slotItems[scene.selectedSlot]);
	}

	/**
	 * Walks up into the entrance at the tile.
	 */
	protected void enter(int column, int row) throws Exception
	{
		// The hero starts two rows below the entrance, and 600 ms of walking up reaches it.
		Phone.place(scene, column, row + 2);
		Phone.hold(scene, Canvas.KEY_NUM2, 600);
		Phone.waitUntil("the cave", () -> GameScreen.gameState == 9);
	}

	/**
	 * Opens the gate and walks into cave 2 behind it.
	 */
	protected void enterCaveTwo() throws Exception
	{
		// Zeroing this entry opens the gate. The table is static, so the gate stays open for later
		// tests in this JVM.
		GameScreen.levelTable[2][6] = 0;
		enter(75, 3);
	}

	/**
	 * Enters cave 2 and walks from near its top into entrance 9.
	 */
	protected void enterTheLastCave() throws Exception
	{
		enterCaveTwo();
		synchronized (scene) {
			scene.playerX = 105 * 12;
			scene.playerY = 3 * 12;
		}
		Phone.hold(scene, Canvas.KEY_NUM2, 800);
		Phone.waitUntil("the last cave", () -> GameScreen.currentLevel == 9);
	}
}
