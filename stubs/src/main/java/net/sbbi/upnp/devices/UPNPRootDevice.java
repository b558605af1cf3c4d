/*
 * Stand-in for the UPnP library (net.sbbi.upnp) talking to the router: one in-memory internet
 * gateway that answers discovery and keeps the port mappings added and deleted. Its external
 * address comes from the system property upnp.externalAddress (default: the loopback, 127.0.0.1).
 */
package net.sbbi.upnp.devices;

import java.net.URL;

/** The root device of a gateway: its model name and the address of its description. */
public class UPNPRootDevice {

    private final String modelName;
    private final URL deviceDefLoc;

    public UPNPRootDevice(String modelName, URL deviceDefLoc) {
        this.modelName = modelName;
        this.deviceDefLoc = deviceDefLoc;
    }

    public String getModelName() {
        return modelName;
    }

    public URL getDeviceDefLoc() {
        return deviceDefLoc;
    }
}
