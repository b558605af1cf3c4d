package se.dradedex.milenix;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * The main window's icon, from the PNG resources icons/milenix-16.png … icons/milenix-256.png
 * beside this class. The window system picks the size that suits it from getWindowIcons.
 */
public class MileNixFrameIcons {

    private static final int[] SIZES = { 16, 24, 32, 48, 64, 128, 256 };
    private static MileNixFrameIcons instance;

    /** The 32 pixel icon, for window systems that take only one. */
    public final ImageIcon windowIcon;
    private final List<Image> windowIcons = new ArrayList<Image>();

    private MileNixFrameIcons() {
        ImageIcon icon32 = null;
        for (int size : SIZES) {
            URL url = MileNixFrameIcons.class.getResource("icons/milenix-" + size + ".png");
            if (url != null) {
                ImageIcon icon = new ImageIcon(url);
                windowIcons.add(icon.getImage());
                if (size == 32 || icon32 == null) {
                    icon32 = icon;
                }
            }
        }
        if (icon32 == null) {
            MileNix.logger.warning("Missing window icons icons/milenix-*.png");
            icon32 = new ImageIcon(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB));
            windowIcons.add(icon32.getImage());
        }
        windowIcon = icon32;
    }

    public static synchronized MileNixFrameIcons getInstance() {
        if (instance == null) {
            instance = new MileNixFrameIcons();
        }
        return instance;
    }

    public List<Image> getWindowIcons() {
        return windowIcons;
    }
}
