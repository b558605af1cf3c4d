package se.dradedex.milenix;

import java.io.File;
import java.text.Normalizer;
import java.util.Locale;

import se.dradedex.util.IO;

/**
 * Search engine friendly names: files are named after their title ("Sunset over the bay" gives
 * "sunset-over-the-bay.jpg"); files without a title keep a web safe form of their own name.
 */
public class SEOFileNamer implements FileNamer {

    @Override
    public String getName(File file, FileNamerContext context) {
        String name = file.getName();
        if (!file.isDirectory()) {
            Object title = new AlbumObjectProperties(file).get(AlbumObjectProperties.TITLE);
            String slug = title != null ? slug(title.toString()) : "";
            if (slug.length() > 0) {
                String ext = IO.extensionOf(name);
                name = ext.length() > 0 ? slug + '.' + ext.toLowerCase(Locale.ROOT) : slug;
            }
        }
        return context.makeUnique(IO.webSafe(name));
    }

    /**
     * Lower case words joined by hyphens, accents removed.
     */
    static String slug(String s) {
        String plain = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }
}
