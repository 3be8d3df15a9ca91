/*
 * Starts the midlet and follows its title screen from the splash to the menu: at first the splash
 * image is set and there are no commands, then the splash field clears, the music player appears,
 * and once exit is listed the whole menu is checked.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StartTest
{
	@Test
	public void theSplashThenTheTitleWithItsMusicThenTheMenu() throws Exception
	{
		TitleScreen title = Phone.start().title;
		assertSame(title, Phone.shown());
		assertNotNull("the splash", Phone.field(TitleScreen.class, title, "splashImage"));
		assertTrue("no menu yet", Phone.commands(title).isEmpty());
		Phone.waitUntil("the title", () -> Phone.field(TitleScreen.class, title, "splashImage") == null);
		Phone.waitUntil("the title music", () -> Phone.field(MusicPlayer.class, null, "currentPlayer") != null);
		Phone.waitUntil("the menu", () -> Phone.commands(title).contains(BaseScreen.exitCommand));
		Vector menu = Phone.commands(title);
		assertTrue(menu.contains(BaseScreen.newGameCommand));
		// A fresh start has no save, so continue must be left out.
		assertFalse("no save to continue", menu.contains(BaseScreen.continueCommand));
		assertTrue(menu.contains(BaseScreen.infoCommand));
		assertTrue(menu.contains(BaseScreen.aboutCommand));
		assertTrue(menu.contains(BaseScreen.soundOffCommand));
		assertTrue(menu.contains(BaseScreen.exitCommand));
	}
}
