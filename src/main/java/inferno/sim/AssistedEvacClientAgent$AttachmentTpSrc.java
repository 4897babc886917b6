/*
 * An ITpSource for one attachment slot of an AssistedEvacClientAgent, identified by the owning
 * agent and slot index. The position is read once from the agent's attachedAgentsPositions in the
 * constructor, so a later replacement of that array element is not seen by an existing instance.
 */
package inferno.sim;

import inferno.data2.TriPoint;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;

public class AssistedEvacClientAgent$AttachmentTpSrc implements ITpSource, Serializable {

	private static final long serialVersionUID = 1L;

	public final AssistedEvacClientAgent agent;
	public final int ix;
	public final TriPoint loc;
	
	public AssistedEvacClientAgent$AttachmentTpSrc(AssistedEvacClientAgent a, int ix) {
		this.agent = a;
		this.ix = ix;
		loc = agent.attachedAgentsPositions[ix];
	}

	@Override
	public boolean equals(Object o) {
		return o == this || (o instanceof AssistedEvacClientAgent$AttachmentTpSrc
					&& ((AssistedEvacClientAgent$AttachmentTpSrc)o).agent == agent
					&& ((AssistedEvacClientAgent$AttachmentTpSrc)o).ix == ix) ;
				
	}

	@Override
	public int hashCode() {
		// Uses the agent's identity hash, which matches the reference comparison in equals, so
		// equal instances hash alike.
		return 0x11238be ^ (System.identityHashCode(this.agent) + ix); //stable
	}

	@Override
	public boolean isEqual(ITpSource src) {
		return equals(src);
	}

	@Override
	public boolean isStatic() {
		return true;
	}

	@Override
	public TriPoint getTriPoint() {
		return loc;
	}
	
}
