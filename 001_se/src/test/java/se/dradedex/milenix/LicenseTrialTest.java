/*
 * Checks the 30-day trial that LicenseManagerImpl derives from the first-run time MileNix.getTSD
 * keeps in the user preferences under MileNix.baseline, and that AlbumBean.makeAlbum throws
 * TrialExpiredException once that trial is over. startedAgo writes the stored time directly to
 * place the first run any span in the past or the future. The static initializer moves the
 * preference root and config folder to this class's own folders first.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The 30-day trial counts from the first run that MileNix.getTSD keeps; an expired trial
 * refuses making an album. The first-run time lives in this class's own preferences folder, so
 * the other tests keep running inside their trial.
 */
class LicenseTrialTest {
    static {
        File home = new File(System.getProperty("user.home"));
        System.setProperty("java.util.prefs.userRoot", new File(home, "prefs-LicenseTrialTest").getPath());
        System.setProperty("milenix.config.dir", new File(home, "cfg-LicenseTrialTest").getPath());
    }

    /**
     * One day is 86,400,000 ms.
     */
    static final long DAY = TimeUnit.DAYS.toMillis(1);

    @TempDir
    File dir;

    static void startedAgo(long millis) {
        // Stores now minus the given span as a decimal string of milliseconds.
        Preferences.userNodeForPackage(MileNix.class).put(MileNix.baseline, String.valueOf(System.currentTimeMillis() - millis));
    }

    @Test
    void trialCountsDownFromTheFirstRun() {
        // Removing the key makes the copy look like a new user's.
        Preferences.userNodeForPackage(MileNix.class).remove(MileNix.baseline);
        LicenseManagerImpl mgr = new LicenseManagerImpl();
        assertEquals(30, mgr.getTrialDaysLeft(), "a new user's copy");
        long first = MileNix.getTSD();
        assertTrue(Math.abs(System.currentTimeMillis() - first) < 60_000, "the first run is kept");
        // A later call with a time five days on still returns the first stored value.
        assertEquals(first, MileNix.getTSD(System.currentTimeMillis() + 5 * DAY), "and not moved by later runs");

        // The remaining time is counted in whole days, rounded up. Ten days and one hour gone
        // leaves 19 days 23 hours, which is 20 days; 60 s short of 30 days leaves 1 day, and
        // exactly 30 days leaves 0.
        startedAgo(10 * DAY + 3_600_000);
        assertEquals(20, mgr.getTrialDaysLeft());
        startedAgo(30 * DAY - 60_000);
        assertEquals(1, mgr.getTrialDaysLeft());
        startedAgo(30 * DAY);
        assertEquals(0, mgr.getTrialDaysLeft());
        startedAgo(400 * DAY);
        assertEquals(0, mgr.getTrialDaysLeft());
        // A first run three days ahead of now gives 0, not more than 30.
        startedAgo(-3 * DAY);
        assertEquals(0, mgr.getTrialDaysLeft(), "a first run in the future leaves no trial days");
        assertFalse(mgr.isLicenseValid());
        assertFalse(mgr.isLicenseValidFor("14.0"));
    }

    @Test
    void expiredTrialRefusesMakingAnAlbum() throws Exception {
        Fixtures.writePictures(dir, 1);
        AlbumBean engine = new AlbumBean();
        engine.setDirectory(dir.getPath());
        engine.setOutputDirectory(new File(dir, "album").getPath());
        // After 31 days the trial is over, while 29 days leaves 1 day, enough to make the album.
        startedAgo(31 * DAY);
        assertThrows(TrialExpiredException.class, engine::makeAlbum);
        assertFalse(new File(dir, "album/index.html").exists());
        startedAgo(29 * DAY);
        engine.makeAlbum();
        assertTrue(new File(dir, "album/index.html").exists(), "the trial's last day still makes albums");
    }
}
