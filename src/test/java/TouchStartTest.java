/*
 * Turns sound on by touch, starts a race and checks that the race's sound loops while another
 * sound does not.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class TouchStartTest {
	@Test
	public void touchingOnStartsARaceWithItsSound() throws Exception {
		DirtyBiker game = Emulator.start();
		Emulator.waitFor("the sound choice", () -> (Boolean) Emulator.get(game.menuCanvas, "soundChoiceShown"));
		game.menuCanvas.keyPressed(-2);
		// The touch on the upper row overrides the down key's choice and turns sound on.
		game.menuCanvas.pointerPressed(120, 164);
		assertTrue("the upper row is on", game.settings.soundEnabled);
		game.menuCanvas.pointerPressed(120, 390);
		Emulator.waitFor("the status screen", () -> game.display.getCurrent() == game.statusForm);

		game.commandAction((javax.microedition.lcdui.Command) Emulator.get(game, "startCommand"), game.statusForm);
		Emulator.waitFor("the menu", () -> game.display.getCurrent() == game.menuCanvas);
		game.menuCanvas.keyPressed(-6);
		// Checked right after the key, so Select must be handled before keyPressed returns.
		assertTrue("item 1 is the race", game.settings.raceMode);
		Emulator.waitFor("the race's sound", () -> game.players[2].getState() == Player.STARTED);
		// playSound stops any other playing sound when it starts one, so sound 4 must not be
		// playing.
		assertNotEquals(Player.STARTED, game.players[4].getState());
	}
}
