package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

import se.dradedex.milenix.Icons;

/**
 * A compact file selector. Uses a JButton that opens a file chooser. The selected
 * file can optionally be shown in a connected text component.
 */

public class JFileSelector extends JPanel {
	
	/**
	 * The title to the JFileChooser.
	 */
	protected String title;
	
	/**
	 * The currently selected file.
	 */
	protected File selectedFile;
	
	/**
	 * The file filter of the JFileChooser
	 */
	protected FileNameExtensionFilter fileFilter;
	
	/**
	 * Optional text component to handle user input
	 */
	protected JTextComponent textComponent;
	
	/**
	 * The button that triggers the JFileChooser.
	 */
	protected JButton button = new JButton(Icons.small("open-folder"));
	
	/**
	 * True if the JFileChooser should work with directories.
	 * False if files.
	 */
	protected boolean directories;
	
	/**
	 * If true, the selected file is converted to a URL
	 */
	protected boolean urlFormat = false;
	
	/**
	 * Listener for text component.
	 */
	private DocumentListener documentListener = new DocumentListener() {
		
		public void insertUpdate(DocumentEvent e) {
			textComponentChanged();
		}
		
		public void removeUpdate(DocumentEvent e) {
			textComponentChanged();
		}
		
		public void changedUpdate(DocumentEvent e) {
			textComponentChanged();
		}
	};
	
	/**
	 * A listener to selectedFile and enabled property changes.
	 */
	private PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
		
		public void propertyChange(PropertyChangeEvent evt) {
			if (textComponent != null) { 
				if (evt.getPropertyName().equals("selectedFile")) {
					// The document listener is detached while the text is rewritten. Otherwise
					// setText would call textComponentChanged and set the selected file again from
					// the text just written.
					textComponent.getDocument().removeDocumentListener(documentListener);
					if (selectedFile == null) {
						textComponent.setText("");
					}
					else if (urlFormat) {
						try {
							// In URL format the text shows the file's URI as an external URL
							// string. Otherwise it shows the absolute path.
							textComponent.setText(selectedFile.toURI().toURL().toExternalForm());
						}
						catch (MalformedURLException ex) {
							// can't happen
							throw new RuntimeException(ex);
						}
					}
					else {
						textComponent.setText(selectedFile.getAbsolutePath());
					}
					textComponent.getDocument().addDocumentListener(documentListener);
				}
				else if (evt.getPropertyName().equals("enabled")) {
					// Keeps the text component's enabled state in step with this panel. The event
					// comes from super.setEnabled, which fires an "enabled" property change.
					textComponent.setEnabled(isEnabled());
				}
			}
		}
	};

	/**
	 * Creates a new file selector with an empty title.
	 */
	public JFileSelector() {
		this("");
	}
	
	/**
	 * Creates a new file selector with title for the JFileChooser.
	 * @param title The title of the JFileChooser.
	 */
	public JFileSelector(String title) {
		this.title = title;
		// Registered before init and before any text component is attached. The listener checks
		// for a null text component itself.
		addPropertyChangeListener(propertyChangeListener);
		try {
			// Errors during setup are printed, not thrown, so construction always completes.
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isURLFormat() {
		return urlFormat;
	}

	public void setURLFormat(boolean urlFormat) {
		this.urlFormat = urlFormat;
	}

	protected void textComponentChanged() {
		// The property listener is removed while typed text becomes the selected file, so the new
		// file is not written back into the text being edited. Every edit replaces the selected
		// file, and empty text gives a File with an empty path.
		removePropertyChangeListener(propertyChangeListener);
		File file = new File(textComponent.getText());
		if (urlFormat) {
			try {
				file = new File(new URI(textComponent.getText()));
			}
			catch (Exception ex) {
				// Text that is not a file URL is kept as a plain path.
			}
		}
		setSelectedFile(file);
		addPropertyChangeListener(propertyChangeListener);
	}
	
	/**
	 * Creates a file selector that uses a JFileChooser to select files and
	 * puts the result into the text component.
	 * @param comp A text component.
	 */
	public JFileSelector(JTextComponent comp) {
		this("");
		setTextComponent(comp);
	}
	
	public JFileSelector(String title, JTextComponent comp) {
		this(title);
		setTextComponent(comp);
	}

	/**
	 * Change title of the JFileChooser.
	 * @param title The title of the JFileChooser.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Return the title of the JFileChooser.
	 * @return The title of the JFileChooser
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Shows what type of JFileChooser this is.
	 * @return True if the JFileChooser works with directories.
	 * False if files.
	 */
	public boolean isDirectories() {
		return directories;
	}

	/**
	 * Set what type of JFileChooser this is.
	 * @param directories True if the JFileChooser should work with directories.
	 * False if files.
	 */
	public void setDirectories(boolean directories) {
		this.directories = directories;
	}

    /**
     * Returns the text component that the file selector is connected to.
     * @return The text component or null
     */
    public JTextComponent getTextComponent() {
        return textComponent;
    }

    /**
     * The text component will be updated with the file path whenever a new
     * file is selected. Text typed into the text component updates the
     * selected file.
     * @param textComponent The text component
     */
    public final void setTextComponent(JTextComponent textComponent) {
    	if (this.textComponent != null) {
    		// Removing first means setting the same component again does not add the shared
    		// document listener twice.
    		this.textComponent.getDocument().removeDocumentListener(documentListener);
    	}
        this.textComponent = textComponent;
        if (textComponent != null) {
        // The text is seeded from the current selection before the listener is attached, so
        // seeding does not feed back into setSelectedFile.
        textComponent.setText(selectedFile != null ? selectedFile.getAbsolutePath() : "");
        textComponent.getDocument().addDocumentListener(documentListener);
        }
    }
	
	/**
	 * Shows the path of the selected file. If no file is selected, an
	 * empty string is returned.
	 */
	public String toString() {
		return selectedFile != null ? selectedFile.getAbsolutePath() : "";
	}
	
	/**
	 * Return the selected file.
	 * @return the selected file or null
	 */
	public File getSelectedFile() {
		return selectedFile;
	}

	/**
	 * Set the selected file and fire a "selectedFile" property change.
	 * @param selectedFile The new selected file.
	 */
	public void setSelectedFile(File selectedFile) {
		File oldFile = this.selectedFile;
		this.selectedFile = selectedFile;
		// No event is fired when the old and new files are equal and non-null. Reselecting the
		// same file therefore leaves the text component untouched.
		firePropertyChange("selectedFile", oldFile, selectedFile);
	}
	
	/**
	 * Return the file filter used in the JFileChooser.
	 * @return The file filter
	 */
	public FileNameExtensionFilter getFileFilter() {
		return fileFilter;
	}

	/**
	 * Set the file filter used in the JFileChooser.
	 * @param fileFilter The new file filter.
	 */
	public void setFileFilter(FileNameExtensionFilter fileFilter) {
		this.fileFilter = fileFilter;
	}

	/**
	 * Setup the file selector.
	 * @throws Exception
	 */
	private void init() throws Exception {
		setOpaque(false);
		setLayout(new BorderLayout());
		button.setMargin(new Insets(3, 3, 3, 3));
    	button.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				int res = -1;
				PathChooser chooser;
				if (directories) {
					chooser = ChooserFactory.createDirectoryChooser(SwingUtilities.getWindowAncestor(JFileSelector.this));
				}
				else {
					FileChooser fc = ChooserFactory.createFileChooser(SwingUtilities.getWindowAncestor(JFileSelector.this));
					chooser = fc;
					if (fileFilter != null) {
						fc.setFileFilter(fileFilter);
					}
				}
				// Preselecting the current file also opens the chooser in that file's parent
				// directory.
				if (selectedFile != null) {
					chooser.setSelectedFile(selectedFile);
					chooser.setCurrentDirectory(selectedFile.getParentFile());
				}
				chooser.setDialogTitle(title);
				res = chooser.showOpenDialog(JFileSelector.this);
				if (res == JFileChooser.APPROVE_OPTION) {
					setSelectedFile(chooser.getSelectedFile());
					// Listeners get the chosen file's absolute path as the action command.
					// Cancelling fires nothing.
					fireActionOccured(new ActionEvent(JFileSelector.this, 0, selectedFile.getAbsolutePath()));
				}
			}
		});
		add(button, "Center");
	}
	
	/**
	 * Copy-on-write: add and remove replace the vector rather than change it. Adding a listener
	 * that is already present does nothing.
	 */
	Vector listeners;

	public synchronized void removeActionListener(ActionListener l) {
		if (listeners != null && listeners.contains(l)) {
			Vector v = (Vector)listeners.clone();
			v.removeElement(l);
			listeners = v;
		}
	}

	public synchronized void addActionListener(ActionListener l) {
		Vector v = listeners == null ? new Vector(2) : (Vector)listeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			listeners = v;
		}
	}

	protected void fireActionOccured(ActionEvent e) {
		if (listeners != null) {
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((ActionListener)listeners.elementAt(i)).actionPerformed(e);
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		button.setEnabled(enabled);
	}

	@Override
	public void setToolTipText(String text) {
		// Only the button gets the tooltip; the panel keeps none.
		button.setToolTipText(text);
	}
}
