package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import se.dradedex.util.Platform;

/**
 * A dialog with a row of buttons along the bottom made from actions: registerActions gives the
 * OK/Cancel kind (the first is the default button, the last also answers Escape), addAction adds
 * others at the left end. Without registered actions Escape hides the dialog. The button row
 * lies outside getContentPane(), so the content pane may take any layout.
 */
public class JSmartDialog extends JDialog {

  private JPanel content;
  private final JPanel extraButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
  private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
  private final JPanel buttonBar = new JPanel(new BorderLayout());

  public JSmartDialog(Window parent) {
    this(parent, null, ModalityType.MODELESS);
  }

  public JSmartDialog(Window parent, boolean modal) {
    this(parent, null, modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
  }

  public JSmartDialog(Window parent, String title) {
    this(parent, title, ModalityType.MODELESS);
  }

  public JSmartDialog(Window parent, String title, boolean modal) {
    this(parent, title, modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
  }

  public JSmartDialog(Window parent, String title, ModalityType modalityType) {
    super(parent, title, modalityType);
    Container outer = super.getContentPane();
    content = new JPanel(new BorderLayout());
    outer.add(content, BorderLayout.CENTER);
    buttonBar.setBorder(BorderFactory.createEmptyBorder(8, 10, 10, 10));
    buttonBar.add(extraButtons, BorderLayout.WEST);
    buttonBar.add(buttons, BorderLayout.EAST);
    buttonBar.setVisible(false);
    outer.add(buttonBar, BorderLayout.SOUTH);
    setEscapeAction(new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    });
  }

  /**
   * The pane for the dialog's own content (the button row is outside it).
   */
  @Override
  public Container getContentPane() {
    return content != null ? content : super.getContentPane();
  }

  private void setEscapeAction(Action action) {
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel-dialog");
    getRootPane().getActionMap().put("cancel-dialog", action);
  }

  /**
   * Makes a button for each action at the right end of the button row. The first action is the
   * default button (Enter), the last one is also performed by Escape. On Mac the order is
   * reversed, so the default button is rightmost.
   */
  public void registerActions(Action... actions) {
    buttons.removeAll();
    JButton defaultButton = null;
    for (int i = 0; i < actions.length; i++) {
      JButton b = new JButton(actions[i]);
      if (i == 0) {
        defaultButton = b;
      }
      if (Platform.isMac()) {
        buttons.add(b, 0);
      } else {
        buttons.add(b);
      }
    }
    getRootPane().setDefaultButton(defaultButton);
    if (actions.length > 0) {
      setEscapeAction(actions[actions.length - 1]);
    }
    buttonBar.setVisible(true);
    buttonBar.revalidate();
  }

  /**
   * Adds a button for an action at the left end of the button row, e.g. Apply or Help.
   */
  public void addAction(Action action) {
    extraButtons.add(new JButton(action));
    buttonBar.setVisible(true);
    buttonBar.revalidate();
  }

}
