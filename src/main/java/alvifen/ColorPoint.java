/*
 * Holds a selected and a corrected color, either of which is null until set, and prints the pair
 * as r,g,b -> r,g,b.
 */
package alvifen;

import java.awt.Color;

/**
 * A control point: the color picked on the negative (selected) and the color it should become
 * (corrected).
 */
public class ColorPoint {
	private Color selectedColor;
	private Color correctedColor;

	public ColorPoint() {
	}

	public ColorPoint(Color pselected, Color pcorrected) {
		selectedColor = pselected;
		correctedColor = pcorrected;
	}

	public Color getSelectedColor() {
		return selectedColor;
	}

	public void setSelectedColor(Color pselected) {
		selectedColor = pselected;
	}

	public Color getCorrectedColor() {
		return correctedColor;
	}

	public void setCorrectedColor(Color pcorrected) {
		correctedColor = pcorrected;
	}

	/**
	 * True only when both colors are set. toString works either way, printing - for a missing
	 * color, as in - -> -.
	 */
	public boolean isDefined() {
		return selectedColor != null && correctedColor != null;
	}

	@Override
	public String toString() {
		return colorToString(selectedColor) + " -> " + colorToString(correctedColor);
	}

	private static String colorToString(Color pcolor) {
		if (pcolor == null) {
			return "-";
		}
		return pcolor.getRed() + "," + pcolor.getGreen() + "," + pcolor.getBlue();
	}
}
