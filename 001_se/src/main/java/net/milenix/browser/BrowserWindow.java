/*
 * Opens a standalone JavaFX window with a WebView and its own toolbar of back, forward, address
 * field, progress spinner and reload button. Back and forward are enabled through bindings on the
 * history index. Changes to either the engine location or the history index write the URL back
 * into the address field. Typed addresses and files dropped on the toolbar are both normalized
 * with WebViewBrowser.withScheme and then loaded. Swing icons are painted into images so they can
 * serve as JavaFX button graphics.
 */
package net.milenix.browser;

import java.awt.image.BufferedImage;
import java.io.File;

import javafx.beans.binding.Bindings;
import javafx.concurrent.Worker;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.swing.Icon;

import se.dradedex.milenix.Icons;

public class BrowserWindow extends Stage {

    Button back = new Button();
    Button forward = new Button();
    TextField address = new TextField();
    ProgressIndicator progress = new ProgressIndicator();
    WebView browser;
    WebEngine engine;
    WebHistory history;

    private void go() {
        // The normalized address is written back before loading, so the field shows exactly the
        // string that is loaded.
        address.setText(WebViewBrowser.withScheme(address.getText()));
        engine.load(address.getText());
    }

    @SuppressWarnings("LeakingThisInConstructor")
    public BrowserWindow() {
        BorderPane mainPane = new BorderPane();
        back.setGraphic(new ImageView(toImage(Icons.small("previous"))));
        forward.setGraphic(new ImageView(toImage(Icons.small("next"))));
        browser = new WebView();
        engine = browser.getEngine();
        history = engine.getHistory();
        // The window title follows the page title as the engine updates it.
        titleProperty().bind(engine.titleProperty());
        engine.setOnError((event) -> {
            System.err.println(event);
        });
        back.setOnAction((e) -> {
            history.go(-1);
        });
        forward.setOnAction((e) -> {
            history.go(+1);
        });
        // Back is disabled at index 0. Forward is disabled once index + 1 reaches the entry count:
        // with 3 entries at index 2, 3 >= 3, so forward is disabled.
        back.disableProperty().bind(Bindings.equal(0, history.currentIndexProperty()));
        forward.disableProperty().bind(history.currentIndexProperty().add((Integer) 1).
                greaterThanOrEqualTo(Bindings.size(history.getEntries())));
        HBox.setHgrow(address, Priority.ALWAYS);
        address.setPromptText("Enter web address here");
        address.setOnAction((e) -> {
            go();
        });
        engine.locationProperty().addListener((observable) -> {
            // Setting text only when it differs leaves the field alone when it already shows the
            // location.
            if (!address.getText().equals(engine.getLocation())) {
                address.setText(engine.getLocation());
            }
        });
        history.currentIndexProperty().addListener((observable) -> {
            // Reads the entry at the new index; going back from index 2 to 1 puts entry 1's URL in
            // the field.
            String url = history.getEntries().get(history.getCurrentIndex()).getUrl();
            if (!address.getText().equals(url)) {
                address.setText(url);
            }
        });
        Worker<Void> loadWorker = engine.getLoadWorker();
        progress.setPrefSize(24, 24);
        // The spinner is visible only while the load worker is running.
        progress.visibleProperty().bind(loadWorker.runningProperty());
        Button reloadButton = new Button();
        reloadButton.setGraphic(new ImageView(toImage(Icons.small("refresh"))));
        reloadButton.setOnAction((ae) -> {
            engine.reload();
        });
        ToolBar toolbar = new ToolBar(back, forward, address, progress, reloadButton);
        // Any drag over the toolbar is accepted. The drop handler acts only on files, loading the
        // first file's URI, and marks the drop complete either way.
        toolbar.setOnDragOver((event) -> {
            event.acceptTransferModes(TransferMode.ANY);
            event.consume();
        });
        toolbar.setOnDragDropped((event) -> {
            if (event.getDragboard().hasFiles()) {
                File f = event.getDragboard().getFiles().get(0);
                address.setText(f.toURI().toString());
                go();
            }
            event.setDropCompleted(true);
            event.consume();
        });
        mainPane.setTop(toolbar);
        mainPane.setCenter(browser);
        // Shortcut+W or Alt+F4 hides the window. Every key press reaching this handler is
        // consumed.
        addEventHandler(KeyEvent.KEY_PRESSED, ev -> {
            switch (ev.getCode()) {
                case W:
                    if (ev.isShortcutDown()) {
                        getScene().getWindow().hide();
                        break;
                    }
                case F4:
                    if (ev.isAltDown()) {
                        getScene().getWindow().hide();
                    }
                default:
            }
            ev.consume();
        });

        Scene root = new Scene(mainPane, 1000d, 800d);
        setScene(root);
        centerOnScreen();
    }

    public WebEngine getEngine() {
        return engine;
    }

    /**
     * Paints the icon at its own size into an ARGB image with no component, then converts it to a
     * JavaFX image.
     */
    private static WritableImage toImage(Icon icon) {
        BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics g = bi.getGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return SwingFXUtils.toFXImage(bi, null);
    }

}
