/*
 * Builds the Swing actions for the edit panel: undo, redo, and one action per filter plugin class
 * name. Filters listed up to and including the gamma filter become tool actions, and those after
 * it become effect actions. If the gamma filter is absent, all of them are tools. Each filter
 * action loads a new filter instance through the application class loader, once for its name and
 * icon and again on every click, and hands it to the panel. Undo and redo run the same steps on
 * the panel and then recompute which of the two is enabled.
 */
package se.dradedex.explorer;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.milenix.FilterPluginList;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Main;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Debug;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * Actions for handling image filters in Edit mode
 */
public class ImageToolActions
{
    private final JEditPanel context;
    /**
     * Null until init fills it, which happens in the constructor.
     */
    public Action[] toolActions;
    public Action[] effectActions = new Action[0];

    @Text("edit.undo")
    @ToolTipText("edit.undoToolTip")
    public Action undoAction = new AbstractAction(null, Icons.small("undo"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // With no filters in the list, nothing happens.
            if (context.filterManager.hasFiltersInList())
            {
                try
                {
                    // The image is handed to the filter manager before the undo. Then the filter
                    // list is saved and the image redrawn. setUndoRedoEnabled(true) rereads
                    // whether more undo or redo is possible.
                    context.setImageInFilter();
                    context.filterManager.undo();
                    context.saveFilters();
                    context.updateImage(false);
                    setUndoRedoEnabled(true);
                    context.requestFocusInWindow();
                }
                catch (IOException ex)
                {
                    // An IOException from any step skips the remaining steps and shows a dialog.
                    Debug.showErrorDialog(context, ex);
                }
            }
        }
    };

    @Text("edit.redo")
    @ToolTipText("edit.redoToolTip")
    public Action redoAction = new AbstractAction(null, Icons.small("redo"))
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (context.filterManager.hasFiltersInList())
            {
                try
                {
                    // Same sequence as undo, with redo as the middle step.
                    context.setImageInFilter();
                    context.filterManager.redo();
                    context.saveFilters();
                    context.updateImage(false);
                    setUndoRedoEnabled(true);
                    context.requestFocusInWindow();
                }
                catch (IOException ex)
                {

                    Debug.showErrorDialog(context, ex);
                }
            }
        }
    };

    public ImageToolActions(JEditPanel context)
    {
        this.context = context;
        init();
    }

    private void init()
    {
        Msg.maintainTranslated(this);
        List<String> filters = FilterPluginList.getInstance().getFilterClasses();
        List<Action> toolList = new ArrayList<>();
        List<Action> effectList = new ArrayList<>();
        // Actions go to the tool list until the gamma filter is seen, then to the effect list.
        List<Action> target = toolList;
        for (String filter : filters)
        {
            try
            {
                // A filter that fails to load is logged and skipped. The gamma check below still
                // runs, so the split happens even if the gamma filter itself failed.
                target.add(new ImageToolAction(filter));
            }
            catch (Exception ex)
            {
                ex.printStackTrace(System.err);
            }
            if (filter.equals("net.milenix.filters.GammaFilterPlugin"))
            {
                // Trace for [A, Gamma, B, C]. toolActions becomes [A, Gamma]. effectActions is
                // emptied here and is [B, C] after the last pass.
                toolActions = target.toArray(new Action[target.size()]);
                target = effectList;
            }
            effectActions = target.toArray(new Action[target.size()]);
        }
        // Without the gamma filter, effectActions still holds a copy of the tool list from the
        // loop, so it is reset to empty.
        if (toolActions == null)
        {
            toolActions = toolList.toArray(new Action[toolList.size()]);
            effectActions = new Action[0];
        }
    }

    public void setEnabled(boolean enabled)
    {
        setUndoRedoEnabled(enabled);
        for (Action a : toolActions)
        {
            a.setEnabled(enabled);
        }
        for (Action a : effectActions)
        {
            a.setEnabled(enabled);
        }
    }

    void setUndoRedoEnabled(boolean isImage)
    {
        // Passing false disables both, whatever the filter manager reports.
        undoAction.setEnabled(isImage && context.filterManager.isUndoPossible());
        redoAction.setEnabled(isImage && context.filterManager.isRedoPossible());
    }

    private class ImageToolAction extends AbstractAction
    {
        private final String filterName;

        public ImageToolAction(String filterName) throws ClassNotFoundException, InstantiationException, IllegalAccessException
        {
            this.filterName = filterName;
            // This instance is used only to read the display name, icon and description.
            MileNixImageFilter filter = getFilter();
            putValue(Action.NAME, filter.getProperties().getShortName());
            putValue(Action.SMALL_ICON, filter.getProperties().getIcon());
            // A tooltip is set only for a non-empty description.
            if (filter.getProperties().getDescription() != null && !filter.getProperties().getDescription().equals(""))
            {
                putValue(Action.SHORT_DESCRIPTION, filter.getProperties().getDescription());
            }
        }

        private MileNixImageFilter getFilter() throws ClassNotFoundException, InstantiationException, IllegalAccessException
        {
            ClassLoader cl = Main.getMileNixClassLoader();
            // The class must have an accessible no-argument constructor. A class that is not a
            // MileNixImageFilter fails the cast, and the catch in init logs it.
            return (MileNixImageFilter) (cl.loadClass(filterName).newInstance());
        }

        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // A fresh filter instance is used for each click.
                context.useFilter(getFilter());
            }
            catch (Exception ex)
            {
                Debug.showErrorDialog(context, ex);
            }
        }
    }

}
