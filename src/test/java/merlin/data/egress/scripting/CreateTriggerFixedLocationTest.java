/*
 * Starts the editor and builds a fresh SI model on the event thread. It adds a behavior holding a
 * create-trigger action in fixed-location mode with no point given. It then updates the topology
 * under the write lock and checks the action's generated name.
 */
package merlin.data.egress.scripting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashSet;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import merlin.Editor;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.CreateAttractor.LocationMode;
import merlin.unitsystem.SIUS;

/** A create-trigger action set to a fixed location before any point is given, in a model of its own. */
class CreateTriggerFixedLocationTest {
    @Test
    void topologyUpdateWithoutFixedPoint() throws Exception {
        Editor.start();
        SwingUtilities.invokeAndWait(() -> {
            MerlinData data = new MerlinData(false);
            data.setUnitSystem(SIUS.getInstance());
            data.reset();
            try (MerlinData.WriteLock l = data.lockWrite()) {
                // No location point is supplied, so the name must show it as [none].
                CreateAttractor ca = new CreateAttractor(new LinkedHashSet<>(), LocationMode.FIXED_LOCATION, null, null, null);
                data.behaviors.add(new Behavior("Create", ca));
                // The topology update and the name check both run while the same write lock is
                // held.
                data.updateTopology();

                assertEquals("Create Triggers at [none]", ca.getName());
            }
        });
    }
}
