/*
 * Applies a FilterList's active filters to an image in two stages, prescale then postscale, and
 * predicts the size each stage produces. The main paths use only filters below the list's
 * position, and a filter flagged both ways runs only in the prescale stage. Each stage works on a
 * copy of its input and records images in prescaleCache or postscaleCache. The skipFilter
 * overloads walk the whole list instead, leave out filters named like skipFilter, and run
 * dual-flagged filters in the postscale stage. setFilterList must be called before rendering or
 * size queries.
 */
package net.milenix.filterManager;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.logging.Level;

import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.ModifiesSize;
import se.dradedex.util.Stopwatch;

public class FilterRenderer {

  FilterList filterList;

  BufferedImage bi;
  BufferedImage biOut;

  BufferedImage prescaleCache;
  BufferedImage postscaleCache;

  /**
   * Counts every filter, including undone ones beyond position.
   */
  public boolean hasFiltersInList() {
    return (filterList!=null&&filterList.getFilters().size()>0);
  }

	public BufferedImage renderImage(BufferedImage bi){
		BufferedImage biOutClone=applyPrescaleFilters(bi);

		biOutClone=applyPostscaleFilters(biOutClone);
		return biOutClone;
	}

  protected boolean filterListHasPostscaleFilters() {
    for (int i = 0; i < filterList.getPosition(); i++) {
      MileNixImageFilter filter = filterList.getFilters().get(i);
      if (filter!=null&&filter.isPostscale()&&!filter.isPrescale())
        return true;
    }
    return false;
  }

  protected boolean filterListHasPrescaleFilters() {
    for (int i = 0; i < filterList.getPosition(); i++) {
      MileNixImageFilter filter = filterList.getFilters().get(i);
      if (filter!=null&&filter.isPrescale())
        return true;
    }
    return false;
  }

	/**
	 * Returns bi itself when no applied prescale filter exists. Otherwise each filter's output
	 * feeds the next, and prescaleCache ends as a copy of the final result.
	 */
	public BufferedImage applyPrescaleFilters(BufferedImage bi){
    prescaleCache=bi;
    
    if (!filterListHasPrescaleFilters())
      return bi;

    BufferedImage biOutClone=cloneBufferedImage(bi);
    for (int i=0;i<filterList.getPosition();i++){
      MileNixImageFilter filter=filterList.getFilters().get(i);
      if (filter!=null){
        if (filter.isPrescale()) {
          if (MileNix.logger.isLoggable(Level.FINE)) {
          System.out.println("Rendering with tool "+filter.getClass());
          }
          Stopwatch sw = new Stopwatch(filter.getName());
          sw.start();
          biOutClone=filter.renderImage(biOutClone);
          MileNix.logger.finer(sw.toString());
        }
      }
    }
    prescaleCache=cloneBufferedImage(biOutClone);

    return biOutClone;
	}

  /**
   * Covers all filters regardless of position, and leaves out those flagged postscale, which the
   * matching postscale overload runs instead.
   */
  public BufferedImage applyPrescaleFilters(BufferedImage bi, MileNixImageFilter skipFilter) {
    prescaleCache = bi;
    if (!filterListHasPrescaleFilters())
      return bi;
    BufferedImage biOutClone = cloneBufferedImage(bi);
    for (MileNixImageFilter filter:filterList.getFilters()) {
      if (filter != null) {
        if (filter.isPrescale() && !filter.isPostscale() && !filter.getName().equals(skipFilter.getName())) {
          biOutClone = filter.renderImage(biOutClone);
        }
      }
    }
    prescaleCache = cloneBufferedImage(biOutClone);
    return biOutClone;
  }
  
  /**
   * postscaleCache keeps a copy of this stage's input, not its output. Returns bi itself when no
   * applied postscale-only filter exists.
   */
  public BufferedImage applyPostscaleFilters(BufferedImage bi){
    postscaleCache=bi;
    if (!filterListHasPostscaleFilters())
      return bi;

    BufferedImage biOutClone=cloneBufferedImage(bi);
    postscaleCache=cloneBufferedImage(biOutClone);

    for (int i=0;i<filterList.getPosition();i++){
      MileNixImageFilter filter=filterList.getFilters().get(i);
      if (filter!=null){
        if (filter.isPostscale()&&!filter.isPrescale()){
          if (biOutClone.getType()==BufferedImage.TYPE_CUSTOM){
          }
          if (MileNix.logger.isLoggable(Level.FINE)) {
            System.out.println("Rendering with tool " + filter.getClass());
          }
          Stopwatch sw = new Stopwatch(filter.getName());
          sw.start();
          biOutClone=filter.renderImage(biOutClone);
          MileNix.logger.finer(sw.toString());
        }
      }
    }
    return biOutClone;
  }

  private boolean filterListHasAnyPostscaleFilters() {
    for (MileNixImageFilter filter:filterList.getFilters()) {
      if (filter != null && filter.isPostscale())
        return true;
    }
    return false;
  }

  /**
   * Runs every postscale filter, including dual-flagged and undone ones, except those whose name
   * equals skipFilter's.
   */
  public BufferedImage applyPostscaleFilters(BufferedImage bi, MileNixImageFilter skipFilter) {
    postscaleCache = bi;
    if (!filterListHasAnyPostscaleFilters())
      return bi;
    BufferedImage biOutClone = cloneBufferedImage(bi);
    postscaleCache = cloneBufferedImage(biOutClone);
    for (MileNixImageFilter filter:filterList.getFilters()) {
      if (filter != null) {
        if (filter.isPostscale() && !filter.getName().equals(skipFilter.getName())) {
          if (biOutClone.getType() == BufferedImage.TYPE_CUSTOM) {
          }
          biOutClone = filter.renderImage(biOutClone);
        }
      }
    }
    return biOutClone;
  }

	/**
	 * Threads dim through each applied prescale filter that implements ModifiesSize in list order,
	 * the output of one becoming the input of the next.
	 */
	public Dimension getPrescaleFilteredSize(Dimension dim) {
		for (int i=0;i<filterList.getPosition();i++){
			MileNixImageFilter filter=filterList.getFilters().get(i);
			if (filter!=null){
				if (filter.isPrescale()&&(filter instanceof ModifiesSize)) {
					dim=((ModifiesSize)filter).getModifiedSize(dim,null);
				}
			}
		}
		return dim;
	}

	public Dimension getPostscaleFilteredSize(Dimension dim) {
		for (int i=0;i<filterList.getPosition();i++){
			MileNixImageFilter filter=filterList.getFilters().get(i);
			if (filter!=null){
				if (filter.isPostscale()&&!filter.isPrescale()&&(filter instanceof ModifiesSize)) {
					dim=((ModifiesSize)filter).getModifiedSize(dim,null);
				}
			}
		}
		return dim;
	}

	private static int count=0;

  /**
   * img must not be TYPE_CUSTOM, because the BufferedImage constructor rejects that type.
   */
  public BufferedImage cloneBufferedImage(BufferedImage img){
    count++;
    int iw=img.getWidth();
    int ih=img.getHeight();
    return createBufferedImage(img, iw, ih);
  }

  /**
   * Copies pixels by drawing into a new image of the same type and size. flush releases only the
   * source's cached resources, so its pixel data stays usable.
   */
  private static BufferedImage createBufferedImage(BufferedImage img, int iw, int ih) {
    BufferedImage bi=new BufferedImage(iw,ih,img.getType());
    Graphics2D g2=bi.createGraphics();
    g2.drawImage(img,0,0,null);

    g2.dispose();
    img.flush();
    return bi;
  }

  public FilterList getFilterList() {
		return filterList;
	}

	public void setFilterList(FilterList filterList) {
		this.filterList = filterList;
	}
}
