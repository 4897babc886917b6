package merlin.legacy.v0025.data.egress.agents;

/** custom subtype used to differentiate pre-built types versus user customized. */
public class OccProfile$Custom extends OccProfile
{
	/**
	 * Adds no fields; the inherited protected readResolve converts it like its base.
	 */
	private static final long serialVersionUID = -1345983822464480721L;
}
