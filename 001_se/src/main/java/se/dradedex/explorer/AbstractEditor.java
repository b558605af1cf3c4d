/*
 * Base for inline text editors shown under an explorer object: a label shows the value, and while
 * editing a hidden scroll pane holding a wrapping text area takes its place. Subclasses supply
 * readText, writeText and getPromptText. setEditing(true) copies readText into the area and
 * focuses it. setEditing(false), reached through Escape, a permanent focus loss or the key
 * bindings, writes the text back only when it differs. Document changes resize the scroll pane to
 * the area's preferred size on a later event-thread run, and refresh and setSelected keep the
 * label's text and colours in step with the value and the object's selection.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.WrappableJLabel;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.util.Debug;

abstract class AbstractEditor extends MileNixObject.LabelEditor {

  /**
   * Key strokes used in getEditArea to rebind Enter and to give its original text-area action to
   * Alt+Enter and Shift+Enter.
   */
  static KeyStroke enterStroke=KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
      0),
                          altEnterStroke=KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
                              InputEvent.ALT_DOWN_MASK),
                          shiftEnterStroke=KeyStroke.getKeyStroke(KeyEvent.
                              VK_ENTER, InputEvent.SHIFT_DOWN_MASK);
  protected se.dradedex.milenix.AlbumObject ao;
  private boolean editing;
  /**
   * Preferred width follows the icon width of the explorer context, so the label is laid out as
   * wide as the thumbnail.
   */
  protected WrappableJLabel label=new WrappableJLabel() {
    public int getPreferredWidth() {
      return jao.context.getIconBounds().width;
    }
  };
  protected JSmartTextArea editArea;
  /**
   * Last preferred size handled by updateCaptionAreaSize; later document events that give the same
   * size skip the relayout.
   */
  Dimension lastCaptionAreaDimension=new Dimension(0,0);
  private JScrollPane scrollPane=new JScrollPane(JScrollPane.
      VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
  /**
   * Label colour used when not selected; refresh switches it to the inactive colour when the value
   * is empty. getTextColor is called here during field initialisation, before any subclass
   * constructor body runs.
   */
  private Color deselectedTextColor=getTextColor();

  /**
   * Get the text that should be edited. Subclasses should implement this to
   * read the current value from the album object.
   */
  public abstract String readText();

  /**
   * Set a new value. Subclasses should implement this to write a new value to
   * the album object.
   */
  public abstract void writeText(String newValue) throws IOException;

  /**
   * Get the prompt that should appear when the mouse hovers to indicate that
   * the caption can be added.
   */
  public abstract String getPromptText();

  @Override
  public void removeNotify() {
    super.removeNotify();
    // Dropping the area lets getEditArea build a fresh one, and re-add the scroll pane, if the
    // editor is shown again.
    remove(scrollPane);
    scrollPane.setViewportView(null);
    editArea=null;
  }

  public AbstractEditor(MileNixObject jao) {
    super(jao);
    ao=jao.ao;
    init();
  }

  protected Color getTextColor() {
    return MileNixColor.textText;
  }

  /**
   * Gets the editArea attribute of the editor object, creating it on first use
   *
   * @return The editArea value
   */
  protected JTextArea getEditArea() {
    if (editArea==null) {
      editArea=new JSmartTextArea(2,10) {
        {
          addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent ke) {
              // Tab is handled here and consumed, so it moves focus instead of inserting a tab
              // character. Shift+Tab moves back from the owning object rather than from the area.
              if (ke.getKeyCode()==KeyEvent.VK_TAB
                  || ke.getKeyChar()=='\t') {
                // Setting this flag must ensue we continue tab
                // cycling when focus comes back.
                MileNixObject.tabCycling=true;

                if (ke.isShiftDown()) {
                  jao.transferFocusBackward();
                }
                else {
                  editArea.transferFocus();
                }

                ke.consume();
              }
            }
          });
        }

        @Override
        public boolean isManagingFocus() {
          return true;
        }
      };

      editArea.setForeground(getTextColor());
      editArea.addFocusListener(new FocusListener() {
        public void focusGained(FocusEvent fe) {
        }

        public void focusLost(FocusEvent fe) {
          // Temporary losses, such as to a popup or another window, keep the edit open; a
          // permanent loss commits it.
          if (!fe.isTemporary()) {
            setEditing(false);
          }
        }
      });

      editArea.addKeyListener(new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent ke) {
          if (ke.getKeyCode()==KeyEvent.VK_ESCAPE) {
            // Resetting the text first makes the comparison in setEditing find no change, so
            // Escape discards the edit without writing.
            editArea.setText(readText());
            setEditing(false);
          }
        }
      });

      editArea.setFont(label.getFont());
      editArea.setText(label.getText());
      editArea.setLineWrap(true);
      editArea.setWrapStyleWord(true);
      editArea.getDocument().addDocumentListener(new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
          updateCaptionAreaSize();
        }

        public void removeUpdate(DocumentEvent e) {
          updateCaptionAreaSize();
        }

        public void changedUpdate(DocumentEvent e) {
          updateCaptionAreaSize();
        }
      });
      // Get key action and input maps
      Action myEnterAction=new AbstractAction() {
        public void actionPerformed(ActionEvent ae) {
          setEditing(false);
        }
      };
      InputMap im=editArea.getInputMap();
      // The original Enter binding is read before Enter is remapped below, so the two alternative
      // strokes get the area's own Enter behaviour.
      Object enterActionKeyName=im.get(enterStroke);
      // Map alternative (Alt+Enter) and (Shift+Enter) key
      // strokes to the default Enter action of the text area:
      im.put(altEnterStroke, enterActionKeyName);
      im.put(shiftEnterStroke, enterActionKeyName);
      // But override Enter key stroke to end editing:
      im.put(enterStroke, myEnterAction);
      scrollPane.setViewportView(editArea);
      add(scrollPane, BorderLayout.SOUTH);
    }

    return editArea;
  }

  private void init() {
    label.setOpaque(false);
    label.setHorizontalAlignment(SwingConstants.CENTER);

    int w=jao.context.getIconBounds().width;

    Insets in=new Insets(0, 0, 0, 0);
    // The label gets an empty border with the scroll pane border's insets, so its text lines up
    // with the area's text when the two swap.
    Border originalScrollBorder=scrollPane.getBorder();

    if (originalScrollBorder!=null) {
      in=originalScrollBorder.getBorderInsets(scrollPane);

      Border emptyBorder=BorderFactory.createEmptyBorder(in.top, in.left,
          in.bottom, in.right);
      label.setBorder(emptyBorder);
    }

    setLayout(new BorderLayout());
    setOpaque(false);

    add(label, BorderLayout.NORTH);
    scrollPane.setVisible(false);
    add(scrollPane, BorderLayout.SOUTH);

    jao.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent me) {
        // Only a plain hover with no button shows the prompt, and only when the value is empty;
        // mouseExited restores the normal label through refresh.
        if (me.getButton()==MouseEvent.NOBUTTON) {
          if (readText().length()==0) {
            label.setText(getPromptText());
          }
        }
      }

      @Override
      public void mouseExited(MouseEvent e) {
        refresh();
      }
    });
  }

  private void updateCaptionAreaSize() {
    // Deferred to a later event-thread run, so the size is read after the current document change
    // has been applied.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        Dimension d=editArea.getPreferredSize();

        if (d.equals(lastCaptionAreaDimension)) {
          return;
        }

        lastCaptionAreaDimension=d;

        Insets in=new Insets(0, 0, 0, 0);
        Border originalScrollBorder=scrollPane.getBorder();

        if (originalScrollBorder!=null) {
          in=originalScrollBorder.getBorderInsets(scrollPane);
        }

        d=editArea.getPreferredSize();
        // Example: an area preferring 120 by 34 inside a border with insets of 1 on each side
        // gives the scroll pane 122 by 36.
        d.width+=in.left+in.right;
        d.height+=in.top+in.bottom;

        scrollPane.setPreferredSize(d);

        revalidate();
      }
    });
  }

  /**
   * Sets the editing attribute of the editor object
   *
   * @param editing The new editing value
   */
  void setEditing(boolean editing) {
    // Guard clause (prevent endless recursive loop)
    if (this.editing==editing) {
      return;
    }

    // The flag is set before focus moves, so the focusLost callback that follows calls
    // setEditing(false) and stops at the guard above.
    this.editing=editing;

    if (editArea!=null) {
      if (editArea.hasFocus()) {
        // Moves focus from the area to the owning object before the area is hidden or its text is
        // replaced.
        jao.requestFocusInWindow();
      }
    }

    scrollPane.setVisible(editing);

    label.setVisible(!editing);

    if (editing) {
      // Copy caption into editArea.
      getEditArea();
      editArea.setText(readText());
      validate();
      repaint();

      editArea.requestFocusInWindow();

      updateCaptionAreaSize();
    }
    else {
      if (editArea!=null) {
        String newText=editArea.getText();

        // Writing is skipped when the text matches the current value, so an unchanged or escaped
        // edit never calls writeText. A failed write is shown in a dialog, and editing still ends.
        if (!newText.equals(readText())) {
          try {
            writeText(newText);
          }
          catch (IOException ex) {
            Debug.showFriendlyErrorDialog(this, ex);
          }
        }
      }

      refresh();
      validate();
      repaint();
    }
  }

  /**
   * Refresh after data has changed outside this editor and is drawn the old way
   * in the explorer panel.
   */
  void refresh() {
    String text=readText();

    // An empty value shows the object's name in the inactive colour instead. A selected object
    // overrides either colour with the highlight colour.
    if ("".equals(text)) {
      deselectedTextColor=MileNixColor.textInactiveText;

      label.setText(ao.getName());
    }
    else {
      deselectedTextColor=getTextColor();
      label.setText(readText());
    }

    label.setForeground(jao.isSelected() ? MileNixColor.textHighlightText:
                        deselectedTextColor);
  }

  boolean isEditing() {
    return editing;
  }

  void setSelected(boolean selected) {
    if (selected) {
      label.setOpaque(true);
      label.setForeground(MileNixColor.textHighlightText);
      label.setBackground(MileNixColor.textHighlight);
    }
    else {
      label.setOpaque(false);
      // Deselection reverts to the colour last chosen by refresh, which depends on whether the
      // value is empty.
      label.setForeground(deselectedTextColor);
    }
  }
}
