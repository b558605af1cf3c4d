package se.dradedex.explorer;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.border.Border;

/**
 * Panel painting an image centred on a background, either fitted to the space available or at a
 * zoom factor relative to the image's full size. Screen positions map back to image pixels
 * through the top corner and the scale factor.
 */
public class JZoomBackgroundPanel extends JPanel {

	private Image image;
	/** Size the zoom factor refers to: the original image, which may be larger than the one shown */
	private Dimension fullSize;
	/** Zoom factor relative to fullSize, 0 to fit the image into the space available */
	private double zoom;
	private Border imageBorder;

	public JZoomBackgroundPanel() {
		setBackground(Color.darkGray);
		setOpaque(true);
	}

	public Image getImage() {
		return image;
	}

	void setImage(Image image, Dimension fullSize) {
		this.image = image;
		this.fullSize = fullSize;
		revalidate();
		repaint();
	}

	Dimension getFullSize() {
		if (fullSize != null)
			return fullSize;
		if (image != null)
			return new Dimension(image.getWidth(null), image.getHeight(null));
		return new Dimension(0, 0);
	}

	double getZoom() {
		return zoom;
	}

	void setZoom(double zoom) {
		this.zoom = zoom;
		revalidate();
		repaint();
	}

	void setImageBorder(Border imageBorder) {
		this.imageBorder = imageBorder;
		repaint();
	}

	private Insets getImageInsets() {
		Insets insets = getInsets();
		if (imageBorder != null) {
			Insets b = imageBorder.getBorderInsets(this);
			insets = new Insets(insets.top + b.top, insets.left + b.left, insets.bottom + b.bottom, insets.right + b.right);
		}
		return insets;
	}

	/**
	 * The room images are fitted into: the visible area (the viewport when scrolled) less the
	 * image border.
	 */
	public Dimension getDisplayableImageSize() {
		Container parent = getParent();
		Dimension area = parent instanceof JViewport ? parent.getSize() : getSize();
		if (area.width <= 0 || area.height <= 0)
			area = getPreferredSize();
		Insets insets = getImageInsets();
		return new Dimension(Math.max(1, area.width - insets.left - insets.right),
				Math.max(1, area.height - insets.top - insets.bottom));
	}

	/**
	 * Size of the image on screen at the current zoom.
	 */
	Dimension getDisplayedImageSize() {
		Dimension full = getFullSize();
		if (full.width <= 0 || full.height <= 0)
			return new Dimension(0, 0);
		double scale = zoom > 0 ? zoom : getFitZoom();
		return new Dimension(Math.max(1, (int)Math.round(full.width * scale)), Math.max(1, (int)Math.round(full.height * scale)));
	}

	/**
	 * The zoom that fits the full image into the displayable size, never enlarging it.
	 */
	double getFitZoom() {
		Dimension full = getFullSize();
		if (full.width <= 0 || full.height <= 0)
			return 1;
		Dimension room = getDisplayableImageSize();
		return Math.min(1.0, Math.min((double)room.width / full.width, (double)room.height / full.height));
	}

	public int getImageTopCornerXCoordinate() {
		Insets insets = getImageInsets();
		int room = getWidth() - insets.left - insets.right;
		return insets.left + Math.max(0, (room - getDisplayedImageSize().width) / 2);
	}

	public int getImageTopCornerYCoordinate() {
		Insets insets = getImageInsets();
		int room = getHeight() - insets.top - insets.bottom;
		return insets.top + Math.max(0, (room - getDisplayedImageSize().height) / 2);
	}

	/**
	 * Image pixels per screen pixel of the image shown.
	 */
	public double getScaleFactor() {
		if (image == null)
			return 1;
		Dimension shown = getDisplayedImageSize();
		return shown.width > 0 ? (double)image.getWidth(null) / shown.width : 1;
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet() || image == null || zoom <= 0) {
			Container parent = getParent();
			if (!isPreferredSizeSet() && parent instanceof JViewport && parent.getWidth() > 0)
				return parent.getSize();
			return super.getPreferredSize();
		}
		Dimension shown = getDisplayedImageSize();
		Insets insets = getImageInsets();
		return new Dimension(shown.width + insets.left + insets.right, shown.height + insets.top + insets.bottom);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image == null)
			return;
		Graphics2D g2d = (Graphics2D)g.create();
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		Dimension shown = getDisplayedImageSize();
		int x = getImageTopCornerXCoordinate(), y = getImageTopCornerYCoordinate();
		g2d.drawImage(image, x, y, shown.width, shown.height, this);
		g2d.dispose();
	}
}
