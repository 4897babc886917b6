/*
 * Writes the small model, then adds occupants to its two rooms as the Add Occupants action does:
 * four placed at random in the first room and three placed uniformly in the second. All use the
 * "Slow" profile and the "Via Room01" behaviour. Each group is then found by name and every
 * occupant is checked for its room, position, profile and behaviour. The checks expect the rooms
 * to be 5 by 5 squares, the first at x from 0 to 5 and the second at x from 5 to 10.
 */
package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.Editor;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.stat.Urn;

/** Add Occupants: random and uniform placement through the editor's generator, with the chosen profile and behaviour. */
class AddOccupantsPlacementTest {
    @TempDir
    File dir;

    @Test
    void randomAndUniformOccupantsLandInTheirRoomWithTheChosenProfileAndBehavior() throws Exception {
        // The action's menu hook asks the running editor for its selection.
        Editor.start();
        // The model data comes from the small model, not from the running editor; the profile and
        // behaviour are found by name.
        MerlinData data = SmallModel.write(dir).data;
        List<EgressRoom> rooms = data.floors.flatten(EgressRoom.class).stream().toList();
        OccProfile slow = data.profiles.flatten(OccProfile.class).stream().filter(p -> p.getName().equals("Slow")).findFirst().get();
        Behavior via = data.behaviors.flatten(Behavior.class).stream().filter(b -> b.getName().equals("Via Room01")).findFirst().get();
        // Both groups are added in one task on the event thread, as the action runs there.
        SwingUtilities.invokeAndWait(() -> {
            add(data, rooms.get(0), 4, OccupancySpec.OCCSPAC_RANDOM, slow, via, "Random");
            add(data, rooms.get(1), 3, OccupancySpec.OCCSPAC_UNIFORM, slow, via, "Uniform");
        });
        check(data, "Random", 4, rooms.get(0), 0, slow, via);
        check(data, "Uniform", 3, rooms.get(1), 5, slow, via);
    }

    /** as AddOccupants.run after its dialog, on the event thread */
    private static void add(MerlinData data, EgressRoom room, int n, int spacing, OccProfile prof, Behavior beh, String name) {
        // A constant count gives exactly n occupants.
        OccupancySpec spec = new OccupancySpec();
        spec.setOccCount(new ConstOccCount(n));
        spec.setSpacing(spacing);
        try {
            // Random(0) keeps the placement the same on every run, and a one-item urn gives every
            // occupant the same profile and behaviour.
            AddOccupants.addOccupants(MerlinApp.getApp(), data, new Random(0), AddOccupants.searchTimeout, AddOccupants.maxNumTries,
                    OccGenerator.getModels(List.of(room)), spec, new Urn<>(prof), new Urn<>(beh), name);
        } catch (CancelledException e) {
            throw new AssertionError(e);
        }
    }

    private static void check(MerlinData data, String group, int n, EgressRoom room, double x0, OccProfile prof, Behavior beh) {
        // Fails if no agent group has this name.
        EgressAgentComp g = data.agents.flatten(EgressAgentComp.class).stream().filter(c -> c.getName().equals(group)).findFirst().get();
        // Takes the occupants at any depth below the group.
        List<EgressAgent> agents = g.getDeepMembers(EgressAgent.class).stream().toList();
        assertEquals(n, agents.size());
        for (EgressAgent a : agents) {
            assertSame(room, a.getRoom());
            // Positions must lie strictly inside the room's 5 by 5 square starting at x0.
            assertTrue(a.getLocation().point.x > x0 && a.getLocation().point.x < x0 + 5, a.getLocation().point.toString());
            assertTrue(a.getLocation().point.y > 0 && a.getLocation().point.y < 5, a.getLocation().point.toString());
            // The occupant's profile has the chosen profile as its parent, so the parent is
            // compared.
            assertSame(prof, a.getProfile().getProfParent());
            assertSame(beh, a.getBehavior());
        }
    }
}
