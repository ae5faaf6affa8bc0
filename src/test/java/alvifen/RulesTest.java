/*
 * Exercises ColorCorrection and Window directly with small cases whose results can be worked out
 * by hand.
 */
package alvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Locale;

import org.junit.Test;

/** The rules the jobs rest on: the curves, their ImageMagick form and the averaged rectangle. */
public class RulesTest {

	@Test
	public void curvePassesThroughItsPointsAndClamps() {
		ColorCorrection _cc = new ColorCorrection(new double[] { 0, 0.6, 1 }, new double[] { 0.8, 0.4, 0.2 },
				new double[] { 1, 0 }, new double[] { 0.2, 0.6 }, new double[] { 0.2, 0.6, 0.4 },
				new double[] { 0, 0.4, 1 });
		assertEquals(new Color(0, 255, 51), _cc.getProcessedColor(new Color(204, 51, 0)));
		assertEquals(new Color(153, 0, 153), _cc.getProcessedColor(new Color(102, 153, 102)));
		// beyond its points the green line leaves 0..1 on both sides
		assertEquals(new Color(255, 255, 102), _cc.getProcessedColor(new Color(51, 0, 255)));
		// Green 0 gives 1.5, clamped to 255 as in the line above. Green 255 gives -1, clamped to
		// 0.
		assertEquals(0, _cc.getProcessedColor(new Color(51, 255, 255)).getGreen());
	}

	@Test
	public void imFxWritesEachChannelWithAPointWhateverTheLocale() {
		Locale _default = Locale.getDefault();
		// German formatting would write a decimal comma, so the expected dots come from
		// Locale.ROOT in fx.
		Locale.setDefault(Locale.GERMANY);
		try {
			ColorCorrection _cc = new ColorCorrection(new double[] { 1, 0 }, new double[] { 0, 1 },
					new double[] { 0.5, 1 }, new double[] { 0, 1 }, new double[] { 0.25, 0.75 },
					new double[] { 0, 1 });
			assertEquals("-channel R -fx \"1.000+-1.000*u^1\" -channel G -fx \"0.500+0.500*u^1\" "
					+ "-channel B -fx \"0.250+0.500*u^1\" +channel", _cc.getIMfx(3));
		} finally {
			Locale.setDefault(_default);
		}
	}

	@Test
	public void averageRectColorIsTakenInEitherDirectionClippedOrNull() {
		// AWT ignores a null listener, so no mouse handling is attached.
		Window _w = new Window(0, 0, 200, 200, "test", null);
		try {
			assertNull(_w.getAverageRectColor(new Point(0, 0), new Point(1, 1)));
			BufferedImage _img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 3; y++) {
				for (int x = 0; x < 4; x++) {
					_img.setRGB(x, y, new Color(x * 10, y * 20, 100).getRGB());
				}
			}
			_w.setImage(_img);
			// Pixel (x,y) holds (10x, 20y, 100). Columns 1..3 and rows 0..2 average to 20 and 20,
			// in either corner order and at the single centre pixel (2,1).
			assertEquals(new Color(20, 20, 100), _w.getAverageRectColor(new Point(1, 0), new Point(3, 2)));
			assertEquals(new Color(20, 20, 100), _w.getAverageRectColor(new Point(3, 2), new Point(1, 0)));
			assertEquals(new Color(20, 20, 100), _w.getAverageRectColor(new Point(2, 1), new Point(2, 1)));
			assertEquals(new Color(30, 40, 100), _w.getAverageRectColor(new Point(9, 9), new Point(3, 2)));
			// Starting at x 5, past the last column 3, leaves an empty range, hence null.
			assertNull(_w.getAverageRectColor(new Point(5, 0), new Point(9, 9)));
			_w.setImage(null);
			assertNull(_w.getAverageRectColor(new Point(0, 0), new Point(1, 1)));
		} finally {
			for (Frame f : Frame.getFrames()) {
				f.dispose();
			}
		}
	}
}
