package se.dradedex.explorer;

import javax.swing.JPanel;
import se.dradedex.milenix.MileNixFrame;

public class MileNixExplorer extends JPanel {
  public final MileNixFrame parent;
  public MileNixExplorer(MileNixFrame parent) { this.parent = parent; }
}
