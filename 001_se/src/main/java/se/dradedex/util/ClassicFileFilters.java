package se.dradedex.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;

/**
 * The classic image loader: the picture is decoded by the AWT toolkit, which reads the ordinary
 * three-component JPEGs that FileFilters passes over with the ImageIO reader.
 */
public class ClassicFileFilters {

    private ClassicFileFilters() {
    }

    public static BufferedImage classicLoad(File file) throws IOException {
        Image img = Toolkit.getDefaultToolkit().createImage(file.getPath());
        // ImageIcon waits until the toolkit has decoded the image
        ImageIcon icon = new ImageIcon(img);
        if (icon.getImageLoadStatus() != MediaTracker.COMPLETE || icon.getIconWidth() <= 0) {
            img.flush();
            throw new IOException("Can't read " + file);
        }
        BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        img.flush();
        return bi;
    }
}
