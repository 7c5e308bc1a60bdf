/*
 * Draws a white splash screen with four centred lines of text stacked from the top, and paints it
 * only while state is 0. paintSplash sets the font, colour and position for each line in turn,
 * moving y down by the line height plus padding after each. The colour and demo flags, fixed at
 * construction, choose the colours and the second line's word.
 */
package timesheet.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GraphicCanvas extends Canvas {

	/**
	 * Any value other than 0 makes paint draw nothing at all, not even the white clear, and
	 * setState does not call repaint.
	 */
	private int state = 0;
	private boolean colour;
	private boolean demo;

	/**
	 * When colour is set, lines are drawn in blue or red instead of black.
	 */
	public GraphicCanvas(boolean colour, boolean demo) {
		this.colour = colour;
		this.demo = demo;
	}

	protected void paint(Graphics g) {
		if (state == 0) {
			paintSplash(g);
		}
	}

	public void setState(int state) {
		this.state = state;
	}

	private void paintSplash(Graphics g) {
		int pad = 2;

		int width = getWidth();
		int height = getHeight();

		// clear screen
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(0);

		// heading
		Font f;
		int w;
		int h;

		f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
		g.setFont(f);

		if (colour) {
			g.setColor(0x0000FF);
		}

		w = f.stringWidth("TimeSheet");
		h = f.getHeight();

		// Centres the text: on a 176-pixel-wide screen with 80-pixel-wide text, x is 48.
		int x = (width - w) / 2;
		int y = pad;

		g.drawString("TimeSheet", x, y, Graphics.TOP | Graphics.LEFT);
		y += h + pad;

		// preamble
		f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC,
				Font.SIZE_SMALL);

		g.setFont(f);

		if (demo) {
			w = f.stringWidth("demo");
		} else {
			w = f.stringWidth("by");
		}

		h = f.getHeight();

		x = (width - w) / 2;

		if (colour) {
			g.setColor(0xFF0000);
		}

		if (demo) {
			g.drawString("demo", x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString("by", x, y, Graphics.TOP | Graphics.LEFT);
		}

		y += h + pad;

		// company name
		f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);

		g.setFont(f);

		w = f.stringWidth("Acme");
		h = f.getHeight();

		x = (width - w) / 2;

		if (colour) {
			g.setColor(0x0000FF);
		}

		g.drawString("Acme", x, y, Graphics.TOP | Graphics.LEFT);
		y += h + pad;

		// company tag
		f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);

		g.setFont(f);

		w = f.stringWidth("Software");
		h = f.getHeight();

		x = (width - w) / 2;

		// No colour is set for this line, so it keeps the blue of the line above when colour is
		// set.
		g.drawString("Software", x, y, Graphics.TOP | Graphics.LEFT);
		y += h + pad;
	}
}
