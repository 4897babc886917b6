/*
 * Pairs an element missing from the model with the dependency that refers to it, as a plain record
 * whose two fields are fixed at construction.
 */
package merlin.io;

import merlin.data.ICompElement;

import thunderheadeng.dependencies.Dependency;

/**
 * A reference, held by a dependency, to an element that is not in its root composite.
 */
public class MerlinOIS$PhantomRef {
	/** The referenced element missing from the model. */
	public final ICompElement ref;
	/** The dependency through which it is referenced. */
	public final Dependency dep;

	public MerlinOIS$PhantomRef(ICompElement ref, Dependency dep) {
		this.ref = ref;
		this.dep = dep;
	}
}
