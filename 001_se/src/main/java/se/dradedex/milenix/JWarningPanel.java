/*
 * A yellow-bordered, pale-yellow panel that puts a large warning icon to the left of the given
 * component, with the border and background darkened under a dark look and feel.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.dradedex.component.MarginIcon;
import se.dradedex.util.Platform;

class JWarningPanel extends JPanel {

	public JWarningPanel(JComponent content) {
		super();
		setLayout(new BorderLayout(10, 10));
		setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, Platform.isDarkLookAndFeel() ? Color.yellow.darker() : Color.yellow));
		setBackground(new Color(255, 255, 205));
		if (Platform.isDarkLookAndFeel()) {
			setBackground(getBackground().darker().darker());
		}
		add(new JLabel(new MarginIcon(new Insets(6, 6, 6, 6), Icons.big("warning-24"))), BorderLayout.BEFORE_LINE_BEGINS);
		// Making the content transparent lets the panel's tinted background show behind it.
		content.setOpaque(false);
		add(content, BorderLayout.CENTER);
	}

}
