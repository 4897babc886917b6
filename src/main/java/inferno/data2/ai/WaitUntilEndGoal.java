/*
 * Keeps an agent idling in the given wait mode until every occupant source is finished and no
 * active agent has more to do. The check result and the time it was computed are fields of the
 * goal object, and each Instance made by begin reads and writes them through its goal reference.
 * So preMove runs the check at most once per sim time for all instances of one goal object, and
 * isReached only reads the cached flag. When the goal ends, the agent is tagged removed at once.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.PredefTag;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.util.Pair;

public class WaitUntilEndGoal implements IIdleGoal, Serializable {
   static final long serialVersionUID = 1L;

   public final WaitMode mode;

   // shared by all instances of this goal, so the check runs once per sim time
   double d_calcTime = Double.NEGATIVE_INFINITY;
   /**
    * Last computed result; it stays false until the first preMove, so isReached before any preMove
    * reports not reached.
    */
   boolean d_finished = false;
   
   public WaitUntilEndGoal(WaitMode mode) {
      this.mode = mode;
   }

   @Override
   public boolean equals(Object o) {
      if (o == this)
         return true;
      else if (o == null || !o.getClass().equals(this.getClass()))
         return false;
      else
         return ((WaitUntilEndGoal) o).mode == this.mode;
   }

   @Override
   public int hashCode() {
      // Uses only mode, matching equals, so equal goals hash alike.
      return 262618019 ^ Objects.hash(mode);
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

      private WaitUntilEndGoal goal;


      public Instance(WaitUntilEndGoal goal) {
         this.goal = goal;
      }

      @Override
      public boolean isAlwaysTerminal() {
         return true;
      }

      @Override
      public WaitUntilEndGoal getGoal() {
         return goal;
      }

      @Override
      public boolean isSkippable(KB m, OccAgent state) {
         return true;
      }

      @Override
      public ISteeringBehavior generateSteeringBehavior(KB m, OccAgent state) {
         return SteerUtil.newIdleSteer(m, state, GoalUtil.toIdleParams(goal.mode));
      }

      @Override
      public boolean canInterrupt(KB m, OccAgent state) {
         return true;
      }

      @Override
      public Pair<ISeekArea, Serializable> interrupt(KB m, OccAgent state) {
         // Returns no seek area and this instance as the saved state; resume ignores that state
         // and succeeds, since the only state lives in the goal's cache.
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
         // be sure we calculate it only once per sim time, in case multiple wait until end goals are active this prevents
         // multiple computation.
         if (goal.d_calcTime == m.getCurrentSimTime())
            return;

         // The flag is stored before the timestamp. For example, at time 12.0 the first instance
         // computes and stamps 12.0, and later instances at 12.0 return early and reuse the flag.
         goal.d_finished = calcFinished(m);
         goal.d_calcTime = m.getCurrentSimTime();
      }

      @Override
      public boolean isReached(KB m, OccAgent state) {
         return goal.d_finished;
      }

      @Override
      public double getEndTime(KB m) {
         // we cannot name an end time in advance.
         return Double.POSITIVE_INFINITY;
      }

      private boolean calcFinished(KB m) {
         double ctime = m.getCurrentSimTime();
         // On empty collections both tests pass, so with no occupant sources and no active agents
         // the wait counts as finished.
         boolean finished = m.getOccSources().stream().allMatch(x->x.isFinished(ctime))
               && m.getActiveAgents().stream().noneMatch(x->x.getHasMoreToDo(m));

         return finished;
      }

      @Override
      public ISeekArea end(KB m, OccAgent state) {
         // remove right away instead of waiting for the agent to finish.
         m.tag(PredefTag.REMOVED, state);
         // The agent has just been tagged REMOVED, so this flag is cleared before the default end
         // result is returned.
         state.getOcc().removeWhenFinished = false;
         
         return IIdleGoalInstance.super.end(m, state);
      }

   }

}
