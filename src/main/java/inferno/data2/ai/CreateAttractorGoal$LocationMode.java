package inferno.data2.ai;

/**
 * 
 * 
 * Defines the attractor spawn location for {@link CreateAttractorGoal}.
 *
 */
public enum CreateAttractorGoal$LocationMode{
    /**
     * Attractor is positioned at the controlling occupant's current location
     * and is attached to the occupant, following it.
     */
    FOLLOW_OCC, 
    /**
     * Attractor is positioned at the controlling occupant's current location,
     * and this does not change.
     */
    CURRENT_LOCATION, 
    /**
     * Attractor is positioned at
     * {@link CreateAttractorGoal#fixedLocation}.
     */
    FIXED_LOCATION;
}
