package se.dradedex.milenix;

import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import javax.swing.JOptionPane;

/**
 * The program's licence client. The trial runs 30 days from the first-run time that
 * MileNix.getTSD keeps. A licence is valid only after the licence server has accepted an
 * activation in this session; nothing is read from settings or files.
 */
public class LicenseManagerImpl implements LicenseManager {

    public static final int TRIAL_DAYS = 30;

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private boolean licenseValid = false;
    private long userId = -1;
    private String userName;
    private String uic;
    private Integer licenseVersion;
    private Date supportExpires;
    private boolean oldDonor = false;

    @Override
    public boolean isLicenseValid() {
        return licenseValid;
    }

    @Override
    public int getTrialDaysLeft() {
        long now = System.currentTimeMillis();
        // getTSD stores "now" as the first-run time when none is kept yet, and gives 0 when the
        // preferences can't be read, which counts as a trial long over.
        long start = MileNix.getTSD(now);
        // A first-run time later than now (a clock set back, an edited preference) leaves no days.
        if (start > now)
            return 0;
        long used = TimeUnit.MILLISECONDS.toDays(now - start);
        return (int) Math.max(0, TRIAL_DAYS - used);
    }

    @Override
    public Integer getLicenseVersion() {
        return licenseVersion;
    }

    @Override
    public Date getSupportExpires() {
        return supportExpires;
    }

    @Override
    public long getUserId() {
        return userId;
    }

    @Override
    public boolean isOldDonor() {
        return oldDonor;
    }

    /** Code of this installation's activation, null when not activated. */
    public String getUIC() {
        return uic;
    }

    public String getUserName() {
        return userName;
    }

    /** True when the licence covers the major version of the given version, e.g. "14.1.2". */
    public boolean isLicenseValidFor(String version) {
        if (!licenseValid || licenseVersion == null) {
            return false;
        }
        int dot = version.indexOf('.');
        try {
            return licenseVersion >= Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Asks the user for a licence code and sends it to the licence server. The licence becomes
     * valid only with the server's grant.
     */
    public void activateLicense() {
        java.awt.Window parent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        String code = JOptionPane.showInputDialog(parent, Msg.get("ui.enterLicenseCode"), Msg.get("ui.activateLicense"), JOptionPane.QUESTION_MESSAGE);
        if (code == null || code.trim().isEmpty()) {
            return;
        }
        try {
            apply(LicenseServer.activate(code.trim(), String.valueOf(MileNix.getGUID())));
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(parent, Msg.get("ui.activationRefused", ex.getMessage()), Msg.get("ui.activateLicense"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Releases this installation's licence at the server and forgets it here. */
    public void detachLicense() {
        try {
            if (uic != null) {
                LicenseServer.deactivate(uic);
            }
        } catch (IOException ex) {
            java.awt.Window parent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
            JOptionPane.showMessageDialog(parent, ex.getMessage(), Msg.get("ui.detachLicense"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        apply(null);
    }

    /** Takes over the licence the server granted, or clears it for null. */
    private void apply(Properties grant) {
        boolean oldValid = licenseValid;
        long oldUserId = userId;
        if (grant == null) {
            licenseValid = false;
            userId = -1;
            userName = uic = null;
            licenseVersion = null;
            supportExpires = null;
            oldDonor = false;
        } else {
            userId = Long.parseLong(grant.getProperty("userId", "-1"));
            userName = grant.getProperty("userName");
            uic = grant.getProperty("uic");
            String v = grant.getProperty("licenseVersion");
            licenseVersion = v == null ? null : Integer.valueOf(v);
            String se = grant.getProperty("supportExpires");
            try {
                supportExpires = se == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(se);
            } catch (ParseException ex) {
                supportExpires = null;
            }
            oldDonor = Boolean.parseBoolean(grant.getProperty("oldDonor"));
            licenseValid = uic != null && userId != -1;
        }
        changeSupport.firePropertyChange("identified", oldUserId, userId);
        changeSupport.firePropertyChange("licenseValid", oldValid, licenseValid);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }
}
