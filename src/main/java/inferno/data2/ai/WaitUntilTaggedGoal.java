package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.Tag;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.occsource.OccSource;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * a temporal goal for an agent to wait until a criterion is reached, defined over occs, occ sources and tags:
 * <ul>
 * <li>all occ sources matching the source filter must be finished,</li>
 * <li>and all occs matching the occ filter must carry a tag matching the tag filter.</li>
 * </ul>
 * 
 * the class does not check that the filter combinations make sense; a poor combination may wait indefinitely.
 * 
 * @see WaitUntilEndGoal
 * @see WaitUntilGoal
 */
public class WaitUntilTaggedGoal implements IIdleGoal, Serializable {
   static final long serialVersionUID = 1L;

   public final Predicate<OccSource> occSourceFilter;

   public final Predicate<OccAgent> occFilter;

   public final Predicate<Tag> tagFilter;

   public final WaitMode mode;
   
   
   // shared by all instances of this goal, so the check runs once per sim time
   double d_calcTime = Double.NEGATIVE_INFINITY;
   boolean 			d_finished = false;

   /**
    * idle mode and wait criteria.
    */
   public WaitUntilTaggedGoal(WaitMode mode,
         Predicate<OccSource> occSourceFilter, Predicate<OccAgent> occFilter, Predicate<Tag> tagFilter) {
      this.mode = mode;
      this.occSourceFilter = occSourceFilter;
      this.occFilter = occFilter;
      this.tagFilter = tagFilter;
   }

   @Override
   public boolean equals(Object o) {
      // Filters compare by their own equals. For plain lambdas that is identity, so goals built
      // from separate lambdas are never equal.
      return o == this
            || o instanceof WaitUntilTaggedGoal
            && ((WaitUntilTaggedGoal) o).mode == mode
            && ((WaitUntilTaggedGoal) o).occSourceFilter.equals(occSourceFilter)
            && ((WaitUntilTaggedGoal) o).occFilter.equals(occFilter)
            && ((WaitUntilTaggedGoal) o).tagFilter.equals(tagFilter);
   }

   @Override
   public int hashCode() {
      return 88621029 ^ Objects.hash(occSourceFilter, occFilter, tagFilter, mode);
   }

   @Override
   public boolean isImmediate() {
      return false;
   }

   @Override
   public IIdleGoalInstance begin(KB m, OccAgent state) {
      return new Instance(this);
   }

   public static class Instance implements IIdleGoalInstance {
      private static final long serialVersionUID = 4771359501271989083L;

      private WaitUntilTaggedGoal waitUntilTaggedGoal;


      public Instance(WaitUntilTaggedGoal goal) {
         waitUntilTaggedGoal = goal;
      }

      @Override
      public WaitUntilTaggedGoal getGoal() {
         return waitUntilTaggedGoal;
      }

      @Override
      public ISteeringBehavior generateSteeringBehavior(KB m, OccAgent state) {
         return SteerUtil.newIdleSteer(m, state, GoalUtil.toIdleParams(waitUntilTaggedGoal.mode));
      }

      @Override
      public boolean canInterrupt(KB m, OccAgent state) {
         return true;
      }

      @Override
      public Pair<ISeekArea, Serializable> interrupt(KB m, OccAgent state) {
         // No state to keep because the result comes from the whole model, so resume accepts
         // anything.
         return new Pair<>(null, this);
      }

      @Override
      public boolean resume(KB m, OccAgent state, Object intState) {
         return true;
      }

      @Override
      public void doorCrossed(OccAgent state, DoorQueue queue) {
      }

      @Override
      public IProgressNote getProgress(KB m, OccAgent state) {
         return IProgressNote.NOT_PROGRESSING;
      }

      @Override
      public synchronized void preMove(KB m, OccAgent state, double dt) {
         // be sure we calculate it only once per sim time, in case multiple wait until tagged goals are active this
         // prevents multiple computation.
         if (waitUntilTaggedGoal.d_calcTime == m.getCurrentSimTime())
            return;

         // A new result is computed only when sim time changes. d_calcTime starts at negative
         // infinity, so the first call always computes.
         waitUntilTaggedGoal.d_calcTime = m.getCurrentSimTime();
         waitUntilTaggedGoal.d_finished = calcFinished(m);
      }

      @Override
      public boolean isReached(KB m, OccAgent state) {
         return waitUntilTaggedGoal.d_finished;
      }

      @Override
      public double getEndTime(KB m) {
         // we cannot name an end time in advance.
         return Double.POSITIVE_INFINITY;
      }

      private boolean calcFinished(KB m) {
         double ctime = m.getCurrentSimTime();

         // the easy case: all participating occ sources are completed.
         if (!Predicates.alwaysFalse(waitUntilTaggedGoal.occSourceFilter))
            for (OccSource x : theUtil.filter(m.getOccSources(), waitUntilTaggedGoal.occSourceFilter))
               if (!x.isFinished(ctime))
                  return false;

         // all occs: every agent ever must carry a matching tag.
         if (Predicates.alwaysTrue(waitUntilTaggedGoal.occFilter)) {
            BitSet tagged = new BitSet();

            for (Tag t : m.getTags())
               if (waitUntilTaggedGoal.tagFilter.test(t))
                  t.getTaggedAgents().forEach(x -> tagged.set(x));

            return tagged.cardinality() == m.getAllAgentsEver().size();
         } else if (!Predicates.alwaysFalse(waitUntilTaggedGoal.occFilter)) {
            // restricted occs: each matching agent must carry a matching tag.
            // just listify, #tagged is assumed to be small.
            List<Tag> tagged = new ArrayList<>(theUtil.filter(m.getTags(), waitUntilTaggedGoal.tagFilter));

            for (OccAgent occ : theUtil.filter(m.getAllAgentsEver(), waitUntilTaggedGoal.occFilter))
               if (tagged.stream().noneMatch(y -> y.isTagged(occ)))
                  return false;
         }

         // Reached when every applicable condition passed, including when both filters are always
         // false.
         return true;
      }
   }
}
