/*
 * Starts a loopback FTP server on the temporary folder, writes a manifest of two remote files to
 * its root and reads it back. This happens once plain and once encrypted with the password held in
 * the shared Config. A later read with a wrong password must throw IOException, and the server is
 * stopped in a finally block.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.TreeSet;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import info.cqs.remotefs.LoopbackServers;
import info.cqs.remotefs.RemoteFSDelegate;
import info.cqs.remotefs.RemoteFile;

/**
 * The manifest of a published album written to a server and read back, plain and encrypted with
 * the manifest password; a wrong password refuses it.
 */
class AlbumManifestTest {
	@TempDir
	File home;

	@Test
	void roundTripPlainAndEncrypted() throws Exception {
		FtpServer ftp = LoopbackServers.ftp(home, 60);
		try {
			RemoteFSDelegate fs = LoopbackServers.connect(TransferProtocol.ftp, LoopbackServers.port(ftp), LoopbackServers.PASSWORD);
			AlbumManifest m = new AlbumManifest(new TreeSet<RemoteFile>());
			m.putFile(new RemoteFileImpl("index.html", 10, 1_700_000_000_999L));
			m.putFile(new RemoteFileImpl("slides/ä b.jpg", 2000, 1_600_000_000_000L));
			// A second entry with the same path replaces the first, so one index.html remains,
			// with size 12.
			m.putFile(new RemoteFileImpl("index.html", 12, 1_700_000_001_000L)); // replaces
			Config cfg = Config.getConfig();
			for (boolean encrypt : new boolean[] { false, true }) {
				cfg.setEncryptManifest(encrypt);
				cfg.setManifestPassword("right");
				m.write(fs, "/");
				// Encryption is off before reading, so an encrypted manifest must still be read
				// back, using the password set above.
				cfg.setEncryptManifest(false);
				AlbumManifest back = new AlbumManifest(fs, "/");
				assertEquals(m, back, "encrypted " + encrypt);
				assertInstanceOf(AlbumManifest.ManifestBasedSet.class, back.getContent());
				// Entries come back sorted by path, index.html before slides/…; the name drops the
				// folder but keeps "ä" and the space.
				List<RemoteFile> files = List.copyOf(back.getContent());
				assertEquals(2, files.size());
				assertEquals(12, files.get(0).size());
				assertEquals(1_700_000_001_000L, files.get(0).getModificationDate().getTime());
				assertEquals("ä b.jpg", files.get(1).getName());
			}
			// The server still holds the encrypted manifest from the last pass of the loop.
			cfg.setManifestPassword("wrong");
			assertThrows(IOException.class, () -> new AlbumManifest(fs, "/"));
			fs.disconnect();
		} finally {
			ftp.stop();
		}
	}
}
