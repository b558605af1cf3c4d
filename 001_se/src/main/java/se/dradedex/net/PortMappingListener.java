package se.dradedex.net;

/**
 * Told how setting up or removing a router port mapping goes, e.g. "Searching for gateway...".
 */
public interface PortMappingListener {

    void statusChanged(String status);
}
