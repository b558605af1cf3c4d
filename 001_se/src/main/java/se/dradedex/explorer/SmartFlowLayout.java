package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * Flow layout whose preferred size wraps the components to the width available, so a panel in a
 * scroll pane grows downwards instead of sideways. The gaps are kept in fields the explorer
 * reads when it places the insertion caret.
 */
public class SmartFlowLayout extends FlowLayout {

	int hgap = 5;
	int vgap = 5;

	public SmartFlowLayout() {
		super();
	}

	@Override
	public void setHgap(int hgap) {
		this.hgap = hgap;
		super.setHgap(hgap);
	}

	@Override
	public int getHgap() {
		return hgap;
	}

	@Override
	public void setVgap(int vgap) {
		this.vgap = vgap;
		super.setVgap(vgap);
	}

	@Override
	public int getVgap() {
		return vgap;
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return wrappedSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		return wrappedSize(target, false);
	}

	/**
	 * The width available is the target's own, or its parent's (a viewport) before the target
	 * has been sized. Without either the components form a single row, as in FlowLayout.
	 */
	private Dimension wrappedSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			int available = target.getWidth();
			if (available <= 0 && target.getParent() != null)
				available = target.getParent().getWidth();
			if (available <= 0)
				available = Integer.MAX_VALUE;
			Insets insets = target.getInsets();
			int maxRowWidth = available - insets.left - insets.right - hgap * 2;
			int width = 0, height = 0, rowWidth = 0, rowHeight = 0;
			for (int i = 0; i < target.getComponentCount(); i++) {
				Component c = target.getComponent(i);
				if (!c.isVisible())
					continue;
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				if (rowWidth > 0 && rowWidth + hgap + d.width > maxRowWidth) {
					width = Math.max(width, rowWidth);
					height += rowHeight + vgap;
					rowWidth = 0;
					rowHeight = 0;
				}
				rowWidth += (rowWidth > 0 ? hgap : 0) + d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			width = Math.max(width, rowWidth);
			height += rowHeight;
			return new Dimension(width + insets.left + insets.right + hgap * 2,
					height + insets.top + insets.bottom + vgap * 2);
		}
	}
}
