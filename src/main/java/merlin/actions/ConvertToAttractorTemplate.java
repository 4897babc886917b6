/*
 * Copies each selected attractor into a new template in the data's template list, as one undoable
 * step. The enabled state follows the selection. Clones are built under a read lock. They are then
 * added and selected under a write lock, with undo entries that remove them and restore the old
 * selection.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinData.ReadLock;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.Attractor.PlaceType;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorRootComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class ConvertToAttractorTemplate extends AMerlinOp implements IEventObserver
{
    private static final String s_uiHookLbl = Intl.intl("Copy to Trigger Template");
    
    public ConvertToAttractorTemplate()
    {
        // Listens to changes in any selection, since the enable test below looks at the whole
        // selection.
        SelectionObserver.add(this, IMerlinObj.class);
        update(null);
    }
    
    @Override
    public void update(Events events)
    {
        MerlinData data = MerlinApp.getApp().getData();
        // Enabled only when the selection holds nothing but attractor objects and none of the
        // deep-selected attractors is a template already.
        setEnabled(
            data.selection.isExclusive(Attractor.class, AttractorRootComp.class, AttractorComp.class)
            &&
            data.selection.getDeepSelected(Attractor.class).stream().noneMatch(Attractor::isTemplate));
    }
    
    public static final UIHook CONTEXT_HOOK = new UIHook(
        new ConvertToAttractorTemplate(), s_uiHookLbl);

    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        List<Attractor> addedTemplates = new ArrayList<>();
        
        // Copies are made under the read lock and added later, so the selection is read while the
        // data cannot change.
        try(ReadLock lock = data.lockRead())
        {
            for(Attractor attractor : data.selection.getDeepSelected(Attractor.class))
            {
                Attractor copy = attractor.clone();
                // Each copy keeps its source's name with a template suffix added through the
                // localized format.
                copy.setName(String.format(Intl.intl("%s_template"), attractor.getName()));
                copy.setProperty(Attractor.TYPE, PlaceType.TEMPLATE);
                addedTemplates.add(copy);
            }
        }
        
        try(WriteLock lock = data.lockWrite())
        {
            Undo.begin(Intl.intl("Add Trigger Templates"));
            
            // The delete entry is recorded before the add, so undo removes exactly these templates
            // again.
            Undo.insertUndoEntry_delete(data, data.attractorTemplates, addedTemplates);
            data.attractorTemplates.addAll(addedTemplates);
            
            // The old selection is saved before it is replaced, so undo also restores what was
            // selected.
            Undo.insertUndoEntry_restoreSelection(data);
            data.selection.set(addedTemplates);
            
            Undo.end(data);
        }
    }
}
