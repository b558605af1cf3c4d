package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.image.WritableImage;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

import net.milenix.util.FXPlatform;
import net.milenix.util.Task;

/**
 * Takes still pictures (snapshots) of videos through JavaFX media: used while the user picks the
 * frame that represents a video, which is much faster than asking ffmpeg for each frame. Fails
 * with an IOException for formats JavaFX can't play, so callers can fall back to the video
 * processor.
 */
public class MediaPlayerProcessor {

    /** Time allowed for a video to open and for a seek to show its frame */
    private static final long TIMEOUT_MILLIS = 5000;

    private static boolean fxStarted;

    private File file;
    private MediaPlayer player;
    private MediaView view;
    private volatile CountDownLatch ready;
    private volatile Throwable error;

    /**
     * Opens a video for snapshots; reopening the current one does nothing. May be called from any
     * thread except the JavaFX one, and waits until the video is ready.
     */
    public synchronized void setMedia(File f) throws IOException {
        if (f.equals(file) && player != null && error == null) {
            return;
        }
        try {
            startJavaFX();
            FXPlatform.invokeAndWait(() -> fxSetMedia(f));
        } catch (InvocationTargetException ex) {
            throw asIOException(ex.getCause());
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        } catch (RuntimeException | Error ex) {
            // No JavaFX on this system
            throw new IOException(ex);
        }
        awaitReady();
    }

    /**
     * Like setMedia, for callers on the JavaFX application thread; does not wait for the video
     * to be ready.
     */
    public void fxSetMedia(File f) throws IOException {
        if (f.equals(file) && player != null && error == null) {
            return;
        }
        dispose();
        file = f;
        error = null;
        ready = new CountDownLatch(1);
        try {
            Media media = new Media(f.toURI().toString());
            player = new MediaPlayer(media);
            final CountDownLatch latch = ready;
            player.setOnReady(latch::countDown);
            player.setOnError(() -> {
                error = player.getError();
                latch.countDown();
            });
            view = new MediaView(player);
            // Snapshots need the view in a scene, even one never shown
            new Scene(new Group(view));
            player.pause();
        } catch (MediaException ex) {
            file = null;
            player = null;
            throw new IOException(ex);
        }
    }

    private static synchronized void startJavaFX() {
        if (!fxStarted) {
            new JavaFXInit();
            fxStarted = true;
        }
    }

    private void awaitReady() throws IOException {
        try {
            if (!ready.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                throw new IOException("Video not ready in time: " + file);
            }
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        }
        if (error != null) {
            Throwable t = error;
            file = null;
            throw asIOException(t);
        }
    }

    /**
     * The frame at a position of the video opened with setMedia.
     */
    public synchronized BufferedImage createSnapshot(TimeCode position) throws IOException {
        if (player == null) {
            throw new IOException("No video opened");
        }
        awaitReady();
        final Duration target = Duration.millis(position.asMillis());
        final CountDownLatch seeked = new CountDownLatch(1);
        Platform.runLater(() -> {
            // The frame is painted once the player's time reaches the target
            player.currentTimeProperty().addListener(new javafx.beans.value.ChangeListener<Duration>() {
                @Override
                public void changed(javafx.beans.value.ObservableValue<? extends Duration> o, Duration old, Duration now) {
                    o.removeListener(this);
                    seeked.countDown();
                }
            });
            player.seek(target);
            if (Math.abs(player.getCurrentTime().toMillis() - target.toMillis()) < 1) {
                seeked.countDown();
            }
        });
        try {
            if (!seeked.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                    && Math.abs(player.getCurrentTime().toMillis() - target.toMillis()) >= 1) {
                throw new IOException("Frame not shown in time: " + file);
            }
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        }
        return snapshot(view);
    }

    /**
     * The frame a media player (e.g. of the video player window) shows now. May be called from
     * any thread.
     */
    public BufferedImage createSnapshot(MediaPlayer mediaPlayer) throws IOException {
        MediaView mv = new MediaView(mediaPlayer);
        return snapshot(mv);
    }

    private static BufferedImage snapshot(MediaView mv) throws IOException {
        final BufferedImage[] result = new BufferedImage[1];
        try {
            Task task = () -> {
                if (mv.getScene() == null) {
                    new Scene(new Group(mv));
                }
                WritableImage wi = mv.snapshot(null, null);
                result[0] = SwingFXUtils.fromFXImage(wi, null);
            };
            if (Platform.isFxApplicationThread()) {
                task.call();
            } else {
                FXPlatform.invokeAndWait(task);
            }
        } catch (InvocationTargetException ex) {
            throw asIOException(ex.getCause());
        } catch (Exception ex) {
            throw asIOException(ex);
        }
        if (result[0] == null || result[0].getWidth() <= 1) {
            throw new IOException("No video frame available");
        }
        return result[0];
    }

    private static IOException asIOException(Throwable t) {
        return t instanceof IOException ? (IOException) t : new IOException(t);
    }

    private void dispose() {
        if (player != null) {
            player.dispose();
            player = null;
            view = null;
        }
    }
}
