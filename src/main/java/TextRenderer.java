import javax.microedition.lcdui.Graphics;

/**
 * Draws the canvases' texts in the current colour and font.
 */
final class TextRenderer {
	static void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.drawString(text, x, y, anchor);
	}
}
