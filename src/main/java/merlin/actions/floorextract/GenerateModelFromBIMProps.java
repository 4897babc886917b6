/*
 * Declares the named, typed settings with their defaults for generating a model from BIM geometry,
 * including the slope, head height, gap, stair, room and door options and whether to generate
 * occupants and profiles. Each setting is a public static Prop, and the class exposes them as one
 * shared property definition list.
 */
package merlin.actions.floorextract;

import java.util.List;

import merlin.data.ICompElement;
import merlin.data.RestorableProperties;
import merlin.data.property.PropertyDefs;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;

public class GenerateModelFromBIMProps extends RestorableProperties {
	/**
	 * Fixed serialization version, since the class extends RestorableProperties.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * String key under which these properties are identified.
	 */
	public static final String KEY = "GenerateModelFromBIMProps";
	
	/**
	 * Defaults are given in degrees and meters and are converted to working units when
	 * ExtractProps reads them.
	 */
	public static final Prop<UnitDouble> MAX_SLOPE = new Prop<>("MAX_SLOPE", new UnitDouble(45, NonSI.DEGREE_ANGLE));
	public static final Prop<Boolean> SLOPE_INCLUSIVE = new Prop<>("SLOPE_INCLUSIVE", Boolean.FALSE);
	public static final Prop<Integer> SEARCH_OPTIONS = new Prop<>("SEARCH_OPTIONS", 3);
	public static final Prop<UnitDouble> HEAD_HEIGHT = new Prop<>("HEAD_HEIGHT", new UnitDouble(1.8, SI.METER));
	public static final Prop<UnitDouble> MIN_COMP_WIDTH = new Prop<>("MIN_COMP_WIDTH", new UnitDouble(0.5, SI.METER));
	public static final Prop<Boolean> CLOSE_GAPS = new Prop<>("CLOSE_GAPS", true);
	public static final Prop<UnitDouble> CLOSE_GAP_TOLERANCE = new Prop<>("CLOSE_GAP_TOLERANCE", new UnitDouble(0.15, SI.METER));
	public static final Prop<Boolean> NAME_FROM_IMPORTED_GEOM = new Prop<>("NAME_FROM_IMPORTED_GEOM", true);
	public static final Prop<Boolean> EXTRACT_STAIRS = new Prop<>("EXTRACT_STAIRS", true);
	public static final Prop<UnitDouble> MAX_STAIR_RISER = new Prop<>("MAX_STAIR_RISER", new UnitDouble(0.4, SI.METER));
	public static final Prop<UnitDouble> MAX_STAIR_TREAD_GAP = new Prop<>("MAX_STAIR_TREAD_GAP", new UnitDouble(0.1, SI.METER));
	public static final Prop<Boolean> EXTRACT_DOORS = new Prop<>("EXTRACT_DOORS", true);
	public static final Prop<Boolean> DEL_SMALL_ROOMS = new Prop<>("DEL_SMALL_ROOMS", true);
	public static final Prop<Boolean> DEL_ROOMS_IN_SOLIDS = new Prop<>("DEL_ROOMS_IN_SOLIDS", true);
	/**
	 * Default is the gap tolerance squared: 0.15 m times 0.15 m gives 0.0225 square meters.
	 * CLOSE_GAP_TOLERANCE must stay declared above this line, because static fields initialize in
	 * order and the earlier field would otherwise still be null here.
	 */
	public static final Prop<UnitDouble> MIN_ROOM_AREA = new Prop<>("MIN_ROOM_AREA", CLOSE_GAP_TOLERANCE.defVal.multiply(CLOSE_GAP_TOLERANCE.defVal));
	public static final Prop<Boolean> EXTRACT_ONLY_TOPS_OF_SOLIDS = new Prop<>("EXTRACT_ONLY_TOPS_OF_SOLIDS", true);
	
	public static final Prop<Boolean> GENERATE_OCCUPANTS = new Prop<>("GENERATE_OCCUPANTS", true);
	public static final Prop<Boolean> GENERATE_PROFILES = new Prop<>("GENERATE_PROFILES", true);
	
	/**
	 * Built from the Props collected by getAllDeclaredPublicStaticProps on this class, with an
	 * empty first list. The static fields above are initialized before this one, so they already
	 * hold their values when it runs.
	 */
	private static final PropertyDefs<GenerateModelFromBIMProps> PROPS =
			new PropertyDefs<>(GenerateModelFromBIMProps.class,
					List.of(),
					IPropertySet.getAllDeclaredPublicStaticProps(GenerateModelFromBIMProps.class));

	/**
	 * Every instance returns the same static definition object.
	 */
	@Override
	public PropertyDefs<? extends ICompElement> getAllLocalProperties() {
		return PROPS;
	}
}
