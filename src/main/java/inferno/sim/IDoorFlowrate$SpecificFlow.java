package inferno.sim;

import inferno.data2.DoorDir;

import java.io.Serializable;

/** max flowrate is (specific flowrate * effwidth) */
public class IDoorFlowrate$SpecificFlow implements IDoorFlowrate, Serializable {
    static final long serialVersionUID = 1;
    
    public IDoorFlowrate$SpecificFlow() {}
    
    @Override
    public boolean equals(Object o) {
        return (o == this) || (o instanceof IDoorFlowrate$SpecificFlow);
    }
    
    @Override
    public double getMaxFlowrate(KB kb, DoorQueue q, DoorDir dir) {
        // since counter-flow is a factor, caps the total flow across a doorway.
        Param params = kb.getParams();
        // Scales linearly with width, e.g. a maximum of 1.3 and a width of 0.9 give 1.17.
        return params.specific_flowrate_max * q.getEffWidth();
    }
    
    @Override
    public boolean isFinite(KB kb) {
        // Finite exactly when specific_flowrate_max is finite.
        return ! Double.isInfinite(kb.getParams().specific_flowrate_max);
    }
}
