/*
 * Read-only text field showing the absolute path of the current folder, with the explorer's
 * parent-folder button to its left and a right-click menu. A double click, or the menu's
 * show-in-filesystem item, opens the explorer's current folder locally through BrowserLauncher.
 * The close item clears the explorer's address-bar menu item and then runs its address-bar action.
 * The shown path changes only when setFolder is called.
 */
package se.dradedex.explorer;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import se.dradedex.component.JCleanToolBar;
import se.dradedex.component.JToolBarButton;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;

/**
 * This panel shows the path of the current folder and has a context menu.
 */
public class JAddressBar extends JPanel
{
    private MileNixExplorer context;
    private JTextField address = new JTextField();
    private JPopupMenu menu = new JPopupMenu();

    public JAddressBar(MileNixExplorer context)
    {
        this.context = context;
        init();
    }

    private void init()
    {
        setLayout(new BorderLayout());
        address.setEditable(false);
        address.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // The popup trigger is checked on both press and release, because platforms differ
                // in which event carries it.
                if (e.isPopupTrigger())
                {
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                if (e.isPopupTrigger())
                {
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }

            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double click of any mouse button opens the folder.
                if (e.getClickCount() == 2)
                {
                    try
                    {
                        // The folder comes from the explorer at click time, not from the text
                        // shown.
                        BrowserLauncher.openLocal(context.getCurrentFolder().getFile());
                    }
                    catch (IOException ex)
                    {
                        Debug.showErrorDialog(context, ex);
                    }
                }
            }
        });
        JCleanToolBar toolBar = new JCleanToolBar();
        toolBar.add(new JToolBarButton(context.parentFolderAction, false));
        add(toolBar, BorderLayout.WEST);
        add(address);
        // Both actions are field initialisers, which run before the constructor body, so they are
        // non-null here.
        menu.add(showInFilesystemAction);
        menu.add(closeAction);
    }

    private Action closeAction = new AbstractAction(Msg.get("close"))
    {
        public void actionPerformed(ActionEvent e)
        {
            context.addressBarMenuItem.setSelected(false);
            context.addressBarAction.actionPerformed(e);
        }
    };

    private Action showInFilesystemAction = new AbstractAction(Msg.get("edit.showInFilesystem"))
    {
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                BrowserLauncher.openLocal(context.getCurrentFolder().getFile());
            }
            catch (IOException ex)
            {
                Debug.showErrorDialog(context, ex);
            }

        }
    };

    public void setFolder(AlbumObject folder)
    {
        // A folder with an empty name shows a blank field instead of its path.
        if (folder.getName().length() > 0)
        {
            address.setText(folder.getFile().getAbsolutePath());
        }
        else
        {
            address.setText("");
        }
    }
}
