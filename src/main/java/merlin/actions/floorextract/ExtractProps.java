/*
 * Reads the BIM extraction settings from a property set once and keeps them as plain fields,
 * converted into the units the extraction code works in. Angles become radians, lengths become the
 * geometry length unit, and the room area becomes that unit squared. The set itself is kept so
 * get() can read any other property directly.
 */
package merlin.actions.floorextract;

import org.jscience.physics.units.SI;

import results.nativebuffered.Geometry;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;

/** Caches properties used for extracting building model. */
public class ExtractProps {
	public final double maxSlopeRad;
	public final boolean slopeInclusive;
	public final int searchOptions;
	public final double headHeight;
	public final double minCompWidth;
	public final double closeGapSize;
	public final boolean nameFromImportedGeom;
	public final double maxStairRiser;
	public final double maxStairTreadGap;
	public final double minRoomArea;
	
	public final IPropertySet props;
	
	/**
	 * The fields are snapshots taken here, whereas get() reads the property set anew on each call.
	 */
	ExtractProps(final IPropertySet props) {
		this.props = props;

		// Converted to radians, so the 45 degree default gives about 0.785.
		maxSlopeRad = get(GenerateModelFromBIMProps.MAX_SLOPE).get(SI.RADIAN);
		slopeInclusive = get(GenerateModelFromBIMProps.SLOPE_INCLUSIVE);
		searchOptions = get(GenerateModelFromBIMProps.SEARCH_OPTIONS);
		headHeight = get(GenerateModelFromBIMProps.HEAD_HEIGHT).get(Geometry.LU);
		minCompWidth = get(GenerateModelFromBIMProps.MIN_COMP_WIDTH).get(Geometry.LU);
		closeGapSize = get(GenerateModelFromBIMProps.CLOSE_GAP_TOLERANCE).get(Geometry.LU);
		nameFromImportedGeom = get(GenerateModelFromBIMProps.NAME_FROM_IMPORTED_GEOM);
		maxStairRiser = get(GenerateModelFromBIMProps.MAX_STAIR_RISER).get(Geometry.LU);
		maxStairTreadGap = get(GenerateModelFromBIMProps.MAX_STAIR_TREAD_GAP).get(Geometry.LU);
		// Converted with the length unit squared, since the value is an area rather than a length.
		minRoomArea = get(GenerateModelFromBIMProps.MIN_ROOM_AREA).get(Geometry.LU.pow(2));
	}

	public <T> T get(Prop<T> prop) {
		return props.get(prop);
	}
}
