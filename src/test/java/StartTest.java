/*
 * Walks from the logo through the sound choice, the title, the status form and the menu to a time
 * trial, using keys and one touch. It checks the screen number at each step and that no sound
 * plays when sound is off.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
	@Test
	public void keysLeadFromTheLogoToATimeTrialWithSoundOff() throws Exception {
		DirtyBiker game = Emulator.start();
		assertEquals(0, game.screen);
		assertSame(game.menuCanvas, game.display.getCurrent());
		assertFalse("the logo comes first", (Boolean) Emulator.get(game.menuCanvas, "soundChoiceShown"));
		Emulator.waitFor("the sound choice", () -> (Boolean) Emulator.get(game.menuCanvas, "soundChoiceShown"));

		// Down moves the choice to the lower row, which turns sound off.
		game.menuCanvas.keyPressed(-2);
		// a touch on the left soft key takes the choice, as FIRE does
		game.menuCanvas.pointerPressed(20, 390);
		assertFalse(game.settings.soundEnabled);
		Thread.sleep(1000);
		// The title stays on screen 0 until a key or a touch; key 2 then opens the status form,
		// screen 1.
		assertEquals("the title stays", 0, game.screen);
		assertSame(game.menuCanvas, game.display.getCurrent());
		game.menuCanvas.keyPressed(50);
		Emulator.waitFor("the status screen", () -> game.display.getCurrent() == game.statusForm);
		assertEquals(1, game.screen);

		game.commandAction((javax.microedition.lcdui.Command) Emulator.get(game, "startCommand"), game.statusForm);
		Emulator.waitFor("the menu", () -> game.display.getCurrent() == game.menuCanvas);
		// Menu 1 is screen 16 + 1.
		assertEquals(17, game.screen);
		game.menuCanvas.keyPressed(-2);
		game.menuCanvas.keyPressed(-2);
		// Two downs stop at item 2, the last item.
		assertEquals("two items", 2, game.menuCanvas.menuIndex);
		// The right soft key acts as Back.
		game.menuCanvas.keyPressed(-7);
		Emulator.waitFor("Back to the status screen", () -> game.display.getCurrent() == game.statusForm);

		game.commandAction((javax.microedition.lcdui.Command) Emulator.get(game, "startCommand"), game.statusForm);
		Emulator.waitFor("the menu", () -> game.display.getCurrent() == game.menuCanvas);
		game.menuCanvas.keyPressed(-6);
		Emulator.waitFor("the race", () -> game.display.getCurrent() == game.canvas);
		assertFalse("item 2 is the time trial", game.settings.raceMode);
		// The menu kept item 2, so menuIndex is 10 * 1 + 2 and the mode is the time trial.
		assertEquals(12, game.menuIndex);
		Emulator.waitFor("the countdown", () -> game.settings.raceStarted);
		Thread.sleep(300);
		for (int i = 1; i < game.players.length; i++) {
			assertNotEquals("sound " + i, Player.STARTED, game.players[i].getState());
		}
	}
}
