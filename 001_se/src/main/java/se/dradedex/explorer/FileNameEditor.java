/*
 * Shows an album object's name under its icon and lets the user rename it in place. A label and a
 * hidden text field share one panel. setEditing swaps which of the two is visible. Leaving edit
 * mode with changed text asks the album object to rename itself, and beeps if that fails. refresh
 * copies the object's current name into the label, and setSelected recolours the label. Both
 * children are given the context's icon width, so the panel keeps one size whichever child is
 * showing.
 */
package se.dradedex.explorer;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import se.dradedex.component.JSmartTextField;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.FileNameDocument;
import se.dradedex.milenix.MileNixColor;

/**
 * Keeps the editing flag in step with which child is visible, and reads and writes the name
 * through the album object taken from the owner.
 */
class FileNameEditor extends MileNixObject.LabelEditor
{
    private AlbumObject ao;
    private boolean editing;
    private JLabel label = new JLabel();
    private JTextField nameField = new JSmartTextField();

    public FileNameEditor(MileNixObject jao)
    {
        super(jao);
        ao = jao.ao;
        init();
    }

    /**
     * To be run on the component initialization
     */
    private void init()
    {
        refresh();

        label.setOpaque(false);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        // The label width is pinned to the icon width, so a long name cannot widen the cell. Only
        // the height comes from the font.
        int labelW = jao.context.getIconBounds().width;
        int labelH = label.getPreferredSize().height;
        label.setPreferredSize(new Dimension(labelW, labelH));

        // The document is installed before any text is set, so the name copied in below goes
        // through it.
        nameField.setDocument(new FileNameDocument());
        nameField.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent ae)
            {
                // Pressing Enter fires this listener, and leaving edit mode commits whatever was
                // typed.
                setEditing(false);
            }

        });
        nameField.addKeyListener(new KeyAdapter()
        {

            public void keyPressed(KeyEvent ke)
            {
                if (ke.getKeyCode() == KeyEvent.VK_ESCAPE)
                {
                    // Restoring the stored name first makes setEditing(false) see no change, so
                    // Escape cancels without renaming.
                    nameField.setText(ao.getName());
                    setEditing(false);
                }
            }

        });
        nameField.setFont(label.getFont());
        nameField.setText(label.getText());
        int nameFieldW = jao.context.getIconBounds().width;
        int nameFieldH = nameField.getPreferredSize().height;
        nameField.setPreferredSize(new Dimension(nameFieldW, nameFieldH));

        // The 3-pixel vertical gap is the same 3 added to the preferred height below.
        setLayout(new FlowLayout(FlowLayout.CENTER, 0, 3));
        setOpaque(false);
        add(label);
        // The panel starts in display mode: the label is shown and the field is hidden.
        nameField.setVisible(false);
        add(nameField);
        // The preferred size is the larger of the two children in each direction, so swapping them
        // never changes the layout.
        int maxWidth = Math.max(
                label.getPreferredSize().width,
                nameField.getPreferredSize().width);
        int maxHeight = Math.max(
                label.getPreferredSize().height,
                nameField.getPreferredSize().height);
        setPreferredSize(new Dimension(maxWidth, maxHeight + 3));
    }

    void setEditing(boolean editing)
    {
        // A call with the current state returns early, so a second call neither re-selects the
        // text nor commits it again.
        if (this.editing == editing)
        {
            return;
        }
        this.editing = editing;
        // If the nameField has focus, the focus has to be returned to someone else
        if (nameField.hasFocus())
        {
            jao.requestFocusInWindow();
        }
        nameField.setVisible(editing);
        label.setVisible(!editing);
        if (editing)
        {
            // The name is reloaded and selected whole, so typing replaces it. For example, a
            // 9-character name selects 0 to 9.
            nameField.setText(ao.getName());
            nameField.setSelectionStart(0);
            nameField.setSelectionEnd(ao.getName().length());
            // The newly shown field is laid out before it asks for focus.
            validate();
            nameField.requestFocusInWindow();
        }
        else
        {
            final String newName = nameField.getText();
            // Renaming happens only when the text differs. refresh then shows the object's actual
            // name, so after a failed rename the label reverts.
            if (!newName.equals(ao.getName()))
            {
                setFileName(newName);
            }
            refresh();
            validate();
            repaint();
        }
    }

    void refresh()
    {
        label.setText(ao.getName());
    }

    boolean isEditing()
    {
        return editing;
    }

    void setSelected(boolean selected)
    {
        if (selected)
        {
            label.setOpaque(true);
            label.setForeground(MileNixColor.textHighlightText);
            label.setBackground(MileNixColor.textHighlight);
        }
        else
        {
            // The background is left as it was; with opacity off it is no longer painted.
            label.setOpaque(false);
            label.setForeground(MileNixColor.textText);
        }
    }

    private void setFileName(String name)
    {
        final String oldName = ao.getName();
        // setName reports failure by returning false. A beep is the only feedback, and the label
        // is refreshed afterwards from the object.
        if (!ao.setName(name))
        {
            Toolkit.getDefaultToolkit().beep();
        }
    }

}
