/*
 * Wraps a geometry node and its display properties together with a BIM classification and a bag of
 * BIM attributes, and exposes them through the generic property get/set interface of the model.
 * Setters compare against the current value and fire a change event only on a real change, while
 * get and set route the BIM type to its own field and every other Prop to the property set.
 * readObject upgrades older serialized forms, and restoreFrom copies state back from a clone taken
 * by getRestoreObj. takeDepSnapshot registers the display geometry so that a material change swaps
 * it out and records an undo restore entry.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.GeomUtil;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.cad.bim.BIMCoveringType;
import thunderheadeng.cad.bim.BIMTransportType;
import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;
import merlin.io.MerlinIO$Version;

/*
 * Geometry imported from an external model file, together with its BIM
 * properties.
 */
public class ImportedGeom
		extends NamedMerlinObj
		implements
			ICompElement,
			IRestorable,
			IMerlinGeomSrc,
			IDirectDependent<MerlinData> {

	static final long serialVersionUID = 1;

	/**
	 * Bit value 1 in d_options; streams older than VER_0133 that carry it are mapped to
	 * ImportType.IGNORED and the bit is cleared.
	 */
	@Deprecated
	private static final int OPT_EXCLUDE_FROM_ROOM_EXTRACTION = 1; // Only read when converting older files.

	/**
	 * These keys are handled directly by getProperty and setProperty rather than being stored in
	 * d_props; PROP_MATERIAL is the same object as MerlinData.MATERIAL.
	 */
	public static final Object
		PROP_OPTIONS = "OPTIONS",
		PROP_MATERIAL = MerlinData.MATERIAL,
		PROP_DISPLAY_PROPS = "DISPLAY_PROPS",
		PROP_GEOM = "GEOM";

	/**
	 * Intercepted by get and set and kept in d_bimType, so it never lands in d_props.
	 */
	public static final IPropertySet.Prop<BIMType>
		PROP_BIM_TYPE = new Prop<>("BIM_TYPE", BIMType.UNKNOWN);

	public static final DisplayProp<String>
		PROP_OBJECT_TYPE = DisplayProps.build(
				"OBJECT_TYPE",
				"",
				Intl.intl( "Object Type" ),
				Intl.intl( "The object type as specified in the imported file." ))
			.attrToProp();

	/**
	 * Defaults to OBSTRUCTION and is shown using the enum's name field; older files get it from
	 * readObject via getImportedTypeFromBIMType.
	 */
	public static final DisplayProp<ImportType>
		PROP_IMPORTED_TYPE = DisplayProps.build(
				"IMPORTED_TYPE",
				ImportType.class,
				ImportType.OBSTRUCTION,
				Intl.intl( "Import Type" ),
				"<html>"
					+ Intl.intl(
						"The object type used when generating model elements.<br>This is determined automatically if imported from an IFC file." ))
			.attrMarkScenarioSupported()
			.<ImportType>attrFormatValue( type -> type.name )
			.attrToProp();

	/**
	 * Door attributes default to null, meaning no value was imported.
	 */
	public static final IPropertySet.Prop<UnitDouble>
		PROP_DOOR_WIDTH = new Prop<>( "DOOR_WIDTH", null ),
		PROP_DOOR_HEIGHT = new Prop<>( "DOOR_HEIGHT", null );

	public static final IPropertySet.Prop<IGeomNode>
		PROP_DOOR_VOID = new Prop<>( "DOOR_VOID", null );

	public static final IPropertySet.Prop<Vector3d>
		PROP_DOOR_DIR = new Prop<>( "DOOR_DIR", null );

	public static final IPropertySet.Prop<Boolean>
		PROP_DOOR_IS_ACCESSIBLE = new Prop<>( "DOOR_IS_ACCESSIBLE", null );

	public static final IPropertySet.Prop<UnitDouble>
		PROP_DOOR_FLOWRATE = new Prop<>( "DOOR_FLOWRATE", null );

	public static final IPropertySet.Prop<BIMCoveringType>
		PROP_COVERING_TYPE = new Prop<>( "PROP_COVERING_TYPE", BIMCoveringType.UNKNOWN );

	public static final IPropertySet.Prop<BIMTransportType>
		PROP_TRANSPORT_TYPE = new Prop<>( "PROP_TRANSPORT_TYPE", BIMTransportType.UNKNOWN );

	public static final IPropertySet.Prop<Integer>
		PROP_SPACE_OCCUPANCY_NUMBER = new Prop<>( "SPACE_OCCUPANCY_NUMBER", null ),
		PROP_SPACE_OCCUPANCY_NUMBER_PEAK = new Prop<>( "SPACE_OCCUPANCY_NUMBER_PEAK", null );

	public static final IPropertySet.Prop<UnitDouble>
		PROP_SPACE_AREA_PER_OCCUPANT = new Prop<>( "SPACE_AREA_PER_OCCUPANT", null );

	public static final IPropertySet.Prop<String>
		PROP_BUILDING_PRE_EVACUATION_TIME = new Prop<>( "BUILDING_PRE_EVACUATION_TIME", null ),
		PROP_BUILDING_OCC_PROFILES_LIST = new Prop<>( "BUILDING_OCC_PROFILES_LIST", null );

	/**
	 * A variant over time that defaults to a constant true; its display text describes each
	 * variant value as Visible or Hidden.
	 */
	public static final DisplayProp<IVariant<Boolean>>
		PROP_RESULTS_VISIBILITY = DisplayProps.<IVariant<Boolean>>buildGeneric(
				"RESULTS_VISIBILITY",
				IVariant.class,
				new ConstVariant<Boolean>( true ),
				Intl.intl( "Results Visibility" ),
				Intl.intl( "Controls the visibility of the geometry over time when viewed in Results." ))
			.attrMarkScenarioSupported()
			.<IVariant<Boolean>>attrFormatValue( variant -> {
				return VariantUtil.describeVariant( variant, value -> {
					return value ? Intl.intl( "Visible" ) : Intl.intl( "Hidden" );
				});
			})
			.attrToProp();

	/**
	 * The set of properties that getAllLocalProperties and getPropTypes report for every instance.
	 */
	public static final PropertyDefs<ImportedGeom> PROP_TYPES = new PropertyDefs<>(
			ImportedGeom.class,
			List.of(),
			MerlinData.VISIBILITY,
			NamedMerlinObj.NAME,
			MerlinData.ENABLED,
			PROP_OPTIONS,
			PROP_MATERIAL,
			PROP_GEOM,
			PROP_BIM_TYPE,
			PROP_OBJECT_TYPE,
			PROP_IMPORTED_TYPE,
			PROP_DOOR_WIDTH,
			PROP_DOOR_HEIGHT,
			PROP_DOOR_VOID,
			PROP_DOOR_IS_ACCESSIBLE,
			PROP_DOOR_FLOWRATE,
			PROP_COVERING_TYPE,
			PROP_TRANSPORT_TYPE,
			PROP_SPACE_OCCUPANCY_NUMBER,
			PROP_SPACE_AREA_PER_OCCUPANT,
			PROP_SPACE_OCCUPANCY_NUMBER_PEAK,
			PROP_BUILDING_PRE_EVACUATION_TIME,
			PROP_BUILDING_OCC_PROFILES_LIST,
			PROP_RESULTS_VISIBILITY,
			MerlinData.COLOR,
			MerlinData.OPACITY);

	static {
		PROP_TYPES.markWrapperProps(
				PROP_GEOM,
				MerlinData.MATERIAL,
				MerlinData.COLOR,
				MerlinData.OPACITY,
				MerlinData.ENABLED);
	}

	/**
	 * Typed as Object because streams older than VER_0110 stored an IGeom here; readObject
	 * converts it, and all other code casts it to IGeomNode.
	 */
	private Object d_geom;

	/**
	 * Display properties paired with d_geom whenever a DisplayGeom is built.
	 */
	private IPropsSrc d_propsSrc;

	/**
	 * Holds the legacy UV source only while readObject runs on old streams; it is nulled once
	 * applied.
	 */
	@Deprecated
	private Object d_uv;

	/**
	 * Option bit mask, edited by bits through setOptions or replaced whole through PROP_OPTIONS.
	 */
	private int d_options;

	/**
	 * isVisible needs both flags, so disabling hides the object whatever d_visible says.
	 */
	private boolean d_visible, d_enabled = true;

	private BIMType d_bimType;

	/**
	 * Holds every Prop value except the BIM type, and is copied on clone.
	 */
	private PropertySet d_props;

	/**
	 * Starts with the shared empty display geometry.
	 */
	public ImportedGeom( String nm ) {
		this( nm, DisplayGeom.EMPTY );
	}

	public ImportedGeom( String nm, DisplayGeom geom ) {
		this( nm, geom.node, geom.props );
	}

	public ImportedGeom( String nm, IGeomNode geom, IPropsSrc props ) {
		super( nm );
		this.d_geom = geom;
		this.d_propsSrc = props;
		this.d_visible = true;
		this.d_options = 0;
		this.d_bimType = BIMType.UNKNOWN;
		this.d_props = new PropertySet();
	}

	/**
	 * Field initializers do not run on deserialization, so defaults for fields missing from older
	 * streams are set here by hand.
	 */
	private void readObject( ObjectInputStream ois )
		throws IOException, ClassNotFoundException
	{
		// Set before defaultReadObject so that a stream without the field leaves it true, while a
		// stream with it overwrites it.
		this.d_enabled = true;
		ois.defaultReadObject();
		final boolean prior = MerlinOIS.isPrior( ois, MerlinIO$Version.VER_0110 );
		if ( this.d_uv == null && prior ) {
			// A missing UV set in older files means there are no UV elements.
			this.d_uv = Elements.NO_UV;
		}
		// Streams older than VER_0110 get their geometry moved into node form and their separate
		// UV source folded into it.
		if ( prior ) {
			final IElemSource uv = (IElemSource)this.d_uv;
			this.d_uv = null;
			// A legacy IGeom is wrapped in a node with no elements.
			if ( this.d_geom instanceof IGeom ) {
				/*
				 * Convert CADGeom to geometry node:
				 */
				this.d_geom = GeomNodeUtil.newNode( (IGeom)this.d_geom, Elements.NONE );
			}
			else {
				assert this.d_geom instanceof IGeomNode;
			}
			// Each primitive index takes its UV source from the old element source, under the set
			// name "uvset".
			if ( uv != Elements.NO_UV ) {
				this.d_geom = ((IGeomNode)this.d_geom).applyUVElements(
					"uvset",
					(i,src) -> uv.getPrimSource( i ));
			}
			this.d_geom = ((IGeomNode)this.d_geom).prune();
		}
		// Streams written before these fields existed leave them null.
		if ( this.d_bimType == null ) {
			this.d_bimType = BIMType.UNKNOWN;
		}
		if ( this.d_props == null ) {
			this.d_props = new PropertySet();
		}
		if ( MerlinOIS.isPrior( ois, MerlinIO$Version.VER_0133 ) ) {
			// Restore the importedType values from d_options&OPT_EXCLUDE_FROM_ROOM_EXTRACTION and d_bimType
			if ( (d_options & OPT_EXCLUDE_FROM_ROOM_EXTRACTION) == OPT_EXCLUDE_FROM_ROOM_EXTRACTION ) {
				setImportedType( ImportType.IGNORED );
				// Clear the legacy flag once it has been converted
				d_options = d_options & ~OPT_EXCLUDE_FROM_ROOM_EXTRACTION;
			} else {
				// The importedType can be derived from the other BIM properties
				setImportedType( getImportedTypeFromBIMType() );
			}
		}
	}

	/**
	 * @return the broad imported type based on the BIM type and its
	 * covering/transport type properties
	 */
	public ImportType getImportedTypeFromBIMType() {
		// Maps BIM type to import type; e.g. Covering becomes FLOOR only when PROP_COVERING_TYPE
		// is FLOORING, and a TransportElement becomes ESCALATOR or MOVING_WALKWAY by its transport
		// type, else OBSTRUCTION.
		ImportType result;
		switch ( d_bimType ) {
			case Ramp:
			case RampFlight:
				result = ImportType.RAMP;
				break;
			case Slab:
				result = ImportType.FLOOR;
				break;
			case Covering:
				BIMCoveringType ct = get( PROP_COVERING_TYPE );
				result = (ct == BIMCoveringType.FLOORING) ? ImportType.FLOOR : ImportType.OBSTRUCTION;
				break;
			case Stair:
			case StairFlight:
				result = ImportType.STAIR;
				break;
			case Door:
				result = ImportType.DOOR;
				break;
			case TransportElement:
				BIMTransportType tt = get( PROP_TRANSPORT_TYPE );
				switch ( tt ) {
					case ESCALATOR:
						result = ImportType.ESCALATOR;
						break;
					case MOVINGWALKWAY:
						result = ImportType.MOVING_WALKWAY;
						break;
					default:
						result = ImportType.OBSTRUCTION;
						break;
				}
				break;
			// Emptiness is tested by identity against the shared empty node.
			case Space:
				// Spaces without geometry are ignored
				result = (getDisplayGeom().node == DisplayGeom.EMPTY.node)
					? ImportType.IGNORED
					: ImportType.ROOM;
				break;
			case Building:
				result = ImportType.BUILDING;
				break;
			// isA matches subtypes too, so any type under Element that is not listed above becomes
			// an obstruction.
			default:
				// Elements and unknown types become obstructions; anything else is ignored
				result = (isA( BIMType.Element ) || isA( BIMType.UNKNOWN ))
					? ImportType.OBSTRUCTION
					: ImportType.IGNORED;
		}
		return result;
	}

	/**
	 * Set the {@link BIMType} of this imported object
	 *
	 * @param bimType {@link BIMType} to set; {@code null} is not allowed.
	 */
	public void setBIMType( BIMType bimType ) {
		// The identity check suppresses duplicate events; null is not rejected here.
		if ( d_bimType == bimType ) {
			return;
		}
		d_bimType = bimType;
		changedEvt( PROP_BIM_TYPE );
	}

	/**
	 * @return {@link BIMType} of this imported object
	 */
	public BIMType getBIMType() {
		return d_bimType;
	}

	/**
	 * @return {@link ImportType} of this imported object
	 */
	public ImportType getImportedType() {
		return get( PROP_IMPORTED_TYPE );
	}

	/**
	 * Sets the broad imported type of this object as it relates to model generation
	 *
	 * @param type
	 */
	public void setImportedType( ImportType type ) {
		set( PROP_IMPORTED_TYPE, type );
	}

	/**
	 * Set the given property to the given value for this {@link ImportedGeom} object
	 *
	 * @param key prop key
	 * @param value value matching prop type
	 */
	@SuppressWarnings( "unchecked" )
	public <T> void set( IPropertySet.Prop<T> key, T value ) {
		// Redirected so that isA and getImportedTypeFromBIMType read the same value that set
		// wrote.
		if ( key == PROP_BIM_TYPE ) {
			setBIMType( (BIMType)value );
			return;
		}
		// Objects.equals treats two nulls as equal, so clearing an unset property fires no event.
		if ( !Objects.equals( value, d_props.get( key ) ) ) {
			d_props.set( key, value );
			changedEvt( key );
		}
	}

	/**
	 * Get the given property for this {@link ImportedGeom} object
	 *
	 * @param key prop key
	 * @return the value of the given property
	 */
	@SuppressWarnings( "unchecked" )
	public <T> T get( IPropertySet.Prop<T> key ) {
		if ( key == PROP_BIM_TYPE ) {
			return (T)getBIMType();
		}
		return (T)d_props.get( key );
	}

	/**
	 * Determine whether this imported object is representative of the given
	 * BIM type; this is based on whether this object's stored
	 * {@link BIMType} is the given type or one of its sub-types.
	 *
	 * @param bimType {@link BIMType} to check; may not be {@code null}.
	 * @return Whether this object is of the given BIM type.
	 */
	public boolean isA( BIMType bimType ) {
		return bimType.isAncestorOf( getBIMType() );
	}

	/**
	 * Determine whether this object's imported type is the given type.
	 *
	 * @param type {@link ImportType} to check
	 * @return Whether this object has the given imported type.
	 */
	public boolean isA( ImportType type ) {
		return getImportedType() == type;
	}

	/**
	 * Answers whether the entire geometry belonging to this
	 * {@link ImportedGeom} should be ignored in model generation
	 *
	 * @return {@code boolean} whether geom is ignored in model generation
	 */
	public boolean isIgnoredInModelGeneration() {
		return getImportedType() == ImportType.IGNORED;
	}

	public void setOptions( boolean on, int mask ) {
		// E.g. d_options 0b101, mask 0b100, on false gives 0b001; an unchanged result fires
		// nothing.
		int newOpts = on ? (d_options | mask) : (d_options & ~mask);
		if ( newOpts == d_options ) {
			return;
		}
		d_options = newOpts;
		changedEvt();
	}

	public boolean getOptions( int mask ) {
		// True only when every bit of the mask is set, so a mask of 0 is always true.
		return (d_options & mask) == mask;
	}

	@Override
	public ImportedGeom clone() {
		// The property set is copied so edits to one copy do not show in the other; all other
		// fields keep what super.clone gives.
		final ImportedGeom clone = (ImportedGeom)super.clone();
		clone.d_props = this.d_props.clone();
		return clone;
	}

	@Override
	public void restoreFrom( Object restoreObj ) {
		if ( !(restoreObj instanceof ImportedGeom) ) {
			return;
		}
		ImportedGeom ig = (ImportedGeom)restoreObj;
		// Fields are assigned directly between pauseUpdates and resumeUpdates, bypassing the
		// per-setter change checks.
		pauseUpdates();
		setName( ig.getName() );
		this.d_geom = ig.d_geom;
		this.d_propsSrc = ig.d_propsSrc;
		this.d_visible = ig.d_visible;
		this.d_bimType = ig.d_bimType;
		// Takes over the restore object's property set; getRestoreObj supplies a clone, so that
		// set is not shared with a live object.
		this.d_props = ig.d_props;
		this.d_enabled = ig.d_enabled;
		resumeUpdates();
	}

	@Override
	public Object getRestoreObj() {
		return clone();
	}

	public boolean isEnabled() {
		return this.d_enabled;
	}

	public void setEnabled( boolean enabled ) {
		if ( enabled != d_enabled ) {
			d_enabled = enabled;
			// VISIBILITY is also announced because isVisible depends on d_enabled.
			changedEvt( MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL );
		}
	}

	@Override
	public DisplayGeom getDisplayGeom( IDisplayProps ctx ) {
		// The context is ignored, and a new DisplayGeom is built on each call from the current
		// fields.
		return new DisplayGeom( (IGeomNode)d_geom, d_propsSrc );
	}

	public DisplayGeom getDisplayGeom() {
		return getDisplayGeom( null );
	}

	public void setDisplayGeom( DisplayGeom geom ) {
		// Geometry and display properties are swapped inside one pause so both changes land
		// together.
		pauseUpdates();
		setGeom( geom.node );
		setDisplayProps( geom.props );
		resumeUpdates();
	}

	@Override
	public DisplayGeom getPickGeom( IDisplayProps ctx, Runnable changeCallback ) {
		// Unlike getDisplayGeom, this needs a non-null context to read the wireframe flag for
		// picking.
		final IGeomNode geom = getGeom().getPickable( changeCallback, ctx.isWireframe( this ) );
		return new DisplayGeom( geom, d_propsSrc );
	}

	@Override
	public IGeomNode getGeom() {
		return (IGeomNode)d_geom;
	}

	@Override
	public void setGeom( IGeomNode geom ) {
		if ( d_geom == geom ) {
			return;
		}
		d_geom = geom;
		changedEvt();
	}

	public void setDisplayProps( IPropsSrc props ) {
		if ( d_propsSrc == props ) {
			return;
		}
		d_propsSrc = props;
		changedEvt();
	}

	public IPropsSrc getDisplayProps() {
		return d_propsSrc;
	}

	@Override
	public boolean isVisible() {
		// E.g. visible true but disabled gives false.
		return d_visible && d_enabled;
	}

	@Override
	public void setVisible( boolean visible ) {
		if ( visible == d_visible ) {
			return;
		}
		d_visible = visible;
		changedEvt( MerlinData.VISIBILITY );
	}

	@Override
	public PropertyDefs<? extends ICompElement> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes( int which ) {
		return PROP_TYPES.props();
	}

	@SuppressWarnings( "unchecked" )
	@Override
	public Object getProperty( Object prop ) {
		// Direct keys are checked first, then CAD geometry props are read from geometry plus
		// display props, then any other Prop goes to get; anything else is NOT_SUPPORTED.
		if ( prop == MerlinData.VISIBILITY ) {
			return isVisible();
		}
		else if ( prop == NamedMerlinObj.NAME ) {
			return getName();
		}
		else if ( prop == MerlinData.ENABLED ) {
			return isEnabled();
		}
		else if ( prop == PROP_OPTIONS ) {
			return d_options;
		}
		else if ( prop == PROP_DISPLAY_PROPS ) {
			return getDisplayProps();
		}
		else if ( prop == PROP_GEOM ) {
			return getGeom();
		}
		else if ( GeomUtil.CAD_GEOM_PROPS.contains( prop ) ) {
			IPropertySet.Prop<?> key = (IPropertySet.Prop<?>)prop;
			var res = GeomUtil.getCadGeomProp( getGeom(), d_propsSrc, key );
			// A CAD property with no value on this geometry reports NOT_SUPPORTED.
			return res.isPresent()
				? res.get().val
				: NOT_SUPPORTED;
		}
		else if ( prop instanceof IPropertySet.Prop ) {
			return this.get( (IPropertySet.Prop<?>)prop );
		}
		return NOT_SUPPORTED;
	}

	@SuppressWarnings( "unchecked" )
	@Override
	public <T> void setProperty( Object key, T value ) {
		if ( key == MerlinData.VISIBILITY ) {
			setVisible( ((Boolean)value) );
		}
		else if ( key == NamedMerlinObj.NAME ) {
			setName( ((String)value) );
		}
		else if ( key == PROP_OPTIONS ) {
			// Replaces the whole mask, unlike setOptions, which changes single bits.
			final int optVal = (Integer)value;
			if ( optVal != d_options ) {
				d_options = optVal;
				changedEvt();
			}
		}
		else if ( key == PROP_DISPLAY_PROPS ) {
			setDisplayProps( (IPropsSrc)value );
		}
		else if ( key == PROP_GEOM ) {
			setGeom( (IGeomNode)value );
		}
		else if ( GeomUtil.CAD_GEOM_PROPS.contains( key ) ) {
			// A CAD property edit yields a new DisplayGeom, applied through setDisplayGeom so
			// geometry and props change together.
			var newGeom = GeomUtil.setCadGeomProp( this.getGeom(), this.d_propsSrc, key, value );
			assert newGeom != null;
			setDisplayGeom( newGeom );
		}
		else if ( key == MerlinData.ENABLED ) {
			setEnabled( (Boolean)value );
		}
		else if ( key instanceof IPropertySet.Prop ) {
			set( (IPropertySet.Prop<T>)key, value );
		}
	}

	/**
	 * When a referenced material changes, the callback records an undo restore entry for the
	 * object; the getter and setter let the helper read and replace its display geometry.
	 */
	private static final DepCallback<MerlinData,ImportedGeom,DisplayGeom,IMaterial>
		CAD_GEOM_DEP_CALLBACK = GeomUtil.newMatDependencyInDisplayGeom(
			(md,oig,nval) -> {
				Undo.insertUndoEntry_restore( md, oig );
			},
			ImportedGeom::getDisplayGeom,
			ImportedGeom::setDisplayGeom );

	@Override
	public void takeDepSnapshot( DepList<MerlinData> deps ) {
		// Snapshots the current display geometry so later material changes can be compared against
		// it.
		deps.add( this, this.getDisplayGeom(), CAD_GEOM_DEP_CALLBACK );
	}

}
