package inferno.sim.steering.locallyquickest;

/** Kinds of alternate local time estimates. */
public enum LocallyQuickest$AdditionalTimeEstType
{
  /**
   * The primary estimate.
   */
  NONE,
  /**
   * Used for transport doors while the occupant is not on a transport node.
   */
  TRANSPORT_DOOR
}
