package merlin.data.egress.elevators;

import merlin.data.egress.geom.IEgressComp;

/**
 * A component that is part of an elevator (a level room or one of its doors). Such components
 * are created and removed with their elevator only.
 */
public interface IElevatorComp extends IEgressComp {
}
