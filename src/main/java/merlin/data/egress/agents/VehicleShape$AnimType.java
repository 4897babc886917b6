/*
 * Lists the animation choices for a vehicle shape. Each choice pairs a translated label and
 * description with a set of animation tags. VehicleShape uses these tag sets as the default for
 * its animation-tags property, and to convert a stored animation type when it is read back.
 */
package merlin.data.egress.agents;

import java.util.Set;

import merlin.Intl;
import merlin.util.ILabeledEnum;

import thunderheadeng.util.Sets;

/**
 * Vehicle shape animation types and the animation tags they stand for.
 */
public enum VehicleShape$AnimType implements ILabeledEnum {
    /**
     * Default occupant animation.
     */
    NORMAL(
        Intl.intl("Default"),
        Intl.intl("The occupant uses the animation defined in the their profile.")
    ),
    /**
     * Wheelchair animation.
     */
    WHEELCHAIR(
        Intl.intl("Wheelchair"),
        Intl.intl("The occupant uses an animation where they operate a wheelchair."),
        "default", "wheelchair"
    ),
    /**
     * Bed animation.
     */
    BED(
        Intl.intl("Bed"),
        Intl.intl("The occupant uses an animation where they lie on their back."),
        "default", "lay"
    );

    public final String displayName;
    public final String displayDesc;
    public final Set<String> tags;

    VehicleShape$AnimType(String displayName, String displayDesc, String... tags) {
        this.displayName = displayName;
        this.displayDesc = displayDesc;
        // NORMAL passes no tags, so its set is built from an empty array; WHEELCHAIR and BED each
        // get two tags.
        this.tags = Sets.fromArrayLHS(tags);
    }

    @Override
    public String getName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return displayDesc;
    }
}
