package se.dradedex.milenix;

/**
 * The 30 day trial has run out and there is no valid licence.
 */
public class TrialExpiredException extends InvalidLicenseException {

    public TrialExpiredException(String message) {
        super(message);
    }

    @Override
    protected String getUserMessage() {
        return Msg.get("ui.trialExpired");
    }
}
