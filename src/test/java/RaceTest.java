/*
 * Runs races through the finish screen: on each of levels 1 to 4 an AI car must complete a lap, a
 * lost race repeats its level and a won race moves on.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
	private static DirtyBiker game;
	private static GameData data;

	@BeforeClass
	public static void startRace() throws Exception {
		game = Emulator.startRace();
		data = game.settings;
	}

	// key 5 on the finish screen, the player placed first or second
	private static void finish(int position) {
		data.finished[0] = true;
		data.positions[0] = position;
		game.canvas.keyPressed(53);
	}

	@Test
	public void aiCarsLapOnEveryShippedLevel() throws Exception {
		for (int level = 1; level <= 4; level++) {
			data.level = level;
			// Second place loses, so key 5 reruns the level just set, with the laps reset.
			finish(2);
			assertEquals(0, data.laps[1] + data.laps[2] + data.laps[3]);
			Emulator.waitFor("the countdown on level " + level, () -> data.raceStarted);
			// Under 30 ticks, a third of a second at 90 ticks a second, right after the countdown
			// ends.
			assertTrue("the timer starts after the countdown", data.raceTime[0] == 0 && data.raceTime[1] == 0 && data.raceTime[2] < 30);
			Emulator.waitFor("an AI lap on level " + level, () -> data.laps[1] + data.laps[2] + data.laps[3] > 0);
		}
	}

	@Test
	public void aWonRaceMovesOnALostOneIsRunAgain() throws Exception {
		data.level = 2;
		int unlocked = data.unlockLevelRace;
		finish(2);
		assertEquals(2, data.level);
		assertEquals(unlocked, data.unlockLevelRace);
		assertFalse("the race starts again", data.finished[0]);

		// First place wins, so the level and the race unlock counter both go up by one.
		finish(1);
		assertEquals(3, data.level);
		assertEquals(unlocked + 1, data.unlockLevelRace);
	}
}
