package merlin.legacy.v0156.data.egress.scripting;

import java.io.ObjectStreamException;

import merlin.data.AMerlinObj;

/**
Represents a command that must wait until the scenario is over.
*/
public class WaitUntilEnd extends AMerlinObj{
	private static final long serialVersionUID=1;
	
	/**
	Converts the old file into a new file.
	@return
		the merlin object equivilent
	@throws ObjectStreamException
		never thrown
	*/
	private Object readResolve() throws ObjectStreamException{
		// This class has no fields of its own, so only the results id is carried over to the
		// current script.
		final merlin.data.egress.scripting.WaitUntilEnd until=
				new merlin.data.egress.scripting.WaitUntilEnd();
		until.setResultsId(getResultsId());
		return until;
	}
	
}
