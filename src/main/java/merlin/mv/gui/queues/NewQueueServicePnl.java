/*
 * Builds the form for creating a queue service: the shared queue summary, a location picker, a
 * wait-time editor and the Create/Cancel buttons. The wait time is copied both ways between the
 * distributed-value editor and QueueServiceBuilder. The location panel resolves the picked point
 * to a room and stores the point, room and face normal as the service's destination.
 */
package merlin.mv.gui.queues;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.queues.QueueServiceBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.geom.GeomUtil;
import merlin.geom.GeomUtil.FindResult;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.mv.gui.LocationPanel;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.stat.IDistributedVal;

public class NewQueueServicePnl extends APropEditPanel<QueueServiceBuilder>
{
	private static final long serialVersionUID = 5736886265110217160L;
	
	private final CompactDistributedValPnl d_waitEditor;
	
	public NewQueueServicePnl()
	{
		// Given QueueServiceBuilder.WAIT_CHANGED, separate from the DEST_CHANGED given to the
		// location panel.
		super(QueueServiceBuilder.WAIT_CHANGED);
		
		d_waitEditor = new CompactDistributedValPnl(QueueService.PROP_TIME.getNameWithColon(), 1);
		addDefaultListener(d_waitEditor);			
		
		guiPanel locPnl = new guiPanel();		
		GridBagHelper helper = new GridBagHelper(locPnl);
		helper.addRow(Intl.intl("Location:"), new ServiceLocationPanel());
		
		guiPanel waitPnl = new guiPanel();
		helper = new GridBagHelper(waitPnl);
		helper.addRow(QueueService.PROP_TIME.getNameWithColon(), d_waitEditor, 1.0, 0);
		
		addSection(new NewQueueElemPnl<>());
		addSeparator();
		addSection(locPnl);
		addSeparator();
		addSection(waitPnl);
		addSeparator();
		addSection(new QueueElemCreatePnl<>());

	}
	
	@Override
	protected void updateFromProps(QueueServiceBuilder props) { d_waitEditor.setValue(props.getWaitTime()); }

	/**
	 * The editor's value is cast to IDistributedVal, so it must hold that type whenever the
	 * builder is updated.
	 */
	@Override
	protected void updateToProps(QueueServiceBuilder props) { props.setWaitTime((IDistributedVal)d_waitEditor.getValue()); }
	
	static class ServiceLocationPanel extends LocationPanel<QueueServiceBuilder>
	{

		private static final long serialVersionUID = -5801878903293165771L;

		public ServiceLocationPanel()
		{
			super(1, QueueServiceBuilder.DEST_CHANGED);
		}

		//also set the orientation when the location changes (taken from the face normal of the found room)
		@Override
		protected void updateToProps(QueueServiceBuilder props)
		{
			UnitPoint3D selPos = getValue();
			Point3d pt = selPos.getPoint3dValue(Geometry.LENGTH_UNIT);
			
			pt.z += 1e-06; //a bit off the floor, deliberately
			
			AABox bnds = MerlinApp.getApp().getData().geomLocation.getBounds();
			// The search spans from just below the model's lowest z up to the picked point lifted
			// by 1e-06, keeping the same x and y.
			Point3d ptStart = new Point3d(pt.x, pt.y, bnds.getMinZ()-1e-06);

			FindResult res = GeomUtil.findRoom(MerlinApp.getApp().getData(), pt, ptStart, 1);
			
			IEgressOccupiable loc = res != null ? res.room : null;
			// When no room is found the orientation falls back to the +Z vector, the room to null
			// and the point to the one picked.
			Vector3d orientation = res != null ? res.faceNormal : GeomConstants.VEC3D_ZPOS;
			
			props.setDestination(res != null ? new UnitPoint3D(res.p, Geometry.LENGTH_UNIT) : selPos, loc,
					orientation);
		}

		@Override
		protected void updateFromProps(QueueServiceBuilder props) { setValue(props.getDestination());	}
		
	}
}
