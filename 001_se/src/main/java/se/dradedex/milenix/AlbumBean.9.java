package se.dradedex.milenix;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageReadParam;
import javax.imageio.metadata.IIOMetadata;
import javax.script.ScriptException;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterRenderer;
import net.milenix.filters.LogoFilter;

import org.apache.sanselan.Sanselan;
import se.dradedex.io.CachedFile;
import se.dradedex.tags.ElementException;
import se.dradedex.tags.Template;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.Orientation;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.Scope;

public class AlbumBean implements ImageObserver, AlbumEngine, Cloneable {
	private enum MakeMode { smart, all, changes };

    Template slideTemplate;
    private int processedFiles;
    private int totalFiles;
    Dimension thumbDim = new Dimension(124, 124);
    Dimension imageDim = new Dimension(640, 480);
    private int imageScale = 1;
    private int thumbScale = 1;
    private boolean highThumbnailCompressionQuality = false;
    private boolean makeThumbs = true;
    private String scalingMethod = "ScaleSmooth";
    private boolean appendImages = false;
    private boolean keepMetaData = false;
    private boolean keepXmpData = true;
    private boolean copyOriginals = true;
    private String thumbDirectory = "thumbs";
    private String hiResDirectory = "hi-res";
    private String thumbnailPrefix = "";
    private String closeupPrefix = "";
    private boolean useCustomVideoSettings = false;
    private LinkedList<JAFilterNode> filters = new LinkedList<JAFilterNode>();
    boolean _useScaledImagesAsOriginals = false;
    boolean highQualityThumbs = true;
    private boolean superimposeFilmIcon = true;
    private File slidesDir;
    private File rootImageDir;
    transient AlbumObject root;
    File rootOutputDir;
    Dimension hiResDim = new Dimension(2048, 2048);
    private PageNamer pageNamer;
    private String creator = "";
    private String rights = "";
    private String rightsURL = "";
    private boolean overrideExistingCopyright = false;
    /**
     * The current and last hash pairs decide whether earlier output is stale.
     */
    private long lastMadeDate;
    private String imageSettingsHash;
    private String lastImageSettingsHash;
    private String videoSettingsHash;
    private String lastVideoSettingsHash;

    /**
     * A counter that starts at a given value and has an atomic method to advance
     * this counter to the next value.
     */
    public static class Counter {
        private AtomicInteger x;

        /**
         * Sets the initial value for the counter.
         * @param startValue
         */
        public Counter(final int startValue) {
            this.x = new AtomicInteger(startValue);
        }

        public int value() {
            return this.x.get();
        }

        /**
         * @return the current counter value, and then advance the counter.
         */
        public int next() {
            // getAndIncrement is atomic, so two threads calling next() at the same time never get
            // the same value.
            return x.getAndIncrement();
        }
    }

    class StandardImageProcessor implements ImageProcessor {
        @Override
        public void processImages(final AlbumBean engine, final Counter c,
                                  final File dir, final File outputDir, final AlbumObject[] objects) throws IOException, OperationAbortedException, ElementException, ScriptException {
            // The output folder is listed once, before any files are written. Later decisions to
            // delete the hi-res folder or stale originals use this snapshot. A null listing leaves
            // the set empty.
            File thumbsDir = new File(outputDir, thumbDirectory);
            Set<String> outputNames = new HashSet<String>();
            File[] content = CachedFile.listFiles(outputDir);
            if (content != null) {
                for (File f : content) {
                    outputNames.add(f.getName());
                }
            }
            IO.createDirectories(thumbsDir.toPath());
            File hiResDir = new File(outputDir, hiResDirectory);
            // The hi-res folder exists only under LinkHiResViaScaled. With any other linking, a
            // leftover one is removed.
            if ("LinkHiResViaScaled".equals(getImageLinking())) {
                IO.createDirectories(hiResDir.toPath());
            } else if (outputNames.contains(hiResDirectory)) {
                IO.deleteDir(hiResDir);
            }
            String rootPath = IO.relativePath(rootOutputDir, thumbsDir);

            // Workers sharing one Counter each claim a distinct index, so every object is handled
            // exactly once. For example, a Counter at 0 shared by two threads hands out 0 and 1,
            // then 2 and 3.
            for (int i = c.next(); i<objects.length; i=c.next()) {
                final AlbumObject ao = objects[i];
                // Web location objects get a slide only if the skin asks for it. Otherwise any
                // slide left from an earlier run is deleted.
                if (slideTemplate != null && (ao.getCategory() != Category.webLocation || getSkinProperties().isMakeWebLocationSlides())) {
                    makeSlide(ao, rootPath);
                } else {// No slide is made for this object, so delete any existing one
                    File f = new File(slidesDir, pageNamer.getSlideName(ao.getFile()));
                    f.delete();
                }
                // The first event reports processedFiles before this object. The event sent after
                // processing reports it incremented. An abort flag on either event stops the whole
                // run.
                AlbumBeanEvent eventObject = new AlbumBeanEvent(AlbumBean.this, dir, IO.relativePath(dir, rootImageDir.getParentFile()), ao.getName(),
                        i+1, objects.length, processedFiles, totalFiles);
                processImage(engine, ao, outputDir, outputNames, eventObject);
                if (eventObject.isAborted()) throw new OperationAbortedException();
                eventObject = new AlbumBeanEvent(AlbumBean.this, dir, IO.relativePath(dir, rootImageDir.getParentFile()), ao.getName(),
                        i + 1, objects.length, ++processedFiles, totalFiles);
                fireImageProcessingFinished(eventObject);
                if (eventObject.isAborted()) throw new OperationAbortedException();
            };

        }

        @Override
        public void processImage(final AlbumBean engine, final AlbumObject ao, final File outputDir, final Set<String> outputNames, final AlbumBeanEvent eventObject) {
            try {
                File thumbsDir = new File(outputDir, thumbDirectory);
                File hiResDir = new File(outputDir, hiResDirectory);
                Scope locals = ao.getVars();
                Dimension imageDim = getImageDim(locals);
                Dimension thumbDim = getThumbDim(locals);
                Orientation orientation = ao.getOrientation();
                String il = getImageLinking(locals);
                final VideoProcessor vp = AlbumBean.this.getVideoProcessor();
                // Without custom video settings, parameters are cleared so the processor's own
                // defaults apply.
                if (!useCustomVideoSettings) {
                    vp.setVideoParameters(null);
                }

                boolean supportedVideo = vp.isFormatSupported(ao.getFile());

                // Video transcoding and copying of originals are serialized on the engine, so only
                // one worker at a time runs this block.
                synchronized (AlbumBean.this) {
                    fireImageProcessingStarted(eventObject);
                    if (ao.isIncluded() && supportedVideo && !ao.isIncludeOriginal()) {

                        AlbumObjectProperties props = ao.getProperties();

                        // Set on the root whenever any included video is transcoded without its
                        // original.
                        root.getProperties().put("ffmpegVideo", true);

                        // The per-object hash wins. The album-wide last hash is used only when the
                        // object has none recorded.
                        String lastHash = props.get("videoSettingsHash", lastVideoSettingsHash);
                        boolean changed = !videoSettingsHash.equals(lastHash);
                        CachedFile oldOutputVideoFile = new CachedFile(vp.getOldOutputVideoFile(ao.getFile(), outputDir));
                        CachedFile outputVideoFile = new CachedFile(vp.getOutputVideoFile(ao.getFile(), outputDir));

                        // Rename an output video that still has the old name
                        if (outputVideoFile.lastModified() == 0 && oldOutputVideoFile.lastModified() != 0) {
                            oldOutputVideoFile.renameTo(outputVideoFile);
                            outputVideoFile = oldOutputVideoFile;
                        }

                        // The video is re-encoded on a full make, on a settings hash change, or
                        // when the output is older than the source.
                        if (getMakeMode() == MakeMode.all || changed || MileNixUtilities.isDirty(outputVideoFile, ao.getFile())) {
                            vp.setProgressMonitor(new VideoProcessor.ProgressMonitor() {
                                private DecimalFormat twoDec = new DecimalFormat("0.##");

                                @Override
                                public void progress(long currentMillis, long durationMillis) {
                                    // Progress is a percentage with up to two decimals. For
                                    // example, 1500 of 6000 ms gives "name (25%)". Division by
                                    // zero on doubles does not throw.
                                    eventObject.msg = ao.getName() + " (" + twoDec.format((double)currentMillis / (double)durationMillis * 100) + "%" + ")";
                                    engine.fireImageProcessingStarted(eventObject);
                                    // The processor is stopped first so no encode keeps running
                                    // after the abort is raised.
                                    if (eventObject.isAborted()) {
                                        vp.abortProcessing();
                                        throw new OperationAbortedException();
                                    }

                                }
                            });
                            vp.processVideo(ao.getFile(), orientation, (TimeCode)props.get("videoClipStart"), (TimeCode)props.get("videoClipLength"), outputDir);
                            // The hash is saved with the object so the next run can tell whether
                            // the video settings changed.
                            props.put("videoSettingsHash", vp.getVideoSettingsHash());
                            props.save(true);
                        }
                    } else if (ao.isIncluded() && !outputDir.equals(ao.getFile().getParentFile()) && ao.getCategory() != Category.webPage) {
                        // Because && binds tighter than ||, originals are copied either when
                        // copyOriginals is set and the linking points at originals, or when the
                        // linking is scaled or hi-res but the file is not an image that can be
                        // scaled.
                        if (copyOriginals && (il.equals("LinkOriginals") || il.equals("LinkOriginalsViaScaled")) ||
                                (il.equals("LinkScaled") || il.equals("LinkHiResViaScaled"))  && !isSupportedImage(ao)) {
                            // Copy the original file
                            if (ao.getCategory() == Category.video) {
                                IO.copyFile(ao.getFile(),slidesDir, !appendImages);
                            } else {
                                IO.copyFile(ao.getFile(), outputDir, !appendImages);
                            }
                        } else if (outputNames.contains(ao.getFile().getName())) {
                            // Remove original if it is no longer selected for linking
                            File f = new File(outputDir, ao.getFile().getName());
                            // Stale originals are deleted only when the output folder lies inside
                            // the root object's folder.
                            if (IO.isSubdirectoryOf(outputDir, root.getFile())) {
                                f.delete();
                            }
                        }
                    }
                }
                // Now make thumbnails and higher resolution images
                File file = ao.getFile();
                // The file category is taken from the real file before a representing image
                // replaces it for all image work below.
                File repFile = ao.getRepresentingImageFile();

                String category = FileFilters.getFileCategory(file);
                boolean mediaFile = "Media file".equals(category) || "Flash Video".equals(category) || (ao.getCategory() == Category.video);
                if (repFile != null) {
                    file = repFile;
                }
                if (repFile != null || isSupportedImage(ao)) {
                    File thumbFile = new CachedFile(thumbsDir, thumbnailPrefix + getTargetName(ao.getName()));
                    File scaledFile = new CachedFile(slidesDir, closeupPrefix + getTargetName(ao.getName()));
                    File hiResFile = new CachedFile(hiResDir, getTargetName(ao.getName()));
                    BufferedImage original = null;
                    IIOMetadata meta = null;
                    // A null here means "not computed yet". The assignment inside the condition
                    // below runs only if the earlier clauses are false, so this may still be null
                    // when the thumbnail check reuses it.
                    Boolean changed = null;
                    FilterList stack = (FilterList) ao.getProperties().get("filterList");
                    FilterRenderer filterRenderer = null;
                    if (stack != null) {
                        filterRenderer = new FilterRenderer();
                        filterRenderer.setFilterList(stack);
                    }

                    if (getMakeMode() == MakeMode.all ||
                            (makeThumbs && MileNixUtilities.isDirty(thumbFile, ao)) ||
                            (!il.equals("LinkOriginals") || repFile != null) && (MileNixUtilities.isDirty(scaledFile, ao) || (changed = isImageSettingsChanged(scaledFile, changed))) ||
                            (il.equals("LinkHiResViaScaled") && MileNixUtilities.isDirty(hiResFile, ao))) {
                        // Subsampling is computed only for non-smooth scaling, against the largest
                        // output that will be made: hi-res when linking via hi-res, otherwise the
                        // closeup size.
                        int subsampling = 1;
                        if (!scalingMethod.equals("ScaleSmooth")) {
                            Dimension dim = "LinkHiResViaScaled".equals(il) ? hiResDim : imageDim;
                            subsampling = FileFilters
                                    .calculateSubsamplingByScale(ao.getImageInfo(), dim);
                        }

                        if (_useScaledImagesAsOriginals && scaledFile.exists()) {
                            original = FileFilters.loadImage(scaledFile);
                        } else {
                            original = FileFilters.loadImage(file, subsampling,
                                    ao.getImageInfo().isRaw() ? (ImageReadParam) ao.getProperties().get("imageReadParam", getRawParam()
                                    ) : null);

                        }
                        // Rotation happens before any size checks, so dimensions are compared in
                        // display orientation.
                        original = RotationSupport.adjustOrientation(original, orientation);

                        boolean writeXmpToJPEG = keepXmpData && ao.getXmpManager() != null;
                        if (writeXmpToJPEG) {
                            XmpManager mgr = ao.getXmpManager();
                            // The settings hash stored here is what isImageSettingsChanged later
                            // reads back from the scaled file.
                            mgr.setMileNixProperty("imageSettingsHash", imageSettingsHash);
                            mgr.deleteMileNixProperty("from");
                            injectCopyrightProperty(mgr.getCreator(), creator, mgr::setCreator);
                            injectCopyrightProperty(mgr.getRights(), rights, mgr::setRights);
                            injectCopyrightProperty(mgr.getRightsURL(), rightsURL, mgr::setRightsURL);
                        }

                        // Parsed as (not LinkOriginals and included) or (a video with a
                        // representing image). The latter gets a closeup even when originals are
                        // linked.
                        if (!il.equals("LinkOriginals") && ao.isIncluded() || (ao.getCategory() == Category.video && repFile != null)) {
                            String ext = IO.extensionOf(file).toLowerCase();
                            // A JPEG that already fits, with no filters and normal orientation, is
                            // copied byte for byte. This avoids a lossy re-encode.
                            if (("jpeg".equals(ext) || "jpg".equals(ext)) && original.getWidth() <= imageDim.width
                                    && original.getHeight() <= imageDim.height && (stack == null
                                    || stack.getPosition() == 0) && (filters.size() == 0)
                                    && orientation == Orientation.normal) {
                                // Make a simple file copy instead
                                IO.copyFile(file, scaledFile);
                                if ("LinkHiResViaScaled".equals(getImageLinking())) IO.copyFile(file, hiResFile);
                            } else {
                                // The hi-res copy is scaled from the rotated original before any
                                // filters run, and without sharpening (last argument 0). The
                                // equals check keeps the source file from being overwritten.
                                if ("LinkHiResViaScaled".equals(il) && MileNixUtilities.isDirty(hiResFile, ao) && !hiResFile.equals(file)) {
                                    BufferedImage bi = scaleToFit(original, hiResDim, getScalingMethod(), 0);// Dont sharpen hi-res
                                    // When XMP is to be written, the encoder is given no file and
                                    // returns the bytes instead. The XmpManager then writes those
                                    // bytes together with the XMP packet.
                                    byte[] bytes = FileFilters.saveImage(
                                            bi, writeXmpToJPEG ? null : hiResFile,
                                            IO.extensionOf(hiResFile), AlbumBean.this, null);
                                    bi.flush();
                                    if (writeXmpToJPEG && FileFilters.isJPEGImage(hiResFile)) {
                                        ao.getXmpManager().save(bytes, hiResFile);
                                    }
                                }
                                // Filter stages: 1 runs before scaling, 2 after scaling, and 3
                                // only on the saved closeup. original becomes the stage-2 image,
                                // so thumbnails never include stage-3 effects.
                                BufferedImage bi = processFilters(filterRenderer, original, locals, 1);
                                bi = scaleToFit(bi, getScaledDim(imageDim, imageScale), getScalingMethod());
                                bi = processFilters(filterRenderer, bi, locals, 2);
                                original.flush();
                                original = bi;
                                BufferedImage tmpImage = processFilters(filterRenderer, bi, locals, 3);
                                if (keepMetaData) {
                                    try {
                                        meta = FileFilters.getMetaData(file);
                                    } catch (UnsupportedOperationException e) {
                                        // For this file type, there is no meta data associated with it.
                                    }
                                }
                                // Never write the closeup over the source file itself.
                                if (!scaledFile.equals(file)) {
                                    if (!scaledFile.getParentFile().exists()) {
                                        Files.createDirectory(scaledFile.getParentFile().toPath());
                                    }

                                    if (writeXmpToJPEG && FileFilters.isJPEGImage(scaledFile)) {
                                        byte[] bytes = FileFilters.saveImage(tmpImage, null,
                                                IO.extensionOf(scaledFile), AlbumBean.this, meta);
                                        ao.getXmpManager().save(bytes, scaledFile);
                                    } else {
                                        FileFilters.saveImage(
                                                tmpImage, scaledFile,
                                                IO.extensionOf(scaledFile), AlbumBean.this, meta);
                                    }
                                    tmpImage.flush();

                                    // The pixels were already rotated by adjustOrientation, so the
                                    // orientation tag copied with the metadata is reset to 1.
                                    // Otherwise viewers would rotate the image a second time.
                                    // Failures here are ignored.
                                    if (meta != null && orientation != Orientation.normal) {
                                        try {
                                            RotationSupport.setOrientation(1, scaledFile);
                                        } catch (IOException e) {}
                                    }
                                }
                            }
                        }
                    }
                    if (makeThumbs && !thumbFile.equals(file) && (getMakeMode() == MakeMode.all ||
                            MileNixUtilities.isDirty(thumbFile, ao) || isImageSettingsChanged(scaledFile, changed))) {
                        // The closeup step did not run in this pass, so the image is loaded again
                        // for the thumbnail.
                        if (original == null) {
                            int subsampling = 1;
                            if (!scalingMethod.equals("ScaleSmooth")) {
                                subsampling = FileFilters
                                        .calculateSubsamplingByScale(ao.getImageInfo(), thumbDim);
                            }
                            if (_useScaledImagesAsOriginals && scaledFile.exists()) {
                                original = FileFilters.loadImage(scaledFile);
                            } else {
                                original = FileFilters.loadImage(file, subsampling,
                                        (ImageReadParam)ao.getProperties().get("imageReadParam"));
                            }
                        }
                        BufferedImage bi = processFilters(filterRenderer, original, locals, 4);
                        BufferedImage thumb = scaleToFit(bi, getScaledDim(
                                thumbDim, thumbScale),
                                highQualityThumbs ? "ScaleSmooth" : getScalingMethod());

                        // The film overlay goes on before the filter list's own stage 5, so
                        // stage-5 filters see it.
                        if (superimposeFilmIcon && repFile.exists() && mediaFile) {
                            Map<String,Object> filterVars = new HashMap<String, Object>();
                            filterVars.put("engine", AlbumBean.this);
                            filterVars.put("stage", 5);
                            thumb = playSuperimposeFilter.filter(thumb, filterVars);
                        }
                        bi = processFilters(filterRenderer, thumb, locals, 5);

                        FileFilters.saveJPEG(bi, thumbFile, AlbumBean.this, meta,
                                highThumbnailCompressionQuality ? 0.95f : engine.getQualityPercent() / 100.0f);
                        if (meta != null && orientation != Orientation.normal) {
                            try {
                                RotationSupport.setOrientation(1, thumbFile);
                            } catch (IOException e) {}
                        }
                    }
                }
            } catch (IOException | XMPException ex) {
                // Errors are reported against this object only. The caller goes on with the next
                // object.
                fireErrorOccured(ex, ao.getFile());
            }
        }

        private void injectCopyrightProperty(final String existing, final String def, XMPConsumer<String> consumer) throws XMPException {
            // A non-empty default fills in a blank value. It replaces an existing value only when
            // overriding is enabled.
            if (def.length() > 0 && (overrideExistingCopyright || existing == null || existing.length() == 0)) {
                consumer.accept(def);
            }
        }

        /**
         * Whether the image settings used for the scaled image have changed.
         *
         * @param scaledFile
         * @param lastResult Pass in the last call to this method for caching purposes.
         */
        private boolean isImageSettingsChanged(final File scaledFile, final Boolean lastResult) {
            // all always rebuilds and changes never rebuilds for settings alone. smart compares
            // hashes.
            switch (getMakeMode()) {
                case all:
                    return true;
                case changes:
                    return false;
                case smart:
                default: {
                    if (lastResult != null) {
                        return lastResult;
                    }

                    // A missing scaled file has lastModified 0, so it also takes this branch and
                    // is judged by the album-wide hashes.
                    if (scaledFile.lastModified() < lastMadeDate) {
                        return !imageSettingsHash.equals(lastImageSettingsHash);
                    }

                    // If the file carries no readable hash, it falls back to the last album-wide
                    // hash rather than forcing a rebuild.
                    String currentSettingsHash = lastImageSettingsHash;
                    try {
                        String xml = Sanselan.getXmpXml(scaledFile);
                        XMPMeta meta = XMPMetaFactory.parseFromString(xml);
                        // The hash is read back from the XMP that was written into the scaled JPEG
                        // when it was made.
                        String current = meta.getPropertyString("http://ns.milenix.net/1.0/", "milenix:imageSettingsHash");
                        if (current != null) {
                            currentSettingsHash = current;
                        }
                    } catch (Exception ex) {
                        // If for some reason these things fail - then the file is merely re-written.
                        MileNix.logger.fine(ex.toString());
                    }
                    return !imageSettingsHash.equals(currentSettingsHash);
                }
            }
        }
    }

    /**
     * A single overlay filter is shared by all engines and worker threads.
     */
    static final LogoFilter playSuperimposeFilter = LogoFilter.getVideoOverlay();


}
