/*
 * Shows a read-only text summary of an album item's camera EXIF data in a custom tab of the edit
 * panel. setAlbumObject stores the item, adds or removes the tab depending on whether the item is
 * a folder, and fills the text area from toString. toString builds the summary line by line from
 * the IFD0 and SubIFD directories, plus the Nikon type 2 maker-note directory when present. The
 * showing flag records whether the tab is currently registered.
 */
package net.milenix.jcamerainfo;

import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Descriptor;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDescriptor;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.makernotes.NikonType2MakernoteDirectory;

import java.awt.BorderLayout;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.EditListener;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.PluginContext;

@SuppressWarnings("serial")
public class JCameraInfoPanel extends JPanel implements EditListener {
	private AlbumObject ao;
	private JTextArea content = new JTextArea();
	private DecimalFormat twoDec = new DecimalFormat("0.##");
	private ImageInfoFormatter formatter = new ImageInfoFormatter();
	private PluginContext context;
	/**
	 * True while this panel is added as a custom tab, so the tab is added or removed only on a
	 * change of state.
	 */
	private boolean showing = false;

	public JCameraInfoPanel(PluginContext context) {
		this.context = context;
		init();
	}

	@SuppressWarnings("unchecked")
	@Override
	public String toString() {
		if (ao == null) {
			return "";
		}
		// When meta is null, both guarded blocks below are skipped and only the name line is
		// returned.
		Metadata meta = ao.getMetadata().getMetadata();
		formatter.setMetadata(meta);
		StringBuilder buf = new StringBuilder();
		buf.append(ao.getName() + "\n");
		
		ExifIFD0Directory ifd0Dir = null;
		if (meta != null && meta.containsDirectoryOfType(ExifIFD0Directory.class)) {
			ifd0Dir = meta.getFirstDirectoryOfType(ExifIFD0Directory.class);
			// Without a model tag the summary stops after the file name.
			if (!ifd0Dir.containsTag(ExifIFD0Directory.TAG_MODEL)) {
				return buf.toString();
			}
		}
		if (meta != null && meta.containsDirectoryOfType(ExifSubIFDDirectory.class)) {
			ExifSubIFDDirectory dir = meta.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
			ExifSubIFDDescriptor desc = new ExifSubIFDDescriptor(dir);
			ExifIFD0Descriptor ifd0Desc = new ExifIFD0Descriptor(ifd0Dir);

			try {
				buf.append(dir.getDescription(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL) + "\n");
				buf.append(ifd0Desc.getDescription(ExifIFD0Directory.TAG_MAKE) + " - " + ifd0Desc.getDescription(ExifIFD0Directory.TAG_MODEL) + "\n");
				
				Directory nikon = null;
				// Lens and camera white balance come only from the Nikon type 2 maker notes, so
				// those parts are left out for other images.
				if (meta.containsDirectoryOfType(NikonType2MakernoteDirectory.class)) {
					nikon = meta.getFirstDirectoryOfType(NikonType2MakernoteDirectory.class);
				}
				if (nikon != null) {
			        buf.append(nikon.getDescription(NikonType2MakernoteDirectory.TAG_LENS) + "\n");
				}
		        if (dir.containsTag(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH)) {
			        // Size in MB with at most two decimals and no trailing zeros: 1,572,864 bytes
			        // / 1024 / 1024 gives "1.5", and 3,145,728 bytes gives "3".
			        buf.append("(" + dir.getInt(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH) + " x " + dir.getInt(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT) + ") - " + 
			        		twoDec.format(ao.getFile().length() / 1024f / 1024f) + " MB \n");
		        }
				buf.append(desc.getFocalLengthDescription());
				String focalLength35mm = formatter.format35mmEq(ifd0Dir, dir);
				// A null result leaves out the bracketed 35mm equivalent, but the focal length
				// line still ends with a newline.
				if (focalLength35mm != null) {
					buf.append(" (∼" + focalLength35mm + ")");
				}
				buf.append('\n');
				buf.append(desc.getExposureModeDescription() + " (ISO " + desc.getIsoEquivalentDescription() + ")\n");
				buf.append(desc.getExposureTimeDescription() + " - " + desc.getFNumberDescription() + "\n");
				buf.append(desc.getExposureBiasDescription() + " - " + dir.getDescription(ExifSubIFDDirectory.TAG_WHITE_BALANCE_MODE));
				if (nikon != null) {
					buf.append("(" + nikon.getDescription(NikonType2MakernoteDirectory.TAG_CAMERA_WHITE_BALANCE) + ")");
				}
			} catch (MetadataException ex) {
				// A failing getInt on width or height discards the partial text, and an error
				// message is shown instead.
				System.err.println(ex);
				return "Error extracting metadata";
			}
		}
		return buf.toString();
	}

	public void setAlbumObject(AlbumObject ao) {
		this.ao = ao;
		// A null item, or a folder while the tab is shown, removes the tab without updating the
		// text.
		if (ao == null || (ao.isFolder() && showing)) {
			context.getEditPanel().removeCustomTab(this);
			showing = false;
		} else {
			if (!ao.isFolder() && !showing) {
				context.getEditPanel().addCustomTab(Msg.get("edit.camera"), this);
				showing = true;
			}
			// Also reached for a folder while the tab is hidden, so the text still refreshes then.
			content.setText(toString());
		}
	}

	private void init() {
		setLayout(new BorderLayout());
		content.setOpaque(false);
		// Borrows a text field's font so the area matches input fields; it is shrunk to 11 points
		// below.
		content.setFont(new JTextField().getFont());
		content.setForeground(MileNixColor.textSublimeText);
		setBackground(MileNixColor.text);
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		content.setFont(content.getFont().deriveFont(11f));
		content.setEditable(false);
		// Lists the lines in the order toString writes them.
		content.setToolTipText("<html>File name<br>Original date<br>Camera make - model<br>Lens type (if available)<br>(Pixel size) - Disk size<br>Focal length (35mm equivalent)<br>" +
				"Exposure mode (ISO equivalent)<br>Exposure time - FNumber<br>Exposure bias - W. bal. mode (Temp)</html>");
		add(content, BorderLayout.CENTER);
		validate();
	}
}
