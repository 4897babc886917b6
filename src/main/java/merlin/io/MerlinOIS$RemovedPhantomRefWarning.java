/*
 * Warning that also carries the MerlinOIS$PhantomRef it concerns, so handlers can inspect that
 * reference.
 */
package merlin.io;

import thunderheadeng.util.Warning;

public class MerlinOIS$RemovedPhantomRefWarning extends Warning {
	
	public final MerlinOIS$PhantomRef ref;


	public MerlinOIS$RemovedPhantomRefWarning(MerlinOIS$PhantomRef ref, String title, String msg) {
		super(title, msg);
		this.ref = ref;
	}
	
	
}
