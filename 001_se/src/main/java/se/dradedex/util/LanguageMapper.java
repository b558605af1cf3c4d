package se.dradedex.util;

import java.util.Locale;

/**
 * Names of languages as their speakers write them.
 */
public class LanguageMapper {

    /**
     * The name of a language code such as "sv" or "pt_BR" in that language, capitalised:
     * "Svenska", "Português (Brasil)". An unknown code is returned as it is.
     */
    public static String getFullName(String iso2) {
        String[] parts = iso2.split("[_-]");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        String name = locale.getDisplayName(locale);
        if (name.length() == 0 || name.equalsIgnoreCase(iso2)) {
            return iso2;
        }
        return name.substring(0, 1).toUpperCase(locale) + name.substring(1);
    }
}
