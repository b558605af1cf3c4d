/*
 * A settings panel for video encoding with a quality slider, a resolution combo and a
 * custom-settings checkbox that switches to a name/value parameter table in a collapsible panel.
 * Three StateMonitors wire the controls together. The checkbox enables either the simple controls
 * or the table and expands the advanced panel. A change of resolution or checkbox pushes the new
 * values to the engine's video processor and reloads the table from it. A quality above 75 shows a
 * warning icon. The panel also listens to the global Config and, while video support is off, hides
 * its controls behind a warning panel.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.table.TableColumnModel;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JMapTable;
import se.dradedex.component.JSilentLabel;
import se.dradedex.component.StateMonitor;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class JVideoSettingsPanel extends ControlPanel implements PropertyChangeListener {
	/**
	 * Used only to reach the engine's video processor whenever resolution or custom mode changes.
	 */
	MileNixContext context;

	@Text("ui.videoSupportDisabledWarning")
	JLabel videoSupportDisabledWarningLabel = new JLabel();
	JWarningPanel warningPanel = new JWarningPanel(videoSupportDisabledWarningLabel);

	@Text("ui.quality")
	JLabel videoQualityLabel = new JLabel();
	/**
	 * The range is 0 to 100 and the slider starts at 75, which is also the highest value that
	 * shows no warning.
	 */
	JSlider videoQuality = new JSlider(0, 100, 75);
	@ToolTipText("ui.qualitySizeWarning")
	JLabel qualityPercentWarning = new JSilentLabel(Icons.small("warning-1"));

	@Text("ui.resolution")
	JLabel videoResolutionLabel = new JLabel();
	JComboBox videoResolution = new JComboBox(VideoResolution.values());

	@Text("ui.low")
	JLabel lowQuality = new JLabel();

	@Text("ui.high")
	JLabel highQuality = new JLabel();

	@Text("ui.customSettings")
	JCheckBox useCustomVideoSettings = new JCheckBox();

	@Text("ui.advancedPanel")
	JCollapsiblePanel advancedPanel = new JCollapsiblePanel(new BorderLayout());
	JMapTable videoParametersTable = new JMapTable();
	JLinkLabel ffmpegDocumentationLink = new JLinkLabel("http://ffmpeg.org/ffmpeg.html#Options", Msg.get("ui.ffmpegDocumentation"));

	public JVideoSettingsPanel(MileNixContext context) {
		this.context = context;
		init();
	}

	private void init() {
		Msg.maintainTranslated(this);

		videoQuality.setMajorTickSpacing(25);
		videoQuality.setMinorTickSpacing(5);
		videoQuality.setPaintTicks(true);
		// With snapping to the 5-step minor ticks, the value is always a multiple of 5.
		videoQuality.setSnapToTicks(true);
		// The integer keys map the ends of the slider to the low and high labels.
		Dictionary table = new Hashtable();
		table.put(0, lowQuality);
		table.put(100, highQuality);
		videoQuality.setLabelTable(table);
		videoQuality.setPaintLabels(true);

		videoParametersTable.setHeaderNames(Msg.get("ui.userVariablesNameColumn"), Msg.get("ui.userVariablesValueColumn"));
		TableColumnModel cm = videoParametersTable.getColumnModel();
		// The name column is kept between 60 and 100 pixels wide, so the value column gets the
		// remaining width.
		cm.getColumn(0).setMinWidth(60);
		cm.getColumn(0).setPreferredWidth(100);
		cm.getColumn(0).setMaxWidth(100);
		videoParametersTable.setSortKeys(false);

		new StateMonitor() {
			@Override
			public void onChange() {
				// The simple controls and the parameter table are never enabled at the same time.
				enable(!useCustomVideoSettings.isSelected(), videoQualityLabel, videoQuality, videoResolutionLabel, videoResolution);
				enable(useCustomVideoSettings.isSelected(), videoParametersTable);
				advancedPanel.setExpanded(useCustomVideoSettings.isSelected());

			}
		}.add(useCustomVideoSettings).done();

		new StateMonitor() {
			@Override
			public void onChange() {
				// Nothing is pushed to the processor while BeanBinder.isSynchingUI() reports true.
				if (!BeanBinder.isSynchingUI()) {

					VideoProcessor processor = context.getEngine().getVideoProcessor();
					processor.setVideoResolution((VideoResolution)videoResolution.getSelectedItem());
					if (!useCustomVideoSettings.isSelected()) {
						// Leaving custom mode drops the custom parameters. The table is then
						// refilled from the processor, so it always mirrors the processor after a
						// change.
						processor.setVideoParameters(null);
					}
					videoParametersTable.clear();
					videoParametersTable.putAll(processor.getVideoParameters());
				}
			}
		}.add(videoResolution).add(useCustomVideoSettings);

		new StateMonitor() {
			@Override
			public void onChange() {
				// For example, 80 shows the warning icon and 75 hides it.
				qualityPercentWarning.setVisible(videoQuality.getValue() > 75);
			}
		}.add(videoQuality).done();

		add("br hfill", warningPanel);
		add("br label", videoQualityLabel);
		add("tab", videoQuality);
		add(qualityPercentWarning);

		add("br label", videoResolutionLabel);
		add("tab", videoResolution);

		add("p", useCustomVideoSettings);

		advancedPanel.add(new JScrollPane(videoParametersTable));
		advancedPanel.add(ffmpegDocumentationLink, BorderLayout.SOUTH);

		add("br hfill vfill", advancedPanel);
		Config.getConfig().addPropertyChangeListener(this);
		// Applies the current video-support state once at startup; the event argument is never
		// read, so passing null works here.
		propertyChange(null);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		boolean videoSupportActive = Config.getConfig().isVideoSupported();
		warningPanel.setVisible(!videoSupportActive);
		videoQualityLabel.setVisible(videoSupportActive);
		videoQuality.setVisible(videoSupportActive);
		videoResolutionLabel.setVisible(videoSupportActive);
		videoResolution.setVisible(videoSupportActive);
		useCustomVideoSettings.setVisible(videoSupportActive);
		advancedPanel.setVisible(videoSupportActive);
		// Re-lays out the panel after the visibility changes.
		validate();
	}

}
