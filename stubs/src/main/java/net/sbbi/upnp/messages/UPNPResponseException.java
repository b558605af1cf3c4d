/*
 * Stand-in for the UPnP library (net.sbbi.upnp) talking to the router: one in-memory internet
 * gateway that answers discovery and keeps the port mappings added and deleted. Its external
 * address comes from the system property upnp.externalAddress (default: the loopback, 127.0.0.1).
 */
package net.sbbi.upnp.messages;

/** An error answer of a UPnP device: an error code with its description. */
public class UPNPResponseException extends Exception {

    private final int detailErrorCode;
    private final String detailErrorDescription;

    public UPNPResponseException(int detailErrorCode, String detailErrorDescription) {
        super(detailErrorCode + " " + detailErrorDescription);
        this.detailErrorCode = detailErrorCode;
        this.detailErrorDescription = detailErrorDescription;
    }

    public int getDetailErrorCode() {
        return detailErrorCode;
    }

    public String getDetailErrorDescription() {
        return detailErrorDescription;
    }
}
