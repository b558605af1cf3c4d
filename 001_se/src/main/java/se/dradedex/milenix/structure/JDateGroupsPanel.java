/*
 * Lets the user pick a year pattern and a month pattern in two combo boxes, and getPatternGroups
 * reads them into a two-item list, outermost first. Any selection change goes through changed(),
 * which recomputes that list, rebuilds the caller's sample tree from four fixed dates, and fires
 * "patternGroups" with the old and new lists. The constructor sets the default selections and
 * stores the first list before attaching the listeners, so the defaults fire nothing.
 */
package se.dradedex.milenix.structure;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

import se.dradedex.milenix.Msg;
import se.dradedex.util.Multilingual;

/**
 * Chooses the folder levels of grouping by date: a year level and a month level below it. Each
 * change fires "patternGroups" and redraws a sample tree of folders.
 */
public class JDateGroupsPanel extends JPanel implements Multilingual {

    private final JTree sampleTree;
    private final JLabel yearLabel = new JLabel();
    private final JLabel monthLabel = new JLabel();
    private final JComboBox<YearOptions> year = new JComboBox<>(YearOptions.values());
    private final JComboBox<MonthOptions> month = new JComboBox<>(MonthOptions.values());
    /**
     * The list last reported; it becomes the old value of the next event, and because lists
     * compare by content, a change that leaves the same patterns fires no event.
     */
    private List<String> patternGroups;

    public JDateGroupsPanel(JTree sampleTree) {
        super(new GridBagLayout());
        this.sampleTree = sampleTree;
        setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 4);
        c.anchor = GridBagConstraints.WEST;
        add(yearLabel, c);
        c.gridx = 1;
        add(year, c);
        c.gridx = 0;
        c.gridy = 1;
        add(monthLabel, c);
        c.gridx = 1;
        add(month, c);
        year.setSelectedItem(YearOptions.FOUR_DIGIT_YEAR);
        month.setSelectedItem(MonthOptions.TWO_DIGIT_MONTH);
        patternGroups = getPatternGroups();
        // Attached only after the defaults are selected and patternGroups is stored.
        year.addActionListener(e -> changed());
        month.addActionListener(e -> changed());
        languageUpdated();
    }

    private void changed() {
        // Must be read before patternGroups is overwritten, or the event would carry the new list
        // as both values.
        List<String> old = patternGroups;
        patternGroups = getPatternGroups();
        updateSample();
        firePropertyChange("patternGroups", old, patternGroups);
    }

    /**
     * The SimpleDateFormat pattern of each level, outermost first; an empty pattern is a level
     * left out.
     */
    public List<String> getPatternGroups() {
        List<String> groups = new ArrayList<String>();
        groups.add(((YearOptions) year.getSelectedItem()).getPattern());
        groups.add(((MonthOptions) month.getSelectedItem()).getPattern());
        return groups;
    }

    /**
     * Choose the levels again, e.g. those remembered from last time. Patterns that match no
     * option leave that level as it is.
     */
    public void setPatternGroups(List<String> groups) {
        // forPattern gives null for a pattern that matches no option, so that level keeps its
        // choice; for example ["yyyy", "MMM"] sets the year to four digits and leaves the month as
        // it is.
        if (groups.size() > 0 && YearOptions.forPattern(groups.get(0)) != null) {
            year.setSelectedItem(YearOptions.forPattern(groups.get(0)));
        }
        if (groups.size() > 1 && MonthOptions.forPattern(groups.get(1)) != null) {
            month.setSelectedItem(MonthOptions.forPattern(groups.get(1)));
        }
        // Runs even when neither level was changed, so the sample is redrawn and listeners get the
        // current list.
        changed();
    }

    /**
     * Show in the sample tree where a few pictures taken on different days would go.
     */
    public void updateSample() {
        DummyNode root = new DummyNode();
        // The dates are relative to the current year, so the sample always shows last year and
        // this year.
        int thisYear = new GregorianCalendar().get(Calendar.YEAR);
        // With "yyyy" and "MM" in year Y, these give Y-1/12, Y/01 twice (merged by getOrAdd) and
        // Y/03: two year folders holding three month folders.
        Date[] samples = {
            new GregorianCalendar(thisYear - 1, Calendar.DECEMBER, 24).getTime(),
            new GregorianCalendar(thisYear, Calendar.JANUARY, 3).getTime(),
            new GregorianCalendar(thisYear, Calendar.JANUARY, 17).getTime(),
            new GregorianCalendar(thisYear, Calendar.MARCH, 8).getTime() };
        for (Date date : samples) {
            DummyNode node = root;
            for (String pattern : getPatternGroups()) {
                // An empty pattern skips the level, so with no year level the month folders sit
                // directly under the root.
                if (pattern.length() > 0) {
                    node = node.getOrAdd(new SimpleDateFormat(pattern).format(date));
                }
            }
        }
        sampleTree.setModel(new DefaultTreeModel(root));
        // getRowCount is read again on each pass, so rows that appear as parents expand are
        // expanded too, opening every level.
        for (int i = 0; i < sampleTree.getRowCount(); i++) {
            sampleTree.expandRow(i);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        year.setEnabled(enabled);
        month.setEnabled(enabled);
        yearLabel.setEnabled(enabled);
        monthLabel.setEnabled(enabled);
    }

    public void languageUpdated() {
        yearLabel.setText(Msg.get("organize.yearFolders") + ":");
        monthLabel.setText(Msg.get("organize.monthFolders") + ":");
        // The combo items show their options' toString, which looks text up through Msg for the
        // empty option, so a repaint picks up the new language.
        year.repaint();
        month.repaint();
    }
}
