/*
 * Writes XMP fields into a generated JPEG and reads them back with fresh XmpManager instances, so
 * every value checked comes from the file. It then clears some fields and checks that a manager
 * opened before another write keeps that write when it saves. Finally it checks that a PNG stays
 * byte-for-byte the same length.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XMP written into a JPEG and read back (XmpManager). */
public class XmpManagerTest {

    @TempDir
    File tmp;

    @Test
    void roundTrip() throws Exception {
        File f = new File(tmp, "p.jpg");
        MakeAlbumTest.jpeg(f, Color.PINK, 40, 30);
        // A fixed modification time, so the test can check that save() leaves it unchanged.
        f.setLastModified(1_000_000_000_000L);
        XmpManager w = new XmpManager(f);
        assertNull(w.getTitle());
        assertNull(w.getKeywords(), "no keywords at all");
        w.setTitle("Title");
        w.setDescription("Desc");
        w.setRating(4);
        w.setCreator("Ann");
        w.setRights("(c) Ann");
        w.setRightsURL("http://x.org/r");
        // Keywords are split on semicolons, commas and tabs, and empty pieces are dropped. The
        // string form keeps the repeated "a" ("a, b, c, d, a"), while the set holds each keyword
        // once.
        w.setKeywords("a; b,, c\td,a");
        w.setFlag(Flag.Green);
        // Coordinates come back with six decimals and no space after the comma.
        w.setGpsLocation("51.5, -0.25");
        w.setMileNixProperty("k", "v");
        w.save();
        assertEquals(1_000_000_000_000L, f.lastModified(), "time kept");
        assertNotNull(ImageIO.read(f), "still a picture");

        XmpManager r = new XmpManager(f);
        assertEquals("Title", r.getTitle());
        assertEquals("Desc", r.getDescription());
        assertEquals(4, r.getRating());
        assertEquals("Ann", r.getCreator());
        assertEquals("(c) Ann", r.getRights());
        assertEquals("http://x.org/r", r.getRightsURL());
        assertEquals("a, b, c, d, a", r.getKeywords());
        assertEquals("[a, b, c, d]", r.getKeywordSet().toString());
        assertEquals(Flag.Green, r.getFlag());
        assertEquals("51.500000,-0.250000", r.getGpsLocation());
        assertEquals("v", r.getMileNixProperty("k"));
        // The two-argument getter returns its second argument when the key is absent.
        assertEquals("d", r.getMileNixProperty("none", "d"));

        // clearing
        r.setFlag(Flag.NoFlag);
        // After clearing, the description and GPS position read back as null but the keywords read
        // back as an empty string, and the title is untouched.
        r.setDescription(null);
        r.setKeywords("");
        r.setGpsLocation("");
        r.save();
        XmpManager c = new XmpManager(f);
        assertEquals(Flag.NoFlag, c.getFlag());
        assertNull(c.getDescription());
        assertEquals("", c.getKeywords());
        assertNull(c.getGpsLocation());
        assertEquals("Title", c.getTitle());

        // a write by someone else is seen by the next change, which does not undo it
        XmpManager stale = new XmpManager(f);
        // Between stale being opened and stale saving, the file gets c's new title and a later
        // modification time; the final reader must see both that title and stale's rating.
        c.setTitle("Other");
        c.save();
        f.setLastModified(2_000_000_000_000L);
        stale.setRating(1);
        stale.save();
        XmpManager last = new XmpManager(f);
        assertEquals("Other", last.getTitle());
        assertEquals(1, last.getRating());

        // files that are not JPEG are left alone
        File png = new File(tmp, "p.png");
        // A PNG copy of the same picture: saving a title into it must not change its length.
        ImageIO.write(ImageIO.read(f), "png", png);
        long len = png.length();
        XmpManager p = new XmpManager(png);
        p.setTitle("x");
        p.save();
        assertEquals(len, png.length());
    }
}
