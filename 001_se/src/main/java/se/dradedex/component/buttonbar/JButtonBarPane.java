/*
 * Builds a tabbed pane in which each tab is a toggle button in a vertical bar on the left and its
 * component is a card in a CardLayout on the right. addTab puts the button and the component at
 * the same index of two parallel lists, and that shared index is how show, remove and setTitleAt
 * pair a button with its component. Cards are named by the component's identity hash code. show
 * keeps the button group, the visible card and the selected field in step, then notifies the
 * ChangeListeners.
 */
package se.dradedex.component.buttonbar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tabs as a column of big buttons (icon above title) on the left, with the selected tab's
 * component on the right, as in a settings window.
 */
public class JButtonBarPane extends JPanel {

  private final JPanel bar = new JPanel(new PercentLayout(PercentLayout.VERTICAL, 0));
  private final CardLayout cards = new CardLayout();
  private final JPanel content = new JPanel(cards);
  private final ButtonGroup group = new ButtonGroup();
  /**
   * Parallel to buttons: index i of both lists belongs to the same tab, so the two must always
   * change together.
   */
  private final List<Component> components = new ArrayList<>();
  private final List<JToggleButton> buttons = new ArrayList<>();
  private Component selected;

  public JButtonBarPane() {
    super(new BorderLayout());
    bar.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    bar.setBackground(UIManager.getColor("List.background"));
    JPanel barHolder = new JPanel(new BorderLayout());
    barHolder.setBackground(bar.getBackground());
    // Placed at NORTH so the bar keeps its preferred height and the buttons stack from the top.
    barHolder.add(bar, BorderLayout.NORTH);
    JScrollPane scroll = new JScrollPane(barHolder, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scroll.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, UIManager.getColor("Separator.foreground")));
    add(scroll, BorderLayout.WEST);
    add(content, BorderLayout.CENTER);
  }

  public void addTab(String title, Icon icon, final Component component) {
    JToggleButton button = new JToggleButton(title, icon);
    button.setVerticalTextPosition(SwingConstants.BOTTOM);
    button.setHorizontalTextPosition(SwingConstants.CENTER);
    button.setFocusable(false);
    // Captures the component rather than an index, so the action stays correct after other tabs
    // are removed.
    button.addActionListener(e -> show(component));
    group.add(button);
    bar.add(button);
    content.add(component, String.valueOf(System.identityHashCode(component)));
    components.add(component);
    buttons.add(button);
    // The first tab added is selected automatically.
    if (selected == null) {
      show(component);
    }
  }

  /**
   * Removes the tab holding comp; other components are removed as from any panel.
   */
  @Override
  public void remove(Component comp) {
    int index = indexOfTab(comp);
    if (index == -1) {
      super.remove(comp);
      return;
    }
    JToggleButton button = buttons.remove(index);
    components.remove(index);
    group.remove(button);
    bar.remove(button);
    content.remove(comp);
    // Removing the selected tab selects the first remaining tab. If none remain, selected stays
    // null and listeners are still notified.
    if (comp == selected) {
      selected = null;
      if (!components.isEmpty()) {
        show(components.get(0));
      } else {
        fireStateChanged();
      }
    }
    bar.revalidate();
    bar.repaint();
  }

  public int indexOfTab(Component comp) {
    return components.indexOf(comp);
  }

  /**
   * The index is the one indexOfTab returns; an index out of range throws from the list.
   */
  public void setTitleAt(int index, String title) {
    buttons.get(index).setText(title);
  }

  public Component getSelectedComponent() {
    return selected;
  }

  /**
   * Selects the tab holding comp.
   */
  public void show(Component comp) {
    int index = indexOfTab(comp);
    // Unknown components and re-selecting the current tab return early, so no change event fires.
    if (index == -1 || comp == selected) {
      return;
    }
    // Selecting a button in the group deselects the previous one.
    buttons.get(index).setSelected(true);
    cards.show(content, String.valueOf(System.identityHashCode(comp)));
    selected = comp;
    fireStateChanged();
  }

  public void addChangeListener(ChangeListener l) {
    listenerList.add(ChangeListener.class, l);
  }

  private void fireStateChanged() {
    ChangeEvent e = new ChangeEvent(this);
    for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
      l.stateChanged(e);
    }
  }

}
