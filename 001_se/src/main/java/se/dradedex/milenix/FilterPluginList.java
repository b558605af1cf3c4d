/*
 * Holds one shared list of filter plugin class names and can reorder it so that known plugins come
 * first in a fixed order.
 */
package se.dradedex.milenix;

import java.util.LinkedList;
import java.util.List;

public class FilterPluginList {

  private static FilterPluginList instance;
  private List<String> filterClasses = new LinkedList<String>();

  private FilterPluginList() {}

  public void addFilterClass(String className) {
    filterClasses.add(className);
  }

  /**
   * Returns the live list, but sort replaces it, so a reference taken before sort no longer sees
   * later changes.
   */
  public List<String> getFilterClasses() {
    return filterClasses;
  }

  public static FilterPluginList getInstance() {
    if (instance == null)
      instance = new FilterPluginList();

    return instance;
  }

  /**
   * Named classes present in the list come first in the order listed, and the others keep their
   * order after them: [Blur, X, Cropping] becomes [Cropping, Blur, X].
   */
  public void sort() {
    LinkedList<String> sorted = new LinkedList<String>();
    move("net.milenix.filters.CroppingFilterPlugin", sorted);
    move("net.milenix.filters.StraightenFilterPlugin", sorted);
    move("net.milenix.filters.FlipFilterPlugin", sorted);
    move("net.milenix.filters.auto.AutoCorrectionPlugin", sorted);
    move("net.milenix.filters.ColorAdjustmentFilterPlugin", sorted);
    move("net.milenix.filters.GammaFilterPlugin", sorted);
    move("net.milenix.filters.RedEyeFilterPlugin", sorted);
    move("net.milenix.filters.GrayScaleFilterPlugin", sorted);
    move("net.milenix.filters.SepiaFilterPlugin", sorted);
    move("net.milenix.filters.SharpenFilterPlugin", sorted);
    move("net.milenix.filters.BlurFilterPlugin", sorted);
    move("net.milenix.filters.InvertFilterPlugin", sorted);
    move("net.milenix.filters.PixelateFilterPlugin", sorted);
    move("net.milenix.filters.TextFilterPlugin", sorted);
    move("net.milenix.filters.arty.ArtyPlugin", sorted);
    sorted.addAll(filterClasses);
    filterClasses = sorted;
  }

  private void move(String name, LinkedList<String> to) {
    // remove deletes only the first occurrence, so a duplicate name stays among the others.
    if (filterClasses.remove(name)) {
      to.add(name);
    }
  }
}
