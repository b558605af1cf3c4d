/*
 * Builds the application's Swing borders: titled borders over a curved or north line, the status
 * bar border, separators, and the image borders. Every titled border goes through titledBorder,
 * which on Mac shrinks an existing title font by two points and puts the title above the top line.
 * The image border is built once and cached, using the imageBorder UI default that startup
 * installs.
 */
package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import se.dradedex.component.CurvedLineBorder;
import se.dradedex.component.JSmartSeparator;
import se.dradedex.component.NorthLineBorder;
import se.dradedex.component.StatusbarBorder;
import se.dradedex.util.Platform;

public class MileNixBorders {
	private static Border imageBorder;

	private MileNixBorders() {
	}

	public static JSmartSeparator createSeparator() {
		return createSeparator("");
	}

	public static JSmartSeparator createSeparator(String text) {
		return new JSmartSeparator(text);
	}

	public static Border createTitledCurveBorder(String title) {
		return createTitledCurveBorder(title, true);
	}

	public static Border createTitledCurveBorder(String title, boolean extraSpace) {
		// extraSpace adds a 6-pixel gap above the titled border and nothing on the other sides.
		Border outer = emptyBorder(extraSpace ? 6 : 0, 0, 0, 0);
		Border inner = curvedTitledBorder(title);
		return compound(outer, inner);
	}

	public static Border createNorthLineBorder() {
		return new NorthLineBorder();
	}

	public static Border createStatusbarBorder() {
		return new StatusbarBorder();
	}

	public static Border createTitledHeaderBorder(String title) {
		return titledBorder(title, createNorthLineBorder());
	}

	private static Border curvedTitledBorder(String title) {
		return titledBorder(title, new CurvedLineBorder());
	}

	private static Border compound(Border outer, Border inner) {
		return BorderFactory.createCompoundBorder(outer, inner);
	}

	private static Border emptyBorder(int top, int left, int bottom, int right) {
		return BorderFactory.createEmptyBorder(top, left, bottom, right);
	}

	private static Border titledBorder(String title, Border b) {
		TitledBorder titledBorder = BorderFactory.createTitledBorder(b, title);
		if (Platform.isMac()) {
			Font f = titledBorder.getTitleFont();
			if (f == null) {
				f = UIManager.getFont("TitledBorder.font");
			} else {
				// Shrinks by two points, so a 13-point title becomes 11.
				titledBorder.setTitleFont(f.deriveFont(f.getSize2D() - 2));
			}
			titledBorder.setTitlePosition(TitledBorder.ABOVE_TOP);
		}
		return titledBorder;
	}

	public static Border createImageBorder() {
		// Built on the first call only, so the colour is read from UIManager at that moment and
		// every caller shares the same instance.
		if (imageBorder == null) {
			Color veryLightGray = UIManager.getColor("imageBorder");
			// 0xffffff with hasalpha true has alpha 0, so the outer 2-pixel ring is transparent
			// spacing around the 1-pixel line.
			imageBorder = createCompoundBorder(new Border[] { new LineBorder(veryLightGray, 1), BorderFactory.createLineBorder(new Color(0xffffff, true), 2) });
		}
		return imageBorder;
	}

	public static Border createSelectedImageBorder() {
		// Uses MileNixColor.textHighlight, which on a dark look and feel is the darkened
		// highlight.
		return new LineBorder(MileNixColor.textHighlight, 3);
	}

	public static Border createCompoundBorder(Border[] borders) {
		Border border = null;

		// Each later element becomes the outer border around the ones before it, so the last
		// element is outermost. An empty array returns null, and a one-element array returns that
		// border.
		for (int i = 0; i < borders.length; i++) {
			if (border == null) {
				border = borders[i];
			} else {
				border = BorderFactory.createCompoundBorder(borders[i], border);
			}
		}
		return border;
	}
}
