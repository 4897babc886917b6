package results.api.data.pathfinder;

/**
 * An occupant of attached simulation results.
 */
public interface IAgent {
}
