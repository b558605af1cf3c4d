package info.cqs.remotefs;

/**
 * A request the server refused or could not carry out. The code follows the FTP reply codes,
 * e.g. 550 when the file or folder does not exist, whatever the protocol.
 */
public class RemoteFSException extends Exception {
	/** FTP reply code for a file or folder that is not there */
	public static final int FILE_UNAVAILABLE = 550;

	private final int code;

	public RemoteFSException(String message) {
		this(message, 0);
	}

	public RemoteFSException(String message, int code) {
		super(message);
		this.code = code;
	}

	public RemoteFSException(String message, int code, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	/**
	 * @return the reply code, 0 when there is none
	 */
	public int getCode() {
		return code;
	}
}
