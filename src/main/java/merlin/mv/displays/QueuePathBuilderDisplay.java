/*
 * Turns a queue path builder's in-progress drawing into a QueuePath for preview, adding one node
 * per drawn point together with that point's room and face normal. While the builder is invalid it
 * returns null.
 */
package merlin.mv.displays;

import java.util.List;

import javax.vecmath.Vector3d;

import merlin.builders.queues.QueuePathBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

import thunderheadeng.units.UnitPoint3D;

public class QueuePathBuilderDisplay extends APropsDisplay<QueuePathBuilder>
{
	public QueuePathBuilderDisplay(ModelView mv)
	{
		super(mv);
	}

	@Override
	protected Object[] getInterestingChanges()
	{
		// Covers moves of the temporary location, committed nodes, direction changes and validity
		// changes.
		return new Object[] { QueuePathBuilder.TEMP_LOC_CHANGED, QueuePathBuilder.NODE_COMMITTED, 
				QueuePathBuilder.DIRECTION_CHANGED, QueuePathBuilder.VALIDITY };
	}

	@Override
	protected IMerlinGeomSrc constructGeom(QueuePathBuilder props)
	{
		if(!props.isValid())
			return null;
		QueuePath ret = new QueuePath("");
		List<IEgressOccupiable> rooms = props.getDrawRooms();
		List<UnitPoint3D> locs = props.getDrawPoints();
		List<Vector3d> normals = props.getDrawFaceNormals();
		// rooms, locs and normals are read with the same index; the assertion checks only rooms
		// against locs, so normals must hold at least as many entries as locs.
		assert rooms.size() == locs.size();
		for(int i=0;i<locs.size();i++ )
			ret.add(new QueuePathNode("", locs.get(i).getPoint3dValue(Geometry.LENGTH_UNIT), rooms.get(i), normals.get(i)));
		return ret;
	}

}
