/*
 * Lists fixed animation tag sets. Each has a display name, idle and move descriptions, and a
 * one-value distribution built from its tags. The idle-only entries have an empty move
 * description. getNameLabel pairs the name with the tags for display.
 */
package merlin.data.egress.agents;

import java.util.Set;

import merlin.Intl;

import thunderheadeng.util.Sets;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * The predefined sets of animation tags offered for occupant profiles. Idle-only sets are not
 * offered for moving.
 */
public enum PredefAnimTags {
    DEFAULT_UPRIGHT(Intl.intl("Standing"), Intl.intl("The occupant stands while idle."),
            Intl.intl("The occupant walks upright."), false, "default", "upright"),
    DEFAULT_WHEELCHAIR(Intl.intl("Wheelchair"), Intl.intl("The occupant sits in a wheelchair while idle."),
            Intl.intl("The occupant operates a wheelchair."), false, "default", "wheelchair"),
    DEFAULT_LAY(Intl.intl("Lying"), Intl.intl("The occupant lies on their back while idle."),
            Intl.intl("The occupant lies on their back."), false, "default", "lay"),
    INJURED_SIT(Intl.intl("Injured, Sitting"), Intl.intl("The occupant sits injured while idle."),
            "", true, "injured", "sit"),
    INJURED_LAY(Intl.intl("Injured, Lying"), Intl.intl("The occupant lies injured while idle."),
            "", true, "injured", "lay"),
    NO_ANIMATION(Intl.intl("No Animation"), Intl.intl("The occupant is not animated while idle."),
            Intl.intl("The occupant is not animated while moving."), false, "<pf_no_animation>");

    public final String name;
    public final String idleDescription;
    public final String moveDescription;
    /** True if the set only applies to idle occupants. */
    public final boolean idleOnly;
    /**
     * Built by Sets.fromArrayLHS from the trailing constructor arguments; NO_ANIMATION has one tag
     * and the others have two.
     */
    public final Set<String> tags;
    /** The distribution that always draws {@link #tags}. */
    public final IUrn<Set<String>> dist;

    @SuppressWarnings("unchecked")
    private PredefAnimTags(String name, String idleDescription, String moveDescription, boolean idleOnly, String... tags) {
        this.name = name;
        this.idleDescription = idleDescription;
        this.moveDescription = moveDescription;
        this.idleOnly = idleOnly;
        this.tags = Sets.fromArrayLHS(tags);
        // The tag set is the urn's only element, so every draw returns this same set object. The
        // raw Urn type is why the constructor suppresses unchecked warnings.
        this.dist = new Urn(new Object[] { this.tags });
    }

    /** Returns the label shown for this set: its name and its tags. */
    public String getNameLabel() {
        // Tags are joined with a comma and a space in the set's iteration order and placed in
        // parentheses after the name.
        return String.format("%s (%s)", name, String.join(", ", tags));
    }
}
