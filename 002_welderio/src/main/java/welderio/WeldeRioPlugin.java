/*
 * Adds an import action to the host application that opens a JavaFX window built from an FXML
 * layout, first requiring a loaded project. init stores the plugin context and registers the
 * action. The action's handler creates the stage lazily on the JavaFX thread, hands it and the
 * context to the controller, and later clicks reuse the same stage.
 */
package welderio;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.swing.JFrame;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixPlugin;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.PluginContext;
import se.dradedex.milenix.Tracer;
import se.dradedex.util.MultilingualAction;

public class WeldeRioPlugin implements MileNixPlugin {
    PluginContext context;
    JFrame window;
    Stage stage;
    
    MultilingualAction importFromDatabase = new MultilingualAction(Msg.getString(this, "ui.importFromDatabase") + "...") {{
        putValue("SmallIcon", Icons.get(this.getClass(), "icons/ort-csv.svg", 16));
    }

    
        /**
         * Opens the XMP Injector window, creating it on first use.
         *
         * @param e an <code>ActionEvent</code>
         */
        public void actionPerformed(ActionEvent e) {
            // With no project loaded, the user is asked to create one, and the window stays closed
            // if newProject returns false.
            if (!context.getMileNixContext().getExplorer().isProjectLoaded()) {
                if (!context.getMileNixContext().getFrame().newProject()) {
                    return;
                }
            }
            Tracer.getInstance().trace("WeldeRio opened");
            // stage is assigned only on the JavaFX thread, so it may still be null here while a
            // creation task is already queued.
            if(stage != null) {
                Platform.runLater(() -> {
                    stage.show();
                    stage.toFront();
                });
            } 
            else {
                Platform.runLater(() -> {
                    // This repeated check runs on the JavaFX thread, so two quick clicks that both
                    // queued a creation task still build only one window.
                    if (stage != null) {
                        stage.show();
                        stage.toFront();
                        return;
                    }
                    try {
                        stage = new Stage();
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("WeldeRio.fxml"));
                        // The plugin's own class loader lets the FXML loader resolve the
                        // controller class named in the layout.
                        loader.setClassLoader(getClass().getClassLoader());
                        final Parent root = loader.load();
                        final WeldeRioController controller = loader.getController();
                        final Scene scene = new Scene(root);
                        stage.setScene(scene);
                        stage.setTitle("XMP Injector");

                        // The stage and context are handed over before postInit is called.
                        controller.setStage(stage);
                        controller.setContext(context);
                        controller.postInit();
                        stage.show();
                    } catch(IOException ex) {
                        // Clearing stage after a failed load lets a later click try to create the
                        // window again instead of showing an empty stage.
                        stage = null;
                        Logger.getLogger(WeldeRioPlugin.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }); 
            }
        }

    public void languageUpdated() {
            importFromDatabase.putValue("Name", Msg.getString(this, "ui.importFromDatabase") + "...");
        }
    };
    
    @Override
    public void init(PluginContext pc) {
        context = pc;
        window = pc.getMileNixContext().getFrame();
        pc.addImportAction(importFromDatabase);
        Msg.maintainTranslated(this);
    }

    @Override
    public boolean onExit() {
        // Exit is never blocked.
        return true;
    }    
}
