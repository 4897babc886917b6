package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.value.IFunction1d;

import java.io.Serializable;

/** max flowrate is specific flowrate at determined density. */
public class IDoorFlowrate$SFPESpecificFlow implements IDoorFlowrate, Serializable {
    static final long serialVersionUID = 1;
    
    private static final IFunction1d SFPE = KnownFuncs.getSFPEFundamentalDiagram(0);
    /**
     * A fixed density used for every door in place of a measured one.
     */
    private static final double MAX_DENSITY = 1.8796992481203008;
    
    public IDoorFlowrate$SFPESpecificFlow() {}
    
    @Override
    public boolean equals(Object o) {
        return (o == this) || (o instanceof IDoorFlowrate$SFPESpecificFlow);
    }
    
    @Override
    public boolean isFinite(KB kb) {
        return true;
    }
    
    @Override
    public double getMaxFlowrate(KB kb, DoorQueue q, DoorDir dir) {
        // The same inbound rule for exit doors as in SFPEFromDensity.
        if (q.isExitDoor() && dir != DoorDir.getExitDir(q.getNode())) {
            // you are walking into the building, I banish thee!
            return 0;
        }
        
        // Since counter-flow is a factor, this caps the total flow across a doorway.
        double effWidth = q.getEffWidth();
        if (effWidth == 0) {
            return 0;
        }
        ANode node = q.src(dir);
        
        // Unlike SFPEFromDensity, the node's occupancy is not read; the node is used only through
        // kForNode.
        return KnownFuncs.getSpecificFlow(MAX_DENSITY, KnownFuncs.kForNode(node), SFPE) * effWidth;
    }
}
