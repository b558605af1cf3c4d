package se.dradedex.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import edu.stanford.ejalbert.BrowserLauncher;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixSite;
import se.dradedex.milenix.Msg;

/**
 * Help pages for parts of the user interface. Components are registered with a help topic such as
 * "Settings/Images#Advanced"; asking a window for help opens the page of the most specific
 * registered component that is showing in it (so a tabbed window gives the page of the visible
 * tab), or of the focused one. Pages come from the program's help folder when it has them
 * (help/Settings/Images.html#Advanced), otherwise from the web site's help address.
 */
public class ContextHelp {

    /** Where installHelpButton puts the button. */
    public enum Corner {
        TOP_RIGHT
    }

    private static final String TOPIC = "contextHelp.topic";
    private static final String HELP_KEY = "contextHelp";
    private static final ContextHelp instance = new ContextHelp();

    private final Map<Window, Context> contexts = new WeakHashMap<Window, Context>();

    private ContextHelp() {
    }

    public static ContextHelp getInstance() {
        return instance;
    }

    /** Gives the component (and what it contains) a help topic, and F1 within it. */
    public void add(JComponent comp, String topic) {
        comp.putClientProperty(TOPIC, topic);
        bindHelpKey(comp);
    }

    /**
     * Makes F1 ask for help from anywhere inside a component tree that is added later, such as a
     * skin's settings panel; its topic is the one of the part it is placed in.
     */
    public void addTree(Container root) {
        if (root instanceof JComponent) {
            bindHelpKey((JComponent) root);
        }
        for (Component c : root.getComponents()) {
            if (c instanceof Container) {
                addTree((Container) c);
            }
        }
    }

    private void bindHelpKey(JComponent comp) {
        comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), HELP_KEY);
        comp.getActionMap().put(HELP_KEY, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Component source = e.getSource() instanceof Component ? (Component) e.getSource() : null;
                getContext(source != null ? SwingUtilities.getWindowAncestor(source) : null).showHelp(source);
            }
        });
    }

    /** Puts a help button into a corner of the window, 4 pixels in from its edges. */
    public void installHelpButton(RootPaneContainer window, Corner corner) {
        installHelpButton(window, corner, 4);
    }

    /** Puts a help button into a corner of the window, inset pixels in from its edges. */
    public void installHelpButton(final RootPaneContainer window, Corner corner, final int inset) {
        final JButton button = getContext(window instanceof Window ? (Window) window : null).getHelpButton();
        final JLayeredPane layers = window.getLayeredPane();
        layers.add(button, JLayeredPane.PALETTE_LAYER);
        final Runnable place = () -> {
            Dimension d = button.getPreferredSize();
            button.setBounds(layers.getWidth() - d.width - inset, inset, d.width, d.height);
        };
        layers.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                place.run();
            }
        });
        place.run();
        JRootPane root = window.getRootPane();
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), HELP_KEY);
        root.getActionMap().put(HELP_KEY, getContext(window instanceof Window ? (Window) window : null).getHelpAction());
    }

    /** The help of a window; null stands for the main window. */
    public synchronized Context getContext(Window window) {
        Context c = contexts.get(window);
        if (c == null) {
            c = new Context(window);
            contexts.put(window, c);
        }
        return c;
    }

    /** The help button and action of one window. */
    public class Context {

        private final WeakReference<Window> window;
        private WeakReference<JButton> helpButton;
        private final Action helpAction;

        Context(Window window) {
            this.window = new WeakReference<Window>(window);
            helpAction = new AbstractAction() {
                {
                    putValue(SHORT_DESCRIPTION, Msg.get("ui.contextHelp"));
                    putValue(SMALL_ICON, Icons.get("20x20/help.svg"));
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    showHelp(null);
                }
            };
        }

        public Action getHelpAction() {
            return helpAction;
        }

        /** A borderless button that opens the help of this window. */
        public JButton getHelpButton() {
            JButton button = helpButton != null ? helpButton.get() : null;
            if (button == null) {
                button = new JButton(helpAction);
                button.setBorderPainted(false);
                button.setContentAreaFilled(false);
                button.setFocusable(false);
                helpButton = new WeakReference<JButton>(button);
            }
            return button;
        }

        void showHelp(Component from) {
            Window window = this.window.get();
            String topic = null;
            if (from == null && window != null) {
                from = window.getFocusOwner();
            }
            for (Component c = from; c != null && topic == null; c = c.getParent()) {
                if (c instanceof JComponent) {
                    topic = (String) ((JComponent) c).getClientProperty(TOPIC);
                }
            }
            if (topic == null && window != null) {
                topic = deepestTopic(window, null);
            }
            open(topic);
        }

        // The topic of the innermost registered component that is showing.
        private String deepestTopic(Container c, String found) {
            if (c instanceof JComponent && c.isShowing() && ((JComponent) c).getClientProperty(TOPIC) != null) {
                found = (String) ((JComponent) c).getClientProperty(TOPIC);
            }
            for (Component child : c.getComponents()) {
                if (child instanceof Container && child.isShowing()) {
                    String t = deepestTopic((Container) child, null);
                    if (t != null) {
                        found = t;
                    }
                }
            }
            return found;
        }
    }

    private void open(String topic) {
        String page = topic, anchor = "";
        if (topic != null && topic.indexOf('#') != -1) {
            page = topic.substring(0, topic.indexOf('#'));
            anchor = topic.substring(topic.indexOf('#'));
        }
        try {
            File helpDir = new File(Config.getConfig().progDir, "help");
            File local = page != null ? new File(helpDir, page + ".html") : new File(helpDir, "index.html");
            if (!local.exists()) {
                local = new File(helpDir, "index.html");
                anchor = "";
            }
            if (local.exists()) {
                if (anchor.length() > 0) {
                    BrowserLauncher.openURL(local.toURI() + anchor);
                } else {
                    BrowserLauncher.openLocal(local);
                }
            } else {
                String base = MileNixSite.getInstance().getHelpUrl();
                if (page != null) {
                    base = IO.combinePaths(base, IO.urlEncode(page)) + anchor;
                }
                BrowserLauncher.openURL(base);
            }
        } catch (IOException ex) {
            Debug.showFriendlyErrorDialog(null, ex);
        }
    }
}
