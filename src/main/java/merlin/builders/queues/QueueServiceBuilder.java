/*
 * Holds the location, room, room normal and wait-time distribution for a queue service, and
 * creates a QueueService from them. Each setter takes the builder lock, stores its value and fires
 * its own change event together with VALIDITY. create names the service from the shared
 * queueServiceNameGen, and the builder is valid only once a room has been set.
 */
package merlin.builders.queues;

import javax.vecmath.Vector3d;

import merlin.builders.AQueueElementBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

public class QueueServiceBuilder extends AQueueElementBuilder {

	public static final Object DEST_CHANGED = "QueueServiceBuilder.DEST_CHANGED";

	public static final Object WAIT_CHANGED = "QueueServiceBuilder.WAIT_CHANGED";

	/**
	 * The default wait is a constant curve of 5 seconds.
	 */
	private IDistributedVal<UnitDouble> d_waitTime = new ConstantCurve(new UnitDouble(5, SI.SECOND));

	private UnitPoint3D d_dest = new UnitPoint3D(0, 0, 0, SI.METER);

	private IEgressOccupiable d_room = null;

	private Vector3d d_roomNormal = GeomConstants.VEC3D_ZPOS;

	public QueueServiceBuilder(final MerlinData domain) {
		super(domain);
	}

	public void setWaitTime(final IDistributedVal<UnitDouble> v) {

		if (!lock()) return;

		d_waitTime = v;
		// Unlike setDestination, these two events are fired without the surrounding pause and
		// resume.
		firePropChanged(WAIT_CHANGED);
		firePropChanged(VALIDITY);

		release();

	}

	public IDistributedVal<UnitDouble> getWaitTime() {
		return d_waitTime;
	}

	public void setDestination(
			final UnitPoint3D pt, 
			final IEgressOccupiable room, 
			final Vector3d roomNormal) {

		if (!lock()) return;

		d_dest = pt;
		d_room = room;
		d_roomNormal = roomNormal;

		pause();
		firePropChanged(DEST_CHANGED);
		// VALIDITY is fired because the new room decides the result of isValid.
		firePropChanged(VALIDITY);
		resume();

		release();

	}

	public UnitPoint3D getDestination() {
		return d_dest;
	}

	public IEgressOccupiable getRoom() {
		return d_room;
	}

	public Vector3d getRoomNormal() {
		return d_roomNormal;
	}

	@Override
	protected IQueueElement create() {

		// Takes the current name and then advances the generator, so each call to create uses up
		// one name.
		final String name = d_data.queueServiceNameGen.getCurrentName();
		d_data.queueServiceNameGen.nextName();
		return new QueueService(
				name, 
				getDestination().getPoint3dValue(Geometry.LENGTH_UNIT),
				getWaitTime(),
				getRoom(),
				getRoomNormal());

	}

	/**
	 * Nothing is cleared, so the destination, room and wait time carry over to the next service.
	 */
	@Override
	public void reset() {
	}

	@Override
	public boolean isValid() {
		return d_room != null;
	}

}
