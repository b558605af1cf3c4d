package se.dradedex.milenix.structure;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.PlaceService;

public class TransformersTest {
    static AlbumObject root;

    static void file(File dir, String name, int y, int m, int d) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[] { 1 });
        f.setLastModified(new GregorianCalendar(y, m, d, 12, 0).getTimeInMillis());
    }

    /** Pictures without camera dates, so their file dates count; a hidden and an excluded folder. */
    @BeforeAll
    static void tree() throws Exception {
        File dir = Files.createTempDirectory("tr").toFile();
        file(new File(dir, "trip"), "b.jpg", 2021, Calendar.MARCH, 5);
        file(new File(dir, "trip"), "a.jpg", 2020, Calendar.DECEMBER, 31);
        file(new File(dir, "hidden"), "h.jpg", 2019, Calendar.MAY, 1);
        file(new File(dir, "excluded"), "e.jpg", 2019, Calendar.MAY, 1);
        file(dir, "Zed.jpg", 2021, Calendar.MARCH, 20);
        file(dir, "page.htt", 2018, Calendar.JANUARY, 1);
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(dir.getAbsolutePath());
        root = new AlbumObjectFactory(engine).createInstance(dir);
        root.getChild("hidden").setHidden(true);
        root.getChild("excluded").setIncluded(false);
    }

    private static String tree(AlbumObject ao) {
        if (!ao.isFolder()) return ao.getName();
        return ao.getName() + ao.getChildren().stream().map(TransformersTest::tree)
                .collect(Collectors.joining(" ", "[", "]"));
    }

    private static String top(AlbumObject t) {
        return tree(t).substring(root.getName().length());
    }

    @Test
    void calendarNestsByDatePatterns() {
        CalendarTransformer cal = new CalendarTransformer();
        // The default is years holding months; the web page stays at the top
        assertEquals("[page.htt 2020[12[a.jpg]] 2021[03[b.jpg Zed.jpg]]]", top(cal.transform(root)));
        // An empty pattern adds no level
        cal.setPatternGroups(List.of("yyyy-MM", "", "dd"));
        assertEquals("[page.htt 2020-12[31[a.jpg]] 2021-03[05[b.jpg] 20[Zed.jpg]]]", top(cal.transform(root)));
        // Transformers stored in the root's properties are equal when they give the same structure
        assertEquals(new CalendarTransformer(), new CalendarTransformer());
        assertNotEquals(cal, new CalendarTransformer());
        assertNotEquals(new FlattenTransformer(), new AlphabeticalTransformer());
    }

    @Test
    void alphabeticalGroupsByUpperCasedInitial() {
        assertEquals("[A[a.jpg] B[b.jpg] P[page.htt] Z[Zed.jpg]]", top(new AlphabeticalTransformer().transform(root)));
    }

    @Test
    void flattenKeepsVisibleFilesOnly() {
        AlbumObject flat = new FlattenTransformer().transform(root);
        Set<String> names = flat.getChildren().stream().map(AlbumObject::getName).collect(Collectors.toCollection(TreeSet::new));
        assertEquals(new TreeSet<>(Arrays.asList("Zed.jpg", "a.jpg", "b.jpg", "page.htt")), names);
        assertTrue(flat.getChildren().stream().noneMatch(AlbumObject::isFolder));
        assertSame(root, MirrorTransformer.instance.transform(root));
    }

    @Test
    void placeFoldersAreNamedByPattern() {
        PlaceService.Place p = new PlaceService.Place("Malmö", "Skåne", "Sweden");
        assertEquals("Sweden - Skåne", new PlaceFormat("{country} - {region}").format(p));
        assertEquals("Malmö", new PlaceFormat(PlaceFormat.CITY).format(p));
        // Characters a folder name can't hold become dashes; an empty name becomes one dash
        assertEquals("a-b-c", new PlaceFormat("{city}").format(new PlaceService.Place("a/b:c", "", "")));
        assertEquals("-", new PlaceFormat("{region}").format(new PlaceService.Place("x", " ", "")));
    }
}
