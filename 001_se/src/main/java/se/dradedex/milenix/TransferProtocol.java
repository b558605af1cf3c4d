package se.dradedex.milenix;

/**
 * The protocols an account can publish with. The names are stored in projects and account files.
 */
public enum TransferProtocol {
	ftp(21), sftp(22);

	private final int defaultPort;

	TransferProtocol(int defaultPort) {
		this.defaultPort = defaultPort;
	}

	public int getDefaultPort() {
		return defaultPort;
	}
}
