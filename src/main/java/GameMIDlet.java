/*
 * Starts the game once and keeps it running. startApp builds the game scene and then the title
 * screen, which is given the scene as its listener and the instructions as its info text. It then
 * starts the music, shows the title and starts a thread running this class's loop. About every 50
 * ms the loop passes the time since its last pass, and the time since the start, to whichever of
 * the title or the scene is shown, and repaints it. The loop ends once the scene is exiting. Game
 * text is looked up by number through getString.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The start: builds the game and the title screen, shows the title, and runs the loop that
 * updates and repaints whichever of the two is shown.
 */
public class GameMIDlet extends MIDlet implements Runnable
{
	/**
	 * The loop sleeps this long after its work, so passes are at least 50 ms apart; 10 ms of work
	 * makes them about 60 ms apart.
	 */
	private static final int FRAME = 50;

	/**
	 * The info form shows this text; MenuTest looks for "5 or fire" in it.
	 */
	private static final String INSTRUCTIONS = "Walk with 2, 4, 6 and 8 or the arrows, and with 1, 3, 7 and 9 "
			+ "across. 5 or fire uses the held item: the sword strikes, the bubble talks, and a held item "
			+ "is given to the one you face. * changes the held item, 0 shows your items and karma, "
			+ "# the map. Walk over things to take them, and into a monster while facing it to strike. "
			+ "Back returns to the menu.";

	/**
	 * Callers and tests reach these texts by position through getString, so inserting or removing
	 * an entry shifts the number of every text after it.
	 */
	private static final String[] TEXTS = new String[] {
		// 0: the story at the start
		"Long ago the valley lived in peace. Then monsters crept out of the caves, and the old gate "
				+ "in the east was sealed. The wise man says a brave heart may open it again, if it "
				+ "helps the people on the way and harms none of them. Your journey starts today.",
		"Take this potion. It will make you stronger.",
		"Welcome, stranger! Many here need a helping hand. Talk to everyone.",
		"I lost my ring in a cave. Would you bring it back to me?",
		"My ring! Thank you. Take my axe: it cuts any bush.",
		"These caves go deep. Mind the monsters, and never strike a friend.",
		"A thief took my amulet. Without it I cannot go home.",
		"My amulet! Thank you. Now I only wait for my friend.",
		"We are together again! Take this gold gem as our thanks.",
		"The fisherman is sad. The letter he waited for is lost.",
		// 10
		"They say the letter fell into the cave behind the bushes.",
		"You found the lost letter!",
		"A letter from my son was lost. Have you seen it?",
		"My son's letter! Take my flute, I play no more.",
		"You are hurt. Let me heal you.",
		"I used to play the flute for my friend. I wish I had one.",
		"A flute! Now my friend will hear me.",
		"You came all this way. The valley is safe again.",
		"Hero, you have opened the sealed gate.",
		"The monsters are leaving the caves.",
		// 20
		"Go home now. Your name will be remembered.",
		"Bring me the four gems of the caves: red, blue, green and gold. Then the gate will open.",
		"That is one of the gems. Bring me the rest.",
		"That is not what I asked for.",
		"All four gems! Now the gate can open.",
		"Go east to the gate. It is open for you.",
		"You found an amulet!",
		"You found an axe!",
		"You found a red gem!",
		"You found a blue gem!",
		// 30
		"You found a green gem!",
		"You found a gold gem!",
		"You found a flute!",
		"You found a ring!",
		"I do not heal those who hurt the innocent.",
		"Get ready!",
		"The end",
		"You struck a friend. Your karma falls.",
		"Your karma falls again. People fear you now.",
		"At last, my friend! Come and see us together.",
		// 40
		"You look well. Come back when you are hurt.",
		"Press 5 to",
		"start again",
		"Walk with 2, 4, 6 and 8.",
		"Talk with 5 while the bubble is held.",
		"Press * to change the held item.",
		"Press 0 for your items, # for the map.",
		"A monster! Walk into it while you face it to strike.",
		"When it strikes first, you lose health.",
		"You can flee through the gap on the right, at a cost.",
		// 50: the story at the end
		"The gate stands open and the caves are quiet. The people of the valley come out of their "
				+ "houses to thank the hero, and the wise man smiles. Peace has come back.",
		"You died",
		"All is lost.",
		"Are you still there?",
		"Harm no one who means you no harm.",
		"The air is warm here.",
		"You hear voices ahead.",
		"Someone waits for you.",
		// 58 to 74: the characters' names
		"Tom",
		"Mira",
		// 60
		"Miner",
		"Lena",
		"Hermit",
		"Nomad",
		"Monk",
		"Ann",
		"Ben",
		"Fisherman",
		"Healer",
		"Piper",
		// 70
		"Digger",
		"Pilgrim",
		"Guardian",
		"Keeper",
		"Wise man"
	};

	/**
	 * Set before the scene is built; Scene and the tests reach the Display through it.
	 */
	public static GameMIDlet instance;

	public GameScreen scene;
	public TitleScreen title;

	/**
	 * There is no range check: a number outside 0 to 74 throws ArrayIndexOutOfBoundsException.
	 */
	public static String getString(int n)
	{
		return TEXTS[n];
	}

	protected void startApp() throws MIDletStateChangeException
	{
		// startApp runs again after a pause; this guard keeps the existing game and loop thread
		// instead of building a second set.
		if (scene != null)
			return;
		instance = this;
		scene = new GameScreen();
		try {
			// An IOException from entering the scene becomes a MIDletStateChangeException, so the
			// MIDlet does not start.
			scene.enter(new ScreenMetrics());
		} catch (IOException ex) {
			throw new MIDletStateChangeException(ex.toString());
		}
		// The title is built after the scene, because setListener hands it the scene.
		title = new TitleScreen();
		title.onInit(this);
		title.setListener(scene);
		title.setInfoText(INSTRUCTIONS);
		MusicPlayer.init(this);
		// The title is made current before the loop starts, so the first pass already finds a
		// screen it knows.
		Display.getDisplay(this).setCurrent(title);
		new Thread(this).start();
	}

	protected void pauseApp()
	{
		// Pausing leaves play for the title menu.
		scene.stop();
	}

	/**
	 * The game is saved once, whether Exit or the phone ends the MIDlet.
	 */
	protected void destroyApp(boolean unconditional)
	{
		// quit runs here only when the scene is not already exiting, so an Exit that already quit
		// the game is not followed by a second quit.
		if (!scene.exiting)
			scene.quit();
	}

	public void run()
	{
		// start fixes time zero for the running total; last fixes the time of the previous pass,
		// so the first pass sees 0 ms elapsed.
		long start = System.currentTimeMillis();
		long last = start;
		// The flag is checked once per pass, so one more update can still follow the moment it is
		// set.
		while (!scene.exiting) {
			long now = System.currentTimeMillis();
			// The running total is also cast to int. It stays positive for 2^31 - 1 ms, about 24.8
			// days.
			int elapsed = (int) (now - last);
			last = now;
			// When neither screen is current, for example while an info form is open, nothing is
			// updated. last still moves on every pass, so the next elapsed covers one pass, not
			// the whole time away; the total still counts that time.
			Displayable shown = Display.getDisplay(this).getCurrent();
			if (shown == title) {
				title.update(elapsed, (int) (now - start));
				title.repaint();
			} else if (shown == scene) {
				scene.tick(elapsed, (int) (now - start));
				scene.repaint();
			}
			try {
				// The sleep is fixed rather than reduced by the work time, and an interrupt only
				// cuts it short.
				Thread.sleep(FRAME);
			} catch (InterruptedException ex) {
			}
		}
	}
}
