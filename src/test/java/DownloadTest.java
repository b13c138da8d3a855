/*
 * Runs the game against a local HTTP server that serves a track file and a car file, wins level 4,
 * and checks what the downloads lead to. The four cases are the downloaded car and level 5, a car
 * body that is no image, a track whose count is zero, and no track at all. One game started to the
 * menu is shared by all tests. So each test puts back what it changes: the static byte arrays, the
 * server's contexts or the downloaded car's name.
 */
import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DownloadTest {
	private static DirtyBiker game;
	private static GameData data;
	private static HttpServer server;
	private static byte[] track;
	private static byte[] car;

	@BeforeClass
	public static void startServerAndGame() throws Exception {
		// The handlers read these static arrays on each request, so a test can change the body
		// served just by assigning a new array.
		track = Files.readAllBytes(Paths.get("stubs/download/track.dat"));
		car = Files.readAllBytes(Paths.get("stubs/download/car.dat"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.createContext("/track.dat", exchange -> {
			exchange.sendResponseHeaders(200, track.length);
			exchange.getResponseBody().write(track);
			exchange.close();
		});
		server.createContext("/car.dat", exchange -> {
			exchange.sendResponseHeaders(200, car.length);
			exchange.getResponseBody().write(car);
			exchange.close();
		});
		server.start();
		game = Emulator.startToMenu();
		data = game.settings;
		// Index 4 is the fifth car, since GameData stores the config's Car minus one; the
		// broken-car test expects this car's strip, car5.png, to stay in use.
		data.selectedCar = 4;
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	// a fresh race at level 4, won
	private static void winLevel4() throws Exception {
		// Stops a game that an earlier test left on the canvas, so that play can start from the
		// menu.
		if (game.display.getCurrent() != game.menuCanvas) {
			Emulator.stop(game);
		}
		// Cleared so that Select starts a fresh race instead of resuming a stopped one.
		data.resuming = false;
		Emulator.play(game, 1, 4);
		data.finished[0] = true;
		data.positions[0] = 1;
	}

	@Test
	public void aWonLevel4LeadsToTheDownloadedLevel5WithTheDownloadedCar() throws Exception {
		winLevel4();
		Image car = (Image) Emulator.get(game.canvas, "carImage");
		int[] pixel = new int[1];
		car.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		assertEquals("the downloaded car", 0xff6d00, pixel[0] & 0xffffff);
		assertEquals("Orange Comet", data.downloadedCar);
		Emulator.waitFor("the download", () -> data.downloadData != null);

		game.canvas.keyPressed(53);
		assertEquals(5, data.level);
		assertEquals(15, data.wallTile1);
		byte[][] terrain = (byte[][]) Emulator.get(game.canvas, "terrainMap");
		// The 60 x 40 terrain grid is compared row by row with the file's bytes, starting 4807
		// bytes before the file's end.
		int map = track.length - 4800 - 7;
		for (int row = 0; row < 60; row++) {
			for (int column = 0; column < 40; column++) {
				assertEquals(track[map + 40 * row + column], terrain[row][column]);
			}
		}
		Emulator.waitFor("the countdown", () -> data.raceStarted);
		Emulator.waitFor("an AI lap", () -> data.laps[1] + data.laps[2] + data.laps[3] > 0);
	}

	@Test
	public void aDownloadedCarThatIsNoImageLeavesTheProfilesCar() throws Exception {
		byte[] shipped = car;
		car = "Broken Car\nnot a png".getBytes();
		// loadCarData fetches only while downloadedCar is null, so clearing it here makes the
		// broken body be fetched, and clearing it again afterwards makes the next test fetch the
		// shipped car.
		data.downloadedCar = null;
		try {
			winLevel4();
			assertEquals("Broken Car", data.downloadedCar);
			assertEquals("car5.png", 992, ((Image) Emulator.get(game.canvas, "carImage")).getWidth());
		} finally {
			car = shipped;
			data.downloadedCar = null;
		}
	}

	@Test
	public void aTrackCountOfZeroShowsTheConnectionAlert() throws Exception {
		byte[] shipped = track;
		track = "0\n".getBytes();
		try {
			winLevel4();
			Emulator.waitFor("the download", () -> data.downloadData != null);
			game.canvas.keyPressed(53);
			Emulator.waitFor("the menu behind the alert", () -> data.stopped);
			// A short wait for the alert to be put on show over the menu.
			Thread.sleep(300);
			assertTrue(game.display.getCurrent() instanceof Alert);
			assertTrue(((Alert) game.display.getCurrent()).getString().startsWith("Connection Error!"));
		} finally {
			track = shipped;
		}
	}

	@Test
	public void withoutADownloadTheCongratsScreenLeadsToTheMenu() throws Exception {
		server.removeContext("/track.dat");
		try {
			winLevel4();
			Emulator.waitForMenu(game);
			assertEquals(4, data.level);
			assertNull(data.downloadData);
			assertEquals("the next race shows its finish screen", 1, Emulator.get(game.canvas, "phase"));
		} finally {
			// Re-created with the same handler, which reads the current track array, so tests run
			// after this one can download again.
			server.createContext("/track.dat", exchange -> {
				exchange.sendResponseHeaders(200, track.length);
				exchange.getResponseBody().write(track);
				exchange.close();
			});
		}
	}
}
