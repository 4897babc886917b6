/*
 * Keeps an agent idling with default idle parameters until its current node is one of the goal
 * nodes. Each update checks the agent's node and records it when it matches. From then on
 * isReached is true, getIdleInfo returns null, and getSeekArea and end yield a room seek area
 * holding just that node. Equality and hashing treat the node collection as a set through
 * GoalUtil. The goal cannot be interrupted.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

public class WaitUntilInsideGoal implements IIdleGoal, Serializable {
   static final long serialVersionUID = 1L;

   /**
    * Stored as given; getGoals hands back this same collection.
    */
   final Collection<ANode> d_goals;


   public WaitUntilInsideGoal(Collection<ANode> goals) {
      d_goals = goals;

   }

   @Override
   public int hashCode() {
      return 2245153 + GoalUtil.setHashCode(d_goals);
   }

   @Override
   public boolean equals(Object o) {
      return o == this
            || o instanceof WaitUntilInsideGoal && GoalUtil.setsEqual(d_goals, ((WaitUntilInsideGoal) o).d_goals);
   }

   @Override
   public boolean isImmediate() {
      return false;
   }

   public Collection<ANode> getGoals() {
      return d_goals;
   }

   @Override
   public IIdleGoalInstance begin(KB m, OccAgent state) {
      return new Instance(this);
   }

   /**
    * Idles until the agent is inside one of the goal nodes; from then on it is reached and seeks that room.
    */
   public static class Instance implements IIdleGoalInstance {
      static final long serialVersionUID = 1L;

      private WaitUntilInsideGoal waitUntilInsideGoal;

      /**
       * Null until update sees the agent in a goal node. Later updates may replace it only with
       * another goal node and never clear it.
       */
      private ANode d_reachedNode;

      public Instance(WaitUntilInsideGoal goal) {
         waitUntilInsideGoal = goal;
      }

      @Override
      public IIdleGoal getGoal() {
         return waitUntilInsideGoal;
      }

      @Override
      public ISteeringBehavior generateSteeringBehavior(KB m, OccAgent state) {
         return SteerUtil.newIdleSteer(m, state, IdleParams.DEFAULT);
      }

      @Override
      public boolean canInterrupt(KB m, OccAgent state) {
         return false;
      }

      @Override
      public ISeekArea update(KB m, OccAgent state) {
         // Runs a membership test on each update. The method always returns null, so the room to
         // seek is offered later through getSeekArea.
         if (waitUntilInsideGoal.d_goals.contains(state.getOcc().curNode))
            d_reachedNode = state.getOcc().curNode;

         return null;
      }

      @Override
      public ISeekArea getSeekArea(KB m, OccAgent state) {
         if (d_reachedNode != null)
            return new RoomSeekArea(Collections.singleton(d_reachedNode));
         else
            return null;
      }

      @Override
      public IdleInfo getIdleInfo(KB m, OccAgent state) {
         // Once a goal node is reached there is no more idling info; before that the interface
         // default applies.
         if (d_reachedNode != null)
            return null;

         return IIdleGoalInstance.super.getIdleInfo(m, state);
      }

      @Override
      public boolean isReached(KB m, OccAgent state) {
         return d_reachedNode != null;
      }

      @Override
      public void doorCrossed(OccAgent state, DoorQueue queue) {
      }

      @Override
      public ISeekArea end(KB m, OccAgent state) {
         // end expects the goal to be reached; with assertions off, a null node makes getSeekArea
         // return null.
         assert d_reachedNode != null;

         return getSeekArea(m, state);
      }

      @Override
      public double getEndTime(KB m) {
         // There is no fixed end time; completion comes only from update finding a goal node.
         return Double.POSITIVE_INFINITY;
      }
   }
}
