package merlin.util;

import java.awt.Component;
import java.awt.Point;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.MerlinData;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;

/** Class which implements Merlin's selection logic. */
public class MerlinSelectionLogic
{
    /** Handle selection of a single, possibly-null object. */
    public void handleSelectionSingle (final MerlinApp app, final MerlinData data, final Component triggerComp,
                                       final Point mousePtScreen, final boolean shiftDown, final boolean ctrlDown,
                                       final boolean altDown, final boolean menuTrigger,
                                       final Collection<? extends Object> items)
    {
        // The selection is changed under the write lock. The context menu is shown only after the
        // lock is released.
        try (final MerlinData.WriteLock dummy = data.lockWrite())
        {
            Object obj = null;
            // Only the first item is used. An empty collection becomes a list holding one null,
            // which handleSelection skips, so a plain click on nothing just clears the selection.
            if (!items.isEmpty())
                obj = items.iterator().next();
            // Without a menu trigger the selection always changes. A menu trigger on an object
            // that is already selected keeps the current selection, so the menu acts on all of it.
            // Shift maps to additive and ctrl to parent.
            if (!menuTrigger || (menuTrigger && (obj == null) || !data.selection.isSelected(obj)))
                handleSelection(shiftDown, ctrlDown, Arrays.asList(obj));
        }

        if (menuTrigger)
            showContextMenu(app, data, triggerComp, mousePtScreen);
    }

    /**
     * Handle selection of a variable-length object. The selection is processed depending on the key
     * modifiers down at the time of selection.
     *
     * @param triggerComp component which triggered the selection of objects.
     * @param mousePtScreen point on screen where the selection event was initiated.
     * @param items selection items to process.
     * @param altDown whether or not the alt key was down during selection.
     * @param shiftDown whether or not the shift key was down during selection.
     * @param menuTrigger whether or not the selection triggered a context menu to be shown.
     */
    public void handleSelectionMultiple (final MerlinApp app, final MerlinData data, final Component triggerComp,
                                         final Point mousePtScreen, final boolean shiftDown, final boolean ctrlDown,
                                         final boolean altDown, final boolean menuTrigger,
                                         final Collection<?> items)
    {
        try (final MerlinData.WriteLock dummy = data.lockWrite())
        { handleSelection(shiftDown, ctrlDown, items); }

        if (menuTrigger)
            showContextMenu(app, data, triggerComp, mousePtScreen);
    }

    /** Show the context menu for the app using the swing thread. */
    private void showContextMenu (final MerlinApp app, final MerlinData data, final Component triggerComp,
                                  final Point mousePtScreen)
    {
        final JPopupMenu popup = MerlinApp.getContextMenu();
        // With no context menu registered there is nothing to show.
        if (popup == null)
        {
            return;
        }

        data.ui(()->
        {
            // Copied because convertPointFromScreen rewrites its argument in place, and
            // JPopupMenu.show takes coordinates relative to triggerComp.
            final Point mousePtComp = new Point(mousePtScreen.x, mousePtScreen.y);
            SwingUtilities.convertPointFromScreen(mousePtComp, triggerComp);
            popup.show(triggerComp, mousePtComp.x, mousePtComp.y);
        });
    }

    /**
     * Process a selection in a pretty standard selection model.
     *
     * @param additive true if shift was down while selection occurred, false otherwise.
     * @param parent true if the parent of the selected node should be selected, false otherwise.
     * @param objs objects selected in the view.
     */
    private void handleSelection (final boolean additive, final boolean parent, final Collection<? extends Object> objs)
    {
        // Begin and end bracket one undo step. The restore-selection entry is inserted before any
        // change so undoing brings back the prior selection.
        Undo.begin(Intl.intl("Select Objects"));

        final MerlinData data = MerlinApp.getApp().getData();

        boolean didWork = false;
        Undo.insertUndoEntry_restoreSelection(data);
        // A non-additive selection starts from empty. Clearing a non-empty selection counts as
        // work on its own.
        if (!additive)
        {
            if (!data.selection.isEmpty())
                didWork = true; // we will deselect everything
            data.selection.clear();
        }

        if (objs != null) // if the objs are null, that shouldn't happen.
        {
            boolean toSelect = false;
            // Identity set of the clicked objects, used to keep them from being re-selected as
            // siblings below.
            final Set<Object> tmpObjs = new IdentityHashSet<>(objs);
            final Set<Object> toSelectTmp = new LinkedIdentityHashSet<>();
            final Set<Object> toDeticate = new LinkedIdentityHashSet<>();

            for (final Object obj_ : objs)
            {
                if (obj_ == null)
                    continue;

                Object obj = obj_;
                toSelect = true;
                // With ctrl down the parent is selected instead; an object without a parent is
                // used as is.
                if (parent)
                {
                    final Object parentObj = data.hierarchy.getParent(obj);
                    if (parentObj != null)
                        obj = parentObj;
                }

                if (additive)
                {
                    final Object[] path = data.hierarchy.getPath(obj);
                    // All but the last path entry, that is, obj's ancestors from the root down.
                    Object[] selNodePath = Arrays.copyOf(path, path.length - 1);

                    // if the node or any parent is selected, we try to deseelct
                    boolean parentSelected = false;
                    if ((selNodePath != null) && !parent)
                    {
                        // From the first selected ancestor downward, each ancestor is deselected
                        // and its off-path children are selected in its place. For example, with A
                        // selected, shift-clicking C in A>B>C deselects A and B, selects A's other
                        // children and B's children other than the clicked ones, and C is
                        // deselected below.
                        for (int ii = 0; ii < selNodePath.length; ++ii)
                        {
                            if (parentSelected || data.selection.isSelected(selNodePath[ii]))
                            {
                                parentSelected = true;
                                toSelectTmp.remove(selNodePath[ii]);
                                toDeticate.add(selNodePath[ii]);

                                // this removes the rest of the 'child' path, and
                                // selects all other nodes. The outer loop
                                // handles the selected node itself.
                                for (final Object child : data.hierarchy.getChildren(selNodePath[ii]))
                                {
                                    if (((ii < (selNodePath.length - 1)) && (child != selNodePath[ii + 1]))
                                             || ((ii == (selNodePath.length - 1)) && !tmpObjs.contains(child)))
                                    {
                                        toDeticate.remove(child);
                                        toSelectTmp.add(child);
                                    }
                                }
                            }
                        }
                        // This is overridden by the toggle below when no ancestor was selected.
                        toSelect = false; // now we try to deselect
                    }
                    // if no parent is selected, toggle the object
                    if (!parentSelected)
                        toSelect = !data.selection.isSelected(obj);
                }

                // Each branch removes obj from the other set, so the two sets never share an
                // element and the last decision for an object wins.
                if (toSelect)
                {
                    toDeticate.remove(obj);
                    toSelectTmp.add(obj);
                }
                else
                {
                    toSelectTmp.remove(obj);
                    toDeticate.add(obj);
                }
            }

            // final selection loop to handle editing objs atomically
            if (!toSelectTmp.isEmpty() || !toDeticate.isEmpty())
            {
                // Both sets are applied once after the loop rather than per object.
                didWork = true;
                data.selection.deselectAll(toDeticate);
                data.selection.selectAll(toSelectTmp);
            }
        }
        Undo.end(data, didWork);
    }
}
