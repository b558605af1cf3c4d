/*
 * Builds a small folder tree once, then applies each structure transformer and renders the result
 * with tree() as nested bracket text. That makes each resulting structure one string to compare.
 * The hidden and the excluded folder never appear in any checked output.
 */
package se.dradedex.milenix.structure;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.*;

import se.dradedex.milenix.*;

public class TransformersTest {
    static AlbumObject root;

    /** Files without camera dates, so their file dates count; a hidden and an excluded folder. */
    @BeforeAll
    static void tree() throws Exception {
        File dir = Files.createTempDirectory("tr").toFile();
        // Months here are passed straight to GregorianCalendar and so count from 0: {2021, 2, 5}
        // is 5 March 2021 and {2020, 11, 31} is 31 December 2020.
        Object[][] files = { { "trip/b.jpg", 2021, 2, 5 }, { "trip/a.jpg", 2020, 11, 31 }, { "hidden/h.jpg", 2019, 4, 1 },
            { "excluded/e.jpg", 2019, 4, 1 }, { "Zed.jpg", 2021, 2, 20 }, { "page.htt", 2018, 0, 1 } };
        for (Object[] f : files) {
            File file = new File(dir, (String) f[0]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[] { 1 });
            file.setLastModified(new GregorianCalendar((int) f[1], (int) f[2], (int) f[3], 12, 0).getTimeInMillis());
        }
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(dir.getAbsolutePath());
        root = new AlbumObjectFactory(engine).createInstance(dir);
        // Marked after the factory builds the tree; neither folder's picture shows up in the
        // transformed results below.
        root.getChild("hidden").setHidden(true);
        root.getChild("excluded").setIncluded(false);
    }

    /**
     * A file renders as its name, and a folder as its name followed by its children in brackets,
     * for example "2020[12[a.jpg]]"; at the top the root's own name is left out.
     */
    static String tree(AlbumObject ao, boolean top) {
        if (!ao.isFolder()) return ao.getName();
        String kids = ao.getChildren().stream().map(c -> tree(c, false)).collect(Collectors.joining(" ", "[", "]"));
        return top ? kids : ao.getName() + kids;
    }

    @Test
    void calendarNestsByDatePatterns() {
        CalendarTransformer cal = new CalendarTransformer();
        // Years holding months by default; web pages stay at the top
        assertEquals("[page.htt 2020[12[a.jpg]] 2021[03[b.jpg Zed.jpg]]]", tree(cal.transform(root), true));
        cal.setPatternGroups(List.of("yyyy-MM", "", "dd")); // an empty pattern adds no level
        // The first pattern gives 2021-03; the empty one adds nothing; dd then splits March into
        // 05 and 20.
        assertEquals("[page.htt 2020-12[31[a.jpg]] 2021-03[05[b.jpg] 20[Zed.jpg]]]", tree(cal.transform(root), true));
        // Stored transformers are equal when they give the same structure
        assertEquals(new CalendarTransformer(), new CalendarTransformer());
        // The changed pattern groups make cal unequal to a default transformer.
        assertNotEquals(cal, new CalendarTransformer());
    }

    @Test
    void alphabeticalFlattenAndMirror() {
        // Folders are the uppercased first letters: a.jpg goes to A, page.htt to P and Zed.jpg to
        // Z.
        assertEquals("[A[a.jpg] B[b.jpg] P[page.htt] Z[Zed.jpg]]", tree(new AlphabeticalTransformer().transform(root), true));
        // Flattening lists every included file directly under one folder; the names are sorted
        // only for the comparison.
        assertEquals("[Zed.jpg a.jpg b.jpg page.htt]", "[" + new FlattenTransformer().transform(root).getChildren().stream()
                .map(AlbumObject::getName).sorted().collect(Collectors.joining(" ")) + "]");
        // Mirroring returns the very same root object, not a copy.
        assertSame(root, MirrorTransformer.instance.transform(root));
    }

    @Test
    void placeFoldersAreNamedByPattern() {
        PlaceService.Place p = new PlaceService.Place("Malmö", "Skåne", "Sweden");
        // {country} and {region} in the pattern are replaced by the place's fields.
        assertEquals("Sweden - Skåne", new PlaceFormat("{country} - {region}").format(p));
        // Characters a folder name can't hold become dashes; an empty name becomes one dash
        assertEquals("a-b-c", new PlaceFormat("{city}").format(new PlaceService.Place("a/b:c", "", "")));
        assertEquals("-", new PlaceFormat("{region}").format(new PlaceService.Place("x", " ", "")));
    }
}
