import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class PauseAndStopTest {
	private static DirtyBiker game;
	private static GameData data;

	@BeforeClass
	public static void startRace() throws Exception {
		game = Emulator.startRace();
		data = game.settings;
	}

	@Test
	public void aMinuteWithoutAKeyPausesAndAKeyResumes() throws Exception {
		Emulator.set(game.canvas, "lastInputTime", System.currentTimeMillis() - 60000);
		Emulator.waitFor("the pause screen", () -> (Boolean) Emulator.get(game.canvas, "paused"));
		game.canvas.keyPressed(50);
		assertFalse((Boolean) Emulator.get(game.canvas, "paused"));
	}

	@Test
	public void theStopSquareReturnsToTheMenuAndSelectResumes() throws Exception {
		Emulator.waitFor("an AI lap", () -> data.laps[1] + data.laps[2] + data.laps[3] > 0);
		game.canvas.pointerPressed(220, 20);
		Emulator.waitForMenu(game);
		int laps = data.laps[1] + data.laps[2] + data.laps[3];
		int seconds = data.raceTime[1];
		assertTrue(seconds > 0);

		game.menuCanvas.keyPressed(-6);
		Emulator.waitFor("the race", () -> game.display.getCurrent() == game.canvas);
		Thread.sleep(300);
		assertTrue("laps kept", data.laps[1] + data.laps[2] + data.laps[3] >= laps);
		assertTrue("timer kept", data.raceTime[1] >= seconds);
		assertTrue(data.raceStarted);
		assertFalse(data.stopped);
	}
}
