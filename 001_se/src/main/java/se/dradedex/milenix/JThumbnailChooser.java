/*
 * A button that shows the root folder's representing icon at 128 x 128. A click opens a modal grid
 * of up to 200 included, displayable images, found depth-first under that folder. The grid's
 * buttons start with the image names, and a background thread loads their 96 x 96 icons one by one
 * and hands each to the Swing thread. Picking one sets it as the folder's representing object,
 * refreshes the icon and closes the grid.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import se.dradedex.util.Debug;

/**
 * Shows the album's thumbnail, the icon of its root folder. A click lists the album's images,
 * and the one picked becomes the representing object of the root.
 */
public class JThumbnailChooser extends JButton {
    private static final Dimension THUMB = new Dimension(128, 128);
    private static final Dimension CHOICE = new Dimension(96, 96);
    private static final int MAX_CHOICES = 200;
    private AlbumObject ao;

    public JThumbnailChooser() {
        setPreferredSize(new Dimension(THUMB.width + 12, THUMB.height + 12));
        setToolTipText(Msg.get("ui.chooseAlbumThumbnail"));
        addActionListener(e -> choose());
    }

    public AlbumObject getAlbumObject() {
        return ao;
    }

    public void setAlbumObject(AlbumObject ao) {
        this.ao = ao;
        // Only objects with a child list enable the button, so choose never runs with a null ao.
        setEnabled(ao != null && ao.getChildren() != null);
        updateIcon();
    }

    private void updateIcon() {
        // Clearing both first keeps an old icon or error text from staying when ao is null or
        // loading fails.
        setIcon(null);
        setText(null);
        if (ao == null)
            return;
        try {
            setIcon(ao.getRepresentingIcon(THUMB, false));
        } catch (IOException ex) {
            setText(ex.getMessage());
        }
    }

    private void choose() {
        List<AlbumObject> images = new ArrayList<>();
        collectImages(ao, images);
        final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), Msg.get("ui.chooseAlbumThumbnail"));
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel grid = new JPanel(new GridLayout(0, 5, 4, 4));
        grid.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        for (final AlbumObject image : images) {
            JButton b = new JButton(image.getName());
            b.setPreferredSize(new Dimension(CHOICE.width + 12, CHOICE.height + 12));
            b.setToolTipText(image.getPathFromRoot());
            b.addActionListener(e -> {
                ao.setRepresentingAlbumObject(image);
                ao.updateRepresentingIcon();
                updateIcon();
                dialog.dispose();
            });
            grid.add(b);
        }
        // Icons load in the background so that large folders open at once
        dialog.pack();
        new Thread(() -> {
            // The loop ends once the dialog is disposed, by a pick or by closing it. Grid
            // component i is the button made for images.get(i), since one button was added per
            // image in the same order.
            for (int i = 0; i < images.size() && dialog.isDisplayable(); i++) {
                try {
                    final ImageIcon icon = images.get(i).getRepresentingIcon(CHOICE, false);
                    final JButton b = (JButton) grid.getComponent(i);
                    // Swing components are changed on the event thread, so the icon is set through
                    // invokeLater.
                    SwingUtilities.invokeLater(() -> {
                        b.setText(null);
                        b.setIcon(icon);
                    });
                } catch (IOException ex) {
                    Debug.logErr(ex);
                }
            }
        }, "Thumbnail chooser").start();
        JScrollPane scroller = new JScrollPane(grid);
        scroller.getVerticalScrollBar().setUnitIncrement(CHOICE.height / 2);
        dialog.getContentPane().add(scroller, BorderLayout.CENTER);
        // Five columns of 96 + 16 pixels plus 40 give 5 x 112 + 40 = 600 wide, by 480 high.
        dialog.setSize(5 * (CHOICE.width + 16) + 40, 480);
        dialog.setLocationRelativeTo(this);
        // Being modal, this blocks until the dialog is disposed, which is why the loader thread
        // was started before it.
        dialog.setVisible(true);
    }

    private static void collectImages(AlbumObject folder, List<AlbumObject> into) {
        List<AlbumObject> children = folder.getChildren();
        if (children == null)
            return;
        for (AlbumObject child : children) {
            // The limit is checked before each child, also before descending, so adding stops at
            // 200 and each level's loop returns in turn.
            if (into.size() >= MAX_CHOICES)
                return;
            if (child.isFolder())
                collectImages(child, into);
            else if (child.hasDisplayableImage() && child.isIncluded())
                into.add(child);
        }
    }
}
