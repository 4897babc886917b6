/*
 * Edits an OccTargetBuilder: a location chosen through a RoomLocPanel, an orientation in degrees,
 * a priority, and a Create button. updateFromProps copies orientation and priority from the
 * builder into the fields, and updateToProps writes them back. The Create button lives in its own
 * CreatePanel, whose enabled state follows props().isValid() on each update. Clicking it validates
 * the input first and only then asks the builder to create the target.
 */
package merlin.mv.gui;

import java.util.Observable;

import javax.swing.JButton;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.OccTargetBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.units.UnitPoint3D;

public class NewOccTargetPanel extends APropEditPanel<OccTargetBuilder>
{
	private static final long serialVersionUID = 1;

	private final MerlinUDF d_orientFld;
	private final guiDoubleField d_priorityFld;

	public NewOccTargetPanel(MerlinData data)
	{
		super(OccTarget.ORIENT, OccTarget.PRIORITY);

		// Orientation
		guiLabel angleLbl = guiUtil.lbl(OccTarget.ORIENT.getNameWithColon(), 
			OccTarget.ORIENT.getDisplayDesc());
		// The orientation field is bounded between -360 and 360 degrees.
		d_orientFld = initValueField(new MerlinUDF(7,
			UnitDoubleVR.between(-360.0, 360.0, NonSI.DEGREE_ANGLE, true, true)));
		d_orientFld.setColumns(8);

		// Priority
		guiLabel priorityLbl = guiUtil.lbl(OccTarget.PRIORITY.getNameWithColon(), 
			OccTarget.PRIORITY.getDisplayDesc());
		d_priorityFld = initValueField(new guiDoubleField(0.0));
		d_priorityFld.setColumns(8);

		// Location
		guiPanel panel = new guiPanel();
		// The first lambda writes a picked room and point into the builder, converting the Z plane
		// to Geometry.LENGTH_UNIT; the second reads LOCATION back as a Point3d in the same unit.
		new GridBagHelper(panel).addRow(new Object[] { Intl.intl("Location:"), 
			new RoomLocPanel<OccTargetBuilder>(
				(props, room, pt, zPlane) -> 
					props.setLocation(room, pt, zPlane.getPoint3dValue(Geometry.LENGTH_UNIT)),
				props -> new UnitPoint3D(
					(Point3d) props.get(OccTarget.LOCATION), Geometry.LENGTH_UNIT),
				OccTarget.LOCATION) });

		guiPanel ctrlPanel = new guiPanel();
		GridBagHelper helper = new GridBagHelper(ctrlPanel); 
		helper.rowSpace = 1;
		helper.addRow(new Object[] { angleLbl, d_orientFld, 1.0 });	
		helper.addRow(new Object[] { priorityLbl, d_priorityFld, 1.0 });	
		
		addSection(panel);
		addSeparator();
		addSection(ctrlPanel);
		addSeparator();
		addSection(new CreatePanel());
	}

	@Override
	protected void updateFromProps(OccTargetBuilder props)
	{
		// The casts expect ORIENT to be stored as a UnitDouble and PRIORITY as a Double; any other
		// stored type throws ClassCastException.
		d_orientFld.setValue( (UnitDouble) props.get(OccTarget.ORIENT));
		d_priorityFld.setValue( (Double) props.get(OccTarget.PRIORITY));
	}
	
	// Update the builder from the UI
	@Override
	protected void updateToProps(OccTargetBuilder builder)
	{
		builder.set(OccTarget.ORIENT, (UnitDouble) d_orientFld.getValue());
		builder.set(OccTarget.PRIORITY, (Double) d_priorityFld.getValue());
	}
	
	static class CreatePanel extends APropEditPanel<OccTargetBuilder>
	{
		private static final long serialVersionUID = 1;

		private final JButton d_createBtn;

		public CreatePanel()
		{
			d_createBtn = initButton(new JButton(Intl.intl("Create")), (s, m) -> {
				// If validation fails, create is never called; the same flag m is passed for both
				// arguments.
				if (!this.validateData(m, m))
					return;
				props().create(s);
			});
			add(d_createBtn);
		}

		@Override
		public void update(Observable o, Object arg)
		{
			// Runs on each builder notification, so the button turns on or off as the builder's
			// validity changes.
			d_createBtn.setEnabled(props().isValid());
		}
	}
}
