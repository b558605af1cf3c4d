package se.dradedex.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtil
{
    private NetUtil()
    {
    }

    /**
     * Calculates a port for MileNix to use, based on the last byte of the local IP address.
     * @return The port number
     */
    public static int getFreeServerPort()
    {
        // Used when the local host cannot be resolved.
        int port = 5001;
        byte[] ip = null;
        try
        {
            ip = InetAddress.getLocalHost().getAddress();
            port = 5000 + (ip[3] & 0xFF);
        }
        catch (UnknownHostException e)
        {
        }

        boolean firstOk = true;
        return port;
    }

}
