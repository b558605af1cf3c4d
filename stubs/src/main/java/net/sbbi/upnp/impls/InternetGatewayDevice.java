/*
 * Stand-in for the UPnP library (net.sbbi.upnp) talking to the router: one in-memory internet
 * gateway that answers discovery and keeps the port mappings added and deleted. Its external
 * address comes from the system property upnp.externalAddress (default: the loopback, 127.0.0.1).
 */
package net.sbbi.upnp.impls;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import net.sbbi.upnp.devices.UPNPRootDevice;
import net.sbbi.upnp.messages.UPNPResponseException;

public class InternetGatewayDevice {

    private static final InternetGatewayDevice LOCAL = new InternetGatewayDevice();

    private final UPNPRootDevice root;
    /** Mappings by "protocol:externalPort", value the internal client "host:port". */
    private final Map<String, String> mappings = new LinkedHashMap<>();

    private InternetGatewayDevice() {
        try {
            root = new UPNPRootDevice("Local in-memory gateway", new URL("http://127.0.0.1/igd.xml"));
        } catch (MalformedURLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The gateways that answer discovery within the timeout (ms): here always the one gateway. */
    public static InternetGatewayDevice[] getDevices(int timeout) throws IOException {
        return new InternetGatewayDevice[] { LOCAL };
    }

    public UPNPRootDevice getIGDRootDevice() {
        return root;
    }

    public String getExternalIPAddress() throws IOException, UPNPResponseException {
        return System.getProperty("upnp.externalAddress", "127.0.0.1");
    }

    /**
     * Maps an external port to a client port. A null remote host means any host, a lease of 0 no
     * expiry. An external port mapped to another client is a conflict (UPnP error 718).
     */
    public synchronized boolean addPortMapping(String description, String remoteHost, int externalPort, int internalPort,
            String internalClient, int leaseDuration, String protocol) throws IOException, UPNPResponseException {
        if (!"TCP".equals(protocol) && !"UDP".equals(protocol)) {
            throw new UPNPResponseException(402, "Invalid Args");
        }
        String key = protocol + ":" + externalPort;
        String client = internalClient + ":" + internalPort;
        String old = mappings.get(key);
        if (old != null && !old.equals(client)) {
            throw new UPNPResponseException(718, "ConflictInMappingEntry");
        }
        mappings.put(key, client);
        return true;
    }

    /** Removes a mapping; one that does not exist is UPnP error 714. */
    public synchronized boolean deletePortMapping(String remoteHost, int externalPort, String protocol)
            throws IOException, UPNPResponseException {
        if (mappings.remove(protocol + ":" + externalPort) == null) {
            throw new UPNPResponseException(714, "NoSuchEntryInArray");
        }
        return true;
    }
}
