import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;

/**
 * The race state and the player's profile. Progress (level and unlock counters) and the record
 * times are kept in record stores and read back when the object is created. Cars are indexed 0
 * (the player) to 3.
 */
final class GameData {
	// cars
	int[] carX = new int[4];
	int[] carY = new int[4];
	int[] carDirection = new int[4];
	boolean[] computerControlled = new boolean[4];
	boolean[] finished = new boolean[4];
	int[] finishTicks = new int[4];
	int[] positions = new int[4];
	// lap gates
	int[] laps = new int[4];
	boolean[] lapArmed = new boolean[4];
	boolean[] checkpointPassed = new boolean[4];
	boolean[] finishLineReached = new boolean[4];
	int lapCount = 3;
	// minutes, seconds and ticks of the running race
	byte[] raceTime = new byte[3];
	int speedLevel;
	// view
	int scrollX;
	int scrollY;
	int viewX;
	int viewY;
	// countdown
	int countBlockSize = 1;
	int countRow;
	int countCol;
	boolean countThreeShown;
	boolean countTwoShown;
	// game flow
	int level = 1;
	boolean raceMode;
	boolean raceStarted;
	boolean stopped;
	boolean resuming;
	// tiles of the level: walls the AI cars follow, and the extra ones
	byte wallTile1;
	byte wallTile2;
	byte wallTile3;
	byte extraTile1;
	byte extraTile2;
	byte extraTile3;
	// profile
	String playerName;
	int selectedCar;
	boolean soundEnabled = true;
	int unlockLevelTime;
	int unlockLevelRace;
	/**
	 * Record slot per level and mode: time trial level - 1, race level - 1 + 5 * lapCount. Each
	 * holds minutes, seconds and ticks; an empty slot holds the largest time.
	 */
	byte[][][] recordTimes = new byte[20][1][3];
	String[] recordNames = new String[20];
	// downloaded track: the length header, and the sections after it from the line break on
	String downloadData;
	String downloadPayload;
	// downloaded car: its name and its image strip
	String downloadedCar;
	String downloadedCarImage;
	private String trackUrl;
	private String carUrl;

	GameData(KeyValueResources config) {
		playerName = config.lookup("Name");
		selectedCar = Integer.parseInt(config.lookup("Car")) - 1;
		trackUrl = config.lookup("TrackUrl");
		carUrl = config.lookup("CarUrl");
		for (int i = 0; i < recordTimes.length; i++) {
			recordNames[i] = "";
			for (int j = 0; j < 3; j++) {
				recordTimes[i][0][j] = Byte.MAX_VALUE;
			}
		}
		try {
			DataInputStream in = readStore("progress");
			if (in != null) {
				level = in.readInt();
				unlockLevelTime = in.readInt();
				unlockLevelRace = in.readInt();
			}
			readRecords(false);
			readRecords(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Writes the progress. Every caller passes false.
	void saveState(boolean unused) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(level);
			out.writeInt(unlockLevelTime);
			out.writeInt(unlockLevelRace);
			writeStore("progress", bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Writes the records of one mode: race slots 5 and up, or the time-trial slots 0..4.
	void saveRecords(boolean race) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = race ? 5 : 0; i < (race ? recordTimes.length : 5); i++) {
				out.writeUTF(recordNames[i]);
				out.write(recordTimes[i][0]);
			}
			writeStore(race ? "raceRecords" : "timeRecords", bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readRecords(boolean race) throws Exception {
		DataInputStream in = readStore(race ? "raceRecords" : "timeRecords");
		if (in != null) {
			for (int i = race ? 5 : 0; i < (race ? recordTimes.length : 5); i++) {
				recordNames[i] = in.readUTF();
				in.readFully(recordTimes[i][0]);
			}
		}
	}

	// The first record of a store, or null when there is none.
	private static DataInputStream readStore(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			if (store.getNumRecords() == 0) {
				return null;
			}
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		} finally {
			store.closeRecordStore();
		}
	}

	private static void writeStore(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	// Fetches the track once: a header line of '#'-separated lengths, then the sections.
	void loadDownload() {
		if (downloadData == null) {
			String body = fetch(trackUrl);
			int lineEnd = body == null ? -1 : body.indexOf('\n');
			if (lineEnd >= 0) {
				downloadData = body.substring(0, lineEnd);
				downloadPayload = body.substring(lineEnd);
			}
		}
	}

	// Fetches the car once: its name line, then the image strip.
	void loadCarData() {
		if (downloadedCar == null) {
			String body = fetch(carUrl);
			int lineEnd = body == null ? -1 : body.indexOf('\n');
			if (lineEnd >= 0) {
				downloadedCar = body.substring(0, lineEnd);
				downloadedCarImage = body.substring(lineEnd + 1);
			}
		}
	}

	/**
	 * The body at url as a String of the phone's default encoding, which keeps binary bytes for a
	 * later getBytes(); null when it cannot be had.
	 */
	private static String fetch(String url) {
		InputStream in = null;
		try {
			in = Connector.openInputStream(url);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			return new String(body.toByteArray());
		} catch (Exception e) {
			System.out.println("No download from " + url + ": " + e);
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}
}
