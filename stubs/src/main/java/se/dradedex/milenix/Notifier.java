/*
 * Stand-in for the vendor's community notice service (telling the community page that an album
 * was published): the notice is written to the log instead.
 */
package se.dradedex.milenix;

import java.util.logging.Logger;

public class Notifier {

    private static final Logger log = Logger.getLogger(Notifier.class.getName());
    private final Object context;

    /** The context is the program's context (MileNixContext), passed through for the notice. */
    public Notifier(Object context) {
        this.context = context;
    }

    /**
     * Announces a published album: the account it was published with, its address, its root
     * folder (AlbumObject) and whether it is listed publicly.
     */
    public void albumAdded(Object account, String albumUrl, Object album, boolean listed) {
        log.info("New album " + album + " at " + albumUrl + " published with account " + account
                + (listed ? " (listed)" : " (unlisted)") + " from " + context);
    }

    /** Announces, in the background, that a published album moved from one address to another. */
    public void albumMovedBg(Object account, String fromUrl, String toUrl) {
        new Thread(() -> log.info("Album moved from " + fromUrl + " to " + toUrl + " with account " + account),
                "Notifier").start();
    }
}
