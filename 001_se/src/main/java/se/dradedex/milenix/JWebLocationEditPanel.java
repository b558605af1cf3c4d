/*
 * Builds a panel for entering a web target URL and an image URI, fetching each in the background
 * and showing the image, plus a dialog that saves the result as a web location file in a folder.
 * Each Update action works as a toggle: if its SwingWorker is still running, the press cancels it;
 * otherwise the press starts a new worker and renames the action to Cancel until the worker is
 * done. A finished target update copies any found image URL into the image field and chains into
 * the image update. Changes go to one PropertyChangeListener, and the dialog uses it to enable OK
 * only while the target URL has a host.
 */
package se.dradedex.milenix;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JBackgroundPanel;
import se.dradedex.component.JFileSelector;
import se.dradedex.component.JProgressSpinner;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextField;
import se.dradedex.util.Debug;

@SuppressWarnings("serial")
public class JWebLocationEditPanel extends ControlPanel {

  /**
   * Kept so that a second press of the target Update action cancels the running fetch instead of
   * starting another.
   */
  SwingWorker updateTargetWorker;
  SwingWorker updateImageWorker;
  /**
   * Set by both workers and by setImage; the OK action reads it to decide whether to store an icon
   * and image URI.
   */
  private BufferedImage image;
  /**
   * Folder the panel works in: relative image URIs are resolved against it and the new location
   * file is written into it. Must be set before init runs.
   */
  private AlbumObject currentFolder;

  /**
   * Resolves the image field text against the folder's file URI, so a relative path is looked up
   * from the folder while an absolute http URL is kept as given.
   */
  private URL toURL(String uri) throws MalformedURLException {
    URI rel = currentFolder.getFile().toURI();
    return rel.resolve(uri).toURL();
  }

  /**
   * Update the targetURL whenever the corresponding action is executed
   */
  private Action updateTargetURLAction = new AbstractAction(Msg.get("edit.update")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      // A worker still running means this press is the Cancel button; cancel(true) interrupts it,
      // and done() then hits the CancellationException branch.
      if (updateTargetWorker != null && !updateTargetWorker.isDone()) {
        updateTargetWorker.cancel(true);
      } else {
        updateTargetWorker = new SwingWorker<WebLocation, Void>() {
          @Override
          protected WebLocation doInBackground() throws Exception {
            targetURLSpinner.workStarted();
            putValue(Action.NAME, Msg.get("cancel"));
            String old = targetURL;
            // Normalizes the field to an http URL, resolves the location and writes the resolved
            // external form back into both the field and targetURL.
            URL u = getURL(targetURLField);
            WebLocation wl = new WebLocation(u);
            String resolved = wl.assertResolved().toExternalForm();
            setTargetURL(resolved);
            // Fires targetURL only when the resolved form differs from the previous target.
            if (changeListener != null && !old.equals(resolved)) {
              changeListener.propertyChange(new PropertyChangeEvent(JWebLocationEditPanel.this, "targetURL",
                  old, resolved));
            }
            // The image found here stays in the field even when done() does not chain into the
            // image update; chaining happens only when the location reports an image URL.
            image = wl.findRepresentingImage();
            return wl;
          }

          @Override
          protected void done() {
            try {
              targetURLSpinner.workDone();
              putValue(Action.NAME, Msg.get("edit.update"));
              WebLocation wl = get();
              if (wl.getImageUrl() != null) {
                imageURIField.setText(wl.getImageUrl().toExternalForm());
                // Reuses the same event to run the image worker, which loads the image and reports
                // imageURI.
                updateImageURIAction.actionPerformed(e);
              }

            } catch (InterruptedException | CancellationException ex) {
              // We asked for an interruption, fine.
            } catch (ExecutionException ex) {
              // A failure still fires targetURL, with null values, so the listener re-checks
              // validity before the cause is shown to the user.
              if (changeListener != null) {
                changeListener.propertyChange(new PropertyChangeEvent(JWebLocationEditPanel.this, "targetURL",
                    null, null));
              }
              Debug.showFriendlyErrorDialog(JWebLocationEditPanel.this, ex.getCause());
            }
          }
        };
        updateTargetWorker.execute();
      }
    }
  };
  private Action updateImageURIAction = new AbstractAction(Msg.get("edit.update")) {
    @Override
    public void actionPerformed(ActionEvent e) {
      if (updateImageWorker != null && !updateImageWorker.isDone()) {
        updateImageWorker.cancel(true);
      } else {
        updateImageWorker = new SwingWorker<BufferedImage, Void>() {
          @Override
          protected BufferedImage doInBackground() throws Exception {
            imageURISpinner.workStarted();
            putValue(Action.NAME, Msg.get("cancel"));
            // Cleared first so that a read that throws leaves null rather than the previous image
            // for done() and getImage().
            image = null;
            // The image field is resolved against the folder, and the normalized target URL is
            // passed as the second argument.
            image = WebLocation.readImage(toURL(imageURIField.getText()), getURL(targetURLField));
            return image;
          }

          @Override
          protected void done() {
            imageURISpinner.workDone();
            putValue(Action.NAME, Msg.get("edit.update"));
            // Runs for success, failure and cancellation alike, so the panel shows whatever image
            // is set, which is null after a failed read.
            imagePanel.setBackgroundImage(image);
            if (changeListener != null) {
              changeListener.propertyChange(new PropertyChangeEvent(JWebLocationEditPanel.this, "image", null,
                  null));
            }
            String oldImageURI = imageURI;
            imageURI = imageURIField.getText();
            // imageURI takes the field text and is reported only when it differs from the previous
            // value.
            if (changeListener != null && !oldImageURI.equals(imageURI)) {
              changeListener.propertyChange(new PropertyChangeEvent(JWebLocationEditPanel.this, "imageURI",
                  oldImageURI, imageURI));
            }
          }
        };
        updateImageWorker.execute();
      }
    }
  };

  /**
   * Start empty rather than null so the equals comparisons in the workers can run.
   */
  private String targetURL = ""; // The currently displayed target
  private String imageURI = ""; // The currently loaded image URI
  private JSmartTextField targetURLField = new JSmartTextField(20);
  private JSmartTextField imageURIField = new JSmartTextField(20);
  private JFileSelector imageFileSelector = new JFileSelector(imageURIField);
  private JButton updateTargetURLButton = new JButton(updateTargetURLAction);
  private JButton imageURIButton = new JButton(updateImageURIAction);
  private JProgressSpinner targetURLSpinner = new JProgressSpinner();
  private JProgressSpinner imageURISpinner = new JProgressSpinner();

  private JBackgroundPanel imagePanel = new JBackgroundPanel();

  public String getTargetURL() {
    return targetURL;
  }

  public void setTargetURL(String targetURL) {
    this.targetURL = targetURL;
    targetURLField.setText(targetURL);
  }

  public String getImageURI() {
    return imageURI;
  }

  public void setImageURI(String imageURI) {
    this.imageURI = imageURI;
    imageURIField.setText(imageURI);
  }

  public BufferedImage getImage() {
    return image;
  }

  public void setImage(BufferedImage image) {
    this.image = image;
    imagePanel.setBackgroundImage(image);
  }

  private PropertyChangeListener changeListener;

  public void onChange(PropertyChangeListener listener) {
    changeListener = listener;
  }

  private URL getURL(JTextField tf) throws MalformedURLException {
    String text = tf.getText();
    if (!text.toLowerCase().startsWith("http://") && !text.toLowerCase().startsWith("https://")) {
      tf.setText("http://" + text);
    }
    return new URL(tf.getText());
  }

  /**
   * Lays out a target row and an image row, each with a field, a button and a spinner, above an
   * image panel that fills the remaining space.
   */
  private void init() {
    add(new JLabel(Msg.get("ui.targetURL")));
    add("tab hfill", targetURLField);
    add(updateTargetURLButton);
    add(targetURLSpinner);
    add("br", new JLabel(Msg.get("ui.imageURL")));
    add("tab hfill", imageURIField);
    add(imageFileSelector);
    add(imageURIButton);
    add(imageURISpinner);
    add("p hfill vfill", imagePanel);

    imageFileSelector.setURLFormat(true);
    // Starts the selector in the current folder.
    imageFileSelector.setSelectedFile(currentFolder.getFile());
    // Selecting a file immediately runs the image update, with a null event.
    imageFileSelector.addActionListener((ActionEvent ae) -> {
      updateImageURIAction.actionPerformed(null);
    });

    imagePanel.setBorder(MileNixBorders.createImageBorder());
    imagePanel.setPreferredSize(new Dimension(500, 350));
    validate();
    // Spinners stay hidden until a worker calls workStarted.
    targetURLSpinner.setHidden(true);
    imageURISpinner.setHidden(true);

    // Pressing enter in JTextField corresponds to pressing the button
    targetURLField.addActionListener(updateTargetURLAction);
    imageURIField.addActionListener(updateImageURIAction);
  }

  public JWebLocationEditPanel(AlbumObject currentFolder) {
    this.currentFolder = currentFolder;
    init();
  }

  /**
   * The Web location is valid if the URL is correct and has a host.
   */
  boolean isValidTargetURL() {
    // Reads the field text, which may differ from targetURL after typing; a URL such as file:/tmp
    // parses but has an empty host, so it returns false.
    try {
      return new URL(targetURLField.getText()).getHost().length() > 0;
    } catch (MalformedURLException e) {
      return false;
    }
  }

  /**
   * OK starts disabled and is only enabled by change events, so at least one update must finish
   * before the location can be saved.
   */
  public static void openDialog(Window parent, AlbumObject currentFolder) {
    JSmartDialog dialog = new JSmartDialog(parent, Msg.get("edit.webLocation"), Dialog.ModalityType.DOCUMENT_MODAL);
    JWebLocationEditPanel panel = new JWebLocationEditPanel(currentFolder);
    dialog.add(panel);
    dialog.pack();

    Action cancelAction = new AbstractAction(Msg.get("cancel")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
      }
    };
    Action okAction = new AbstractAction(Msg.get("ok")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Hides the dialog, then writes a file named by WebLocation into the folder and creates an
        // album object for it; errors are only logged.
        dialog.setVisible(false);
        try {
          WebLocation wl = new WebLocation(panel.targetURLField.getText());
          File webLocFile = new File(currentFolder.getFile(), wl.getFileName());
          wl.writeToFile(webLocFile);
          AlbumObject ao = currentFolder.getFactory().createInstance(webLocFile);
          // The image URI and icon are stored only when an image was loaded; otherwise just the
          // location file is created.
          if (panel.getImage() != null) {
            AlbumObjectProperties props = ao.getProperties();
            props.put("imageURI", panel.imageURIField.getText());
            props.save();
            ao.setRepresentingIcon(panel.getImage(), true);
          }
        } catch (MalformedURLException ex) {
          Logger.getLogger(JWebLocationEditPanel.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
          Logger.getLogger(JWebLocationEditPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    };
    okAction.setEnabled(false);
    panel.onChange((ev) -> okAction.setEnabled(panel.isValidTargetURL()));
    dialog.registerActions(okAction, cancelAction);
    dialog.getRootPane().setDefaultButton(null);
    dialog.setVisible(true);
  }
}
