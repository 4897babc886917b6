/*
 * Common contract for occupant behavior steps: cloneable, restorable, and flagged for ordering,
 * termination and immediacy.
 */
package merlin.data.egress.scripting;

import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;

import thunderheadeng.util.ISurrogate;

public interface IBehaviorAction extends Cloneable, ICompElement, IMerlinObj, 
		IRestorable, ISurrogate {
	
	@Override
	Object clone();
	
	boolean mustBeLast();
	
	boolean isTerminal();
	
	boolean isImmediate();
	
	@Override
	public String getName();
}
