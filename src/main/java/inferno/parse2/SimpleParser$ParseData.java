/*
 * Holds the working state of one parse. This covers lists of parsed objects (points, behaviors,
 * profiles, materials, distributions, functions, counters, attractors and occupant targets), a
 * navigation and a geometry mesh builder, a tag generator, and one list of raw text lines per
 * input section. The fields are package-visible, so other classes in the package read and fill
 * them directly. Every list is final and starts empty; the two mesh builders start as null.
 */
package inferno.parse2;

import inferno.data2.AttractorSim;
import inferno.data2.Counter;
import inferno.data2.Material;
import inferno.data2.MeshBuilder;
import inferno.data2.OccTarget;
import inferno.data2.value.IFunction1d;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccProfileSim;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.util.stat.IDistributedVal;

public class SimpleParser$ParseData
{
  final ArrayList<Point3d> pList = new ArrayList();
  MeshBuilder navmb = null;
  MeshBuilder geommb = null;
  final List<BehaviorSim> behaviors = new ArrayList();
  final List<OccProfileSim> profiles = new ArrayList();

  final List<Material> mats = new ArrayList();
  final List<IDistributedVal<?>> distributions = new ArrayList();
  final List<IFunction1d> functions = new ArrayList();
  final List<Counter> counters = new ArrayList();
  final List<AttractorSim> attractors = new ArrayList();
  final List<OccTarget> occTargets = new ArrayList();
  /**
   * Seeded with the KB's predefined tags at construction, so lookups during the parse find those
   * tags before any new ones are created.
   */
  final SimpleParser$TagGenerator tags;
  /**
   * This list and each other ...Lines list below store one section's lines as plain strings;
   * nothing in this class parses them.
   */
  final List<String> nodeLines = new ArrayList();
  final List<String> navTriLines = new ArrayList();
  final List<String> geomTriLines = new ArrayList();
  final List<String> stairLines = new ArrayList();
  final List<String> edgeLines = new ArrayList();
  final List<String> doorLines = new ArrayList();
  final List<String> occLines = new ArrayList();
  final List<String> behaviorLines = new ArrayList();
  final List<String> profLines = new ArrayList();
  final List<String> evtLines = new ArrayList();
  final List<String> aeGoalsLines = new ArrayList();
  final List<String> occShapeLines = new ArrayList();
  final List<String> occSourcesLines = new ArrayList();
  final List<String> tagLines = new ArrayList();
  final List<String> blockagesLines = new ArrayList();
  final List<String> occGroupLines = new ArrayList();
  final List<String> occGroupTypeLines = new ArrayList();
  final List<String> elevatorLines = new ArrayList();
  final List<String> elevatorDischargeLines = new ArrayList();
  final List<String> elevatorLevelDataLines = new ArrayList();
  final List<String> elevatorLinkLines = new ArrayList();
  final List<String> elevatorPriorityLines = new ArrayList();
  final List<String> elevatorTimingModels = new ArrayList();
  final List<String> baseQueuesLines = new ArrayList();
  final List<String> metaQueues = new ArrayList();
  final List<String> compRestrictionsLines = new ArrayList();
  final List<String> attractorLines = new ArrayList();
  final List<String> attrRestrictionLines = new ArrayList();
  final List<String> occTargetLines = new ArrayList();
  final List<String> animatedGeomLines = new ArrayList();

  /**
   * Only the tag generator needs the KB; every other field starts empty or null.
   */
  public SimpleParser$ParseData(KB kb) {
    this.tags = new SimpleParser$TagGenerator(kb);
  }
}
