/*
 * Writes the small model to disk and takes its first two rooms. Under the model's write lock on
 * the event thread, it places a waypoint or a queue service in the first room with an upward
 * normal. Each test moves the object into the second room with a sloped normal, then checks that
 * the room and normal it reports are exactly the ones given.
 */
package merlin.data.egress.scripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.SmallModel;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueService;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.Urn;

/** A waypoint and a queue service in a model, moved from one room onto a sloped face of another. */
class RoomLocationMoveTest {
    @TempDir
    File dir;

    /**
     * A unit vector, since 0.6² + 0.8² = 0.36 + 0.64 = 1, tilted from vertical so that a kept
     * normal can be told apart from an upward one.
     */
    private static final Vector3d SLOPE = new Vector3d(0, 0.6, 0.8);

    private MerlinData data;
    private EgressRoom r1, r2;

    /**
     * Sets data, r1 and r2 before r runs, so r can use them; try-with-resources releases the write
     * lock even when r throws. The model needs at least two EgressRoom objects, or next() throws.
     */
    private void inModel(Runnable r) throws Exception {
        data = SmallModel.write(dir).data;
        SwingUtilities.invokeAndWait(() -> {
            try (MerlinData.WriteLock l = data.lockWrite()) {
                Iterator<EgressRoom> rooms = data.floors.flatten(EgressRoom.class).iterator();
                r1 = rooms.next();
                r2 = rooms.next();
                r.run();
            }
        });
    }

    @Test
    void waypointKeepsTheGivenNormal() throws Exception {
        inModel(() -> {
            GotoWaypoint wp = new GotoWaypoint(null, new Point3d(1, 1, 0), r1, GeomConstants.VEC3D_ZPOS, new UnitDouble(1.5, SI.METER));
            // The waypoint is added to the model's behaviors before the move, so setGeom acts on
            // an object that belongs to the model.
            data.behaviors.add(new Behavior("Waypoint", wp));
            wp.setGeom(new RoomLocationGeometry(r2, SLOPE, new Point3d(7, 1, 0), 1.5));
            assertSame(r2, wp.getRoom());
            assertEquals(SLOPE, wp.getRoomNorm());
        });
    }

    @Test
    void queueServiceKeepsTheGivenNormal() throws Exception {
        inModel(() -> {
            QueueService qs = new QueueService("Service", new Point3d(1, 1, 0), new Urn<>(Set.of(new UnitDouble(10, SI.SECOND))), r1, GeomConstants.VEC3D_ZPOS);
            QueueObject q = new QueueObject("Queue");
            q.add(qs);
            // The queue joins data.queues before setLocation, so the service is part of the model
            // when it moves.
            data.queues.add(q);
            qs.setLocation(r2, SLOPE, new Point3d(7, 1, 0));
            assertSame(r2, qs.getRoom());
            assertEquals(SLOPE, qs.getNormal());
        });
    }
}
