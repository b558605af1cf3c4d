/*
 * Builds three place levels, each a label and a combo box over the same six patterns, defaulting
 * to country, then city, then none. getPatternGroups reads the selections in order. Any change
 * runs changed(), which recomputes the list, rebuilds the sample tree from four fixed places
 * through PlaceFormat and DummyNode.getOrAdd, and fires "patternGroups". The combos hold the raw
 * patterns while a renderer shows them in words through describe. languageUpdated relabels the
 * levels and repaints the combos.
 */
package se.dradedex.milenix.structure;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

import se.dradedex.milenix.Msg;
import se.dradedex.milenix.PlaceService;
import se.dradedex.util.Multilingual;

/**
 * Chooses the folder levels of grouping by place, e.g. a folder per country holding a folder per
 * city. Each change fires "patternGroups" and redraws a sample tree of folders.
 */
public class JPlaceGroupsPanel extends JPanel implements Multilingual {

    /**
     * The empty string is the choice of no level; a combo box that cannot be edited rejects any
     * item not in this array.
     */
    private static final String[] PATTERNS = {
        PlaceFormat.COUNTRY, PlaceFormat.REGION, PlaceFormat.CITY,
        PlaceFormat.CITY + ", " + PlaceFormat.REGION,
        PlaceFormat.COUNTRY + " - " + PlaceFormat.REGION, "" };
    /**
     * Three places share a country, so the country level shows folders merging: with the defaults
     * the sample is Sweden holding Gothenburg, Stockholm and Uppsala, and France holding Lyon.
     */
    private static final PlaceService.Place[] SAMPLES = {
        new PlaceService.Place("Gothenburg", "Västra Götaland", "Sweden"),
        new PlaceService.Place("Stockholm", "Stockholm", "Sweden"),
        new PlaceService.Place("Uppsala", "Uppsala", "Sweden"),
        new PlaceService.Place("Lyon", "Auvergne-Rhône-Alpes", "France") };

    private final JTree sampleTree;
    private final List<JLabel> labels = new ArrayList<JLabel>();
    private final List<JComboBox<String>> levels = new ArrayList<JComboBox<String>>();
    /**
     * The list last reported, kept as the old value of the next event.
     */
    private List<String> patternGroups;

    public JPlaceGroupsPanel(JTree sampleTree) {
        super(new GridBagLayout());
        this.sampleTree = sampleTree;
        setOpaque(false);
        // Its length sets the number of levels, and labels and levels are filled in step from it.
        String[] defaults = { PlaceFormat.COUNTRY, PlaceFormat.CITY, "" };
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        for (int i = 0; i < defaults.length; i++) {
            JLabel label = new JLabel();
            JComboBox<String> combo = new JComboBox<String>(PATTERNS);
            // Only the display changes; the items stay patterns, so getPatternGroups and
            // setPatternGroups work with patterns, not words.
            combo.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
                    return super.getListCellRendererComponent(list, describe((String) value), index, sel, focus);
                }
            });
            // Set before any listener is attached, so the defaults fire no event.
            combo.setSelectedItem(defaults[i]);
            c.gridy = i;
            c.gridx = 0;
            add(label, c);
            c.gridx = 1;
            add(combo, c);
            labels.add(label);
            levels.add(combo);
        }
        patternGroups = getPatternGroups();
        for (JComboBox<String> combo : levels) {
            combo.addActionListener(e -> changed());
        }
        languageUpdated();
    }

    /**
     * The pattern in words, e.g. "Country - Region".
     */
    private static String describe(String pattern) {
        // The empty pattern, a level left out, is shown as the word for none.
        if (pattern.length() == 0) {
            return Msg.get("ui.none");
        }
        // Each placeholder becomes its translated word, so "{city}, {region}" reads as the words
        // for city and region joined by a comma.
        return pattern.replace(PlaceFormat.CITY, Msg.get("place.city"))
                .replace(PlaceFormat.REGION, Msg.get("place.region"))
                .replace(PlaceFormat.COUNTRY, Msg.get("place.country"));
    }

    private void changed() {
        List<String> old = patternGroups;
        patternGroups = getPatternGroups();
        updateSample();
        firePropertyChange("patternGroups", old, patternGroups);
    }

    /**
     * The PlaceFormat pattern of each level, outermost first; an empty pattern is a level left
     * out.
     */
    public List<String> getPatternGroups() {
        List<String> groups = new ArrayList<String>();
        for (JComboBox<String> combo : levels) {
            groups.add((String) combo.getSelectedItem());
        }
        return groups;
    }

    /**
     * Choose the levels again, e.g. those remembered from last time.
     */
    public void setPatternGroups(List<String> groups) {
        // Bounded by both sizes, so extra patterns are ignored and a shorter list leaves the lower
        // levels as they are; a pattern not in PATTERNS leaves its level unchanged.
        for (int i = 0; i < levels.size() && i < groups.size(); i++) {
            levels.get(i).setSelectedItem(groups.get(i));
        }
        // Runs once more after the loop, so the sample is redrawn even when no selection changed.
        changed();
    }

    /**
     * Show in the sample tree where pictures from a few places would go.
     */
    public void updateSample() {
        DummyNode root = new DummyNode();
        for (PlaceService.Place place : SAMPLES) {
            DummyNode node = root;
            for (String pattern : getPatternGroups()) {
                if (pattern.length() > 0) {
                    // A new PlaceFormat per level and place; for example "{country} - {region}"
                    // turns Lyon into "France - Auvergne-Rhône-Alpes".
                    node = node.getOrAdd(new PlaceFormat(pattern).format(place));
                }
            }
        }
        // The model is replaced on every change; the loop re-reads getRowCount so newly shown rows
        // are expanded too.
        sampleTree.setModel(new DefaultTreeModel(root));
        for (int i = 0; i < sampleTree.getRowCount(); i++) {
            sampleTree.expandRow(i);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // labels and levels are filled together in the constructor, so the same index is valid in
        // both.
        for (int i = 0; i < levels.size(); i++) {
            levels.get(i).setEnabled(enabled);
            labels.get(i).setEnabled(enabled);
        }
    }

    public void languageUpdated() {
        for (int i = 0; i < labels.size(); i++) {
            // The level number is passed to Msg counting from 1, so the first label is level 1.
            labels.get(i).setText(Msg.get("organize.placeLevel", i + 1) + ":");
        }
        for (JComboBox<String> combo : levels) {
            combo.repaint();
        }
    }
}
