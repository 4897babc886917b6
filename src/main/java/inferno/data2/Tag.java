/*
 * Records which occupants, by id, currently carry a named tag and, for each id ever seen, when it
 * was last tagged and untagged and how long it has been tagged in total. The synchronized tag and
 * untag calls change the membership set, and update the Tag$Info timings only when membership
 * actually changes. For example, tagging at 10 and untagging at 25 stores 15, and after a retag at
 * 30, getTAccum(40) on the info gives 25.
 */
package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class Tag implements Serializable {
    /** For serialization */
    static final long serialVersionUID = 1;

    public static final EnumSet<Tag$Options> NO_OPTIONS = EnumSet.noneOf(Tag$Options.class);

    public final String name;
    public final String desc;

    public final EnumSet<Tag$Options> options;


    private final Set<Integer> d_occCounts;
    private final Map<Integer, Tag$Info> d_stats;

    public Tag(String name, String desc, boolean isPredefined, boolean isClearable) {
        this(name, desc, EnumSet.noneOf(Tag$Options.class));
        if (isPredefined) options.add(Tag$Options.PREDEFINED);
        if (isClearable) options.add(Tag$Options.CLEARABLE);
    }

    public Tag(String name, String desc, EnumSet<Tag$Options> options) {
        this.name = name;
        this.desc = desc;
        this.options = options;
        d_occCounts = new LinkedHashSet<>();
        d_stats = new HashMap<>();
    }

    @Override
    public String toString() {
        return this.name;
    }

    public boolean isPredefined() {
        return options.contains(Tag$Options.PREDEFINED);
    }

    public void tag(double t, OccAgent occ) {
        tag(t, occ.getOcc());
    }
    public synchronized void tag(double t, Occupant occ) {
        // Tagging an id that is already tagged is ignored, so its timings keep the earlier start.
        if (d_occCounts.add(occ.id)) {
            Tag$Info stats = d_stats.computeIfAbsent(occ.id, s_newStats);
            // Infinity marks a never-tagged id; later tags keep the larger of the new and old
            // times.
            if (Double.isInfinite(stats.tLastTagged))
                stats.tLastTagged = t;
            else
                stats.tLastTagged = Math.max(t, stats.tLastTagged);
        }
    }
    public void untag(double t, OccAgent occ) {
        untag(t, occ.getOcc());
    }
    public synchronized void untag(double t, Occupant occ) {
        // Untagging an id that is not tagged changes nothing.
        if (d_occCounts.remove(occ.id)) {
            Tag$Info stats = d_stats.computeIfAbsent(occ.id, s_newStats);
            stats.tLastUntagged = Math.max(t, stats.tLastUntagged);
            assert(stats.tLastTagged <= stats.tLastUntagged);
            // Adds the interval just closed to the total time.
            stats.tAccum += stats.tLastUntagged - stats.tLastTagged;
        }
    }

    /** Get whether given occAgent has this tag: short for isTagged(occ.getOcc()) */
    public boolean isTagged(OccAgent occ) {
        return isTagged(occ.getOcc());
    }
    public boolean isTagged(Occupant occ) {
        return d_occCounts.contains(occ.id);
    }

    public int getTaggedCount() {
        return d_occCounts.size();
    }

    /**
     * The live internal set, not a copy; it follows later tag and untag calls.
     */
    public Set<Integer> getTaggedAgents() {
        return d_occCounts;
    }

    public Tag$Info getInfo(OccAgent occ) { return getInfo(occ.getOcc()); }
    /**
     * Ids never tagged get one shared Tag$Info that is not stored in the map.
     */
    public Tag$Info getInfo(Occupant occ) {
        return d_stats.getOrDefault(occ.getId(), s_emptyStats);
    }

    public boolean getAnyWereEverTagged() {
        return d_stats.values().stream().anyMatch(s -> Double.isFinite(s.tLastTagged));
    }
    /**
     * An untag recorded at time zero leaves tLastUntagged at 0 and so is not counted here.
     */
    public boolean getAnyWereEverUntagged() {
        return d_stats.values().stream().anyMatch(s -> s.tLastUntagged != 0);
    }

    private static final Function<Integer, Tag$Info> s_newStats = k -> new Tag$Info();
    private static final Tag$Info s_emptyStats = new Tag$Info();
}
