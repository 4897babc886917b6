/*
 * Read from an object stream and then replaced, through readResolve, by a current OccLocation
 * built from the point; the room field is read but not carried over.
 */
package merlin.legacy.v0009;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * Legacy occupant location of models before version 9, which also referenced its room directly.
 * The room is found again when the topology is rebuilt, so only the point is carried over.
 */
public class OccLocation implements Serializable {

	static final long serialVersionUID = 1L;

	public Point3d point;
	public Object room;

	private Object readResolve() throws ObjectStreamException {
		return new merlin.data.egress.agents.OccLocation(point);
	}
}
