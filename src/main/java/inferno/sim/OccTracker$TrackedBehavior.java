/*
 * Wraps a behavior as a tracked object with the behavior's name and a single color; getColor
 * ignores its index.
 */
package inferno.sim;

public class OccTracker$TrackedBehavior extends OccTracker$ATrackerSharedObj<BehaviorSim> {
  static final long serialVersionUID = 1L;

  public OccTracker$TrackedBehavior(BehaviorSim obj) {
    super(obj);
  }

  @Override
  public OccTracker$TrackerType getType() {
    return OccTracker$TrackerType.BEHAVIOR;
  }

  @Override
  public int getMaxNumColors() {
    return 1;
  }

  @Override
  public Object getColor(int i) {
    return obj.color;
  }

  @Override
  public String getName() {
    return obj.name;
  }

}
