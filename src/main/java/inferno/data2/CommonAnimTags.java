/*
 * Each constant holds a fixed set of animation tag strings, built once by Sets.fromArrayLHS from
 * its constructor arguments; the paired constants such as INJURED_SIT carry two tags, the others
 * one.
 */
package inferno.data2;

import java.util.Set;

import thunderheadeng.util.Sets;

/**
 * Common animation tag sets.
 */
public enum CommonAnimTags {
    DEFAULT("default"),
    NO_ANIMATION("<pf_no_animation>"),
    WHEELCHAIR("wheelchair"),
    SIT("sit"),
    LAY("lay"),
    INJURED("injured"),
    UPRIGHT("upright"),
    DEFAULT_UPRIGHT("default", "upright"),
    DEFAULT_WHEELCHAIR("default", "wheelchair"),
    DEFAULT_LAY("default", "lay"),
    INJURED_LAY("injured", "lay"),
    INJURED_SIT("injured", "sit"),
    ;

    public final Set<String> tags;

    private CommonAnimTags(final String... tags) {
        this.tags = Sets.fromArrayLHS(tags);
    }
}
