/*
 * Wraps an occupant group with two colors: index 0 is the group color and index 1 the template
 * color.
 */
package inferno.sim;

public class OccTracker$TrackedGroup extends OccTracker$ATrackerSharedObj<OccGroup> {
  static final long serialVersionUID = 1L;

  public OccTracker$TrackedGroup(OccGroup obj) {
    super(obj);
  }

  @Override
  public OccTracker$TrackerType getType() {
    return OccTracker$TrackerType.GROUP;
  }

  @Override
  public int getMaxNumColors() {
    return 2;
  }

  @Override
  public Object getColor(int i) {
    switch (i) {
    case 0: return obj.color;
    case 1: return obj.templateColor;
    // Any other index falls back to the group color.
    default: return obj.color;
    }
  }

  @Override
  public String getName() {
    return obj.groupName;
  }

}
