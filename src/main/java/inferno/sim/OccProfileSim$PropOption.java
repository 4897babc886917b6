/*
 * Flags a property can carry, checked through testOption.
 */
package inferno.sim;

public enum OccProfileSim$PropOption {

    SKIP_PARAM,
    GEOMETRY,
    AFFECTS_PATH
}
