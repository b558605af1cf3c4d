/*
 * Renders a label as a hyperlink: it uses the link colour, a hand cursor and an underline, but
 * only while a URL is set. A click goes first to registered action listeners. With none, it goes
 * to the attached Action, and otherwise the URL is opened in a browser. A failure to open the URL
 * is stored rather than thrown.
 */
package se.dradedex.component;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JLabel;

import se.dradedex.milenix.MileNixColor;

/**
 * A JLabel that behaves like a hyperlink.
 */
public class JLinkLabel extends JLabel {
	/**
	 * Captured at construction and restored whenever the URL is cleared.
	 */
	private Color defaultColor = getForeground();
	
	private MouseListener mouseListener;
	
	/**
	 * Copy-on-write: add and remove replace the field with a modified clone, so dispatch never
	 * sees a list change mid-loop.
	 */
	private transient Vector actionListeners;
	private String url;

	/**
	 * Last failure from opening the URL; it is kept until clearIOException. It may be any
	 * exception type, not only an I/O one.
	 */
	private Exception exception;

	private Action action;
	
	public JLinkLabel() {
		this("");
	}
	
	/**
	 * The mouse listener is only created here. It is attached only by setURL with a non-null value
	 * or by setEnabled(true), so this constructor alone gives a label that ignores clicks.
	 */
	public JLinkLabel(String text) {
		setText(text);
		mouseListener = new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			public void mouseExited(MouseEvent e) {
				setCursor(Cursor.getDefaultCursor());
			}
			public void mouseClicked(MouseEvent e) {
				doClick();
			}
		};
	}

	/**
	 * Removing before adding keeps the listener registered at most once. Disabling detaches it, so
	 * clicks do nothing.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			setForeground(url != null ? MileNixColor.linkText : defaultColor);
			if (mouseListener != null) {
				removeMouseListener(mouseListener);
				addMouseListener(mouseListener);
			}
		}
		else {
			setForeground(MileNixColor.textInactiveText);
			removeMouseListener(mouseListener);
		}
	}

	/**
	 * Once any listener has been added, the vector stays non-null even after all are removed. The
	 * Action and URL branches are then skipped.
	 */
	public void doClick() {
		if (actionListeners != null) {
			fireActionPerformed(new ActionEvent(this, 0, null));
		}
		else if (action != null) {
			action.actionPerformed(null);
		}
		else {
			try {
				BrowserLauncher.openURL(url);
			} catch (Exception ex) {
				exception = ex;
			}
		}
	}
	
	public JLinkLabel(String url, String text) {
		this(text);
		setURL(url);
	}
	
	public JLinkLabel(String url, String text, String tooltip) {
		this(text);
		setURL(url);
		setToolTipText(tooltip);
	}
	
	public JLinkLabel(Action action) {
		this((String)action.getValue(Action.NAME));
		this.action = action;
		// The placeholder URL makes the label look like a link and attaches the mouse listener.
		// Clicks still reach the Action, because no action listeners exist yet.
		setURL("localAction");
		setToolTipText((String)action.getValue(Action.SHORT_DESCRIPTION));
	}
	
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (url != null && getText() != null && getText().length() != 0) {
			Insets in = getInsets();
			FontMetrics fm = getFontMetrics(getFont());
			int x = in.left;
			// -1 means no baseline. It stays -1 if the runtime lacks getBaseline, and then the
			// fallback is used.
			int baseline = -1;
			try {
				baseline = getBaseline(getWidth(), getHeight());
			}
			catch (NoSuchMethodError e) {
				// ignore
			}
			if (baseline == -1) {
			    // For example, a top inset of 2, font height 16 and descent 4 give baseline 14.
			    // The underline is drawn at y 15 and spans the text width.
			    baseline = in.top + fm.getHeight() - fm.getDescent(); 
			}
			int y = baseline + 1;
			g.drawLine(x, y, x + fm.stringWidth(getText()), y);
		}
	}
	
	public void setURL(String newURL) {
		url = newURL;
		if (url != null) {
			setForeground(MileNixColor.linkText);
			removeMouseListener(mouseListener);
			addMouseListener(mouseListener);
		} else {
			setForeground(defaultColor);
			removeMouseListener(mouseListener);
		}
	}
	
	public String getURL() {
		return url;
	}
	
	public Exception getIOException() {
		return exception;
	}

	public void clearIOException() {
		exception = null;
	}

	public synchronized void removeActionListener(ActionListener l) {
		if (actionListeners != null && actionListeners.contains(l)) {
			Vector v = (Vector)actionListeners.clone();
			v.removeElement(l);
			actionListeners = v;
		}
	}

	public synchronized void addActionListener(ActionListener l) {
		Vector v = actionListeners == null ? new Vector(2) : (Vector)actionListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			actionListeners = v;
		}
	}

	protected void fireActionPerformed(ActionEvent e) {
		if (actionListeners != null) {
			// Iterates the vector held at call time, so listeners added or removed during dispatch
			// take effect on the next event.
			Vector listeners = actionListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((ActionListener)listeners.elementAt(i)).actionPerformed(e);
			}
		}
	}
}
