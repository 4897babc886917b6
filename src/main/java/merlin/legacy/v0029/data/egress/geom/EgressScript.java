package merlin.legacy.v0029.data.egress.geom;

/**
 * Egress script composed of a specific sequence of events.
 */
public class EgressScript
{
}
