/*
 * Wraps an occupant profile with the profile's name and one color, read from its color property on
 * every call; the index is ignored.
 */
package inferno.sim;

public class OccTracker$TrackedProfile extends OccTracker$ATrackerSharedObj<OccProfileSim> {
  static final long serialVersionUID = 1L;

  public OccTracker$TrackedProfile(OccProfileSim obj) {
    super(obj);
  }

  @Override
  public OccTracker$TrackerType getType() {
    return OccTracker$TrackerType.PROFILE;
  }

  @Override
  public int getMaxNumColors() {
    return 1;
  }

  @Override
  public Object getColor(int i) {
    return obj.getProperty(OccProfileSim.PROP_COLOR);
  }

  @Override
  public String getName() {
    return obj.getName();
  }

}
