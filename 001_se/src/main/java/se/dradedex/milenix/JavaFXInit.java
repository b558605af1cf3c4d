package se.dradedex.milenix;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

/**
 * Starts the JavaFX toolkit, which the browser, the skin settings screens built with JavaFX and the
 * media player need. Throws (an Error or exception) where JavaFX can't run, which the caller takes
 * as "no JavaFX support". The toolkit is kept running when its last window closes.
 */
public class JavaFXInit {

    public JavaFXInit() {
        // Creating a JFXPanel starts the toolkit, also when called more than once.
        new JFXPanel();
        Platform.setImplicitExit(false);
    }
}
