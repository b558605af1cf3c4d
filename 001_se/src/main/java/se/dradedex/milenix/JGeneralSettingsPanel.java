/*
 * Edits an album's general settings: its thumbnail, title, description and tags, the image and
 * output directories, and the collaborative-album buttons. setAlbumObject binds the panel to a
 * root album, fills the fields from its properties and registers a property listener so that
 * outside changes flow back into the fields; focus-lost handlers write user edits back to the
 * album. Both directory fields run checkDirectories on Enter, on focus loss and after a chooser
 * pick, and it warns once when the output directory resolves to the image directory. The
 * constructor sets parent before calling init, and init relies on that because it reads
 * parent.parent for actions, preferences and the directory callbacks.
 */
package se.dradedex.milenix;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.MileNixTagsField;
import se.dradedex.component.JBackgroundTextField;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.component.StateMonitor;
import se.dradedex.dnd.FileDropEvent;
import se.dradedex.dnd.FileDropListener;
import se.dradedex.dnd.JFileDropPanel;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.Title;
import se.dradedex.util.annotations.ToolTipText;

public class JGeneralSettingsPanel extends ControlPanel {
    /**
     * Owning settings window; its parent field supplies the shared actions, the preferences window
     * and the directorySelected and scanImageDirectory callbacks used by init's listeners.
     */
    private JSettingsWindow parent;

    /**
     * Album last passed to setAlbumObject, kept so its property listener can be removed when
     * another album replaces it; may be null.
     */
    private AlbumObject root;

    /**
     * Holds the thumbnail, title, description and tags editors; setAlbumObject enables it only
     * when the album and its children are non-null.
     */
    ControlPanel upperPanel = new ControlPanel(new RiverLayout(0, 0));

    @Text("edit.albumThumbnail")
    JLabel albumThumbnailLabel = new JLabel();

    /**
     * Besides choosing the thumbnail, this chooser is where getAlbumObject reads the current
     * album, so every focus-lost handler writes to the album the chooser holds.
     */
    JThumbnailChooser albumThumbnail = new JThumbnailChooser();

    @Text("edit.albumTitle")
    JLabel albumTitleLabel = new JLabel();

    @ToolTipText("edit.titleToolTip")
    JBackgroundTextField albumTitle = new JBackgroundTextField(20);

    @Text("edit.albumDescription")
    JLabel albumDescriptionLabel = new JLabel();

    JTextArea albumDescription = new JSmartTextArea(4, 20).setAllowHTMLEditing(true);

    @Text("edit.albumTags")
    @ToolTipText("edit.albumTagsToolTip")
    JLabel albumTagsLabel = new JLabel();

    MileNixTagsField albumTags = new MileNixTagsField(20);

    @Text("ui.imageDirectoryLabel")
    @ToolTipText("ui.imageDirectoryToolTip")
    JLabel directoryLabel = new JLabel();

    /**
     * Image source directory as typed; checkDirectories uses it as the base when resolving a
     * relative output directory.
     */
    public JSmartTextField directory = new JSmartTextField(30);

    @ToolTipText("ui.chooseDirectoryToolTip")
    JButton chooseDirectoryButton = new JButton();

    @Text("ui.outputDirectory")
    @ToolTipText("ui.outputDirectoryToolTip")
    JLabel outputDirectoryLabel = new JLabel();

    @ToolTipText("ui.outputDirectoryToolTip")
    JSmartTextField outputDirectory = new JSmartTextField(30);

    @ToolTipText("ui.outputDirectoryToolTip")
    JButton chooseOutputDirectoryButton = new JButton();

    JFileDropPanel imageDirectoryPanel = new JFileDropPanel();

    JFileDropPanel outputDirectoryPanel = new JFileDropPanel();

    DirectoryChooser directoryChooser;

    DirectoryChooser outputDirectoryChooser;

    /**
     * Latches after the same-directory warning is shown, so Enter and focus loss don't repeat the
     * dialog; any document change in either directory field clears it.
     */
    boolean directoryErrorShown = false;

    @Text("share.url")
    JLabel albumAddressLabel = new JLabel();

    /**
     * The album URL is only ever set as background text, never as the field's own text.
     */
    JBackgroundTextField albumAddress = new JBackgroundTextField(30);

    @Title("ui.collaborativeAlbum")
    ControlPanel collaborativePanel = new ControlPanel();

    /**
     * These three buttons are built in init from shared actions, so their enabled state and labels
     * follow those actions.
     */
    private JButton attachDetachButton;
    private JButton fetchNewObjectsButton;
    private JButton inviteButton;
    /**
     * Starts with the tooltip text; the inviteAction listener in init swaps in the confirmation
     * text while that action is enabled.
     */
    private JLabel invitePrompt = new JLabel(Msg.get("ui.attachInboxToolTip"));

    public JGeneralSettingsPanel(JSettingsWindow parent) {
        this.parent = parent;
        init();
    }

    public AlbumObject getAlbumObject() {
        // Reads from the thumbnail chooser rather than the root field; setAlbumObject sets both to
        // the same album.
        return albumThumbnail.getAlbumObject();
    }

    /**
     * Listener registered on the current root, or null when none is registered; setAlbumObject
     * removes it before binding another album.
     */
    private PropertyChangeListener changeListener;

    public void setAlbumObject(AlbumObject root) {
        // Detach from the previous album first, otherwise the old album would keep pushing its
        // changes into these shared fields.
        if (this.root != null && changeListener != null) {
            this.root.removePropertyChangeListener(changeListener);
        }
        changeListener = null;
        albumThumbnail.setAlbumObject(root);
        this.root = root;
        // An album whose children are null counts as unusable: the upper panel is disabled and the
        // else branch blanks every field.
        boolean okRoot = root != null && root.getChildren() != null;
        upperPanel.setEnabled(okRoot);
        if (okRoot) {
            // The second argument is the default, so an album without an albumURL shows an empty
            // hint.
            albumAddress.setBackgroundText(root.getProperties().get("albumURL", ""));
            albumTitle.setBackgroundText(root.getName());
            // A missing title property yields null, and setText(null) leaves the field empty so
            // the background text shows through.
            albumTitle.setText((String) root.getProperties().get("title"));
            albumTags.setText((String) root.getProperties().get("tags"));
            albumDescription.setText(root.getComment());
            changeListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Only the comment and properties changes are mirrored; other property names
                    // are ignored.
                    if (evt.getPropertyName().equals("comment")) {
                        albumDescription.setText(getAlbumObject().getComment());
                        albumDescription.repaint();
                    } else if (evt.getPropertyName().equals("properties")) {
                        albumTitle.setText((String) getAlbumObject().getProperties().get("title"));
                        albumTags.setText((String) getAlbumObject().getProperties().get("tags"));
                        // root here is the captured parameter, the same album the listener is
                        // registered on.
                        albumAddress.setBackgroundText(root.getProperties().get("albumURL", ""));
                    }
                }
            };
            root.addPropertyChangeListener(changeListener);
        } else {
            // Clears text and hints so nothing from a previous album stays visible.
            albumTitle.setText("");
            albumTitle.setBackgroundText("");
            albumTags.setText("");
            albumDescription.setText("");
            albumAddress.setBackgroundText("");
        }
    }

    /**
     * Example: directory /photos with output /photos, or a relative output that IO.resolvePath
     * resolves to /photos, gives equal absolute paths and shows a warning once until either field
     * changes.
     */
    private void checkDirectories() {
        File dir = new File(directory.getText());
        File f = new File(outputDirectory.getText());
        if (!f.isAbsolute()) {
            // Only relative output paths are resolved; an absolute one is compared as typed.
            f = IO.resolvePath(dir, outputDirectory.getText());
        }
        if (!directoryErrorShown && dir.getAbsolutePath().equals(f.getAbsolutePath())) {
            directoryErrorShown = true;
            JOptionPane.showMessageDialog(null, Msg.get("error.directory"), Msg.get("error.message"),
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Runs once from the constructor; it registers translation, builds the choosers and buttons,
     * wires all listeners and lays out the panel.
     */
    private void init() {
        Msg.maintainTranslated(this);
        directoryChooser = ChooserFactory.createDirectoryChooser(parent);
        outputDirectoryChooser = ChooserFactory.createDirectoryChooser(parent);

        attachDetachButton = new JButton(parent.parent.actions.attachDetachAction);
        fetchNewObjectsButton = new JButton(parent.parent.actions.fetchNewObjectsAction);
        inviteButton = new JButton(parent.parent.actions.inviteAction);
        // Fires on any property change of inviteAction, but only the enabled state is checked; the
        // album name comes from root when set, otherwise from the owning window's root.
        parent.parent.actions.inviteAction.addPropertyChangeListener((PropertyChangeEvent evt) -> {
            if (((AbstractAction) evt.getSource()).isEnabled()) {
                invitePrompt.setText(Msg.get("ui.attachInboxConfirmation", parent.parent.actions.getAttachedEmail(),
                        (root != null ? root : parent.parent.getRoot()).getName()));
            } else {
                invitePrompt.setText(Msg.get("ui.attachInboxToolTip"));
            }
        });

        // Makes the prompt one point smaller than the label's default font.
        invitePrompt.setFont(invitePrompt.getFont().deriveFont(invitePrompt.getFont().getSize2D() - 1));

        setLayout(new RiverLayout());
        if (Platform.isMac()) {
            setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }

        // Inherit the container's traversal keys so tab moves focus out of the text area
        albumDescription.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        albumDescription.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
        // Wrapping by word keeps long descriptions inside the scroll pane's width without a
        // horizontal scrollbar.
        albumDescription.setLineWrap(true);
        albumDescription.setWrapStyleWord(true);

        // Saving on focus loss means a title is stored only after the field loses focus; an
        // IOException is reported in a dialog and the field keeps its text.
        albumTitle.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                try {
                    getAlbumObject().setTitle(albumTitle.getText());
                } catch (IOException ex) {
                    Debug.showFriendlyErrorDialog(JGeneralSettingsPanel.this, ex);
                }
            }
        });

        // Tags are written into the properties object and then persisted with store; if store
        // fails, the put has already happened.
        albumTags.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                AlbumObjectProperties props = getAlbumObject().getProperties();
                props.put("tags", albumTags.getText());
                try {
                    props.store();
                } catch (IOException ex) {
                    Debug.showFriendlyErrorDialog(JGeneralSettingsPanel.this, ex);
                }
            }
        });

        // The description follows the same focus-lost save pattern as the title, through
        // setComment.
        albumDescription.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                try {
                    getAlbumObject().setComment(albumDescription.getText());
                } catch (IOException e1) {
                    Debug.showFriendlyErrorDialog(JGeneralSettingsPanel.this, e1);
                }
            }
        });

        // RiverLayout constraints: br starts a new line, p a new paragraph, hfill stretches
        // horizontally, vtop aligns to the top and tab aligns to a tab stop.
        ControlPanel leftPanel = new ControlPanel();
        leftPanel.add(albumThumbnailLabel);
        leftPanel.add("br", albumThumbnail);
        upperPanel.add("vtop", leftPanel);

        ControlPanel rightPanel = new ControlPanel();
        rightPanel.add(albumTitleLabel);
        rightPanel.add("br hfill", albumTitle);
        rightPanel.add("p", albumDescriptionLabel);
        rightPanel.add("br hfill", new JScrollPane(albumDescription));
        rightPanel.add("p", albumTagsLabel);
        rightPanel.add("br hfill", albumTags);
        upperPanel.add("hfill", rightPanel);

        add("hfill", upperPanel);

        // Created checked, but replaced with the saved preference further down once its listeners
        // are attached.
        final JCheckBox editFolderSettings = new JCheckBox(Msg.get("ui.editFolderSettings"), true);
        ControlPanel directoriesPanel = new ControlPanel();
        // The monitor watches the checkbox and, on each change, makes both path fields read-only
        // and disables both choose buttons while it is unchecked.
        new StateMonitor() {
            @Override
            public void onChange() {
                directory.setEditable(editFolderSettings.isSelected());
                outputDirectory.setEditable(editFolderSettings.isSelected());
                enable(editFolderSettings.isSelected(), chooseDirectoryButton, chooseOutputDirectoryButton);
            }
        }.add(editFolderSettings);
        directoriesPanel.add("label", directoryLabel);
        directoriesPanel.add("tab hfill", directory);
        directoriesPanel.add(chooseDirectoryButton);

        directoriesPanel.add("br label", outputDirectoryLabel);
        directoriesPanel.add("tab hfill", outputDirectory);
        directoriesPanel.add(chooseOutputDirectoryButton);

        directoriesPanel.add("br label", albumAddressLabel);
        directoriesPanel.add("tab hfill", albumAddress);

        // Mirrors the checkbox into the preferences window and saves preferences immediately, so
        // the choice survives a restart.
        editFolderSettings.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                parent.parent.preferencesWindow.expandedFolderSettings.setSelected(((JCheckBox) e.getSource())
                        .isSelected());
                parent.parent.preferencesWindow.savePreferences();
            }
        });
        // setSelected fires no action event, so loading the preference here doesn't trigger the
        // save listener above.
        editFolderSettings.setSelected(parent.parent.preferencesWindow.expandedFolderSettings.isSelected());

        // Add popup option to open in filesystem
        Action showDirectoryInFileSystemAction = new AbstractAction(Msg.get("edit.showInFilesystem"),
                Icons.small("open-folder")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    File dest = new File(directory.getText());
                    BrowserLauncher.openLocal(dest);
                } catch (IOException ex) {
                    Debug.showErrorDialog(JGeneralSettingsPanel.this, ex);
                }
            }
        };
        // Inserting at indexes 0 and 1 puts the open-in-filesystem item and a separator above the
        // field's existing popup entries.
        directory.getPopupMenu().insert(showDirectoryInFileSystemAction, 0);
        directory.getPopupMenu().insert(new JSeparator(), 1);

        // Enter and focus loss both re-run the same-directory check.
        directory.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                checkDirectories();
            }
        });
        directory.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent e) {
                checkDirectories();
            }

            @Override
            public void focusGained(FocusEvent e) {
            }
        });
        // Any edit of the directory text re-arms the warning by clearing the latch.
        directory.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                directoryErrorShown = false;
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                directoryErrorShown = false;
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                directoryErrorShown = false;
            }
        });
        // Add popup option to open in filesystem
        Action showOutputDirectoryInFileSystemAction = new AbstractAction(Msg.get("edit.showInFilesystem"),
                Icons.small("open-folder")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    File dest = new File(outputDirectory.getText());
                    // Unlike checkDirectories, this resolves a relative output path with new
                    // File(parent, child), placing it under the image directory text.
                    if (!dest.isAbsolute()) {
                        dest = new File(directory.getText(), outputDirectory.getText());
                    }
                    BrowserLauncher.openLocal(dest);
                } catch (IOException ex) {
                    Debug.showErrorDialog(JGeneralSettingsPanel.this, ex);
                }
            }
        };
        outputDirectory.getPopupMenu().insert(showOutputDirectoryInFileSystemAction, 0);
        outputDirectory.getPopupMenu().insert(new JSeparator(), 1);

        outputDirectory.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                checkDirectories();
            }
        });
        outputDirectory.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent e) {
                checkDirectories();
            }

            @Override
            public void focusGained(FocusEvent e) {
            }
        });
        // Edits of the output field clear the same shared latch, so changing either path re-arms
        // the warning.
        outputDirectory.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {
                directoryErrorShown = false;
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                directoryErrorShown = false;
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                directoryErrorShown = false;
            }
        });
        directoryLabel.setLabelFor(directory);
        // Before opening the chooser, it starts from the typed directory if that exists, otherwise
        // from the my.pictures.path system property when that is set.
        chooseDirectoryButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Make sure the directory selected in the file chooser is the
                // one
                // in the field if possible
                if (directory.getText().length() > 0) {
                    File d = new File(directory.getText());
                    if (d.isDirectory()) {
                        directoryChooser.setCurrentDirectory(d);
                    }
                } else {
                    // Set to my pictures directory if possible
                    final String myPicturesPath = System.getProperty("my.pictures.path");
                    // The property may be unset, in which case the chooser keeps its own current
                    // directory.
                    if (myPicturesPath != null) {
                        File myPicturesDir = new File(myPicturesPath);
                        directoryChooser.setCurrentDirectory(myPicturesDir);
                    }
                }

                int returnVal = directoryChooser.showOpenDialog(JGeneralSettingsPanel.this);

                // On approval the absolute path is written into the field, the owning window is
                // notified, the image directory is rescanned, and then the paths are checked.
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    directory.setText(directoryChooser.getSelectedFile().getAbsolutePath());

                    parent.parent.directorySelected();
                    parent.parent.scanImageDirectory();
                    checkDirectories();
                }
            }
        });
        // Every key release in either path field notifies the owning window, so it sees each
        // partial edit.
        KeyAdapter ka = new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                parent.parent.directorySelected();
            }
        };
        directory.addKeyListener(ka);
        outputDirectory.addKeyListener(ka);
        directoryChooser.setDialogTitle(Msg.get("ui.chooseDirectoryToolTip"));
        outputDirectoryChooser.setDialogTitle(Msg.get("ui.chooseDirectoryToolTip"));
        chooseDirectoryButton.setMargin(new Insets(3, 3, 3, 3));
        chooseDirectoryButton.setIcon(Icons.small("open-folder"));
        outputDirectoryPanel.addComponent(outputDirectory);
        outputDirectoryPanel.addComponent(outputDirectoryPanel);
        imageDirectoryPanel.addComponent(directory);
        // Only the first dropped file is used, and it is accepted only if it is a directory; other
        // drops are ignored without a message and without notifying the owning window.
        imageDirectoryPanel.addFileDropListener(new FileDropListener() {
            @Override
            public void filesDropped(FileDropEvent e) {
                File droppedFile = e.getFirstFile();
                if (droppedFile.isDirectory()) {
                    directory.setText(e.getFirstFile().getAbsolutePath());
                }
            }
        });
        // A dropped directory replaces the output path and notifies the owning window; a dropped
        // non-directory shows an error message instead.
        outputDirectoryPanel.addFileDropListener(new FileDropListener() {
            @Override
            public void filesDropped(FileDropEvent e) {
                if (e.getFirstFile().isDirectory()) {
                    outputDirectory.setText(e.getFirstFile().getAbsolutePath());
                    parent.parent.directorySelected();
                } else {
                    parent.parent.messageBox(Msg.get("ui.filesDroppedError2"));
                }
            }
        });
        outputDirectoryPanel.setLayout(new RiverLayout());
        outputDirectoryLabel.setLabelFor(outputDirectory);
        chooseOutputDirectoryButton.setMargin(new Insets(3, 3, 3, 3));
        chooseOutputDirectoryButton.setIcon(Icons.small("open-folder"));
        // Opens the chooser at the current output path, resolving a relative one under the image
        // directory, and skips that step when the field is empty.
        chooseOutputDirectoryButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Make sure the directory selected in the file chooser is the
                // one
                // in the field if possible
                if (outputDirectory.getText().length() > 0) {
                    File dir = new File(outputDirectory.getText());
                    if (!dir.isAbsolute()) {
                        dir = new File(directory.getText(), outputDirectory.getText());
                    }
                    outputDirectoryChooser.setCurrentDirectory(dir);
                }

                int returnVal = outputDirectoryChooser.showOpenDialog(JGeneralSettingsPanel.this);

                // After approval the path is stored as absolute, so later checks never need to
                // resolve it.
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    outputDirectory.setText(outputDirectoryChooser.getSelectedFile().getAbsolutePath());

                    // And update the application...
                    parent.parent.directorySelected();
                    checkDirectories();
                }
            }
        });

        // The checkbox heads a new paragraph, and the directory rows follow on the next line,
        // stretched to full width.
        add("p", editFolderSettings);
        add("br hfill", directoriesPanel);

        // The invite prompt sits on its own line under the three collaborative buttons.
        collaborativePanel.add(attachDetachButton);
        collaborativePanel.add(inviteButton);
        collaborativePanel.add(fetchNewObjectsButton);
        collaborativePanel.add("br", invitePrompt);
        add("br", collaborativePanel);
    }
}
