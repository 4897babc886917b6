package merlin.builders;

import java.awt.Component;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SubtractAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoor$SearchResult;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.stat.ICurve;

/** A tool for adding doors */
public class DoorBuilder extends MerlinProps {
    /**
     * Both setP1 and setP2 fire LOC_CHANGED; listeners cannot tell from the key which end moved.
     */
    public static final Object NAME_CHANGED = "DoorBuilder.NAME_CHANGED";
    public static final Object LOC_CHANGED = "DoorBuilder.CENTER_CHANGED";
    public static final Object WIDTH_CHANGED = "DoorBuilder.WIDTH_CHANGED";
    public static final Object DEPTH_CHANGED = "DoorBuilder.DEPTH_CHANGED";
    public static final Object FORCEEXIT_CHANGED = "DoorBuilder.FORCEEXIT_CHANGED";

    // The MerlinData we are creating a door in
    final MerlinData d_data;

    // May be null, if not linear. Point on the floor for a base of the door
    private UnitPoint3D d_p1 = new UnitPoint3D(0, 0, 0, SI.METER);
    // Always null if not linear
    private UnitPoint3D d_p2 = null;

    // Door limiting params
    private UnitDouble d_minWidth = new UnitDouble(((ICurve) OccProfile.PROP_DIAMETER.defVal).getMax().getValue(NonSI.INCH), NonSI.INCH);
    /**
     * The minimum comes from the largest default occupant diameter; the maximum and depth are
     * fixed defaults in inches.
     */
    private UnitDouble d_maxWidth = new UnitDouble(32, NonSI.INCH);
    private UnitDouble d_maxDepth = new UnitDouble(10, NonSI.INCH);
    private UnitDouble d_maxEdgeAngle = EgressDoor.DEF_MAX_EDGE_ANGLE;
    private boolean d_forceAsExit = false;

    // flag set whenever parameters or points are changed
    private boolean d_doorSearchDirty = true;
    // The result of the last door search
    private EgressDoor$SearchResult d_doorSearch = null;

    public DoorBuilder(MerlinData data) {
        d_data = data;
    }

    public UnitDouble getMinWidth() { return d_minWidth; }
    /**
     * Each setter marks the search dirty before firing its event, so a listener calling
     * getSearchResult() sees the new value. If lock() fails, the change and the event are dropped.
     */
    public void setMinWidth(UnitDouble minWidth) {
        if (! lock()) { return; }
        d_minWidth = minWidth;
        markSearchDirty();
        firePropChanged(WIDTH_CHANGED);
        release();
    }

    public UnitDouble getMaxWidth() { return d_maxWidth; }
    public void setMaxWidth(UnitDouble maxWidth) {
        if (! lock()) { return; }
        d_maxWidth = maxWidth;
        markSearchDirty();
        firePropChanged(WIDTH_CHANGED);
        release();
    }

    public UnitDouble getMaxDepth() { return d_maxDepth; }
    public void setMaxDepth(UnitDouble depth) {
        if (! lock()) { return; }
        d_maxDepth = depth;
        markSearchDirty();
        firePropChanged(DEPTH_CHANGED);
        release();
    }

    public boolean isForceAsExit() { return d_forceAsExit; }
    public void setForceAsExit(boolean forceAsExit) {
        if (! lock()) { return; }
        d_forceAsExit = forceAsExit;
        markSearchDirty();
        firePropChanged(FORCEEXIT_CHANGED);
        release();
    }

    public UnitPoint3D getP1() { return d_p1; }
    public void setP1(UnitPoint3D p1) {
        if (! lock()) { return; }
        d_p1 = p1;
        markSearchDirty();
        firePropChanged(LOC_CHANGED);
        release();
    }

    public UnitPoint3D getP2() { return d_p2; }
    public void setP2(UnitPoint3D p2) {
        if (! lock()) { return; }
        d_p2 = p2;
        markSearchDirty();
        firePropChanged(LOC_CHANGED);
        release();
    }

    /** Make the results from getSearchResult() out of date. Call this anytime a relevant parameter is
     * changed
     */
    private void markSearchDirty() {
        // The cached result is dropped as well, so a stale door can never be returned after a
        // change.
        d_doorSearchDirty = true;
        d_doorSearch = null;
    }

    /** Get the current SearchResult. May be null; call isValidDoor().
     */
    public EgressDoor$SearchResult getSearchResult() {
        // The search runs lazily, at most once per change of parameters or points.
        if (d_doorSearchDirty) {
            // With only d_p1, the search is bounded by the min/max width and max depth. With two
            // points, only the half distance between them is passed. For example, points 2.0 apart
            // in Geometry.LENGTH_UNIT give 1.0.
            if (d_p2 == null) {
                d_doorSearch = EgressDoor.findDoor(
                        d_data,
                        d_p1.getPoint3dValue(Geometry.LENGTH_UNIT),
                        d_data.doorNameGen.getCurrentName(),
                        d_forceAsExit,
                        d_minWidth.getValue(Geometry.LENGTH_UNIT),
                        d_maxWidth.getValue(Geometry.LENGTH_UNIT),
                        0,
                        d_maxDepth.getValue(Geometry.LENGTH_UNIT),
                        d_maxEdgeAngle.getValue(SI.RADIAN),
                        0);
            } else {
                Point3d p1 = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT);
                Point3d p2 = d_p2.getPoint3dValue(Geometry.LENGTH_UNIT);
                d_doorSearch = EgressDoor.findDoor(
                        d_data,
                        p1,
                        p2,
                        d_data.doorNameGen.getCurrentName(),
                        d_forceAsExit,
                        d_maxEdgeAngle.getValue(SI.RADIAN),
                        p1.distance(p2) * 0.5,
                        0);
            }

            // The flag is cleared even when the search found nothing, so a null result is cached
            // too. No new search runs until it is marked dirty again.
            d_doorSearchDirty = false;
        }
        return d_doorSearch;
    }

    /** Is the current search result valid; can a door be added?? */
    public boolean isValidDoor() {
        return getSearchResult() != null;
    }

    /** Add the current door to the model, in the valid location/size */
    public void addDoor(Component parent) {
        // The operation adds this captured result rather than searching again when it runs.
        EgressDoor$SearchResult result = getSearchResult();
        if (result != null) {
            UIHook.run(parent, "DoorBuilder.addDoor", new AMerlinOp() {

                @Override
                public void run(MerlinApp app, MerlinData data) {
                    // The write lock spans the whole undo block, and try-with-resources releases
                    // it even if a step throws.
                    try (WriteLock lock = data.lockWrite()) {
                        Undo.begin(Intl.intl("New Door"));
                        Undo.insertUndoEntry_restoreSelection(data);

                        ArrayList<EgressRoom> cleanups = new ArrayList<>();
                        // Rooms to clean up are collected while the door is added, and they are
                        // cleaned only afterwards.
                        DoorBuilder.addDoorToModel(data, result, cleanups::add);
                        // The name is advanced only after the door has been added, so the added
                        // door keeps the name it was searched with.
                        d_data.doorNameGen.nextName();
                        markSearchDirty();
                        EgressRoom.cleanup(data, cleanups);

                        Undo.end(data);
                    }
                }
                
            }, 4);
        }
    }

    /** Convert from a door to a room (by borrowing the geometry, not the actual door ) */
    static private EgressRoom toRoom(EgressDoor d) {
        Model doorGeom = d.getDoorGeom().asModel();
        // The room has an empty name and reuses the door's geometry; it serves only as the shape
        // to subtract.
        return new EgressRoom("", doorGeom);
    }

    /** Add a door to a model. Call this within an Undo. */
    static void addDoorToModel(MerlinData data, EgressDoor$SearchResult sr, Consumer<? super EgressRoom> cleanups) {
        // A thick door whose two sides are the same room lies inside that room, so its volume must
        // be carved out of it.
        if (! sr.door.isThin() && sr.door.getRoom1() == sr.door.getRoom2()) {
            // We have to subtract from the room
            // Disconnect it, cause it's gonna be deleted
            for (IEgressObj conn : new ArrayList<>(sr.door.getConnections())) {
                sr.door.disconnectFrom(conn);
            }
            EgressRoom r = toRoom(sr.door);
            // The room is subtracted before the door is added, so the new door is not part of what
            // gets subtracted.
            SubtractAction.subtract(MerlinApp.getApp(), data, 0, cleanups, r);
        }

        NewCompUtil.addEgressComp(data, new IEgressComp[] { sr.door });

    }
}
