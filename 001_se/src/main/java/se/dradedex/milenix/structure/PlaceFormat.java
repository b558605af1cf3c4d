package se.dradedex.milenix.structure;

import se.dradedex.milenix.PlaceService;

/**
 * Formats a place as a folder name by a pattern in which {city}, {region} and {country} stand for
 * the parts of the place, e.g. "{country} - {region}". Characters that can't be in a folder name
 * become dashes.
 */
public class PlaceFormat {

    public static final String CITY = "{city}";
    public static final String REGION = "{region}";
    public static final String COUNTRY = "{country}";

    private final String pattern;

    public PlaceFormat(String pattern) {
        this.pattern = pattern;
    }

    public String format(PlaceService.Place place) {
        String s = pattern.replace(CITY, place.getCity())
                .replace(REGION, place.getRegion())
                .replace(COUNTRY, place.getCountry());
        s = s.replaceAll("[/\\\\:*?\"<>|]", "-").trim();
        return s.length() > 0 ? s : "-";
    }
}
