/*
 * Holds the colour palette as static fields, most of them read from UIManager when the class is
 * first loaded, so later look-and-feel changes are not picked up. Initialisation runs in text
 * order: the fallback block fixes the text colours, the derived highlight colours are computed
 * from textHighlight, and only then does the dark block replace fixed colours and darken
 * textHighlight. Helpers compute gray levels, darken and blend colours, and pull a colour toward
 * text until their gray levels are close.
 */
package se.dradedex.milenix;

import java.awt.Color;
import java.awt.SystemColor;

import javax.swing.UIManager;

import se.dradedex.util.Platform;

public class MileNixColor {
	public static Color border = new Color(165, 165, 165);
	public static Color sublimeBorder = Color.decode("#B3B3B3");

	public static Color imageBorder = Color.decode("#dcdcdc");
	public static Color textSublimeText = Color.decode("#404040");

	public static Color text = UIManager.getColor("text");
	public static Color textText = UIManager.getColor("textText");

	static {
		// When the look and feel defines no textText, both text colours are replaced by system
		// colours, even if text itself was found.
		if (textText == null) {
			textText = SystemColor.textText;
			text = SystemColor.text;
		}
	}

	public static Color textHighlight = UIManager.getColor("textHighlight");
	public static Color textHighlightText = UIManager.getColor("textHighlightText");
	public static Color textInactiveText = UIManager.getColor("textInactiveText");

	public static Color window = UIManager.getColor("window");
	public static Color windowText = UIManager.getColor("windowText");
	public static Color linkText = Color.blue;

	public static Color control = UIManager.getColor("control");
	public static Color controlText = UIManager.getColor("controlText");
	public static Color controlShadow = UIManager.getColor("controlShadow");
	public static Color controlDkShadow = UIManager.getColor("controlDkShadow");
	public static Color controlHighlight = UIManager.getColor("controlHighlight");
	public static Color controlLtHighlight = UIManager.getColor("controlLtHighlight");

	/**
	 * These are derived before the dark block runs, so on a dark look and feel they come from the
	 * undarkened highlight; rubberBand keeps the highlight colour with alpha 70 of 255.
	 */
	public static final Color rubberBand = new Color(textHighlight.getRed(), textHighlight.getGreen(), textHighlight.getBlue(), 70);
	public static final Color albumHighlight = dilute(textHighlight, 40);
	public static final Color albumHover = dilute(textHighlight, 19);
	public static final Color highlight = dilute(textHighlight, 100);

	static {
		if (Platform.isDarkLookAndFeel()) {
			border = Color.decode("#505050");
			linkText = new Color(88, 157, 246);
			sublimeBorder = Color.decode("#515151");
			imageBorder = Color.decode("#505050");
			textSublimeText = Color.decode("#dddddd");

			textHighlight = UIManager.getColor("textHighlight").darker();
		}
	}

	private MileNixColor() {
	}

	public static Color getColorFor(Config.LabelType labelType) {
		switch (labelType) {
		case title:
			return Color.blue;
		case keywords:
			return new Color(0, 128, 0);
		default:
			// Every label type other than title and keywords uses the default text colour.
			return textText;
		}
	}

	public static int grayLevel(Color c) {
		// The weights 30, 59 and 11 sum to 100, so the result stays within 0–255: pure blue gives
		// 28 and white gives 255.
		return (c.getRed() * 30 + c.getGreen() * 59 + c.getBlue() * 11) / 100;
	}

	/**
	 * @param c
	 *            Color to darken
	 * @param percent
	 *            Percentage by which to darken
	 * @return Darkened color
	 * @throws java.lang.IllegalArgumentException
	 */
	public static Color darken(Color c, int percent) {
		int left = 100 - percent;
		// percent 20 turns (200, 100, 50) into (160, 80, 40) with alpha kept; above 100 the
		// channels go negative and the Color constructor rejects them.
		return new Color(c.getRed() * left / 100, c.getGreen() * left / 100, c.getBlue() * left / 100, c.getAlpha());
	}

	public static Color blend(Color c1, Color c2) {
		// Integer average of every channel, alpha included: (255, 0, 0) and (0, 0, 255) give (127,
		// 0, 127).
		return new Color((c1.getRed() + c2.getRed()) / 2, (c1.getGreen() + c2.getGreen()) / 2, (c1.getBlue() + c2.getBlue()) / 2, (c1.getAlpha() + c2.getAlpha()) / 2);
	}

	private static Color dilute(Color c, int distance) {
		int targetLevel = grayLevel(text);
		// Each pass moves the colour halfway toward text. With white text, distance 100 and pure
		// blue: gray 28, then (127, 127, 255) at 141, then (191, 191, 255) at 198, which is within
		// 100 of 255, so the loop stops.
		while (Math.abs(targetLevel - grayLevel(c)) > distance) {
			c = blend(c, text);
		}
		return c;
	}
}
