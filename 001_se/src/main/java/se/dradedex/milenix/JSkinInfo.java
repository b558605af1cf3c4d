/*
 * A non-modal dialog built once, whose content refresh rebuilds every time setVisible(true) is
 * called. It shows the skin's preview.jpg from its folder, a table of the skin properties sorted
 * by key, and the folder's path. Close only hides it, so the same instance can be shown again
 * after a skin change. refresh reads context.getEngine() without a null check, so an engine must
 * exist before the dialog is shown.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.dradedex.util.annotations.Text;

/**
 * Information about the current skin: its preview and the entries of its skin.properties. It is
 * filled anew each time it is shown, so it follows skin changes.
 */
public class JSkinInfo extends JDialog {
    private final MileNixContext context;
    private final JLabel preview = new JLabel();
    private final JHtmlBox info = new JHtmlBox("");

    @Text("close")
    Action closeAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }
    };

    public JSkinInfo(MileNixContext context) {
        super(context.getFrame(), Msg.get("skinInfo.title"));
        this.context = context;
        Msg.maintainTranslated(this);
        preview.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        preview.setVerticalAlignment(JLabel.TOP);
        info.setBorder(BorderFactory.createEmptyBorder(8, 4, 8, 8));
        JScrollPane scroller = new JScrollPane(info);
        scroller.setBorder(null);
        scroller.setPreferredSize(new Dimension(360, 260));
        JPanel buttons = new JPanel();
        buttons.add(new JButton(closeAction));
        getContentPane().add(preview, BorderLayout.WEST);
        getContentPane().add(scroller, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            refresh();
            // Packs on every show so the window fits the new preview and text. It is placed beside
            // its owner only when not already open, so showing it again does not move it.
            pack();
            if (!isVisible())
                setLocationRelativeTo(getOwner());
        }
        super.setVisible(visible);
    }

    private void refresh() {
        AlbumBean engine = context.getEngine();
        String skin = engine.getSkin();
        File skinDir = Config.getConfig().chainedSkinsDir.getFile(skin);
        setTitle(Msg.get("skinInfo.title") + " - " + skin);
        File previewFile = new File(skinDir, "preview.jpg");
        // Starts from the no-preview text. That text stays when the file is missing or ImageIO
        // returns null for it, and an IOException replaces it with the error message.
        preview.setIcon(null);
        preview.setText(Msg.get("ui.noPreviewAvailable"));
        try {
            Image image = previewFile.exists() ? ImageIO.read(previewFile) : null;
            if (image != null) {
                preview.setText(null);
                // Images wider than 240 pixels are scaled to that width, and a height of -1 keeps
                // the aspect ratio: 480 x 320 becomes 240 x 160.
                preview.setIcon(new ImageIcon(image.getWidth(null) > 240
                        ? image.getScaledInstance(240, -1, Image.SCALE_SMOOTH) : image));
            }
        } catch (IOException ex) {
            preview.setText(ex.getMessage());
        }
        SkinProperties props = engine.getSkinProperties();
        StringBuilder html = new StringBuilder("<html><h2>").append(escape(skin)).append("</h2><table>");
        // The TreeSet sorts the keys, so the rows appear alphabetically whatever order the
        // properties hold them in.
        for (String key : new TreeSet<>(props.stringPropertyNames()))
            html.append("<tr><td valign=top><b>").append(escape(key)).append("</b></td><td>")
                .append(escape(props.getProperty(key))).append("</td></tr>");
        html.append("</table><p>").append(escape(skinDir.getAbsolutePath())).append("</p></html>");
        info.setText(html.toString());
        info.setCaretPosition(0);
    }

    private static String escape(String s) {
        // Null, as for a missing property value, becomes an empty cell. & is replaced first so the
        // entities added after it stay intact.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
