/*
 * Closes small gaps in the selected rooms by adding boundary edges to their geometry, and can
 * delete the small rooms that the new edges split off. After the dialog, new models are computed
 * under a read task, and then applied in one undoable step under the write lock. Any room whose
 * model gains an edge gets new geometry and is passed to the separation step. Pieces at or below
 * the minimum area are deleted only if their room was split into more than one piece. The
 * remaining affected rooms are then cleaned up.
 */
package merlin.actions;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.geomops.SeparateGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.geom.EgressModelGeom;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.geom.ModelConstrictor;
import merlin.geom.ModelConstrictor.IEdgeClassifier;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

public class CloseGapsAction extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(
        new CloseGapsAction(),
        Intl.intl("Close Gaps...,-,Close small gaps in the room by adding boundary edges."));
    
    /**
     * Remembered between runs and shown as the dialog's starting value; it begins at 6 inches.
     */
    private UnitDouble d_gapTol = new UnitDouble(6.0, NonSI.INCH);
    /**
     * A null value means deleting split-off rooms is turned off. The starting value is the square
     * of the gap tolerance, 6 in × 6 in = 36 in².
     */
    private UnitDouble d_minRoomArea = mulArea(d_gapTol, d_gapTol);
    
    public CloseGapsAction()
    {
        // Registers for selection changes on rooms so that update keeps the enabled state current;
        // the call below sets the state once at construction.
        SelectionObserver.add(this, EgressRoom.class);
        
        update(null);
    }
    
    /**
     * Deep selection is used so rooms inside selected groups count, and rooms whose
     * getModificationsAllowed is false are dropped.
     */
    protected Set<EgressRoom> getValidRooms(MerlinData data)
    {
        Set<EgressRoom> rooms = data.selection.getDeepSelected(EgressRoom.class);
        
        return theUtil.filter(rooms, room -> room.getModificationsAllowed());
    }
    
    @Override
    public void update(Events events)
    {
        MerlinData data = MerlinApp.getApp().getData();
        
        // The action is enabled only when the selection holds nothing but rooms.
        setEnabled(data.selection.isExclusive(EgressRoom.class));
    }
    
    @Override
    public void run(MerlinApp app, MerlinData data)
    {
        MerlinUDF gapControl = new MerlinUDF(6);
        // The range excludes zero, so the dialog cannot produce the tolerance of zero or less that
        // closeGaps would ignore.
        gapControl.setValueRange(UnitDoubleVR.above(0.0, SI.METER, false));
        gapControl.setValue(d_gapTol);
        
        guiCheckBox deleteRoomButton = new guiCheckBox(
            Intl.intl("Delete small, split-off rooms"), d_minRoomArea != null);
        MerlinUDF areaControl = new MerlinUDF(4);
        areaControl.setValueRange(UnitDoubleVR.above(0.0, SIUS.unit(4), false));
        // When deletion was turned off last time, the area field falls back to the square of the
        // current gap tolerance.
        areaControl.setValue(d_minRoomArea != null ? d_minRoomArea : mulArea(d_gapTol, d_gapTol));
        // Links the checkbox to the area field so the field follows the box's state.
        LinkStatus.link(deleteRoomButton, areaControl);
        
        guiDialog dlg = new guiDialog(
            app.getActiveFrame(), Intl.intl("Close Gaps"), 9);
        GridBagHelper gridBag = new GridBagHelper(dlg.getDialogPane());
        gridBag.addRow(Intl.intl("Close gaps smaller than:"), gapControl);
        gridBag.addRow(deleteRoomButton, 0);
        gridBag.addIdentRow(Intl.intl("Minimum room area:"), areaControl);
        gridBag.finalizeRows();
        
        // Any dialog result other than 1 ends the action and leaves both stored settings
        // unchanged.
        if(dlg.doModal() != 1) return;
        
        d_gapTol = (UnitDouble)gapControl.getValue();
        // Saving null here turns deletion off for this run and for the dialog's next opening.
        d_minRoomArea = deleteRoomButton.isSelected() ? (UnitDouble)areaControl.getValue() : null;
        
        TaskProgress taskProgress = new TaskProgress();
        
        // The new models are computed in a read task, so geometry work stays outside the write
        // lock; an empty result ends the action with no change.
        Optional<Nullable<Map<EgressRoom, Model>> > roomsOpt = execLongReadTaskNoThrowOpt(
            app.getMainFrame(), data, Intl.intl("Closing Gaps"), taskProgress, () ->
        {
            Map<EgressRoom, Model> rooms = new LinkedIdentityHashMap<>();
            
            Set<EgressRoom> targetRooms = getValidRooms(data);
            // Progress is split into one share per room, and each loop pass moves the parent on by
            // one share.
            try(SplitProgress splitProgress = taskProgress.split(targetRooms.size()))
            {
                for(EgressRoom room : targetRooms)
                {
                    splitProgress.check();
                    Model model = room.getModel();
                    Model mod = closeGaps(
                        splitProgress, model, d_gapTol.getValue(Geometry.LENGTH_UNIT));
                    // closeGaps returns the same instance when it adds no edge, so this identity
                    // test keeps only rooms that really changed.
                    if(mod != model) rooms.put(room, mod);
                    
                    splitProgress.incrementParent();
                }
            }
            
            return rooms;
        });
        if(!roomsOpt.isPresent()) return;
        Map<EgressRoom, Model> rooms = roomsOpt.get().val;
        
        try(WriteLock lock = data.lockWrite())
        {
            Undo.begin(Intl.intl("Close Gaps"));
            
            for(Map.Entry<EgressRoom, Model> kv : rooms.entrySet())
            {
                EgressRoom room = kv.getKey();
                Model model = kv.getValue();
                
                // The restore entry is recorded before the geometry is replaced, so undo brings
                // back the old room.
                Undo.insertUndoEntry_restore(data, room);
                room.setGeom(new EgressModelGeom(model));
            }
            
            Set<EgressRoom> affected = new LinkedIdentityHashSet<>();
            // Separation is run only on changed rooms; each room it touches is passed to affected
            // through the callback.
            Map<EgressRoom, List<EgressRoom> > groups =
                SeparateGeom.separate(data, rooms.keySet(), affected::add);
            if(d_minRoomArea != null)
            {
                // Only rooms that were split into several pieces are candidates for deletion.
                Set<EgressRoom> deleteRooms = new LinkedIdentityHashSet<>();
                for(Map.Entry<EgressRoom, List<EgressRoom> > entry : groups.entrySet())
                {
                    // A group of one piece means the room was not split, so it is kept whatever
                    // its area; in a split group a piece equal to the minimum area is deleted too.
                    if(entry.getValue().size() > 1)
                        for(EgressRoom r : entry.getValue())
                            if(r.getArea().compareTo(d_minRoomArea) <= 0)
                                deleteRooms.add(r);
                }
                if(!deleteRooms.isEmpty())
                {
                    // Deleted rooms are taken out of affected so the cleanup below does not touch
                    // them.
                    affected.removeAll(deleteRooms);
                    
                    Delete.headlessDelete(data, deleteRooms, true);
                }
            }
            
            EgressRoom.cleanup(data, affected);
            Undo.end(data);
        }
    }
    
    /**
     * Multiplies two lengths into an area in the first value's unit squared: b is converted into
     * a's unit first, so 6 in and 0.5 ft give 36 in².
     */
    private static UnitDouble mulArea(UnitDouble a, UnitDouble b)
    {
        return new UnitDouble(a.getValueNoUnit() * b.getValue(a.getUnit()),
            a.getUnit().multiply(a.getUnit()));
    }
    
    /**
     * Uses a default classifier: edges in group 1 count as boundary and split targets, all other
     * edges are internal, and any edge may be split.
     */
    public static Model closeGaps(ITaskProgress parent, Model model, double gapTol)
    {
        return closeGaps(parent, model, gapTol, new IEdgeClassifier()
        {
            @Override
            public boolean isBoundary(Edge edge) { return edge.partOfGroup(1); }

            @Override
            public boolean isInternal(Edge edge) { return !edge.partOfGroup(1); }

            @Override
            public boolean canSplit(Edge edge) { return true; }

            @Override
            public boolean isSplitTarget(Edge edge) { return isBoundary(edge); }
        });
    }
    
    public static Model closeGaps(
        ITaskProgress taskProg, Model model, double gapTol, IEdgeClassifier edgeClassifier)
    {
        // A tolerance of zero or less returns the input instance, which callers read as no change.
        if(gapTol <= 0) return model;
        
        // The model is cloned lazily, only once the first edge is added.
        Model newModel = model;
        try
        {
            List<List<Point3d> > constrictions =
                ModelConstrictor.findConstrictionEdges(taskProg, model, edgeClassifier, gapTol);
            
            for(List<Point3d> constricition : constrictions)
            {
                // Each constriction is a polyline, so n points give n−1 segments; a list with
                // fewer than two points adds nothing.
                for(int i = 0; i < constricition.size() - 1; ++i)
                {
                    Point3d a = constricition.get(i);
                    Point3d b = constricition.get(i + 1);
                    
                    if(newModel == model) newModel = model.clone();
                    // Edges go into group 1, which the default classifier treats as boundary.
                    newModel.addEdge(1, new LineSeg3D(a, b));
                }
            }
            
            return newModel;
        }
        catch(Throwable t)
        {
            // On any failure the caller gets the original model, as if no gap were found.
            t.printStackTrace();
            return model;
        }
    }
}
