/*
 * Turns a drawn planar face into an egress room and either adds it as a new room or subtracts its
 * area from existing rooms. The face's outer boundary becomes 3D segments in a fresh Model, and
 * the room is built from that Model under a read lock. For subtraction, occupants standing inside
 * the area are found, and the user must confirm their removal before anything changes. A write
 * lock is then taken, and the agent deletions and the room change are grouped into one undo step.
 * The rooms produced are passed to EgressRoom.cleanup.
 */
package merlin.builders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.IResponder;
import thunderheadeng.util.theUtil;

public class RoomGeomBuilder implements PlanarGeomBuilder.IGeomBuilder {

    private final IResponder<String> d_responder;
    private final RoomGeomBuilder$BooleanOp d_bo;

    public RoomGeomBuilder(RoomGeomBuilder$BooleanOp o, IResponder<String> responder) {
        d_bo = o;
        d_responder = responder;
    }
    
    @Override
    public void build(MerlinData data, PlanarGeomBuilder b, IGeom geom) {
        
        @SuppressWarnings("hiding")
        IResponder<String> responder = d_responder;
        @SuppressWarnings("hiding")
        RoomGeomBuilder$BooleanOp bo = d_bo;
        INameGenerator nameGen = data.roomNameGen;
        
        // Any geometry that is not a planar face is ignored, and nothing is changed.
        if( !(geom instanceof IPlanarFace) )
            return;
        
        IPlanarFace f = (IPlanarFace) geom;

        ArrayList outer = new ArrayList<>();
        f.getBoundary(outer);
        // Flattens the face's outer boundary into straight segments and then lifts them into 3D
        // segments for the model.
        List<LineSeg> segs = GeomUtil.getLineSegs(0.0, outer);
        List<LineSeg3D> segs_3d = theUtil.map(segs, ls -> new LineSeg3D(ls.p1, ls.p2));
        
        Model m = new Model();
        merlin.geom.GeomUtil.addFaceToModel(m, 0, f.getPlane(true), segs_3d);
        
        // All edges share this one-element array as their group, so they form a single group 1.
        final int[] groupID = {1};
        m.getEdges().stream()
                .forEach( e -> e.groups = groupID );
        
        
        // The empty default means the write phase deletes nothing for ADD, or when no occupant is
        // inside the area.
        List<EgressAgent> agentsToRemove = Collections.emptyList();
        EgressRoom room;
        try (MerlinData.ReadLock rl = data.lockRead()) {
            
            // Takes the current name and then advances the generator, so the next room gets a new
            // name; the name is used up even if the user later cancels.
            String name = nameGen.getCurrentName();
            nameGen.nextName();
            room = new EgressRoom(name, m);
            
            if( bo == RoomGeomBuilder$BooleanOp.SUBTRACT ) {
                // check for agents contained within subtraction area
                AABoxTest test = new AABoxTest(room.getBounds(), 1e-06);
                List<EgressAgent> toRemove = new ArrayList<>();
                CollResult r = new CollResult(toRemove, EgressAgent.class);
                data.agentOverlapDetector.getLocator().find((ITest) test, r, 3);

                if( !toRemove.isEmpty() ) {
                    List<EgressAgent> agents = new ArrayList<>();
                    // Narrow phase: keep only agents whose location point lies in the room's
                    // walkable area; an agent near the room but outside it is kept in the model.
                    for( EgressAgent a : toRemove )
                        if( room.isWalkable(a.getLocPoint()) )
                            agents.add(a);
                    if( !agents.isEmpty() ) {
        
                        
                        String title = Intl.intl("Subtraction area contains occupants");
                        String msg = String.format(Intl.intl("The area to be removed contains %d occupant(s).  Area you sure you\n"
                                + "want to remove the area and the occupants within?"),
                                agents.size());
        
                        String[] options = new String[]{
                            Intl.intl("Yes"),
                            Intl.intl("No")
                        };
                        
                        // ask the user to confirm removing the occupants
                        String r0 = data.ui(() -> responder.getResponse(title, msg, options[1], options) );
                        // Any answer other than Yes, including a null response, returns before the
                        // write lock is taken, so neither agents nor rooms are changed.
                        if( !options[0].equals(r0) )
                            return;
                    }
                    
                    // If every broad-phase hit fell outside the walkable area, this is an empty
                    // list and no deletion happens.
                    agentsToRemove = agents;
                    
                }
                
            }
            
        }
        
        final List<EgressAgent> agents = agentsToRemove;
        try (MerlinData.WriteLock wl = data.lockWrite()) {
            // The undo step is labelled by the operation, and everything up to Undo.end undoes as
            // one step.
            Undo.begin( bo == RoomGeomBuilder$BooleanOp.ADD ? Intl.intl("New Room") : Intl.intl("Subtract Area"));
            Undo.insertUndoEntry_restoreSelection(data);
            
            if( !agents.isEmpty() ) {
                // remove the agents
                EntryPoint ep = EntryPointFactory.get(EgressAgent.class);
                // The undo entry is recorded before the agents are deleted, so it lists the full
                // set being removed.
                Undo.insertUndoEntry_add(data, agents);
                for( EgressAgent a : agents )
                    ep.delete(data, a);
            }
            
            // Collects every room that the add or subtract step passes to its consumer; these
            // rooms are then handed to cleanup.
            List<EgressRoom> res = new ArrayList<>();
            switch( bo ) {
                case ADD:
                    addArea(data, room, res::add);
                    break;
                case SUBTRACT:
                    subArea(data, room, res::add);
                    break;
                default:
                    break;
            }
            
            EgressRoom.cleanup(data, res);

            Undo.end(data);
        }
    }

    /**
     * The new room is passed to dest first. Its area is then subtracted through subArea before
     * addEgressComp registers it with a random color.
     */
    private void addArea(MerlinData data, EgressRoom room, Consumer<? super EgressRoom> dest) {
        dest.accept(room);
        subArea(data, room, dest);

        // assign a random color to the room
        room.setColor(theUtil.newRandomColor());
        NewCompUtil.addEgressComp(data, new IEgressComp[]{room});
    }

    private void subArea(MerlinData data, EgressRoom room, Consumer<? super EgressRoom> dest) {             

        // Subtracts the room's area through SubtractAction, and each room it produces goes to
        // dest.
        SubtractAction.subtract(
                MerlinApp.getApp(),
                data, 0, dest, room);

    }
}
