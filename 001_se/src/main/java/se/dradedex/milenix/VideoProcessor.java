package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.dradedex.util.DigestUtil;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.Orientation;

/**
 * The album engine's video settings (quality, largest size, or custom conversion parameters) and
 * the conversion of videos for the web. This base class is used when video support is off: it
 * recognizes no video format, so videos are treated as other files and their originals linked.
 * FfmpegVideoProcessor does the real work with the ffmpeg and ffprobe programs.
 */
public class VideoProcessor {

    /**
     * Told how far a conversion has come. May throw OperationAbortedException to stop it.
     */
    public interface ProgressMonitor {
        void progress(long currentMillis, long durationMillis);
    }

    /**
     * What probing a video found; fields are null when unknown.
     */
    public static class VideoInfo {
        /** How the frames must be turned to be shown upright */
        public Orientation orientation = Orientation.normal;
        public TimeCode duration;
        /** Frames per second */
        public Double fps;
        /** Frame size as stored, before turning */
        public Dimension dim;
    }

    private static volatile boolean enabled = true;

    protected final AlbumBean engine;
    private int videoQuality = 75;
    private VideoResolution videoResolution = VideoResolution.hd720;
    private Map<String, String> videoParameters;
    protected boolean allowPrompting;
    protected volatile ProgressMonitor progressMonitor;
    protected volatile boolean aborted;

    protected VideoProcessor(AlbumBean engine) {
        this.engine = engine;
    }

    /**
     * The processor for the current video support setting.
     *
     * @param engine the album engine, null when only format checks are needed
     */
    public static VideoProcessor createInstance(AlbumBean engine) {
        return Config.getConfig().isVideoSupported() ? new FfmpegVideoProcessor(engine) : new VideoProcessor(engine);
    }

    /**
     * Switches video conversion on or off for all processors; off after the converter turned out
     * to be missing, and on again when the next album is made.
     */
    public static void setEnabled(boolean enabled) {
        VideoProcessor.enabled = enabled;
    }

    protected static boolean isEnabled() {
        return enabled;
    }

    /**
     * Whether the user may be told (in a dialog) about problems such as a missing converter.
     */
    public void setAllowPrompting(boolean allowPrompting) {
        this.allowPrompting = allowPrompting;
    }

    public boolean isFormatSupported(File file) {
        return !file.isDirectory() && isFormatSupported(IO.extensionOf(file));
    }

    /**
     * @param ext a file extension, e.g. "mov"
     */
    public boolean isFormatSupported(String ext) {
        return false;
    }

    /**
     * The file a video is converted to in an output folder.
     */
    public File getOutputVideoFile(File video, File outputDir) {
        return new File(outputDir, video.getName());
    }

    /**
     * The name converted videos had in earlier versions, so existing output can be renamed
     * instead of converted again.
     */
    public File getOldOutputVideoFile(File video, File outputDir) {
        return getOutputVideoFile(video, outputDir);
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    /**
     * @param videoQuality 0 (smallest files) to 100 (best pictures)
     */
    public void setVideoQuality(int videoQuality) {
        this.videoQuality = Math.max(0, Math.min(100, videoQuality));
    }

    public VideoResolution getVideoResolution() {
        return videoResolution;
    }

    public void setVideoResolution(VideoResolution videoResolution) {
        this.videoResolution = videoResolution != null ? videoResolution : VideoResolution.original;
    }

    /**
     * The conversion parameters (converter options and their values, in order): the custom ones
     * if set, else those following from quality and resolution. A copy.
     */
    public Map<String, String> getVideoParameters() {
        return videoParameters != null ? new LinkedHashMap<String, String>(videoParameters) : getDefaultParameters();
    }

    /**
     * Sets custom conversion parameters; null or empty goes back to those following from quality
     * and resolution.
     */
    public void setVideoParameters(Map<String, String> parameters) {
        videoParameters = parameters != null && !parameters.isEmpty() ? new LinkedHashMap<String, String>(parameters) : null;
    }

    protected Map<String, String> getDefaultParameters() {
        return new LinkedHashMap<String, String>();
    }

    /**
     * Changes whenever a setting changes that affects converted videos, so they are converted
     * again.
     */
    public String getVideoSettingsHash() {
        return DigestUtil.md5(getClass().getSimpleName() + new TreeMap<String, String>(getVideoParameters()));
    }

    public void setProgressMonitor(ProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    /**
     * Stops the conversion running now and those asked for later, until resetAbortedState.
     */
    public void abortProcessing() {
        aborted = true;
    }

    public void resetAbortedState() {
        aborted = false;
    }

    /**
     * Converts a video (or the clip of it) for the web into the output folder.
     */
    public void processVideo(File video, Orientation orientation, TimeCode clipStart, TimeCode clipLength, File outputDir)
            throws IOException {
        throw new IOException(Msg.get("engine.videoNotSupportedError", video.getName()));
    }

    /**
     * Writes the frame at a position (null for a default position) as a JPEG picture, frames not
     * turned, and tells what the video is like.
     */
    public VideoInfo createThumbnailFile(File video, File thumbFile, TimeCode position) throws IOException {
        throw new IOException(Msg.get("engine.videoNotSupportedError", video.getName()));
    }

    /**
     * Converts videos with the ffmpeg program and probes them with ffprobe. The programs are
     * looked up in the program's tools folder, then on the search path; the system properties
     * "milenix.ffmpeg" and "milenix.ffprobe" may name them instead.
     */
    public static class FfmpegVideoProcessor extends VideoProcessor {

        private volatile Process process;

        FfmpegVideoProcessor(AlbumBean engine) {
            super(engine);
        }

        @Override
        public boolean isFormatSupported(String ext) {
            String e = ext.toLowerCase(Locale.ROOT);
            if (e.length() == 0 || !Config.getConfig().getSupportedVideoFormats().contains(e)) {
                return false;
            }
            // Sound-only formats the converter reads are audio objects, not videos
            return !FileFilters.AUDIO_FILE.equals(FileFilters.getFileCategory(new File("x." + e)));
        }

        @Override
        public File getOutputVideoFile(File video, File outputDir) {
            String name = IO.baseName(video.getName());
            if (engine != null && engine.isWebSafeNames()) {
                name = IO.webSafe(name);
            }
            File f = new File(outputDir, name + ".mp4");
            // Never write over the source, e.g. an mp4 in an album made into its own folder
            if (f.getAbsoluteFile().equals(video.getAbsoluteFile())) {
                f = new File(outputDir, name + "-web.mp4");
            }
            return f;
        }

        @Override
        public File getOldOutputVideoFile(File video, File outputDir) {
            return new File(outputDir, video.getName() + ".mp4");
        }

        /**
         * H.264 video and AAC sound in an MP4 container that starts playing before it is fully
         * loaded: what every browser plays.
         */
        @Override
        protected Map<String, String> getDefaultParameters() {
            Map<String, String> p = new LinkedHashMap<String, String>();
            int quality = getVideoQuality();
            p.put("-c:v", "libx264");
            p.put("-preset", "medium");
            // Quality 75 gives the encoder's standard 23; 100 gives 18 (near lossless), 0 gives 38
            p.put("-crf", Integer.toString(Math.round(38 - quality * 0.2f)));
            p.put("-pix_fmt", "yuv420p");
            p.put("-c:a", "aac");
            p.put("-b:a", quality > 75 ? "160k" : "128k");
            p.put("-movflags", "+faststart");
            VideoResolution vr = getVideoResolution();
            if (vr != VideoResolution.original) {
                // Shrink to fit (never enlarge), keeping the proportions and even sides
                p.put("-vf", "scale='min(" + vr.getWidth() + ",iw)':'min(" + vr.getHeight()
                        + ",ih)':force_original_aspect_ratio=decrease,scale=trunc(iw/2)*2:trunc(ih/2)*2");
            }
            return p;
        }

        @Override
        public void processVideo(File video, Orientation orientation, TimeCode clipStart, TimeCode clipLength, File outputDir)
                throws IOException {
            if (aborted) {
                throw new OperationAbortedException();
            }
            if (!isEnabled()) {
                // Reported for each video, while making goes on
                throw new IOException(Msg.get("engine.videoNotSupportedError", video.getName()));
            }
            File output = getOutputVideoFile(video, outputDir);
            File tmp = new File(output.getParentFile(), output.getName() + ".part.mp4");
            TimeCode length = clipLength;
            if (length == null) {
                TimeCode duration = probe(video).duration;
                if (duration != null) {
                    length = new TimeCode(duration.asMillis() - (clipStart != null ? clipStart.asMillis() : 0));
                }
            }
            List<String> cmd = new ArrayList<String>();
            Collections.addAll(cmd, program("ffmpeg"), "-y", "-nostdin", "-v", "error", "-progress", "pipe:1", "-noautorotate");
            if (clipStart != null && clipStart.asMillis() > 0) {
                Collections.addAll(cmd, "-ss", clipStart.toFfmpegString());
            }
            Collections.addAll(cmd, "-i", video.getAbsolutePath());
            if (clipLength != null) {
                Collections.addAll(cmd, "-t", clipLength.toFfmpegString());
            }
            // The frames are turned here, as automatic turning is off, so that the object's
            // orientation (which the user may have changed) decides
            Map<String, String> params = getVideoParameters();
            String turn = turnFilter(orientation);
            if (turn != null) {
                String vf = params.get("-vf");
                params.put("-vf", vf != null && vf.length() > 0 ? turn + "," + vf : turn);
            }
            for (Map.Entry<String, String> e : params.entrySet()) {
                String key = e.getKey().trim();
                if (key.length() == 0) {
                    continue;
                }
                cmd.add(key.startsWith("-") ? key : "-" + key);
                if (e.getValue() != null && e.getValue().trim().length() > 0) {
                    cmd.add(e.getValue().trim());
                }
            }
            Collections.addAll(cmd, "-f", "mp4", tmp.getAbsolutePath());
            IO.createDirectories(outputDir.toPath());
            final long durationMillis = length != null ? length.asMillis() : 0;
            boolean done = false;
            try {
                run(cmd, line -> {
                    // Progress lines: out_time_ms holds microseconds despite its name (all
                    // versions print it; newer ones also print the same as out_time_us)
                    if (line.startsWith("out_time_ms=")) {
                        ProgressMonitor monitor = progressMonitor;
                        long us = parseLong(line.substring(line.indexOf('=') + 1));
                        if (monitor != null && us >= 0) {
                            monitor.progress(us / 1000, durationMillis);
                        }
                    }
                });
                if (output.exists() && !output.delete()) {
                    throw new IOException("Can't replace " + output);
                }
                if (!tmp.renameTo(output)) {
                    throw new IOException("Can't rename " + tmp + " to " + output);
                }
                done = true;
            } finally {
                if (!done) {
                    tmp.delete();
                }
            }
        }

        private static String turnFilter(Orientation orientation) {
            if (orientation == null) {
                return null;
            }
            switch (orientation) {
                case right:
                    return "transpose=clock";
                case left:
                    return "transpose=cclock";
                case upsideDown:
                    return "hflip,vflip";
                default:
                    return null;
            }
        }

        @Override
        public VideoInfo createThumbnailFile(File video, File thumbFile, TimeCode position) throws IOException {
            checkState();
            VideoInfo info = probe(video);
            long at;
            if (position != null) {
                at = position.asMillis();
            } else {
                // A tenth into the video, at most 3 seconds: past fades from black
                at = info.duration != null ? Math.min(3000, info.duration.asMillis() / 10) : 0;
            }
            if (info.duration != null && at >= info.duration.asMillis()) {
                at = Math.max(0, info.duration.asMillis() - 100);
            }
            List<String> cmd = new ArrayList<String>();
            Collections.addAll(cmd, program("ffmpeg"), "-y", "-nostdin", "-v", "error", "-noautorotate",
                    "-ss", new TimeCode(at).toFfmpegString(), "-i", video.getAbsolutePath(),
                    "-frames:v", "1", "-f", "image2", "-c:v", "mjpeg", "-pix_fmt", "yuvj420p", "-q:v", "2",
                    thumbFile.getAbsolutePath());
            run(cmd, null);
            if (!thumbFile.exists()) {
                throw new IOException(Msg.get("engine.videoThumbnailError", video.getName()));
            }
            return info;
        }

        /**
         * Asks ffprobe for the size, frame rate, turning and length of a video.
         */
        VideoInfo probe(File video) throws IOException {
            List<String> cmd = new ArrayList<String>();
            Collections.addAll(cmd, program("ffprobe"), "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "stream=width,height,avg_frame_rate,r_frame_rate:stream_tags=rotate:stream_side_data=rotation:format=duration",
                    "-of", "default=noprint_wrappers=1", video.getAbsolutePath());
            final VideoInfo info = new VideoInfo();
            final Map<String, String> values = new LinkedHashMap<String, String>();
            run(cmd, line -> {
                int eq = line.indexOf('=');
                if (eq > 0 && !values.containsKey(line.substring(0, eq))) {
                    values.put(line.substring(0, eq), line.substring(eq + 1).trim());
                }
            });
            long w = parseLong(values.get("width")), h = parseLong(values.get("height"));
            if (w > 0 && h > 0) {
                info.dim = new Dimension((int) w, (int) h);
            }
            Double fps = parseRate(values.get("avg_frame_rate"));
            info.fps = fps != null ? fps : parseRate(values.get("r_frame_rate"));
            String duration = values.get("duration");
            if (duration != null && !duration.equals("N/A")) {
                try {
                    info.duration = new TimeCode(Math.round(Double.parseDouble(duration) * 1000));
                } catch (NumberFormatException ex) {
                    MileNix.logger.fine("No duration for " + video + ": " + duration);
                }
            }
            // The display matrix tells the turn counter-clockwise (-90 = a quarter turn
            // clockwise), the older rotate tag clockwise
            long rotation;
            if (values.containsKey("rotation")) {
                rotation = -parseLong(values.get("rotation"));
            } else {
                rotation = parseLong(values.get("TAG:rotate"));
            }
            switch ((int) (((rotation % 360) + 360) % 360)) {
                case 90:
                    info.orientation = Orientation.right;
                    break;
                case 180:
                    info.orientation = Orientation.upsideDown;
                    break;
                case 270:
                    info.orientation = Orientation.left;
                    break;
                default:
                    info.orientation = Orientation.normal;
            }
            return info;
        }

        private static Double parseRate(String rate) {
            if (rate == null) {
                return null;
            }
            try {
                int slash = rate.indexOf('/');
                double r = slash == -1 ? Double.parseDouble(rate)
                        : Double.parseDouble(rate.substring(0, slash)) / Double.parseDouble(rate.substring(slash + 1));
                return r > 0 && !Double.isInfinite(r) && !Double.isNaN(r) ? Math.round(r * 100) / 100.0 : null;
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        private static long parseLong(String s) {
            if (s == null) {
                return 0;
            }
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException ex) {
                return 0;
            }
        }

        /**
         * Throws OperationAbortedException when conversions are stopped or switched off; callers
         * making thumbnails skip the video quietly then.
         */
        private void checkState() {
            if (aborted || !isEnabled()) {
                throw new OperationAbortedException();
            }
        }

        private interface LineHandler {
            void line(String line);
        }

        /**
         * Runs a program, handing its output lines to the handler, and waits for it. Standard
         * error becomes the message of the IOException thrown when the program fails.
         */
        private void run(List<String> cmd, LineHandler handler) throws IOException {
            MileNix.logger.fine("Running " + cmd);
            ProcessBuilder pb = new ProcessBuilder(cmd);
            File errFile = File.createTempFile("ffmpeg", ".log");
            pb.redirectError(errFile);
            Process p;
            try {
                p = pb.start();
            } catch (IOException ex) {
                errFile.delete();
                converterMissing(cmd.get(0), ex);
                return;
            }
            process = p;
            try {
                p.getOutputStream().close();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (aborted) {
                            throw new OperationAbortedException();
                        }
                        if (handler != null) {
                            handler.line(line);
                        }
                    }
                }
                int exit = p.waitFor();
                if (aborted) {
                    throw new OperationAbortedException();
                }
                if (exit != 0) {
                    String err = IO.readTextFile(errFile).trim();
                    throw new IOException(new File(cmd.get(0)).getName() + " failed (" + exit + ")"
                            + (err.length() > 0 ? ": " + err : ""));
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new OperationAbortedException();
            } finally {
                process = null;
                if (p.isAlive()) {
                    p.destroyForcibly();
                }
                errFile.delete();
            }
        }

        @Override
        public void abortProcessing() {
            super.abortProcessing();
            Process p = process;
            if (p != null) {
                p.destroy();
            }
        }

        /**
         * Switches conversion off until the next album is made, tells the user once if allowed,
         * and fails.
         */
        private void converterMissing(String program, IOException cause) throws IOException {
            boolean wasEnabled = isEnabled();
            setEnabled(false);
            final String msg = Msg.get("engine.ffmpegMissingError", program);
            if (wasEnabled && allowPrompting && !GraphicsEnvironment.isHeadless()
                    && MileNixContext.getInstance().getFrame() != null) {
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(MileNixContext.getInstance().getFrame(),
                        msg, "ffmpeg", JOptionPane.WARNING_MESSAGE));
            }
            throw new IOException(msg, cause);
        }

        /**
         * The program to run: a system property, the program's tools folder, or the search path.
         */
        private static String program(String name) {
            String p = System.getProperty("milenix." + name);
            if (p != null && p.length() > 0) {
                return p;
            }
            File tools = new File(Config.getConfig().progDir, "tools");
            for (String candidate : new String[] {name, name + ".exe"}) {
                File f = new File(tools, candidate);
                if (f.isFile() && f.canExecute()) {
                    return f.getAbsolutePath();
                }
            }
            return name;
        }
    }
}
