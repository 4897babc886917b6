/*
 * Immutable, serializable bundle of per-occupant steering state: raised-priority timing and
 * filter, sense memory, separation memento, tight-geometry flag, stuck-on-walls start time and
 * lane-leader flag. isValidMeta reports whether any of it still differs from its neutral value at
 * the current simulation time.
 */
package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;

public class InvSteerMeta implements Serializable {
  static final long serialVersionUID = 1L;
  public final double tRaisedPriorityEnd;
  public final double tRaisedPriorityBegin;
  public final Predicate<OccAgent> raisedPriorityFilter;
  public final Senses$Memory senseMemory;
  public final InvSteerMeta$Memento memento;
  public final boolean tightGeometry;
  public final double tStuckOnWallsBegin;
  public final boolean isLaneLeader;

  public InvSteerMeta(double tRaisedPriorityEnd,
      double tRaisedPriorityBegin,
      Predicate<OccAgent> raisedPriorityFilter,
      Senses$Memory senseMemory,
      InvSteerMeta$Memento memento,
      boolean tightGeometry,
      double tStuckOnWallsBegin,
      boolean isLaneLeader) {
    this.senseMemory = senseMemory;
    this.tRaisedPriorityEnd = tRaisedPriorityEnd;
    this.tRaisedPriorityBegin = tRaisedPriorityBegin;
    this.raisedPriorityFilter = raisedPriorityFilter;
    this.memento = memento;
    this.tightGeometry = tightGeometry;
    this.tStuckOnWallsBegin = tStuckOnWallsBegin;
    this.isLaneLeader = isLaneLeader;
  }

  /**
   * True while a raised-priority time lies in the future, the filter is not always-false, sense
   * memory holds entries, the memento is not DEFAULT, geometry is tight, or a stuck-on-walls start
   * time is set; NaN means none is set, and isLaneLeader is never consulted.
   */
  public boolean isValidMeta(KB kb) {
    return tRaisedPriorityEnd > kb.getCurrentSimTime() ||
      tRaisedPriorityBegin > kb.getCurrentSimTime() ||
      !Filters.alwaysFalse(raisedPriorityFilter) ||
      !senseMemory.isEmpty() ||
      !memento.equals(InvSteerMeta$Memento.DEFAULT) ||
      tightGeometry ||
      !Double.isNaN(tStuckOnWallsBegin);
  }
}
