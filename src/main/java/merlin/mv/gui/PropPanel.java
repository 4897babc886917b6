/*
 * Section editing the floor extractor's three limits: maximum slope in degrees, maximum head
 * height in metres and a gap tolerance. Values are written to the extractor between pause and
 * resume. The fields are re-read on gap-tolerance, head-height and slope events, so pick-point
 * changes do not refresh this section.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.builders.FloorExtractor3D;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

class PropPanel extends APropEditPanel<FloorExtractor3D> {
	private static final long serialVersionUID = 318855505691654682L;
	
	/**
	 * Slope is bounded by 0 and 90 degrees.
	 */
	private final guiUnitDoubleField d_maxSlopeFld = initValueField(
			new MerlinUDF(NonSI.DEGREE_ANGLE, DoubleVR.between(0, 90, true, false)), true);
	/**
	 * Head height is bounded below by 0 metres.
	 */
	private final guiUnitDoubleField d_maxHeadHeight = initValueField(
			new MerlinUDF(SI.METER, DoubleVR.above(0d, true)), true);
	/**
	 * Gap tolerance is also bounded below by 0, but its field is built with the int-taking
	 * MerlinUDF constructor instead of a unit.
	 */
	private final guiUnitDoubleField d_gapTolerance = initValueField(
			new MerlinUDF(6, DoubleVR.above(0d, true)), true);
	
	public PropPanel() {
		super(
				FloorExtractor3D.GAP_TOLERANCE,
				FloorExtractor3D.HEAD_HEIGHT_CHANGED,
				FloorExtractor3D.SLOPE_CHANGED);
		
		guiLabel max_slope_label = new guiLabel( Intl.intl("Max Slope: ") );
		max_slope_label.setToolTipText(Intl.intl("Maximum traversable slope of 3D geometry."));

		guiLabel max_head_height_label = new guiLabel( Intl.intl("Max Head Height:") );
		max_head_height_label.setToolTipText(Intl.intl("Height at which to cut obstructions from the floor."));

		guiLabel gap_tol_label = new guiLabel( Intl.intl("Gap Tolerance:") );
		gap_tol_label.setToolTipText( Intl.intl("Minimum width of allowable gaps between walls (gaps smaller than this size are closed)."));

		// Each row pairs a tooltip-carrying label with its field, in the order slope, head height,
		// gap tolerance.
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow( new Object[] { max_slope_label, d_maxSlopeFld } );
		gb.addRow( new Object[] { max_head_height_label, d_maxHeadHeight } );
		gb.addRow( new Object[] { gap_tol_label, d_gapTolerance});
	}

	@Override
	protected void updateToProps(FloorExtractor3D props) {
		// Head height is written first, then slope, then gap tolerance; the casts need every field
		// to hold a UnitDouble.
		props.pause();
		props.setMaxHeadHeight((UnitDouble) d_maxHeadHeight.getValue());
		props.setMaxSlope((UnitDouble)d_maxSlopeFld.getValue());
		props.setGapTolerance((UnitDouble)d_gapTolerance.getValue());
		props.resume();
	}

	@Override
	protected void updateFromProps(FloorExtractor3D props) {
		// Each field is overwritten with the extractor's current value on every listened event.
		d_maxSlopeFld.setValue(props.getMaxSlope());
		d_maxHeadHeight.setValue(props.getMaxHeadHeight());
		d_gapTolerance.setValue(props.getGapTolerance());
	}

}
