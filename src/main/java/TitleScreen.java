/*
 * Runs the title screen. update times a splash image, paint draws it and then the title image, and
 * commandAction handles new game, continue, info, about, sound and exit. update adds elapsed time
 * to splashTimer and requests a redraw on every tick while the splash lasts. After 4000 ms it
 * drops the splash, restarts the timer, and calls proceed when the timer reaches 5000. paint draws
 * only while needsRedraw is set, which onShow, showNotify and each splash tick set. New game or
 * continue calls GameScreen.startGame and marks the screen ready for isReady.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen extends BaseScreen {

	private boolean needsRedraw = true;
	
	private Image titleImage;
	
	private Form optionsForm;
	private Scene listener;
	
	private boolean triggered = false;
	private String infoText;
	private boolean firstFrame = true;
	private boolean ready;
	private Displayable previousDisplayable;
	/**
	 * 0 for none, 1 for new game, 2 for continue; update skips its sleep while this is 1 or 2.
	 */
	private int pendingAction;
	private int splashTimer = 0;
	private Image splashImage;
	private int frameCount;
	private int tickAccumulator;

	public void setInfoText(String text)
	{
		this.infoText = text;
	}

	public void setListener(Scene scene) {
		this.listener = scene;
	}
	
	private void applyPendingAction()
	{
		// Action 1 passes true to start a new game; action 2 passes false.
		GameScreen.startGame(pendingAction == 1);
		ready = true;
		pendingAction = 0;
	}

	public void resetSplashTimer() {
		splashTimer = 0;
	}
	
	public synchronized void commandAction(Command cmd, Displayable d)
	{
		super.commandAction(cmd, d);

		if (cmd == BaseScreen.exitCommand) {
			GameScreen.exit();

			return;
		}
		// Back returns to the screen shown before the form and empties it, so the next info or
		// about text does not follow old content. Returning to this screen restarts the splash
		// timer.
		if ((d == optionsForm) && (cmd == BaseScreen.backCommand)) {
			Display display = Display.getDisplay(this.midlet);
			if (previousDisplayable == this)
				splashTimer = 0;
			display.setCurrent(previousDisplayable);
			previousDisplayable = null;
			while (optionsForm.size() > 0) 
				optionsForm.delete(0);
			return;
		}
		
		if (cmd == BaseScreen.newGameCommand) {
			pendingAction = 1;
			applyPendingAction();
			return;
		}
		if (cmd == BaseScreen.continueCommand) {
			pendingAction = 2;
			applyPendingAction();
			return;
		}

		if (cmd == BaseScreen.infoCommand) {
			optionsForm.setTitle(GameScreen.getText(1));
			optionsForm.append(infoText);
			Display display = Display.getDisplay(this.midlet);
			previousDisplayable = display.getCurrent();
			display.setCurrent(optionsForm);
			return;
		}

		if (cmd == BaseScreen.aboutCommand) {
			optionsForm.setTitle(GameScreen.getText(11));

			optionsForm.append("Fantasy Warrior v1.1.6\nCopyright 2004 Sumea\nwww.sumea.com");
 
			Display display = Display.getDisplay(this.midlet);
			previousDisplayable = display.getCurrent();
			display.setCurrent(optionsForm);
			return;
		}
		if ((cmd == BaseScreen.soundOnCommand) || (cmd == BaseScreen.soundOffCommand)) {
			// Flips settings[1] between 0 and 1, with music enabled at 1. The commands are removed
			// before the listener is told and added back afterwards.
			BaseScreen.settings[1]++;
			
			BaseScreen.settings[1] %= 2;
			
			removeCommands();
			
			this.listener.settingsChanged();
			
			MusicPlayer.setEnabled(BaseScreen.settings[1] == 1);

			addCommands();
		}
	}

	public void onInit(Object arg)
	{
		super.onInit(arg);
		
		try {
			this.splashImage = Image.createImage("/splash.png");
		} catch (Exception ex) {
			this.splashImage = null;
		}
		
		this.optionsForm = new Form("");
		this.optionsForm.addCommand(BaseScreen.backCommand);
		this.optionsForm.setCommandListener(this);
	}
	
	public void onShow()
	{
		try
		{
			this.titleImage = Image.createImage("/title.png");
		} catch (Exception ex) {
		}
		this.pendingAction = 0;
		this.ready = false;
		this.needsRedraw = true;
		
		super.onShow();
	}
	
	/**
	 * Resets the splash screen timer.
	 */
	public void resetTimer() {
		this.splashTimer = 0;
	}

	public void update(int elapsed, int time) {
		try {
			tickAccumulator += elapsed;
			// Once more than 20 ms have built up, frameCount goes up by one and any surplus is
			// dropped.
			if (tickAccumulator > 20) {
				tickAccumulator = 0;
				frameCount += 1;
			}
			
			splashTimer += elapsed;
			if (splashImage != null) {
				needsRedraw = true;
				
				// The splash lasts 4000 ms; after that it is dropped and the timer restarts from 0
				// for the title.
				if (splashTimer < 4000)
					return;
				
				splashImage = null;
				splashTimer = 0;
			}
			
			// Fires when the timer is within one elapsed step of 5000, for example a timer of 4980
			// with 30 elapsed. onHide sets the timer to 100000 so that this cannot fire
			// afterwards.
			if (splashTimer + elapsed >= 5000 && splashTimer <= 5000 && !this.triggered) {
				proceed();
			}
			
			if (firstFrame) {
				firstFrame = false;
				MusicPlayer.playTitle();
			}
			
			switch (pendingAction) {
			case 1:
			case 2:
				return;
			default:
				// Sleeps 10 ms on an idle update and skips the sleep once a game start is pending;
				// any exception ends the update silently.
				Thread.sleep(10);
				break;
			}
			
		} catch (Exception ex) {
			return;
		}	
		return;
	}

	public void paint(Graphics g) {
		if (needsRedraw) {
			// The background is white when the display is not colour and black when it is; the
			// same rule blanks the screen late in the splash.
			if (!Display.getDisplay(midlet).isColor()) {
				g.setColor(255, 255, 255);
			} else {
				g.setColor(0, 0, 0);
			}
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		if (needsRedraw) {
			needsRedraw = false;
			drawSplash(g);
		}
	}
	
	private void drawSplash(Graphics g)
	{
		if (titleImage != null) {
			int n;
			int x, y;
			// Corner of a 128 by 128 area centred on the screen; it goes negative on smaller
			// screens.
			x = ((getWidth() - 128) / 2);
			y = ((getHeight() - 128) / 2);
			if (splashImage != null) {
				// Blank below 1000 ms, the splash centred in the 128 square from 1000 to 3000 ms,
				// then blank until update drops the splash at 4000.
				if (splashTimer >= 3000)
				{
					if (!Display.getDisplay(midlet).isColor()) {
						g.setColor(255, 255, 255);
					} else {
						g.setColor(0, 0, 0);
					}
					
					g.fillRect(0, 0, getWidth(), getHeight());
					return;
				}
				if (splashTimer >= 1000) {
					n = (128 - splashImage.getWidth()) / 2;
					int m = (128 - splashImage.getHeight()) / 2;
					g.drawImage(splashImage, x + n, y + m, Graphics.TOP | Graphics.LEFT);					
				}
				return;
			}
			n = x + (128 - titleImage.getWidth()) / 2;
			int m = y + (128 - titleImage.getHeight()) / 2;
			g.drawImage(titleImage, n, m, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public void onPointerPressed(int x, int y) {
		proceed();
	}

	public void showNotify() {
		super.showNotify();
		this.needsRedraw = true;
	}
	
	public void onHide()
	{
		super.onHide();
		MusicPlayer.stopAndReset();
		
		// With the timer at 100000 and both images dropped, nothing is drawn and proceed is not
		// called until onShow reloads the title image.
		this.splashTimer = 100000;
		this.titleImage = null;
		this.splashImage = null;
	}
	
	public boolean isReady() {
		return this.ready;
	}
}
