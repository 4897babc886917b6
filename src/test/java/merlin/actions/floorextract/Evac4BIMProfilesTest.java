/*
 * Parses an Evac4BIM profile string on the Swing event thread and collects the names of the
 * profiles it returns. The names are then compared on the test thread.
 */
package merlin.actions.floorextract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;

/** Occupant profiles as a BIM model's Evac4BIM description gives them. */
class Evac4BIMProfilesTest {
    @Test
    void profileEndingInAnEmptyValueIsKept() throws Exception {
        List<String> names = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            MerlinData data = new MerlinData(false);
            data.reset();
            // The second profile ends in "diameter=" with nothing after the equals sign. The
            // expected list still holds Child after Adult, so that profile must not be dropped.
            for (OccProfile p : Evac4BIMParseUtil.parseProfiles("{name=Adult;diameter=0.5}{name=Child;diameter=}", data))
                names.add(p.getName());
        });
        assertEquals(List.of("Adult", "Child"), names);
    }
}
