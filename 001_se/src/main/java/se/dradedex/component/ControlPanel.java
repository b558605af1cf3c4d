/*
 * Panel whose children are enabled and disabled together with it and whose title is drawn as a
 * curved titled border. Every add overload passes the child through transparentize before adding
 * it. setTitle rebuilds the border using the current useExtraSpace flag. setEnabled and
 * getTitledBorder then reach into that border as a CompoundBorder holding a TitledBorder.
 */
package se.dradedex.component;

import java.awt.Component;
import java.awt.Font;
import java.awt.LayoutManager;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixBorders;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.ManagesImport;
import se.dradedex.util.Platform;

public class ControlPanel extends JPanel implements JComponentHolder, ManagesImport {

  /**
   * Read only when setTitle builds a border, so setUseExtraSpace must be called before setTitle to
   * take effect.
   */
  private boolean useExtraSpace = true;
  
  public ControlPanel() {
    super(new RiverLayout());

    setBorder(null);

    transparentize(this);
  }

  public ControlPanel(LayoutManager layout) {
    super(layout);
    setBorder(null);

    transparentize(this);
  }

  public ControlPanel(String title) {
    this();
    setTitle(title);
  }

  public void setTitle(String title) {
    setBorder(createControlPanelBorder(title));
  }

  public void setText(String title) {
    setTitle(title);
  }

  private Border createControlPanelBorder(String title) {
    // An empty title removes the border instead of drawing an empty caption; a null title throws
    // here.
    if (title.length() <= 0) {
      return null;
    }
    return MileNixBorders.createTitledCurveBorder(title, useExtraSpace);
  }

  public TitledBorder getTitledBorder() {
    // Throws if the border is null or is not a CompoundBorder with a TitledBorder inside, for
    // example after setTitle("").
    TitledBorder tb = (TitledBorder) ((CompoundBorder) getBorder()).getInsideBorder();
    // A missing title font is replaced by the default label font, so callers get a non-null font.
    if (tb.getTitleFont() == null) {
      Font f = new JLabel("").getFont();
      tb.setTitleFont(f);
    }
    return tb;
  }

  public void setEnabled(boolean enable) {
    super.setEnabled(enable);

    // Reflect state of panel in edited title.
    try {
      if (getBorder() != null) {
        ((TitledBorder) ((CompoundBorder) getBorder()).getInsideBorder()).
                setTitleColor(enable ? MileNixColor.textText : MileNixColor.textInactiveText);
      }
    } catch (NullPointerException | ClassCastException e) {
      // Protect against incorrect use, although the intent is that a control panel always
      // have a titled border (but in some circumstances, e.g. composite panes, this is not the case).
    }

    // Children are enabled one level deep; a JScrollPane's view is set separately because enabling
    // the pane does not reach its view, so each such pane needs a view.
    Component comps[] = getComponents();
    for (Component comp : comps) {
      comp.setEnabled(enable);
      if (comp instanceof JScrollPane) {
        ((JScrollPane) comp).getViewport().getView().setEnabled(enable);
      }
    }
  }

  public void add(Component c, Object o) {
    transparentize(c);
    super.add(c, o);
  }

  public Component add(String s, Component c) {
    transparentize(c);
    return super.add(s, c);
  }

  public void add(Component c, Object o, int i) {
    transparentize(c);
    super.add(c, o, i);
  }

  public Component add(Component c, int i) {
    transparentize(c);
    return super.add(c, i);
  }

  public Component add(Component c) {
    transparentize(c);
    return super.add(c);
  }

  public void transparentize(Component c) {
    if (Platform.isMac() && MileNix.isUsingSystemLAF()) {
      boolean isJComponent = c instanceof JComponent;
      boolean isTextComponent = c instanceof JTextComponent;
    }
  }

  public void setUseExtraSpace(boolean extraSpace) {
    this.useExtraSpace = extraSpace;
  }

  @Override
  public void importVariables(Map<String, Object> skinVariables) {
    
  }



}
