package merlin.legacy.v0156.data.egress.scripting;

import java.io.ObjectStreamException;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.IWaitUntilSrc;

/**
Represents a command that must wait until a WaitUntil Action is issues.
*/
public class WaitUntil extends NamedMerlinObj{
	static final long serialVersionUID=1;

	/**
	The source where this came from.
	*/
	private IWaitUntilSrc d_waitUntilSrc;

	/**
	Converts us to the newly converted thing.
	@return
		the egress script
	@throws ObjectStreamException
		never thrown
	*/
	private Object readResolve() throws ObjectStreamException{
		// The source, name and results id are the only state carried over to the current script.
		final merlin.data.egress.scripting.WaitUntil wu=new merlin.data.egress.scripting.WaitUntil(d_waitUntilSrc);
		wu.setName(getName());
		wu.setResultsId(getResultsId());
		return wu;
	}
}
