package se.dradedex.net;

import java.io.IOException;
import java.net.InetAddress;

import net.sbbi.upnp.impls.InternetGatewayDevice;
import net.sbbi.upnp.messages.UPNPResponseException;

/**
 * Maps a TCP port on the first UPnP gateway found to this host. The mapping is removed at JVM exit
 * unless it is deleted earlier.
 */
public class PortMapping {

    private String description;
    private int port;
    private String externalAddress;
    private InternetGatewayDevice gateway;
    private boolean mapped = false;
    private Thread deletePortMappingHook;
    private PortMappingListener listener;

    public PortMapping(String description, int port) throws IOException, UPNPResponseException {
        this(description, port, null);
    }

    /**
     * Sets up a mapping for the given port number. 
     * @param port
     * @throws IOException If the mapping fails
     * @throws UPNPResponseException If something goes wrong contacting the gateway 
     */
    public PortMapping(String description, int port, PortMappingListener listener) throws IOException, UPNPResponseException {
        this.description = description;
        this.listener = listener;
        int discoveryTimeout = 5000; // 5 secs to receive a response from devices
        if (listener != null) {
            listener.statusChanged("Searching for gateway...");
        }
        InternetGatewayDevice[] IGDs = InternetGatewayDevice.getDevices(discoveryTimeout);
        if (IGDs != null) {

            // use the first device found
            gateway = IGDs[0];

            if (listener != null) {
                listener.statusChanged("Found device " + gateway.getIGDRootDevice().getModelName() + " out of " + IGDs.length + " devices");
            }
            
            System.out.println("Gateway def loc: " + gateway.getIGDRootDevice().getDeviceDefLoc());

            setMapping(port);
        } else {
            throw new IOException("No UPnP enabled gateway found");
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * Replaces any current mapping, using the same port internally and externally. A null remote
     * host and a lease of 0 ask the gateway for a mapping from any host with no expiry. If the
     * gateway refuses, no shutdown hook is registered.
     */
    public void setMapping(int port) throws UPNPResponseException, IOException {
        if (mapped) {
            // A successful delete also drops the previous shutdown hook; any hook left is replaced
            // below, so at most one hook is registered at a time.
            deletePortMapping();
        }
        this.port = port;
        String localHostIP = InetAddress.getLocalHost().getHostAddress();
        mapped = gateway.addPortMapping(description, null, port, port, localHostIP, 0, "TCP");
        if (mapped) {
            // The hook passes false because shutdown hooks cannot be removed while shutdown is in
            // progress.
            if (deletePortMappingHook != null) {
                Runtime.getRuntime().removeShutdownHook(deletePortMappingHook);
            }
            deletePortMappingHook = new Thread() {
                @Override
                public void run() {
                    deletePortMapping(false);
                }
            };
            Runtime.getRuntime().addShutdownHook(deletePortMappingHook);
            if (listener != null) {
                listener.statusChanged("Port " + port + " mapped to " + localHostIP);
            }
        }
    }

    /**
     * Gets the external address of the gateway
     * @return
     * @throws IOException
     * @throws UPNPResponseException
     */
    public String getExternalAddress() throws IOException, UPNPResponseException {
        // Fetched once and cached; a later change of the gateway's address is not seen.
        if (externalAddress == null) {
            externalAddress = gateway.getExternalIPAddress();
        }
        return externalAddress;
    }

    public boolean deletePortMapping() {
        return deletePortMapping(true);
    }

    /**
     * Gateway errors are swallowed and reported as false.
     */
    private boolean deletePortMapping(boolean removeHook) {
        try {
            boolean success = gateway.deletePortMapping(null, port, "TCP");
            // If deletion fails, mapped stays true, so the next setMapping tries the delete again.
            mapped = !success;
            if (success && removeHook && deletePortMappingHook != null) {
                Runtime.getRuntime().removeShutdownHook(deletePortMappingHook);
                deletePortMappingHook = null;
            }
            if (success && listener != null) {
                listener.statusChanged("Deleted port mapping for port " + this.port);
            }
            return success;
        } catch (UPNPResponseException e) {
        } catch (IOException e) {
        }
        return false;
    }
}
