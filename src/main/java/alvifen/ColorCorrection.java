/*
 * Fits one polynomial per color channel through that channel's (selected, corrected) pairs, then
 * applies it to colors or prints it as ImageMagick -fx options. interpolate computes the
 * coefficients once per channel. applyCurve evaluates them on 0..255 values, and fx writes the
 * same coefficients as text. Colors and exported options therefore follow one set of curves, which
 * changes only when calculateCurves runs.
 */
package alvifen;

import java.awt.Color;
import java.util.Locale;

/**
 * Per channel, the curve is the polynomial of degree n-1 through the n (selected, corrected)
 * pairs, with channel values in 0..1.
 */
public class ColorCorrection {
	/**
	 * Held by reference. Each selected array needs distinct values and a corrected array at least
	 * as long as itself.
	 */
	private double[] correctedRed, selectedRed, correctedGreen, selectedGreen, correctedBlue, selectedBlue;

	// coefficients, index = power of u
	private double[] curveRed, curveGreen, curveBlue;

	public ColorCorrection(double[] pcorrectedRed, double[] pselectedRed, double[] pcorrectedGreen,
			double[] pselectedGreen, double[] pcorrectedBlue, double[] pselectedBlue) {
		correctedRed = pcorrectedRed;
		selectedRed = pselectedRed;
		correctedGreen = pcorrectedGreen;
		selectedGreen = pselectedGreen;
		correctedBlue = pcorrectedBlue;
		selectedBlue = pselectedBlue;
		calculateCurves();
	}

	/**
	 * Calling this again after the arrays' contents change refits all three curves; until then the
	 * old coefficients stay in use.
	 */
	public void calculateCurves() {
		curveRed = interpolate(selectedRed, correctedRed);
		curveGreen = interpolate(selectedGreen, correctedGreen);
		curveBlue = interpolate(selectedBlue, correctedBlue);
	}

	/**
	 * Solves the Vandermonde system for the coefficients by Gaussian elimination.
	 */
	private static double[] interpolate(double[] px, double[] py) {
		int n = px.length;
		// Row i is 1, x, x^2, ..., x^(n-1) for the i-th selected value, followed by its corrected
		// value.
		double[][] a = new double[n][n + 1];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				a[i][j] = Math.pow(px[i], j);
			}
			a[i][n] = py[i];
		}
		// Gauss-Jordan elimination: each column pivots on the row with the largest absolute entry
		// and is cleared in every other row, above and below. The matrix ends diagonal, so no back
		// substitution is needed. With n = 0 the result is empty, and applyCurve then yields 0.
		for (int col = 0; col < n; col++) {
			int _pivot = col;
			for (int row = col + 1; row < n; row++) {
				if (Math.abs(a[row][col]) > Math.abs(a[_pivot][col])) {
					_pivot = row;
				}
			}
			double[] _swap = a[col];
			a[col] = a[_pivot];
			a[_pivot] = _swap;
			for (int row = 0; row < n; row++) {
				if (row != col) {
					double _factor = a[row][col] / a[col][col];
					for (int j = col; j <= n; j++) {
						a[row][j] -= _factor * a[col][j];
					}
				}
			}
		}
		double[] coefficients = new double[n];
		for (int i = 0; i < n; i++) {
			coefficients[i] = a[i][n] / a[i][i];
		}
		return coefficients;
	}

	private static int applyCurve(double[] pcurve, int pvalue) {
		// Horner evaluation at u = value/255, then scaled to 0..255, rounded and clamped.
		// Coefficients 1, -1 at input 51 give u 0.2, result 0.8 and 204.
		double u = pvalue / 255d;
		double _result = 0;
		for (int i = pcurve.length - 1; i >= 0; i--) {
			_result = _result * u + pcurve[i];
		}
		return (int) Math.max(0, Math.min(255, Math.round(_result * 255)));
	}

	public Color getProcessedColor(Color pcolor) {
		return new Color(applyCurve(curveRed, pcolor.getRed()), applyCurve(curveGreen, pcolor.getGreen()),
				applyCurve(curveBlue, pcolor.getBlue()));
	}

	/**
	 * A negative coefficient follows the + directly, as in 1.000+-1.000*u^1.
	 */
	private static String fx(double[] pcurve, int pdecimals) {
		String _fx = "";
		for (int i = 0; i < pcurve.length; i++) {
			if (i > 0) {
				_fx += "+";
			}
			// Locale.ROOT always writes '.' as the decimal point
			_fx += String.format(Locale.ROOT, "%." + pdecimals + "f", pcurve[i]);
			if (i > 0) {
				_fx += "*u^" + i;
			}
		}
		return _fx;
	}

	/**
	 * ImageMagick convert options that apply the three curves, one -fx per channel.
	 */
	public String getIMfx(int pdecimals) {
		// -fx reads u as the current channel's value in 0..1, the same scale applyCurve uses.
		return "-channel R -fx \"" + fx(curveRed, pdecimals) + "\" -channel G -fx \"" + fx(curveGreen, pdecimals)
				+ "\" -channel B -fx \"" + fx(curveBlue, pdecimals) + "\" +channel";
	}
}
