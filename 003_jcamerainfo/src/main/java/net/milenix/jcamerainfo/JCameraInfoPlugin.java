package net.milenix.jcamerainfo;

import javax.swing.SwingUtilities;

import se.dradedex.milenix.EditPanel;
import se.dradedex.milenix.MileNixPlugin;
import se.dradedex.milenix.PluginContext;

/**
 * The JCameraInfo plug-in: a "Camera" tab in edit mode showing the camera settings of the image
 * being edited (JCameraInfoPanel), which edit mode tells of every object it steps to.
 */
public class JCameraInfoPlugin implements MileNixPlugin {

	@Override
	public void init(final PluginContext context) {
		final JCameraInfoPanel panel = new JCameraInfoPanel(context);
		// Edit mode may still be being built when plug-ins start, so it is joined afterwards.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				EditPanel editPanel = context.getEditPanel();
				if (editPanel != null) {
					editPanel.addEditListener(panel);
				}
			}
		});
	}

	@Override
	public boolean onExit() {
		return true;
	}
}
