/*
 * Creates a port mapping through PortMapping, moves it to another port and deletes it. It checks
 * the status messages and that the old port was freed on the gateway device. The external address
 * comes from the upnp.externalAddress system property set at the start. A second test checks the
 * port that NetUtil proposes for a server.
 */
package se.dradedex.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.sbbi.upnp.impls.InternetGatewayDevice;
import net.sbbi.upnp.messages.UPNPResponseException;

/**
 * Port mapping on the router (the UPnP stand-in keeps mappings in memory) and the server port
 * NetUtil proposes.
 */
class PortMappingTest {

	@Test
	void remappingReleasesTheOldPortAndDeletingTwiceFails() throws Exception {
		System.setProperty("upnp.externalAddress", "198.51.100.4");
		List<String> status = new ArrayList<String>();
		// Status messages are collected in a list; the last one must report the mapped port.
		PortMapping pm = new PortMapping("test", 47001, status::add);
		assertEquals(47001, pm.getPort());
		assertEquals("198.51.100.4", pm.getExternalAddress());
		assertTrue(status.get(status.size() - 1).startsWith("Port 47001 mapped"), status.toString());

		pm.setMapping(47002);
		assertEquals(47002, pm.getPort());
		// The router no longer holds 47001
		assertThrows(UPNPResponseException.class,
				() -> InternetGatewayDevice.getDevices(0)[0].deletePortMapping(null, 47001, "TCP"));

		// The first delete reports success, and a second delete of the same mapping returns false.
		assertTrue(pm.deletePortMapping());
		assertFalse(pm.deletePortMapping(), "nothing left to delete");
	}

	@Test
	void serverPortFollowsTheLastByteOfTheAddress() throws Exception {
		byte[] ip = InetAddress.getLocalHost().getAddress();
		// Masking with 0xff reads the last address byte as unsigned: a byte of -56 counts as 200,
		// so the expected port is 5200.
		assertEquals(5000 + (ip[3] & 0xff), NetUtil.getFreeServerPort());
	}
}
