/*
 * A Swing component that fills itself with a WebViewBrowser's view through a BorderLayout and
 * exposes the wrapped browser through a getter; its hierarchy listener takes no action when the
 * component is removed from its parent.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JComponent;

import net.milenix.browser.WebViewBrowser;

public class JWebBrowser extends JComponent {

	private WebViewBrowser browser;

	public WebViewBrowser getBrowser() {
		return browser;
	}

	public JWebBrowser(WebViewBrowser browser) {
		super();
		this.browser = browser;
		setLayout(new BorderLayout());
		add(browser.getView(), BorderLayout.CENTER);
		addHierarchyListener(new HierarchyListener() {

			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
					if (getParent() == null) {
						// Nothing is done when removed from the parent
					}
				}
			}
		});

	}

}
