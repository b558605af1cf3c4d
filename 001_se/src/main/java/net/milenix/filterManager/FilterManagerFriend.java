package net.milenix.filterManager;

import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * The view a FilterManager edits in: it shows the previews, scales images to the displayed size
 * and is told when the editing of a filter ends.
 */
public interface FilterManagerFriend {

  /** Shows a preview image */
  void setImage(BufferedImage bi);

  /** Scales an image to the size the view displays */
  BufferedImage scaleImage(BufferedImage bi);

  /** The component showing the image; it receives the filter's mouse and key events */
  JComponent getImageComponent();

  /**
   * The editing of a filter ended.
   * @param bi the image with the resulting filters applied
   * @param saveBeforeClose true when the filter was applied and the list must be stored
   */
  void filterMenuClosed(BufferedImage bi, boolean saveBeforeClose);
}
