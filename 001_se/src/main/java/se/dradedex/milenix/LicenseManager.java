package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.util.Date;

/**
 * The program's licence state. Fires "licenseValid" when the licence becomes valid or invalid and
 * "identified" when the licensed user (getUserId) changes.
 */
public interface LicenseManager {

    /** True only after the licence server has accepted an activation. */
    boolean isLicenseValid();

    /** Days left of the 30 day trial that starts at the first run; 0 when it has run out. */
    int getTrialDaysLeft();

    /** Major program version the licence is valid for, or null when there is no licence. */
    Integer getLicenseVersion();

    /** Date the support plan of the licence ends, or null when there is none. */
    Date getSupportExpires();

    /** Id of the licensed user, -1 when no user is identified. */
    long getUserId();

    boolean isOldDonor();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
