import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host inside the test JVM (one per test class) and
 * waits on its state.
 */
final class Emulator {
	static DirtyBiker start() throws Exception {
		new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DirtyBiker"})).start();
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null);
		DirtyBiker game = (DirtyBiker) MIDletBridge.getCurrentMIDlet();
		waitFor("the logo", () -> game.menuCanvas != null && game.display.getCurrent() == game.menuCanvas);
		return game;
	}

	/** From the start to the menu: sound off (DOWN, FIRE), a touch on the title, status screen, Start. */
	static DirtyBiker startToMenu() throws Exception {
		DirtyBiker game = start();
		waitFor("the sound choice", () -> (Boolean) get(game.menuCanvas, "soundChoiceShown"));
		game.menuCanvas.keyPressed(-2);
		game.menuCanvas.keyPressed(-5);
		game.menuCanvas.pointerPressed(120, 390);
		waitFor("the status screen", () -> game.display.getCurrent() == game.statusForm);
		game.commandAction((javax.microedition.lcdui.Command) get(game, "startCommand"), game.statusForm);
		waitFor("the menu", () -> game.display.getCurrent() == game.menuCanvas);
		return game;
	}

	/** From the start to a race on level 1, with the sound off. */
	static DirtyBiker startRace() throws Exception {
		DirtyBiker game = startToMenu();
		play(game, 1, 1);
		return game;
	}

	/** Select on the menu item (1 race, 2 time trial) at the level, up to the end of the countdown. */
	static void play(DirtyBiker game, int item, int level) throws Exception {
		game.settings.level = level;
		while (game.menuCanvas.menuIndex < item) {
			game.menuCanvas.keyPressed(-2);
		}
		while (game.menuCanvas.menuIndex > item) {
			game.menuCanvas.keyPressed(-1);
		}
		game.menuCanvas.keyPressed(-6);
		waitFor("a new race", () -> !game.settings.raceStarted);
		waitFor("the countdown", () -> game.settings.raceStarted);
	}

	/** Stops a game (right soft key, or an alert dismissed) and waits until it is parked behind the menu. */
	static void stop(DirtyBiker game) throws Exception {
		if (game.display.getCurrent() == game.canvas) {
			game.canvas.keyPressed(-7);
		} else {
			game.display.setCurrent(game.menuCanvas);
		}
		waitForMenu(game);
	}

	static void waitForMenu(DirtyBiker game) throws Exception {
		waitFor("the menu", () -> game.display.getCurrent() == game.menuCanvas && game.settings.stopped
				&& !(Boolean) get(game.canvas, "stopRequested") && game.canvas.gameThread.getState() == Thread.State.WAITING);
	}

	/** Moves the player to the left lane, heading down with its front in the given tile row. */
	static void placePlayer(GameData data, int row) {
		data.scrollX = 0;
		data.scrollY = 0;
		data.viewX = 0;
		data.viewY = 0;
		data.carDirection[0] = 8;
		data.carX[0] = 48;
		data.carY[0] = row * 16 - 31;
	}

	static Object get(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
