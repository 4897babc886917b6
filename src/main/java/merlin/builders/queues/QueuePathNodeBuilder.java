/*
 * Holds the single destination point, room and face normal that define one queue path node, and
 * turns them into a QueuePathNode named "Node", converting the point to Geometry.LENGTH_UNIT.
 * setDestination replaces all three values together under the builder lock and fires DEST_CHANGED.
 * The builder is valid only once the destination lies in a room.
 */
package merlin.builders.queues;

import javax.vecmath.Vector3d;

import merlin.builders.AQueueElementBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitPoint3D;

public class QueuePathNodeBuilder extends AQueueElementBuilder {

	public static final Object DEST_CHANGED = "QueuePathNodeBuilder.DEST_CHANGED";

	/**
	 * Starts at the origin in metres and with the VEC3D_ZPOS normal, but isValid stays false until
	 * a room is set.
	 */
	private UnitPoint3D d_dest = new UnitPoint3D(0, 0, 0, SI.METER);

	private IEgressOccupiable d_room = null;

	private Vector3d d_faceNormal = GeomConstants.VEC3D_ZPOS;

	public QueuePathNodeBuilder(final MerlinData domain) {
		super(domain);
	}

	public void setDestination(
			final UnitPoint3D pt, 
			final IEgressOccupiable room,
			final Vector3d faceNormal) {

		if (!lock()) return;

		d_dest = pt;
		d_room = room;
		d_faceNormal = faceNormal;

		pause();
		firePropChanged(DEST_CHANGED);
		resume();

		release();
	}

	public UnitPoint3D getDestination() {
		return d_dest;
	}

	public IEgressOccupiable getRoom() {
		return d_room;
	}

	public Vector3d getFaceNormal() {
		return d_faceNormal;
	}

	@Override
	public boolean isValid() {

		// A null room means the destination is outside every room.
		return d_room != null;

	}

	@Override
	protected IQueueElement create() {

		return new QueuePathNode(
				"Node", 
				getDestination().getPoint3dValue(Geometry.LENGTH_UNIT), 
				getRoom(),
				getFaceNormal());

	}

	/**
	 * Nothing is cleared, so the last destination carries over into the next node.
	 */
	@Override
	public void reset() {
	}

}
