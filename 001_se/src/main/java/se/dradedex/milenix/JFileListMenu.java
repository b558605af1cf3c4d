package se.dradedex.milenix;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Menu that mirrors a RecentProjectFiles list. Every structure change or rename rebuilds all
 * items, so items are never patched in place.
 */
public class JFileListMenu extends JMenu implements ActionListener, RecentProjectFiles.Listener {
    
    /**
     * The list of contained recent project files
     */
    private final RecentProjectFiles recentFiles;
    
    /**
     * List of listeners to this menu
     */
    private transient Vector<FileListMenuListener> fileListMenuListeners;
    
    /**
     * Create a new file list menu
     * @param recentFiles Recent project files object containing the list of
     * files that should be included in the menu
     */
    public JFileListMenu(final RecentProjectFiles recentFiles) {
        this.recentFiles = recentFiles;
        // The list keeps a reference to this menu as a listener, which is how later changes reach
        // rebuildMenu.
        recentFiles.addListener(this);
        rebuildMenu();
    }
    
    /**
     * Retrieve the recent project files
     * @return The list of recent project files
     */
    public List<File> getFiles() {
        return recentFiles.getFiles();
    }
    
    /**
     * Replace an old file by a new one.
     * @param oldFile The file to replace
     * @param newFile The file to replace it with
     */
    public void replaceFile(final File oldFile, final File newFile) {
        recentFiles.replaceFile(oldFile, newFile);
    }
    
    /**
     * Add a new file to the list.
     * @param file The file to add
     */
    public void addFile(final File file) {
        recentFiles.addFile(file);
    }
    
    /**
     * Rebuild the menu in accordance to the file list
     */
    protected void rebuildMenu() {
        // Clears first so that a rebuild never duplicates items.
        removeAll();
        List<File> files = recentFiles.getFiles();
        int i = 0;
        for (File f : files) {
            String view = f.getAbsolutePath();
            // A project settings file is shown by its folder path, since the file name is the same
            // for every project.
            if (f.getName().equals("milenix-settings.jap")) {
                view = f.getParentFile().getAbsolutePath();
            }
            JMenuItem item = new JFileMenuItem(view, f);
            // Only the first three entries get shortcuts. Key code 49 is '1', so i = 0..2 maps to
            // menu-shortcut+1, +2 and +3.
            if (i < 3) {
                item.setAccelerator(KeyStroke.getKeyStroke(49 + i,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            }
            item.addActionListener(this);
            add(item);
            i++;
        }
        
        // The clear entry appears only when there is something to clear.
        if (files.size() > 0) {
            JMenuItem item = new JMenuItem("<< " + Msg.get("ui.clearList") + " >>");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    recentFiles.clear();
                }
            });
            add(item);
        }
    }

    /**
     * Each file item forwards its own event, so listeners can read the chosen item from the event
     * source.
     */
    public void actionPerformed(ActionEvent e) {
        fireFileSelected(e);
    }
    
    /**
     * Remove a listener from this object
     * @param l Listener to remove
     */
    public synchronized void removeFileListMenuListener(FileListMenuListener l) {
        // Copy-on-write: the field is replaced, not changed, so a fire loop that is already
        // iterating keeps its old vector.
        if (fileListMenuListeners != null && 
        		fileListMenuListeners.contains(l)) { 
            Vector v = (Vector) fileListMenuListeners.clone();
            v.removeElement(l);
            fileListMenuListeners = v;
        }
    }

    /**
     * Add a listener to this object
     * @param l The listener to add
     */
    public synchronized void addFileListMenuListener(FileListMenuListener l) {
    	// Stays null until the first listener is added. Adding the same listener twice has no
    	// effect.
    	Vector v = fileListMenuListeners == null ? new Vector(2) : (Vector) fileListMenuListeners
                .clone();
        if (!v.contains(l)) {
            v.addElement(l);
            fileListMenuListeners = v;
        }
    }

    /**
     * Tell all listeners that a menu item has been selected
     * @param e The action event read from the menu item
     */
    protected void fireFileSelected(ActionEvent e) {
    	if (fileListMenuListeners != null) {
            for (FileListMenuListener l : fileListMenuListeners) {
            l.fileSelected(e);
            }
        }
    }

    public void structureChanged(final RecentProjectFiles list) {
        rebuildMenu();
    }

    public void projectFileRenamed(RecentProjectFiles list, File oldName, File newName) {
        rebuildMenu();
    }
}
