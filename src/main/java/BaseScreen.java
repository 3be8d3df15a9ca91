import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Base of the menu screens: the menu commands, the settings, and the show and hide hooks.
 */
public abstract class BaseScreen extends Canvas implements CommandListener
{
	/**
	 * The labels come from GameScreen.getText. The priorities set the menu order, and both sound
	 * commands share priority 5 because only one of them is offered at a time.
	 */
	public static final Command newGameCommand = new Command(GameScreen.getText(0), Command.SCREEN, 1);
	public static final Command continueCommand = new Command(GameScreen.getText(2), Command.SCREEN, 2);
	public static final Command infoCommand = new Command(GameScreen.getText(1), Command.SCREEN, 3);
	public static final Command aboutCommand = new Command(GameScreen.getText(11), Command.SCREEN, 4);
	public static final Command soundOnCommand = new Command(GameScreen.getText(3), Command.SCREEN, 5);
	public static final Command soundOffCommand = new Command(GameScreen.getText(4), Command.SCREEN, 5);
	public static final Command exitCommand = new Command(GameScreen.getText(5), Command.EXIT, 6);
	public static final Command backCommand = new Command(GameScreen.getText(6), Command.BACK, 1);

	/**
	 * settings[1] is the sound: 1 on, 0 off.
	 */
	public static int[] settings = new int[] {0, 1};

	public GameMIDlet midlet;

	// Set once proceed() has shown the menu; from then on every show refreshes it.
	private boolean menuShown = false;

	public void onInit(Object arg)
	{
		this.midlet = (GameMIDlet) arg;
		setCommandListener(this);
	}

	public void onShow()
	{
		// Before proceed() the screen has no menu, so showing it adds no commands.
		if (menuShown) {
			// Everything is removed before the add. Adding a command that is already there does
			// nothing, so without this a stale sound command or Continue would stay.
			removeCommands();
			addCommands();
		}
	}

	public void onHide()
	{
	}

	public void showNotify()
	{
		onShow();
	}

	protected void hideNotify()
	{
		onHide();
	}

	public void commandAction(Command cmd, Displayable d)
	{
	}

	/**
	 * Shows the menu.
	 */
	public void proceed()
	{
		menuShown = true;
		removeCommands();
		addCommands();
	}

	protected void pointerPressed(int x, int y)
	{
		onPointerPressed(x, y);
	}

	public void onPointerPressed(int x, int y)
	{
	}

	/**
	 * Continue is offered only while the game has a save; the sound command offers the other state.
	 */
	public void addCommands()
	{
		addCommand(newGameCommand);
		// onInit must have run first, because midlet is null until then.
		if (midlet.scene.isSaveReady())
			addCommand(continueCommand);
		addCommand(infoCommand);
		addCommand(aboutCommand);
		// This offers the command that switches to the other state: sound on shows "off".
		addCommand(settings[1] == 1 ? soundOffCommand : soundOnCommand);
		addCommand(exitCommand);
	}

	public void removeCommands()
	{
		removeCommand(newGameCommand);
		removeCommand(continueCommand);
		removeCommand(infoCommand);
		removeCommand(aboutCommand);
		removeCommand(soundOnCommand);
		removeCommand(soundOffCommand);
		removeCommand(exitCommand);
	}
}
