package se.dradedex.milenix;

import javax.swing.JComponent;

import se.dradedex.milenix.event.ImageListener;

/**
 * The edit mode panel as plug-ins and custom panels see it: they follow the edited object, add
 * their own tabs and watch the displayed image.
 */
public interface EditPanel {

    void addEditListener(EditListener l);

    void removeEditListener(EditListener l);

    void addCustomTab(String title, JComponent panel);

    void removeCustomTab(JComponent panel);

    void addImageListener(ImageListener listener);

    void removeImageListener(ImageListener listener);
}
