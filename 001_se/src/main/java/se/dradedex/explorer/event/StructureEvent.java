/*
 * Carries a list of MileNixObject instances with the event source; the list is stored as given and
 * returned by getObjects.
 */
package se.dradedex.explorer.event;

import java.util.EventObject;
import java.util.List;

import se.dradedex.explorer.MileNixObject;

public class StructureEvent extends java.util.EventObject {

  private List<MileNixObject> objects;

  public StructureEvent(Object source, List<MileNixObject> objects) {
    super(source);
    this.objects = objects;
  }

  public List<MileNixObject> getObjects() {
    return objects;
  }

} // StructureEvent
