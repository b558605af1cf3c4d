/*
 * Adapts a Chromium Browser to the WebBrowser interface by copying its load and title events into
 * JavaFX properties. Each constructor first sets the Chromium log levels from Config, then creates
 * or takes the Browser, then registers listeners in init. Navigation calls go straight to the
 * Browser. State, location, title and the history flags change only through those listeners, on
 * the thread that delivers each event. waitUntilLoaded blocks on this object's monitor until a
 * WhenLoadedNotifier wakes it or loading ends.
 */
package net.milenix.browser;

import com.teamdev.jxbrowser.chromium.Browser;
import com.teamdev.jxbrowser.chromium.BrowserFactory;
import com.teamdev.jxbrowser.chromium.BrowserPreferences;
import com.teamdev.jxbrowser.chromium.LoggerProvider;
import com.teamdev.jxbrowser.chromium.events.FailLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FinishLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.FrameLoadEvent;
import com.teamdev.jxbrowser.chromium.events.LoadAdapter;
import com.teamdev.jxbrowser.chromium.events.LoadEvent;
import com.teamdev.jxbrowser.chromium.events.LoadListener;
import com.teamdev.jxbrowser.chromium.events.ProvisionalLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.StartLoadingEvent;
import com.teamdev.jxbrowser.chromium.events.TitleEvent;
import com.teamdev.jxbrowser.chromium.events.TitleListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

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

import javax.swing.JComponent;

import org.w3c.dom.Document;

import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNixFrame;

public class JxBrowser implements WebBrowser {

  /**
   * The Chromium instance every method delegates to; dispose releases it.
   */
  private final Browser browser;
  /**
   * Starts as READY; init's listener moves it to RUNNING, SUCCEEDED or FAILED, and onPageLoaded
   * callbacks fire on each change into SUCCEEDED.
   */
  private final ObjectProperty<Worker.State> stateProperty = new SimpleObjectProperty<>(Worker.State.READY);
  private final StringProperty locationProperty = new SimpleStringProperty();
  private final StringProperty titleProperty = new SimpleStringProperty();
  /**
   * Refreshed from the Browser only when a provisional frame load starts; between navigations it
   * keeps the value read then.
   */
  private final BooleanProperty canGoBackProperty = new SimpleBooleanProperty(false);
  private final BooleanProperty canGoForwardProperty = new SimpleBooleanProperty(false);

  public JxBrowser()
  {
    // Logging is configured first so the Chromium loggers already have their levels when the
    // Browser is created.
    preinit();
    browser = BrowserFactory.create();
    init();
  }

  /**
   * Wraps an existing Browser; init adds this object's listeners to it as well.
   */
  public JxBrowser( Browser browser )
  {
    preinit();
    this.browser = browser;
    init();
  }

  @Override public JComponent getView() {
    return browser.getView().getComponent();
  }

  @Override public synchronized void load( String url ) {
    browser.loadURL( url );
  }

  @Override public synchronized void reload() { browser.reload(); }

  @Override public synchronized void reloadIgnoringCache() { browser.reloadIgnoringCache(); }

  @Override public synchronized void waitUntilLoaded() throws InterruptedException {
    if( browser.isLoading() )
    {
      // The notifier registers itself when constructed. isLoading is checked again because the
      // load may have ended before registration, and then no event would arrive, so the listener
      // is removed at once.
      final WhenLoadedNotifier notifier = new WhenLoadedNotifier();
      if( browser.isLoading() ) {
        // wait(200) releases this monitor so the notifier can call notify. The 200 ms bound lets
        // the loop also end when loading stops without a main-frame event. An interrupt is
        // rethrown as RuntimeException.
        try {
          while( !notifier.notified && browser.isLoading() ) wait( 200 );
        } catch( InterruptedException ex ) {
          throw new RuntimeException( ex );
        } finally {
          // The notifier removes itself when it fires, so removal here is needed only when the
          // loop ended some other way.
          if( !notifier.notified ) browser.removeLoadListener( notifier );
        }
      }
      else browser.removeLoadListener( notifier );
    }
  }
  @Override public void stop() { browser.stop(); }

  @Override public String getLocation() { return browser.getURL(); }
  @Override public ReadOnlyStringProperty locationProperty()
  {
    return locationProperty;
  }

  @Override public String getTitle() { return browser.getTitle(); }
  @Override public ReadOnlyStringProperty titleProperty()
  {
    return titleProperty;
  }

  @Override public ReadOnlyObjectProperty<Worker.State> stateProperty() { return stateProperty; }
  @Override public void goBack() { browser.goBack(); }
  @Override public ReadOnlyBooleanProperty canGoBackProperty() { return canGoBackProperty; }
  @Override public void goForward() { browser.goForward(); }
  @Override public ReadOnlyBooleanProperty canGoForwardProperty() { return canGoForwardProperty; }
  @Override public void dispose() { browser.dispose(); }

  private void init()
  {
    browser.addLoadListener( new LoadListener()
    {
      @Override public void onStartLoadingFrame( StartLoadingEvent sle ) { stateProperty.set( Worker.State.RUNNING ); }
      // Back and forward availability is sampled here, once per provisional frame load.
      @Override public void onProvisionalLoadingFrame( ProvisionalLoadingEvent ple ) {
        canGoBackProperty.set( browser.canGoBack() );
        canGoForwardProperty.set( browser.canGoForward() );
      }
      @Override public void onFinishLoadingFrame( FinishLoadingEvent fle ) { stateProperty.set( Worker.State.SUCCEEDED ); }
      @Override public void onFailLoadingFrame( FailLoadingEvent fle ) { stateProperty.set( Worker.State.FAILED ); }
      @Override public void onDocumentLoadedInFrame( FrameLoadEvent fle ) { }
      // A main-frame document load marks the page SUCCEEDED and records its URL, which is the only
      // place locationProperty is updated.
      @Override public void onDocumentLoadedInMainFrame( LoadEvent le ) {
        stateProperty.set( Worker.State.SUCCEEDED );
        locationProperty.set( le.getBrowser().getURL() );
      }
    } );
    browser.addTitleListener( new TitleListener()
    {
      @Override public void onTitleChange( TitleEvent te ) { titleProperty.set( te.getTitle() ); }
    } );
    // Passes the switch that lets pages loaded from file URLs read other local files.
    BrowserPreferences.setChromiumSwitches("--allow-file-access-from-files");
  }

  private void preinit()
  {
    // Re-applies the level whenever Config's "loggingLevel" changes; each JxBrowser constructed
    // adds one more such listener.
    Config.getConfig().addPropertyChangeListener( "loggingLevel", new PropertyChangeListener()
    {
      @Override
      public void propertyChange( PropertyChangeEvent evt ) {   setLoggingLevel( Config.getConfig().getLoggingLevel().getLevel() );
      }
    } );
    // Applies the current configured level immediately.
    setLoggingLevel( Config.getConfig().getLoggingLevel().getLevel() );
  }

  @Override
  public Document getDocument()
  {
    browser.getDocument();
    throw new UnsupportedOperationException( "Not supported yet." );
  }

  @Override
  public void onPageLoaded(Runnable r)
  {
    // Runs r on every later change into SUCCEEDED, for each page loaded afterwards; the listener
    // is never removed.
    stateProperty.addListener( (observable, oldValue, newValue) ->
    {
      if( newValue == Worker.State.SUCCEEDED )
      {
        r.run();
      }
    } );
  }

  @Override
  public void loadContent( String content )
  {
    throw new UnsupportedOperationException( "Not supported yet." );
  }

  private static void setLoggingLevel( Level level )
  {
    try
    {
      // Collapses to two levels: FINER (400) or finer, including ALL, turns on full logging;
      // anything coarser, e.g. INFO (800), leaves only SEVERE.
      if( level.intValue() <= Level.FINER.intValue() ) level = Level.ALL;
      else level = Level.SEVERE;
      LoggerProvider.getBrowserLogger().setLevel( level );
      LoggerProvider.getIPCLogger().setLevel( level );
      LoggerProvider.getChromiumProcessLogger().setLevel( level );
    }
    catch( SecurityException ex )
    {
      // A refusal to change levels is logged under MileNixFrame's logger name and the remaining
      // loggers are left as they were.
      Logger.getLogger( MileNixFrame.class.getName() ).log( Level.SEVERE, null, ex );
    }
  }

  /**
   * One-shot load listener for a single waitUntilLoaded call; it fires at most once because it
   * removes itself.
   */
  private class WhenLoadedNotifier extends LoadAdapter {
    boolean notified = false;

    public WhenLoadedNotifier() {
      browser.addLoadListener( this );
    }

    @Override
    public void onDocumentLoadedInMainFrame( LoadEvent le ) {
      browser.removeLoadListener( this );
      // The flag is set before notify so the waiting loop sees it as soon as it takes the monitor
      // back.
      notified = true;
      synchronized( JxBrowser.this ) {
        JxBrowser.this.notify();
      }
    }
  }
}
