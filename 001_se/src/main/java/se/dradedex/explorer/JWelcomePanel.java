/*
 * Shows a welcome screen for an empty explorer: a toolbar with an add button, and centered prompt
 * labels above a second add button. Both buttons open the same menu, with add-from-disk first,
 * then a separator, then any plugin import actions, rebuilt each time it opens. Files dropped on
 * the panel go to the explorer's drop target. The explorer is taken from the context singleton
 * when the fields initialize.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.dnd.DropTarget;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import se.dradedex.component.CenterLayout;
import se.dradedex.component.JMenuButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.Msg;
import se.dradedex.util.AliasAction;
import se.dradedex.util.ContextHelp;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;

/**
 * Welcome panel prompting the user to add images.
 *
 * Content is found in ui.dropPrompt and ui.clickPrompt.
 */
public class JWelcomePanel extends JPanel {

    /**
     * Declared first because field initializers run in textual order, and addAction and both
     * buttons below read it.
     */
    private final MileNixExplorer context = MileNixContext.getInstance().getExplorer();
    
    /**
     * The name of this panel.
     */
    public static final String NAME = "welcomePanel";

    JPanel promptPanel = new JPanel();

    @Text("ui.dropPrompt")
    JLabel dropPrompt = new JLabel();

    @Text("ui.clickPrompt")
    JLabel clickPrompt = new JLabel();

    /**
     * Wraps the explorer's add action for the centered button; the toolbar button uses the
     * explorer action itself.
     */
    @Icon("24x24/add_images.svg")
    @Text("add")
    Action addAction = new AliasAction(context.addAction);

    JMenuButton centerAddButton = new JMenuButton(addAction) {

        {
            putClientProperty("JButton.buttonType", null);
        }
        
        @Override
        protected void onShowMenu() {
            // The menu is emptied first so repeated openings don't stack duplicate entries, and
            // plugin imports added later still appear.
            menu.removeAll();
            menu.add(context.addFromDiskAction);
            menu.addSeparator();
            for (javax.swing.Action a : MileNixContext.getInstance().getPluginContext().getImportActions())
                menu.add(a);
        }
    };

    /**
     * Toolbar button with the same menu as the centered one.
     */
    JMenuButton addButton = new JMenuButton(context.addAction) {
        @Override
        protected void onShowMenu() {
            menu.removeAll();
            menu.add(context.addFromDiskAction);
            menu.addSeparator();
            for (Action a : MileNixContext.getInstance().getPluginContext().getImportActions())
                menu.add(a);
        }
    };

    /**
     * Create and initialize an instance
     */
    public JWelcomePanel(MileNixExplorer context) {
        init();
    }

    private void init() {
        setLayout(new BorderLayout());

        Msg.maintainTranslated(this);

        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.add(addButton);
        add(tb, BorderLayout.NORTH);

        JPanel content = new JPanel(new CenterLayout());
        
        // A one-pixel line on the top edge only, dividing the content from the toolbar.
        content.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, MileNixColor.border));
        content.setBackground(UIManager.getColor("text"));

        dropPrompt.setFont(dropPrompt.getFont().deriveFont(20.0f));
        dropPrompt.setForeground(UIManager.getColor("textSublimeText"));
        // Derived from dropPrompt's font, which is already 20 pt, then set to 14 pt.
        clickPrompt.setFont(dropPrompt.getFont().deriveFont(14.0f));
        clickPrompt.setForeground(UIManager.getColor("textSublimeText"));
        promptPanel.setLayout(new RiverLayout());
        promptPanel.setOpaque(false);
        promptPanel.add(dropPrompt);
        promptPanel.add("p center", clickPrompt);

        promptPanel.add(centerAddButton);
        centerAddButton.setOpaque(false);
        
        content.add(promptPanel);
        add(content, BorderLayout.CENTER);

        validate();
        
        // Drops anywhere on the panel go to the explorer, just as drops on the explorer itself do.
        setDropTarget(new DropTarget(this, context.explorer));

        ContextHelp.getInstance().add(this, "Welcome");
    }

}
