/*
 * Two animation states, each pairing an idle flag with the byte code written for it.
 */
package inferno.sim;

/**
 * Whether an occupant is shown idling or moving.
 */
public enum OccTracker$AnimState {
  IDLING(true, (byte) 0),
  MOVING(false, (byte) 1);

  /** True for the idle state, shown with the occupant's idle animation tags */
  public final boolean idle;
  /** Value written to the visualization output */
  public final byte nvalue;

  OccTracker$AnimState(boolean idle, byte nvalue) {
    this.idle = idle;
    this.nvalue = nvalue;
  }
}
