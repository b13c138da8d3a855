import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Screens: 0 logo, sound choice and title (menuCanvas), 1 the status form that
 * SmsMessenger writes to, 16 + n menu n (menuCanvas draws menu 1, screen 17). The race runs on
 * canvas.
 */
public final class DirtyBiker extends MIDlet implements CommandListener {
	private static Canvas currentCanvas;
	Display display;
	int screen;
	// 10 * menu + item of the last menu choice
	int menuIndex;
	GameData settings;
	GameCanvas canvas;
	GameCanvas2 menuCanvas;
	// sounds 1..4; a slot stays null when its player cannot be created
	Player[] players = new Player[5];
	boolean soundOn;
	String smsPort;
	String replyNumber;
	Form statusForm;
	private Command startCommand = new Command("Start", Command.SCREEN, 1);
	private Command exitCommand = new Command("Exit", Command.EXIT, 2);
	private Command selectCommand = new Command("Select", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.BACK, 2);

	// Records the canvas on show, so that startApp can show it again after pauseApp.
	static void setCurrentCanvas(Canvas c) {
		currentCanvas = c;
	}

	protected void startApp() {
		if (display != null) {
			display.setCurrent(currentCanvas);
			return;
		}
		display = Display.getDisplay(this);
		KeyValueResources config = new KeyValueResources("/config.txt");
		smsPort = config.lookup("SmsPort");
		replyNumber = config.lookup("ReplyNumber");
		settings = new GameData(config);
		menuCanvas = new GameCanvas2(this);
		menuCanvas.addCommand(selectCommand);
		menuCanvas.addCommand(backCommand);
		menuCanvas.setCommandListener(this);
		canvas = new GameCanvas(this, settings);
		// the race is drawn for the whole 240 x 400 screen
		canvas.setFullScreenMode(true);
		statusForm = new Form("Status");
		statusForm.addCommand(startCommand);
		statusForm.addCommand(exitCommand);
		statusForm.setCommandListener(this);
		for (int i = 1; i < players.length; i++) {
			try {
				players[i] = Manager.createPlayer(getClass().getResourceAsStream("/sound" + i + ".mid"), "audio/midi");
			} catch (Exception e) {
				System.out.println("No sound " + i + ": " + e);
			}
		}
		new SmsMessenger(this);
		screen = 0;
		display.setCurrent(menuCanvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		settings.saveState(false);
	}

	// Screen 1, the status form, is the one screen shown this way.
	void setScreen(int screen) {
		this.screen = screen;
		display.setCurrent(statusForm);
	}

	// Called on every pass while the title shows: the title stays until it is touched or a key.
	void showScreen(int screen) {
	}

	void showMenu(int menu) {
		screen = 16 + menu;
		menuIndex = 10 * menu + menuCanvas.menuIndex;
		// an alert on show (the download's) stays up until it is dismissed
		if (display.getCurrent() instanceof Alert) {
			display.setCurrent((Alert) display.getCurrent(), menuCanvas);
		} else {
			display.setCurrent(menuCanvas);
		}
	}

	// Called every frame: starts sound n looping unless it plays already, and stops the others.
	void playSound(int n) {
		if (!soundOn || players[n] == null || players[n].getState() == Player.STARTED) {
			return;
		}
		try {
			for (int i = 1; i < players.length; i++) {
				if (players[i] != null && players[i].getState() == Player.STARTED) {
					players[i].stop();
				}
			}
			players[n].setLoopCount(-1);
			players[n].start();
		} catch (Exception e) {
			System.out.println("Sound " + n + ": " + e);
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == startCommand) {
			showMenu(1);
		} else if (c == exitCommand) {
			destroyApp(true);
			notifyDestroyed();
		} else if (c == backCommand) {
			setScreen(1);
		} else if (c == selectCommand) {
			// item 1 races, item 2 is the time trial
			menuIndex = 10 * (screen - 16) + menuCanvas.menuIndex;
			// a stopped game resumes only in its own mode
			if (settings.raceMode != (menuIndex % 10 == 1)) {
				settings.resuming = false;
			}
			settings.raceMode = menuIndex % 10 == 1;
			soundOn = settings.soundEnabled;
			display.setCurrent(canvas);
			canvas.startThread();
		}
	}
}
