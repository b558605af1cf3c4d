package se.dradedex.milenix;

/**
 * The licence is for an older major version than the running program.
 */
public class InvalidLicenseVersionException extends InvalidLicenseException {

    private final Integer licenseVersion;
    private final double programVersion;

    public InvalidLicenseVersionException(String message, Integer licenseVersion, double programVersion) {
        super(message);
        this.licenseVersion = licenseVersion;
        this.programVersion = programVersion;
    }

    @Override
    protected String getUserMessage() {
        return Msg.get("ui.licenseNotValidForVersion", licenseVersion, programVersion);
    }
}
