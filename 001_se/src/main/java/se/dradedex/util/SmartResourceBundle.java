package se.dradedex.util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Texts read from property files in a folder rather than from the class path, e.g.
 * texts/texts.properties with texts/texts_sv.properties and texts/texts_pt_BR.properties beside it.
 * The more specific files override the general one key by key. Files may be written in UTF-8 or,
 * as ordinary property files, in ISO-8859-1 with \\u escapes. Loaded bundles are kept per folder,
 * name and locale, and read again when one of the files has changed.
 */
public class SmartResourceBundle {

    private static final Map<String, SmartResourceBundle> cache = new HashMap<String, SmartResourceBundle>();

    private final Map<String, String> texts;
    private final String name;
    private final String stamp;

    private SmartResourceBundle(String name, Map<String, String> texts, String stamp) {
        this.name = name;
        this.texts = texts;
        this.stamp = stamp;
    }

    /** The bundle for the default locale. */
    public static SmartResourceBundle getBundle(File dir, String baseName) {
        return getBundle(dir, baseName, Locale.getDefault());
    }

    /**
     * @param dir folder the base name is relative to
     * @param baseName e.g. "texts/texts"
     * @throws MissingResourceException when not even the base file exists or none can be read
     */
    public static SmartResourceBundle getBundle(File dir, String baseName, Locale locale) {
        String cacheKey = dir.getAbsolutePath() + '|' + baseName + '|' + locale;
        synchronized (cache) {
            List<String> suffixes = new ArrayList<String>();
            suffixes.add("");
            if (locale.getLanguage().length() > 0) {
                suffixes.add("_" + locale.getLanguage());
                if (locale.getCountry().length() > 0) {
                    suffixes.add("_" + locale.getLanguage() + "_" + locale.getCountry());
                }
            }
            List<File> files = new ArrayList<File>();
            StringBuilder stamp = new StringBuilder();
            for (String suffix : suffixes) {
                File f = new File(dir, baseName + suffix + ".properties");
                if (f.isFile()) {
                    files.add(f);
                    stamp.append(f.lastModified()).append(',').append(f.length()).append(';');
                }
            }
            SmartResourceBundle bundle = cache.get(cacheKey);
            if (bundle != null && bundle.stamp.equals(stamp.toString())) {
                return bundle;
            }
            Map<String, String> texts = new HashMap<String, String>();
            for (File f : files) {
                try {
                    load(f, texts);
                } catch (IOException ex) {
                    throw (MissingResourceException) new MissingResourceException("Cannot read " + f + ": " + ex.getMessage(),
                            SmartResourceBundle.class.getName(), baseName).initCause(ex);
                }
            }
            if (files.isEmpty()) {
                throw new MissingResourceException("Can't find bundle " + new File(dir, baseName) + ".properties, locale " + locale,
                        SmartResourceBundle.class.getName(), baseName);
            }
            bundle = new SmartResourceBundle(baseName, Collections.unmodifiableMap(texts), stamp.toString());
            cache.put(cacheKey, bundle);
            return bundle;
        }
    }

    private static void load(File f, Map<String, String> texts) throws IOException {
        byte[] bytes = Files.readAllBytes(f.toPath());
        String content;
        try {
            content = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException ex) {
            content = new String(bytes, StandardCharsets.ISO_8859_1);
        }
        if (content.startsWith("\uFEFF")) {
            content = content.substring(1);
        }
        Properties props = new Properties();
        props.load(new StringReader(content));
        for (String key : props.stringPropertyNames()) {
            texts.put(key, props.getProperty(key));
        }
    }

    /**
     * @throws MissingResourceException when the key is in none of the files
     */
    public String getString(String key) {
        String s = texts.get(key);
        if (s == null) {
            throw new MissingResourceException("Can't find resource for bundle " + name + ", key " + key,
                    SmartResourceBundle.class.getName(), key);
        }
        return s;
    }

    /** All keys, sorted. */
    public Set<String> getKeys() {
        return new TreeSet<String>(texts.keySet());
    }
}
