/*
 * Generic X/Y/Z editor for points in length units, used as a section by panels that supply the
 * props type and the events to listen for. Every constructor chains to the last one, which builds
 * three labelled rows with the given row spacing. getPoint and getValue return null while any
 * field fails validation, and setValue treats null as the origin.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class LocationPanel<T extends MerlinProps> extends APropEditPanel<T> {
	private static final long serialVersionUID = 8578646035380369441L;

	private final guiUnitDoubleField d_x;
	private final guiUnitDoubleField d_y;
	private final guiUnitDoubleField d_z;

	/**
	 * Resolves to the spacing constructor with 6 and no events to listen for.
	 */
	public LocationPanel() { this(6); }
	public LocationPanel(String x, String y, String z, Object...listening) {
		// Custom axis labels still use the default spacing of 6.
		this(6, x, y, z, listening);
	}
	public LocationPanel(int spacing, Object...listening) {
		this(spacing, Intl.intl("X"),Intl.intl("Y"),Intl.intl("Z"), listening);
	}
	
	public LocationPanel(int spacing, String x, String y, String z, Object...listening) {
		super(listening);
		d_x = initValueField(new MerlinUDF(0));
		d_y = initValueField(new MerlinUDF(0));
		d_z = initValueField(new MerlinUDF(0));
		
		GridBagHelper gb = new GridBagHelper(this, false);
		gb.rowSpace = spacing;
		// Each label gets a colon appended, e.g. "X" shows as "X:".
		gb.addRow(new Object []{x+":",d_x});
		gb.addRow(new Object []{y+":",d_y});
		gb.addRow(new Object []{z+":",d_z});
	}

	public guiUnitDoubleField getXFld() { return d_x; }
	
	public UnitPoint3D getPoint() {
		if(!validateData(false, false)) return null;
		// The casts rely on validation having passed above, so each field holds a UnitDouble.
		UnitDouble x = (UnitDouble) d_x.getValue();
		UnitDouble y = (UnitDouble) d_y.getValue();
		UnitDouble z = (UnitDouble) d_z.getValue();
		return new UnitPoint3D(x, y, z);
	}
	
	/** The point in the fields, or null while a field is invalid. */
	public UnitPoint3D getValue() {
		return getPoint();
	}

	public void setValue(UnitPoint3D newPt) {
		// A null point becomes (0,0,0) metres, so the fields are always filled.
		if(newPt == null) newPt = new UnitPoint3D(0,0,0, SI.METER);
		d_x.setValue(newPt.xu());
		d_y.setValue(newPt.yu());
		d_z.setValue(newPt.zu());
	}
	
}
