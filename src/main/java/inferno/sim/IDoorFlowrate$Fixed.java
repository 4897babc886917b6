/*
 * Door flowrate that ignores the KB, the queue and the direction, and returns the constructor's
 * value.
 */
package inferno.sim;

import inferno.data2.DoorDir;

import java.io.Serializable;

/** max flowrate is a fixed number of wayps/s. */
public class IDoorFlowrate$Fixed implements IDoorFlowrate, Serializable {
    static final long serialVersionUID = 1;
    
    public final double flowrate;
    
    public IDoorFlowrate$Fixed(double flowrate) {
        this.flowrate = flowrate;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        else if (o instanceof IDoorFlowrate$Fixed) {
            IDoorFlowrate$Fixed other = (IDoorFlowrate$Fixed)o;
            // The doubles are compared exactly, so 1.5 equals 1.5, but two distinct instances that
            // both hold NaN are unequal.
            return other.flowrate == flowrate;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean isFinite(KB kb) {
        // Only infinities count as non-finite, so UNLIMITED reports false while NaN reports true.
        return ! Double.isInfinite(flowrate);
    }

    @Override
    public double getMaxFlowrate(KB kb, DoorQueue q, DoorDir dir) {
        return flowrate;
    }
}
