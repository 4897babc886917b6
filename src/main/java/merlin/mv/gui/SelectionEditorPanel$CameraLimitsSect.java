/*
 * Edits the pan, tilt and zoom limits of selected cameras, one row each holding min, max and
 * max-speed fields. Each field is connected to one slot of the matching PTZSpec property through
 * CameraRangeProp. Binding keeps only the cameras found in the flattened selection. The panel is
 * enabled only while their security flag is true or differs among them, and this is checked again
 * on bind and on each update.
 */
package merlin.mv.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.camera.Camera;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IPropertySet;

class SelectionEditorPanel$CameraLimitsSect extends SelectionEditorPanel$EditorPanel {

	/**
	 * Holds the cameras from the last bind; it is reset to empty on release so updateEnabled never
	 * reads stale elements.
	 */
	private Collection<? extends ICompElement>	d_boundObjs	= Collections.EMPTY_LIST;

	public SelectionEditorPanel$CameraLimitsSect() {
		final GridBagHelper pset = new GridBagHelper(this, false);
		pset.rowSpace = 1;

		// Pan angles have no limits; the pan speed in radians per second is limited by
		// UnitDoubleVR.above at 0.
		addPTZSpec(pset, Intl.intl("Pan"), Camera.PROP_PAN_INFO, 7, SI.RADIAN,
				UnitDoubleVR.UNBOUNDED, 14, SI.RADIAN.divide(SI.SECOND),
				UnitDoubleVR.above(0.0, SI.RADIAN.divide(SI.SECOND), true));
		// Tilt limits are entered against a -90 to 90 degree range while the values are stored in
		// radians.
		addPTZSpec(pset, Intl.intl("Tilt"), Camera.PROP_TILT_INFO, 7, SI.RADIAN,
				UnitDoubleVR.between(-90.0, 90.0, NonSI.DEGREE_ANGLE, true, true), 14, SI.RADIAN.divide(SI.SECOND),
				UnitDoubleVR.above(0.0, SI.RADIAN.divide(SI.SECOND), true));
		// Zoom is dimensionless and limited by UnitDoubleVR.above at 1; its speed is per second.
		addPTZSpec(pset, Intl.intl("Zoom"), Camera.PROP_ZOOM_INFO, 10, Unit.ONE, UnitDoubleVR.above(1.0, Unit.ONE, true),
				15, Unit.ONE.divide(SI.SECOND), UnitDoubleVR.above(0.0, Unit.ONE.divide(SI.SECOND), true));
	}

	/**
	 * Slot indices 0, 1 and 2 select rangeMin, rangeMax and maxSpeed in CameraRangeProp, so the
	 * field order here must match that array order.
	 */
	private void addPTZSpec(GridBagHelper pset, String name, IPropertySet.Prop<Camera.PTZSpec> prop,
			int colSize, Unit<?> unit, UnitDoubleVR range, int speedColSize, Unit<?> speedUnit, UnitDoubleVR speedRange) {
		final guiUnitDoubleField rmin = newField(colSize, range);
		addConnection(new SelectionEditorPanel$UDPropConnection(new SelectionEditorPanel$CameraRangeProp(prop, unit, 0), rmin));
		final guiUnitDoubleField rmax = newField(colSize, range);
		addConnection(new SelectionEditorPanel$UDPropConnection(new SelectionEditorPanel$CameraRangeProp(prop, unit, 1), rmax));
		final guiUnitDoubleField speed = newField(speedColSize, speedRange);
		addConnection(new SelectionEditorPanel$UDPropConnection(new SelectionEditorPanel$CameraRangeProp(prop, speedUnit, 2), speed));

		pset.addRow(getBoldLbl(name), Intl.intl("Min:"), rmin, Intl.intl("Max:"), rmax,
				Intl.intl("Max Speed:"), speed);

	}

	/**
	 * numCols goes to the MerlinUDF constructor, and setColumns(7) then sets the visible column
	 * count.
	 */
	private static guiUnitDoubleField newField(int numCols, UnitDoubleVR range) {
		final guiUnitDoubleField rval = new MerlinUDF(numCols, range);
		rval.setColumns(7);
		return rval;
	}

	private static guiLabel getBoldLbl(String txt) {
		// Wraps the text in HTML bold tags so the Swing label renders it bold.
		return new guiLabel("<html><b>" + txt + "</b></html>");
	}

	@Override
	public void bind(Collection<ICompElement> objs) {
		// Flattens the selection down to Camera instances and copies them into a list, so both the
		// parent bind and d_boundObjs see only cameras.
		final ArrayList<ICompElement> camObs = new ArrayList<>(MerlinUtil.flatten(objs, Camera.class));
		super.bind(camObs);
		d_boundObjs = camObs;
		updateEnabled();
	}

	@Override
	public void release() {
		super.release();
		d_boundObjs = Collections.EMPTY_LIST;
	}

	@Override
	public void update(Events evts) {
		super.update(evts);
		updateEnabled();
	}

	private void updateEnabled() {
		final Object security = Composite.getProperty(Camera.PROP_SECURITY, d_boundObjs);
		// Boolean true or NON_UNIFORM enables the panel; false, null or any other value disables
		// it.
		setEnabled((security instanceof Boolean && (Boolean) security) || security == ICompElement.NON_UNIFORM);
	}

	private static final long serialVersionUID = -8095722618467231604L;

}
