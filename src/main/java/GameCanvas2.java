import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas for the logo, the sound choice and the title (game.screen 0) and the menu
 * (game.screen 17). Commands are kept in fields and fired from the soft keys in keyPressed.
 */
final class GameCanvas2 extends FullCanvas implements Runnable {
	private int canvasWidth = 240;
	private int canvasHeight = 400;
	private DirtyBiker game;
	private boolean touchPending;
	/**
	 * A Thread can be started only once, so this one thread is reused across every show and hide.
	 */
	private Thread loopThread = new Thread(this);
	private Command primaryCommand;
	private Command secondaryCommand;
	private CommandListener commandListener;
	boolean running = false;
	private boolean soundChoiceShown = false;
	private boolean soundOn;// sound is on or not.
	boolean ready = false;
	private int bottomRowY = 400;
	private int rightColumnX = 240;
	private int cellWidth = 16;
	private int cellHeight = 16;
	private int boardCol = 3;
	private int boardRow = 7;
	private int boardCols = 9;
	private int boardRows = 6;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Image blockImage;
	private Image commandImage;
	private Image soundImage;
	private Image screenImage;
	private Image upArrowImage;
	private Image downArrowImage;
	private int blinkCounter = 0;
	int menuIndex = 1;
	private int delayMs = 100;
	private boolean logoShown = false;

	public GameCanvas2(DirtyBiker game) {
		this.game = game;
		DirtyBiker.setCurrentCanvas(this);
		try {
			blockImage = Image.createImage("/block.png");
			commandImage = Image.createImage("/command.png");
			soundImage = Image.createImage("/sound.png");
		} catch (java.lang.Exception e) {
		}
	}

	public final void removeCommand(Command cmd) {
		if (cmd == primaryCommand) {
			primaryCommand = null;
		} else if (cmd == secondaryCommand) {
			secondaryCommand = null;
		}
	}

	public final void addCommand(Command cmd) {
		// Back, cancel and exit commands become the secondary command,
		// every other command the primary one
		int type = cmd.getCommandType();
		if ((type != Command.BACK) && (type != Command.CANCEL)
				&& (type != Command.EXIT)) {
			primaryCommand = cmd;
		} else {
			secondaryCommand = cmd;
		}
	}

	public final void setCommandListener(CommandListener l) {
		commandListener = l;
	}

	// Called when the canvas becomes visible.
	public final void showNotify() {
		// Register this canvas as the current one
		DirtyBiker.setCurrentCanvas(this);
		// Take over the stored sound setting
		soundOn = game.settings.soundEnabled;
		// Start the loop thread
		if (!running && !loopThread.isAlive()) {
			loopThread.start();
		}
		running = true;

		// This call forces the "run" method to be resumed
		// if it was sleeping.
		waitNotify(-1);
	}

	// Called when the canvas is hidden.
	public final void hideNotify() {
		// The run loop then parks in waitNotify(0) until showNotify wakes it.
		running = false;
		// Trying to free some memory
		System.gc();
	}

	public final void run() {
		Thread currentThread = Thread.currentThread();
		// repaint forever
		while (currentThread == loopThread) {
			try {
				if (running) {
					// The splash screen or the sound screen need some
					// animations. We reserve this time slot to manage them.
					if (game.screen == 0) {
						// If the title screen has been confirmed, display
						// the next screen.
						if (touchPending) {
							// This runs on every pass while touchPending stays set and game.screen
							// is still 0.
							game.showScreen(1);
							delayMs = 100;
						}// end if
						else if (soundChoiceShown && !touchPending) {
							// Blink the sound options
							++blinkCounter;
							delayMs = 200;
						}// end if
						else if (!touchPending) {
							// The logo phase takes two passes: the first sets logoShown and waits
							// 3000 ms, the second switches to the sound screen. The logo therefore
							// stays up about 3 s unless showNotify wakes the loop early.
							delayMs = 3000;
							if (logoShown) {
								// The logo has been shown long enough,
								// switch to the sound screen
								soundChoiceShown = true;
								delayMs = 100;
							}
							logoShown = true;
						}
					}// end if
					repaint();
					// repaint only queues a paint, so this wait is what paces the frames: 100 ms,
					// 200 ms for blinking, 3000 ms on the logo.
					waitNotify(delayMs);
				}// end if
				else {
					waitNotify(0);
				}// end else
			}//end try
			catch (Exception e) {
			}//end catch
		} //end while
	}

	// 0 waits until notified (unless showNotify has set running again), -1 wakes the loop, any other
	// value waits that many milliseconds
	private void waitNotify(int waitTime) {
		try {
			// wait and notify must hold this object's monitor, otherwise they throw
			// IllegalMonitorStateException.
			synchronized (this) {
				if (waitTime == 0) {
					if (!running) {
						this.wait();
					}
				}
				else if (waitTime == -1) {
						this.notify();
					} else {

					this.wait(waitTime);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void paint(Graphics g) {
		try {
			if (game.screen == 0) {

				if (touchPending) {
					// Sound choice made: show the title screen
					Image img = Image.createImage("/front.jpg");
					g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
					// Frame around the touch prompt
					g.setFont(font);
					g.setColor(0, 200, 255);
					// Frame from y 382 to 398 (bottomRowY 400 minus 18, height 16) and 237 pixels
					// wide.
					g.drawRect(1, bottomRowY - 18, rightColumnX - 3, 16);
					g.setColor(0, 139, 248);
					TextRenderer.drawString(g, "Touch in this to continue", canvasWidth / 2, canvasHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
					return;
				}
				if (soundChoiceShown) {
					// Black background
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, canvasWidth, canvasHeight);
					// Green
					g.setColor(38, 142, 1);
					// The board sits at x 48, y 112 and is 144 by 96 pixels (9 by 6 cells of 16).
					// Three rounded frames are drawn one pixel apart: outer, middle and inner.
					g.drawRoundRect(boardCol * cellWidth - 1, boardRow * cellHeight - 1, boardCols * cellWidth + 2,
							boardRows * cellHeight + 2, 20, 20);
					// Dark green
					g.setColor(18, 64, 1);
					g.drawRoundRect(boardCol * cellWidth, boardRow * cellHeight, boardCols * cellWidth, boardRows
							* cellHeight, 2, 2);
					// Bright green
					g.setColor(45, 217, 1);
					g.drawRoundRect(boardCol * cellWidth + 1, boardRow * cellHeight + 1, boardCols * cellWidth - 2,
							boardRows * cellHeight - 2, 15, 15);
					for (int i = boardRow; i < boardRow + boardRows; i++) {
						for (int j = boardCol; j < boardCol + boardCols; j++) {
							// Shifting by 4 multiplies by 16, so this only lines up while
							// cellWidth and cellHeight are 16.
							g.drawImage(blockImage, (j << 4), (i << 4), 0);
						}
					}
					// divider lines around the sound icon
					g.setColor(45, 217, 1);
					// Divider at y 122 from x 64 to 176. The icon goes below it at x 120, y 130,
					// and the second divider is at y 158.
					g.drawLine((boardCol + 1) * cellWidth, (boardRow * cellHeight) + 10, (boardCol + boardCols - 1) * cellWidth, (boardRow * cellHeight) + 10);
					g.drawImage(soundImage, (rightColumnX / 2), ((boardRow + 1) * cellHeight) + 2, Graphics.HCENTER | Graphics.TOP);
					g.drawLine((boardCol + 1) * cellWidth, ((boardRow + 3) * cellHeight) - 2, (boardCol + boardCols - 1) * cellWidth, ((boardRow + 3) * cellHeight) - 2);
					// The current choice is drawn steadily and the other one blinks on even
					// blinkCounter values.
					if (!soundOn) {
						if ((blinkCounter % 2) == 0) {
							TextRenderer.drawString(g, "on", (rightColumnX / 2),
									(((boardRow + 3) * cellHeight) + 4), Graphics.HCENTER
											| Graphics.TOP);
						}
						TextRenderer.drawString(g, "Off", (rightColumnX / 2),
								(((boardRow + 4) * cellHeight) + 13), Graphics.HCENTER | Graphics.TOP);
					} else {
						TextRenderer
								.drawString(g, "on", (rightColumnX / 2),
										(((boardRow + 3) * cellHeight) + 4),Graphics.HCENTER| Graphics.TOP);
						if ((blinkCounter % 2) == 0) {
							TextRenderer.drawString(g, "Off", (rightColumnX / 2),(((boardRow + 4) * cellHeight) + 13), Graphics.HCENTER
													| Graphics.TOP);
						}
					}
					drawCommandIcon(g, commandImage, 18, 14, 0, bottomRowY - 14, 0);
					return;
				}

				// Fill with white the screen
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, canvasWidth, canvasHeight);
				// logo image
				Image logoImage = Image.createImage("/logo-m-appslab.png");
				g.drawImage(logoImage, canvasWidth / 2, canvasHeight / 2,Graphics.HCENTER | Graphics.VCENTER);

			}//end if
			else if (game.screen == 17) {
				// menu screen shown
				// Check the images
				if (upArrowImage == null) {
					upArrowImage = Image.createImage("/uparrow.png");
				}//end if
				if (downArrowImage == null) {
					downArrowImage = Image.createImage("/downarrow.png");
				}//end if
				if (commandImage == null) {
					commandImage = Image.createImage("/command.png");
				}//end if

				// keyPressed keeps menuIndex within 1..2, so one of these two images is always
				// loaded before drawing.
				if (menuIndex == 1) 
					screenImage = Image.createImage("/11.png");
				else if (menuIndex == 2) 
					screenImage = Image.createImage("/12.png");

				g.drawImage(screenImage, 0, 0, 0);

				if (menuIndex == 1) {
					// Down arrow
					g.drawImage(downArrowImage, (canvasWidth - 15),(bottomRowY - 18), Graphics.LEFT | Graphics.BOTTOM);
				}
				else if (menuIndex >= 2) {
					// up arrow
					g.drawImage(upArrowImage, (canvasWidth - 15), 10,Graphics.LEFT | Graphics.BOTTOM);
				}//end else
				else {
					// up arrow
					g.drawImage(upArrowImage, (canvasWidth - 15), 10,Graphics.LEFT | Graphics.BOTTOM);
					// Down arrow
					g.drawImage(downArrowImage, (canvasWidth - 15),(bottomRowY - 18), Graphics.LEFT| Graphics.BOTTOM);
				}//end else

				g.setColor(0, 255, 0);
				if (primaryCommand != null) {
					drawCommandIcon(g, commandImage, 18, 14, 0, (bottomRowY - 14), 0);
				}
				if (secondaryCommand == null) {
					return;
				}
				// Frame 2 of the strip is drawn at x 221, flush with the right edge; frame 0 goes
				// at x 0.
				drawCommandIcon(g, commandImage, 18, 14,(rightColumnX - 19), (bottomRowY - 14), 2);
			}//end else if
		}catch (IOException e) {
			// An image could not be loaded.
			g.drawString("This is splash Screen", 0, canvasHeight / 2,Graphics.TOP | Graphics.LEFT);
		}//end catch 
	}// end paint

	// Draws one 18 pixel wide frame of the command strip image
	private static void drawCommandIcon(Graphics g, Image commandImage,
			int width, int height, int x, int y, int type) {
		// The 18x16 clip shows one window, and the strip is shifted left by type * 18 so frame
		// type lands in it. For example, type 2 draws the image at x - 36.
		g.setClip(x, y, 18, 16);
		g.drawImage(commandImage, x - (type * 18), y, 0);
		g.setClip(0, 0, 18, 14);
	}//end of method

	public final void pointerPressed(int x, int y) {
		// Handle the "Touch to Continue"
		if ((x >= 0 && x <= 240) && (y >= 0 && y <= 400)) {
			if (touchPending) {
				keyPressed(-5);
			}
		}// end if

		// lower option row ("Off")
		if ((x >= 80 && x <= 170) && (y >= 187 && y <= 220)) {
			soundOn = false;
			keyPressed(-5);
		}// end if
		// upper option row ("on")
		if ((x >= 80 && x <= 170) && (y >= 150 && y <= 182)) {
			soundOn = true;
			keyPressed(-5);
		}// end if
		// left soft key takes the current choice
		if ((x >= 0 && x <= 40) && (y >= 360 && y <= 400)) {
			keyPressed(-5);
		}// end if
	}// end pointerPressed

	public final void keyPressed(int keyCode) {
		// sound screen
		if (game.screen == 0) {
			if (soundChoiceShown) {
				// There are only two options, so UP and DOWN both just toggle.
				switch (getGameAction(keyCode)) {
					case UP:
					case DOWN:
						if (soundOn) {
							soundOn = false;
						}
						else {
							soundOn = true;
						}
						break;
					case FIRE:
						// Returning here skips the block at the end, so touchPending stays set and
						// the title screen is shown. Only a later press reaches that block and
						// moves on to screen 1.
						if (!touchPending) {
							touchPending = true;
							game.settings.soundEnabled = soundOn;
							return;
						}
						break;
				}
				// left soft key confirms the sound choice
				switch (keyCode) {
					// Left soft key: stores the sound choice the same way FIRE does.
					case -6:
						if (!touchPending) {
							touchPending = true;
							game.settings.soundEnabled = soundOn;
							return;
						}
						break;
				}// end switch
			}// end if
		}// end if
		else if (game.screen == 17) {
			// to show up down while pressing keys
			switch (getGameAction(keyCode)) {
				case UP:
					// Clamped to 1..2, matching the two menu images.
					menuIndex--;
					if (menuIndex <= 0) {
						menuIndex = 1;
					}
					this.repaint();
					break;
				case DOWN:
					menuIndex++;
					if (menuIndex > 2) {
						menuIndex = 2;
					}
					this.repaint();
					break;
			}//end switch
			// Handle the soft keys
			switch (keyCode) {
				case -7:// right soft key
					if (secondaryCommand != null
							&& commandListener != null) {

						commandListener.commandAction(
								secondaryCommand, this);
					}
					break;
				case -6:// left soft key
					if (primaryCommand != null
							&& commandListener != null) {

						commandListener.commandAction(primaryCommand,
								this);
					}
					break;
			}// end switch
		}//end else

		// Handle the "Touch to Continue"
		if (game.screen == 0) {
			if (touchPending) {
				touchPending = false;
				game.setScreen(1);
			}// end if
		}// end if
	}// end keyPressed

}//end GameCanvas2
