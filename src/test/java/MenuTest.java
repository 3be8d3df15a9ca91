/*
 * Drives the title menu in the emulator, started once for the class: the info and about forms, the
 * sound switch, and Back followed by Continue keeping the game. Before each test, a shown game is
 * left with Back and the title is tapped, as Phone.newGame does before choosing a command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
	private static GameMIDlet midlet;

	@BeforeClass
	public static void start() throws Exception
	{
		midlet = Phone.start();
	}

	@Before
	public void atTheMenu() throws Exception
	{
		if (Phone.shown() == midlet.scene)
			Phone.command(BaseScreen.backCommand);
		Phone.waitShown(midlet.title);
		midlet.title.pointerPressed(10, 10);
	}

	@Test
	public void infoAndAboutOpenTheirFormsAndBackReturns() throws Exception
	{
		Phone.command(BaseScreen.infoCommand);
		Phone.waitUntil("a form", () -> Phone.shown() instanceof Form);
		Form form = (Form) Phone.shown();
		assertEquals(GameScreen.getText(1), form.getTitle());
		// The info form carries the MIDlet's instructions.
		assertTrue(((StringItem) form.get(0)).getText().indexOf("5 or fire") >= 0);
		Phone.command(BaseScreen.backCommand);
		Phone.waitShown(midlet.title);

		Phone.command(BaseScreen.aboutCommand);
		Phone.waitShown(form);
		assertEquals(GameScreen.getText(11), form.getTitle());
		assertTrue(((StringItem) form.get(0)).getText().indexOf("Copyright") >= 0);
		Phone.command(BaseScreen.backCommand);
		Phone.waitShown(midlet.title);
	}

	@Test
	public void soundOffStopsTheMusicAndSoundOnTurnsItBack() throws Exception
	{
		Phone.command(BaseScreen.soundOffCommand);
		// Reflection reads the private static enabled field, so no instance is passed.
		assertEquals(Boolean.FALSE, Phone.field(MusicPlayer.class, null, "enabled"));
		// After each choice the menu offers only the opposite sound command.
		assertFalse(Phone.commands(midlet.title).contains(BaseScreen.soundOffCommand));
		Phone.command(BaseScreen.soundOnCommand);
		assertEquals(Boolean.TRUE, Phone.field(MusicPlayer.class, null, "enabled"));
		assertFalse(Phone.commands(midlet.title).contains(BaseScreen.soundOnCommand));
		assertTrue(Phone.commands(midlet.title).contains(BaseScreen.soundOffCommand));
	}

	@Test
	public void newGameThenBackThenContinueKeepsTheGame() throws Exception
	{
		GameScreen scene = Phone.newGame(midlet);
		Phone.hold(scene, Canvas.KEY_NUM6, 300);
		int x = scene.playerX;
		// The hero starts at x 18 * 12, so holding 6 for 300 ms must have moved it to the right.
		assertTrue("walked", x > 18 * 12);

		Phone.command(BaseScreen.backCommand);
		Phone.waitShown(midlet.title);
		Phone.command(BaseScreen.continueCommand);
		Phone.waitShown(scene);
		assertEquals(x, scene.playerX);
	}
}
