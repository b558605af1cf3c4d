/*
 * Provides a JLabel that can be tied to a component, marks itself as that component's label, and
 * mirrors its enabled state. Only the constructors that take a JComponent set up this link; the
 * others behave as a plain JLabel.
 */
package se.dradedex.component;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class JLabelFor extends JLabel {

	public JLabelFor(String text, Icon icon, int horizontalAlignment) {
		super(text, icon, horizontalAlignment);
	}

	public JLabelFor(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
	}

	public JLabelFor(String text) {
		super(text);
	}

	public JLabelFor(Icon image, int horizontalAlignment) {
		super(image, horizontalAlignment);
	}

	public JLabelFor(Icon image) {
		super(image);
	}

	public JLabelFor(String text, Icon icon) {
		super(text, icon, JLabel.CENTER);
	}

	public JLabelFor (String text, Icon icon, JComponent labelFor) {
		super(text, icon, JLabel.CENTER);
		init(labelFor);
	}

	public JLabelFor() {
		super();
	}

	public JLabelFor(JComponent labelFor) {
		init(labelFor);
	}

	public JLabelFor(Icon image, JComponent labelFor) {
		super(image);
		init(labelFor);
	}

	public JLabelFor(String text, JComponent labelFor) {
		super(text);
		init(labelFor);
	}

	/**
	 * Copies the enabled state once, then re-reads it on every property change of the target. A
	 * null target throws at isEnabled.
	 */
	private void init(final JComponent labelFor) {
		this.setLabelFor(labelFor);
		setEnabled(labelFor.isEnabled());
		labelFor.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				setEnabled(labelFor.isEnabled());
			}
		});
	}

	/**
	 * Sets the name and returns this label, so calls can be chained.
	 */
	public JLabelFor name(String name) {
		super.setName(name);
		return this;
	}
}
