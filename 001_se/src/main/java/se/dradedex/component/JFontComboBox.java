package se.dradedex.component;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingUtilities;

/**
 * A combo box with all available fonts listed. The names are also rendered
 * in the font. The model used in this combo box loads all available fonts in
 * the background. The data is added after creation of the combo box, so the
 * initial data does not contain the available fonts, but will get filled in
 * when the fonts are loaded.
 *
 */
public class JFontComboBox extends JComboBox<String> {
	
	/**
	 * Creates a new combo box with a model that will list the available fonts.
	 */
	public JFontComboBox() {
		super(new FontModel());
		init();
	}
	
	@Override
	public void setSelectedItem(Object anObject) {
		// A name not yet in the list is added first. A font selected before loading ends, or one
		// not installed, then still shows as an item.
		if (anObject != null && !getFontModel().names.contains((String)anObject)) {
			addItem((String)anObject);
		}
		super.setSelectedItem(anObject);
	}
	
	private FontModel getFontModel() {
		return (FontModel)getModel();
	}
	
	private void init() {
		setMaximumRowCount(20);
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (label != null && value != null) {
					label.setFont(new Font(value.toString(), Font.PLAIN, 14));
					label.setToolTipText(value.toString());
				}
				// While the background thread is still loading, each entry gets a trailing " ..."
				// marker.
				if (getFontModel().isLoadingFonts()) {
					label.setText(label.getText() + " ...");
				}
				return label;
			}
		});
	}
	
	private static class FontModel extends AbstractListModel<String> implements MutableComboBoxModel<String> {
		
		private Set<String> names = new TreeSet<String>();
		private String[] namesArray;
		private String selectedObject;
		private boolean loadingFonts = true;
		
		public FontModel() {
			init();
		}
		
		private void init() {
			Thread fontAdderThread = new Thread("Font adder") {
				public void run() {
					// Runs on a low-priority daemon thread, so listing font families neither
					// delays construction nor keeps the JVM running. The model itself changes on
					// the event thread only, like the selections and additions made there.
					final String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							addItems(families);
							loadingFonts = false;
							// SansSerif becomes the default only when nothing was selected while loading.
							if (selectedObject == null) {
								setSelectedItem("SansSerif");
							}
						}
					});
				}
			};
			fontAdderThread.setDaemon(true);
			fontAdderThread.setPriority(Thread.MIN_PRIORITY);
			fontAdderThread.start();
		}
		
		private void addItems(String[] items) {
			// A new sorted set and array are built aside and then swapped in, rather than filled
			// in place. TreeSet keeps names sorted and drops duplicates.
			Set<String> newSet = new TreeSet<String>(names);
			newSet.addAll(Arrays.asList(items));
			String[] array = new String[newSet.size()];
			int i = 0;
			for (String item : newSet) {
				array[i++] = item;
			}
			namesArray = array;
			names = newSet;
			// The whole range is announced, since new names can land anywhere in the sorted order.
			fireIntervalAdded(this, 0, names.size() - 1);
		}
		
		public boolean isLoadingFonts() {
			return loadingFonts;
		}
		
		@Override
		public int getSize() {
			return names.size();
		}
		
		@Override
		public String getElementAt(int index) {
			return namesArray[index];
		}
		
		@Override
		public void addElement(String item) {
			addItems(new String[] {item});
		}
		
		/**
		 * Removal and indexed insertion are ignored, so the list only grows and stays sorted.
		 */
		@Override
		public void removeElement(Object obj) {
			// Do nothing;
		}
		
		@Override
		public void insertElementAt(String item, int index) {
			// Do nothing;
		}
		
		@Override
		public void removeElementAt(int index) {
			// Do nothing;
		}
		
		@Override
		public void setSelectedItem(Object anObject) {
			if (anObject != null && !names.contains((String)anObject)) {
				addElement((String)anObject);
			}
			// Listeners hear only of real selection changes. Index -1 marks a selection change
			// rather than a change of contents.
			if ((selectedObject != null && !selectedObject.equals(anObject)) || (selectedObject == null && anObject != null)) {
		        selectedObject = (String)anObject;
		       fireContentsChanged(this, -1, -1);
		     }
		}
		
		@Override
		public Object getSelectedItem() {
			return selectedObject;
		}
	}
}
