/*
 * Steers an occupant away from doors by sampling headings and choosing the one that reaches the
 * highest value of a distance-from-doors field. On a refresh, generateSeekCurve scores every
 * direction with getMaxDistInDirection, sorts the results, and caches them together with the
 * position, the field id and the field's range. No more than once per collision interval, each
 * cached direction is rechecked with getDistAtFirstOccHit, which cuts the move short where another
 * occupant would be hit. The best surviving direction gives the seek point. When not every door is
 * avoided, keepFilling decides whether the occupant moves on or stays where it is. The chosen
 * point, its hit point and its heading are kept in fields, and later calls and getWeights read
 * them.
 */
package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.CrossedEdgesException;
import inferno.data2.EdgeCrossing;
import inferno.data2.IAgentBodyShape;
import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.geom.ConnectedMesh;
import inferno.geom.Inter;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.geom.ValueFld;
import inferno.sim.DoorQueue;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.occsource.OccSource;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;
import inferno.geom.ConnectedMesh$CrossedEdgesException;
import inferno.geom.ConnectedMesh$EdgeCrossing;
import inferno.geom.ConnectedMesh$Tri;
import inferno.geom.ConnectedMesh$Vertex;

public class SeekPathAwayFromDoors extends ASeek implements Serializable {
   static final long serialVersionUID = 1L;
   /**
    * Simulation-time interval between rechecks of the cached directions against other occupants.
    */
   private static final double DT_COLLISIONS = 1.0;
   /**
    * Minimum simulation time before a new distance-field id forces the directions to be rebuilt.
    */
   private static final double DT_DISTMAPS = 1.0;
   /**
    * Extra spacing added to comfort and social distances when keepFilling searches for nearby
    * occupants.
    */
   private static final double HAPPY_GAP = 0.6;
   /**
    * Tolerance for treating two field values as equal: 0.25 ft, which is 0.0762 m.
    */
   private static final double DIST_TOL = UnitDouble.convert(0.25, NonSI.FOOT, SI.METER);
   /**
    * Two headings whose angles to the current heading differ by less than 2 degrees are treated as
    * equally aligned.
    */
   private static final double ANGLE_TOL = Math.toRadians(2.0);
   /**
    * Restricts which occupants count as obstacles or as reasons to keep moving.
    */
   public final Predicate<OccAgent> occFilter;
   /**
    * When true, the field built from all doors is used and the keepFilling check is skipped.
    */
   public final boolean avoidAllDoors;
   private double d_tNextDistMapCalc = 0.0;
   private double d_tNextCollCalc = 0.0;
   /**
    * Position at which d_dirs was last built; isSeekDirsDirty measures movement from here.
    */
   private Point3d d_lastLoc;
   private Point3d d_lastSeekPoint;
   private Point3d d_lastHitPoint;
   /**
    * Heading used to order tied directions and to orient the sample directions; it falls back to
    * the facing direction.
    */
   private Vector3d d_lastSeekDir;
   /**
    * Directions from the last rebuild, sorted by field value, highest first.
    */
   private DirDist[] d_dirs;
   private int d_lastDistMapId = -1;
   /**
    * Copy of the field's dataBounds; getTimeLimit reads index 1 as the upper value.
    */
   private double[] d_lastDistFromDoorsRange = new double[]{0.0, 0.0};
   /**
    * Field value at the occupant's own position, recorded at the last rebuild.
    */
   private double d_currDistFromDoors = 0.0;
   private static final double[] angles;

   public SeekPathAwayFromDoors(KB kb, OccAgent oa, Predicate<OccAgent> occFilter, boolean avoidAllDoors) {
      super(kb, oa, 1.0, null);
      this.occFilter = occFilter;
      this.avoidAllDoors = avoidAllDoors;
   }

   @Override
   public void doorCrossed(double currTime, OccAgent oa, DoorQueue dq) {
   }

   @Override
   public PathFollow getPathFollow(OccAgent oa) {
      return null;
   }

   /**
    * Time needed to cover the remaining field range at maximum speed. For example, an upper bound
    * of 12, a current value of 4 and vMax 1.2 give 6.67.
    */
   @Override
   public double getTimeLimit(KB kb, OccAgent oa) {
      double vMax = OccAgent.getMaxVel(kb, oa.getOcc(), 0.0, null);
      return (this.d_lastDistFromDoorsRange[1] - this.d_currDistFromDoors) / vMax;
   }

   /**
    * The cache is rebuilt when nothing is cached, or when the field id has changed and the
    * dist-map interval has passed. Otherwise a rebuild needs movement: at least 1.0 in squared
    * distance at any time, or at least 0.01 (a 0.1 step) once a collision recheck is due.
    */
   private boolean isSeekDirsDirty(KB kb, OccAgent oa, ValueFld vf) {
      if (this.d_lastLoc != null && this.d_dirs != null && (vf.id == this.d_lastDistMapId || !(kb.getCurrentSimTime() >= this.d_tNextDistMapCalc))) {
         double distSq = oa.getPos().distanceSquared(this.d_lastLoc);
         return distSq >= 1.0 ? true : (kb.getCurrentSimTime() >= this.d_tNextCollCalc ? distSq >= 0.010000000000000002 : false);
      } else {
         return true;
      }
   }

   public double getCurrDistFromDoors() {
      return this.d_currDistFromDoors;
   }

   public double[] getDistFromDoorsRange() {
      return this.d_lastDistFromDoorsRange;
   }

   /**
    * Near the last hit point, within two enclosing radii, the seek weight is blended between 2.0
    * at the point itself and its normal value at the edge of that range.
    */
   @Override
   public BehaviorWeights getWeights(KB kb, OccInfo oi, boolean hasAvoidable) {
      BehaviorWeights bw = super.getWeights(kb, oi, hasAvoidable);
      if (this.d_lastHitPoint != null) {
         double hitPtDist = oi.oa.getPos().distance(this.d_lastHitPoint);
         if (hitPtDist < oi.oa.getShape().getEnclosingRadius() * 2.0) {
            bw.seek = KnownFuncs.linInterp(0.0, 2.0, oi.oa.getShape().getEnclosingRadius() * 2.0, bw.seek, hitPtDist);
         }
      }

      return bw;
   }

   @Override
   public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException {
      Point3d seekPt = null;
      // An occupant that cannot move gets a zero-length seek curve, so none of the direction work
      // below is done.
      if (OccAgent.getTotalMaxVel(kb, oa.getOcc()) == 0.0) {
         return Util.generateSeekCurve(kb, oa, new LineSeg3D(oa.getPos(), oa.getPos()), false, Predicates.alwaysFalse());
      } else {
         ANode currNode = oa.getOcc().curNode;
         ANode.DistFldInfo distMapInfo;
         if (this.avoidAllDoors) {
            distMapInfo = currNode.getAllDoorsDistMap(kb);
         } else {
            distMapInfo = currNode.getDoorDistMap(kb);
         }

         ValueFld vf = distMapInfo.dists;
         Vector3d v = this.d_lastSeekDir != null ? this.d_lastSeekDir : oa.getDirFacing();
         // Edges that are dangerous, or that lie through doors leading out of the current room,
         // are excluded when testing paths and building the curve.
         Predicate terrainFilter = Filters.and(EdgeFilters.rejectAllDangerous(oa.getOcc().obeyOnewayDoors), EdgeFilters.filterDoors(Filters.reject(currNode.getDoorsOutOfRoom())));
         if (this.isSeekDirsDirty(kb, oa, vf)) {
            // Setting the next recheck time to now forces the occupant recheck below to run in the
            // same call as a rebuild.
            this.d_tNextCollCalc = kb.getCurrentSimTime();
            List<Vector3d> sampleDirs = Arrays.asList(InvSteerUtil.generateSampleDirs(kb, oa, v, angles));
            // The field's own best direction at this location is added as one more sample when it
            // is non-zero.
            Vector3d minDir = distMapInfo.maxDistDirs.getValue(oa.getLoc());
            if (minDir != null && minDir.lengthSquared() > 0.0) {
               sampleDirs = new ArrayList<>(sampleDirs);
               sampleDirs.add(minDir);
            }

            DirDist[] dirs = new DirDist[sampleDirs.size()];

            for (int i = 0; i < sampleDirs.size(); i++) {
               dirs[i] = this.getMaxDistInDirection(kb, oa, sampleDirs.get(i), vf);
            }

            // the first sample is the stay-put entry without a direction
            assert dirs[0].dir == null;

            // Read before sorting, while index 0 still holds the stay-put entry, so this is the
            // value at the current position.
            double bestMinValue = dirs[0].distFromDoors;
            // Sorted by field value, highest first. On equal values the stay-put entry comes
            // first, then the direction closest in angle to the heading.
            Arrays.sort(dirs, (dd1, dd2) -> {
               int cmp = Double.compare(dd2.distFromDoors, dd1.distFromDoors);
               if (cmp != 0) {
                  return cmp;
               } else if (dd1.dir == null) {
                  return -1;
               } else if (dd2.dir == null) {
                  return 1;
               } else {
                  Vector3d headingDir = v;
                  return Double.compare(Util.angle2d(dd1.dir, headingDir), Util.angle2d(dd2.dir, headingDir));
               }
            });
            this.d_dirs = dirs;
            this.d_lastLoc = oa.getPos();
            this.d_lastDistMapId = vf.id;
            this.d_lastDistFromDoorsRange = Arrays.copyOf(vf.dataBounds, vf.dataBounds.length);
            this.d_currDistFromDoors = bestMinValue;
            this.d_tNextDistMapCalc = kb.getCurrentSimTime() + DT_DISTMAPS;
         }

         // Between rechecks, the last seek point is reused unchanged.
         seekPt = this.d_lastSeekPoint;
         if (kb.getCurrentSimTime() >= this.d_tNextCollCalc) {
            DirDist bestDD = null;
            double bestMinValue = -Double.MAX_VALUE;
            // Gains smaller than 1.5 enclosing radii count as "about the same" as staying put and
            // face the angle-dependent threshold below.
            double sameDirDist = oa.getShape().getEnclosingRadius() * 1.5;
            DirDist currDD = null;

            for (DirDist dd : this.d_dirs) {
               if (dd.dir == null) {
                  currDD = dd;
                  break;
               }
            }

            DirDist firstGoodDD = null;
            // Memoizes, per occupant, whether its location is reachable from ours without an
            // obstructed path under the terrain filter.
            IdentityHashMap<OccAgent, Boolean> pathObsticals = new IdentityHashMap<>();
            TriPoint oaLoc = oa.getLoc();
            Function<OccAgent, Boolean> f = obstacle -> !kb.getMesh().isPathObstructed(oaLoc, obstacle.getLoc(), 0.0, terrainFilter);
            Predicate<OccAgent> ocisPathObsticalFilter = obstacal -> pathObsticals.computeIfAbsent(obstacal, f);
            DirDist[] filterDDs = new DirDist[this.d_dirs.length];

            // Goes through the directions in sorted order and keeps the best value after trimming
            // for occupant collisions.
            for (int iDD = 0; iDD < this.d_dirs.length; iDD++) {
               DirDist origDD = this.d_dirs[iDD];
               // The sort is by untrimmed value, so once a direction's untrimmed value falls more
               // than DIST_TOL below the current best, the remaining directions are not checked.
               if (theUtil.lt(origDD.distFromDoors, bestMinValue, DIST_TOL)) {
                  break;
               }

               DirDist filterDD = this.getDistAtFirstOccHit(kb, oa, currNode, vf, origDD, ocisPathObsticalFilter);
               // Only the stay-put entry yields NaN, and it keeps its own untrimmed value.
               if (Double.isNaN(filterDD.distFromDoors)) {
                  filterDD = origDD;
               }

               filterDDs[iDD] = filterDD;
               // Remembers the trimmed result of the highest-ranked real direction, as a fallback
               // when staying put is blocked.
               if (origDD.dir != null && firstGoodDD == null) {
                  firstGoodDD = filterDD;
               }

               // A negative result means this candidate beats the current best. Within DIST_TOL,
               // the smaller angle to the heading wins, and then the longer travel distance.
               int cmp = theUtil.compare(bestMinValue, filterDD.distFromDoors, DIST_TOL);
               if (cmp == 0) {
                  double currAngle = filterDD.dir != null ? Util.angle2d(filterDD.dir, v) : 0.0;
                  double bestAngle = bestDD.dir != null ? Util.angle2d(bestDD.dir, v) : 0.0;
                  cmp = theUtil.compare(currAngle, bestAngle, ANGLE_TOL);
                  if (cmp == 0) {
                     cmp = Double.compare(bestDD.distAlongDir2d, filterDD.distAlongDir2d);
                  }
               }

               if (cmp < 0) {
                  // skip directions that gain too little over staying put, more so the further they turn away
                  if (filterDD.dir != null && currDD != null) {
                     double distCurrToBest = Math.abs(filterDD.distFromDoors - currDD.distFromDoors);
                     if (distCurrToBest < sameDirDist) {
                        // The required gain rises in proportion to the turn, from 0 at 0 rad to
                        // sameDirDist at pi. For example, with radius 0.3, sameDirDist is 0.45. At
                        // 90 degrees the required gain is 0.225, so a gain of 0.2 is skipped and
                        // 0.3 is accepted.
                        double minDistCurrToBest = KnownFuncs.linInterp(
                           0.0, 0.0, Math.PI, sameDirDist, Util.angle2d(v, filterDD.dir)
                        );
                        if (distCurrToBest <= minDistCurrToBest) {
                           continue;
                        }
                     }
                  }

                  bestDD = filterDD;
                  bestMinValue = filterDD.distFromDoors;
               }
            }

            // Staying put won only after trimming, because index 0 is a real direction. If any
            // higher-ranked entry was stopped by a non-waiting occupant, the occupant moves toward
            // the best real direction instead of standing still.
            if (bestDD.dir == null && this.d_dirs[0].dir != null && firstGoodDD != null) {
               boolean allBlocked = false;

               for (DirDist dd : filterDDs) {
                  if (dd == bestDD) {
                     break;
                  }

                  allBlocked |= dd.hitSeekingOccs;
                  if (allBlocked) {
                     break;
                  }
               }

               if (allBlocked) {
                  bestDD = firstGoodDD;
               }
            }

            if (bestDD.dir == null) {
               seekPt = null;
            } else {
               seekPt = bestDD.endPt;
            }

            // In the door-specific mode, the occupant stops when keepFilling finds no reason to
            // move on, even if a direction was chosen.
            if (bestDD.dir != null && !this.avoidAllDoors && !this.keepFilling(kb, oa, bestDD, currDD, vf)) {
               seekPt = null;
            }

            this.d_lastSeekPoint = seekPt;
            this.d_lastHitPoint = bestDD.hitPt;
            if (this.d_lastSeekPoint != null) {
               this.d_lastSeekDir = Util3D.vector(oa.getPos(), this.d_lastSeekPoint);
               // A seek point at the occupant's own position gives a zero vector, so the facing
               // direction is kept instead.
               if (Util3D.safeNormalize(this.d_lastSeekDir, 1.0E-12) == 0.0) {
                  this.d_lastSeekDir = oa.getDirFacing();
               }
            } else {
               this.d_lastSeekDir = oa.getDirFacing();
            }

            this.d_tNextCollCalc = kb.getCurrentSimTime() + DT_COLLISIONS;
         }

         seekPt = this.d_lastSeekPoint;
         LineSeg3D prelimpath;
         if (seekPt == null) {
            prelimpath = new LineSeg3D(oa.getPos(), oa.getPos());
         } else {
            prelimpath = new LineSeg3D(oa.getPos(), seekPt);
         }

         // A zero-length segment is marked as not existing, so the curve holds the occupant in
         // place.
         boolean exists = prelimpath.lengthSq() > 0.0;
         return Util.generateSeekCurve(kb, oa, prelimpath, exists, terrainFilter);
      }
   }

   /**
    * Returns true when the occupant should keep moving. Reasons are group members in another node,
    * an outside waiting occupant, a nearby occupant matching the filter below, or standing within
    * furniture radius of an active distance-map door.
    */
   private boolean keepFilling(KB kb, OccAgent oa, DirDist bestDD, DirDist currDD, ValueFld vf) {
      Set<OccAgent> group = getGroup(oa);
      ANode currNode = oa.getOcc().curNode;
      if (group.stream().anyMatch(oi -> oi.getOcc().tri.node != currNode)) {
         return true;
      } else {
         for (OccAgent other : theUtil.filter(oa.getWaitingOccs(kb), this.occFilter)) {
            if (!group.contains(other)) {
               return true;
            }
         }

         double myR = oa.getShape().getEnclosingRadius();
         // Search radius is the larger of comfort distance plus own radius and social distance,
         // each padded by HAPPY_GAP. For example, radius 0.25 and comfort 0.5 give 0.6 + 0.25 =
         // 0.85 when social distancing is off.
         double noBodyComfortDist = Math.max(HAPPY_GAP, oa.getOcc().comfortDist);
         double socialDist = oa.isSocialDistancingEnabled() ? oa.getSocialDistance() + HAPPY_GAP : 0.0;
         double testR = Math.max(noBodyComfortDist + myR, socialDist);
         // testCyl takes the squared radius and spans the occupant's body height.
         ITest occTest = OccLocator.testCyl(
            oa.getPos(), testR * testR, oa.getPos().z, oa.getPos().z + oa.getOcc().bodyShape.getHeight()
         );
         Vector3d dir = bestDD.dir;
         double socialDistSq = socialDist * socialDist;
         // A neighbor counts if it is avoiding this occupant, or if it is close. A close neighbor
         // behind always counts. A close neighbor ahead along the chosen direction counts only if
         // its field value is below the occupant's current value.
         Predicate<OccAgent> occFilter = (Predicate<OccAgent>)ocn -> {
            if (this.occFilter.test(ocn) && !group.contains(ocn)) {
               if (Arrays.asList(ocn.getAvoidOccs()).contains(oa)) {
                  return true;
               } else {
                  double dist = Util.dist2d(oa.getPos(), ocn.getPos());
                  double rolloff = dist - myR - ocn.getShape().getEnclosingRadius();
                  // A neighbor whose body gap exceeds the comfort distance, and which is at least
                  // the social distance away (with a 1e-6 tolerance), is ignored.
                  if (rolloff > noBodyComfortDist && theUtil.ge(ocn.getPos().distanceSquared(oa.getPos()), socialDistSq, 1.0E-6)) {
                     return false;
                  } else {
                     Vector3d dvYX = Util.vector2d(oa.getPos(), ocn.getPos());
                     return Util.dot2d(dvYX, dir) >= 0.0 ? vf.getValue(ocn.getLoc()) < currDD.distFromDoors : true;
                  }
               }
            } else {
               return false;
            }
         };
         boolean[] result = new boolean[]{false};

         try {
            // the search is aborted as soon as one matching occupant is found
            kb.findOccs(occTest, true, (ocn, usdCtmnt) -> {
               if (occFilter.test(ocn)) {
                  result[0] = true;
                  throw new CancellationException();
               }
            });
         } catch (CancellationException e) {
         }

         if (result[0]) {
            return true;
         } else {
            Collection<ANode> activeDistanceMapDoors = (Collection<ANode>)currNode.getActiveDistanceMapDoors();

            for (ANode door : activeDistanceMapDoors) {
               // A door without occupant sources contributes radius 0. Otherwise the largest
               // source geometry radius is used, added to the occupant's own collision radius.
               double doorFurnMaxGeomRad = 0.0;
               if (door.getOccSources() != null) {
                  doorFurnMaxGeomRad = -Double.MAX_VALUE;

                  for (OccSource os : door.getOccSources()) {
                     if (os.getMaxGeomRadius() > doorFurnMaxGeomRad) {
                        doorFurnMaxGeomRad = os.getMaxGeomRadius();
                     }
                  }
               }

               double dSq = door.getDoorGeom().distSqToProjectedPoint(oa.getPos());
               double dist = Math.sqrt(dSq);
               double furnR = doorFurnMaxGeomRad
                  + OccAgent.getGeomCollisionShape(oa.getOcc(), kb, oa.getLoc().p, false, false).getEnclosingRadius();
               if (dist < furnR) {
                  return true;
               }
            }

            return false;
         }
      }
   }

   /**
    * Identity set of the leader's formation, or just the occupant itself when there is no leader.
    */
   private static Set<OccAgent> getGroup(OccAgent oa) {
      IFormationLeaderAgent la = oa.getOcc().formationLeader;
      return la != null ? new IdentityHashSet<>(la.getFormation()) : Collections.singleton(oa);
   }

   /**
    * Scores one direction by the best field value reachable along it in 2D, stopping so the body's
    * front stays short of the last mesh crossing.
    */
   private DirDist getMaxDistInDirection(KB kb, OccAgent oa, Vector3d dir, ValueFld vf) {
      if (dir == null) {
         // Stay-put entry: the value at the current location, with NaN read as 0.
         double currVal = vf.getValue(oa.getLoc());
         currVal = Double.isNaN(currVal) ? 0.0 : currVal;
         return new DirDist(dir, currVal, 0.0, oa.getPos(), oa.getPos(), false);
      } else {
         // A position outside the field mesh scores 0 with no travel.
         ConnectedMesh$Tri startTri = vf.mesh.find(oa.getPos());
         if (startTri == null) {
            return new DirDist(dir, 0.0, 0.0, oa.getPos(), oa.getPos(), false);
         } else {
            Vector3d dir2d = new Vector3d(dir.x, dir.y, 0.0);
            if (Util3D.safeNormalize(dir2d, 0.0) == 0.0) {
               return new DirDist(dir, vf.getValue(startTri, oa.getPos()), 0.0, oa.getPos(), oa.getPos(), false);
            } else {
               ConnectedMesh$EdgeCrossing crossing = null;

               try {
                  // A search failure is treated like having no crossing at all.
                  crossing = vf.mesh.getCrossedEdges(startTri, oa.getPos(), dir2d, Double.MAX_VALUE);
               } catch (ConnectedMesh$CrossedEdgesException e) {
               }

               // With no crossing, the score is the real mesh's field value 1.0 ahead, but the end
               // point stays at the current position.
               if (crossing == null) {
                  Point3d pastEndLoc = Util3D.linePoint(oa.getPos(), dir, 1.0);
                  Tri pastEndTri = kb.getMesh().getTri(pastEndLoc);
                  if (pastEndTri == null) {
                     return new DirDist(dir, 0.0, 0.0, oa.getPos(), oa.getPos(), false);
                  } else {
                     double pastEndVal = vf.getValue(new TriPoint(pastEndTri, pastEndLoc));
                     return new DirDist(dir, pastEndVal, 0.0, oa.getPos(), oa.getPos(), false);
                  }
               } else {
                  // Travel stops the collision shape's front distance before the last crossing.
                  // For example, crossings at t = 2, 5 and 8 with front 0.4 give maxDist 7.6.
                  double maxFromDoorsDist = oa.getGeomCollisionShape(kb, false, false).getDistToFront();
                  double maxDist = Math.max(0.0, crossing.t - maxFromDoorsDist);

                  ConnectedMesh$EdgeCrossing ec;
                  // Walks back through parents to the first crossing that starts before maxDist.
                  // In the example this is t = 5, and the end point lies 2.6 past it.
                  for (ec = crossing; ec != null && ec.t >= maxDist; ec = ec.parent) {
                  }

                  // No earlier crossing means the end point lies within the starting triangle.
                  if (ec == null) {
                     Point3d endLoc = Util.projectAlongZEq(Util3D.linePoint(oa.getPos(), dir2d, maxDist), startTri.plane);
                     double startVal = vf.getValue(startTri, endLoc);
                     return new DirDist(dir, startVal, maxDist, endLoc, endLoc, false);
                  } else {
                     Point3d endLoc = Util.projectAlongZEq(Util3D.linePoint(ec.enterLoc, dir2d, maxDist - ec.t), ec.enterTri.plane);
                     double maxVal = vf.getValue(ec.enterTri, endLoc);

                     // walk back towards the agent and keep the crossing with the highest field value
                     for (; ec != null && ec.t > 0.0; ec = ec.parent) {
                        ConnectedMesh$Vertex v1 = ec.edge.n1;
                        ConnectedMesh$Vertex v2 = ec.edge.n2;
                        double endT = Util3D.tOnLineSeg(v1.p, v2.p, ec.enterLoc);
                        double val = theUtil.lerp(vf.vertVals.applyAsDouble(v1.id), vf.vertVals.applyAsDouble(v2.id), endT);
                        // Uses >=, and the walk moves toward the occupant, so among equal values
                        // the nearest crossing is kept.
                        if (val >= maxVal) {
                           maxVal = val;
                           maxDist = ec.t;
                           endLoc = ec.enterLoc;
                        }
                     }

                     return new DirDist(dir, maxVal, maxDist, endLoc, endLoc, false);
                  }
               }
            }
         }
      }
   }

   /**
    * Trims a scored direction to where the occupant would first collide with a matching occupant
    * on the way to its end point.
    */
   private DirDist getDistAtFirstOccHit(KB kb, OccAgent oa, ANode currNode, ValueFld vf, DirDist dd, Predicate<OccAgent> occFilter) {
      if (dd.dir == null) {
         // NaN marks the stay-put entry, which has nothing to trim.
         return new DirDist(null, Double.NaN, 0.0, oa.getPos(), oa.getPos(), false);
      } else {
         Vector3d dir = dd.dir;
         Vector3d dirToEnd = Util.vector2d(oa.getPos(), dd.endPt);
         double dirToEndLen = dirToEnd.length();
         if (dirToEndLen == 0.0) {
            return dd;
         } else {
            // The heading is projected onto the plane of the occupant's triangle; maxTToTry then
            // converts the 2D distance into a distance along that projected heading.
            Util.projectAlongZEq(oa.getOcc().tri.plane, dirToEnd);
            if (Util3D.safeNormalize(dirToEnd, 0.0) == 0.0) {
               return dd;
            } else {
               double maxTToTry = Util.projectTAlongZ(dirToEnd, dirToEndLen);
               TriPoint agentLoc = oa.getLoc();

               try {
                  EdgeCrossing crossing = oa.getCrossedEdges(kb.getMesh(), agentLoc, dirToEnd, Predicates.alwaysTrue(), maxTToTry);
                  List<EdgeCrossing> crossings = (List<EdgeCrossing>)(crossing != null ? crossing.flatten() : Collections.emptyList());
                  // A terminal crossing limits how far the collision test looks.
                  maxTToTry = crossing != null && crossing.type.terminal ? crossing.t : maxTToTry;
                  Point3d[] collRect = getCollRect(oa, dirToEnd, maxTToTry);
                  Set<OccAgent> group = getGroup(oa);
                  List<OccAgent> occs = new ArrayList<>();
                  // Candidates are other occupants in the same node, outside the group, that pass
                  // both filters and whose boxes intersect the swept rectangle.
                  kb.findOccs(new SeekPathAwayFromDoors.RectAABoxTest(collRect), true, (occ, containment) -> {
                     if (occ.getOcc().curNode == currNode && this.occFilter.test(occ) && !group.contains(occ) && occFilter.test(occ)) {
                        occs.add(occ);
                     }
                  });
                  double maxVel = OccAgent.getMaxVel(kb, oa.getOcc(), 0.0, dirToEnd);
                  Vector3d vector3d = Util3D.scale(dirToEnd, maxVel);
                  IAgentBodyShape dirShape = oa.getShape().orientTo(dirToEnd);
                  // The collision test runs for the time needed to cover maxTToTry at maximum
                  // speed.
                  Pair<?, ?> collision = oa.getOccCollision(
                     kb, maxTToTry / maxVel, OccAgent::getShape, OccAgent::getVel, ocn -> ocn.getVel().length(), dirShape::moveTo, vector3d, oa.getPos(), crossings, occs, occFilter, false, OccAgent.COLLIDE_ONLY_IF_VISIBLE
                  );
                  if (collision.v1 != null) {
                     // Collision time multiplied by speed gives the distance travelled before the
                     // hit.
                     double tOfCollision = (Double)collision.v2 * maxVel;
                     TriPoint colPt = EdgeCrossing.find(agentLoc, dirToEnd, crossing, tOfCollision);
                     // A collider that is not waiting marks this direction as blocked by a moving
                     // occupant, which generateSeekCurve uses when staying put wins.
                     boolean seekingOcc = !((OccAgent)collision.v1).isWaiting(kb);
                     // The end point moves to the hit point only when the collision factor is 0;
                     // otherwise the original end point is kept.
                     return new DirDist(dirToEnd, vf.getValue(colPt), tOfCollision, colPt.p, oa.getCollisionFactor() == 0.0 ? colPt.p : dd.endPt, seekingOcc);
                  }
               } catch (CrossedEdgesException e) {
               }

               // With no collision, or if the edge search fails, the untrimmed value and end point
               // are kept, and the travel distance becomes maxTToTry.
               return new DirDist(dirToEnd, dd.distFromDoors, maxTToTry, dd.endPt, dd.endPt, false);
            }
         }
      }
   }

   // rectangle swept by the agent's enclosing radius along dir2d over moveDist
   private static Point3d[] getCollRect(OccAgent oa, Vector3d dir2d, double moveDist) {
      Point3d pos = oa.getPos();
      dir2d = new Vector3d(dir2d.x, dir2d.y, 0.0);
      Util3D.safeNormalize(dir2d, 0.0);
      // Perpendicular to the heading; only its x and y are used for the corners.
      Vector3d dir2dp90 = new Vector3d(-dir2d.y, dir2d.x, pos.z);
      double geomR = oa.getShape().getEnclosingRadius();
      dir2dp90.scale(geomR);
      dir2d.scale(geomR);
      Point3d p0 = new Point3d(pos.x + dir2dp90.x - dir2d.x, pos.y + dir2dp90.y - dir2d.y, pos.z);
      Point3d p1 = new Point3d(pos.x - dir2dp90.x - dir2d.x, pos.y - dir2dp90.y - dir2d.y, pos.z);
      // The forward edge sits moveDist + r ahead. For example, position (0,0), heading (1,0), r
      // 0.5 and moveDist 3 give (-0.5,0.5), (-0.5,-0.5), (3.5,-0.5) and (3.5,0.5).
      dir2d.scale((moveDist + geomR) / geomR);
      Point3d p2 = new Point3d(pos.x - dir2dp90.x + dir2d.x, pos.y - dir2dp90.y + dir2d.y, pos.z);
      Point3d p3 = new Point3d(pos.x + dir2dp90.x + dir2d.x, pos.y + dir2dp90.y + dir2d.y, pos.z);
      return new Point3d[]{p0, p1, p2, p3};
   }

   static {
      // Twelve headings at 30-degree steps, preceded by a NaN entry in the slot where
      // generateSeekCurve asserts the direction-less first sample.
      angles = new double[]{
         Double.NaN,
         Math.toRadians(0.0),
         Math.toRadians(30.0),
         Math.toRadians(60.0),
         Math.toRadians(90.0),
         Math.toRadians(120.0),
         Math.toRadians(150.0),
         Math.toRadians(180.0),
         Math.toRadians(210.0),
         Math.toRadians(240.0),
         Math.toRadians(270.0),
         Math.toRadians(300.0),
         Math.toRadians(330.0)
      };
   }

   /**
    * One scored candidate: a null dir means staying put.
    */
   static class DirDist implements Serializable {
      private static final long serialVersionUID = 1L;
      public final Vector3d dir;
      /**
       * Field value at the end of the move; higher means farther from doors.
       */
      public final double distFromDoors;
      public final double distAlongDir2d;
      /**
       * hitPt is where the move stops; endPt is the seek target, and the two differ only after a
       * collision with a non-zero collision factor.
       */
      public final Point3d hitPt;
      public final Point3d endPt;
      /**
       * True when the move was cut short by an occupant that is not waiting.
       */
      public final boolean hitSeekingOccs;

      public DirDist(Vector3d dir, double distFromDoors, double distAlongDir2d, Point3d hitPt, Point3d endPt, boolean hitSeekingOccs) {
         this.dir = dir;
         this.distFromDoors = distFromDoors;
         this.distAlongDir2d = distAlongDir2d;
         this.hitPt = hitPt;
         this.endPt = endPt;
         this.hitSeekingOccs = hitSeekingOccs;
      }

      @Override
      public String toString() {
         return String.format(
            "%s: distFromDoors=%g distAlongDir=%g hitSeekingOccs=%s", this.dir, this.distFromDoors, this.distAlongDir2d, Boolean.toString(this.hitSeekingOccs)
         );
      }
   }

   /**
    * Broad-phase test for findOccs: a box is reported as intersecting when its outline overlaps
    * the swept rectangle in 2D.
    */
   static class RectAABoxTest implements ITest<AABox> {
      public final Point3d[] rect;
      /**
       * Corner buffer, overwritten on every call to test.
       */
      private final Point3d[] d_bbPoints = new Point3d[]{new Point3d(), new Point3d(), new Point3d(), new Point3d()};

      public RectAABoxTest(Point3d[] rect) {
         this.rect = rect;
      }

      @Override
      public Containment test(AABox item) {
         // The four points written by the box's mmm, Mmm, MMm and mMm accessors form the outline
         // tested against the rectangle with a 1e-6 tolerance.
         item.mmm(this.d_bbPoints[0]);
         item.Mmm(this.d_bbPoints[1]);
         item.MMm(this.d_bbPoints[2]);
         item.mMm(this.d_bbPoints[3]);
         return Inter.testRectRect2d(this.rect, this.d_bbPoints, 1.0E-6) ? Containment.INTERSECTS : Containment.OUTSIDE;
      }
   }
}
