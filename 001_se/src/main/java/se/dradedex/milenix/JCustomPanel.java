package se.dradedex.milenix;

import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Properties;

import se.dradedex.component.ControlPanel;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;
import se.dradedex.util.Debug;
import se.dradedex.util.MapBinder;
import se.dradedex.util.PropertyBinder;

/**
 * A custom edit panel tab whose component values are loaded from and saved to
 * the properties of the current album object.
 */
public class JCustomPanel extends ControlPanel implements EditListener2 {
	protected MileNixContext context;
	protected PluginContext pc;
	protected EditPanel editPanel;
	private Properties initiatedValues;
	private Map<String, Object> loadedState;
	protected AlbumObject currentAO;

	public JCustomPanel(MileNixContext context) {
		this.context = context;
		this.pc = context.getPluginContext();
		this.editPanel = pc.getEditPanel();
		setBackground(MileNixColor.text);
		setOpaque(true);
		// On a skin change the panel takes itself out of the edit panel.
		context.getFrame().addMileNixListener(new MileNixAdapter() {
			@Override
			public void skinChanged(MileNixEvent e) {
				editPanel.removeCustomTab(JCustomPanel.this);
				editPanel.removeEditListener(JCustomPanel.this);
			}
		});
	}

	@Override
	public void setAlbumObject(AlbumObject ao) {
		// Save before switching objects so pending edits go to the previous object, not the new
		// one.
		saveUI();
		currentAO = ao;
		loadUI();
	}

	/**
	 * On the first call, reads the default properties from the custom panel and
	 * registers this panel as edit listener.
	 */
	private void initUI() {
		// The first call snapshots the panel's default values; later calls reset to them first, so
		// fields missing from the next object's properties don't keep the previous object's
		// values.
		if (initiatedValues == null) {
			initiatedValues = PropertyBinder.getProperties(this);
			editPanel.addEditListener(this);
		} else {
			// On second and later call
			// we restore the initial values.
			PropertyBinder.syncUI(initiatedValues, this);
		}
	}

	/**
	 * While true, saveUI does nothing, so events fired while loading cannot write half-loaded
	 * values back.
	 */
	private boolean loadingUI = false;

	protected boolean isLoadingUI() {
		return loadingUI;
	}

	/**
	 * Loads the UI from the properties of the current album object.
	 */
	protected void loadUI() {
		try {
			loadingUI = true;
			initUI();
			if (currentAO != null) {
				AlbumObjectProperties props = currentAO.getProperties();
				props.loadUI(this);
				// Snapshot used by saveUI to detect whether anything changed.
				loadedState = MapBinder.getMap(this);
			}
		} finally {
			// Reset even if loading throws, or saving would stay disabled.
			loadingUI = false;
		}
	}

	/**
	 * Reinitializes the UI from the current album object.
	 */
	protected void init() {
		loadUI();
	}

	/**
	 * Reads the panel properties and writes them to the current AO.
	 */
	protected void saveUI() {
		if (currentAO == null || loadingUI)
			return;
		Map<String, Object> currentState = MapBinder.getMap(this);
		// Writes only when the panel differs from what was loaded; a missing snapshot never
		// equals, so it saves.
		if (!currentState.equals(loadedState)) {
			AlbumObjectProperties props = currentAO.getProperties();
			try {
				props.saveUI(this);
			} catch (FileNotFoundException ex) {
				// A write failure is shown to the user and not rethrown.
				Debug.showFriendlyErrorDialog(this, ex);
			}
		}
	}

	@Override
	public void saveState() {
		saveUI();
	}
}
