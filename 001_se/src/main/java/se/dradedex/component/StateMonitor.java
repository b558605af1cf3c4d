/*
 * Lets one callback react whenever any registered Swing input changes. The add overloads attach
 * this object as the matching listener type, and every event handler records the event's source in
 * the shared field before calling onChange. StateMonitorImpl, obtained through monitoring,
 * supplies onChange as a Consumer that receives that recorded source. The static enable helpers
 * set the enabled flag of a group of components from a single boolean.
 */
package se.dradedex.component;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.function.Consumer;

import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.JTextComponent;

import se.dradedex.util.BeanBinder;

public abstract class StateMonitor implements ItemListener, DocumentListener, PropertyChangeListener, ChangeListener, ListDataListener {

    /**
     * Holds the source of the most recent event, or null before any event; for text components it
     * is the Document, not the component itself.
     */
    protected Object source;

    public StateMonitor() {
    }

    public StateMonitor(JComponent... comps) {
        add(comps);
    }

    public StateMonitor(ComboBoxModel model) {
        add(model);
    }

    /**
     * Every add overload returns this so that registrations can be chained.
     */
    public StateMonitor add(JCheckBox comp) {
        comp.addItemListener(this);
        return this;
    }

    public StateMonitor add(JRadioButton comp) {
        comp.addItemListener(this);
        return this;
    }

    public StateMonitor add(JComboBox comp) {
        comp.addItemListener(this);
        return this;
    }

    public StateMonitor add(JSpinner comp) {
        comp.addChangeListener(this);
        return this;
    }

    public StateMonitor add(JSlider comp) {
        comp.addChangeListener(this);
        return this;
    }

    /**
     * Listens on the document the component holds at registration time, so typing, deleting and
     * attribute changes all trigger onChange.
     */
    public StateMonitor add(JTextComponent comp) {
        comp.getDocument().addDocumentListener(this);
        return this;
    }

    /**
     * Only changes to the "color" property are observed, not every property of the selector.
     */
    public StateMonitor add(JColorSelector comp) {
        comp.addPropertyChangeListener("color", this);
        return this;
    }

    public StateMonitor add(ComboBoxModel model) {
        model.addListDataListener(this);
        return this;
    }

    /**
     * Dispatches each component to its typed overload. Any other type throws
     * IllegalArgumentException, and components earlier in the array stay registered. A null
     * element also ends up in the else branch, where getClass() throws a NullPointerException.
     */
    public StateMonitor add(JComponent... comps) {
        for (JComponent comp : comps) {
            if (comp instanceof JCheckBox) {
                add((JCheckBox)comp);
            } else if (comp instanceof JRadioButton) {
                add((JRadioButton)comp);
            } else if (comp instanceof JComboBox) {
                add((JComboBox)comp);
            } else if (comp instanceof JSpinner) {
                add((JSpinner)comp);
            } else if (comp instanceof JTextComponent) {
                add((JTextComponent)comp);
            } else if (comp instanceof JColorSelector) {
                add((JColorSelector)comp);
            } else if (comp instanceof JSlider) {
                add((JSlider)comp);
            } else {
                throw new IllegalArgumentException(comp.getClass().getName() + " not an allowed component");
            }
        }

        return this;
    }

    public Object getSource() {
        return source;
    }

    /**
     * Runs on every accepted event, after source has been set to that event's source.
     */
    public abstract void onChange();

    /**
     * Invokes onChange directly, with source still pointing at whatever event came last.
     */
    public void done() {
        onChange();
    }
    
    public static void enable(boolean test, JComponent comp) {
        enable(test, new JComponent[]{comp});
    }

    public static void enable(boolean test, JComponent comp1, JComponent comp2) {
        enable(test, new JComponent[]{comp1, comp2});
    }

    public static void enable(boolean test, JComponent comp1, JComponent comp2, JComponent comp3) {
        enable(test, new JComponent[]{comp1, comp2, comp3});
    }

    public static void enable(boolean test, JComponent comp1, JComponent comp2, JComponent comp3, JComponent comp4) {
        enable(test, new JComponent[]{comp1, comp2, comp3, comp3, comp4});
    }

    public static void enable(boolean test, JComponent comp1, JComponent comp2, JComponent comp3, JComponent comp4, JComponent comp5) {
        enable(test, comp1, comp2, comp3, comp3, comp4, comp5);
    }

    public static void enable(boolean test, JComponent... comps) {
        for (JComponent comp : comps) {
            comp.setEnabled(test);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        //Combo boxes also report deselection; only react to the new selection
        if (e.getSource() instanceof JComboBox && e.getStateChange() != ItemEvent.SELECTED) {
            return;
        }
        
        source = e.getSource();
        onChange();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        source = e.getDocument();
        onChange();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        source = e.getDocument();
        onChange();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        source = e.getDocument();
        onChange();
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        source = e.getSource();
        onChange();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        source = evt.getSource();
        onChange();
    }

    /**
     * Items added to or removed from a registered model do not trigger onChange; only
     * contentsChanged does.
     */
    @Override
    public void intervalAdded(ListDataEvent e) {
    }

    @Override
    public void intervalRemoved(ListDataEvent e) {
    }

    @Override
    public void contentsChanged(ListDataEvent e) {
        source = e.getSource();
        onChange();
    }

    /**
     * Registers the components before returning, so the caller must set an action with
     * onChange(Consumer) or onUserChange(Consumer) before the first event arrives, or onChange
     * throws.
     */
    public static StateMonitorImpl monitoring(JComponent... comps) {
        StateMonitorImpl monitor = new StateMonitorImpl();
        monitor.add(comps);
        return monitor;
    }
    public static class StateMonitorImpl extends StateMonitor {

        private Consumer action;

        private StateMonitorImpl() {
        }

        /**
         * Stores the action and runs it once immediately through done(), so the UI reflects the
         * current state; before any event that first call receives a null source.
         */
        public void onChange(Consumer action) {
            this.action = action;
            done();
        }

        /**
         * Unlike onChange(Consumer), this does not run the action now. The wrapper ignores its
         * argument and passes the current source, skipping the call while
         * BeanBinder.isSynchingUI() returns true.
         */
        public void onUserChange(Consumer action) {
            this.action = new Consumer() {
                @Override
                public void accept(Object t) {
                    if (!BeanBinder.isSynchingUI()) {
                        action.accept(source);
                    }
                }
            };
        }
        
        @Override
        public void onChange() {
            // An event that arrives before any action is set fails here instead of being ignored.
            if (action == null) {
                throw new IllegalStateException("No onChange action set");
            }
            action.accept(source);
        }        
    }
}
