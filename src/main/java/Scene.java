import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Base of the game screen: a canvas that hands each key on with its game action, and moves
 * between play and the title menu.
 */
public abstract class Scene extends Canvas implements CommandListener
{
	public void enter(Object arg) throws IOException
	{
		// Back is added once here, and it stays the only command during play.
		addCommand(BaseScreen.backCommand);
		setCommandListener(this);
	}

	/**
	 * Shows the game; a new game has been set up by the caller.
	 */
	public void restartGame()
	{
		Display.getDisplay(GameMIDlet.instance).setCurrent(this);
	}

	public void resume()
	{
		// Unlike restartGame, resume keeps the game state as it was.
		Display.getDisplay(GameMIDlet.instance).setCurrent(this);
	}

	/**
	 * Leaves play for the title menu.
	 */
	public void stop()
	{
		// This needs GameMIDlet.instance and its title, both set in startApp.
		Display.getDisplay(GameMIDlet.instance).setCurrent(GameMIDlet.instance.title);
	}

	public void quit()
	{
	}

	public void settingsChanged()
	{
	}

	public abstract void keyPressed(int keyCode, int gameAction);

	public abstract void keyReleased(int keyCode, int gameAction);

	public abstract void keyRepeated(int keyCode, int gameAction);

	public abstract void tick(int elapsed, int time);

	protected void keyPressed(int keyCode)
	{
		// The platform supplies the game action for the key code, or 0 when the key has none.
		keyPressed(keyCode, getGameAction(keyCode));
	}

	protected void keyReleased(int keyCode)
	{
		keyReleased(keyCode, getGameAction(keyCode));
	}

	protected void keyRepeated(int keyCode)
	{
		keyRepeated(keyCode, getGameAction(keyCode));
	}

	/**
	 * The only command during play is Back.
	 */
	public void commandAction(Command cmd, Displayable d)
	{
		// Every command goes to stop(), since Back is the only one added.
		stop();
	}
}
