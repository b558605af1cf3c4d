package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Icon that scales the target to fit the size of a given component.
 */
class ScaledIcon implements Icon {

    private Icon target;

    private JComponent comp;

    /**
     * Create an icon that scales the target in the given component
     */
    public ScaledIcon(Icon target, JComponent comp) {
        this.target = target;
        this.comp = comp;
    }

    public Icon getTarget() {
        return target;
    }

    /**
     * Draw the icon. The calculations are made to take the current (preferred) size of the
     * encapsulating component in account, to find a good scaling of the image.
     *
     * @param c the Component the icon is painted on
     * @param g2d the graphical context
     * @param x the horizontal location
     * @param y the vertical location
     */
    public void paintIcon(Component c, Graphics g2d, int x, int y) {
        Graphics2D g = (Graphics2D)g2d;
        // The caller's transform is restored after painting, so the translate and scale do not
        // leak into later painting with g.
        AffineTransform backup = g.getTransform();
        g.translate(x, y);
        double scaleFactor = calcScaleFactor();
        if (scaleFactor != 1) {
            g.scale(scaleFactor, scaleFactor);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        // The origin is already at x,y, so the target paints at 0,0 and scales around that corner.
        target.paintIcon(c, g, 0, 0);
        g.setTransform(backup);
    }

    private double calcScaleFactor() {
        int width = target.getIconWidth();
        int height = target.getIconHeight();
        Dimension boundingBox = comp.getPreferredSize();
        double widthScale = (double)width / boundingBox.width;
        double heightScale = (double)height / boundingBox.height;
        // The icon fits inside the component's preferred size and keeps its aspect ratio. For
        // example, a 200x100 icon in 100x100 gives max(2, 1) = 2 and a factor of 0.5, so it draws
        // at 100x50. Smaller icons are scaled up. A zero preferred dimension gives a factor of 0.
        return 1 / Math.max(widthScale, heightScale);
    }

    /**
     * @return the scaled icon width.
     */
    public int getIconWidth() {
        // This is recomputed on every call, so the size follows the component's current preferred
        // size.
        return (int)(target.getIconWidth() * calcScaleFactor());
    }

    /**
     * @return the scaled icon height.
     */
    public int getIconHeight() {
        return (int)(target.getIconHeight() * calcScaleFactor());
    }

}
