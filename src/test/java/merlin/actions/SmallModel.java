/*
 * Builds the test model on the Swing event thread. The editor data is created and filled under a
 * write lock, then turned into simulator parameters and a KB, written as simulator input and saved
 * as an editor model. The room, door and agent helpers add straight to the active floor's geometry
 * or the agent list without undo entries; other tests use room and door to build their own models.
 * After write returns, data, info, param and errors hold what the build produced.
 */
package merlin.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import inferno.sim.Param;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoor$SearchResult;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.Wait;
import merlin.geom.GeomUtil;
import merlin.io.MerlinIO;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;
import org.jscience.physics.units.SI;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;

/**
 * Test model built through the editor's model classes: one floor, rooms Room00 (0..5 x 0..5) and
 * Room01 (5..10 x 0..5), a door between them, an exit on the outer wall, a slow second profile, a
 * second behaviour (room, wait, exit) and three occupants. Written as small.txt and small.pth.
 */
public class SmallModel {
    public MerlinData data;
    public InfernoUtil.KBInfo info;
    public Param param;
    /**
     * Problems found while building the KB are added here, and tests check that the list is empty.
     */
    public final List<SimError> errors = new ArrayList<>();

    /**
     * Runs build on the event thread and waits for it; a checked exception is rethrown unchecked
     * and reaches the caller wrapped by invokeAndWait.
     */
    public static SmallModel write(File dir) throws Exception {
        SmallModel m = new SmallModel();
        SwingUtilities.invokeAndWait(() -> {
            try {
                m.build(dir);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return m;
    }

    private void build(File dir) throws Exception {
        data = new MerlinData(false);
        data.setUnitSystem(SIUS.getInstance());
        data.reset();
        // All model edits happen inside one write lock, which is released before the KB is made
        // from the data.
        try (MerlinData.WriteLock l = data.lockWrite()) {
            EgressRoom r1 = room(data, 0, 5, 5, 0);
            EgressRoom r2 = room(data, 5, 10, 5, 0);
            // The door between the rooms is made first, so it takes the door name generator's
            // first name and the exit its second.
            door(data, new Point3d(5, 2, 0), new Point3d(5, 3, 0));
            // The exit sits on Room01's outer wall at x = 10, spanning y = 2 to 3.
            EgressDoor exit = door(data, new Point3d(10, 2, 0), new Point3d(10, 3, 0));
            OccProfile slow = new OccProfile();
            slow.setName("Slow");
            // A constant maximum speed of 0.8 m/s, so every occupant of this profile gets the same
            // value.
            slow.setProperty(OccProfile.PROP_MAXVEL, new ConstantCurve<>(new UnitDouble(0.8, SI.METER.divide(SI.SECOND))));
            data.profiles.add(slow);
            Behavior via = new Behavior("Via Room01");
            // The behaviour goes to Room01, waits 5 s, then leaves by the exit.
            via.add(new GotoRooms(Predicates.alwaysTrue(), new LinkedHashSet<>(List.of(r2))));
            via.add(new Wait(new ConstantCurve<>(new UnitDouble(5, SI.SECOND))));
            via.add(new GotoExits(new LinkedHashSet<>(List.of(exit))));
            data.behaviors.add(via);
            // The first profile and the first behaviour present after reset serve as the defaults.
            OccProfile def = (OccProfile) data.profiles.getMembers().iterator().next();
            Behavior any = (Behavior) data.behaviors.getMembers().iterator().next();
            // Two occupants start in Room00 and one in Room01; only the second uses the slow
            // profile and the Via Room01 behaviour.
            agent(r1, 1, 1, def, any);
            agent(r1, 2.5, 3.5, slow, via);
            agent(r2, 7, 1.5, def, any);
        }
        // Parameters, KB, simulator input and editor file are made in this order, each step using
        // what the one before produced; every file is named small in dir.
        param = InfernoUtil.mkInfernoParam(null, data, dir, "small", false);
        info = InfernoUtil.mkInfernoKB(data, param, errors, EmptyTaskProgress.INSTANCE);
        WriteMesh.writeInputFile(data, dir, "small", info, param, EmptyTaskProgress.INSTANCE);
        MerlinIO.writeModel(new File(dir, "small.pth").getPath(), data);
    }

    /** as NewCompUtil.addEgressComp, less the undo entry: into the active floor's geometry */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void add(MerlinData data, IEgressComp comp) {
        ((Composite) data.activeFloor().getWorkingGeomGroup()).add(comp);
    }

    /** A rectangular room x0..x1 by 0..y1 at height z on the active floor. */
    static EgressRoom room(MerlinData data, double x0, double x1, double y1, double z) {
        // A fresh geometry model holding one horizontal face at height z, bounded by the four
        // corners in order.
        Model m = new Model();
        Point3d[] p = {new Point3d(x0, 0, z), new Point3d(x1, 0, z), new Point3d(x1, y1, z), new Point3d(x0, y1, z)};
        List<LineSeg3D> segs = new ArrayList<>();
        // (i + 1) % 4 closes the outline: for i = 3 the edge runs from the last corner back to the
        // first.
        for (int i = 0; i < 4; i++) segs.add(new LineSeg3D(p[i], p[(i + 1) % 4]));
        // Plane3d(0, 0, 1, -z) is the plane with an upward normal at height z; z = 3 gives 0x + 0y
        // + 1z − 3 = 0.
        GeomUtil.addFaceToModel(m, 0, new Plane3d(0, 0, 1, -z), segs);
        int[] groups = {1};
        m.getEdges().forEach(e -> e.groups = groups);
        // The room takes the generator's current name and the generator then moves on, so the next
        // room gets the next name.
        EgressRoom r = new EgressRoom(data.roomNameGen.getCurrentName(), m);
        data.roomNameGen.nextName();
        add(data, r);
        return r;
    }

    static EgressDoor door(MerlinData data, Point3d a, Point3d b) {
        // The argument after the angle is half the distance from a to b, which is 0.5 for the 1 m
        // doors used here.
        EgressDoor$SearchResult sr = EgressDoor.findDoor(data, a, b, data.doorNameGen.getCurrentName(), false,
                EgressDoor.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN), a.distance(b) * 0.5, 0);
        add(data, sr.door);
        // The name generator advances only after the door is added, as in the room helper.
        data.doorNameGen.nextName();
        return sr.door;
    }

    private void agent(EgressRoom r, double x, double y, OccProfile parent, Behavior beh) {
        // Each occupant gets its own profile built from the given one, plus a new random seed.
        EgressAgent occ = new EgressAgent(new OccProfile(parent), beh, MerlinUtil.newSeed());
        occ.setName(data.occNameGen.nextName(false));
        // The occupant is placed at a fixed point at z = 0 in the given room.
        occ.setLocation(new OccLocation(r, Collections.emptyList(), false, false, new Point3d(x, y, 0)));
        data.agents.add(occ);
    }
}
