package inferno.sim;

/**
 * Relation between one agent and another.
 */
public interface IRelation {
}
