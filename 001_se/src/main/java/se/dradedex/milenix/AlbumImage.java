package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterRenderer;

import se.dradedex.util.FileFilters;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.Scope;

/**
 * A representation of an image belonging to an album
 *
 */
public class AlbumImage {
    /** The outer bounds of images to load by default */
    final static Dimension OUTER_BOUNDS = new Dimension(4000, 2000);
    /** The loaded image */
    final BufferedImage im;
    /** The media file */
    final File file;
    /** The stage of working on this image */
    final int stage;
    /** Reference to the Engine instance */
    final AlbumBean engine;
    /** The corresponding album object */
    AlbumObject ao;

    /**
     * Create an AlbumImage from a pre-existing BufferedImage
     *
     * @param image The image
     * @param engine Instance of Engine for backreference
     */
    public AlbumImage(BufferedImage image, AlbumBean engine) {
        this.file = null;
        this.im = image;
        this.engine = engine;
        stage = 1;
    }

    /**
     * Create an AlbumImage from its albumobject representation
     * 
     * @param ao The AlbumObject
     * @throws java.io.IOException if the album object has no existing representing image file
     */
    public AlbumImage(AlbumObject ao) throws IOException {
        this.ao = ao;
        file = ao.getRepresentingImageFile();
        if (file == null || !file.exists()) {
            throw new IOException("AlbumObject " + ao
                    + " can't be represented as an image");
        } else {
            int scale = FileFilters.calculateSubsamplingByScale(ao.getImageInfo(), OUTER_BOUNDS);
            BufferedImage bi = FileFilters.loadImage(file, scale);
            engine = ao.getFactory().engine;
            stage = 1;
            bi = GenericRotationSupport.adjustOrientation(bi, ao);
            im = bi;
        }
    }

    /**
     * Create an AlbumImage from a file
     *
     * @param imageFile The file
     * @param engine Instance of Engine for backreference
     */
    public AlbumImage(File imageFile, AlbumBean engine) throws IOException {
        file = imageFile;
        BufferedImage bi = FileFilters.loadImage(imageFile, engine);
        this.engine = engine;
        stage = 1;
        im = RotationSupport.adjustOrientation(bi, imageFile);
    }

    /**
     * Create an AlbumImage from constituent parts
     *
     * @param ao The corresponding album object
     * @param file The media file
     * @param im The image
     * @param stage The stage of working on the image
     * @param engine Instance of Engine for backreference
     */
    protected AlbumImage(AlbumObject ao, File file,
            BufferedImage im, int stage, AlbumBean engine) {
        this.ao = ao;
        this.file = file;
        this.im = im;
        this.stage = stage;
        this.engine = engine;
    }

    /**
     * Return an identical copy of the given buffered image
     * 
     * @return A clone image
     */
    protected static BufferedImage cloneImage(BufferedImage im) {
        BufferedImage bi = new BufferedImage(im.getWidth(), im.getHeight(), im.getType());
        Graphics2D g = bi.createGraphics();
        g.drawImage(im, 0, 0, null);
        g.dispose();
        return bi;
    }

    /**
     * Scale image to fit into dim
     *
     * @param dim The dimension
     * @param sharpenAmount amount of sharpening
     * @return new AlbumImage containing the scaled image
     */
    AlbumImage scaleToFit(Dimension dim, float sharpenAmount) {
        return new AlbumImage(ao, file, engine.scaleToFit(im, dim,
                engine.getScalingMethod(), sharpenAmount), stage, engine);
    }

    /**
     * Scale image to fit into dim
     *
     * @param dim The dimension
     * @return new AlbumImage containing the scaled image
     */
    public AlbumImage scaleToFit(Dimension dim) {
        return new AlbumImage(ao, file, engine.scaleToFit(im, dim,
                engine.getScalingMethod()), stage, engine);
    }

    /**
     * Scale image to fit into dim, specifying working stage. i.e. not using default scaling method for stage.
     *
     * @param dim The desired dimension
     * @param stage The stage of thumb, or closeup
     * @return new AlbumImage containing the scaled image
     */
    protected AlbumImage scaleToFit(Dimension dim, int stage) {
        String scaleMethod;
        if (stage == 4 && engine.highQualityThumbs) {
            scaleMethod = "ScaleSmooth";
        } else {
            scaleMethod = engine.getScalingMethod();
        }
        switch (stage) {
        // closeup stages
        case 2:
        case 3:
            dim = AlbumBean.getScaledDim(dim, engine.getImageScale());
            break;
        // thumbnail stages
        case 4:
        case 5:
            dim = AlbumBean.getScaledDim(dim, engine.getThumbScale());
            break;
        default:
            break;
        }

        return new AlbumImage(ao, file, engine.scaleToFit(im, dim, scaleMethod), stage, engine);
    }

    /**
     * Scale image to fit thumb bounds
     *
     * @return new AlbumImage containing the scaled image
     */
    public AlbumImage scaleToThumbnail() {
        return scaleToFit(engine.thumbDim, 4);
    }

    /**
     * Scale image to fit image bounds
     *
     * @return new AlbumImage containing the scaled image
     */
    public AlbumImage scaleToCloseup() {
        return scaleToFit(engine.imageDim, 2);
    }

    /**
     * Apply a filter
     *
     * @param filter The filter to apply
     * @param vars Variable scope with which to evaluate the filter
     * @return new AlbumImage containing the filtered image
     */
    public AlbumImage applyFilter(JAFilter filter, Map vars) {
        synchronized (filter) {
            return new AlbumImage(ao, file, filter.filter(cloneImage(im), vars), stage, engine);
        }
    }

    /**
     * Apply a filter
     *
     * @param filter The filter to apply
     * @return new AlbumImage containing the filtered image
     */
    public AlbumImage applyFilter(JAFilter filter) {
        Map vars;
        if (ao != null) {
            vars = ao.getVars();
        } else if (file == null || !Config.getConfig().isCompatibilityMode()) {
            vars = null;
        } else {
            vars = engine.fileVariables.get(file);
        }
        if (vars == null) {
            vars = new HashMap();
        }

        return applyFilter(filter, vars);
    }

    /**
     * Apply currently set filters
     *
     * @param stage The stage of filters to run
     * @return new AlbumImage containing the filtered image
     */
    public AlbumImage applyFilters(int stage) {
        Scope vars;
        if (file == null || !Config.getConfig().isCompatibilityMode()) {
            vars = null;
        } else {
            vars = engine.fileVariables.get(file);
        }
        if (vars == null) {
            vars = new Scope();
        }
        
        FilterRenderer filterRenderer = null;
        if (file != null) {
            AlbumObject ao = engine.getFactory().createInstance(file);
            FilterList stack = (FilterList)ao.getProperties().get("filterList");
            if (stack != null) {
                filterRenderer = new FilterRenderer();
                filterRenderer.setFilterList(stack);
            }
        }
        return new AlbumImage(this.ao, file, engine.processFilters(filterRenderer, im, vars, stage), stage, engine);
    }

    /**
     * Apply currently set filters for the stage of this image
     *
     * @return new AlbumImage containing the filtered image
     */
    public AlbumImage applyFilters() {
        return applyFilters(stage);
    }

    /**
     * Get the image part only
     *
     * @return The encapsulated image
     */
    public Image getImage() {
        return im;
    }

    /**
     * Get the embedded image as a BufferedImage
     *
     * @return The embedded image
     */
    public BufferedImage getBufferedImage() {
        return im;
    }

    /**
     * Saves this image to disk as JPEG
     *
     * @param output The File to save the image into or if it is a directory, the directory to save
     * the image into
     * @param qualityPercent The quality (0-100)
     * @return this
     */
    public AlbumImage saveJPEG(File output, int qualityPercent) throws IOException {
        return saveImage(output, qualityPercent);
    }

    /**
     * Saves this image to disk
     *
     * @param output The File to save the image into or if it is a directory, the directory to save
     * the image into
     * @param qualityPercent The quality (0-100)
     * @return this
     */
    public AlbumImage saveImage(File output, int qualityPercent) throws IOException {
        if (output.isDirectory()) {
            output = new File(output, file.getName());
        }
        FileFilters.saveJPEG(im, output, engine, null, qualityPercent / 100f);
        return this;
    }

    /**
     * Saves this image to disk file
     *
     * @param output The file to save the image into
     * @return this
     */
    public AlbumImage saveJPEG(File output) throws IOException {
        return saveImage(output);
    }

    /**
     * Saves this image to disk file
     *
     * @param output The file to save the image into
     * @return this
     */
    public AlbumImage saveImage(File output) throws IOException {
        return saveJPEG(output, engine.getQualityPercent());
    }
}
