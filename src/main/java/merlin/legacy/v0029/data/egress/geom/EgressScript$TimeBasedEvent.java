package merlin.legacy.v0029.data.egress.geom;

import java.io.Serializable;

import thunderheadeng.units.UnitDouble;

/**
 * Each event becomes one timed entry of EgressState's boolean variant.
 */
public class EgressScript$TimeBasedEvent implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public EgressScript$EventType type;
	public UnitDouble time;  //time from beginning of scenario when to trigger
}
