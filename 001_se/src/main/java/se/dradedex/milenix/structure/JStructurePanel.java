/*
 * Settings panel that chooses how an album's root folder is restructured: mirror the existing
 * folders, flatten them, sort alphabetically, or group by calendar date patterns. The choice is
 * kept as a "transformer" entry in the root folder's properties. When the frame's rootFolder
 * changes, the stored transformer selects the matching radio button. Later changes to the buttons
 * or pattern groups write a new transformer back and store the properties. The updatingUI flag
 * stops that restore from writing back, and a preview tree shows an example of the chosen layout.
 */
package se.dradedex.milenix.structure;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.StateMonitor;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.JSettingsWindow;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.Multilingual;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

public class JStructurePanel extends JPanel {
    private final JSettingsWindow parent;
    
    @Text("structure.title")
    JLabel structureLabel = new JLabel();
    @Text("structure.mirrorExisting")
    @ToolTipText("structure.mirrorExistingToolTip")
    private JRadioButton mirrorExisting = new JRadioButton("", true);
    @Text("structure.flat")
    @ToolTipText("structure.flatToolTip")
    private JRadioButton flat = new JRadioButton();
    @Text("structure.alphabetical")
    @ToolTipText("structure.alphabeticalToolTip")
    private JRadioButton alphabetical = new JRadioButton();
    @Text("structure.calendar")
    @ToolTipText("structure.calendarToolTip")
    private JRadioButton calendar = new JRadioButton();
    private JLabel description = new JLabel();
    private ButtonGroup structure = new ButtonGroup();
    {
        structure.add(mirrorExisting);
        structure.add(flat);
        structure.add(alphabetical);
        structure.add(calendar);
    }
    
    @Text("ui.example")
    private JLabel exampleLabel = new JLabel();

    /**
     * True only while the rootFolder listener restores the selection; saveStateIfChanged returns
     * at once while it is set, so a restore never writes back.
     */
    private boolean updatingUI = false;
    /**
     * Folder whose properties hold the choice; it is null until the frame reports one, and nothing
     * is saved while it is null.
     */
    private AlbumObject rootFolder;
    
    /**
     * Replaces the preview with a root holding one child per name. The loop rereads the row count
     * on each pass, so rows revealed by expansion are expanded too.
     */
    private void populateTreeWith(final String[] nodeNames) {
	final DefaultMutableTreeNode root = new DummyNode();
	for (String s: nodeNames) {
	    DummyNode node = new DummyNode(s);
	    root.add(node);
	}
	tree.setModel(new DefaultTreeModel(root));
	for (int i = 0; i < tree.getRowCount(); i++) {
	    tree.expandRow(i);
	}
    }

    private class MultilingualTree extends JTree implements Multilingual {
	private MultilingualTree() {
	    setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
	}
	
	@Override
	public Dimension getPreferredSize() {
	    return new Dimension(130, 200);
	}
	
	/**
	 * A language change rebuilds the preview for the current mode.
	 */
	public void languageUpdated() {
	    updateExample();
	}
    }
    private MultilingualTree tree = new MultilingualTree();
    
    private JDateGroupsPanel groupsPanel = new JDateGroupsPanel(tree);
    
    public JStructurePanel(JSettingsWindow parent) {
        this.parent = parent;
        
        init();
    }
    
    /**
     * Calendar hands the preview to the groups panel and returns before saving; a calendar choice
     * is saved from the patternGroups listener instead. The other modes show a fixed sample: an
     * empty root for flat, letters for alphabetical, and category names for mirroring existing
     * folders.
     */
    private void updateExample() {
        if (calendar.isSelected()) {
            groupsPanel.updateSample();
	    return;
	}
	    if (flat.isSelected()) {
		DefaultMutableTreeNode root = new DummyNode();
		tree.setModel(new DefaultTreeModel(root));
	    } else if (alphabetical.isSelected()) {
		populateTreeWith(new String[]{"A", "B", "C"});
	    } else {
		populateTreeWith(new String[]{"Nature", "Street", "Macro", "Sports"});
	    }
	saveStateIfChanged();
    }
    
    /**
     * Returns the first selected button in the group, or null when none is selected.
     */
    private AbstractButton getSelectedButton(ButtonGroup bg) {
        Enumeration e = bg.getElements();
        while (e.hasMoreElements()) {
            AbstractButton b = (AbstractButton) e.nextElement();
            if (b.isSelected()) {
                return b;
            }
        }
        return null;
    }
    
    private void init() {
        Msg.maintainTranslated(this);
        
        // The title sits between a 10-pixel outer margin and 8-pixel inner padding.
        Border title = new TitledBorder(Msg.get("structure.title"));
        Border outer = BorderFactory.createEmptyBorder(10, 10, 10, 10);
        Border inner = BorderFactory.createEmptyBorder(8, 8, 8, 8);
        Border cmp = BorderFactory.createCompoundBorder(outer, title);
        setBorder(BorderFactory.createCompoundBorder(cmp, inner));
        
        // A change of pattern groups relays out the panel and saves, which is how a calendar
        // transformer gets written.
        groupsPanel.addPropertyChangeListener("patternGroups", e -> {
            validate();
            saveStateIfChanged();
        });
        
        new StateMonitor() {

            @Override
            public void onChange() {
                // The selected button's tooltip doubles as its description. Rebuilding the preview
                // then also saves for the non-calendar modes.
                AbstractButton sel = getSelectedButton(structure);
                if (sel != null) {
                    description.setText(sel.getToolTipText());
                }
                updateExample();
            }
        }
        .add(mirrorExisting)
        .add(flat)
        .add(alphabetical)
        .add(calendar)
        .done();

        setLayout(new BorderLayout());
        
        ControlPanel eastPanel = new ControlPanel();
        eastPanel.add(exampleLabel);
        eastPanel.add("br hfill vfill", new JScrollPane(tree));
        add(eastPanel, "East");
        
        Box centerPanel = Box.createVerticalBox();
        Box buttons = Box.createHorizontalBox();
        buttons.setAlignmentX(0);
        buttons.add(mirrorExisting);
        buttons.add(flat);
        buttons.add(alphabetical);
        buttons.add(calendar);
        centerPanel.add(buttons);
        centerPanel.add(Box.createVerticalStrut(8));
        centerPanel.add(description);
        centerPanel.add(Box.createVerticalStrut(20));
        centerPanel.add(groupsPanel);
        centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
        add(centerPanel, "Center");
        
        ComponentUtilities.whenSelectedEnable(calendar, groupsPanel);
        
        // Loads the stored choice for a newly set root folder. A null folder or a missing
        // transformer selects mirroring, and a transformer of any other type leaves the current
        // button unchanged.
        parent.parent.addPropertyChangeListener("rootFolder", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updatingUI = true;
                rootFolder = (AlbumObject) evt.getNewValue();
                if (rootFolder != null) {
                    Transformer transformer = (Transformer) rootFolder.getProperties().get("transformer");
                    if (transformer == null) {
                        mirrorExisting.setSelected(true);
                    } else if (transformer instanceof FlattenTransformer) {
                        flat.setSelected(true);
                    } else if (transformer instanceof AlphabeticalTransformer) {
                        alphabetical.setSelected(true);
                    } else if (transformer instanceof CalendarTransformer) {
                        calendar.setSelected(true);
                        CalendarTransformer calTrans = (CalendarTransformer) transformer;
                        // Calendar also restores its saved pattern groups into the panel.
                        groupsPanel.setPatternGroups(calTrans.getPatternGroups());
                    }
                } else {
                    mirrorExisting.setSelected(true);
                }
                updatingUI = false;
            }
        });
    }
    
    /**
     * Writes the selection as a transformer only when it differs, by equals, from the stored one;
     * an equal transformer returns without storing. Mirroring removes the entry, and does nothing
     * when there is no entry.
     */
    public void saveStateIfChanged() {
        if (updatingUI || rootFolder == null) return;

        AlbumObjectProperties props = rootFolder.getProperties();
        Transformer oldTransformer = (Transformer) props.get("transformer");
        
        if (mirrorExisting.isSelected()) {
            if (oldTransformer == null) return;
            props.remove("transformer");
        } else if (flat.isSelected()) {
            Transformer newTransformer = new FlattenTransformer();
            if (newTransformer.equals(oldTransformer)) return;
            props.put("transformer", newTransformer);
        } else if (alphabetical.isSelected()) {
            Transformer newTransformer = new AlphabeticalTransformer();
            if (newTransformer.equals(oldTransformer)) return;
            props.put("transformer", newTransformer);
        } else {
            // The new calendar transformer carries the panel's current pattern groups before it is
            // compared with the stored one.
            CalendarTransformer calTrans = new CalendarTransformer();
            calTrans.setPatternGroups(groupsPanel.getPatternGroups());
            if (calTrans.equals(oldTransformer)) return;
            props.put("transformer", calTrans);
        }
        
        // A FileNotFoundException from storing is shown in a friendly dialog; the property change
        // made above stays in the in-memory properties.
        try {
            props.store(true);
        } catch (FileNotFoundException ex) {
            Debug.showFriendlyErrorDialog(JStructurePanel.this, ex);
        }
    }
    
}
