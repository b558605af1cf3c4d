package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.ImageObserver;
import java.awt.image.Kernel;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLClassLoader;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import net.milenix.filterManager.FilterRenderer;
import se.dradedex.milenix.scaling.ImageScaler;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.Scope;
import se.dradedex.util.annotations.Unbound;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
	
	private enum MakeMode {
		smart, all, changes
	}

    private boolean smartMake;

    private final Config cfg=Config.getConfig();
    private boolean mediaRSS=true;
    private boolean widgetInjection=true;
    private boolean excludeBacklinks=false;
    private boolean suppressIEWarnings=true;
    private String userName="";
    private String directory="";
    private int rows=4;
    private int limit=0;
    private MileNixContext context;
    private transient Vector albumBeanListeners;
    private PropertyChangeSupport changeSupport;
    private boolean subdirs=true;
    private boolean appendImages=false;
    private boolean updatedDirsOnly=false;
    private boolean excludeByDefault=false;
    private boolean keepMetaData=false;
    private boolean keepXmpData=true;
    private String homepageAddress="";
    private String homepageLinkText="";
    private String indexPageName="index";
    private boolean urlEncode=true;
    private String imageOrdering="OrderByDate";
    private Comparator customImageOrdering;
    private boolean metaData=true;
    private String outputDirectory="album";
    private String albumAddress="";
    private String imageLinking="LinkScaled";
    private boolean copyOriginals=true;
    private String skin="Tiger";
    private String style="Linen.css";
    private LinkedList<JAFilterNode> filters=new LinkedList<JAFilterNode>();
    /**
     * Field initialisers run in textual order. cfg must come before skinDir, and skinDir before
     * skinProperties. srcResDir stays null until setSkin runs.
     */
    public File skinDir=cfg.chainedSkinsDir.getFile(skin);    
    public File srcResDir;
    private boolean includeHiResImages=true;
    private boolean visibleOnProfilePage=true;
    private String webPassword="";
    private SkinProperties skinProperties=new SkinProperties(skinDir);
    private Object slideModel;
    private URLClassLoader classLoader;

	BufferedImage scaleToFit(Image image, Dimension boundingBox, String method, float sharpenAmount) {
		int width=image.getWidth(this);
		int height=image.getHeight(this);
		// An image that already fits is returned at its own size without sharpening, and the
		// source is not flushed.
		if (width<=boundingBox.width && height<=boundingBox.height) {
			return ((image instanceof BufferedImage) ? (BufferedImage)image : createBufferedImage(image));
		}
		Dimension dim=calcDimension(width,height,boundingBox);
		ImageScaler scaler=ImageScaler.getScaler(method,isAcceleratedScaling());
		BufferedImage bufImage=scaler.scale(image,dim.width,dim.height);
		// Releases the source's resources once the scaled copy exists. Callers must not rely on
		// the source image afterwards.
		image.flush();
		// Sharpening needs at least 0.05, which becomes a percent of 5 or more. It is never
		// applied to "ScaleFast" output.
		if (sharpenAmount>=0.05 && !"ScaleFast".equals(method)) {
			BufferedImageOp sharpenOp=getSharpenOperation((int)(sharpenAmount*100));
			bufImage=sharpenOp.filter(bufImage,null);
		}
		return bufImage;
	}
    
    /**
     * Returns the same instance when scale is 1, so the result may share state with the argument.
     * Scale 2 turns 640x480 into 1280x960.
     */
    public static Dimension getScaledDim(Dimension dim,int scale) {
        if (scale==1) {
            return dim;
        } else {
            return new Dimension(scale*dim.width,scale*dim.height);
        }
    }
	
	 /**
	  * Blends a sharpening kernel with the identity kernel. Both sum to 1 (sharpen: 7/3 - 4/4 -
	  * 4/12 = 1), so any blend keeps overall brightness. w = percent/120, so percent 60 gives w =
	  * 0.5, a centre weight of about 1.67, edges of -0.125 and corners of about -0.042.
	  */
	 private static BufferedImageOp getSharpenOperation(int percent) {
	    float[] sharpenKernel = { -1.0f / 12, -1.0f / 4, -1.0f / 12, -1.0f / 4, 7.0f / 3, -1.0f / 4, -1.0f / 12, -1.0f / 4, -1.0f / 12 };
	    float[] originalKernel = { 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f };
	    float[] resultingKernel = new float[9];
	    float w=(float)(percent/120.0);
	    for (int i = 0; i < resultingKernel.length; ++i) {
	        resultingKernel[i] = w*sharpenKernel[i] + (1 - w)*originalKernel[i];
	    }
	    // EDGE_NO_OP copies the one-pixel border unchanged instead of convolving it.
	    BufferedImageOp op = new ConvolveOp(new Kernel(3, 3, resultingKernel), ConvolveOp.EDGE_NO_OP, null);
		return op;
	}

    private void myAssert(boolean test, String msg) throws IllegalArgumentException {
        if (!test) throw new IllegalArgumentException(msg);
	}
    
    /**
     * Accepts "WxH" or "W H" in any letter case, so "800X600" gives 800x600. A single number means
     * a square, so "800" gives 800x800. Extra tokens are ignored. A missing or unparsable width
     * raises IllegalArgumentException.
     */
    private static Dimension parseSize(String sizeString) throws IllegalArgumentException {
        String size=sizeString.toLowerCase();
        StringTokenizer tokens=new StringTokenizer(size,"x ");
        int w=0;
        try {
            w=Integer.parseInt(tokens.nextToken());
            int h=Integer.parseInt(tokens.nextToken());
            if (w<0 || h<0) throw new Exception();
            return new Dimension(w,h);
        } catch (Exception ex) {
            // Any failure after the width was read, such as "800xabc", falls back to a square of
            // that width.
            if (w!=0) {
                return new Dimension(w,w);            
            } else {
                throw new IllegalArgumentException(Msg.get("engine.invalidSizeError",sizeString));
            }
        }        
    }
    
    private String encode(String s) {
        // Returns the string unchanged when URL encoding is off.
        if (!urlEncode) return s;
        return IO.urlEncode(s);
    }
    
    private static boolean isSupportedImage(AlbumObject ao) {
        return isSupportedImage(ao.getFile());
    }
    
    static boolean isSupportedImage(File file) {
        return FileFilters.isFileSupported(file);
    }

    /**
     * Copy-on-write: the vector is only ever replaced, never changed in place. This lets the fire
     * methods walk a snapshot without holding the lock.
     */
    public synchronized void removeAlbumBeanListener(AlbumBeanListener l) {
	if (albumBeanListeners != null && albumBeanListeners.contains(l)) {
	    Vector v = (Vector) albumBeanListeners.clone();
	    v.removeElement(l);
	    albumBeanListeners = v;
	}
    }

    /**
     * Subscribe to AlbumBean events.
     * @param l the listener
     */
    public synchronized void addAlbumBeanListener(AlbumBeanListener l) {
	// Adding a listener that is already registered does nothing.
	Vector v = albumBeanListeners == null ? new Vector(2) : (Vector) albumBeanListeners.clone();
	if (!v.contains(l)) {
	    v.addElement(l);
	    albumBeanListeners = v;
	}
    }
    
    /**
     * Adds a PropertyChangeListener to the listener list.
     * The listener is registered for all properties.
     * 
     * @param listener The PropertyChangeListener to be added
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
    {
        if (listener == null)
        {
            return;
        }
        if (changeSupport == null)
        {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Removes a PropertyChangeListener from the listener list.
     * This removes a PropertyChangeListener that was registered
     * for all properties.
     * 
     * @param listener The PropertyChangeListener to be removed
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null || changeSupport == null)
        {
            return;
        }
        changeSupport.removePropertyChangeListener(listener);
    }
    
    /**
	 * Adds a PropertyChangeListener for a specific property.
	 *
	 * The listener will be invoked only when a call on firePropertyChange
	 * names that specific property.
	 * 
	 * The same listener object may be added more than once, and will be called
	 * as many times as it is added. If listener is null, no exception is thrown
	 * and no action is taken.
	 * 
	 * @param propertyName    - The name of the property to listen on
	 * @param listener        - The PropertyChangeListener to be added
	 */
	public synchronized void addPropertyChangeListener(String propertyName,PropertyChangeListener listener)
    {
	   if (listener == null)
	   {
		   return;
	   }
	   if (changeSupport == null)
	   {
		   changeSupport = new PropertyChangeSupport(this);
	   }
	   changeSupport.addPropertyChangeListener(propertyName,listener);
   }
    
    protected void firePropertyChange(String propertyName,Object oldValue,Object newValue)
    {
        // The support object is created lazily, so nothing is fired until a listener has been
        // added.
        if (changeSupport == null)
        {
            return;
        }
        changeSupport.firePropertyChange(propertyName,oldValue,newValue);
    }

    public void addFilter(JAFilter filter) {
        addFilter(filter,2);
    }
    
    /**
     * Returns a snapshot in insertion order. Later changes to the filters do not affect it.
     */
    public Iterator<JAFilter> filterIterator(int stage) {
        Iterator all=filters.iterator();
        LinkedList<JAFilter> matching=new LinkedList<JAFilter>();
        while (all.hasNext()) {
            JAFilterNode node=(JAFilterNode)all.next();
            if (node.getStage()==stage) {
                matching.addLast(node.getFilter());
            }
        }
        return matching.iterator();
    }
    
    /**
     * Always returns true. The same filter may be added more than once, even for the same stage.
     */
    public boolean addFilter(JAFilter filter,int stage) {
        filters.addLast(new JAFilterNode(filter,stage));
        return true;
    }
    
    public boolean removeFilter(JAFilter filter,int stage) {
        // Removes only the first node that equals a node built from this filter and stage.
        return filters.remove(new JAFilterNode(filter,stage));
    }
    
    /**
     * Replaces the list instead of clearing it, so a loop already walking the old list is not
     * disturbed.
     */
    public void removeAllFilters() {
        filters=new LinkedList<JAFilterNode>();
    }
    
    /**
     * Creates an image of the same type as the input, so the input must have a predefined type.
     * BufferedImage rejects TYPE_CUSTOM.
     */
    private static BufferedImage copyImage(BufferedImage im) {
		BufferedImage bi=new BufferedImage(im.getWidth(),im.getHeight(),im.getType());
    	Graphics2D g=bi.createGraphics();
    	g.drawImage(im,0,0,null);
    	g.dispose();
		return bi;
	}


    /**
     * Stage 1 runs the renderer's prescale filters first and stage 2 its postscale filters. Then
     * the registered filters of the same stage run in insertion order. Each filter receives a
     * child scope holding "stage" and "engine".
     */
    BufferedImage processFilters(FilterRenderer fr,BufferedImage im,Scope vars,int stage) {
        Scope local=new Scope(vars);        
        local.put("stage",new Integer(stage));
        local.put("engine",this);
        if (fr!=null && stage==1) {            
            im=fr.applyPrescaleFilters(im);
        } else if (fr!=null && stage==2) {
            im=fr.applyPostscaleFilters(im);
        }
		// The stage 3 copy is made at most once, and only when a stage 3 filter is registered,
		// even if that filter ends up excluded.
		boolean isACopy=false;
        for (JAFilterNode node : filters) {
                if (node.getStage() == stage) {
                    // Stage 3 filters work on a copy so the incoming image is left untouched
                    if (stage==3 && !isACopy) {
                    	im=copyImage(im);
                    	isACopy=true;
                    }
                    JAFilter filter=node.getFilter();
					if (!isExcluded(filter,vars)) {
						// Locks on the filter instance so one shared filter never renders two
						// images at once.
						synchronized (filter) {
						    if (MileNix.logger.isLoggable(Level.FINE)) {
						        System.out.println("Rendering with filter "+filter.getClass());
						    }
						    im=filter.filter(im,local);
						}
					}
                }
        }        
        return im;
    }
    
	/**
	 * A filter is skipped if its exact class name is in the "excludedFilters" set, or if its class
	 * name contains any name from the user variable "excludedFilters".
	 */
	private boolean isExcluded(JAFilter filter, Scope vars) {
    	if (vars.containsKey("excludedFilters")) {
    		Set<String> excluded=(Set<String>)vars.get("excludedFilters");
    		if (excluded.contains(filter.getClass().getName())) return true;
    	}
    	Map<String,String> userVars=(Map<String,String>)vars.get("userVariables");
    	if (userVars!=null) {
        	String excludeFilter=userVars.get("excludedFilters");
    		if (excludeFilter!=null) {
    			// Splits on a comma or space with optional surrounding whitespace, so "Watermark,
    			// Frame" yields "Watermark" and "Frame". Matching is by substring, so "Frame"
    			// excludes every filter whose class name contains it.
    			for (String name : excludeFilter.split("\\s?[, ]\\s?")) {
    				if (filter.getClass().getName().contains(name)) return true;
    			}
    		}
    	}
    	return false;
	}
    
    /**
     * Unlike processFilters, this writes "stage" into the caller's scope. Only ModifiesSize
     * filters are assumed to change the size. All other filters leave it as it is.
     */
    Dimension getFilteredSize(FilterRenderer fr,Dimension size,Scope vars,int stage) {
        vars.put("stage",new Integer(stage));
        if (fr!=null) {
            if (stage==1) {
                size=fr.getPrescaleFilteredSize(size);                    
            } else if (stage==2) {
                size=fr.getPostscaleFilteredSize(size);
            }
        }
        for (JAFilterNode node : filters) {                
            if (node.getStage()==stage && node.getFilter() instanceof ModifiesSize) {
                size=((ModifiesSize)node.getFilter()).getModifiedSize(size,vars);
            }
        }
        return size;
    }
    
   /**
    * Notifies AlbumBeanListener2 listeners that processing of a folder has started.
    * Throws OperationAbortedException if a listener asks to abort.
    * @param folder the folder being processed
    */
    protected void fireFolderProcessingStarted(AlbumObject folder) {
    	// Only AlbumBeanListener2 listeners are told. An abort result throws at once, so later
    	// listeners are not notified.
    	if (albumBeanListeners != null) {
            Vector listeners = albumBeanListeners;
            int count = listeners.size();
            for (int i=0;i<count;i++) {
                AlbumBeanListener l=(AlbumBeanListener)listeners.elementAt(i);
                if (l instanceof AlbumBeanListener2) {
                	FolderVisitResult r=((AlbumBeanListener2)l).folderProcessingStarted(folder);
                	if (r==FolderVisitResult.abort) throw new OperationAbortedException();
                }
            }
    	}
    }

    protected void fireFolderProcessingFinished(AlbumObject folder) {
    	if (albumBeanListeners != null) {
            Vector listeners = albumBeanListeners;
            int count = listeners.size();
            for (int i=0;i<count;i++) {
                AlbumBeanListener l=(AlbumBeanListener)listeners.elementAt(i);
                if (l instanceof AlbumBeanListener2) {
                	FolderVisitResult r=((AlbumBeanListener2)l).folderProcessingFinished(folder);
                	if (r==FolderVisitResult.abort) throw new OperationAbortedException();
                }
            }
    	}
    }
    
    
    /**
     * Handle AlbumBean events
     * @param e event info
     */
    protected void fireImageProcessingStarted(AlbumBeanEvent e) {
	    if (albumBeanListeners != null) {
                // Works on the snapshot taken here, so listeners added or removed during delivery
                // take effect only from the next event.
                Vector listeners = albumBeanListeners;
                int count = listeners.size();
                for (int i=0;i<count;i++) {
                    AlbumBeanListener l=(AlbumBeanListener)listeners.elementAt(i);
                    l.imageProcessingStarted(e);
                }
            }
    }

	/**
	 * Callback for when an AlbumBean has processed an image
	 * @param e event info
	 */    
    protected void fireImageProcessingFinished(AlbumBeanEvent e) {
	    if (albumBeanListeners != null) {
                Vector listeners = albumBeanListeners;
                int count = listeners.size();
                for (int i=0;i<count;i++) {
                    ((AlbumBeanListener)listeners.elementAt(i)).imageProcessingFinished(e);
                }
            }
    }
    
    /**
     * Callback for error reporting.
     * @param t the error that occurred
     * @param f the file that caused the error
     */
    protected void fireErrorOccured(Throwable t,File f) {
        if (albumBeanListeners != null) {
            Vector listeners = albumBeanListeners;
            int count = listeners.size();
            for (int i=0;i<count;i++) {               
                ((AlbumBeanListener)listeners.elementAt(i)).errorOccured(t,f);
            }
        }
    }

    /**
     * Define if subdirectories in the source directory should be included in the album.
     * @param newSubdirs if true then subdirectories will be included. If false only files
     * in this directory will be included
     */
    public void setSubdirs(boolean newSubdirs) {
        subdirs = newSubdirs;
    }

    /**
     * Get option for using subdirectories. @see setSubdirs for more info.
     */
    public boolean isSubdirs() {
        return subdirs;
    }
    
    public void setAppendImages(boolean newAppendImages) {
        appendImages = newAppendImages;
    }
    
    public @Unbound boolean isAppendImages() {
        return appendImages;
    }
    
    /**
     * Smart make takes precedence over appendImages.
     */
    private @Unbound MakeMode getMakeMode() {
    	if (smartMake) {
    		return MakeMode.smart;
    	}
    	else {
    		return appendImages ? MakeMode.changes : MakeMode.all;
    	}
    }
    
    public void setUpdatedDirsOnly(boolean newUpdatedDirsOnly) {
        updatedDirsOnly = newUpdatedDirsOnly;
    }
    
    public boolean isUpdatedDirsOnly() {
        return updatedDirsOnly;
    }
    
    public void setExcludeByDefault(boolean newExcludeByDefault) {
        excludeByDefault = newExcludeByDefault;
    }
    
    public boolean isExcludeByDefault() {
        return excludeByDefault;
    }
    
    public void setKeepMetaData(boolean newKeepMetaData) {
        keepMetaData = newKeepMetaData;
    }
    
    public boolean isKeepMetaData() {
        return keepMetaData;
    }
    
    public void setKeepXmpData(boolean newKeepXmpData) {
        keepXmpData = newKeepXmpData;
    }
    
    public boolean isKeepXmpData() {
        return keepXmpData;
    }
    
    public String getHomepageAddress() {
        return homepageAddress;
    }
    
    public void setHomepageAddress(String homepageAddress) {
        this.homepageAddress = homepageAddress;
    }
    
    public String getHomepageLinkText() {
        return homepageLinkText;
    }
    
    public void setHomepageLinkText(String homepageLinkText) {
        this.homepageLinkText = homepageLinkText;
    }
    
    public void setStyle(String newStyle) {
        // The ".css" check ignores case, so "Dark" becomes "Dark.css" but "Dark.CSS" is kept as it
        // is.
        if (!newStyle.toLowerCase().endsWith(".css")) newStyle+=".css";
        style = newStyle;
        // Requires a context. Without a frame, styles/<style base name>.jap is applied when it
        // exists.
        if (context.getFrame()==null) {
            // Apply the style's hints file also in headless mode
            try {
                File stylesDir=new File(skinDir,"styles");
                File hintsFile=new File(stylesDir,IO.baseName(newStyle)+".jap");
                if (hintsFile.exists()) {
                    MileNix.logger.info("Preparing album engine with hints from "+hintsFile);
                    setProperties(IO.readPropertyFile(hintsFile));
                }
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }        

    }
    
    public String getStyle() {
        return style;
    }

    public void setIndexPageName(String newIndexPageName) {
        // Surrounding whitespace is removed. A null name throws.
        indexPageName = newIndexPageName.trim();
    }
    
    public String getIndexPageName() {
        return indexPageName;
    }
    
    public void setUrlEncode(boolean newUrlEncode) {
        urlEncode = newUrlEncode;
    }
    
    public boolean isUrlEncode() {
        return urlEncode;
    }
    
    /**
     * Unknown values fall back to "OrderBySimpleName". Choosing a named ordering always drops any
     * custom comparator.
     */
    public void setImageOrdering(String newImageOrdering) {
        if (newImageOrdering.equals("OrderByDate")) {
            imageOrdering="OrderByDate";
        } else if (newImageOrdering.equals("OrderByAddedDate")) {
            imageOrdering="OrderByAddedDate";
        } else if (newImageOrdering.equals("OrderByCameraDate")) {
            imageOrdering="OrderByCameraDate";
        } else if (newImageOrdering.equals("OrderByName")) {
            imageOrdering="OrderByName";
        } else {
            imageOrdering="OrderBySimpleName";
        }
        customImageOrdering=null;
    }
    
    public String getImageOrdering() {
        return imageOrdering;
    }
    
    /**
     * Leaves imageOrdering unchanged. The comparator stays until the next setImageOrdering call.
     */
    public void setCustomImageOrdering(Comparator fileComparator) {
    	customImageOrdering=fileComparator;
    }

    public Comparator getCustomImageOrdering() {    	
    	return customImageOrdering;
    }
    
    public void setMediaRSS(boolean newMediaRSS) {
        mediaRSS = newMediaRSS;
    }
    
    public boolean isMediaRSS() {
        return mediaRSS;
    }

    public void setWidgetInjection(boolean newWidgetInjection) {
        // Stays true whenever the license is not valid, whatever is passed in.
        widgetInjection = newWidgetInjection || !getLicenseManager().isLicenseValid();
    }
    
    public boolean isWidgetInjection() {
        return widgetInjection;
    }
    
    public void setExcludeBacklinks(boolean newExcludeBacklinks) {
        excludeBacklinks = newExcludeBacklinks;
    }
    
    public boolean isExcludeBacklinks() {
        return excludeBacklinks;
    }
    
    public boolean isSuppressIEWarnings() {
        return suppressIEWarnings;
    }
    
    public void setSuppressIEWarnings(boolean supressIEWarnings) {
        this.suppressIEWarnings=supressIEWarnings;
    }
    
    public @Unbound String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName=userName;
    }

    public void setMetaData(boolean newMetaData) {
        metaData = newMetaData;
    }
    
    public boolean isMetaData() {
        return metaData;
    }
    
    public void setOutputDirectory(String newOutputDirectory) {
        outputDirectory = newOutputDirectory;
    }
    
    public String getOutputDirectory() {
        return outputDirectory;
    }
    
    /**
     * Returns the output directory, resolved against the source directory if it is relative
     */
    public @Unbound File getInterpretedOutputDirectory() {
    	// A relative output directory is resolved against the source directory, not the working
    	// directory.
    	File f=new File(getOutputDirectory());    	
    	if (!f.isAbsolute()) {
        	f=IO.resolvePath(new File(directory),outputDirectory);    		
    	}    	
    	return f;
    }
    
    public void setAlbumAddress(String albumAddress) {
        this.albumAddress = albumAddress;
    }
    
    public String getAlbumAddress() {
        return albumAddress;
    }
    
    public void setRows(int newRows) {
        rows = newRows;
    }
    
    public int getRows() {
        return rows;
    }
    
    public void setLimit(int limit) {
        this.limit=limit;
    }
    
    public @Unbound int getLimit() {
        return limit;
    }
    
    /**
     * Unknown values fall back to "LinkScaled". Only "LinkHiResViaScaled" forces hi-res images on;
     * the other choices leave that flag as it was.
     */
    public void setImageLinking(String newImageLinking) {
        if (newImageLinking.equals("LinkOriginals")) {
            imageLinking = "LinkOriginals";
        } else if (newImageLinking.equals("LinkOriginalsViaScaled")) {
            imageLinking="LinkOriginalsViaScaled";
        } else if (newImageLinking.equals("LinkHiResViaScaled")) {
            imageLinking="LinkHiResViaScaled";
            includeHiResImages=true;
        } else {
            imageLinking = "LinkScaled";
        }
    }
    
    public String getImageLinking() {
        return imageLinking;
    }
    
    /**
     * The object's "useOriginal" flag takes precedence and yields false.
     */
    private boolean includeOriginal(AlbumObject ao) {
    	if (Boolean.TRUE.equals(ao.getVars().get("useOriginal"))) return false;
        return imageLinking.equals("LinkOriginals") || imageLinking.equals("LinkOriginalsViaScaled") 
        		|| Boolean.TRUE.equals(ao.getVars().get("includeOriginal"));
	}
    
    /**
     * "useOriginal" forces "LinkOriginals". "includeOriginal" turns "LinkScaled" and
     * "LinkHiResViaScaled" into "LinkOriginalsViaScaled".
     */
    String getImageLinking(Scope vars) {
    	if (Boolean.TRUE.equals(vars.get("useOriginal"))) return "LinkOriginals";    	
    	Boolean b;
    	if (vars!=null && (b=(Boolean)vars.get("includeOriginal"))!=null && b) {
    		if (imageLinking.equals("LinkScaled") || imageLinking.equals("LinkHiResViaScaled")) return "LinkOriginalsViaScaled";
    	}    	
        return imageLinking;
    }
        
    public void setCopyOriginals(boolean newCopyOriginals) {
        copyOriginals = newCopyOriginals;
    }
    
    public boolean isCopyOriginals() {
        return copyOriginals;
    }
    
    public boolean isIncludeHiResImages() {
		return includeHiResImages;
	}

	public void setIncludeHiResImages(boolean includeHiResImages) {
		this.includeHiResImages = includeHiResImages;
	}
	
	public String getWebPassword() {
        return webPassword;
    }

    public void setWebPassword(String webPassword) {
        this.webPassword=webPassword;
    }    
    
    public boolean isVisibleOnProfilePage() {
        return visibleOnProfilePage;
    }

    public void setVisibleOnProfilePage(boolean visibleOnProfilePage) {
        this.visibleOnProfilePage=visibleOnProfilePage;
    }    
    
    /**
     * skinDir must be set before srcResDir and skinProperties, because both are derived from it.
     * getSlideModel runs after all the skin fields are updated.
     */
    public void setSkin(String newSkin) {
    	if (newSkin==null) throw new IllegalArgumentException("Passing null as skin name");    	
    	String oldSkin=skin;
    	skin = newSkin;
        skinDir=cfg.chainedSkinsDir.getFile(skin);
        srcResDir=new File(skinDir,"res");
        skinProperties=new SkinProperties(skinDir);
        slideModel=getSlideModel();
        
        // The class loader is rebuilt only when the skin name changes or no loader exists yet.
        if (classLoader==null || !newSkin.equals(oldSkin)) {
	        setClassLoader();
        }

        // Without a frame, headless-settings.jap is loaded first. Then hints.jap overrides any
        // keys they share, and everything is applied in one call. Any IOException is rethrown
        // unchecked.
        if (context.getFrame()==null) {
            // Apply the skin's headless settings and hints also in headless mode
            try {
                Properties props=new Properties();
                File headlessSettingsFile=new File(skinDir,"headless-settings.jap");
                if (headlessSettingsFile.exists()) {
                	System.out.println("Preparing album engine with settings from "+headlessSettingsFile);
                	FileInputStream fis=new FileInputStream(headlessSettingsFile);
                	props.load(fis);
                	fis.close();
                }
                File hintsFile=new File(skinDir,"hints.jap");
                if (hintsFile.exists()) {
                                   props.putAll(IO.readPropertyFile(hintsFile));
                }
                setProperties(props);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }        
    }
    
	
	public String getSkin() {
        return skin;
    }

    File getSkinDir() {
		return skinDir;
	}

}
