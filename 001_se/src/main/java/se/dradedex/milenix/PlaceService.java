package se.dradedex.milenix;

import com.adobe.xmp.XMPException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.GpsDirectory;

import java.util.HashMap;
import java.util.Map;

/**
 * Names the place where a picture was taken from its GPS position, through the reverse-geocoding
 * service. Answers are kept per position, so pictures taken at the same spot ask once.
 */
public class PlaceService {

    private static PlaceService instance;

    private final Map<String, Place> cache = new HashMap<String, Place>();

    /**
     * A named place: city, region and country.
     */
    public static class Place {

        private final String city, region, country;

        public Place(String city, String region, String country) {
            this.city = city;
            this.region = region;
            this.country = country;
        }

        public String getCity() {
            return city;
        }

        public String getRegion() {
            return region;
        }

        public String getCountry() {
            return country;
        }

        @Override
        public String toString() {
            return city + ", " + region + ", " + country;
        }
    }

    private PlaceService() {
    }

    public static synchronized PlaceService getInstance() {
        if (instance == null) {
            instance = new PlaceService();
        }
        return instance;
    }

    /**
     * The place of an album object, or null when it has no position or none could be named. The
     * position in the object's XMP comes first, then the one in its EXIF GPS data.
     */
    public Place getPlace(AlbumObject ao) {
        double[] position = getPosition(ao);
        if (position == null) {
            return null;
        }
        return getPlace(position[0], position[1]);
    }

    /**
     * The place nearest a position in decimal degrees, or null when none is known there.
     */
    private Place getPlace(double latitude, double longitude) {
        // About 100 m; pictures closer than that share the answer.
        String key = Math.round(latitude * 1000) + "," + Math.round(longitude * 1000);
        synchronized (cache) {
            if (cache.containsKey(key)) {
                return cache.get(key);
            }
        }
        Place place = null;
        String name = ReverseGeocoder.nearestPlace(latitude, longitude);
        if (name != null) {
            String[] parts = name.split(",", 3);
            String city = parts[0].trim();
            String region = parts.length > 1 ? parts[1].trim() : "";
            String country = parts.length > 2 ? parts[2].trim() : region;
            place = new Place(city, region, country);
        }
        synchronized (cache) {
            cache.put(key, place);
        }
        return place;
    }

    private static double[] getPosition(AlbumObject ao) {
        try {
            XmpManager xmp = ao.getXmpManager();
            if (xmp != null) {
                Double lat = xmp.getGpsLatitude();
                Double lon = xmp.getGpsLongitude();
                if (lat != null && lon != null) {
                    return new double[] { lat, lon };
                }
            }
        } catch (XMPException ex) {
            // No readable XMP: the EXIF position is used instead.
        }
        AlbumObjectMetadata aom = ao.getMetadata();
        Metadata metadata = aom != null ? aom.getMetadata() : null;
        if (metadata != null && metadata.containsDirectoryOfType(GpsDirectory.class)) {
            GeoLocation loc = metadata.getFirstDirectoryOfType(GpsDirectory.class).getGeoLocation();
            if (loc != null && !loc.isZero()) {
                return new double[] { loc.getLatitude(), loc.getLongitude() };
            }
        }
        return null;
    }
}
