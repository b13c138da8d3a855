/*
 * Starts one race at level 1 and checks three things: the idle pause and a stop both leave the
 * race timer still, Select resumes a stopped race with its laps, and the other menu item starts
 * afresh.
 */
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

	// minutes, seconds and ticks (90 a second) as ticks, each field in its range
	private static int ticks(byte[] time) {
		// Example: {1, 2, 3} gives (1 * 60 + 2) * 90 + 3 = 5583 ticks.
		assertTrue(time[1] >= 0 && time[1] < 60 && time[2] >= 0 && time[2] < 90);
		return (time[0] * 60 + time[1]) * 90 + time[2];
	}

	@Test
	public void aMinuteWithoutAKeyPausesAndAKeyResumes() throws Exception {
		// Moving the last input a minute back makes the game pause without a real minute's wait.
		Emulator.set(game.canvas, "lastInputTime", System.currentTimeMillis() - 60000);
		Emulator.waitFor("the pause screen", () -> (Boolean) Emulator.get(game.canvas, "paused"));
		int ticks = ticks(data.raceTime);
		Thread.sleep(1500);
		game.canvas.keyPressed(50);
		assertFalse((Boolean) Emulator.get(game.canvas, "paused"));
		Thread.sleep(300);
		int resumed = ticks(data.raceTime);
		// The 1.5 s sleep alone would be 135 ticks, so a gain under 90 ticks shows the paused time
		// was not counted.
		assertTrue("the pause is not timed: " + ticks + " then " + resumed, resumed >= ticks && resumed < ticks + 90);
	}

	@Test
	public void theStopSquareReturnsToTheMenuAndSelectResumes() throws Exception {
		Emulator.waitFor("an AI lap", () -> data.laps[1] + data.laps[2] + data.laps[3] > 0);
		// A touch near the top right corner hits the stop square.
		game.canvas.pointerPressed(220, 20);
		Emulator.waitForMenu(game);
		int laps = data.laps[1] + data.laps[2] + data.laps[3];
		int ticks = ticks(data.raceTime);
		Thread.sleep(1500);

		// The menu still points at item 1, the race, so the mode is unchanged and Select resumes.
		game.menuCanvas.keyPressed(-6);
		Emulator.waitFor("the race", () -> game.display.getCurrent() == game.canvas);
		Thread.sleep(300);
		assertTrue("laps kept", data.laps[1] + data.laps[2] + data.laps[3] >= laps);
		int resumed = ticks(data.raceTime);
		assertTrue("timer kept, not counting the stop: " + ticks + " then " + resumed, resumed >= ticks && resumed < ticks + 90);
		assertTrue(data.raceStarted);
		assertFalse(data.stopped);

		// the other item does not resume the stopped race: a fresh time trial
		Emulator.stop(game);
		// Down moves to item 2; the mode differs, so commandAction clears resuming.
		game.menuCanvas.keyPressed(-2);
		game.menuCanvas.keyPressed(-6);
		Emulator.waitFor("the time trial", () -> game.display.getCurrent() == game.canvas);
		Thread.sleep(300);
		assertFalse("countdown again", data.raceStarted);
		assertEquals(0, ticks(data.raceTime) + data.laps[1] + data.laps[2] + data.laps[3]);
	}
}
