package net.milenix.filterManager;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JPanel;

import se.dradedex.milenix.Msg;

/**
 * Edits the filter list of the image shown in edit mode: adds or re-opens a filter, previews it
 * while its settings change, applies or cancels it, and undoes and redoes along the list.
 * A filter is edited on a copy of the list, so cancelling leaves the stored list untouched.
 */
public class FilterManager extends FilterRenderer {

  private final FilterManagerFriend friend;
  /** The unfiltered image being edited */
  private BufferedImage image;
  /** The displayed image with every filter but the edited one applied */
  private BufferedImage base;
  private MileNixImageFilter current;
  private FilterList original;
  private JPanel filterControls;
  int previewWidth, previewHeight;

  public FilterManager(FilterManagerFriend friend) {
    this.friend = friend;
  }

  public void setImage(BufferedImage bi, FilterList filterList) {
    image = bi;
    setFilterList(filterList);
  }

  public BufferedImage getImage() {
    return image;
  }

  /**
   * Renders the image through the applied filters; with scale the image is scaled to the
   * displayed size between the two stages, as making an album scales between them.
   */
  public BufferedImage renderImage(BufferedImage bi, boolean scale) {
    if (!hasFiltersInList())
      return scale ? friend.scaleImage(bi) : bi;
    bi = applyPrescaleFilters(bi);
    if (scale)
      bi = friend.scaleImage(bi);
    return applyPostscaleFilters(bi);
  }

  @Override
  public Dimension getPrescaleFilteredSize(Dimension dim) {
    return getFilterList() == null ? dim : super.getPrescaleFilteredSize(dim);
  }

  /**
   * Starts editing a filter. A filter of the same class that is already applied is opened again
   * instead; undone filters are dropped.
   * @return the filter being edited
   */
  public MileNixImageFilter addFilter(MileNixImageFilter filter) {
    original = getFilterList();
    FilterList list = original == null ? new FilterList() : FilterList.clone(original);
    list.setVersionNumber(FilterList.VERSION_NUMBER);
    // Clamps a stored position past the end before the undone filters are dropped.
    list.setPosition(list.getPosition());
    list.dropUndone();
    MileNixImageFilter existing = list.findExisting(filter);
    if (existing != null) {
      filter = existing;
    } else {
      list.getFilters().add(filter);
      list.setPosition(list.getFilters().size());
    }
    setFilterList(list);
    current = filter;
    current.manager = this;
    BufferedImage bi = hasOtherFilters() ? applyPrescaleFilters(image, current) : image;
    bi = friend.scaleImage(bi);
    base = hasOtherFilters() ? applyPostscaleFilters(bi, current) : bi;
    filterControls = null;
    friend.getImageComponent().setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    friend.getImageComponent().requestFocusInWindow();
    preview();
    return current;
  }

  private boolean hasOtherFilters() {
    for (MileNixImageFilter f : getFilterList().getFilters())
      if (f != current)
        return true;
    return false;
  }

  /** Shows the edited filter on the displayed image */
  void preview() {
    if (current == null || base == null)
      return;
    previewWidth = base.getWidth();
    previewHeight = base.getHeight();
    friend.setImage(current.renderPreview(base));
  }

  /** The edited filter's own controls */
  public JPanel getFilterControls() {
    if (current != null && filterControls == null)
      filterControls = current.createControls();
    return filterControls;
  }

  /** Apply and cancel buttons for the edited filter */
  public JPanel getFilterManagerControls() {
    if (current == null)
      return null;
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    panel.setOpaque(false);
    JButton cancel = new JButton(Msg.get("cancel"));
    cancel.addActionListener(e -> cancel());
    JButton apply = new JButton(Msg.get("apply"));
    apply.addActionListener(e -> apply());
    panel.add(cancel);
    panel.add(apply);
    return panel;
  }

  /** Keeps the edited filter and has the list stored */
  public void apply() {
    if (current == null)
      return;
    endEditing();
    friend.filterMenuClosed(renderImage(image, true), true);
  }

  /** Drops the edited filter's changes; does nothing when no filter is edited */
  public void cancel() {
    if (current == null)
      return;
    endEditing();
    setFilterList(original);
    friend.filterMenuClosed(renderImage(image, true), false);
  }

  private void endEditing() {
    current.manager = null;
    current = null;
    base = null;
    filterControls = null;
    friend.getImageComponent().setCursor(Cursor.getDefaultCursor());
  }

  public boolean isUndoPossible() {
    return getFilterList() != null && getFilterList().getPosition() > 0;
  }

  public boolean isRedoPossible() {
    return getFilterList() != null && getFilterList().getPosition() < getFilterList().getFilters().size();
  }

  public void undo() {
    if (isUndoPossible())
      getFilterList().setPosition(getFilterList().getPosition() - 1);
  }

  public void redo() {
    if (isRedoPossible())
      getFilterList().setPosition(getFilterList().getPosition() + 1);
  }
}
