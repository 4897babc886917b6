package inferno.sim.steering.locallyquickest;

/** Result of the flowrate evaluation in {@link LocalTimeEstimate$QueueSizes}. */
class LocalTimeEstimate$QueueSizes$FlowrateEval {
	/** Minimum flowrate. */
	public final double minFlowrate;
	/** Maximum flowrate. */
	public final double maxFlowrate;
	/** SelfIncluded = do we return (queueSize+1)/flowrate instead of queueSize/flowrate */
	public final boolean includeSelf;
	/**
	 * Built only by evalFlowrate, which never passes a minimum above the maximum: it either uses
	 * the actual flowrate for both or raises the maximum to the minimum.
	 */
	public LocalTimeEstimate$QueueSizes$FlowrateEval(double minv, double maxv, boolean includeSelf) {
		minFlowrate = minv;
		maxFlowrate = maxv;
		this.includeSelf = includeSelf;
	}
}
