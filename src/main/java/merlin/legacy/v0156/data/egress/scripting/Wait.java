package merlin.legacy.v0156.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;

import merlin.data.AMerlinObj;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
Represents a command to simply wait for a certain amount of time.
*/
public class Wait extends AMerlinObj{
	/**
	 * This value must match the one in old streams, or they fail to deserialize into this class.
	 */
	static final long serialVersionUID=-7002352485265400649L;

	// Member Type 
	/**
	The time we'll wait for
	*/
	private Object d_time;

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException{
		stream.defaultReadObject();
		// Older streams hold a plain time. Wrapping it lets readResolve cast to IDistributedVal. A
		// stored value of any other type that is not an IDistributedVal makes that cast throw.
		if(d_time instanceof UnitDouble){
			//a plain time -- wrap it in a constant distribution
			final UnitDouble time=(UnitDouble)d_time;
			d_time=new ConstantCurve(time);
		}
	}

	/**
	Returns that this class has been replaced.
	@return
		the merlin data equivilent of this object
	@throws ObjectStreamException
		never throwns
	*/
	private Object readResolve() throws ObjectStreamException{
		final merlin.data.egress.scripting.Wait wait=
				new merlin.data.egress.scripting.Wait((IDistributedVal)d_time);
		wait.setResultsId(getResultsId());

		return wait;
	}
}
