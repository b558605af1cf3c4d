/*
 * Opens a JavaFX window that plays an album item's media file, and saves a chosen frame as that
 * item's representing image. The constructor builds the stage and player through init on the FX
 * application thread. When it is called from any other thread, it posts init with
 * Platform.runLater and waits on a latch. The status listener, the error handler or a failing init
 * count that latch down, and any error recorded in lastError is then rethrown. createSnapshot
 * sends frame capture and JPEG saving to the Swing thread, while it flashes the scene and plays a
 * shutter sound.
 */
package se.dradedex.milenix.videoplayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.media.AudioClip;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.swing.SwingUtilities;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MediaPlayerProcessor;
import se.dradedex.milenix.TimeCode;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;

public class VideoPlayer {

    Stage stage;
    AlbumObject ao;
    private Throwable lastError;
    private MediaPlayer mediaPlayer;
    MediaPlayerProcessor mediaPlayerProcessor = new MediaPlayerProcessor();
    /**
     * Counted down once when the player reaches READY or HALTED, reports an error, or init throws;
     * only the constructor waits on it.
     */
    private CountDownLatch latch = new CountDownLatch(1);

    public VideoPlayer(AlbumObject ao) throws IOException {
        this.ao = ao;
        if (Platform.isFxApplicationThread()) {
            init();
        } else {
            latch = new CountDownLatch(1);
            Platform.runLater(() -> {
                try {
                    init();
                } catch (Throwable t) {
                    // init may throw after the player was created, so it is released here before
                    // the error is handed back.
                    if (mediaPlayer != null) {
                        mediaPlayer.dispose();
                    }
                    lastError = t;
                    latch.countDown();
                }
            });
            try {
                // Waits at most five seconds, and an interrupt ends the wait early. If neither
                // READY nor an error arrives in time, the constructor returns normally with no
                // window shown yet.
                latch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {

            }
            // A MediaException is wrapped in an IOException and an IOException is rethrown as is;
            // any other Throwable is wrapped in a RuntimeException.
            if (lastError != null) {
                if (lastError instanceof MediaException) {
                    throw new IOException(lastError);
                }
                if (lastError instanceof IOException) {
                    throw (IOException) lastError;
                }
                throw new RuntimeException(lastError);
            }
        }

    }

    private void init() throws IOException {
        // Closing this player's window then does not shut down the JavaFX runtime, so later
        // players can still be opened.
        Platform.setImplicitExit(false);
        mediaPlayerProcessor.fxSetMedia(ao.getFile());
        stage = new Stage();
        stage.setTitle(ao.getName());
        Group root = new Group();
        Scene scene = new Scene(root, 540, 241);
        Media media = new Media(ao.getFile().toURI().toString());
        // The media size may still be unknown (0) here; the stage is sized again once the player
        // reports READY.
        stage.setWidth(media.getWidth());
        stage.setHeight(media.getHeight());
        mediaPlayer = new MediaPlayer(media);
        MediaControl mediaControl = new MediaControl(this, mediaPlayer);
        scene.setRoot(mediaControl);
        stage.setScene(scene);
        // READY releases the waiting constructor and shows the window sized and centred for the
        // video; HALTED records the player's error and releases the wait.
        mediaPlayer.statusProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            if (newValue == MediaPlayer.Status.READY) {
                latch.countDown();
                stage.setWidth(media.getWidth());
                stage.setHeight(media.getHeight());
                stage.centerOnScreen();
                stage.show();
            } else if (newValue == MediaPlayer.Status.HALTED) {
                lastError = mediaPlayer.getError();
                latch.countDown();
                MileNix.logger.fine(mediaPlayer.getError().toString());
            }
        });
        // The bindings make the video view scale with the window whenever the stage is resized.
        mediaControl.getMediaView().fitWidthProperty().bind((ObservableValue) stage.widthProperty());
        mediaControl.getMediaView().fitHeightProperty().bind((ObservableValue) stage.heightProperty());
        // Records the error, stops playback and releases the waiting constructor.
        mediaPlayer.setOnError(() -> {
            lastError = mediaPlayer.getError();
            mediaPlayer.stop();
            latch.countDown();
            MileNix.logger.fine(mediaPlayer.getError().toString());
        });
    }

    /**
     * The capture and save run later on the Swing thread. The flash effect below changes the live
     * scene, so this is expected to be called on the FX thread.
     */
    void createSnapshot(TimeCode time) {
        SwingUtilities.invokeLater(() -> {
            try {
                BufferedImage snapshot = mediaPlayerProcessor.createSnapshot(mediaPlayer);
                File repFile = ao.getRepresentingImageFile();
                FileFilters.saveJPEG(snapshot, repFile, MileNixContext.getInstance().getEngine());
                ao.updateRepresentingIcon();
            } catch (IOException ex) {
                Debug.showFriendlyErrorDialog(null, ex);
            }
        });
        ColorAdjust colorAdjust = new ColorAdjust();
        stage.getScene().getRoot().setEffect(colorAdjust);
        // Brightness drops linearly from 1 to 0 over one second, giving a white flash that fades;
        // the effect is removed when the timeline finishes.
        Timeline flashTimeline = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(colorAdjust.brightnessProperty(), 1, Interpolator.LINEAR)),
                new KeyFrame(Duration.seconds(1),
                        new KeyValue(colorAdjust.brightnessProperty(), 0, Interpolator.LINEAR))
        );
        flashTimeline.setOnFinished((event) -> {
            stage.getScene().getRoot().setEffect(null);
        });
        flashTimeline.play();
        // The sound file is resolved relative to this class's package.
        AudioClip shutterSound = new AudioClip(getClass().getResource("camera-shutter-click-03.wav").toExternalForm());
        shutterSound.play();
    }
}
