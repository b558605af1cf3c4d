/*
 * Holds the entries as a list of two-string rows in an inner model, which reports one row more
 * than the list as the empty row for adding. Edits pass through setValueAt, which adds, removes or
 * changes a row and re-sorts case-insensitively by name when a name changes and sorting is on;
 * putAll and setSortKeys sort as well. getMap reads the rows back with trimmed names.
 */
package se.dradedex.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * A two-column table editing a map of names to values. The last row is always empty: typing a
 * name there adds an entry. Emptying a name removes its entry. Rows are kept sorted by name
 * unless setSortKeys(false) keeps them in the order they came.
 */
public class JMapTable extends JTable {

  private final MapModel model = new MapModel();
  private boolean sortKeys = true;

  public JMapTable() {
    setModel(model);
    // Ends an edit in progress when focus leaves the table, so text typed but not yet confirmed is
    // stored before getMap is called.
    putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    setSurrendersFocusOnKeystroke(true);
    getTableHeader().setReorderingAllowed(false);
  }

  public void setHeaderNames(String keyName, String valueName) {
    model.names = new String[] { keyName, valueName };
    getColumnModel().getColumn(0).setHeaderValue(keyName);
    getColumnModel().getColumn(1).setHeaderValue(valueName);
    getTableHeader().repaint();
  }

  public void setSortKeys(boolean sortKeys) {
    this.sortKeys = sortKeys;
    model.sort();
  }

  public void clear() {
    model.rows.clear();
    model.fireTableDataChanged();
  }

  public void putAll(Map<?, ?> map) {
    for (Map.Entry<?, ?> e : map.entrySet()) {
      String key = String.valueOf(e.getKey());
      String value = e.getValue() != null ? e.getValue().toString() : "";
      // A key already present keeps its row and only takes the new value; the key is compared
      // untrimmed and case-sensitively.
      String[] row = model.find(key);
      if (row != null) {
        row[1] = value;
      } else {
        model.rows.add(new String[] { key, value });
      }
    }
    model.sort();
  }

  /**
   * The entries, in the order of the rows; rows with an empty name are left out.
   */
  public Map<String, String> getMap() {
    Map<String, String> map = new LinkedHashMap<>();
    for (String[] row : model.rows) {
      if (!row[0].trim().isEmpty()) {
        // Names are trimmed here but not in the rows, so " a" and "a" both map to "a" and the
        // later row's value wins.
        map.put(row[0].trim(), row[1]);
      }
    }
    return map;
  }

  private class MapModel extends AbstractTableModel {
    private final List<String[]> rows = new ArrayList<>();
    private String[] names = { "Name", "Value" };

    String[] find(String key) {
      for (String[] row : rows) {
        if (row[0].equals(key)) {
          return row;
        }
      }
      return null;
    }

    void sort() {
      if (sortKeys) {
        rows.sort((a, b) -> a[0].compareToIgnoreCase(b[0]));
      }
      fireTableDataChanged();
    }

    public int getRowCount() {
      // The index rows.size() is the empty row for new entries.
      return rows.size() + 1;
    }

    public int getColumnCount() {
      return 2;
    }

    @Override
    public String getColumnName(int column) {
      return names[column];
    }

    public Object getValueAt(int row, int column) {
      return row < rows.size() ? rows.get(row)[column] : "";
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      // In the empty row only the name can be typed; a value needs a name first.
      return isEnabled() && (row < rows.size() || column == 0);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
      String s = value != null ? value.toString() : "";
      if (row == rows.size()) {
        if (s.trim().isEmpty()) {
          return;
        }
        // With 2 rows, typing "x" in row 2 appends {"x", ""} to the list, and row 3 is announced
        // as the new empty row.
        rows.add(new String[] { s, "" });
        fireTableRowsInserted(row + 1, row + 1);
      } else if (column == 0 && s.trim().isEmpty()) {
        rows.remove(row);
        fireTableRowsDeleted(row, row);
        return;
      } else {
        rows.get(row)[column] = s;
      }
      // A new or changed name can move rows, so the whole table is refreshed rather than one cell.
      if (column == 0 && sortKeys) {
        sort();
        return;
      }
      fireTableCellUpdated(row, column);
    }
  }

}
