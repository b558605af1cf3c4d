/*
 * Rebuilds a column of check boxes, one per filter class the engine holds, each time the tab is
 * shown or a new root object is set. A box's initial state comes from the root's "excludedFilters"
 * set. Each tick or untick rewrites that set and stores the root's properties at once. The engine
 * is taken from the settings window's parent, so without a parent or engine the list holds only
 * the no-effects label.
 */
package se.dradedex.milenix;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import se.dradedex.component.ControlPanel;
import se.dradedex.util.Debug;
import se.dradedex.util.annotations.Text;

/**
 * The settings window's effects tab: the image effects the skin and plug-ins have added to the
 * engine, each with a box to apply it to this album or not. Effects left out are kept as class
 * names in the root folder's "excludedFilters" property, which the engine skips.
 */
public class JImageEffectsPanel extends ControlPanel {
    private final JSettingsWindow window;
    /**
     * The object whose properties hold the exclusions; while it is null every box is disabled.
     */
    private AlbumObject root;

    @Text("ui.effectsInfo")
    JLabel infoLabel = new JLabel();
    @Text("ui.noEffects")
    JLabel noEffectsLabel = new JLabel();
    private final ControlPanel effectsPanel = new ControlPanel();

    public JImageEffectsPanel(JSettingsWindow window) {
        this.window = window;
        Msg.maintainTranslated(this);
        add("br hfill", infoLabel);
        add("p hfill", effectsPanel);
        // Refreshing on show picks up effects that the skin or plug-ins added after the panel was
        // built.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                refresh();
            }
        });
    }

    public void setAlbumObject(AlbumObject root) {
        this.root = root;
        refresh();
    }

    /** Lists the engine's effects by class, with the stages each runs in */
    private void refresh() {
        effectsPanel.removeAll();
        // The LinkedHashMap keeps classes in the order first met across stages 1 to 5, and the
        // TreeSet keeps each class's stages sorted; a class found in stages 4 and 1 shows as "[1,
        // 4]".
        Map<String, Set<Integer>> effects = new LinkedHashMap<>();
        AlbumBean engine = window.parent != null ? window.parent.engine : null;
        if (engine != null) {
            // A class registered in several stages, or as several instances, gets one entry, so
            // one box covers it in all stages.
            for (int stage = 1; stage <= 5; stage++)
                for (Iterator<JAFilter> it = engine.filterIterator(stage); it.hasNext();)
                    effects.computeIfAbsent(it.next().getClass().getName(), k -> new TreeSet<>()).add(stage);
        }
        Set<String> excluded = getExcluded();
        for (Map.Entry<String, Set<Integer>> e : effects.entrySet()) {
            final String className = e.getKey();
            // The short name follows the last dot; a class with no package keeps its whole name,
            // because lastIndexOf gives -1 and the substring starts at 0.
            String name = className.substring(className.lastIndexOf('.') + 1);
            JCheckBox box = new JCheckBox(name, !excluded.contains(className));
            box.setToolTipText(className + " " + Msg.get("ui.effectStages", e.getValue().toString()));
            box.setEnabled(root != null);
            // Each change reads the stored set again instead of holding a copy, so changes made
            // through different boxes don't overwrite each other.
            box.addActionListener(ev -> setExcluded(className, !box.isSelected()));
            effectsPanel.add("br", box);
        }
        if (effects.isEmpty())
            effectsPanel.add("br", noEffectsLabel);
        effectsPanel.revalidate();
        effectsPanel.repaint();
    }

    @SuppressWarnings("unchecked")
    private Set<String> getExcluded() {
        Object value = root != null ? root.getProperties().get("excludedFilters") : null;
        // The result is a copy, so changing it alters nothing until setExcluded puts it back; a
        // missing value, or one that is not a Set, counts as no exclusions.
        return value instanceof Set ? new TreeSet<>((Set<String>) value) : new TreeSet<>();
    }

    private void setExcluded(String className, boolean exclude) {
        Set<String> excluded = getExcluded();
        if (exclude)
            excluded.add(className);
        else
            excluded.remove(className);
        AlbumObjectProperties props = root.getProperties();
        // When nothing is left excluded the property is removed rather than stored as an empty
        // set.
        if (excluded.isEmpty())
            props.remove("excludedFilters");
        else
            props.put("excludedFilters", excluded);
        try {
            // If storing fails the error is shown, but the box keeps its new state.
            props.store();
        } catch (FileNotFoundException ex) {
            Debug.showErrorDialog(this, ex);
        }
    }
}
