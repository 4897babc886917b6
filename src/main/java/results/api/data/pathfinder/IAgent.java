package results.api.data.pathfinder;

/**
 * An occupant of attached Pathfinder results.
 */
public interface IAgent {
}
