package inferno.sim;

import inferno.geom.SeekCurve;
import inferno.sim.steering.Steer;

/** Interface for creating the update packets. */
public interface IUpdator {
	/** @return an UpdatePacket for the next move */
	UpdatePacket calcUpdate(final KB kb, final Param param, final double dt, final OccAgent occ, final Steer userSteer, final SeekCurve fragSeek);
}
