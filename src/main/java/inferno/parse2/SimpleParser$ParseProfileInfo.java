/*
 * Holds, in final fields, the lookups a profile parse reads: functions, distributions and occupant
 * shapes. It also holds three integer-keyed maps, for assisted-evac team names, component
 * restrictions and attractor filters, plus the tag generator. Only the references are final; the
 * lists and maps stay mutable and are shared with whoever supplied them.
 */
package inferno.parse2;

import inferno.data2.AttractorSim;
import inferno.data2.value.IFunction1d;
import inferno.sim.OccProfileSim$CompRestrictions;
import inferno.sim.OccProfileSim$IShapeGen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.util.stat.IDistributedVal;

class SimpleParser$ParseProfileInfo
{
  public final List<IFunction1d> functions;
  public final List<IDistributedVal<?>> distributions;
  public final List<OccProfileSim$IShapeGen> occShapes;
  public final HashMap<Integer, String> aeTeamNameMap;
  public final Map<Integer, OccProfileSim$CompRestrictions> compRestrictionsMap;
  public final Map<Integer, Predicate<AttractorSim>> attrFiltersMap;
  public final SimpleParser$TagGenerator tags;

  /**
   * Arguments are stored as given, with no null checks and no copies.
   */
  public SimpleParser$ParseProfileInfo(List<IFunction1d> functions, List<IDistributedVal<?>> distributions, List<OccProfileSim$IShapeGen> occShapes, HashMap<Integer, String> aeTeamNameMap, Map<Integer, OccProfileSim$CompRestrictions> compRestrictionsMap, Map<Integer, Predicate<AttractorSim>> attrFiltersMap, SimpleParser$TagGenerator tags)
  {
    this.functions = functions;
    this.distributions = distributions;
    this.occShapes = occShapes;
    this.aeTeamNameMap = aeTeamNameMap;
    this.compRestrictionsMap = compRestrictionsMap;
    this.attrFiltersMap = attrFiltersMap;
    this.tags = tags;
  }
}
