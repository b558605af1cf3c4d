package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import se.dradedex.milenix.Msg;

/**
 * Scroll pane showing an image that can be zoomed, with a small control panel (a navigator
 * picture, zoom slider and fit button). Each zoom change fires the property "zoomstatus" with the
 * size the image has on screen, so a larger version can be loaded when the one shown is too small.
 */
public class JZoomScrollPane extends JScrollPane {

	private static final int NAVIGATOR_SIZE = 100;
	private final JZoomBackgroundPanel imagePanel = new JZoomBackgroundPanel();
	private final ZoomControlPanel controlPanel = new ZoomControlPanel();
	private Dimension maxDimension;
	private Point dragStart;

	public JZoomScrollPane() {
		setViewportView(imagePanel);
		getVerticalScrollBar().setUnitIncrement(20);
		getHorizontalScrollBar().setUnitIncrement(20);
		controlPanel.setVisible(false);
		// Ctrl+wheel zooms, plain wheel scrolls. Dragging moves a zoomed image.
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (e.isControlDown() && getImage() != null)
					setZoom(getCurrentZoom() * Math.pow(1.25, -e.getWheelRotation()));
				else
					JZoomScrollPane.this.dispatchEvent(SwingUtilities.convertMouseEvent(e.getComponent(), e, JZoomScrollPane.this));
			}

			@Override
			public void mousePressed(MouseEvent e) {
				dragStart = e.getLocationOnScreen();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (dragStart == null || imagePanel.getZoom() <= 0)
					return;
				Point p = e.getLocationOnScreen();
				Rectangle r = getViewport().getViewRect();
				r.translate(dragStart.x - p.x, dragStart.y - p.y);
				imagePanel.scrollRectToVisible(r);
				dragStart = p;
			}
		};
		imagePanel.addMouseWheelListener(mouse);
		imagePanel.addMouseListener(mouse);
		imagePanel.addMouseMotionListener(mouse);
		getViewport().addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				imagePanel.revalidate();
				controlPanel.repaint();
			}
		});
		getViewport().addChangeListener(e -> controlPanel.repaint());
	}

	public JZoomBackgroundPanel getImagePanel() {
		return imagePanel;
	}

	public Image getImage() {
		return imagePanel.getImage();
	}

	/**
	 * Show a new image fitted to the view. Its full size is the image's own until setMaxDimension.
	 */
	public void setImage(BufferedImage image) {
		maxDimension = null;
		imagePanel.setZoom(0);
		imagePanel.setImage(image, null);
		controlPanel.syncSlider();
	}

	/**
	 * Replace the image by another version of it (e.g. loaded at a higher resolution), keeping the
	 * zoom and scroll position.
	 */
	public void setImageKeepZoom(Image image) {
		Rectangle view = getViewport().getViewRect();
		imagePanel.setImage(image, maxDimension);
		getViewport().validate();
		imagePanel.scrollRectToVisible(view);
	}

	/**
	 * Show the current image stretched to the given size, as a stand-in while a larger version
	 * loads.
	 */
	public void stretchImage(Dimension size) {
		Image current = getImage();
		if (current == null)
			return;
		BufferedImage stretched = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = stretched.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(current, 0, 0, size.width, size.height, null);
		g.dispose();
		setImageKeepZoom(stretched);
	}

	/**
	 * The original size of the image, which the zoom refers to when the image shown is smaller.
	 */
	public void setMaxDimension(Dimension maxDimension) {
		this.maxDimension = maxDimension;
		imagePanel.setImage(getImage(), maxDimension);
		controlPanel.syncSlider();
	}

	/**
	 * Back to an image fitted to the view.
	 */
	public void reset() {
		setZoom(0);
	}

	double getCurrentZoom() {
		return imagePanel.getZoom() > 0 ? imagePanel.getZoom() : imagePanel.getFitZoom();
	}

	void setZoom(double zoom) {
		if (zoom > 0)
			zoom = Math.max(imagePanel.getFitZoom(), Math.min(4.0, zoom));
		// The centre of the view stays in the centre.
		Rectangle view = getViewport().getViewRect();
		double ratio = zoom > 0 ? zoom / getCurrentZoom() : 0;
		Dimension oldSize = imagePanel.getDisplayedImageSize();
		imagePanel.setZoom(zoom <= imagePanel.getFitZoom() ? 0 : zoom);
		getViewport().validate();
		if (ratio > 0) {
			int cx = (int)((view.x + view.width / 2) * ratio), cy = (int)((view.y + view.height / 2) * ratio);
			imagePanel.scrollRectToVisible(new Rectangle(cx - view.width / 2, cy - view.height / 2, view.width, view.height));
		}
		controlPanel.syncSlider();
		firePropertyChange("zoomstatus", oldSize, imagePanel.getDisplayedImageSize());
	}

	public void setImageBorder(Border border) {
		imagePanel.setImageBorder(border);
	}

	public void setBackgroundColor(Color color) {
		imagePanel.setBackground(color);
		getViewport().setBackground(color);
	}

	public ZoomControlPanel getControlPanel() {
		return controlPanel;
	}

	public Dimension getControlPanelSize() {
		return controlPanel.getPreferredSize();
	}

	/**
	 * Move the control panel to a point on screen, within its parent.
	 */
	public void setControlPanelLocation(Point screenLocation) {
		if (controlPanel.getParent() == null || !controlPanel.getParent().isShowing())
			return;
		Point p = new Point(screenLocation);
		SwingUtilities.convertPointFromScreen(p, controlPanel.getParent());
		controlPanel.setLocation(p);
	}

	public void setControlPanelVisible(boolean visible) {
		controlPanel.setVisible(visible);
	}

	/**
	 * Navigator picture with the visible part outlined (a click centres the view there), a zoom
	 * slider and a button that fits the image to the view.
	 */
	public class ZoomControlPanel extends JPanel {

		private Image thumbnail;
		private boolean syncing;
		private final JSlider slider = new JSlider(0, 100, 0);
		private final JPanel navigator = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (thumbnail == null)
					return;
				int w = thumbnail.getWidth(null), h = thumbnail.getHeight(null);
				int x = (getWidth() - w) / 2, y = (getHeight() - h) / 2;
				g.drawImage(thumbnail, x, y, null);
				Dimension shown = imagePanel.getDisplayedImageSize();
				if (imagePanel.getZoom() > 0 && shown.width > 0) {
					Rectangle view = getViewport().getViewRect();
					double s = (double)w / shown.width;
					int ox = imagePanel.getImageTopCornerXCoordinate(), oy = imagePanel.getImageTopCornerYCoordinate();
					g.setColor(Color.red);
					g.drawRect(x + (int)((view.x - ox) * s), y + (int)((view.y - oy) * s),
							Math.min(w - 1, (int)(view.width * s)), Math.min(h - 1, (int)(view.height * s)));
				}
			}
		};

		ZoomControlPanel() {
			super(new BorderLayout(2, 2));
			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			navigator.setOpaque(false);
			navigator.setPreferredSize(new Dimension(NAVIGATOR_SIZE, NAVIGATOR_SIZE));
			navigator.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					centreOn(e.getPoint());
				}
			});
			slider.setOpaque(false);
			slider.setPreferredSize(new Dimension(NAVIGATOR_SIZE, slider.getPreferredSize().height));
			slider.setToolTipText(Msg.get("ui.zoom"));
			// The slider runs from fitted (0) to 400 % (100) on a square-root scale.
			slider.addChangeListener(e -> {
				if (syncing)
					return;
				double fit = imagePanel.getFitZoom();
				double t = slider.getValue() / 100.0;
				setZoom(slider.getValue() == 0 ? 0 : fit + (4.0 - fit) * t * t);
			});
			JButton fitButton = new JButton(new AbstractAction(Msg.get("ui.fit")) {
				public void actionPerformed(ActionEvent e) {
					reset();
				}
			});
			add(navigator, BorderLayout.NORTH);
			add(slider, BorderLayout.CENTER);
			add(fitButton, BorderLayout.SOUTH);
		}

		private void centreOn(Point p) {
			if (thumbnail == null || imagePanel.getZoom() <= 0)
				return;
			int w = thumbnail.getWidth(null), h = thumbnail.getHeight(null);
			double s = (double)imagePanel.getDisplayedImageSize().width / w;
			int ix = (int)((p.x - (navigator.getWidth() - w) / 2) * s) + imagePanel.getImageTopCornerXCoordinate();
			int iy = (int)((p.y - (navigator.getHeight() - h) / 2) * s) + imagePanel.getImageTopCornerYCoordinate();
			Rectangle view = getViewport().getViewRect();
			imagePanel.scrollRectToVisible(new Rectangle(ix - view.width / 2, iy - view.height / 2, view.width, view.height));
			navigator.repaint();
		}

		void syncSlider() {
			syncing = true;
			double fit = imagePanel.getFitZoom();
			double zoom = imagePanel.getZoom();
			slider.setValue(zoom <= 0 || fit >= 4.0 ? 0 : (int)Math.round(100 * Math.sqrt((zoom - fit) / (4.0 - fit))));
			syncing = false;
			navigator.repaint();
		}

		/**
		 * Picture shown in the navigator. A non-null image shows the control panel.
		 */
		public void setImage(BufferedImage image) {
			if (image == null) {
				thumbnail = null;
			} else {
				double s = Math.min((double)NAVIGATOR_SIZE / image.getWidth(), (double)NAVIGATOR_SIZE / image.getHeight());
				thumbnail = image.getScaledInstance(Math.max(1, (int)(image.getWidth() * s)), Math.max(1, (int)(image.getHeight() * s)), Image.SCALE_FAST);
			}
			setVisible(image != null);
			syncSlider();
		}
	}
}
