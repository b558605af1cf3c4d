/*
 * Wraps a JavaFX WebView in a JFXPanel so Swing code can embed and drive it through the WebBrowser
 * interface. The constructor builds the view and engine on the FX thread and blocks until that is
 * done. It binds the engine's state, location, title and history onto properties that send change
 * events on the Swing event thread. load, loadContent and reload first cancel any running load and
 * wait for it, then install a fresh one-count workerLatch and hand the engine call to the FX
 * thread. The load worker's state listener counts that latch down when a load succeeds, fails or
 * is cancelled, and waitUntilLoaded awaits it. Page alerts, confirms, prompts and popups are
 * answered with JavaFX dialogs and new windows.
 */
package net.milenix.browser;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;
import javafx.scene.web.PromptData;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;

import se.dradedex.util.IO;

public class WebViewBrowser implements WebBrowser {

  /**
   * Created on the FX thread in the constructor; set once the constructor's latch releases.
   */
  private WebView webView;
  private WebEngine engine;
  private Worker<Void> loadWorker;
  /**
   * Bound in the constructor to the load worker's state. Its value can be read from any thread,
   * while its change events reach listeners later on the Swing event thread.
   */
  private ObjectProperty<Worker.State> stateProperty = new AWTObjectProperty<>(Worker.State.READY);
  private StringProperty locationProperty = new AWTStringProperty();
  private StringProperty titleProperty = new AWTStringProperty();
  private BooleanProperty canGoBackProperty = new AWTBooleanProperty(false);
  private BooleanProperty canGoForwardProperty = new AWTBooleanProperty(false);
  /**
   * A field initializer runs before the constructor body, and creating a JFXPanel starts the
   * JavaFX runtime that the constructor's Platform.runLater needs.
   */
  private JFXPanel fxPanel = new JFXPanel();
  /**
   * A count of zero makes waitUntilLoaded return at once until the first load, reload or
   * loadContent replaces it with a one-count latch.
   */
  private CountDownLatch workerLatch = new CountDownLatch(0);
  /**
   * Carries a failure from the FX-thread setup back to the constructing thread.
   */
  private Throwable throwable;
  /**
   * Kept in a field so the bridge handed to page JavaScript stays strongly reachable.
   */
  private final JavaBridge javaBridge = new JavaBridge();
  
  public WebViewBrowser()
  {
    // The constructor blocks on this until the FX task finishes. Called on the FX thread itself,
    // it would wait on a task queued behind it.
    CountDownLatch latch = new CountDownLatch(1);
    Platform.runLater( () -> {
      try {
        webView = new WebView();
        fxPanel.setScene( new Scene( webView ) );

        engine = webView.getEngine();
        // On macOS a fixed user agent string replaces the engine default.
        if( se.dradedex.util.Platform.isMac() ) engine.setUserAgent( "Firefox/3.0" );

        loadWorker = engine.getLoadWorker();
        stateProperty.bind( loadWorker.stateProperty() );
        locationProperty.bind( engine.locationProperty() );
        titleProperty.bind( engine.titleProperty() );

        WebHistory history = engine.getHistory();
        // Back is possible when the current index is past the first entry. Forward is possible
        // when index+1 is below the entry count: with 3 entries, index 1 gives 2<3, true, and
        // index 2 gives 3<3, false.
        canGoBackProperty.bind( history.currentIndexProperty().greaterThan( 0 ) );
        canGoForwardProperty.bind(
           history.currentIndexProperty().add( 1 ).lessThan( Bindings.size( history.getEntries() ) )
        );

        // Runs on the FX thread at every load state change. The bridge and the console.log
        // replacement are installed again each time because a new page brings a new window object.
        loadWorker.stateProperty().addListener( (observable,oldValue,newValue) -> {
           // Route JavaScript console.log output to standard out
           JSObject window = (JSObject)engine.executeScript( "window" );
           window.setMember("java", javaBridge);
           engine.executeScript("console.log = function(message)\n"+
              "{\n"+
              " java.log(message);\n"+
              "};");

           // FAILED prints the worker's exception message and falls through, so failure, success
           // and cancellation all release workerLatch. READY, SCHEDULED and RUNNING leave it
           // untouched.
           switch( newValue )
           {
            case FAILED:
              StringBuilder msg = new StringBuilder("Browser error: ").append(loadWorker.getException().getMessage());
              System.err.println(msg);
            case SUCCEEDED:
            case CANCELLED:
             workerLatch.countDown();
           }
        } );

        engine.setOnError( e -> {
          System.err.println(e.getMessage());
          e.getException().printStackTrace( System.err );
        } );
        engine.setOnAlert( event -> {
          Alert alert = new Alert( Alert.AlertType.NONE, event.getData(), ButtonType.OK );
          ((Stage)alert.getDialogPane().getScene().getWindow()).setAlwaysOnTop( true );
          alert.showAndWait();
        } );
        engine.setConfirmHandler( message -> {
          Alert alert = new Alert( Alert.AlertType.CONFIRMATION, message);
          ((Stage)alert.getDialogPane().getScene().getWindow()).setAlwaysOnTop( true );
          Optional<ButtonType> result = alert.showAndWait();
          // Returns true only when OK is pressed; closing the dialog gives an empty result and so
          // false.
          return result.isPresent() && result.get() == ButtonType.OK;
        } );
        engine.setPromptHandler( (PromptData promptData) -> {
          TextInputDialog input = new TextInputDialog(promptData.getDefaultValue());
          ((Stage)input.getDialogPane().getScene().getWindow()).setAlwaysOnTop( true );
          input.setHeaderText(promptData.getMessage());
          Optional<String> answer = input.showAndWait();
          // A cancelled dialog returns null to the page's prompt call.
          return answer.isPresent()
             ? answer.get()
             : null;
        } );
        // Each popup opens a new BrowserWindow, shown at once, whose engine is returned for the
        // popup content to load into.
        engine.setCreatePopupHandler( popupFeatures -> {
          BrowserWindow bw = new BrowserWindow();
          bw.setResizable( popupFeatures.isResizable() );
          bw.show();
          return bw.getEngine();
        });
        engine.setJavaScriptEnabled(true);
      } catch( Throwable t ) {
        // Any setup failure is kept here, and the finally block always releases the latch so the
        // constructor does not wait forever.
        throwable = t;
      } finally {
        latch.countDown();
      }
    });
    try {
      latch.await();
    } catch (InterruptedException ex) {
      throw new RuntimeException( ex );
    }
    // A setup failure reaches the caller wrapped in RuntimeException.
    if( throwable != null ) throw new RuntimeException( throwable );
  }

  @Override public JComponent getView() { return fxPanel; }

  /**
   * Ready means no load is queued or in progress; READY, SUCCEEDED, FAILED and CANCELLED all count
   * as ready.
   */
  private boolean isReady()
  {
    Worker.State state = stateProperty.get();
    return state != Worker.State.RUNNING && state != Worker.State.SCHEDULED;
  }

  @Override public synchronized void load( String url )
  {
    // A load already under way is cancelled, and this thread waits until the state listener
    // releases the temporary latch on CANCELLED or another final state. An interrupt is only
    // logged, and the new load goes ahead.
    if( !isReady() )
    {
      workerLatch = new CountDownLatch( 1 );
      stop();
      try {
        workerLatch.await();
      } catch (InterruptedException ex) {
        Logger.getLogger( WebViewBrowser.class.getName() ).log(Level.SEVERE, null, ex);
      }
    }
    // The new latch is installed before the FX task is queued, so a waitUntilLoaded call after
    // load returns waits for this page.
    workerLatch = new CountDownLatch( 1 );
    Platform.runLater(() -> {
      try
      {
        // The address is parsed to compare it with the current location. If it is not a valid URI
        // it is URL-encoded first, and if that fails to parse too, the RuntimeException is thrown
        // on the FX thread.
        String finalUrl = withScheme( url );
        URI finalURI = null;
        try
        {
          finalURI = new URI( finalUrl );
        }
        catch( URISyntaxException ex )
        {
          finalUrl = IO.urlEncode( finalUrl );
        }
        finalURI = new URI( finalUrl );

        String loc = engine.getLocation();
        // A null location, when nothing is loaded yet, is compared as the empty URI.
        URI existingURI = new URI( loc != null ? loc : "" );

        // Asking for the page already shown reloads it. Otherwise the engine loads
        // withScheme(url), not the encoded form used for the comparison.
        if( finalURI.equals( existingURI ) ) engine.reload();
        else engine.load( withScheme( url ) );
      }
      catch( URISyntaxException ex )
      {
        throw new RuntimeException( ex );
      }
    });
  }
  /**
   * Prefixes "http://" to an address typed without a scheme, such as "example.com" or
   * "localhost:8080/x", where the host would otherwise be read as the scheme.
   */
  static String withScheme( String url )
  {
    return url.indexOf( ':' ) == -1 || url.matches( "[^:/]+:\\d+([/?#].*)?" ) ? "http://" + url : url;
  }
  /**
   * Uses the same cancel-then-wait step as load, then loads the HTML string on the FX thread.
   */
  @Override public void loadContent( String content )
  {
    if( !isReady() )
    {
      workerLatch = new CountDownLatch( 1 );
      stop();
      try {
        workerLatch.await();
      } catch (InterruptedException ex) {
        Logger.getLogger( WebViewBrowser.class.getName() ).log(Level.SEVERE, null, ex);
      }
    }
    workerLatch = new CountDownLatch( 1 );
    Platform.runLater(() -> engine.loadContent( content ));
  }

  @Override public synchronized void reload()
  {
    if( !isReady() )
    {
      workerLatch = new CountDownLatch( 1 );
      stop();
      try {
        workerLatch.await();
      } catch (InterruptedException ex) {
        Logger.getLogger( WebViewBrowser.class.getName() ).log(Level.SEVERE, null, ex);
      }
    }
    workerLatch = new CountDownLatch( 1 );
    Platform.runLater(() -> engine.reload());
  }
  /**
   * Delegates to reload; no cache bypass is applied.
   */
  @Override public void reloadIgnoringCache() { reload(); }

  @Override public synchronized void waitUntilLoaded() throws InterruptedException
  {
    // Waits at most 10 seconds on the latch set by the last load. On timeout it prints a message
    // and returns normally, so the caller cannot tell a timeout from a finished load.
    if( !workerLatch.await(10, TimeUnit.SECONDS) )
      System.err.println("Timeout waiting for browser to signal it's done loading page");
  }

  @Override public String getLocation() {
    String location = engine.getLocation();
    return location == null ? "" : location;
  }
  @Override public ReadOnlyStringProperty locationProperty() { return locationProperty; }

  @Override public void stop()
  {
    // The worker is used only on the FX thread; from other threads the cancel is queued and stop
    // returns before it happens.
    if( Platform.isFxApplicationThread() )
      loadWorker.cancel();
    else
      Platform.runLater(loadWorker::cancel);
  }

  @Override public ReadOnlyObjectProperty<Worker.State> stateProperty() { return stateProperty; }

  @Override public void goBack() { Platform.runLater(() -> engine.getHistory().go( -1 )); }
  @Override public void goForward() { Platform.runLater(() -> engine.getHistory().go( 1 )); }
  @Override public ReadOnlyBooleanProperty canGoBackProperty() { return canGoBackProperty; }
  @Override public ReadOnlyBooleanProperty canGoForwardProperty() { return canGoForwardProperty; }

  @Override public String getTitle() { return engine.getTitle(); }
  @Override public ReadOnlyStringProperty titleProperty() { return titleProperty; }

  @Override public void onPageLoaded(Runnable r)
  {
    // Runs r on every later change into SUCCEEDED. Because stateProperty sends its events through
    // invokeLater, r runs on the Swing event thread.
    stateProperty.addListener( (observable, oldValue, newValue) ->
    {
      if( newValue == Worker.State.SUCCEEDED )
      {
        r.run();
      }
    });
  }

  @Override public void dispose() {
    // Empties the view by loading about:blank through load, which first cancels any load in
    // progress; the engine and view stay in place.
    load("about:blank");
  }

  public WebEngine getEngine()
  {
    return engine;
  }

  @Override
  public Document getDocument()
  {
    return engine.getDocument();
  }

  public static WebEngine webEngine;
  /**
   * Public and static so page JavaScript can call log through the window.java member. It receives
   * console.log messages and prints them to standard out.
   */
  public static class JavaBridge
  {
    public void log(String text)
    {
      System.out.println(text);
    }
  }

  /**
   * Sends change notifications on the Swing event thread through invokeLater, so Swing listeners
   * run there even though the bound values change on the FX thread.
   */
  private static class AWTObjectProperty<T> extends SimpleObjectProperty<T>
  {

    public AWTObjectProperty(T initialValue)
    {
      super(initialValue);
    }
    public AWTObjectProperty()
    {
    }

    @Override
    protected void fireValueChangedEvent()
    {
      SwingUtilities.invokeLater(() -> super.fireValueChangedEvent());
    }
  }

  /**
   * Same Swing-thread delivery as AWTObjectProperty, for booleans.
   */
  private static class AWTBooleanProperty extends SimpleBooleanProperty
  {
    private AWTBooleanProperty(boolean b) { super(b); }

    @Override protected void fireValueChangedEvent()
    {
      SwingUtilities.invokeLater(() -> super.fireValueChangedEvent());
    }

  }

  /**
   * Same Swing-thread delivery as AWTObjectProperty, for strings.
   */
  static class AWTStringProperty extends SimpleStringProperty
  {
    public AWTStringProperty()
    {
    }

    public AWTStringProperty(String initialValue)
    {
      super(initialValue);
    }

    @Override protected void fireValueChangedEvent()
    {
      SwingUtilities.invokeLater(() -> super.fireValueChangedEvent());
    }
  }
}
