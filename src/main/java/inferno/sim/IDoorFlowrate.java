/*
 * Strategy for a door's maximum flowrate, queried per queue and direction, plus shared instances
 * of the common strategies.
 */
package inferno.sim;

import inferno.data2.DoorDir;

public interface IDoorFlowrate {
    boolean isFinite(KB kb);
    double getMaxFlowrate(KB kb, DoorQueue q, DoorDir dir);

    public static final IDoorFlowrate$SpecificFlow SPECIFIC_FLOW = new IDoorFlowrate$SpecificFlow();
    /**
     * Positive infinity makes isFinite return false for this shared instance.
     */
    public static final IDoorFlowrate$Fixed UNLIMITED = new IDoorFlowrate$Fixed(Double.POSITIVE_INFINITY);
    public static final IDoorFlowrate$SFPEFromDensity SFPE_FROM_DENSITY = new IDoorFlowrate$SFPEFromDensity();
    public static final IDoorFlowrate$SFPESpecificFlow SFPE_SPECIFIC_FLOW = new IDoorFlowrate$SFPESpecificFlow();
}
