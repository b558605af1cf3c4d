package se.dradedex.milenix;

/**
 * The publish window turned round: connect with an account, pick a published album or file on
 * the server and download it into a local folder.
 */
public class JDownloadWizard extends JPublishWizard {

	public JDownloadWizard(MileNixContext context) {
		super(context);
	}

	@Override
	protected boolean isDownload() {
		return true;
	}
}
