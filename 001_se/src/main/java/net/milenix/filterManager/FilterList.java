/*
 * Holds an ordered stack of image filters with a position cursor that gives undo and redo. Entries
 * below position are applied; entries from position upward are undone and stay until dropUndone
 * discards them. clone deep-copies the list by writing it with XMLEncoder and reading it back.
 */
package net.milenix.filterManager;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Vector;

public class FilterList implements Serializable {
  private static final long serialVersionUID = 779419071601057783L;
  public static final int VERSION_NUMBER=1;

  int position=0;
  Vector<MileNixImageFilter> filters;

  int versionNumber=0;

  public FilterList(){
    filters=new Vector<MileNixImageFilter>();
  }
  public int getPosition() {
    // Clamped to the list size, so a position left past the end reads as the size. For example,
    // position 5 with 3 filters gives 3.
    return position<=filters.size()?position:filters.size();
  }
  public void setPosition(int position) {
    this.position = position;
  }

  /**
   * Searches only applied filters for one of exactly the same class, and returns the first match
   * or null.
   */
  public MileNixImageFilter findExisting(MileNixImageFilter filter) {
    for (int i=0;i<getPosition();i++)
      if (filters.get(i).getClass().equals(filter.getClass()))
        return filters.get(i);
    return null;
  }
  
  public Vector<MileNixImageFilter> getFilters() {
    return filters;
  }

  public void setFilters(Vector<MileNixImageFilter> filters) {
    this.filters = filters;
  }

  public void disposeAll(){
    for (int i=0;i<filters.size();i++){
      filters.get(i).dispose();
    }
  }

  /**
   * Removes from the end down to position, so indexes below each removal stay valid.
   */
  public void dropUndone() {
    //Drop all undone items in list
    for (int i=filters.size()-1;i>=position;i--){
      filters.remove(i);
    }
  }
  public int getVersionNumber() {
    return versionNumber;
  }
  public void setVersionNumber(int versionNumber) {
    this.versionNumber = versionNumber;
  }
  /**
   * Only properties exposed through get/set pairs (position, filters, versionNumber) survive the
   * XML round trip, and the filters must themselves be encodable.
   */
  public static FilterList clone(FilterList fl){
    if (fl==null) return null;
    ByteArrayOutputStream bos=new ByteArrayOutputStream();
    XMLEncoder e=new XMLEncoder(new BufferedOutputStream(bos));
    e.writeObject(fl);
    e.close();

        XMLDecoder d=new XMLDecoder(new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray())));
    fl=(FilterList) d.readObject();
    d.close();
    return fl;
  }
}
