package inferno.sim.steering.locallyquickest;

/**
 * Reset to UNKNOWN on every door crossing and set by Backtrack.update.
 */
enum LocallyQuickest$Backtrack$EnterDir
{
  /** It's not known if they entered naturally */
  UNKNOWN,
  /** The occupant entered through the door in its natural direction.*/
  NATURAL,
  /** Any enter dir that is not NATURAL.*/
  UNNATURAL,
}
