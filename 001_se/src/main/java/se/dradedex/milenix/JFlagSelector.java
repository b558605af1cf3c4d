/*
 * Shows one toggle button per Flag, in enum order, inside a ButtonGroup, so only one button stays
 * selected. The chosen flag is held in a field that both button clicks and setSelectedFlag update.
 * A click also fires an ActionEvent whose command is the flag's name, sent to listeners kept in
 * the panel's own listener list.
 */
package se.dradedex.milenix;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A row of flag buttons of which one is selected. Action listeners hear only the user's choice,
 * not setSelectedFlag.
 */
public class JFlagSelector extends JPanel {
    /**
     * Indexed by ordinal, so buttons[f.ordinal()] is always the button for flag f.
     */
    private final JToggleButton[] buttons = new JToggleButton[Flag.values().length];
    /**
     * The first constant, NoFlag, is selected at start.
     */
    private Flag selected = Flag.values()[0];

    public JFlagSelector() {
        super(new FlowLayout(FlowLayout.LEFT, 1, 0));
        setOpaque(false);
        ButtonGroup group = new ButtonGroup();
        for (final Flag flag : Flag.values()) {
            JToggleButton b = new JToggleButton(flag.getIcon());
            b.setSelectedIcon(flag.getSelectedIcon());
            b.setToolTipText(flag.toString());
            b.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            b.setContentAreaFilled(false);
            b.setFocusPainted(false);
            b.addActionListener(e -> {
                selected = flag;
                fireActionPerformed(new ActionEvent(JFlagSelector.this, ActionEvent.ACTION_PERFORMED, flag.name()));
            });
            group.add(b);
            buttons[flag.ordinal()] = b;
            add(b);
        }
        // Calling setSelected on a button does not fire its action listeners, which is why neither
        // this line nor setSelectedFlag notifies anyone.
        buttons[selected.ordinal()].setSelected(true);
    }

    public Flag getSelectedFlag() {
        return selected;
    }

    public void setSelectedFlag(Flag flag) {
        // A null flag falls back to the first constant, NoFlag.
        if (flag == null)
            flag = Flag.values()[0];
        selected = flag;
        buttons[flag.ordinal()].setSelected(true);
    }

    public void addActionListener(ActionListener l) {
        // JPanel has no action listener support of its own, so listeners go into the component's
        // inherited listenerList.
        listenerList.add(ActionListener.class, l);
    }

    private void fireActionPerformed(ActionEvent e) {
        for (ActionListener l : listenerList.getListeners(ActionListener.class))
            l.actionPerformed(e);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling a panel does not reach its children, so each button is switched as well.
        super.setEnabled(enabled);
        for (JToggleButton b : buttons)
            b.setEnabled(enabled);
    }
}
