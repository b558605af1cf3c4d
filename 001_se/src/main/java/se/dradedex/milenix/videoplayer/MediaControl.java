/*
 * Shows a JavaFX media player in a MediaView, with a control bar below it. Player callbacks keep
 * the play button's label in step. updateValues runs on every current-time change and when the
 * player becomes ready, and it writes the time label and moves the position slider. The slider
 * holds a percentage of the media's duration, which user drags turn back into seeks. The volume
 * slider drives the player's volume, and the thumbnail button passes the current position to the
 * VideoPlayer.
 */
package se.dradedex.milenix.videoplayer;

import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

import se.dradedex.milenix.Msg;
import se.dradedex.milenix.TimeCode;

/**
 * The video player's view and controls: play/pause, a position slider with the time, a volume
 * slider and a button that makes the current frame the object's thumbnail.
 */
public class MediaControl extends BorderPane {
    private final MediaPlayer mp;
    private final MediaView mediaView;
    private final Slider timeSlider = new Slider();
    private final Label timeLabel = new Label();
    private final Slider volumeSlider = new Slider(0, 1, 1);
    /**
     * Set by the end-of-media callback and cleared only when the play button seeks back to the
     * start time.
     */
    private boolean atEnd = false;

    public MediaControl(VideoPlayer player, MediaPlayer mp) {
        this.mp = mp;
        setStyle("-fx-background-color: black;");
        mediaView = new MediaView(mp);
        mediaView.setPreserveRatio(true);
        Pane mvPane = new Pane(mediaView);
        setCenter(mvPane);

        Button playButton = new Button(">");
        playButton.setOnAction(e -> {
            MediaPlayer.Status status = mp.getStatus();
            // UNKNOWN means the player is not ready yet and HALTED means it failed, so clicks do
            // nothing in either state.
            if (status == MediaPlayer.Status.UNKNOWN || status == MediaPlayer.Status.HALTED)
                return;
            if (status == MediaPlayer.Status.PLAYING) {
                mp.pause();
            } else {
                // A finished video starts again from the beginning.
                if (atEnd) {
                    mp.seek(mp.getStartTime());
                    atEnd = false;
                }
                mp.play();
            }
        });
        mp.setOnPlaying(() -> playButton.setText("||"));
        mp.setOnPaused(() -> playButton.setText(">"));
        mp.setOnEndOfMedia(() -> {
            atEnd = true;
            playButton.setText(">");
        });

        Button snapshotButton = new Button(Msg.get("edit.useAsThumbnail"));
        snapshotButton.setTooltip(new Tooltip(Msg.get("edit.chooseThumbnailToolTip")));
        // The current time is cut down to whole milliseconds before the TimeCode is made; for
        // example, 1234.7 ms gives 1234.
        snapshotButton.setOnAction(e -> player.createSnapshot(TimeCode.fromMillis((long) mp.getCurrentTime().toMillis())));

        HBox.setHgrow(timeSlider, Priority.ALWAYS);
        timeSlider.setMaxWidth(Double.MAX_VALUE);
        timeSlider.valueProperty().addListener(o -> {
            // Only the user's drags seek; playback moves the slider through updateValues.
            if (timeSlider.isValueChanging() || timeSlider.isPressed())
                mp.seek(mp.getMedia().getDuration().multiply(timeSlider.getValue() / 100.0));
        });
        // A plain click on the track may leave no drag in progress, so releasing the mouse seeks
        // once more to the value the slider ends on.
        timeSlider.setOnMouseReleased(e -> mp.seek(mp.getMedia().getDuration().multiply(timeSlider.getValue() / 100.0)));
        timeLabel.setStyle("-fx-text-fill: white;");
        volumeSlider.setPrefWidth(80);
        // The binding makes the slider the only source of the volume (0 to 1); setting the bound
        // property directly elsewhere would throw.
        mp.volumeProperty().bind(volumeSlider.valueProperty());
        Label volumeLabel = new Label(Msg.get("ui.volume"));
        volumeLabel.setStyle("-fx-text-fill: white;");

        HBox bar = new HBox(6, playButton, timeSlider, timeLabel, volumeLabel, volumeSlider, snapshotButton);
        bar.setAlignment(Pos.CENTER);
        bar.setPadding(new Insets(5, 10, 5, 10));
        bar.setStyle("-fx-background-color: #222222;");
        setBottom(bar);

        InvalidationListener update = o -> updateValues();
        mp.currentTimeProperty().addListener(update);
        mp.setOnReady(this::updateValues);
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    private void updateValues() {
        Duration current = mp.getCurrentTime();
        Duration total = mp.getMedia().getDuration();
        // While the duration is unknown, nothing is shown after the slash.
        timeLabel.setText(TimeCode.fromMillis((long) current.toMillis()) + " / "
                + (total.isUnknown() ? "" : TimeCode.fromMillis((long) total.toMillis()).toString()));
        // The slider is left alone while the user holds it, and a zero duration would divide by
        // zero; for example, 30 s of 120 s sets 25.0.
        if (!timeSlider.isValueChanging() && !timeSlider.isPressed() && total.greaterThan(Duration.ZERO))
            timeSlider.setValue(current.toMillis() / total.toMillis() * 100.0);
    }
}
