package se.dradedex.milenix;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.dradedex.component.JNotification;

/**
 * Shows notifications stacked in the top right corner of the main window, above its content. A
 * notification leaves the stack when it is closed or hides itself on expiry, and is then kept
 * among the old notifications, whose number is the property "oldNotificationsSize".
 */
public class NotificationManager {

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private final List<JNotification> oldNotifications = new ArrayList<JNotification>();
    private final JPanel stack = new JPanel();
    private JFrame installedIn;

    public NotificationManager() {
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        stack.setOpaque(false);
        stack.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    }

    /** Shows a notification; may be called from any thread. One already showing is left alone. */
    public void showNotification(final JNotification notification) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> showNotification(notification));
            return;
        }
        JFrame frame = MileNixContext.getInstance().getFrame();
        if (frame == null || notification.getParent() == stack) {
            return;
        }
        install(frame);
        if (oldNotifications.remove(notification)) {
            fireSize(oldNotifications.size() + 1);
        }
        notification.abortButton.addActionListener(e -> retire(notification));
        notification.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                notification.removeComponentListener(this);
                retire(notification);
            }
        });
        notification.setVisible(true);
        notification.setAlignmentX(Component.RIGHT_ALIGNMENT);
        stack.add(notification, 0);
        layout();
    }

    /** Shows the old notifications again, as the tool bar's notifications button asks. */
    public void showOldNotifications() {
        for (JNotification notification : new ArrayList<JNotification>(oldNotifications)) {
            showNotification(notification);
        }
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    private void retire(JNotification notification) {
        if (notification.getParent() != stack) {
            return;
        }
        stack.remove(notification);
        layout();
        oldNotifications.add(notification);
        fireSize(oldNotifications.size() - 1);
    }

    private void fireSize(int oldSize) {
        changeSupport.firePropertyChange("oldNotificationsSize", oldSize, oldNotifications.size());
    }

    private void install(JFrame frame) {
        if (installedIn == frame) {
            return;
        }
        installedIn = frame;
        JLayeredPane layers = frame.getLayeredPane();
        layers.add(stack, JLayeredPane.POPUP_LAYER);
        layers.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                layout();
            }
        });
    }

    /** Places the stack at its preferred size in the top right corner, below the menu bar. */
    private void layout() {
        if (installedIn == null) {
            return;
        }
        JLayeredPane layers = installedIn.getLayeredPane();
        Dimension size = stack.getPreferredSize();
        int top = installedIn.getJMenuBar() != null ? installedIn.getJMenuBar().getHeight() : 0;
        size.width = Math.min(size.width, layers.getWidth());
        stack.setBounds(layers.getWidth() - size.width, top, size.width, stack.getComponentCount() > 0 ? size.height : 0);
        stack.revalidate();
        stack.repaint();
        layers.repaint();
    }
}
