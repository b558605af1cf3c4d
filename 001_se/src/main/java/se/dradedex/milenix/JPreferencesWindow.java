/*
 * Presents application-wide preferences as a non-trivial Swing dialog with four tabs (general,
 * album, publishing, advanced), where most fields carry @Text, @ToolTipText, @Title or @TabTitle
 * keys and the finished dialog is passed to Msg.maintainTranslated. Construction first builds the
 * layout in jbInit and then fills the controls in loadPreferences, first from the default project
 * file through PropertyBinder and then from the Config bean through BeanBinder. OK hides the
 * dialog and calls savePreferences, which pushes control values into Config and merges them into
 * the default project file. Cancel hides it and reloads both sources, discarding edits. Changing
 * the language combo goes through language_actionPerformed, which relabels the parent frame.
 */
package se.dradedex.milenix;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;

import se.dradedex.component.ChooserFactory;
import se.dradedex.component.ComponentUtilities;
import se.dradedex.component.ControlPanel;
import se.dradedex.component.DirectoryChooser;
import se.dradedex.component.JCollapsiblePanel;
import se.dradedex.component.JNotification;
import se.dradedex.component.JSmartDialog;
import se.dradedex.component.JSmartTextArea;
import se.dradedex.component.JSmartTextField;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.LanguageMapper;
import se.dradedex.util.Platform;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.annotations.Bound;
import se.dradedex.util.annotations.TabTitle;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.Title;
import se.dradedex.util.annotations.ToolTipText;

public class JPreferencesWindow extends JSmartDialog implements JComponentHolder
{
    /**
     * Owning frame, used for status bar error text and for relabeling after a language change.
     */
    MileNixFrame parent;

    JTabbedPane tabs = new JTabbedPane();

    @Text("ui.~")
    JLabel loggingLevelLabel = new JLabel();
    /**
     * Offers every Config.LoggingLevel constant in declaration order.
     */
    JComboBox<Config.LoggingLevel> loggingLevel = new JComboBox<>(Config.LoggingLevel.values());
    
    @Text("prefs.projectsByUse")
    @ToolTipText("prefs.projectsListToolTip")
    JLabel recentProjectsLabel = new JLabel();
    @ToolTipText("prefs.projectsListToolTip")
    JSpinner recentProjects = new JSpinner(new SpinnerNumberModel(50, 0, 99, 1));

    @Text("ui.~")
    @ToolTipText("ui.~ToolTip")
    JCheckBox checkForUpdates = new JCheckBox();
    
    @Text("prefs.~")
    JCheckBox closeProgressDialog = new JCheckBox();

    @Text("prefs.~")
    JCheckBox saveOnMakeAlbum = new JCheckBox();

    @Text
    JCheckBox useLayoutHints = new JCheckBox();

    @Text("ui.~")
    @ToolTipText("ui.~ToolTip")
    JCheckBox restorePreviousSettings = new JCheckBox();

    @Text("prefs.~")
    JCheckBox writeXmp = new JCheckBox();

    /**
     * Built once, when the dialog is created, by fillLanguages; entry 0 is always the system
     * default item.
     */
    JComboBox language = new JComboBox<>(fillLanguages());
    /**
     * Built by fillLookAndFeels; entry 0 names the system look and feel class.
     */
    JComboBox look = new JComboBox<>(fillLookAndFeels());

    @Text("ui.fontSize")
    JLabel fontSizeLabel = new JLabel();
    /**
     * Starts at 11 within the range 9 to 18.
     */
    JSpinner fontSize = new JSpinner(new SpinnerNumberModel(11, 9, 18, 1));

    @TabTitle("ui.mainPanel")
    ControlPanel general = new ControlPanel();

    @TabTitle("ui.albumMenu")
    ControlPanel album = new ControlPanel();

    @TabTitle("ui.~Title")
    ControlPanel publishing = new ControlPanel();

    @TabTitle("ui.advancedPanel")
    ControlPanel advanced = new ControlPanel();

    @Title("prefs.webProxy")
    ControlPanel webProxy = new ControlPanel();

    @Title("prefs.~Border")
    ControlPanel skins = new ControlPanel();

    @Title("prefs.imageEditingBorder")
    ControlPanel editing = new ControlPanel();

    @Title("prefs.~Border")
    ControlPanel guides = new ControlPanel();

    @Text("prefs.~")
    JCheckBox showWarnings = new JCheckBox();

    @Title("prefs.~Border")
    ControlPanel multipleProcessors = new ControlPanel();

    @Text("prefs.nThreadsLabel")
    JLabel cpuCoresLabel = new JLabel();
    /**
     * Holds the counts 1 to N, where N is the number of available processors; jbInit selects N.
     */
    JComboBox cpuCores = new JComboBox<>(fillCpuCores());

    @Text("prefs.myAlbumsLocation")
    JLabel myAlbumsLocationLabel = new JLabel();
    JTextField myAlbumsLocation = new JSmartTextField();

    private JButton browseButton = new JButton(Icons.small("open-folder"));
    /**
     * Directory chooser used by browseButton, parented to this dialog.
     */
    private DirectoryChooser myAlbumsLocationChooser = ChooserFactory.createDirectoryChooser(this);
    
    @Text("prefs.illegalCharacters")
    @ToolTipText("prefs.illegalCharactersToolTip")
    JLabel illegalCharactersLabel = new JLabel();
    @ToolTipText("prefs.illegalCharactersToolTip")
    JTextField illegalCharacters = new JSmartTextField();

    @Text("prefs.language")
    JLabel languageLabel = new JLabel();
    @Text("prefs.lookAndFeel")
    JLabel lookAndFeelLabel = new JLabel();

    @Text("prefs.slideShow")
    JLabel slideShowLabel = new JLabel();

    @Text("prefs.~")
    JCheckBox cleanOutputFiles = new JCheckBox();

    @Text("prefs.~")
    @ToolTipText("prefs.~ToolTip")
    JCheckBox synchronizeOutputDirectory = new JCheckBox();
    
    @Text("prefs.~")
    JCheckBox cacheThumbnails = new JCheckBox();

    @Text("prefs.videoSupport")
    @ToolTipText("prefs.videoSupportToolTip")
    JCheckBox videoSupported = new JCheckBox();

    @Text("prefs.~")
    @ToolTipText("prefs.~ToolTip")
    JCheckBox allowFlashPreview = new JCheckBox();

    @Text("prefs.fileAddBehavior")
    JLabel fileAddBehaviorLabel = new JLabel();
    /**
     * Offers every Config.FileAddMethod constant.
     */
    public JComboBox fileAddMethod = new JComboBox<>(Config.FileAddMethod.values());
    
    @Text("prefs.~")
    @ToolTipText("prefs.~ToolTip")
    JCheckBox rememberCopiedFiles = new JCheckBox();
 
    @Text("prefs.~")
    public JCheckBox thumbnailsInFileChooser = new JCheckBox();

    @Text("prefs.afterPublishingAction")
    JLabel afterPublishingLabel = new JLabel();
    JComboBox afterPublishAction = new JComboBox<>(Config.AfterPublishAction.values());

    @Text("ui.~")
    @ToolTipText("ui.~ToolTip")
    JCheckBox includeLifeboatFile = new JCheckBox();


    @Text("prefs.maxSimultaneousTransfers")
    JLabel maxSimultaneousTransfersLabel = new JLabel();
    /**
     * Fixed choices of 1 to 10 transfers, boxed as Integer.
     */
    JComboBox maxSimultaneousTransfers = new JComboBox<>(new Object[] { new Integer(1), new Integer(2), new Integer(3),
            new Integer(4), new Integer(5), new Integer(6), new Integer(7), new Integer(8), new Integer(9),
            new Integer(10) });

    public JToggleButton addressBar = new JToggleButton("", true);

    public JToggleButton largeThumbnails = new JToggleButton("", true);

    JCheckBox expandedMainSettings = new JCheckBox();
    JCheckBox expandedFolderSettings = new JCheckBox();
    
    JTextField userName = new JTextField();
    JTextField password = new JTextField();
    JCheckBox rememberSignIn = new JCheckBox();
    JCheckBox doNotShowSigninAgain = new JCheckBox();
    JCheckBox backgroundSignInOnStart = new JCheckBox();
 
    @Title("ui.~")
    JCollapsiblePanel paranoia = new JCollapsiblePanel(new RiverLayout());

    @Text("prefs.~")
    @ToolTipText("prefs.~ToolTip")
    JCheckBox encryptManifest = new JCheckBox();

    @Text("prefs.manifestPassword")
    JLabel manifestPasswordLabel = new JLabel();
    /**
     * Twelve columns wide; jbInit ties its enabled state, and its label's, to encryptManifest.
     */
    JTextField manifestPassword = new JTextField(12);

    @Title("ui.advancedPanel")
    JCollapsiblePanel advancedPublishing = new JCollapsiblePanel(new RiverLayout());

    @Text("prefs.~")
    @ToolTipText("prefs.~ToolTip")
    JCheckBox zipstreaming = new JCheckBox();
 
    @Text("prefs.~")
    JCheckBox rememberWindowBounds = new JCheckBox();

    @Text("prefs.~")
    JCheckBox backupProjects = new JCheckBox();

    @Text("prefs.~")
    JCheckBox showTipOfTheDay = new JCheckBox();

    @Text("prefs.~")
    JCheckBox useInternalBrowser = new JCheckBox();

    @ToolTipText("share.hostName")
    JTextField httpProxyHost = new JTextField(12);
    @ToolTipText("share.port")
    JTextField httpProxyPort = new JTextField(4);

    @Text("prefs.~")
    @ToolTipText("prefs.~ToolTip")
    JCheckBox useWatchdog = new JCheckBox();

    @Text("prefs.~")
    @ToolTipText("prefs.~ToolTip")
    JCheckBox compatibilityMode = new JCheckBox();
 
    @Text("prefs.~")
    JCheckBox useNativeFileDialogs = new JCheckBox();

    @Text("prefs.~")
    @ToolTipText("prefs.~ToolTip")
    JCheckBox unifyColorModel = new JCheckBox();

    @Text("prefs.~")
    JLabel supportedVideoFormatsLabel = new JLabel();
    /**
     * Five rows by thirty columns; jbInit turns on word-wrapped lines.
     */
    JTextArea supportedVideoFormats = new JSmartTextArea(5, 30);
    
    @Text("ui.restore")
    Action restoreIllegalCharacters = new AbstractAction()
    {
        public void actionPerformed(ActionEvent ae)
        {
            illegalCharacters.setText("#$%&*\"\\/:;?=|~");
        }
    };

    @Bound
    Rectangle windowBounds = new Rectangle();

    // Construct the dialog.
    public JPreferencesWindow(MileNixFrame parent)
    {
        super(parent, false);
        this.parent = parent;
        try
        {
            // The layout must exist before loadPreferences writes values into the controls; an
            // exception from either step is only printed, so the dialog may be left partly built
            // or unfilled.
            jbInit();
            loadPreferences();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // Component initialization.
    private void jbInit() throws Exception
    {
        // These selections are only defaults, and loadPreferences overwrites them for any setting
        // it finds stored.
        expandedMainSettings.setSelected(true);

        rememberSignIn.setSelected(true);

        restorePreviousSettings.setSelected(true);
        showWarnings.setSelected(true);
        cleanOutputFiles.setSelected(true);
        synchronizeOutputDirectory.setSelected(true);
        cacheThumbnails.setSelected(true);
        thumbnailsInFileChooser.setSelected(true);
        zipstreaming.setSelected(true);
        includeLifeboatFile.setSelected(true);
        rememberWindowBounds.setSelected(true);
        // Keeps the password field usable only while encryption is selected, and
        // closeProgressDialog usable only while the internal browser is not.
        ComponentUtilities.whenSelectedEnable(encryptManifest, manifestPasswordLabel, manifestPassword);
        ComponentUtilities.whenSelectedDisable(useInternalBrowser, closeProgressDialog);

        // The last index is the highest core count; with 8 processors the items are 1 to 8, so
        // index 7 selects 8.
        cpuCores.setSelectedIndex(cpuCores.getItemCount() - 1); // Default to max number of cores

        // Any action on the tip-of-the-day box, whether it checks or clears it, resets the record
        // of shown notifications; a BackingStoreException is rethrown unchecked.
        showTipOfTheDay.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                try {
                    JNotification.forgetAllShown();
                } catch (BackingStoreException ex) {
                    throw new RuntimeException(ex);
                }
            }});

        browseButton.addActionListener(e -> {
            // The chooser opens at whatever path is typed in the field; a return of 0 is taken as
            // approval, and only then is the field replaced with the absolute path of the
            // selection.
            myAlbumsLocationChooser.setCurrentDirectory(new File(myAlbumsLocation.getText()));
            if(myAlbumsLocationChooser.showOpenDialog(JPreferencesWindow.this) == 0)
                myAlbumsLocation.setText(myAlbumsLocationChooser.getSelectedFile().getAbsolutePath());
        });

        // Turning on save-on-make-album also turns on project backups; turning it off leaves
        // backups as they are.
        saveOnMakeAlbum.addActionListener(e -> {
            if(saveOnMakeAlbum.isSelected())
                backupProjects.setSelected(true);
        });

        Action okAction = new AbstractAction(Msg.get("ok"))
        {
            public void actionPerformed(ActionEvent e)
            {
                // The dialog is hidden before saving, so any error dialog from savePreferences
                // appears after it has closed.
                JPreferencesWindow.this.setVisible(false);
                savePreferences();
            }
        };
        Action cancelAction = new AbstractAction(Msg.get("cancel"))
        {
            public void actionPerformed(ActionEvent e)
            {
                JPreferencesWindow.this.setVisible(false);
                // Hides first and then restores the controls from stored values, so edits made
                // since opening are lost.
                cancelPreferences();
            }
        };
        registerActions(okAction, cancelAction);

        supportedVideoFormats.setLineWrap(true);
        supportedVideoFormats.setWrapStyleWord(true);

        language.addActionListener(new JPrefsPanel_language_actionAdapter(this));

        Container c = getContentPane();
        // RiverLayout constraints are used throughout: "br" starts a new line, "p" starts a new
        // paragraph, "tab" aligns to a tab stop, and "hfill" or "vfill" stretch the component.
        c.setLayout(new RiverLayout());

        // Tabs appear in the order added.
        tabs.add(general);
        tabs.add(album);
        tabs.add(publishing);
        tabs.add(advanced);
        
        c.add("br hfill vfill", tabs);

        general.add("br", languageLabel);
        general.add("tab", language);
        
        general.add("br", lookAndFeelLabel);
        general.add("tab", look);
        
        general.add("br", fontSizeLabel);
        general.add("tab", fontSize);

        general.add("br", cpuCoresLabel);
        general.add("tab", cpuCores);
        
        general.add("br", loggingLevelLabel);
        general.add("tab", loggingLevel);
        
        general.add("br", recentProjectsLabel);
        general.add("tab", recentProjects);

        general.add("p", checkForUpdates);
        
        
        general.add("br", showWarnings);
        general.add("br", thumbnailsInFileChooser);
        general.add("br", rememberWindowBounds);
        general.add("br", backupProjects);
        general.add("br", showTipOfTheDay);
        general.add("br", useInternalBrowser);
        general.add("br", closeProgressDialog);
        general.add("br", saveOnMakeAlbum);

        album.add("br", fileAddBehaviorLabel);
        album.add("tab", fileAddMethod);
        album.add("br", myAlbumsLocationLabel);
        album.add("tab hfill", myAlbumsLocation);
        album.add(browseButton);
        album.add("br", illegalCharactersLabel);
        album.add("tab hfill", illegalCharacters);
        // The restore button takes its text and behavior from the restoreIllegalCharacters action.
        album.add(new JButton(restoreIllegalCharacters));

        // With fewer than two processors the multi-processor panel is disabled.
        if (Runtime.getRuntime().availableProcessors() < 2)
            multipleProcessors.setEnabled(false);
        
        album.add("br", cleanOutputFiles);
        album.add("br", synchronizeOutputDirectory);
        album.add("br", cacheThumbnails);
        album.add("br", videoSupported);
        album.add("br", allowFlashPreview);
        album.add("br", rememberCopiedFiles);
        skins.add(useLayoutHints);
        skins.add("br", restorePreviousSettings);
        album.add("br hfill", skins);
        
        editing.add(writeXmp);
        album.add("br hfill", editing);

        publishing.add("br", afterPublishingLabel);
        publishing.add("tab", afterPublishAction);
        publishing.add("br", includeLifeboatFile);
        publishing.add("br", maxSimultaneousTransfersLabel);
        publishing.add("", maxSimultaneousTransfers);
        advancedPublishing.getContentPanel().add(zipstreaming);
        publishing.add("br hfill", advancedPublishing);
        
        paranoia.getContentPanel().add(encryptManifest);
        paranoia.getContentPanel().add("br", manifestPasswordLabel);
        paranoia.getContentPanel().add("tab", manifestPassword);
        publishing.add("p hfill", paranoia);

        webProxy.add(httpProxyHost);
        webProxy.add(new JLabel(":"));
        webProxy.add(httpProxyPort);
        advanced.add("hfill", webProxy);
        advanced.add("p", useWatchdog);
        advanced.add("br", compatibilityMode);
        // The native file dialog option is offered only on Mac and Linux.
        if(Platform.isMac() || Platform.isLinux())
            advanced.add("br", useNativeFileDialogs);
        advanced.add("br", unifyColorModel);
        advanced.add("p", supportedVideoFormatsLabel);
        advanced.add("br hfill vfill", new JScrollPane(supportedVideoFormats));
        // Runs after every component is added, so each annotated field exists when it is handed
        // over.
        Msg.maintainTranslated(this);

        ContextHelp help = ContextHelp.getInstance();
        help.installHelpButton(this, ContextHelp.Corner.TOP_RIGHT);
        // Each tab gets its own help topic anchor.
        help.add(general, "Preferences#General");
        help.add(album, "Preferences#Album");
        help.add(publishing, "Preferences#Publishing");
        help.add(advanced, "Preferences#Advanced");
    }

    // Load preferences from the default project file and the config
    public void loadPreferences()
    {
        // Skipped when there is no default project file; a read error is ignored, leaving the
        // jbInit defaults in place before Config is applied.
        if(MileNixFrame.defaultProjectFile != null && MileNixFrame.defaultProjectFile.exists())
        {
            try
            {
                Properties props = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
                PropertyBinder.syncUI(props, this);
            }
            catch(IOException e)
            {
                // ignored
            }
        }
        // Config is applied after the project file, so for any control both sources touch, the
        // Config value is the one left showing.
        BeanBinder.getProperties(Config.getConfig(), this);
    }

    // Save preferences to the config and the default project file
    public void savePreferences()
    {
        FileOutputStream fos = null;
        try
        {
            Config config = Config.getConfig();
            // Collects the current control values as Properties.
            Properties visiblePreferences = PropertyBinder.getProperties(this);
            // Writes those values into the shared Config before reading it back.
            BeanBinder.setProperties(config, visiblePreferences);
            // Reads the Config back, keyed by the visible preferences, to get the full set to
            // persist.
            Properties allPreferences = BeanBinder.getProperties(config, visiblePreferences);
            Properties defaults = new Properties();
            // Keep settings already stored in the default project file
            if (MileNixFrame.defaultProjectFile.exists())
                defaults = IO.readPropertyFile(MileNixFrame.defaultProjectFile);

            defaults.putAll(allPreferences);

            // Write the default project file
            fos = new FileOutputStream(MileNixFrame.defaultProjectFile);
            defaults.store(fos, "MileNix Project");
        }
        catch(Exception ex)
        {
            // A failure is both shown in a dialog and put on the frame's status bar, and Config
            // may already hold the new values.
            Debug.showErrorDialog(this, ex);
            parent.statusBar.setText(ex.getMessage());
            return;
        }
        finally
        {
            // The stream is closed on both success and failure.
            IO.close(fos);
        }
    }

    private void cancelPreferences()
    {
        try
        {
            // With no project file the empty Properties is synced, so only Config supplies values.
            Properties defaults = new Properties();
            if (MileNixFrame.defaultProjectFile.exists())
                defaults = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
            PropertyBinder.syncUI(defaults, this);
            BeanBinder.getProperties(Config.getConfig(), this);
        }
        catch(Exception ex)
        {
            Debug.showErrorDialog(this, ex);
            parent.statusBar.setText(ex.getMessage());
        }
    }

    private static Object[] fillLanguages()
    {
        // Languages are discovered from the .properties files in the texts folder under the
        // program directory.
        File dir = new File(Config.getConfig().progDir, "texts");

        File [] files = dir.listFiles(new FileFilter()
        {
            public boolean accept(File file)
            {
                return file.getName().endsWith(".properties");
            }
        });
        
        // Slot 0 is left free for the system default entry, so the array is one longer than the
        // file list.
        Object [] result = new Object[files.length + 1];
        for(int i=0; i<files.length; i++)
        {
            String name = files[i].getName();
            int underscoreIndex = name.indexOf('_');
            String iso2;
            // A file name without an underscore is taken as English; otherwise the code is the
            // text between the first underscore and the last dot, so "texts_sv.properties" gives
            // "sv".
            if(underscoreIndex == -1)
                iso2 = "en";
            else
                iso2 = name.substring(underscoreIndex + 1, name.lastIndexOf('.'));
            result[i + 1] = new Item(iso2, LanguageMapper.getFullName(iso2));
        }

        // Sorting starts at index 1 so the reserved slot stays first; items are ordered by their
        // item field, ignoring case.
        Arrays.sort(result, 1, result.length, new Comparator()
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                return ((String) (((Item) o1).item)).compareToIgnoreCase((String) (((Item) o2).item));
            }
        });

        // The default entry is filled in only after sorting, so it always stays on top.
        result[0] = new Item("default", Msg.get("prefs.systemDefault"));
        return result;
    }
    
    private static Object[] fillLookAndFeels()
    {
        UIManager.LookAndFeelInfo [] lafInfo = UIManager.getInstalledLookAndFeels();
        Object [] result = new Object[lafInfo.length + 1];
        // Entry 0 uses the system look and feel class with a default label, so that class may also
        // appear again among the installed ones.
        result[0] = new Item(UIManager.getSystemLookAndFeelClassName(), Msg.get("prefs.systemDefault"));
        for(int i=0; i<lafInfo.length; i++)
            result[i + 1] = new Item(lafInfo[i].getClassName(), lafInfo[i].getName());
        return result;
    }

    private static Object[] fillCpuCores()
    {
        // One entry per available processor, holding 1 to N; 4 processors give 1, 2, 3 and 4.
        Object [] result = new Object[Runtime.getRuntime().availableProcessors()];
        for(int i=0; i<result.length; i++)
            result[i] = new Integer(i + 1);
        return result;
    }

    void language_actionPerformed(ActionEvent e)
    {
        // The selected item's value holds the language code, and the item itself is the system
        // default entry or one built by fillLanguages.
        Item lang = (Item) language.getSelectedItem();
        String newLang = (String) lang.value;
        Config config = Config.getConfig();
        // Nothing happens when the selected code matches the current language, so reselecting the
        // same entry is harmless.
        if(!config.getLanguage().equals(newLang))
        {
            config.setLanguage(newLang);
    
            // The frame's state is pushed out with ui2Engine before texts are reloaded and pulled
            // back with engine2UI after relabeling, which brackets the change so the frame's
            // values are carried across it.
            parent.ui2Engine();
            Msg.setTexts();

            parent.setTexts();
            parent.engine2UI();
        }
    }
}
