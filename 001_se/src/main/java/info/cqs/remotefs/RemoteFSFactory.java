package info.cqs.remotefs;

import se.dradedex.milenix.TransferProtocol;

/**
 * Makes a fresh, unconnected RemoteFS for a protocol.
 */
public class RemoteFSFactory {
	private RemoteFSFactory() {
	}

	public static RemoteFS getRemoteFS(TransferProtocol protocol) {
		switch (protocol) {
		case sftp:
			return new SFTPRemoteFS();
		case ftp:
		default:
			return new FTPRemoteFS();
		}
	}
}
