/*
 * Replaces the selection with every imported geometry in the scene that shares a color and opacity
 * pair with any currently selected imported geometry. The action is enabled only while the deep
 * selection contains such geometry, and the new selection is recorded as one undoable step.
 */
package merlin.actions;

import java.awt.Color;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IOpacity;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;

public class SelectByColor extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK =
            new UIHook(new SelectByColor(), Intl.intl("Select All by Color"));

    public SelectByColor()
    {
        SelectionObserver.add(this, ImportedGeom.class);
        this.update(null);
    }

    protected Collection<ImportedGeom> getObjs(MerlinData data)
    {
        return data.selection.getDeepSelected(ImportedGeom.class);
    }

    @Override public void update(Events events)
    {
        this.setEnabled(!getObjs(MerlinApp.getApp().getData()).isEmpty());
    }

    @Override public void run(MerlinApp app, final MerlinData data)
    {
        // find the set of colors to match
        Set<Pair<Color, Float>> matchList = new HashSet<>();
        // The LinkedHashSet keeps matches in scene traversal order and drops repeats.
        Set<ImportedGeom> matchGeoms = new LinkedHashSet<>();
        for(ImportedGeom geom : getObjs(data))
        {
            // Color and opacity are matched together, so a red geometry at opacity 0.5 does not
            // match a red one at 1.0.
            matchList.add(getColor(geom));
        }

        // find all objects with that color
        for(ImportedGeom geom : data.sceneGeom.getDeepMembers(ImportedGeom.class))
        {
            if(matchList.contains(getColor(geom))) matchGeoms.add(geom);
        }
        if(matchGeoms.isEmpty())
        {
            // should not occur, we have a bug
            assert(false);
            return;
        }

        // set selection
        try(WriteLock a = data.lockWrite())
        {
            Undo.begin(Intl.intl("Select All by Color"));
            // The old selection is recorded before it is replaced so undo restores it.
            Undo.insertUndoEntry_restoreSelection(data);
            data.selection.set(matchGeoms);
            Undo.end(data);
        }
    }

    private static Pair<Color, Float> getColor(ImportedGeom geom)
    {
        // The casts expect these properties to be a Color and an IOpacity, and set lookups rely on
        // the Pair's equals and hashCode over both values.
        Color clr = (Color) geom.getProperty(MerlinData.COLOR);
        IOpacity opa = (IOpacity) geom.getProperty(MerlinData.OPACITY);
        return new Pair<>(clr, opa.getValue());
    }
}
