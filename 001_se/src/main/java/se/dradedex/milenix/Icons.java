package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.dradedex.component.DeferredSVGIcon;

/**
 * The program's icons: SVG and PNG class-path resources under se/dradedex/milenix/icons/. A name
 * like "undo" is looked for as icons/16x16/undo.svg (for size 16), icons/undo.svg, icons/undo.png
 * and icons/16x16/undo.png, in that order; a name with a folder and extension, like
 * "20x20/help.svg", names the file itself. SVG icons are drawn at the size asked for, PNG icons
 * are scaled to it. A missing icon is logged and shown as a blank square of the size.
 */
public class Icons {

    private static final Pattern SIZED_FOLDER = Pattern.compile("^(\\d+)x(\\d+)/");
    private static final Map<String, Icon> cache = new HashMap<String, Icon>();

    private Icons() {
    }

    /** A 16 pixel icon, e.g. for menus and buttons. */
    public static Icon small(String name) {
        return get(name, 16);
    }

    /** A 32 pixel icon. */
    public static Icon big(String name) {
        return get(name, 32);
    }

    /**
     * An icon at its own size, or at the size its folder names ("24x24/add_images.svg").
     */
    public static Icon get(String name) {
        Matcher m = SIZED_FOLDER.matcher(name);
        if (m.find()) {
            return get(Icons.class, "icons/" + name, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
        }
        return get(Icons.class, candidates(name, 0), 0, 0);
    }

    /** An icon drawn size pixels wide and high. */
    public static Icon get(String name, int size) {
        return get(Icons.class, candidates(name, size), size, size);
    }

    /**
     * An icon that a plug-in ships beside its class, e.g. Icons.get(getClass(), "icons/a.svg", 16)
     * for a resource in the class's package.
     */
    public static Icon get(Class resourceLoader, String path, int size) {
        return get(resourceLoader, path, size, size);
    }

    private static String candidates(String name, int size) {
        String folder = size > 0 ? "icons/" + size + "x" + size + "/" : null;
        if (name.endsWith(".svg") || name.endsWith(".png")) {
            return (folder != null ? folder + name + "|" : "") + "icons/" + name;
        }
        return (folder != null ? folder + name + ".svg|" : "") + "icons/" + name + ".svg|icons/" + name + ".png"
                + (folder != null ? "|" + folder + name + ".png" : "");
    }

    /**
     * @param paths resource paths relative to the loader's package, separated by '|'
     * @param width the width to draw at, 0 for the icon's own size
     */
    private static Icon get(Class resourceLoader, String paths, int width, int height) {
        String cacheKey = resourceLoader.getName() + ':' + paths + ':' + width + 'x' + height;
        synchronized (cache) {
            Icon icon = cache.get(cacheKey);
            if (icon != null) {
                return icon;
            }
            for (String path : paths.split("\\|")) {
                URL url = resourceLoader.getResource(path);
                if (url == null) {
                    continue;
                }
                if (path.endsWith(".svg")) {
                    DeferredSVGIcon svg = new DeferredSVGIcon(resourceLoader, path);
                    svg.setAntiAlias(true);
                    if (width > 0) {
                        svg.setPreferredSize(new Dimension(width, height));
                        svg.setScaleToFit(true);
                    }
                    icon = svg;
                } else {
                    ImageIcon image = new ImageIcon(url);
                    if (width > 0 && (image.getIconWidth() != width || image.getIconHeight() != height)) {
                        image = new ImageIcon(image.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
                    }
                    icon = image;
                }
                break;
            }
            if (icon == null) {
                MileNix.logger.warning("Missing icon " + paths.split("\\|")[0] + " of " + resourceLoader.getName());
                icon = new ImageIcon(new BufferedImage(width > 0 ? width : 16, height > 0 ? height : 16, BufferedImage.TYPE_INT_ARGB));
            }
            cache.put(cacheKey, icon);
            return icon;
        }
    }
}
