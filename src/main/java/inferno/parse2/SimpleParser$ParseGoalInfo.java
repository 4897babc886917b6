/*
 * Bundles everything goal parsing reads. It inherits the profile-level lookups from
 * SimpleParser$ParseProfileInfo and adds teams, counters, groups, group types, occupant targets,
 * attractors, profiles and behaviors. Each list is stored by reference, not copied, so later
 * changes made through the caller's lists are visible here too.
 */
package inferno.parse2;

import inferno.data2.AttractorSim;
import inferno.data2.Counter;
import inferno.data2.OccTarget;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.sim.BehaviorSim;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;

import java.util.List;

class SimpleParser$ParseGoalInfo extends SimpleParser$ParseProfileInfo
{
  public final List<AssistedEvacTeam> teams;
  public final List<Counter> counters;
  public final SimpleParser$TagGenerator tags;
  public final List<OccGroup> groups;
  public final List<OccGroupType> groupTypes;
  public final List<OccTarget> occTargets;
  public final List<AttractorSim> attractors;
  public final List<OccProfileSim> profiles;
  public final List<BehaviorSim> behaviors;

  public SimpleParser$ParseGoalInfo(SimpleParser$ParseProfileInfo parseProfileInfo, List<AssistedEvacTeam> teams, List<Counter> counters, SimpleParser$TagGenerator tags, List<OccGroup> groups, List<OccGroupType> groupTypes, List<OccTarget> occTargets, List<AttractorSim> attractors, List<OccProfileSim> profiles, List<BehaviorSim> behaviors)
  {
    // The superclass fields are taken from the given profile info, except tags, which comes from
    // the separate tags argument. The tags field below shadows the inherited one, so both end up
    // holding that same argument.
    super(parseProfileInfo.functions, parseProfileInfo.distributions, parseProfileInfo.occShapes, parseProfileInfo.aeTeamNameMap, parseProfileInfo.compRestrictionsMap, parseProfileInfo.attrFiltersMap, tags);

    this.counters = counters;
    this.teams = teams;
    this.tags = tags;
    this.groups = groups;
    this.groupTypes = groupTypes;
    this.occTargets = occTargets;
    this.attractors = attractors;
    this.profiles = profiles;
    this.behaviors = behaviors;
  }
}
