package se.dradedex.milenix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Known cameras and the focal length multiplier (crop factor) of their sensors, used to show the
 * 35 mm equivalent focal length. The table is read from cameras.txt beside this class: one
 * "camera model = multiplier" per line, the model as the camera writes it to the EXIF model tag.
 */
public class Cameras {

    private static Cameras instance;

    private final Map<String, Double> multipliers = new HashMap<String, Double>();

    private Cameras() {
        try (InputStream in = Cameras.class.getResourceAsStream("cameras.txt")) {
            if (in != null) {
                BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = r.readLine()) != null) {
                    int eq = line.lastIndexOf('=');
                    if (line.startsWith("#") || eq == -1) {
                        continue;
                    }
                    try {
                        multipliers.put(key(line.substring(0, eq)), Double.valueOf(line.substring(eq + 1).trim()));
                    } catch (NumberFormatException ex) {
                        MileNix.logger.fine("Bad line in camera table: " + line);
                    }
                }
            }
        } catch (IOException ex) {
            MileNix.logger.warning("Camera table not readable: " + ex);
        }
    }

    public static synchronized Cameras getInstance() {
        if (instance == null) {
            instance = new Cameras();
        }
        return instance;
    }

    private static String key(String s) {
        return s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * @return the multiplier, or null when the camera is not known
     */
    public Double getFocalLengthMultiplier(String make, String model) {
        if (model == null) {
            return null;
        }
        Double m = multipliers.get(key(model));
        // Some cameras leave the make out of the model name; the table may hold either form.
        if (m == null && make != null) {
            m = multipliers.get(key(make + " " + model));
        }
        return m;
    }
}
