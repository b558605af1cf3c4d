package se.dradedex.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Byte counts for people to read.
 */
public class DataSizeFormatter {

    private static final String[] UNITS = { "bytes", "kB", "MB", "GB", "TB", "PB" };

    /** "950 bytes", "12.3 kB", "4.56 MB": three significant digits, powers of 1024. */
    public static String format(long bytes) {
        if (bytes < 1024) {
            return bytes + " " + UNITS[0];
        }
        double v = bytes;
        int unit = 0;
        while (v >= 1024 && unit < UNITS.length - 1) {
            v /= 1024;
            unit++;
        }
        DecimalFormat df = new DecimalFormat(v < 10 ? "0.00" : v < 100 ? "0.0" : "0");
        return df.format(v) + " " + UNITS[unit];
    }

    /** The number with the locale's thousands separators, e.g. "1,234,567". */
    public static String groupByThousands(long n) {
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setGroupingUsed(true);
        return nf.format(n);
    }
}
