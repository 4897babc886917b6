/*
 * Builds each move's update packet by handing the whole job to the occupant agent's own travel
 * calculation, passing the knowledge base, parameters, time step, steering and seek curve through
 * unchanged.
 */
package inferno.sim;

import inferno.geom.SeekCurve;
import inferno.sim.steering.Steer;

import java.io.Serializable;

public class DefaultUpdator implements IUpdator, Serializable {
	static final long serialVersionUID = 1L;

	@Override
	public UpdatePacket calcUpdate(final KB kb, final Param param, final double dt, final OccAgent occ, final Steer steer, final SeekCurve seek) {
		return occ.calcTravel(kb, param, dt, steer, seek);
	}

}
