import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator's Headless mode inside the test's JVM, its record store in
 * files under a new home folder, and works its keys and commands as a user would.
 */
public class Phone
{
	private static File home;

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	public static GameMIDlet start() throws Exception
	{
		if (home == null) {
			// The temp file gives a unique name, which is then replaced by a folder of that name.
			home = File.createTempFile("phone", "");
			home.delete();
			home.mkdirs();
			// user.home is set once, before the first start. Later starts in this JVM find the
			// same record store, so a save survives a restart.
			System.setProperty("user.home", home.getPath());
		}
		// With the system class loader, the MIDlet's static fields, such as GameMIDlet.instance,
		// are the ones the test reads.
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMIDlet"});
		GameMIDlet midlet = GameMIDlet.instance;
		waitUntil("the title", () -> shown() == midlet.title);
		return midlet;
	}

	/**
	 * Starts the MIDlet and a new game, and waits until the hero can walk.
	 */
	public static GameScreen newGame() throws Exception
	{
		return newGame(start());
	}

	/**
	 * Chooses New game at the title menu, skips the story and reads the first lines.
	 */
	public static GameScreen newGame(GameMIDlet midlet) throws Exception
	{
		midlet.title.pointerPressed(0, 0);
		command(BaseScreen.newGameCommand);
		GameScreen scene = midlet.scene;
		waitUntil("the story", () -> GameScreen.gameState == 1 && scene.introShown);
		press(scene, Canvas.KEY_NUM5);
		waitUntil("the first lines", () -> scene.dialogLines != null);
		while (scene.dialogLines != null)
			press(scene, Canvas.KEY_NUM6);
		return scene;
	}

	/**
	 * Puts the hero at a tile of the overworld, as if it had walked there.
	 */
	public static void place(GameScreen scene, int column, int row)
	{
		synchronized (scene) {
			// Each floor is 20 columns wide: column 24 is on floor 2.
			GameScreen.currentFloor = column / 20 + 1;
			scene.loadOverworld(GameScreen.currentFloor, 1);
			scene.playerX = column * 12;
			scene.playerY = row * 12;
			scene.updateCamera();
		}
	}

	/**
	 * Waits for the next few ticks of the game.
	 */
	public static void ticks(int n) throws Exception
	{
		// 60 ms a tick, a little longer than the game's 50 ms sleep.
		Thread.sleep(n * 60);
	}

	public static void waitShown(Displayable d) throws Exception
	{
		waitUntil(d.getClass().getName() + " shown", () -> shown() == d);
	}

	public static Displayable shown()
	{
		return Display.getDisplay(GameMIDlet.instance).getCurrent();
	}

	public static void press(Scene scene, int keyCode) throws Exception
	{
		hold(scene, keyCode, 60);
	}

	public static void hold(Scene scene, int keyCode, int ms) throws Exception
	{
		// Keys go straight to the scene on the test thread.
		scene.keyPressed(keyCode);
		Thread.sleep(ms);
		scene.keyReleased(keyCode);
		// The pause after release gives the game a frame to see it.
		Thread.sleep(60);
	}

	/**
	 * Holds the key down until the condition holds.
	 */
	public static void walkUntil(Scene scene, int keyCode, String what, Condition condition) throws Exception
	{
		scene.keyPressed(keyCode);
		try {
			waitUntil(what, condition);
		} finally {
			// The key is released even when the wait fails, so later tests don't start with it
			// held down.
			scene.keyReleased(keyCode);
		}
	}

	/**
	 * Chooses a command of the shown screen, as its soft key would.
	 */
	public static void command(Command cmd) throws Exception
	{
		Displayable d = shown();
		// The command must be offered before it is sent to the listener of the shown screen.
		waitUntil(cmd.getLabel() + " offered", () -> commands(d).contains(cmd));
		GameMIDlet midlet = GameMIDlet.instance;
		if (d == midlet.scene)
			midlet.scene.commandAction(cmd, d);
		else
			midlet.title.commandAction(cmd, d);
	}

	public static Vector commands(Displayable d) throws Exception
	{
		// getCommands is not public on the emulator's Displayable, so reflection is used.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(d);
	}

	public static Object field(Class c, Object o, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	public static void waitUntil(String what, Condition condition) throws Exception
	{
		// A condition gets 15 s, checked every 20 ms, before the test fails naming what was
		// awaited.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				Assert.fail("waited in vain for " + what);
			Thread.sleep(20);
		}
	}
}
