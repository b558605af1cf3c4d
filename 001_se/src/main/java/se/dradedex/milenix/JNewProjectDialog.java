/*
 * Modal dialog that asks for an album name and a parent folder. create() checks the name, refuses
 * a folder that already holds a project file, and makes the folder if it is missing. It then has
 * the frame open the folder as a project and save the project file, and if setFiles was called it
 * has the frame add those files. Callers read isCancelled after the modal dialog returns.
 */
package se.dradedex.milenix;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Debug;
import se.dradedex.util.annotations.Text;

/**
 * Creates a new project: a folder named after the album in the chosen location (My Albums by
 * default), which becomes the image folder and holds the project file. Files given with setFiles
 * (dropped ones) are then added to it, copied, moved or linked by their drop action.
 */
public class JNewProjectDialog extends JDialog {
    private final MileNixFrame frame;
    /**
     * Empty by default, so create adds nothing unless setFiles was called first.
     */
    private List<File> files = new ArrayList<>();
    private int dropAction;
    /**
     * Starts true: Cancel, closing the window or any failed check leaves it true.
     */
    private boolean cancelled = true;

    @Text("newproject.albumName")
    JLabel albumNameLabel = new JLabel();
    JTextField albumName = new JSmartTextField(24);
    @Text("newproject.location")
    JLabel locationLabel = new JLabel();
    JTextField location = new JSmartTextField(24);

    Action chooseLocationAction = new AbstractAction("...") {
        @Override
        public void actionPerformed(ActionEvent e) {
            DirectoryChooser chooser = ChooserFactory.createDirectoryChooser(JNewProjectDialog.this);
            // The chooser opens at whatever path is typed, even one that does not exist.
            chooser.setCurrentDirectory(new File(location.getText()));
            chooser.setDialogTitle(Msg.get("newproject.location"));
            if (chooser.showOpenDialog(JNewProjectDialog.this) == JFileChooser.APPROVE_OPTION)
                location.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    };

    @Text("newproject.create")
    Action createAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            create();
        }
    };

    @Text("cancel")
    Action cancelAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            dispose();
        }
    };

    public JNewProjectDialog(MileNixFrame frame) {
        super(frame, Msg.get("ui.newProjectMenu"), true);
        this.frame = frame;
        Msg.maintainTranslated(this);
        albumName.setText(Msg.get("newproject.defaultName"));
        location.setText(Config.getConfig().getMyAlbumsLocation());
        Container c = getContentPane();
        c.setLayout(new RiverLayout());
        c.add("p", albumNameLabel);
        c.add("tab hfill", albumName);
        c.add("br", locationLabel);
        c.add("tab hfill", location);
        c.add(new JButton(chooseLocationAction));
        JButton create = new JButton(createAction);
        c.add("p right", new JButton(cancelAction));
        c.add(create);
        getRootPane().setDefaultButton(create);
        pack();
        setLocationRelativeTo(frame);
        // The default name is preselected, so typing replaces it.
        albumName.selectAll();
    }

    public void setAlbumName(String name) {
        // A null name keeps the current text but still selects it.
        if (name != null)
            albumName.setText(name);
        albumName.selectAll();
    }

    /**
     * @param dropAction a DnDConstants action: copy, move or link
     */
    public void setFiles(List files, int dropAction) {
        // The list is copied, so later changes to the caller's list don't reach the dialog.
        this.files = new ArrayList<File>(files);
        this.dropAction = dropAction;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    private void create() {
        String name = albumName.getText().trim();
        // Rejects an empty name, a name with any of / \ : * ? " < > |, or one starting with a dot;
        // "My:Album" fails on the colon and ".album" on the dot.
        if (name.isEmpty() || name.matches(".*[/\\\\:*?\"<>|].*") || name.startsWith(".")) {
            JOptionPane.showMessageDialog(this, Msg.get("newproject.invalidName"), getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The new folder is the trimmed name inside the trimmed location.
        File dir = new File(location.getText().trim(), name);
        File projectFile = new File(dir, MileNixFrame.PROJECT_FILE_NAME);
        // An existing folder without a project file passes this check and is reused as the image
        // folder.
        if (projectFile.exists()) {
            JOptionPane.showMessageDialog(this, Msg.get("newproject.projectExists", dir.getAbsolutePath()), getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            // mkdirs also creates missing parent folders, and an existing folder skips it.
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException(Msg.get("newproject.cantCreate", dir.getAbsolutePath()));
            // From here on the project counts as created: the dialog closes before the frame's
            // calls, and an IOException they throw is shown while isCancelled still returns false.
            cancelled = false;
            dispose();
            frame.initProject(dir);
            frame.saveProject(projectFile);
            if (!files.isEmpty())
                frame.albumExplorer.explorer.handleFileAdd(files, dropAction, true);
        } catch (IOException ex) {
            Debug.showErrorDialog(this, ex);
        }
    }
}
