/*
 * Runs the action that prioritizes occupant targets by distance, on two targets whose distances
 * tie, and checks the priority each one gets. The targets are standalone OccTarget objects passed
 * straight to the action, not part of the editor's model.
 */
package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import merlin.Editor;
import merlin.MerlinApp;
import merlin.actions.PrioritizeOccTargetOnDist.PrioritizeParams;
import merlin.actions.PrioritizeOccTargetOnDist.PriorityBins;
import merlin.data.egress.agents.OccTarget;

/** Occupant targets prioritized on their distance from a point, in the running editor. */
class PrioritizeOnDistanceTest {
    @Test
    void targetsAtEqualDistanceGetTheLowestPriority() throws Exception {
        MerlinApp app = Editor.start();
        OccTarget a = new OccTarget("A");
        OccTarget b = new OccTarget("B");
        // Both points lie 3 from the origin, which is the reference point passed below, so the two
        // distances are equal.
        a.set(OccTarget.LOCATION, new Point3d(3, 0, 0));
        b.set(OccTarget.LOCATION, new Point3d(0, 3, 0));
        SwingUtilities.invokeAndWait(() -> PrioritizeOccTargetOnDist.orientAgentsOn(app, app.getData(), Set.of(a, b),
                new PrioritizeParams(new Point3d(), 2, 10, PriorityBins.NONE, 10)));
        // With equal distances, both end up at 2.0, the value passed second in PrioritizeParams.
        assertEquals(2.0, a.get(OccTarget.PRIORITY));
        assertEquals(2.0, b.get(OccTarget.PRIORITY));
    }
}
