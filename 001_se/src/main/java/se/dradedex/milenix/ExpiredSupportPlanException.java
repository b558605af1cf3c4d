package se.dradedex.milenix;

import java.util.Date;

/**
 * The support plan of the licence ended before this version came out.
 */
public class ExpiredSupportPlanException extends InvalidLicenseException {

    private final Date supportExpires;

    public ExpiredSupportPlanException(Date supportExpires) {
        super("Support plan expired " + supportExpires);
        this.supportExpires = supportExpires;
    }

    @Override
    protected String getUserMessage() {
        return Msg.get("ui.supportPlanExpired", supportExpires);
    }
}
