/*
 * Builds the form for placing a queue path node: the shared queue summary, a location picker and
 * the Create/Cancel buttons, split by separators. The location picker resolves the chosen point
 * against the model to find the room it lies in. It then writes the point, room and face normal to
 * the QueuePathNodeBuilder as its destination.
 */
package merlin.mv.gui.queues;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.queues.QueuePathNodeBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.GeomUtil.FindResult;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.mv.gui.LocationPanel;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitPoint3D;

public class NewQueuePathNodePnl extends APropEditPanel<QueuePathNodeBuilder>
{

	private static final long serialVersionUID = -1902059516605419702L;

	public NewQueuePathNodePnl()
	{
		super();
		
		guiPanel locPnl = new guiPanel();
		
		GridBagHelper helper = new GridBagHelper(locPnl);
		helper.addRow(Intl.intl("Location:"), new NodeLocationPanel());
		
		addSection(new NewQueueElemPnl<>());
		addSeparator();
		addSection(locPnl);
		addSeparator();
		addSection(new QueueElemCreatePnl<>());

	}
	
	//lets the user select the location of the path node; the room and face normal are looked up from it
	static class NodeLocationPanel extends LocationPanel<QueuePathNodeBuilder>
	{

		private static final long serialVersionUID = -7409476599751834767L;

		public NodeLocationPanel()
		{
			super(1, QueuePathNodeBuilder.DEST_CHANGED);
		}

		@Override
		protected void updateToProps(QueuePathNodeBuilder props)
		{
			UnitPoint3D selPos = getValue();
			Point3d pt = selPos.getPoint3dValue(Geometry.LENGTH_UNIT);
			
			pt.z += 1e-06; //a bit off the floor, deliberately
			
			AABox bnds = MerlinApp.getApp().getData().geomLocation.getBounds();
			// The room search gets the point raised by 1e-06 and a start point at the same x and y
			// just below the model's lowest z; a pick at z=0 in a model whose minimum z is 0 gives
			// 1e-06 and -1e-06.
			Point3d ptStart = new Point3d(pt.x, pt.y, bnds.getMinZ()-1e-06);

			FindResult res = GeomUtil.findRoom(MerlinApp.getApp().getData(), pt, ptStart, 1);
			
			IEgressOccupiable loc = res != null ? res.room : null;

			// If no room is found the picked point is kept, with a null room and the +Z vector as
			// normal; otherwise the found point res.p and its face normal are used.
			props.setDestination(res != null ? new UnitPoint3D(res.p, Geometry.LENGTH_UNIT) : selPos, 
					loc, res != null ? res.faceNormal : GeomConstants.VEC3D_ZPOS);
		}

		@Override
		protected void updateFromProps(QueuePathNodeBuilder props) { setValue(props.getDestination()); }
		
	}
}
