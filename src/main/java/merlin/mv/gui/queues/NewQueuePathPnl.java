/*
 * Builds the form for creating a queue path: the shared queue summary, a location picker, a choice
 * of which end the path is drawn from, and the Create/Cancel buttons, split by separators. The
 * direction panel maps its two radio buttons to QueuePathBuilder.DRAW_DIRECTION. The location
 * panel resolves the picked point to a room and face normal and stores them as the builder's
 * temporary location.
 */
package merlin.mv.gui.queues;

import javax.swing.AbstractButton;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.queues.QueuePathBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.GeomUtil.FindResult;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.mv.gui.LocationPanel;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitPoint3D;

public class NewQueuePathPnl extends APropEditPanel<QueuePathBuilder>
{

	private static final long serialVersionUID = 6114736350988611227L;

	public NewQueuePathPnl()
	{
		super();
		
		guiPanel locPnl = new guiPanel();
		
		GridBagHelper helper = new GridBagHelper(locPnl);
		helper.addRow(new NodeLocationPanel());
		
		guiPanel queuePnl = new guiPanel();
	
		helper = new GridBagHelper(queuePnl);
		helper.addRow(new NewQueueElemPnl<>());
		
		guiPanel direPnl = new guiPanel();
		helper = new GridBagHelper(direPnl);
		helper.addRow(new PathDirectionPanel());
		
		addSection(new NewQueueElemPnl<>());
		addSeparator();
		addSection(locPnl);
		addSeparator();
		addSection(direPnl);
		addSeparator();
		addSection(new QueueElemCreatePnl<>());
	}
	
	/**
	 * Two-way binding between a radio pair and the builder's draw direction, given
	 * QueuePathBuilder.DIRECTION_CHANGED.
	 */
	static class PathDirectionPanel extends APropEditPanel<QueuePathBuilder>
	{
		private static final long serialVersionUID = -6538841516650771350L;

		private guiRadioButton d_fromHeadBtn, d_fromTailBtn;
		
		public PathDirectionPanel()
		{
			super(QueuePathBuilder.DIRECTION_CHANGED);
			
			d_fromHeadBtn = new guiRadioButton(Intl.intl("Draw from Path Entry"));
			addDefaultListener(d_fromHeadBtn);
			
			d_fromTailBtn = new guiRadioButton(Intl.intl("Draw from Path Exit"));
			addDefaultListener(d_fromTailBtn);
			
			new guiButtonGroup(new AbstractButton[]{d_fromHeadBtn, d_fromTailBtn});
			// Entry is the selected choice at start, before any builder value is loaded.
			d_fromHeadBtn.setSelected(true);
			
			GridBagHelper helper = new GridBagHelper(this, false);
			helper.rowSpace = 6;
			helper.addRow(d_fromHeadBtn);
			helper.addRow(d_fromTailBtn);
			
		}

		@Override
		protected void updateToProps(QueuePathBuilder props) 
		{
			MerlinApp.getApp().getData();
			// Any state other than the entry button being selected, including neither button
			// selected, is written as FROM_TAIL.
			props.setDrawDirection(d_fromHeadBtn.isSelected() ? QueuePathBuilder.DRAW_DIRECTION.FROM_HEAD :
				QueuePathBuilder.DRAW_DIRECTION.FROM_TAIL);
		}

		@Override
		protected void updateFromProps(QueuePathBuilder props)
		{
			// Both buttons are set explicitly so the pair mirrors the builder: FROM_HEAD selects
			// entry, and every other direction selects exit.
			boolean b = props.getDrawDirection().equals(QueuePathBuilder.DRAW_DIRECTION.FROM_HEAD);
			d_fromHeadBtn.setSelected(b);
			d_fromTailBtn.setSelected(!b);
		}

		
	}
	
	//lets the user select the location of the path; the room and face normal are looked up from it
	static class NodeLocationPanel extends LocationPanel<QueuePathBuilder>
	{
		private static final long serialVersionUID = 3480110231025411926L;

		public NodeLocationPanel()
		{
			// The chosen spot goes to the builder's temporary location, signalled by
			// TEMP_LOC_CHANGED, rather than to a destination.
			super(1, QueuePathBuilder.TEMP_LOC_CHANGED);
		}

		@Override
		protected void updateToProps(QueuePathBuilder props)
		{
			UnitPoint3D selPos = getValue();
			Point3d pt = selPos.getPoint3dValue(Geometry.LENGTH_UNIT);
			
			pt.z += 1e-06; //a bit off the floor, deliberately
			
			AABox bnds = MerlinApp.getApp().getData().geomLocation.getBounds();
			// The room search runs between this start point, just below the model's lowest z, and
			// the picked point raised by 1e-06 at the same x and y.
			Point3d ptStart = new Point3d(pt.x, pt.y, bnds.getMinZ()-1e-06);

			FindResult res = GeomUtil.findRoom(MerlinApp.getApp().getData(), pt, ptStart, 1);
			
			IEgressOccupiable loc = res != null ? res.room : null;
			
			// Without a found room the picked point, a null room and the +Z vector are stored;
			// with one, its point res.p and face normal are used.
			props.setTempLocation(res != null ? new UnitPoint3D(res.p, Geometry.LENGTH_UNIT) : selPos,
					loc, res != null ? res.faceNormal : GeomConstants.VEC3D_ZPOS);
		}

		@Override
		protected void updateFromProps(QueuePathBuilder props) { setValue(props.getTempLocation());	}
		
	}
}
