package se.dradedex.milenix;

/**
 * A place to publish albums: the server and login, the web root folder and the address it is seen
 * at. The bean's properties carry the same names as those of UploadBean and of the account fields
 * of the publish window, so BeanBinder copies them across.
 */
public class AccountProfile {
	/** ftpWebRootDirectory before one is set: the upload bean looks for public_html and the like */
	public static final String VALUE_UNSET = "VALUE_UNSET";

	private String name = "";
	private TransferProtocol protocol = TransferProtocol.ftp;
	private String ftpServer = "";
	private int ftpPort = 21;
	private String ftpUser = "";
	private String ftpPassword = "";
	private String ftpWebRootDirectory = VALUE_UNSET;
	private String webRootURL = "";
	private boolean passiveMode = true;
	private boolean ftpForceUTF8 = false;
	private boolean showServerRootDirectory = false;
	private boolean myjalbum = false;

	public AccountProfile() {
	}

	public AccountProfile(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TransferProtocol getProtocol() {
		return protocol;
	}

	public void setProtocol(TransferProtocol protocol) {
		this.protocol = protocol;
	}

	public String getFtpServer() {
		return ftpServer;
	}

	public void setFtpServer(String ftpServer) {
		this.ftpServer = ftpServer.trim();
	}

	public int getFtpPort() {
		return ftpPort;
	}

	public void setFtpPort(int ftpPort) {
		this.ftpPort = ftpPort;
	}

	public String getFtpUser() {
		return ftpUser;
	}

	public void setFtpUser(String ftpUser) {
		this.ftpUser = ftpUser.trim();
	}

	public String getFtpPassword() {
		return ftpPassword;
	}

	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}

	public String getFtpWebRootDirectory() {
		return ftpWebRootDirectory;
	}

	public void setFtpWebRootDirectory(String ftpWebRootDirectory) {
		this.ftpWebRootDirectory = ftpWebRootDirectory;
	}

	/**
	 * The address of the web root folder, e.g. "http://example.com/"
	 */
	public String getWebRootURL() {
		return webRootURL;
	}

	public void setWebRootURL(String webRootURL) {
		this.webRootURL = webRootURL.trim();
	}

	public boolean isPassiveMode() {
		return passiveMode;
	}

	public void setPassiveMode(boolean passiveMode) {
		this.passiveMode = passiveMode;
	}

	public boolean isFtpForceUTF8() {
		return ftpForceUTF8;
	}

	public void setFtpForceUTF8(boolean ftpForceUTF8) {
		this.ftpForceUTF8 = ftpForceUTF8;
	}

	/**
	 * Whether the publish window shows the server's root rather than the login folder
	 */
	public boolean isShowServerRootDirectory() {
		return showServerRootDirectory;
	}

	public void setShowServerRootDirectory(boolean showServerRootDirectory) {
		this.showServerRootDirectory = showServerRootDirectory;
	}

	/**
	 * Whether this is the user's account on the program's own album site
	 */
	public boolean isMyjalbum() {
		return myjalbum;
	}

	public void setMyjalbum(boolean myjalbum) {
		this.myjalbum = myjalbum;
	}

	@Override
	public String toString() {
		return name;
	}
}
