/*
 * Collects the nodes of one queue path as three index-aligned lists of points, rooms and face
 * normals, and turns them into a QueuePath. A caller moves a preview location with setTempLocation
 * and appends it with commitLoc; the most recent preview that lay in a room is kept so the preview
 * can still be drawn. getDraw* merges the committed lists with that preview, and create builds the
 * path, in reverse order when drawing FROM_TAIL. Any mutator that gets no lock from lock() returns
 * without changing state, and every path that took the lock ends with release().
 */
package merlin.builders.queues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.builders.AQueueElementBuilder;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.SequentialNameGen;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.geom.Geometry;

import thunderheadeng.units.UnitPoint3D;

public class QueuePathBuilder extends AQueueElementBuilder {

	public enum DRAW_DIRECTION {
		FROM_HEAD,
		FROM_TAIL;
	}

	public static final Object TEMP_LOC_CHANGED = "QueuePathBuilder.TEMP_LOC_CHANGED";

	public static final Object NODE_COMMITTED = "QueuePathBuilder.NODE_COMMITTED";

	public static final Object DIRECTION_CHANGED = "QueuePathBuilder.DIRECTION_CHANGED";

	/**
	 * Committed positions. Entry i here, in d_rooms and in d_faceNormals describes the same node,
	 * and create asserts the three sizes match.
	 */
	private List<UnitPoint3D> d_points;

	private List<IEgressOccupiable> d_rooms;

	private List<Vector3d> d_faceNormals;

	/**
	 * The current preview, which may lie outside any room, so d_tempRoom can be null.
	 */
	private UnitPoint3D d_tempPoint;

	private IEgressOccupiable d_tempRoom;

	private Vector3d d_tempFaceNormal;

	/**
	 * The last preview whose room was non-null; it keeps showing when the cursor leaves every
	 * room.
	 */
	private UnitPoint3D d_lastValidPoint;

	private IEgressOccupiable d_lastValidRoom;

	private Vector3d d_lastValidFaceNormal;

	private DRAW_DIRECTION d_drawDirection = DRAW_DIRECTION.FROM_HEAD;

	public QueuePathBuilder(final MerlinData domain) {
		super(domain);
		d_points = new ArrayList<>();
		d_rooms = new ArrayList<>();
		d_faceNormals = new ArrayList<>();
	}

	public void setTempLocation(
			final UnitPoint3D pt, 
			final IEgressOccupiable room,
			final Vector3d faceNormal) {

		if (!lock()) return;

		d_tempPoint = pt;
		d_tempRoom = room;
		d_tempFaceNormal = faceNormal;
		// A preview with no room still replaces the temp values, but the last-valid values stay as
		// they were.
		if (d_tempRoom != null) {
			d_lastValidPoint = pt;
			d_lastValidRoom = room;
			d_lastValidFaceNormal = faceNormal;
		}

		pause();
		firePropChanged(TEMP_LOC_CHANGED);
		resume();
		
		release();
	}

	public UnitPoint3D getTempLocation() {
		return d_tempPoint;
	}

	public IEgressOccupiable getTempRoom() {
		return d_tempRoom;
	}

	/**
	 * Reverses the given list in place, so the getDraw* methods pass it their own copies and never
	 * the committed lists.
	 */
	private void reverseIfFromTail(final List<?> list) {
		if (d_drawDirection == DRAW_DIRECTION.FROM_TAIL)
			Collections.reverse(list);
	}

	public List<UnitPoint3D> getDrawPoints() {
		
		final List<UnitPoint3D> rv = new ArrayList<>(d_points);

		// For committed points A, B, C and a last valid preview D, the result is [A, B, C, D], or
		// [D, C, B, A] when drawing FROM_TAIL.
		if (d_lastValidRoom != null)
			rv.add(d_lastValidPoint);
		
		reverseIfFromTail(rv);
		return rv;
		
	}

	public List<IEgressOccupiable> getDrawRooms() {
		
		final List<IEgressOccupiable> rv = new ArrayList<>(d_rooms);

		if (d_lastValidRoom != null)
			rv.add(d_lastValidRoom);
		
		reverseIfFromTail(rv);
		return rv;
		
	}

	public List<Vector3d> getDrawFaceNormals() {
		
		final List<Vector3d> rv = new ArrayList<>(d_faceNormals);

		// Unlike the other two draw lists, this one is guarded by the normal itself rather than by
		// the last valid room.
		if (d_lastValidFaceNormal != null)
			rv.add(d_lastValidFaceNormal);
		
		reverseIfFromTail(rv);
		return rv;
		
	}

	public DRAW_DIRECTION getDrawDirection() {
		return d_drawDirection;
	}

	public void setDrawDirection(final DRAW_DIRECTION direction) {

		if (!lock()) return;

		// An unchanged direction fires no event, but the lock that was taken must still be
		// released.
		if (direction == d_drawDirection) {
			release();
			return;
		}

		d_drawDirection = direction;
		pause();
		firePropChanged(DIRECTION_CHANGED);
		resume();

		release();
	}

	public boolean commitLoc() {
		
		// A preview outside any room cannot become a node, so false is returned before the lock is
		// taken.
		if (d_tempRoom == null)
			return false;
		
		if (!lock()) return false;

		pause();
		// All three lists are appended together so they stay index-aligned.
		d_points.add(d_tempPoint);
		d_rooms.add(d_tempRoom);
		d_faceNormals.add(d_tempFaceNormal);
		firePropChanged(NODE_COMMITTED);
		resume();

		release();
		
		return true;
		
	}
	
	@Override
	public boolean isValid() {
	
		// we consider ourself valid even if we have 0 points
		return true;
		
	}

	@Override
	protected IQueueElement create() {
		
		final List<QueuePathNode> nodes = new ArrayList<>();

		assert d_rooms.size() == d_points.size() && d_rooms.size() == d_faceNormals.size();
		
		// Reads the shared generator's current name and then advances it, so each created path
		// uses up one name.
		String name = d_data.queuePathNameGen.getCurrentName();
		d_data.queuePathNameGen.nextName();		
		final QueuePath path = new QueuePath(name);
		
		for (int i = 0; i < d_points.size(); ++i) {
			final UnitPoint3D pt = d_points.get(i);
			final IEgressOccupiable room = d_rooms.get(i);
			final Vector3d faceNormal = d_faceNormals.get(i);
			nodes.add(new QueuePathNode("", pt.getPoint3dValue(Geometry.LENGTH_UNIT), room, faceNormal));
		}
		
		// Reversal happens before naming, so with committed A, B, C drawn FROM_TAIL, node C
		// receives the first sequential name.
		if (d_drawDirection == DRAW_DIRECTION.FROM_TAIL)
			Collections.reverse(nodes);
		
		final INameGenerator nameGen = new SequentialNameGen(Intl.intl("Node"), 2);
		for (final QueuePathNode node : nodes) {
			node.setName(nameGen.nextName());
		}

		path.addAll(nodes);
		
		return path;
		
	}

	@Override
	public void reset() {
		// Only committed nodes are cleared; the preview, the last valid location and the draw
		// direction carry over.
		d_points.clear();
		d_rooms.clear();
		d_faceNormals.clear();
	}

}
