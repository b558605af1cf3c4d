package se.dradedex.milenix;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import se.dradedex.util.BeanBinder;

/**
 * A snapshot of a project's settings: the engine's bean properties (main), the skin variables and
 * the user variables. Written to a project (.jap) file as one properties file, the variables
 * under the prefixes "skin." and "user."; also kept in the album's root properties (XML encoded,
 * hence the public fields and constructor) to tell whether an album is older than its settings.
 */
public class ProjectSettings {

    private static final String SKIN_PREFIX = "skin.";
    private static final String USER_PREFIX = "user.";

    public Properties main = new Properties();
    public Map skin = new HashMap();
    public Map user = new HashMap();

    public ProjectSettings() {
    }

    /**
     * Takes the current settings of the engine.
     */
    @SuppressWarnings("unchecked")
    public ProjectSettings(AlbumBean engine) {
        try {
            BeanBinder.getProperties(engine, main);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        // The variables are kept below under their prefixes; their text form in main would
        // depend on the maps' order and make equal settings compare unequal.
        main.remove("skinVariables");
        main.remove("userVariables");
        skin = new HashMap(engine.getSkinVariables());
        user = new HashMap(engine.getUserVariables());
    }

    /**
     * True when both hold the same settings. Keys are taken from both sides; a setting one side
     * lacks counts as empty, and values are compared in their text form, as a project file holds
     * them.
     */
    public boolean unionEquals(ProjectSettings other) {
        return other != null && unionEquals(main, other.main) && unionEquals(skin, other.skin)
                && unionEquals(user, other.user);
    }

    private static boolean unionEquals(Map a, Map b) {
        Map x = a != null ? a : new HashMap();
        Map y = b != null ? b : new HashMap();
        Set keys = new HashSet(x.keySet());
        keys.addAll(y.keySet());
        for (Object key : keys) {
            if (!Objects.equals(text(x.get(key)), text(y.get(key)))) {
                return false;
            }
        }
        return true;
    }

    private static String text(Object value) {
        return value != null ? value.toString() : "";
    }

    /**
     * Writes the settings as a project file.
     */
    public void save(File projectFile) throws IOException {
        Properties all = new Properties();
        for (Map.Entry e : main.entrySet()) {
            if (e.getValue() != null) {
                all.setProperty(e.getKey().toString(), e.getValue().toString());
            }
        }
        put(all, SKIN_PREFIX, skin);
        put(all, USER_PREFIX, user);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(projectFile))) {
            all.store(out, "mileNix Project");
        }
    }

    private static void put(Properties all, String prefix, Map vars) {
        if (vars != null) {
            for (Object o : vars.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                if (e.getKey() != null && e.getValue() != null) {
                    all.setProperty(prefix + e.getKey(), e.getValue().toString());
                }
            }
        }
    }
}
