/*
 * Turns GPS coordinates into signed decimal degrees. For a GPS directory, each coordinate's
 * degree, minute and second rationals are summed, negated for a W or S reference, and joined as
 * "lat,long". A static helper reads XMP "degrees,minutes" text the same way and fills a caller's
 * variable map.
 */
package net.milenix.metadata.exif;

import com.drew.lang.GeoLocation;
import com.drew.lang.Rational;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.GpsDescriptor;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

public class ExtendedGpsDescriptor extends GpsDescriptor {

    /**
     * Field initializers run after super returns, so decimalFormat exists here; with pattern
     * "0.00" the output keeps two to five fraction digits, e.g. 40.5 gives "40.50".
     */
    public ExtendedGpsDescriptor(GpsDirectory directory) {
        super(directory);
        decimalFormat.setDecimalSeparatorAlwaysShown(false);
        decimalFormat.setMaximumFractionDigits(5);
    }

    /**
     * US symbols keep the decimal separator a period under any default locale, so it never clashes
     * with the comma joining latitude and longitude.
     */
    private static DecimalFormatSymbols usDecimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
    private final DecimalFormat decimalFormat = new DecimalFormat("0.00", usDecimalFormatSymbols);

    private String getGpsLocationDescription(int tagType, int refTag) throws MetadataException
    {
        Rational[] rationals = _directory.getRationalArray(tagType);
        Rational degs = rationals[0];
        Rational mins = rationals[1];
        Rational secs = rationals[2];
        // Needs at least three rationals; 40, 26 and 46 give 40 + 0.43333 + 0.01278 = 40.446111,
        // formatted as "40.44611".
        double loc = degs.doubleValue() + mins.doubleValue()/60.0 + secs.doubleValue()/3600.0;
        String ref = _directory.getString(refTag);
        if ("W".equals(ref) || "S".equals(ref))
            loc = -loc;
        return decimalFormat.format(loc);
    }

    public String getGpsLocationDescription() throws MetadataException
    {
        // All four tags must be present, otherwise null is returned rather than a partial pair.
        if (!_directory.containsTag(GpsDirectory.TAG_LATITUDE) ||
            !_directory.containsTag(GpsDirectory.TAG_LATITUDE_REF) ||
            !_directory.containsTag(GpsDirectory.TAG_LONGITUDE) ||
            !_directory.containsTag(GpsDirectory.TAG_LONGITUDE_REF)) {
            return null;
        }
        return getGpsLocationDescription(GpsDirectory.TAG_LATITUDE,GpsDirectory.TAG_LATITUDE_REF) + "," +
               getGpsLocationDescription(GpsDirectory.TAG_LONGITUDE,GpsDirectory.TAG_LONGITUDE_REF);
    }

    private static double formatDouble(String locString) {
        String[] tokens = locString.split(",|N|W|E|S");
        // Reads XMP "degrees,minutes" text ending in a direction letter. "40,26.7667N" splits into
        // "40" and "26.7667", giving 40.44611. Degrees must parse as an integer, and a third
        // token is read as seconds.
        double loc = Integer.parseInt(tokens[0]) + Double.parseDouble(tokens[1]) / 60;
        if (tokens.length > 2)
            loc += Double.parseDouble(tokens[2]) / 3600;
        // The sign comes from the final character, so the text must end with its direction letter.
        char rel = locString.charAt(locString.length() - 1);
        if (rel == 'S' || rel == 'W')
            loc  = -loc;
        return loc;
    }

    public static void addGpsVariables(XmpDirectory dir, Map<String, Object> variables) {
        Map<String,String> props = dir.getXmpProperties();
        String gpsLat = props.get("exif:GPSLatitude");
        String gpsLong = props.get("exif:GPSLongitude");
        if (gpsLat != null && gpsLong != null) {
            double dLat = formatDouble(gpsLat);
            double dLong = formatDouble(gpsLong);
    		
            // Plain double concatenation is used here, so this value is not limited to five
            // fraction digits.
            variables.put("gpsLocation", ""+dLat+','+dLong );
    		
            // Also format as degrees, minutes and seconds
            variables.put("gpsLatitude", GeoLocation.decimalToDegreesMinutesSecondsString(dLat));
            variables.put("gpsLongitude", GeoLocation.decimalToDegreesMinutesSecondsString(dLong));
        }

    }

}
