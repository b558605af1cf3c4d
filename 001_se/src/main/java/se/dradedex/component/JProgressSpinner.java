package se.dradedex.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.HierarchyEvent;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * A round busy indicator of turning spokes. It turns while work goes on: between workStarted and
 * the matching workDone (calls may nest), or all the time when made busy. When idle it shows
 * faint still spokes, or nothing if setHidden(true); it keeps its size either way.
 */
public class JProgressSpinner extends JComponent {

  private static final int SPOKES = 12;

  private final int size;
  private final boolean alwaysBusy;
  private int work;
  private boolean hidden;
  private int step;
  private final Timer timer = new Timer(80, e -> {
    step = (step + 1) % SPOKES;
    repaint();
  });

  /** A 16 pixel spinner that turns only while work is reported. */
  public JProgressSpinner() {
    this(16, false);
  }

  /** A spinner of the given size that turns whenever it is shown. */
  public JProgressSpinner(int size) {
    this(size, true);
  }

  /**
   * @param busy true to turn whenever shown, false to turn only while work is reported
   */
  public JProgressSpinner(int size, boolean busy) {
    this.size = size;
    this.alwaysBusy = busy;
    setOpaque(false);
    // The spokes only turn while the spinner is on screen.
    addHierarchyListener(e -> {
      if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
        updateTimer();
      }
    });
  }

  private boolean isBusy() {
    return alwaysBusy || work > 0;
  }

  private void updateTimer() {
    if (isBusy() && isShowing()) {
      timer.start();
    } else {
      timer.stop();
    }
    repaint();
  }

  /** May be called from any thread. */
  public synchronized void workStarted() {
    work++;
    javax.swing.SwingUtilities.invokeLater(this::updateTimer);
  }

  /** May be called from any thread. */
  public synchronized void workDone() {
    work = Math.max(0, work - 1);
    javax.swing.SwingUtilities.invokeLater(this::updateTimer);
  }

  /** true paints nothing while idle. */
  public void setHidden(boolean hidden) {
    this.hidden = hidden;
    repaint();
  }

  @Override
  public Dimension getPreferredSize() {
    if (isPreferredSizeSet()) {
      return super.getPreferredSize();
    }
    Insets in = getInsets();
    return new Dimension(size + in.left + in.right, size + in.top + in.bottom);
  }

  @Override
  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    boolean busy = isBusy();
    if (!busy && hidden) {
      return;
    }
    Insets in = getInsets();
    int w = getWidth() - in.left - in.right;
    int h = getHeight() - in.top - in.bottom;
    int d = Math.min(w, h);
    Graphics2D g = (Graphics2D) graphics.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.translate(in.left + w / 2.0, in.top + h / 2.0);
    g.setStroke(new BasicStroke(Math.max(1.5f, d / 10f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
    Color c = UIManager.getColor("Label.foreground");
    if (c == null) {
      c = Color.darkGray;
    }
    for (int i = 0; i < SPOKES; i++) {
      // The spoke at the current step is darkest; the ones behind it fade out.
      int age = (step - i + SPOKES) % SPOKES;
      int alpha = busy ? 230 - age * 200 / SPOKES : 60;
      g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
      double angle = 2 * Math.PI * i / SPOKES;
      double inner = d * 0.25;
      double outer = d * 0.45;
      g.drawLine((int) Math.round(Math.sin(angle) * inner), (int) Math.round(-Math.cos(angle) * inner),
              (int) Math.round(Math.sin(angle) * outer), (int) Math.round(-Math.cos(angle) * outer));
    }
    g.dispose();
  }

}
