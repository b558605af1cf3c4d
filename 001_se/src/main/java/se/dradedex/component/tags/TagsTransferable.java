/*
 * The tags are copied at construction, so later changes to the caller's collection leave the drag
 * unchanged. Each request in tagsFlavor returns a fresh list, so receivers cannot alter the stored
 * tags.
 */
package se.dradedex.component.tags;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Tags (keywords) being dragged: as a Collection of String in tagsFlavor, and as comma-separated
 * text for other programs.
 */
public class TagsTransferable implements Transferable {

  public static final DataFlavor tagsFlavor = new DataFlavor(Collection.class, "Tags");

  private final Collection<String> tags;

  public TagsTransferable(Collection<String> tags) {
    this.tags = new ArrayList<>(tags);
  }

  @Override
  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] { tagsFlavor, DataFlavor.stringFlavor };
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    return tagsFlavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
  }

  @Override
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
    if (tagsFlavor.equals(flavor)) {
      return new ArrayList<>(tags);
    } else if (DataFlavor.stringFlavor.equals(flavor)) {
      // For example, tags a and b give "a, b", and an empty set gives an empty string.
      return String.join(", ", tags);
    }
    throw new UnsupportedFlavorException(flavor);
  }

}
