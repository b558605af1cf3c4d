/*
 * Stand-in for the vendor's reverse-geocoding service behind PlaceService: names the nearest of a
 * short list of places shipped with it (places.csv beside this class) instead of asking a server.
 */
package se.dradedex.milenix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ReverseGeocoder {

    private static final double EARTH_RADIUS_KM = 6371.0;
    private static List<String[]> places;

    private ReverseGeocoder() {
    }

    /**
     * The place nearest to a position in degrees, as "city, region, country"; null for a position
     * that is not on the globe (NaN, latitude beyond ±90, longitude beyond ±180).
     */
    public static String nearestPlace(double lat, double lon) {
        if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) {
            return null;
        }
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] p : places()) {
            double d = distanceKm(lat, lon, Double.parseDouble(p[3]), Double.parseDouble(p[4]));
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best[0] + ", " + best[1] + ", " + best[2];
    }

    /** Great-circle distance by the haversine formula. */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static synchronized List<String[]> places() {
        if (places == null) {
            List<String[]> list = new ArrayList<>();
            try (InputStream in = ReverseGeocoder.class.getResourceAsStream("places.csv");
                 BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (!line.isBlank() && !line.startsWith("#")) {
                        list.add(line.split(";"));
                    }
                }
            } catch (IOException ex) {
                throw new UncheckedIOException("Place list missing", ex);
            }
            places = list;
        }
        return places;
    }
}
