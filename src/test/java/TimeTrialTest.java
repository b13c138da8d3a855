/*
 * Drives the player through the lap gates of level 1 in a time trial by moving the car directly,
 * and checks that one lap finishes the trial and unlocks level 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TimeTrialTest {
	private static int frontRow(GameData data) {
		// Inverse of placePlayer with the scroll at zero: row 8 gives carY 97, and (97 + 31) / 16
		// = 8.
		return (data.carY[0] + data.scrollY + 31) / 16;
	}

	@Test
	public void oneLapThroughTheGatesInOrderFinishesTheTrial() throws Exception {
		DirtyBiker game = Emulator.startToMenu();
		Emulator.play(game, 2, 1);
		GameData data = game.settings;
		int aiX = data.carX[1];
		Emulator.waitFor("the arming row", () -> data.lapArmed[0]);

		// the finish row before the checkpoint disarms; row 10 arms again
		Emulator.placePlayer(data, 8);
		Emulator.waitFor("row 11", () -> frontRow(data) >= 11);
		assertEquals(0, data.laps[0]);
		assertTrue(data.lapArmed[0]);

		// armed, then checkpoint row 7, then finish row 9
		Emulator.placePlayer(data, 3);
		Emulator.waitFor("a lap", () -> data.laps[0] == 1);
		Emulator.waitFor("the finish screen", () -> data.finished[0]);
		// AI cars stay put in a time trial.
		assertEquals("no AI car drives", aiX, data.carX[1]);

		game.canvas.keyPressed(53);
		assertEquals(2, data.level);
		assertEquals(1, data.unlockLevelTime);
		assertFalse(data.finished[0]);
	}
}
