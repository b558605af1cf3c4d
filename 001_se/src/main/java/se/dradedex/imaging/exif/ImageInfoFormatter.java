/*
 * Turns raw Exif values into display values. Each constructor registers a TagFormatter per tag
 * type in ruleMap, and format looks up the one for a tag, falling back to the raw value or an
 * array's first element. Most formatters are static and stateless, but dateFormatter reads the
 * instance's dateFormat. The overloads without a directory read the Metadata given to the
 * constructor or setMetadata. Dates are parsed by trying a shared pattern list in order, and
 * format35mmEq scales the focal length by a per-camera multiplier from Cameras.
 */
package se.dradedex.imaging.exif;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.Rational;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import se.dradedex.milenix.Cameras;
import se.dradedex.util.FormattedDate;

/**
 * Used to get correct formats to be used when displaying exif image information.
 */
public class ImageInfoFormatter implements Serializable {

  /**
   * Renders a Rational distance as its float value in metres, so 3/2 gives "1.5m"; the data must
   * be a Rational.
   */
  protected static TagFormatter meterFormatter = new TagFormatter() {
    public Object format(ExifSubIFDDirectory exif, Object data) {
      Rational distance = (Rational)data;
      return distance.floatValue() + "m";
    }
  };
  
  protected static TagFormatter millimeterFormatter = new TagFormatter() {
    public Object format(ExifSubIFDDirectory exif, Object data) {
      Rational distance = (Rational)data;
      return Math.round(distance.floatValue()) + "mm";
    }
  };
  
  /**
   * Yields a Float from a numeric String, from the first element of a Rational array, or from a
   * single Rational.
   */
  protected static TagFormatter floatFormatter = new TagFormatter() {
    public Object format(ExifSubIFDDirectory exif, Object data) {
      if (data instanceof String) {
        return new Float((String)data);
      }
      Rational r;
      if (data instanceof Rational[]) {
        Rational[] rarr = (Rational[])data;
        r = rarr[0];
      } else {
        r = (Rational)data;
      }
      return new Float(r.floatValue());
    }
  };
  
  protected static TagFormatter commentFormatter = new TagFormatter() {
    public Object format(ExifSubIFDDirectory exif, Object data) {
      return "" + data;
    }
  };
  
  /**
   * Integer data just gets an s suffix. A Rational is normalised with integer division to 1/n
   * below one second or n/1 otherwise, so 3/1000 becomes 1/333 because the division truncates.
   * Under 0.3 s the normalised fraction is printed; 1/2 prints its float as 0.5s. A zero numerator
   * or denominator makes the division throw, and format turns that into N/A.
   */
  protected static TagFormatter secondFormatter = new TagFormatter() {
    public Object format(ExifSubIFDDirectory exif, Object data) {
      if (data instanceof Integer) return data + "s";
      Rational time = (Rational)data;
      Rational normalisedTime;
      if (time.getNumerator() < time.getDenominator())
        normalisedTime = new Rational(1, time.getDenominator()/time.getNumerator());
      else
        normalisedTime = new Rational(time.getNumerator()/time.getDenominator(), 1);
      if (time.floatValue() < 0.3f) return normalisedTime.toString() + "s";
      return time.floatValue() + "s";
    }
  };
  
  /**
   * Must be set, by constructor or setMetadata, before calling format(int) or format(Object, int),
   * which read it.
   */
  private Metadata metadata;
  /**
   * Keyed by boxed tag type; a later put for the same tag replaces the earlier formatter.
   */
  private HashMap ruleMap = new HashMap();
  /**
   * Handed to every FormattedDate built by dateFormatter; it stays null until setDateFormat is
   * called.
   */
  private DateFormat dateFormat;

  /**
   * An instance member, unlike the static formatters, because it reads this object's dateFormat
   * when it runs, so a later setDateFormat affects later calls. Text that no pattern parses is
   * returned unchanged.
   */
  protected TagFormatter dateFormatter = new TagFormatter() {
    public Object format(ExifSubIFDDirectory exif, Object data) {
      String dateString = data.toString();
      Date d = parseExifDate(dateString);
      if (d != null) {
        return new FormattedDate(d, dateFormat);
      } 
      return dateString;
    }
  };
  
  /**
   * Shared by all instances and touched only inside the synchronized parseExifDate, since
   * SimpleDateFormat keeps mutable parse state.
   */
  private static DateFormat[] dateFormats;
  
  static {
    // Order matters: parse may match a prefix and ignore the rest, so patterns with a time come
    // before date-only ones. Were yyyy:MM:dd first, a value carrying a time would parse as
    // midnight of that day.
    String[] patterns = {
      "yyyy:MM:dd HH:mm:ss", "yyyy:MM:dd HH:mm", "yyyy-MM-dd HH:mm:ss", 
      "yyyy-MM-dd HH:mm", "dd-MM-yy HH:mm:ss", "dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy", 
      "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy", "dd.MM.yy HH:mm", "dd.MM.yy", "dd.MM.yyyy",
      "yyyyMMdd HHmmss", "yyyyMMdd HHmm", "MM/dd/yy hh:mm a", "HH:mm:ss dd.MM.yyyy",  
      "yyyy:MM:dd", "yyyy-MM-dd", "yyyyMMdd",
      "MM/dd/yy"
    };
    dateFormats = new DateFormat[patterns.length];
    for (int i=0; i<patterns.length; i++) {
      dateFormats[i] = new SimpleDateFormat(patterns[i]);
    }
  }
  
  /**
   * Leaves metadata null, so setMetadata must come before the overloads that read it.
   */
  public ImageInfoFormatter() {
    this(null);
  }
  
  /**
   * Creates an ImageInfoFormatter initialised to use the given Metadata object
   * as the reference for all tag values.
   * @param info
   */
  public ImageInfoFormatter(Metadata info) {
    metadata = info;
    put(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL, dateFormatter);
    put(ExifSubIFDDirectory.TAG_DATETIME_DIGITIZED, dateFormatter);
    put(ExifSubIFDDirectory.TAG_SUBJECT_DISTANCE, meterFormatter);
    put(ExifSubIFDDirectory.TAG_MAX_APERTURE, floatFormatter);
    put(ExifSubIFDDirectory.TAG_APERTURE, floatFormatter);
    put(ExifSubIFDDirectory.TAG_EXPOSURE_TIME, secondFormatter);
    put(ExifSubIFDDirectory.TAG_SHUTTER_SPEED, floatFormatter);
    put(ExifSubIFDDirectory.TAG_FOCAL_LENGTH, millimeterFormatter);
    put(ExifSubIFDDirectory.TAG_FNUMBER, floatFormatter);
    put(ExifSubIFDDirectory.TAG_USER_COMMENT, commentFormatter);
    // Integer codes without a case come back as their decimal text; the data must be an Integer.
    put(ExifSubIFDDirectory.TAG_METERING_MODE, new TagFormatter() {
      public Object format(ExifSubIFDDirectory exif, Object data) {
        switch ((Integer)data) {
          case 2: return "Center-weighted averaging";
          case 3: return "Spot";
          case 5: return "Evaluative";
          default: return data.toString();
        }
      }
    });
    put(ExifSubIFDDirectory.TAG_SENSING_METHOD, new TagFormatter() {
      public Object format(ExifSubIFDDirectory exif, Object data) {
        switch ((Integer)data) {
          case 0:
            return "Undefined";
          case 1:
            return "MonochromeArea";
          case 2:
            return "OneChipColorArea";
          case 3:
            return "TwoChipColorArea";
          case 4:
            return "ThreeChipColorArea";
          case 5:
            return "ColorSequentialArea";
          case 6:
            return "MonochromeLinear";
          case 7:
            return "ColorSequentialLinear";
          default:
            return data.toString();
        }
      }
    });
    put(ExifSubIFDDirectory.TAG_FOCAL_PLANE_X_RESOLUTION, floatFormatter);
    put(ExifSubIFDDirectory.TAG_FOCAL_PLANE_Y_RESOLUTION, floatFormatter);
    put(ExifSubIFDDirectory.TAG_FOCAL_PLANE_RESOLUTION_UNIT, new TagFormatter() {
      public Object format(ExifSubIFDDirectory exif, Object data) {
        switch ((Integer)data) {
          case 1:
            return "Inch";
          case 2:
            return "Meter";
          case 3:
            return "Centimeter";
          case 4:
            return "Millimeter";
          case 5:
            return "Micrometer";
          default:
            return data.toString();
        }
      }
    });
  }
  
  /**
   * Sets this ImageInfoFormatter to format all dates according to the given
   * DateFormat object.
   * @param df
   */
  public void setDateFormat(DateFormat df) {
    dateFormat = df;
  }
  
  /**
   * Returns the DateFormat used by this ImageInfoFormatter.
   */
  public DateFormat getDateFormat() {
    return dateFormat;
  }
  
  /**
   * Sets the Metadata that will be used as the source values by this ImageInfoFormatter.
   * @param info
   */
  public void setMetadata(Metadata info) {
    metadata = info;
  }
  
  /**
   * Returns the first successful parse in list order, or null when every pattern throws
   * ParseException; dateFormatter then falls back to the raw text.
   */
  public static synchronized Date parseExifDate(String exifDate) {
    for (DateFormat parser: dateFormats) {
      try {
        return parser.parse(exifDate);
      } catch (ParseException e) {
        // dateFormatter didn't work, try next one
      }
    }
    return null;
  }
  
  /**
   * Boxes the tag so the lookup in format, which autoboxes its int, finds the same key by equals.
   */
  public void put(int tagType, TagFormatter tf) {
    ruleMap.put(new Integer(tagType), tf);
  }
  
  public Object format(Object data, int tagType) throws MetadataException {
    return format(metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class),
                  data, tagType);
  }
  
  public Object format(ExifSubIFDDirectory exif, Object data, int tagType) throws MetadataException {
    try {
      // Null data becomes an empty string, except for the 35 mm equivalent tag. That tag carries
      // on so a formatter registered by put can still produce text; with none registered, null is
      // returned.
      if (data == null && tagType != ExifSubIFDDirectory.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH) return "";
      TagFormatter tf = (TagFormatter)ruleMap.get(tagType);
      if (tf != null) {
        return tf.format(exif, data);
      } else if (data != null && data.getClass().isArray()) {
        return Array.get(data, 0); // return first value of array
      } else return data;
    } catch (ArithmeticException ex) {
      return "N/A";
    }
  }

  /**
   * Returns the equivalent 35mm focus length in mm.
   * This will be calculated from the focus length of the lens and the focal length
   * multiplier known for the camera make and model.
   * If not possible to calulate this value, this value can be found in the 35mm equivalent
   * focal length tag, if it exists.
   * @param ifd0Dir 
   * @param dir
   * @throws MetadataException
   */
  public String format35mmEq(ExifIFD0Directory ifd0Dir, ExifSubIFDDirectory dir) throws MetadataException {
    // The multiplier path needs make and model from IFD0; without that directory only the stored
    // tag is consulted.
    if (ifd0Dir != null) {
      Rational distance = dir.getRational(ExifSubIFDDirectory.TAG_FOCAL_LENGTH);
      Cameras cameras = Cameras.getInstance();
      Double multiplier = cameras.getFocalLengthMultiplier(ifd0Dir.getString(ExifIFD0Directory.TAG_MAKE),
          ifd0Dir.getString(ExifIFD0Directory.TAG_MODEL));
      // A 50/1 focal length with multiplier 1.5 gives 75.0, returned as "75mm". A null multiplier
      // or a missing focal length falls through to the stored tag.
      if (multiplier != null && distance != null) {
        double eq = distance.floatValue() * multiplier.doubleValue();
        return (Math.round(eq) + "mm");
      }
    }
    Object data = dir.getObject(ExifSubIFDDirectory.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH);
    // Only an Integer tag value is used; any other type, or an absent tag, yields null.
    if (data instanceof Integer) return (data + "mm");
    return null;
  }
  
  public Object format(int tagType) throws MetadataException {
    return format(metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class),
        tagType);
  }
  
  public Object format(ExifSubIFDDirectory dir, int tagType) throws MetadataException {
    Object data = dir.getObject(tagType);
    return format(dir,data,tagType);
  }
  
  /**
   * Prints the camera information of each picture named: make and model, then the Exif tags as
   * this formatter shows them, and the 35 mm equivalent focal length when it can be told.
   */
  public static void main(String[] args) throws Exception {
    for (String name : args) {
      Metadata metadata = ImageMetadataReader.readMetadata(new File(name));
      ImageInfoFormatter formatter = new ImageInfoFormatter(metadata);
      // Without this, dateFormatter would hand a null format to each FormattedDate.
      formatter.setDateFormat(DateFormat.getDateTimeInstance());
      System.out.println(name);
      ExifIFD0Directory ifd0 = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
      for (int tag : new int[] { ExifIFD0Directory.TAG_MAKE, ExifIFD0Directory.TAG_MODEL }) {
        if (ifd0 != null && ifd0.containsTag(tag)) {
          System.out.println(ifd0.getTagName(tag) + ": " + ifd0.getString(tag));
        }
      }
      ExifSubIFDDirectory exif = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
      // Without the sub-IFD there is nothing for format to read, so the image is skipped after its
      // make and model.
      if (exif == null) {
        System.out.println("No camera information");
        continue;
      }
      for (Tag tag : exif.getTags()) {
        System.out.println(tag.getTagName() + ": " + formatter.format(exif, tag.getTagType()));
      }
      // ifd0 may be null here, in which case format35mmEq uses only the stored 35 mm tag.
      String eq = formatter.format35mmEq(ifd0, exif);
      if (eq != null) {
        System.out.println("35mm Equivalent Focal Length: " + eq);
      }
    }
  }

}
