/*
 * Shows an image, optionally color-corrected, in a Swing frame with green overlays for a selection
 * rectangle and a mouse crosshair. setImage and applyColorCorrection rebuild the cached shownImage
 * from the uncorrected image: correction first, exposure marking second. The panel only draws that
 * cache plus the overlays. setOverUnderExposureDisplay rebuilds nothing, so its effect appears at
 * the next setImage or applyColorCorrection. getAverageRectColor samples the uncorrected image
 * whatever is shown.
 */
package alvifen;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Preview window. Shows the loaded image, optionally through a color correction, at (0,0)
 * without scaling, so mouse event points are image pixels.
 */
public class Window {
	private JFrame window;
	ImagePanel panel;

	private BufferedImage image; // as loaded, uncorrected
	private BufferedImage shownImage;
	private ColorCorrection colorCorrection;
	private boolean overUnderExposureDisplay = false;

	private Rectangle selectionRect;
	private Point mousePos;

	/**
	 * One listener object receives both mouse and motion events from the panel. Closing the frame
	 * exits the program.
	 */
	public Window(int psetx, int psety, int psetw, int pseth, String ptitle, Controller.MyMouseListener plistener) {
		window = new JFrame(ptitle);
		window.setBounds(psetx, psety, psetw, pseth);
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		panel = new ImagePanel();
		panel.addMouseListener(plistener);
		panel.addMouseMotionListener(plistener);
		window.getContentPane().add(panel);

		window.setVisible(true);
	}

	class ImagePanel extends JPanel {
		@Override
		protected void paintComponent(Graphics g) {
			// Overlays are drawn after the image so they stay on top; each one is skipped while
			// its field is null.
			super.paintComponent(g);
			if (shownImage != null) {
				g.drawImage(shownImage, 0, 0, null);
			}
			g.setColor(Color.GREEN);
			if (selectionRect != null) {
				g.drawRect(selectionRect.x, selectionRect.y, selectionRect.width, selectionRect.height);
			}
			if (mousePos != null) {
				g.drawLine(mousePos.x, 0, mousePos.x, getHeight());
				g.drawLine(0, mousePos.y, getWidth(), mousePos.y);
			}
		}
	}

	public void setImage(BufferedImage pimage) {
		image = pimage;
		updateShownImage();
	}

	public void applyColorCorrection(ColorCorrection pcc) {
		colorCorrection = pcc;
		updateShownImage();
	}

	public void setOverUnderExposureDisplay(boolean pdisplay) {
		overUnderExposureDisplay = pdisplay;
	}

	/**
	 * Walks every pixel on each image or correction change. A channel at 255 is checked before one
	 * at 0, so (255,0,10) is marked red, not blue. Without an image shownImage becomes null and
	 * only the overlays are drawn.
	 */
	private void updateShownImage() {
		BufferedImage _shown = null;
		if (image != null) {
			_shown = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < image.getHeight(); y++) {
				for (int x = 0; x < image.getWidth(); x++) {
					Color _c = new Color(image.getRGB(x, y));
					if (colorCorrection != null) {
						_c = colorCorrection.getProcessedColor(_c);
					}
					if (overUnderExposureDisplay) {
						if (_c.getRed() == 255 || _c.getGreen() == 255 || _c.getBlue() == 255) {
							_c = Color.RED;
						} else if (_c.getRed() == 0 || _c.getGreen() == 0 || _c.getBlue() == 0) {
							_c = Color.BLUE;
						}
					}
					_shown.setRGB(x, y, _c.getRGB());
				}
			}
		}
		shownImage = _shown;
		panel.repaint();
	}

	/**
	 * Average color of the loaded image over the rectangle spanned by both points, corners
	 * included and clipped to the image. null without image or when the rectangle misses it.
	 */
	public Color getAverageRectColor(Point pstart, Point pend) {
		if (image == null) {
			return null;
		}
		// Corners are ordered and clipped. For example, (9,9) and (3,2) on a 4x3 image give x 3..3
		// and y 2..2, a single pixel.
		int _x0 = Math.max(0, Math.min(pstart.x, pend.x));
		int _y0 = Math.max(0, Math.min(pstart.y, pend.y));
		int _x1 = Math.min(image.getWidth() - 1, Math.max(pstart.x, pend.x));
		int _y1 = Math.min(image.getHeight() - 1, Math.max(pstart.y, pend.y));
		if (_x0 > _x1 || _y0 > _y1) {
			return null;
		}
		long r = 0, g = 0, b = 0;
		for (int y = _y0; y <= _y1; y++) {
			for (int x = _x0; x <= _x1; x++) {
				Color _c = new Color(image.getRGB(x, y));
				r += _c.getRed();
				g += _c.getGreen();
				b += _c.getBlue();
			}
		}
		// Pixel count of the inclusive rectangle, as a double so the division keeps its fraction
		// before rounding.
		double n = (_x1 - _x0 + 1) * (_y1 - _y0 + 1);
		return new Color((int) Math.round(r / n), (int) Math.round(g / n), (int) Math.round(b / n));
	}

	public void setSelectionRect(Point pstart, Point pend) {
		selectionRect = null;
		if (pstart != null && pend != null) {
			// Either point null clears the rectangle. drawRect spans width+1 pixels, so a width of
			// |dx| puts the outline through both points.
			selectionRect = new Rectangle(Math.min(pstart.x, pend.x), Math.min(pstart.y, pend.y),
					Math.abs(pend.x - pstart.x), Math.abs(pend.y - pstart.y));
		}
		panel.repaint();
	}

	public void setMousePos(Point ppos) {
		mousePos = ppos;
		panel.repaint();
	}

	public int getWindowWidth() {
		return panel.getWidth();
	}

	public int getWindowHeight() {
		return panel.getHeight();
	}
}
