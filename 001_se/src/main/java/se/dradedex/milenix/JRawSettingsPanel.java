/*
 * Shows a RAW tab in the edit panel only while the shown object has a RAW image, and builds one
 * control for each read-write property of RAWImageReadParam. fill rebuilds the controls from the
 * object's own settings, or from the engine's defaults when it has none. On its first edit, change
 * copies the defaults into a new object kept on the album object, so the engine's defaults are
 * never changed in place. store then saves the properties and reloads the edit panel to show the
 * result.
 */
package se.dradedex.milenix;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageReadParam;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import net.milenix.jlibraw.RAWImageReadParam;

import se.dradedex.component.ControlPanel;
import se.dradedex.explorer.JEditPanel;
import se.dradedex.util.Debug;

/**
 * Edit mode's RAW tab: how the shown RAW picture is developed. The settings are the properties of
 * RAWImageReadParam, found by introspection, each with a control by its type. Changes are kept in
 * the object's "imageReadParam" property, starting from the engine's RAW defaults.
 */
public class JRawSettingsPanel extends ControlPanel implements EditListener {
    private final PluginContext context;
    private final PropertyDescriptor[] properties;
    private AlbumObject ao;
    /**
     * Whether the tab is currently in the edit panel, so it is added or removed only once.
     */
    private boolean showing = false;
    /**
     * Set while controls are built, so change ignores events from filling in values.
     */
    private boolean filling = false;

    public JRawSettingsPanel(PluginContext context) {
        this.context = context;
        try {
            // Stopping at ImageReadParam leaves out the properties inherited from the standard
            // class, so only the RAW settings get controls.
            BeanInfo info = Introspector.getBeanInfo(RAWImageReadParam.class, ImageReadParam.class);
            properties = info.getPropertyDescriptors();
        } catch (IntrospectionException ex) {
            throw new IllegalStateException(ex);
        }
        // The edit panel is still being built when this is made, so it is joined afterwards.
        SwingUtilities.invokeLater(() -> {
            EditPanel editPanel = context.getEditPanel();
            if (editPanel != null)
                editPanel.addEditListener(this);
        });
    }

    public void setAlbumObject(AlbumObject ao) {
        this.ao = ao;
        boolean raw = false;
        try {
            // An IOException counts as not RAW, so the tab is removed.
            raw = ao != null && !ao.isFolder() && ao.hasDisplayableImage() && ao.getImageInfo().isRaw();
        } catch (IOException ex) {
            Debug.logErr(ex);
        }
        EditPanel editPanel = context.getEditPanel();
        if (raw) {
            fill();
            if (!showing)
                editPanel.addCustomTab(Msg.get("edit.raw"), this);
        } else if (showing) {
            editPanel.removeCustomTab(this);
        }
        showing = raw;
    }

    private RAWImageReadParam getParam() {
        // The object's own settings if it has them, else the engine's shared defaults, which
        // change copies before writing.
        Object own = ao.getProperties().get("imageReadParam");
        return own instanceof RAWImageReadParam ? (RAWImageReadParam) own
                : MileNixContext.getInstance().getEngine().getRawParam();
    }

    /** One control per property, showing the object's current values */
    private void fill() {
        filling = true;
        removeAll();
        RAWImageReadParam param = getParam();
        for (final PropertyDescriptor pd : properties) {
            // Read-only or write-only properties get no control, since a value must be both shown
            // and set.
            if (pd.getReadMethod() == null || pd.getWriteMethod() == null)
                continue;
            Class<?> type = pd.getPropertyType();
            Object value = read(param, pd);
            JComponent control;
            if (type == boolean.class) {
                JCheckBox box = new JCheckBox(Msg.get("raw." + pd.getName()), (Boolean) value);
                box.addActionListener(e -> change(pd, box.isSelected()));
                // A check box carries its own label, so it skips the label row below.
                add("br", box);
                continue;
            } else if (type == int.class) {
                // Integers may take any int value in steps of 1.
                JSpinner spinner = new JSpinner(new SpinnerNumberModel(((Integer) value).intValue(), Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
                spinner.addChangeListener(e -> change(pd, spinner.getValue()));
                control = spinner;
            } else if (type == float.class || type == double.class) {
                JSpinner spinner = new JSpinner(new SpinnerNumberModel(((Number) value).doubleValue(), -1000, 1000, 0.1));
                // The spinner holds a Double, so a float property gets its value narrowed to float
                // before the setter is called by reflection.
                spinner.addChangeListener(e -> change(pd, type == float.class
                        ? (Object) ((Number) spinner.getValue()).floatValue() : spinner.getValue()));
                control = spinner;
            } else {
                // Properties of any other type get no control.
                continue;
            }
            add("br", new JLabel(Msg.get("raw." + pd.getName())));
            add("tab hfill", control);
        }
        JButton reset = new JButton(Msg.get("raw.useDefaults"));
        reset.addActionListener(e -> {
            // Dropping the object's own settings makes getParam return the defaults again; the
            // controls are then rebuilt with those values.
            ao.getProperties().remove("imageReadParam");
            store();
            fill();
        });
        add("p", reset);
        revalidate();
        repaint();
        filling = false;
    }

    private static Object read(Object bean, PropertyDescriptor pd) {
        try {
            return pd.getReadMethod().invoke(bean);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Sets a property on the object's own copy of the settings, then shows the result */
    private void change(PropertyDescriptor pd, Object value) {
        if (filling || ao == null)
            return;
        RAWImageReadParam param = getParam();
        try {
            // On the first edit the object has no own copy, so every read-write property is copied
            // from the defaults into a new object and the edit goes there.
            if (!(ao.getProperties().get("imageReadParam") instanceof RAWImageReadParam)) {
                RAWImageReadParam copy = new RAWImageReadParam();
                for (PropertyDescriptor p : properties)
                    if (p.getReadMethod() != null && p.getWriteMethod() != null)
                        p.getWriteMethod().invoke(copy, read(param, p));
                param = copy;
            }
            pd.getWriteMethod().invoke(param, value);
        } catch (ReflectiveOperationException ex) {
            // The setter's own exception is unwrapped from the reflection wrapper; fill then puts
            // the controls back to the stored values.
            Debug.showErrorDialog(this, ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex);
            fill();
            return;
        }
        ao.getProperties().put("imageReadParam", param);
        store();
    }

    private void store() {
        try {
            // A FileNotFoundException is reported, but the icon and the edit panel are refreshed
            // all the same.
            ao.getProperties().store(false);
        } catch (FileNotFoundException ex) {
            Debug.showFriendlyErrorDialog(this, ex);
        }
        ao.updateRepresentingIcon();
        EditPanel editPanel = context.getEditPanel();
        // Only a JEditPanel is reloaded to show the newly developed picture.
        if (editPanel instanceof JEditPanel)
            ((JEditPanel) editPanel).reload();
    }
}
