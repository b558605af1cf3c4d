/*
 * Stand-in for the vendor's licence server (activation and release of licences over the net).
 * There is no such server here: every activation is refused, so no licence becomes valid.
 */
package se.dradedex.milenix;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

public final class LicenseServer {

    private static final Logger log = Logger.getLogger(LicenseServer.class.getName());

    /** The server's answer to an activation it does not grant. */
    public static class RefusedException extends IOException {
        public RefusedException(String message) {
            super(message);
        }
    }

    private LicenseServer() {
    }

    /**
     * Asks the server to activate a licence code for an installation. On a grant the server
     * answers with the licence (userId, userName, uic, licenseVersion, supportExpires
     * yyyy-MM-dd, oldDonor). This stand-in refuses every activation.
     */
    public static Properties activate(String licenseCode, String installationId) throws IOException {
        log.info("Licence activation requested for installation " + installationId + ": refused");
        throw new RefusedException("The licence server did not accept the activation.");
    }

    /** Releases an activation. This stand-in has granted none, so there is nothing to release. */
    public static void deactivate(String uic) throws IOException {
        throw new RefusedException("No activation " + uic + " is known to the licence server.");
    }
}
