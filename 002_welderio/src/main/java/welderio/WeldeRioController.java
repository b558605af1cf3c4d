/*
 * Runs the XMP Injector dialog on the JavaFX thread. chooseFile or readFile loads a text table
 * into rows, and fillChoices turns its columns into choices for each target property. inject then
 * walks the data rows on a background Task, matches each row to a project picture and writes the
 * mapped cells through XmpManager. setStage, setContext and postInit must be called before the
 * handlers run, since postInit builds the choosers that column and inject read. Results go to the
 * log area, and the explorer is refreshed on the Swing thread at the end.
 */
package welderio;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

import net.milenix.io.AutoDetectingFileReader;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.PluginContext;

/**
 * The XMP Injector window (WeldeRio.fxml): reads a database export or CSV file with one row per
 * picture, lets the user map its columns to XMP properties, and writes them into the project's
 * pictures that the file-name column names, through XmpManager.
 */
public class WeldeRioController {

    /** The XMP properties a column can be mapped to; fileName picks the picture of a row. */
    private static final String[] TARGETS = { "fileName", "title", "description", "keywords", "creator", "rights",
            "rightsURL", "rating", "price", "label" };

    @FXML private Label fileLabel;
    @FXML private TextField filePath;
    @FXML private Button chooseButton;
    @FXML private CheckBox headerRow;
    @FXML private Label mappingLabel;
    @FXML private GridPane mapping;
    @FXML private CheckBox overwrite;
    @FXML private ProgressBar progress;
    @FXML private TextArea log;
    @FXML private Button injectButton;
    @FXML private Button closeButton;

    private Stage stage;
    private PluginContext context;
    private File file;
    /**
     * All parsed rows, including the header row when there is one. readFile replaces it;
     * fillChoices and inject read it.
     */
    private List<String[]> rows = new ArrayList<String[]>();
    /**
     * Keyed by target name in TARGETS order, so column can find a property's chooser and inject
     * collects columns in that order.
     */
    private final Map<String, ChoiceBox<String>> choices = new LinkedHashMap<String, ChoiceBox<String>>();

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setContext(PluginContext context) {
        this.context = context;
    }

    /** Labels the window and builds one column chooser per XMP property. */
    public void postInit() {
        fileLabel.setText(text("welderio.file"));
        chooseButton.setText(text("welderio.choose"));
        headerRow.setText(text("welderio.headerRow"));
        mappingLabel.setText(text("welderio.mapping"));
        overwrite.setText(text("welderio.overwrite"));
        injectButton.setText(text("welderio.inject"));
        closeButton.setText(text("welderio.close"));
        for (int i = 0; i < TARGETS.length; i++) {
            ChoiceBox<String> box = new ChoiceBox<String>();
            box.setMaxWidth(Double.MAX_VALUE);
            // Any selection change rechecks whether injecting is possible: it needs rows and a
            // chooser set for fileName.
            box.setOnAction(e -> injectButton.setDisable(rows.isEmpty() || column("fileName") < 0));
            choices.put(TARGETS[i], box);
            mapping.addRow(i, new Label(text("welderio." + TARGETS[i])), box);
        }
        // Before a file is read rows is empty, so each chooser offers only the not-used entry and
        // injecting stays disabled.
        fillChoices();
    }

    @FXML
    private void chooseFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(text("welderio.chooseTitle"));
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(text("welderio.textFiles"), "*.csv", "*.txt", "*.tsv", "*.tab"),
                new FileChooser.ExtensionFilter("*", "*.*"));
        if (file != null) {
            chooser.setInitialDirectory(file.getParentFile());
        }
        File chosen = chooser.showOpenDialog(stage);
        if (chosen != null) {
            file = chosen;
            filePath.setText(chosen.getPath());
            readFile();
        }
    }

    /** Reads the chosen file again, e.g. after the header row option changed. */
    @FXML
    private void readFile() {
        if (file == null) {
            return;
        }
        // Cleared before reading, so when reading fails rows stays empty and fillChoices disables
        // the inject button.
        rows.clear();
        try (BufferedReader in = new BufferedReader(new AutoDetectingFileReader(file))) {
            List<String> lines = new ArrayList<String>();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
            rows = parse(lines);
            // With the header option on, the first row is not counted: 4 rows give 3, and max
            // keeps an empty file at 0.
            log(format("welderio.rowsRead", headerRow.isSelected() ? Math.max(0, rows.size() - 1) : rows.size(), file.getName()));
        } catch (IOException | RuntimeException ex) {
            log(format("welderio.readError", file.getName(), ex.getMessage()));
        }
        // Runs after success or failure, so the choosers always match the current rows.
        fillChoices();
    }

    /**
     * Splits the lines into cells. The separator is the one of tab, semicolon and comma that the
     * first line holds most of; cells may be quoted with ", where "" stands for a quote and a quoted
     * cell may span lines.
     */
    private static List<String[]> parse(List<String> lines) {
        List<String[]> result = new ArrayList<String[]>();
        if (lines.isEmpty()) {
            return result;
        }
        // Each candidate's count is the first line's length minus its length without that
        // character. The strict > keeps the earlier candidate on a tie, so when none is present
        // tab wins over the initial comma. Example: fileName;title;keywords has 2 semicolons and
        // no tab or comma, so ; is chosen.
        char separator = ',';
        int most = -1;
        for (char c : new char[] { '\t', ';', ',' }) {
            int n = lines.get(0).length() - lines.get(0).replace(String.valueOf(c), "").length();
            if (n > most) {
                most = n;
                separator = c;
            }
        }
        List<String> cells = new ArrayList<String>();
        StringBuilder cell = new StringBuilder();
        // Kept across lines, so a quote left open at a line's end continues the same cell on the
        // next line.
        boolean quoted = false;
        for (String line : lines) {
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (quoted) {
                    // Inside quotes, two quotes in a row give one and skip the second: "The
                    // ""Bee""" yields The "Bee".
                    if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        cell.append('"');
                        i++;
                    } else if (c == '"') {
                        quoted = false;
                    } else {
                        cell.append(c);
                    }
                } else if (c == '"') {
                    // A quote opens quoting anywhere in an unquoted cell, and the quote itself is
                    // not kept.
                    quoted = true;
                } else if (c == separator) {
                    cells.add(cell.toString().trim());
                    cell.setLength(0);
                } else {
                    cell.append(c);
                }
            }
            if (quoted) {
                // The line break becomes part of the cell, and the cells gathered so far wait for
                // the next line.
                cell.append('\n');
                continue;
            }
            // The line's last cell has no separator after it, so it is added here.
            cells.add(cell.toString().trim());
            cell.setLength(0);
            // A line giving one empty cell, such as a blank line, adds no row.
            if (cells.size() > 1 || cells.get(0).length() > 0) {
                result.add(cells.toArray(new String[0]));
            }
            cells.clear();
        }
        return result;
    }

    /**
     * Offers the file's columns in every chooser, by their names when the first row names them,
     * and preselects the column whose name matches a property.
     */
    private void fillChoices() {
        List<String> names = new ArrayList<String>();
        // Index 0 means not used, which column turns into -1.
        names.add(text("welderio.notUsed"));
        int count = 0;
        for (String[] row : rows) {
            // Rows may differ in length, so the widest sets how many columns are offered.
            count = Math.max(count, row.length);
        }
        for (int i = 0; i < count; i++) {
            String[] first = rows.isEmpty() ? new String[0] : rows.get(0);
            // A header cell names its column only when the header option is on and the cell is not
            // empty. Otherwise a numbered label counting from 1 is used.
            names.add(headerRow.isSelected() && i < first.length && first[i].length() > 0 ? first[i]
                    : format("welderio.column", i + 1));
        }
        for (Map.Entry<String, ChoiceBox<String>> e : choices.entrySet()) {
            ChoiceBox<String> box = e.getValue();
            box.setItems(FXCollections.observableArrayList(names));
            int selected = 0;
            for (int i = 1; i < names.size(); i++) {
                // Spaces, underscores and hyphens are removed and case is ignored before comparing
                // with the property key or its label without spaces. So a header File_Name or
                // file-name selects the fileName chooser.
                String name = names.get(i).replaceAll("[\\s_-]", "").toLowerCase(Locale.ROOT);
                if (name.equals(e.getKey().toLowerCase(Locale.ROOT))
                        || name.equals(text("welderio." + e.getKey()).replaceAll("\\s", "").toLowerCase(Locale.ROOT))) {
                    selected = i;
                    break;
                }
            }
            // The first matching column wins; with no match the chooser stays on not used.
            box.getSelectionModel().select(selected);
        }
        injectButton.setDisable(rows.isEmpty() || column("fileName") < 0);
    }

    /** The column mapped to the property, -1 when none is. */
    private int column(String target) {
        ChoiceBox<String> box = choices.get(target);
        // Selected index 0 is not used and gives -1; index k gives column k - 1.
        return box == null ? -1 : box.getSelectionModel().getSelectedIndex() - 1;
    }

    /** Writes the mapped cells of every row into the XMP of the picture the row names. */
    @FXML
    private void inject() {
        final int fileColumn = column("fileName");
        if (fileColumn < 0) {
            log(text("welderio.noFileColumn"));
            return;
        }
        final Map<String, Integer> columns = new LinkedHashMap<String, Integer>();
        for (String target : TARGETS) {
            // fileName picks the picture and is not written, and unset choosers are left out.
            if (!target.equals("fileName") && column(target) >= 0) {
                columns.put(target, column(target));
            }
        }
        // Copied because readFile clears rows in place, and the task must not see that. The header
        // row is dropped when marked.
        final List<String[]> data = new ArrayList<String[]>(headerRow.isSelected() && !rows.isEmpty() ? rows.subList(1, rows.size()) : rows);
        final boolean replace = overwrite.isSelected();
        final Map<String, File> pictures = new HashMap<String, File>();
        // Built here, before the task starts, so the background thread only reads the finished
        // map.
        collect(context.getMileNixContext().getExplorer().getRootFolder(), pictures);

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                int updated = 0, missing = 0;
                for (int r = 0; r < data.size(); r++) {
                    String[] row = data.get(r);
                    // Backslashes become slashes so that getName keeps only the last part:
                    // C:\photos\a.jpg gives a.jpg. A row too short for the column gives an empty
                    // name.
                    String name = fileColumn < row.length ? new File(row[fileColumn].replace('\\', '/')).getName() : "";
                    File picture = pictures.get(name.toLowerCase(Locale.ROOT));
                    if (picture == null) {
                        // A row naming a picture without its extension, such as b, is found
                        // through the base-name keys that collect adds.
                        picture = pictures.get(baseName(name).toLowerCase(Locale.ROOT));
                    }
                    if (picture == null) {
                        missing++;
                        String msg = format("welderio.notFound", name);
                        // Log output goes through Platform.runLater because the task runs off the
                        // JavaFX thread.
                        Platform.runLater(() -> log(msg));
                    } else {
                        String msg;
                        try {
                            write(picture, row, columns, replace);
                            updated++;
                            msg = format("welderio.injected", picture.getName());
                        } catch (Exception ex) {
                            msg = format("welderio.skipped", picture.getName(), ex.toString());
                        }
                        // msg is assigned inside the try and in the catch, so it is not
                        // effectively final; the lambda needs this copy.
                        String m = msg;
                        Platform.runLater(() -> log(m));
                    }
                    // Task's updateProgress may be called from this thread, and the bound bar
                    // follows it.
                    updateProgress(r + 1, data.size());
                }
                String msg = format("welderio.done", updated, missing);
                Platform.runLater(() -> {
                    log(msg);
                    // Re-enabled only here, after the last row, so a second run cannot start while
                    // one is going.
                    injectButton.setDisable(false);
                });
                // The explorer shows the new titles, ratings and keywords after a refresh.
                SwingUtilities.invokeLater(() -> context.getMileNixContext().getExplorer().refreshAction.actionPerformed(null));
                return null;
            }
        };
        progress.progressProperty().bind(task.progressProperty());
        injectButton.setDisable(true);
        // A daemon thread does not keep the application from exiting.
        Thread thread = new Thread(task, "XMP Injector");
        thread.setDaemon(true);
        thread.start();
    }

    private static void write(File picture, String[] row, Map<String, Integer> columns, boolean replace) throws Exception {
        XmpManager xmp = new XmpManager(picture);
        for (Map.Entry<String, Integer> e : columns.entrySet()) {
            // A row shorter than the mapping gives an empty value.
            String value = e.getValue() < row.length ? row[e.getValue()] : "";
            // An empty cell is skipped, so it never clears or replaces a value the picture already
            // has.
            if (value.length() == 0) {
                continue;
            }
            switch (e.getKey()) {
            case "title":
                if (replace || xmp.getTitle() == null) {
                    xmp.setTitle(value);
                }
                break;
            case "description":
                if (replace || xmp.getDescription() == null) {
                    xmp.setDescription(value);
                }
                break;
            case "keywords":
                // With overwrite on, the cell's keywords replace the old set. Otherwise they are
                // added to the picture's existing ones, and duplicates collapse in the set.
                Set<String> keywords = replace ? new LinkedHashSet<String>() : xmp.getKeywordSet();
                // Comma, semicolon and vertical bar all separate keywords, and blank pieces are
                // dropped.
                for (String k : value.split("[,;|]")) {
                    if (k.trim().length() > 0) {
                        keywords.add(k.trim());
                    }
                }
                xmp.setKeywords(keywords);
                break;
            case "creator":
                if (replace || xmp.getCreator() == null) {
                    xmp.setCreator(value);
                }
                break;
            case "rights":
                if (replace || xmp.getRights() == null) {
                    xmp.setRights(value);
                }
                break;
            case "rightsURL":
                if (replace || xmp.getRightsURL() == null) {
                    xmp.setRightsURL(value);
                }
                break;
            case "rating":
                if (replace || xmp.getRating() == null) {
                    // A comma decimal is accepted, and the value is rounded and clamped to 0..5:
                    // 4,5 gives 5 and 6 gives 5. A non-number throws, and inject then skips the
                    // picture.
                    xmp.setRating(Math.max(0, Math.min(5, (int) Math.round(Double.parseDouble(value.replace(',', '.'))))));
                }
                break;
            case "price":
                // Whether a price is already present is decided by the property's existence in its
                // namespace rather than by a getter.
                if (replace || !xmp.getXMPMeta().doesPropertyExist(XmpManager.milenix_NS, "Price")) {
                    xmp.setPrice(value);
                }
                break;
            case "label":
                if (replace || !xmp.getXMPMeta().doesPropertyExist(XmpManager.xap_NS, "Label")) {
                    // The cell may give a flag's name or its toString text, in any case. A text
                    // matching no flag sets nothing.
                    for (Flag flag : Flag.values()) {
                        if (flag.name().equalsIgnoreCase(value) || flag.toString().equalsIgnoreCase(value)) {
                            xmp.setFlag(flag);
                        }
                    }
                }
                break;
            }
        }
        // Saved once, after every mapped column has been applied.
        xmp.save();
    }

    /** The project's pictures by lower-case file name and by base name. */
    private static void collect(AlbumObject folder, Map<String, File> pictures) {
        // A null folder collects nothing.
        if (folder == null) {
            return;
        }
        for (AlbumObject ao : folder.getChildren()) {
            if (ao.isFolder()) {
                collect(ao, pictures);
            } else if (ao.getCategory() == Category.image) {
                String name = ao.getFile().getName().toLowerCase(Locale.ROOT);
                // A later picture with the same full name replaces an earlier one. putIfAbsent
                // keeps the first picture for a base name, and inject looks up the exact name
                // before the base name.
                pictures.put(name, ao.getFile());
                pictures.putIfAbsent(baseName(name), ao.getFile());
            }
        }
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        // A dot at index 0 does not count, so .hidden stays whole; a.tar.gz gives a.tar.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    @FXML
    private void close() {
        stage.hide();
    }

    private void log(String line) {
        log.appendText(line + "\n");
    }

    private String text(String key) {
        return Msg.getString(this, key);
    }

    private String format(String key, Object... args) {
        // The message text is a MessageFormat pattern whose {0}, {1} and so on take the arguments
        // in order.
        return MessageFormat.format(text(key), args);
    }
}
