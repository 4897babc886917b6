// Stand-in for the maker's native renderer (manipulation handles): keeps what it is handed, draws nothing.
package thunderheadeng.scene3d.manip;

import thunderheadeng.geometry.objs.node.IGeomNode;

/** A change of a manipulation. */
public class ManipEvent {
	public enum Type {
		MANIP_STARTED,
		HANDLES_MODIFIED,
		MANIP_ENDED
	}

	private final Type d_type;
	private final boolean d_committed;
	private final IGeomNode d_newNode;

	public ManipEvent(Type type, boolean committed, IGeomNode newNode) {
		d_type = type;
		d_committed = committed;
		d_newNode = newNode;
	}

	public Type getType() { return d_type; }

	/** For MANIP_ENDED: whether the result is to be kept. */
	public boolean isCommitted() { return d_committed; }

	/** For a committed MANIP_ENDED: the new geometry of the object manipulated. */
	public IGeomNode getNewNode() { return d_newNode; }
}
