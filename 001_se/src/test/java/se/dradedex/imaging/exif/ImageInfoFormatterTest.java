/*
 * Checks the camera-info formatter in three ways. Its main method runs on a JPEG with EXIF written
 * through Sanselan and on one without any. Its per-tag formatting turns raw values held in
 * metadata-extractor types into text or numbers. Its parser reads date strings in several forms.
 * main's printout is caught by swapping System.out for a UTF-8 buffer, restored in a finally block
 * so later output is not lost.
 */
package se.dradedex.imaging.exif;

import static com.drew.metadata.exif.ExifSubIFDDirectory.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.apache.sanselan.common.RationalNumber;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.drew.lang.Rational;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

/** ImageInfoFormatter.main prints a picture's camera info; the formatting rules it shows them by (the camera info plug-in's too). */
class ImageInfoFormatterTest {

    /**
     * A fresh temporary folder for each test; only the main test writes files into it.
     */
    @TempDir
    File dir;

    @Test
    void mainPrintsThePicturesCameraInfo() throws Exception {
        File plain = new File(dir, "plain.jpg");
        // A blank 16×16 image is written first; its EXIF is then rewritten losslessly into
        // photo.jpg, so plain.jpg keeps no camera data.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", plain);
        TiffOutputSet set = new TiffOutputSet();
        TiffOutputDirectory root = set.getOrCreateRootDirectory();
        root.add(ascii(TiffConstants.TIFF_TAG_MAKE, "Canon"));
        root.add(ascii(TiffConstants.TIFF_TAG_MODEL, "Canon EOS 400D DIGITAL"));
        TiffOutputDirectory exif = set.getOrCreateExifDirectory();
        // Exposure 1/125 and focal length 50/1 are stored as rationals. No 35mm equivalent tag is
        // written, so the expected 80mm must come from the camera model.
        exif.add(TiffOutputField.create(TiffConstants.EXIF_TAG_EXPOSURE_TIME, set.byteOrder, new RationalNumber(1, 125)));
        exif.add(TiffOutputField.create(TiffConstants.EXIF_TAG_FOCAL_LENGTH, set.byteOrder, new RationalNumber(50, 1)));
        exif.add(ascii(TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "2020:05:17 14:30:00"));
        File photo = new File(dir, "photo.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            new ExifRewriter().updateExifMetadataLossless(plain, out, set);
        }

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Autoflush and UTF-8 on both ends, so the buffer decodes to exactly what was printed.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            ImageInfoFormatter.main(new String[] { photo.getPath(), plain.getPath() });
        } finally {
            System.setOut(old);
        }
        String out = buf.toString("UTF-8");
        // Formatted with the default locale's date-time format, the same way the printout is
        // expected to show the original date.
        Calendar taken = Calendar.getInstance();
        taken.set(2020, Calendar.MAY, 17, 14, 30, 0);
        for (String line : new String[] { "Make: Canon", "Model: Canon EOS 400D DIGITAL", "Exposure Time: 1/125s",
                "Focal Length: 50mm", "35mm Equivalent Focal Length: 80mm",
                "Date/Time Original: " + DateFormat.getDateTimeInstance().format(taken.getTime()) }) {
            assertTrue(out.contains(line), line + " in\n" + out);
        }
        // A file without EXIF gets its path followed, on the next line, by this notice.
        assertTrue(out.contains(plain.getPath() + System.lineSeparator() + "No camera information"), out);
    }

    private static TiffOutputField ascii(TagInfo tag, String text) {
        // TIFF ASCII fields end in a NUL, and the count is the byte length including it; e.g.
        // "Canon" gives 6 bytes.
        byte[] bytes = (text + "\0").getBytes(StandardCharsets.US_ASCII);
        return new TiffOutputField(tag, TiffConstants.FIELD_TYPE_ASCII, bytes.length, bytes);
    }

    @Test
    void formatsTagsForPeople() throws Exception {
        ImageInfoFormatter f = new ImageInfoFormatter();
        // 10/1250 reduces to 1/125, and 3/1000 shows as 1/333 (1000/3 ≈ 333.3). 4/10 stays a
        // decimal, 0.4s, a plain 2 gives 2s, and zero gives N/A.
        assertEquals("1/125s", f.format(null, new Rational(10, 1250), TAG_EXPOSURE_TIME));
        assertEquals("1/333s", f.format(null, new Rational(3, 1000), TAG_EXPOSURE_TIME));
        assertEquals("0.4s", f.format(null, new Rational(4, 10), TAG_EXPOSURE_TIME));
        assertEquals("2s", f.format(null, 2, TAG_EXPOSURE_TIME));
        assertEquals("N/A", f.format(null, new Rational(0, 1), TAG_EXPOSURE_TIME));
        // 183/10 = 18.3 is shown as a whole 18mm; subject distance 5/2 gives 2.5m.
        assertEquals("18mm", f.format(null, new Rational(183, 10), TAG_FOCAL_LENGTH));
        assertEquals("2.5m", f.format(null, new Rational(5, 2), TAG_SUBJECT_DISTANCE));
        // For the F-number, a Float comes back and not text: the first element of the array, 28/10
        // = 2.8, or the string "4" read as 4.0.
        assertEquals(2.8f, f.format(null, new Rational[] { new Rational(28, 10), new Rational(1, 1) }, TAG_FNUMBER));
        assertEquals(4.0f, f.format(null, "4", TAG_FNUMBER));
        // A known metering code gets its name and an unknown one its number. A null ISO gives ""
        // while a null 35mm value gives null, and an int array yields its first element.
        assertEquals("Center-weighted averaging", f.format(null, 2, TAG_METERING_MODE));
        assertEquals("9", f.format(null, 9, TAG_METERING_MODE));
        assertEquals("", f.format(null, null, TAG_ISO_EQUIVALENT));
        assertNull(f.format(null, null, TAG_35MM_FILM_EQUIV_FOCAL_LENGTH));
        assertEquals(100, f.format(null, new int[] { 100, 200 }, TAG_ISO_EQUIVALENT));

        ExifIFD0Directory ifd0 = new ExifIFD0Directory();
        ExifSubIFDDirectory sub = new ExifSubIFDDirectory();
        sub.setRational(TAG_FOCAL_LENGTH, new Rational(50, 1));
        sub.setInt(TAG_35MM_FILM_EQUIV_FOCAL_LENGTH, 75);
        ifd0.setString(ExifIFD0Directory.TAG_MAKE, "Canon");
        ifd0.setString(ExifIFD0Directory.TAG_MODEL, "Unknown Camera");
        // Focal length 50 is stored with a 75mm equivalent; for a model not known, the stored 75
        // is used as it stands.
        assertEquals("75mm", f.format35mmEq(ifd0, sub), "the stored tag when the camera is not known");
        ifd0.setString(ExifIFD0Directory.TAG_MODEL, "EOS 400D DIGITAL");
        // The same 50mm now gives 80mm, once the model is matched with "Canon" put in front of it.
        assertEquals("80mm", f.format35mmEq(ifd0, sub), "the camera found with its make in front");
        // No IFD0 and an empty sub-directory give null.
        assertNull(f.format35mmEq(null, new ExifSubIFDDirectory()));
    }

    @Test
    void readsTheDateFormsCamerasWrite() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Cameras' colon form, dashes without seconds, a day-first dotted date without a time
        // (midnight), and a two-digit year 20 read as 2020 all parse. Text that matches none of
        // these yields null.
        assertEquals("2020-05-17 14:30:15", iso.format(ImageInfoFormatter.parseExifDate("2020:05:17 14:30:15")));
        assertEquals("2020-05-17 14:30:00", iso.format(ImageInfoFormatter.parseExifDate("2020-05-17 14:30")));
        assertEquals("2020-05-17 00:00:00", iso.format(ImageInfoFormatter.parseExifDate("17.05.2020")));
        assertEquals("2020-05-17 14:30:00", iso.format(ImageInfoFormatter.parseExifDate("17.05.20 14:30")));
        assertNull(ImageInfoFormatter.parseExifDate("last summer"));
    }
}
