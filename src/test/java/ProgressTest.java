/*
 * Checks that progress and record times are read back from the record stores by a second GameData,
 * and that a race record is replaced only by a strictly faster time.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProgressTest {
	private static DirtyBiker game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Emulator.startToMenu();
	}

	@Test
	public void progressAndRecordsAreReadBackByANewProfile() throws Exception {
		GameData data = game.settings;
		data.level = 3;
		data.unlockLevelTime = 1;
		data.unlockLevelRace = 2;
		// Slot 17 is the race record of level 3 (3 - 1 + 5 * 3); slot 2 is the time-trial record
		// of level 3.
		data.recordNames[17] = "Ann";
		data.recordTimes[17][0] = new byte[] {1, 2, 3};
		data.recordNames[2] = "Bo";
		data.recordTimes[2][0] = new byte[] {0, 40, 9};
		data.saveState(false);
		data.saveRecords(true);
		data.saveRecords(false);

		GameData again = new GameData(new KeyValueResources("/config.txt"));
		assertEquals(3, again.level);
		assertEquals(1, again.unlockLevelTime);
		assertEquals(2, again.unlockLevelRace);
		assertEquals("Ann", again.recordNames[17]);
		assertArrayEquals(new byte[] {1, 2, 3}, again.recordTimes[17][0]);
		assertEquals("Bo", again.recordNames[2]);
		assertArrayEquals(new byte[] {0, 40, 9}, again.recordTimes[2][0]);
		// Slot 16 was never written, so it keeps the Byte.MAX_VALUE fill of an empty slot.
		assertArrayEquals("an empty slot", new byte[] {127, 127, 127}, again.recordTimes[16][0]);
	}

	@Test
	public void aRaceRecordIsReplacedOnlyByAFasterTime() throws Exception {
		Emulator.play(game, 1, 1);
		GameData data = game.settings;
		// Slot 15 is the race record of level 1 with three laps; the test holds the slot's array
		// itself, so it sees the game write into it in place.
		byte[] record = data.recordTimes[15][0];
		Thread.sleep(300);
		data.finished[0] = true;
		Emulator.waitFor("the first finish to set the record", () -> java.util.Arrays.equals(record, data.raceTime));
		byte[] first = record.clone();
		assertEquals("Rider", data.recordNames[15]);

		// Renamed so that a replacement shows as the name changing back.
		data.recordNames[15] = "Ann";
		// One second slower than the record, so the record must stay.
		data.raceTime[1] += 1;
		Thread.sleep(200);
		assertArrayEquals("slower", first, record);
		data.raceTime[1] -= 1;
		Thread.sleep(200);
		assertEquals("an equal time keeps the record", "Ann", data.recordNames[15]);

		// A zeroed time beats any record, so it must replace this one.
		data.raceTime[0] = 0;
		data.raceTime[1] = 0;
		data.raceTime[2] = 0;
		Emulator.waitFor("a faster record", () -> record[1] == 0 && record[2] == 0);
		assertEquals("Rider", data.recordNames[15]);
	}
}
