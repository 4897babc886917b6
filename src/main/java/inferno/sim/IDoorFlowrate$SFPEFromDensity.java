package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.value.IFunction1d;

import java.io.Serializable;

/** max flowrate is specific flowrate from the occupant density of the door's upstream node. */
public class IDoorFlowrate$SFPEFromDensity implements IDoorFlowrate, Serializable {
    static final long serialVersionUID = 1;
    
    /**
     * Built once when the class loads and shared by all instances.
     */
    private static final IFunction1d SFPE = KnownFuncs.getSFPEFundamentalDiagram(0);
    
    public IDoorFlowrate$SFPEFromDensity() {}
    
    @Override
    public boolean equals(Object o) {
        // Stateless, so any two instances are equal.
        return (o == this) || (o instanceof IDoorFlowrate$SFPEFromDensity);
    }
    
    @Override
    public boolean isFinite(KB kb) {
        return true;
    }
    
    @Override
    public double getMaxFlowrate(KB kb, DoorQueue q, DoorDir dir) {
        // Exit doors let flow through only in the exit direction; any other direction gets 0.
        if (q.isExitDoor() && dir != DoorDir.getExitDir(q.getNode())) {
            // you are walking into the building, I banish thee!
            return 0;
        }
        
        // since counter-flow is a factor, caps the total flow across a doorway.
        double effWidth = q.getEffWidth();
        // A zero effective width returns 0 before the density is computed.
        if (effWidth == 0) {
            return 0;
        }
        ANode node = q.src(dir);
        // Occupants per unit area of the upstream node, e.g. 10 occupants on an area of 20 gives
        // 0.5.
        double density = node.getCorrespondingNumOccupants() / node.getArea();
        
        Param params = kb.getParams();
        // Clamped into [door_flow_density_min, door_flow_density_max] before the lookup, e.g. 0.5
        // with a minimum of 0.54 becomes 0.54.
        density = Math.min(Math.max(density, params.door_flow_density_min), 
                           params.door_flow_density_max);
        // Specific flow times effective width, e.g. 1.0 on a width of 0.9 gives 0.9.
        return KnownFuncs.getSpecificFlow(density, KnownFuncs.kForNode(node), SFPE) * effWidth;
    }
}
