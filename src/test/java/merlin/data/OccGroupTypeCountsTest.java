/*
 * Builds a group template with explicit per-profile data for two profiles and draws its creation
 * data with a seeded Random. It then checks the per-profile minimum of the second profile and the
 * group-wide member limits. LinkedHashMap keeps adults before children, which is the order in
 * which the test calls children the later profile.
 */
package merlin.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

import merlin.data.OccGroupTypeObj.GroupCreationDataObj;
import merlin.data.OccGroupTypeObj.GroupCreationInfo;
import merlin.data.egress.agents.OccProfile;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;

/** Member counts per profile of a group template, as the group creation draws them. */
class OccGroupTypeCountsTest {

    /**
     * Wraps a whole count as a dimensionless ConstantCurve, the curve type the per-profile data
     * takes.
     */
    private static ConstantCurve n(int count) {
        return new ConstantCurve(new UnitDouble(count, Unit.ONE));
    }

    @Test
    void laterProfileMinimumIsCappedByItsOwnPreferredCount() {
        OccProfile adults = new OccProfile();
        OccProfile children = new OccProfile();
        Map<OccProfile, GroupCreationDataObj> perProfile = new LinkedHashMap<>();
        perProfile.put(adults, new GroupCreationDataObj(n(3), false, n(3)));
        // The children's two counts are 1 and 3. The expected minimum of 1 means the smaller,
        // preferred count bounds the minimum for this profile.
        perProfile.put(children, new GroupCreationDataObj(n(1), true, n(3)));
        OccGroupTypeObj template = new OccGroupTypeObj();
        template.setProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES, true);
        template.setProperty(OccGroupTypeObj.PROP_PROFILE_DATA, perProfile);

        GroupCreationInfo info = template.getGroupCreationData(new Random(1));

        assertEquals(1, info.profileMinCounts().get(children));
        // 4 = 3 adults + 1 child, both for the upper end of the minimum members and for the upper
        // end of the preferred members.
        assertEquals(4.0, info.limits().minNumberOfMembers.getMax().getValue(Unit.ONE), 1e-9);
        assertEquals(4.0, info.limits().prefNumberOfMembers.getMax().getValue(Unit.ONE), 1e-9);
    }
}
