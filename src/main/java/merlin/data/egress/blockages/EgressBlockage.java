/*
 * Models an obstacle in an egress model whose shape comes either from an explicitly set search
 * geometry or from a prism built around imported CAD geometry, and ties it to the rooms it
 * overlaps. Property writes go through setProperty, which stores values in a PropertySet, runs the
 * change hook of each BlkgProp and calls changedEvt. changedEvt clears the cached linked shape,
 * the NMT search model and the combined BlockageGeom in a cascade and marks topology dirty.
 * updateTopo then rebuilds the per-room face and edge geometry that getGeom, display, picking and
 * A* projection read. BlockageGeom bundles room, search and CAD nodes so handles can edit only the
 * search part and return the result through setGeom.
 */
package merlin.data.egress.blockages;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.Opacity;
import merlin.data.SimParams;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressModelGeom;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.material.Material;
import merlin.data.property.CompositeProps;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.IDisplayProp;
import merlin.data.property.IFormatValue;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.TagsUtil;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.MerlinUnitType;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.delaunay.Mesh;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.AGeomNode;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MirrorXform;
import thunderheadeng.geometry.objs.transform.RotateXform;
import thunderheadeng.geometry.objs.transform.ScaleXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.SoftCachedValue;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theUtil;
import merlin.data.property.DisplayProps$TBuilder;
import merlin.data.property.IDisplayProp$ValEditorSupplier;
import merlin.geom.IMerlinDispProps$BlockageOptions;
import merlin.geom.IMerlinDispProps$EgressType;

/**
 * Functions as 3 obstacles:
 * <ol>
 * <li>for use in search (search model) -- either set explicitly or calculated
 * from the CAD geometry
 * <li>for use in analysis (topology) -- calculated
 * <li>for use in display -- the imported CAD geometry
 * </ol>
 */
public class EgressBlockage extends NamedMerlinObj implements Serializable, IEgressObj, IDirectDependent<MerlinData> {
    static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(EgressBlockage.class.getSimpleName());

    /**
     * Defaults to SIMPLE. The hook fires only while the shape is linked to CAD and the type moves
     * into or out of CAD_GEOM, because only then does the source of the search shape change
     * between the explicit and the calculated geometry.
     */
    public static final BlkgProp<EgressBlockage.DisplayType> DISPLAY_TYPE = build(
            "EgressBlockage.DISPLAY_TYPE",
            EgressBlockage.DisplayType.class, EgressBlockage.DisplayType.SIMPLE, Intl.intl("Results display"),
            Intl.intl("Controls the appearance of the obstacle in Results."),
            (blkg, from, to) -> {
                // Example: linked, SIMPLE to CAD_GEOM, so the condition holds and goals, search
                // and location data are all flagged as changed; SIMPLE to NONE leaves the search
                // shape untouched and raises nothing.
                if (blkg.getLinkCadGeomToSearch() && (to == DisplayType.CAD_GEOM || from == DisplayType.CAD_GEOM)) {
                    blkg.changedEvt(true, true, true, false);
                }
            })
            .attrFormatValue(b -> b.name)
            .attrMarkScenarioSupported()
            .attrToProp();
    /**
     * Same as IEgressOccupiable.SPEED_MODIFIER.
     */
    public static final DisplayProp<SpeedModifier> SPEED_MODIFIER = IEgressOccupiable.SPEED_MODIFIER;

    /**
     * Holds the imported node together with its primitive properties. getProperty and setProperty
     * route the generic CAD display properties into this value while the display type is CAD_GEOM.
     */
    public static final BlkgProp<DisplayGeom> CAD_GEOM = build(
            "EgressBlockage.CAD_GEOM", DisplayGeom.class, DisplayGeom.EMPTY, Intl.intl("Imported geometry"),
            "",
            (blkg, from, to) -> {
                boolean linked = blkg.isSearchGeomCalculated();
                // Because cadDataChanged is true, changedEvt raises the search and location flags
                // itself, so each call clears the linked shape, the search model and the combined
                // geometry and marks topology dirty.
                blkg.changedEvt(true, linked, linked, true);
            })
            .attrFormatValue(geom -> Intl.intl("Imported Geometry"))
            .attrMarkScenarioSupported()
            .attrToProp();
    /**
     * Defaults to true. It only takes effect together with the CAD_GEOM display type (see
     * isSearchGeomCalculated), so its hook reacts only under that type.
     */
    public static final BlkgProp<Boolean> LINK_CAD_GEOM_TO_SEARCH = build(
            "EgressBlockage.LINK_CAD_GEOM_TO_SEARCH", Boolean.class, true, Intl.intl("Link shape to CAD geometry"),
            "<html>" + Intl.intl("If checked, the shape of the obstacle is defined by the CAD geometry.<br>"
                    + "If unchecked, the shape of the obstacle must be defined explicitly."),
            (blkg, from, to) -> {
                if (blkg.getDisplayType() == DisplayType.CAD_GEOM) {
                    blkg.changedEvt(true, true, true, false);
                }
            })
            .attrFormatValue(b -> b == true ? Intl.intl("Yes") : Intl.intl("No"))
            .attrMarkScenarioSupported()
            .attrToProp();
    /**
     * Defaults to 6 feet. getLinkedSearchGeom converts it to Geometry.LENGTH_UNIT and adds it to
     * the depth of the extruded prism, so a change here invalidates the calculated shape through
     * the same hook as CAD_GEOM.
     */
    public static final BlkgProp<UnitDouble> CAD_HEAD_HEIGHT = build(
            "EgressBlockage.CAD_HEAD_HEIGHT", UnitDouble.class, new UnitDouble(6, NonSI.FOOT), "", "",
            (blkg, from, to) -> {
                boolean linked = blkg.isSearchGeomCalculated();
                blkg.changedEvt(true, linked, linked, true);
            })
            .attrFormatValue(ud -> Global.format(ud, new MerlinUnitType(0).getUnit()))
            .attrToProp();
    /**
     * Properties offered under every display type. The three public sets below add the
     * type-specific ones, and getPropTypes picks one of them from the current DISPLAY_TYPE.
     */
    private static final Set<Object> SHARED_PROPS = Sets.fromArrayLHS(
            NAME, MerlinData.TAGS, MerlinData.VISIBILITY,
            DISPLAY_TYPE, SPEED_MODIFIER, SpeedModifier.PROP_TYPE_FILTER,
            CAD_GEOM, LINK_CAD_GEOM_TO_SEARCH, CAD_HEAD_HEIGHT);

    /**
     * SIMPLE additionally exposes colour, material and opacity, which getRoomFaceProps and
     * getDisplayGeom read only under that type.
     */
    public static final Set<Object> SIMPLE_GEOM_PROPS = Sets.appendLHS(
            SHARED_PROPS,
            MerlinData.COLOR, MerlinData.MATERIAL, MerlinData.OPACITY);

    /**
     * NONE exposes only the shared properties.
     */
    public static final Set<Object> NO_GEOM_PROPS = new LinkedHashSet<>(SHARED_PROPS);

    /**
     * Collected with toSet, so unlike the two linked sets this one keeps no insertion order.
     */
    public static final Set<Object> CAD_GEOM_PROPS = Stream.concat(
            SHARED_PROPS.stream(),
            GeomUtil.CAD_GEOM_PROPS.stream())
            .collect(Collectors.toSet());

    /**
     * Registers every property that any of the three display types can expose.
     */
    public static final PropertyDefs<EgressBlockage> PROPS = new PropertyDefs<>(EgressBlockage.class,
            List.of(),
            SIMPLE_GEOM_PROPS.stream(), NO_GEOM_PROPS.stream(), CAD_GEOM_PROPS.stream());

    static {
        // The four BlkgProps are wrapper properties; the material dependency and the tags
        // dependency are registered so dependency snapshots (takeDepSnapshot) include them.
        PROPS.markWrapperProps(DISPLAY_TYPE, CAD_GEOM, CAD_HEAD_HEIGHT, LINK_CAD_GEOM_TO_SEARCH);
        PROPS.registerDependency(MerlinData.MATERIAL, GeomUtil.newMatDependency());
        TagsUtil.registerTagsDependency(PROPS);
        CompositeProps.build(DISPLAY_TYPE, CAD_GEOM, LINK_CAD_GEOM_TO_SEARCH, MerlinData.COLOR,
                MerlinData.MATERIAL, MerlinData.OPACITY)
                .attrMarkScenarioSupported()
                .attrStoreIn(PROPS);
    }

    /**
     * Returned by getProperty for SpeedModifier.PROP_TYPE_FILTER, which removes CONSTANT from the
     * allowed speed modifier types.
     */
    public static final Predicate<SpeedModifier.Type> ALLOWED_SPEED_MOD_TYPES = Filters
            .reject(SpeedModifier.Type.CONSTANT);
    /**
     * A FACTOR modifier of constant 0, used for new blockages and when a legacy conversion yields
     * no entries.
     */
    public static final SpeedModifier DEFAULT_SPEED_MOD = new SpeedModifier(SpeedModifier.Type.FACTOR,
            new ConstVariant<>(new UnitDouble(0, Unit.ONE)));

    public static final Opacity DEFAULT_OPACITY = new Opacity(0.5f);

    /**
     * Backing store for all Prop values; setIfNotDefault in setProperty writes into it.
     */
    private PropertySet d_props = new PropertySet();

    private boolean getLinkCadGeomToSearch() {
        return getProp(LINK_CAD_GEOM_TO_SEARCH).get();
    }

    /**
     * Explicit search shape. The empty node is a sentinel that ensureValidSetSearchGeom compares
     * by identity to decide whether to copy the calculated shape in.
     */
    private IGeomNode d_setSearchGeom = GeomNodeUtil.EMPTY_NODE;
    // linked to CAD? then this is calculated.
    private CachedValue<IGeomNode> d_linkedSearchGeom = new CachedValue<>();

    /**
     * There is 1 model for every room we're in, and it's synched with the
     * topology.
     * <p>
     * Inner Pair is faces & edges to be drawn.
     */
    @SkipDep
    private transient Map<EgressRoom, Pair<IGeom, IGeom>> d_roomGeom = new LinkedIdentityHashMap<>();
    /** Calculated. */
    private CachedValue<EgressBlockage.BlockageGeom> d_cachedGeom = new CachedValue<>();
    /**
     * NMT model built from getSearchGeom; changedEvt clears it whenever location data changes.
     */
    private SoftCachedValue<Model> d_searchModel = new SoftCachedValue<>();
    /**
     * Visibility is kept outside d_props and exposed through MerlinData.VISIBILITY in getProperty
     * and setProperty.
     */
    private boolean d_visible = true;

    /**
     * Starts with a zero speed factor, a one-slot material array holding null (no material chosen)
     * and 50% opacity.
     */
    public EgressBlockage(String name) {
        super(name);
        setProp(SPEED_MODIFIER, DEFAULT_SPEED_MOD);
        setProp(MerlinData.MATERIAL, new IMaterial[] { null });
        setProp(MerlinData.OPACITY, DEFAULT_OPACITY);
    }

    /**
     * A Serializable class does not run its own field initializers when deserialized, so the
     * transient room map and the caches are recreated here first; defaultReadObject then
     * overwrites any non-transient field present in the stream.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        d_cachedGeom = new CachedValue<>();
        d_linkedSearchGeom = new CachedValue<>();
        d_roomGeom = new LinkedIdentityHashMap<>();
        d_searchModel = new SoftCachedValue<>();
        d_setSearchGeom = GeomNodeUtil.EMPTY_NODE;
        in.defaultReadObject();
    }

    /**
     * Assume that if the user set a speed modifier, they intend it to apply only
     * when the blockage is active.
     */
    public static SpeedModifier convertLegacyFactor(double f, IVariant<Boolean> b) {
        // Builds one factor entry per discrete value of b. Example: f=0.4 with b true from t=0 and
        // false from t=30 gives entries (0, 0.4) and (30, 1), so the factor applies only while the
        // blockage is active.
        List<DiscreteVariant.Entry<UnitDouble>> pairs = new ArrayList<>();
        for (DiscreteVariant.Entry<Boolean> pair : VariantUtil.getDiscreteValues(b, true)) {
            boolean active = pair.val;
            pairs.add(new DiscreteVariant.Entry<>(pair.t, new UnitDouble(active ? f : 1, Unit.ONE)));
        }
        // With no discrete entries the default zero factor is returned instead of an empty
        // variant.
        return pairs.isEmpty() ? DEFAULT_SPEED_MOD : new SpeedModifier(SpeedModifier.Type.FACTOR,
                VariantUtil.newVariant(pairs));
    }

    /**
     * Adopts the caches, explicit shape and properties of a snapshot made by getRestoreObj; the
     * room map and visibility are left as they are.
     */
    @Override
    public void restoreFrom(Object changes) {
        if (!(changes instanceof EgressBlockage restoreFrom)) {
            return;
        }
        pauseUpdates();

        d_cachedGeom = restoreFrom.d_cachedGeom;
        d_searchModel = restoreFrom.d_searchModel;
        d_setSearchGeom = restoreFrom.d_setSearchGeom;
        d_linkedSearchGeom = restoreFrom.d_linkedSearchGeom;
        d_props = restoreFrom.d_props;

        // Only marks topology dirty; the combined geometry cache is not cleared because it was
        // restored along with the other state.
        changedEvt(false, true, false, false);

        resumeUpdates();
    }

    @Override
    public Object getRestoreObj() {
        return clone();
    }

    /**
     * Gives the copy its own room map and calls clone on each cache and on the property set, so
     * later invalidation on one object does not clear the other's caches.
     */
    @Override
    public EgressBlockage clone() {
        EgressBlockage rtn = (EgressBlockage) super.clone();
        rtn.d_roomGeom = new LinkedIdentityHashMap<>(d_roomGeom);
        rtn.d_cachedGeom = d_cachedGeom.clone();
        rtn.d_searchModel = d_searchModel.clone();
        rtn.d_linkedSearchGeom = d_linkedSearchGeom.clone();
        rtn.d_props = d_props.clone();
        return rtn;
    }

    public EgressBlockage.DisplayType getDisplayType() {
        return d_props.get(DISPLAY_TYPE);
    }

    @Override
    public boolean isVisible() {
        return d_visible;
    }

    @Override
    public void setVisible(boolean visible) {
        // No event when the value is unchanged.
        if (d_visible == visible) {
            return;
        }
        d_visible = visible;
        changedEvt(MerlinData.VISIBILITY);
    }

    public void setSpeedModifier(SpeedModifier speedModifier) {
        setProp(SPEED_MODIFIER, speedModifier);
    }

    public SpeedModifier getSpeedModifier() {
        // Null when no speed modifier is stored.
        return getProp(SPEED_MODIFIER).orElse(null);
    }

    /** if simple display, what is the material to use? */
    public Material getSimpleDisplayMaterial() {
        if (getDisplayType() != DisplayType.SIMPLE) {
            return null;
        }
        // Material is stored as a one-element array; slot 0 holds the chosen material or null.
        return (Material) getProp(MerlinData.MATERIAL).map(m -> m[0]).orElse(null);
    }

    @Override
    public PropertyDefs<? extends ICompElement> getAllLocalProperties() {
        return PROPS;
    }

    @Override
    public Set<Object> getPropTypes(int flags) {
        // Each display type maps to exactly one of the three property sets; the default branch is
        // reached only if a new enum value is added without a case here.
        return switch (d_props.get(DISPLAY_TYPE)) {
            case NONE -> NO_GEOM_PROPS;
            case SIMPLE -> SIMPLE_GEOM_PROPS;
            case CAD_GEOM -> CAD_GEOM_PROPS;
            default -> {
                assert false;
                yield Set.of();
            }
        };
    }

    @Override
    public Object getProperty(Object prop) {
        // The type filter is answered with a constant predicate instead of a stored value.
        if (prop == SpeedModifier.PROP_TYPE_FILTER) {
            return ALLOWED_SPEED_MOD_TYPES;
        }
        if (prop == NAME) {
            return getName();
        } else if (prop == MerlinData.VISIBILITY) {
            return isVisible();
        }
        // Under CAD_GEOM the generic CAD properties are read out of the imported geometry's own
        // property source rather than d_props.
        if (GeomUtil.CAD_GEOM_PROPS.contains(prop) && getDisplayType() == DisplayType.CAD_GEOM) {
            DisplayGeom cadGeom = getProp(CAD_GEOM).get();
            var rtn = GeomUtil.getCadGeomProp(cadGeom.node, cadGeom.props, (Prop<?>) prop);
            return rtn.isPresent() ? rtn.get().val : NOT_SUPPORTED;
        } else if (prop instanceof Prop && getPropTypes(0).contains(prop)) {
            return d_props.get((Prop<?>) prop);
        } else {
            return NOT_SUPPORTED;
        }
    }

    /**
     * Mirrors getProperty: name, visibility and CAD display properties are handled first, then
     * ordinary Props in the current set. For those, the new value is stored only after the
     * type-specific steps below, so getDisplayType and the link flag still return their old values
     * while those steps run.
     */
    @Override
    public <T> void setProperty(Object prop, T val) {
        if (prop == NAME) {
            setName((String) val);
        } else if (prop == MerlinData.VISIBILITY) {
            setVisible((Boolean) val);
        } else if (GeomUtil.CAD_GEOM_PROPS.contains(prop) && getDisplayType() == DisplayType.CAD_GEOM) {
            DisplayGeom cadGeom = getProp(CAD_GEOM).get();
            DisplayGeom displayGeom = GeomUtil.setCadGeomProp(cadGeom.node, cadGeom.props, prop, val);
            setProp(CAD_GEOM, displayGeom);
        } else if (prop instanceof Prop && getPropTypes(0).contains(prop)) {
            @SuppressWarnings("unchecked")
            Prop p = (Prop) prop;
            // Updates are paused so the nested setProp calls and events below are delivered as one
            // change; every exit path after this point resumes them.
            pauseUpdates();

            Object oldVal = this.d_props.get(p);
            // Writing an equal value produces no event and no hook call.
            if (Objects.equals(oldVal, val)) {
                resumeUpdates();
                return;
            }

            // Leaving CAD_GEOM first copies the calculated shape into the explicit one (the old
            // type is still stored, so ensureValidSetSearchGeom still sees CAD_GEOM), then resets
            // the CAD geometry and drops the linked cache.
            if (p == DISPLAY_TYPE) {
                DisplayType type = (DisplayType) val;

                if (type != DisplayType.CAD_GEOM) {
                    ensureValidSetSearchGeom();
                    setProp(CAD_GEOM, CAD_GEOM.defVal);
                    d_linkedSearchGeom.clear();
                }

                // Leaving SIMPLE resets material, colour and opacity so stale simple-display
                // values do not reappear if the type is switched back.
                if (type != DisplayType.SIMPLE) {
                    setProp(MerlinData.MATERIAL, new IMaterial[] { null });
                    setProp(MerlinData.COLOR, MerlinData.COLOR.defVal);
                    setProp(MerlinData.OPACITY, DEFAULT_OPACITY);
                }

                // Tells listeners the set returned by getPropTypes has changed.
                changedEvt(MerlinData.SUPPORTED_PROPS_CHANGED);
            } else if (p == LINK_CAD_GEOM_TO_SEARCH) {
                // Under CAD_GEOM the current calculated shape is captured as the explicit one;
                // since the old link value is still stored, this yields a non-empty shape only
                // when unlinking.
                if (getDisplayType() == DisplayType.CAD_GEOM) {
                    ensureValidSetSearchGeom();
                }
                // if links broken, set search geom is already there.
                if ((Boolean) val == false) {
                    d_linkedSearchGeom.clear();
                }
            }
            // setIfNotDefault stores the value in d_props; the hook then runs with the old and new
            // values.
            d_props.setIfNotDefault(p, (T) val);
            changedEvt(p);
            if (prop instanceof BlkgProp) {
                ((BlkgProp) prop).markChanges.accept(this, oldVal, val);
            }
            resumeUpdates();
        }
    }

    /**
     * Copies the calculated shape into the explicit one only when none has been set and the
     * display type is CAD_GEOM, so an existing explicit shape is never overwritten.
     */
    private void ensureValidSetSearchGeom() {
        if (d_setSearchGeom == GeomNodeUtil.EMPTY_NODE && getDisplayType() == DisplayType.CAD_GEOM) {
            d_setSearchGeom = getLinkedSearchGeom();
        }
    }

    /**
     * Thin wrappers over getNumPrims; getDisplayGeom uses these counts to size each block of
     * primitive properties it adds.
     */
    private static int getNumFaces(IGeomNode node) {
        return node.getNumPrims(1);
    }

    private static int getNumEdges(IGeomNode node) {
        return node.getNumPrims(2);
    }

    /**
     * With Merlin display properties the pick geometry mirrors what getDisplayGeom shows,
     * including hiding the calculated search shape; otherwise the full combined geometry is made
     * pickable.
     */
    @Override
    public DisplayGeom getPickGeom(IDisplayProps props, Runnable invalidateCallback) {
        boolean wireframe = props.isWireframe(this);
        if (props instanceof IMerlinDispProps) {
            EgressBlockage.BlockageGeom geom = getDisplayBaseGeom((IMerlinDispProps) props, true,
                    invalidateCallback);
            return new DisplayGeom(geom, IPickable.DEF_PROPS);
        }

        return new DisplayGeom(getGeom().getPickable(invalidateCallback, wireframe), IPickable.DEF_PROPS);
    }

    /**
     * @param forPickGeom
     *            if true, each part is replaced by its pickable geometry.
     */
    private EgressBlockage.BlockageGeom getDisplayBaseGeom(IMerlinDispProps props, boolean forPickGeom,
            Runnable invalidateCallback) {
        EgressBlockage.BlockageGeom geom = getGeom();
        // calculated search geometry is only shown when requested
        if (isSearchGeomCalculated()
                && !props.getBlockageOptions().contains(IMerlinDispProps$BlockageOptions.SHOW_CAD_SEARCH)) {
            // The search child is replaced by an empty node and manipulation is disabled, so a
            // hidden calculated shape offers no handles.
            geom = new EgressBlockage.BlockageGeom(geom.room, GeomNodeUtil.EMPTY_NODE, geom.cad, false);
        }
        // Each child is converted separately so the result keeps the three-child layout that
        // BlockageGeom.newNode expects.
        if (forPickGeom) {
            boolean wireframe = props.isWireframe(this);
            geom = new EgressBlockage.BlockageGeom(geom.room.getPickable(invalidateCallback, wireframe),
                    geom.search.getPickable(invalidateCallback, wireframe),
                    geom.cad.getPickable(invalidateCallback, wireframe),
                    geom.searchGeomManipulatable);
        }
        return geom;
    }

    /**
     * Non-Merlin display properties get nothing. The property blocks are added in the same order
     * as the primitives of BlockageGeom: room faces, room edges, search faces, then CAD
     * primitives.
     */
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps propsSrc) {
        if (!(propsSrc instanceof IMerlinDispProps props)) {
            return DisplayGeom.EMPTY;
        }
        EgressBlockage.DisplayType dispType = getDisplayType();

        EgressBlockage.BlockageGeom baseGeom = getDisplayBaseGeom(props, false, () -> {
        });
        PropsBuilder b = new PropsBuilder();

        // getGeom groups all room faces before all room edges, which is why face properties are
        // added before edge properties here.
        int numRoomFaces = getNumFaces(baseGeom.room);
        int numRoomEdges = getNumEdges(baseGeom.room);

        b.add(getRoomFaceProps(props), numRoomFaces);
        b.add(props.getEdgeProps(this, IMerlinDispProps$EgressType.BLOCKAGE, null, 1), numRoomEdges);

        // Search faces get a fixed 0.3 opacity; a colour is passed only under SIMPLE, otherwise
        // null is passed.
        int numSearchFaces = getNumFaces(baseGeom.search);
        if (numSearchFaces != 0) {
            float searchOpac = 0.3f;
            Color faceColor = null;
            if (dispType == DisplayType.SIMPLE) {
                faceColor = getNullableProp(MerlinData.COLOR).get().val;
            }
            b.add(props.getFaceProps(this, IMerlinDispProps$EgressType.BLOCKAGE_SEARCH, null, faceColor, searchOpac),
                    numSearchFaces);
        }

        // CAD primitives keep the properties that came with the imported geometry.
        if (dispType == DisplayType.CAD_GEOM) {
            DisplayGeom cadGeom = getProp(CAD_GEOM).get();
            b.add(cadGeom.props, cadGeom.node.getNumPrims(7));
        }

        IPropsSrc rtnProps = b.finalizeProps();
        IGeomNode node = GeomUtil.finalizeTexCoords(baseGeom, rtnProps);
        return new DisplayGeom(node, rtnProps);
    }

    /**
     * Outside SIMPLE the faces use no material, a null colour and full opacity; under SIMPLE the
     * stored material slot 0, colour and opacity are used.
     */
    public IPrimProps getRoomFaceProps(IMerlinDispProps props) {
        Material mat = null;
        Color color = null;
        float opac = 1;
        if (getDisplayType() == DisplayType.SIMPLE) {
            mat = (Material) getProp(MerlinData.MATERIAL).get()[0];
            color = getNullableProp(MerlinData.COLOR).get().val;
            opac = getProp(MerlinData.OPACITY).get().getValue();
        }
        return props.getFaceProps(this, IMerlinDispProps$EgressType.BLOCKAGE,
                mat, color, opac);
    }

    public boolean isSearchGeomSettable() {
        return !isSearchGeomCalculated();
    }

    /**
     * True only under CAD_GEOM with the link flag set; every other combination uses the explicit
     * shape.
     */
    public boolean isSearchGeomCalculated() {
        return getDisplayType() == DisplayType.CAD_GEOM && getProp(LINK_CAD_GEOM_TO_SEARCH).get();
    }

    /**
     * Computed lazily and cached until changedEvt clears it for CAD data changes. The CAD
     * geometry's triangles, line segments and points are projected to 2D, their convex hull is
     * taken, placed at the highest z found and extruded downward.
     */
    private IGeomNode getLinkedSearchGeom() {
        return d_linkedSearchGeom.get(() -> {
            if (!isSearchGeomCalculated()) {
                return GeomNodeUtil.EMPTY_NODE;
            }
            Mesh tris = new Mesh();
            // Flattening brings the whole CAD tree into one node so getLocalGeom sees every
            // primitive.
            IGeomNode cadNode = getProp(CAD_GEOM).get().node.flatten();
            // use for "base" convex hull and base z, then just build volume.
            double[] baseZ = { Double.MAX_VALUE, -Double.MAX_VALUE };
            // Rounding to 3 decimals merges near-duplicate points before they reach the
            // triangulator; only points not seen before are added.
            Set<Point2d> pts = new HashSet<>();
            Consumer<Point3d> addPointToTriangulate = pt3 -> {
                baseZ[0] = Math.min(baseZ[0], pt3.z);
                baseZ[1] = Math.max(baseZ[1], pt3.z);
                Point2d pt = Util2D.round(new Point2d(pt3.x, pt3.y), 3);
                if (pts.add(pt)) {
                    tris.addPoint(pt.x, pt.y);
                }
            };
            // Tessellation tolerances come from the simulation parameters when attached to a
            // model, otherwise 1e-6.
            double faceErrorLenToUse = getDomain() != null
                    ? ((MerlinData) getDomain()).simParams.get(SimParams.FACE_ERROR).doubleValue()
                    : 1e-6;
            double edgeErrorLenToUse = getDomain() != null
                    ? ((MerlinData) getDomain()).simParams.get(SimParams.EDGE_ERROR).doubleValue()
                    : 1e-6;
            List<Triangle> modelTris = thunderheadeng.geometry.objs.GeomUtil.convertToTriangles(faceErrorLenToUse,
                    cadNode.getLocalGeom());
            for (Triangle tri : modelTris) {
                addPointToTriangulate.accept(tri.getPoint(0));
                addPointToTriangulate.accept(tri.getPoint(1));
                addPointToTriangulate.accept(tri.getPoint(2));
            }
            List<LineSeg> lines = thunderheadeng.geometry.objs.GeomUtil.convertToLineSegs(edgeErrorLenToUse,
                    cadNode.getLocalGeom());
            for (LineSeg line : lines) {
                addPointToTriangulate.accept(line.p1);
                addPointToTriangulate.accept(line.p2);
            }

            // Isolated points also count, so CAD made only of points or lines still produces a
            // hull.
            List<Point> points = thunderheadeng.geometry.objs.GeomUtil.explode(cadNode.getLocalGeom(), Point.class);
            for (Point point : points) {
                addPointToTriangulate.accept(point.loc);
            }
            // No points, a failed triangulation or a hull of fewer than 3 points (all points
            // collinear) all yield an empty shape.
            if (pts.isEmpty()) {
                return GeomNodeUtil.EMPTY_NODE;
            }
            if (!tris.triangulateConvexHull(0)) {
                return GeomNodeUtil.EMPTY_NODE;
            }
            List<Point2d> convexHull = tris.getConvexHull();
            if (convexHull.size() < 3) {
                return GeomNodeUtil.EMPTY_NODE;
            }
            Point3d[] cadPts = new Point3d[convexHull.size()];
            for (int i = 0; i < convexHull.size(); ++i) {
                Point2d hullPt = convexHull.get(i);
                // The hull polygon sits at the highest z of the CAD geometry.
                cadPts[i] = new Point3d(hullPt.x, hullPt.y, baseZ[1]);
            }
            IPolygon base = PolyUtil.newPoly(cadPts);
            // Depth is the z span plus the head height. Example: CAD from z=0 to z=2 with head
            // height 1.8 gives a vector of 0-2-1.8 = -3.8, so the prism runs from z=2 down to
            // z=-1.8.
            ExtrudedPoly poly = new ExtrudedPoly(base, new Vector3d(0, 0,
                    baseZ[0] - baseZ[1] - d_props.get(CAD_HEAD_HEIGHT).get(Geometry.LENGTH_UNIT)));

            return GeomNodeUtil.newNode(poly);
        });
    }

    /**
     * Sets the explicit search geometry. Ignored while the search geometry is
     * calculated from the CAD geometry.
     */
    public void setSearchGeom(IGeomNode locGeom) {
        // Explicit shapes are ignored while the shape is calculated from CAD.
        if (!isSearchGeomSettable()) {
            return;
        }
        // The same instance, or a node for which getNumPrims(6) is nonzero, is rejected without an
        // event.
        if (locGeom == d_setSearchGeom || locGeom.getNumPrims(6) != 0) {
            return;
        }
        d_setSearchGeom = locGeom;
        // Invalidates the combined geometry and search model and marks topology dirty, so
        // updateTopo recomputes the room intersections.
        changedEvt(true, true, true, false);
    }

    /**
     * Accepts only a BlockageGeom, typically the one a SearchGeomHandle returns, and bakes its
     * local transform into the search and CAD parts.
     */
    @Override
    public void setGeom(IGeomNode geom) {
        if (!(geom instanceof EgressBlockage.BlockageGeom)) {
            assert false : "You probably wanted to use setSearchGeom instead";
            return;
        }
        pauseUpdates();
        {
            BlockageGeom blkgGeom = (BlockageGeom) geom;
            EgressBlockage.DisplayType dispType = getDisplayType();
            TransformInfo transform = blkgGeom.getLocalTransform()
                    .getInfo();
            // The explicit shape is updated only when settable; setSearchGeom ignores a
            // transformed node that is the same instance as the current one.
            if (isSearchGeomSettable()) {
                setSearchGeom(blkgGeom.search.transform(transform));
            }
            if (dispType == EgressBlockage.DisplayType.CAD_GEOM) {
                DisplayGeom oldCadGeom = getProp(CAD_GEOM).get();
                assert oldCadGeom != null;
                if (oldCadGeom != null) {
                    // The transformed CAD node reuses the old primitive properties, which is valid
                    // only while both have the same primitive count.
                    boolean samePrimCount = oldCadGeom.node.getNumPrims(7) == blkgGeom.cad.getNumPrims(7);
                    assert samePrimCount;
                    if (samePrimCount) {
                        setProp(CAD_GEOM, new DisplayGeom(blkgGeom.cad.quickTransform(transform), oldCadGeom.props));
                        if (isSearchGeomCalculated()) {
                            // The transformed shape goes directly into the linked cache instead of
                            // being recomputed from the hull.
                            d_linkedSearchGeom.set(blkgGeom.search.transform(transform));
                            // cadDataChanged is raised, which clears that cache again for
                            // recomputation, only when LINKED_SEARCH_GEOM_IDOF rejects the
                            // transform.
                            changedEvt(true, true, true, !LINKED_SEARCH_GEOM_IDOF.accept(transform));
                        }
                    }
                }
            }
        }
        resumeUpdates();
    }

    /**
     * The flags form a chain: CAD change implies location change implies search change. Example:
     * (false, false, false, true) becomes search=true and loc=true, clearing the linked shape and
     * search model and marking topology dirty, while the combined geometry stays cached.
     */
    public boolean changedEvt(boolean goalsChanged, boolean searchDataChanged, boolean locDataChanged,
            boolean cadDataChanged) {
        searchDataChanged |= (locDataChanged |= cadDataChanged);
        if (cadDataChanged) {
            d_linkedSearchGeom.clear();
        }
        if (locDataChanged) {
            d_searchModel.clear();
        }
        if (goalsChanged) {
            d_cachedGeom.clear();
        }
        if (searchDataChanged) {
            markTopoDirty();
        }

        return super.changedEvt();
    }

    /**
     * Topology dirtiness is reported as a TOPOLOGY property change for the domain to act on.
     */
    protected void markTopoDirty() {
        changedEvt(MerlinData.TOPOLOGY);
    }

    /**
     * Cached until goalsChanged. Room geometry is regrouped from the per-room pairs that
     * updateTopo fills.
     */
    @Override
    public EgressBlockage.BlockageGeom getGeom() {
        return d_cachedGeom.get(() -> {
            EgressBlockage.DisplayType dispType = getDisplayType();

            List<IGeom> faces = new ArrayList<>();
            List<IGeom> edges = new ArrayList<>();
            for (Pair<IGeom, IGeom> geom : d_roomGeom.values()) {
                faces.add(geom.v1);
                edges.add(geom.v2);
            }
            // Faces of every room come first, then edges, matching the property order in
            // getDisplayGeom.
            List<IGeom> geom = new ArrayList<>(faces.size() + edges.size());
            geom.addAll(faces);
            geom.addAll(edges);
            IGeomNode roomGeom = GeomNodeUtil.newNode(thunderheadeng.geometry.objs.GeomUtil.group(geom));
            IGeomNode searchGeom = getSearchGeom();
            // The CAD child exists only under CAD_GEOM; other types get an empty node so the
            // three-child layout holds.
            IGeomNode cadGeom = dispType == EgressBlockage.DisplayType.CAD_GEOM
                    ? getProp(CAD_GEOM).get().node
                    : GeomNodeUtil.EMPTY_NODE;
            // The manipulatable flag follows isSearchGeomSettable, so calculated shapes get no
            // handles.
            return new EgressBlockage.BlockageGeom(roomGeom, searchGeom, cadGeom,
                    isSearchGeomSettable());
        });
    }

    /**
     * The explicitly set search geometry, or the one calculated from the CAD
     * geometry when linked.
     */
    public IGeomNode getSearchGeom() {
        return isSearchGeomSettable() ? d_setSearchGeom : getLinkedSearchGeom();
    }

    public IGeomNode getSetSearchGeom() {
        return d_setSearchGeom;
    }

    /**
     * Built from the current search shape with flag 0 and kept until location data changes.
     */
    public Model getSearchModel() {
        return d_searchModel.get(() -> GeomUtil.toNmtModel((MerlinData) getDomain(), getSearchGeom(), 0));
    }

    /**
     * Connects only to rooms.
     */
    @Override
    public Class<? extends IEgressObj>[] getTopoTypes() {
        return new Class[] { EgressRoom.class };
    }

    /**
     * The rooms found by the last updateTopo or read by readTopology.
     */
    @Override
    public Collection<? extends IEgressObj> getConnections() {
        return d_roomGeom.keySet();
    }

    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
        // A blockage can overlap any number of rooms, so it never runs out of connection slots.
        return true;
    }

    /**
     * Removing a room changes only the combined geometry, so only goals are flagged.
     */
    @Override
    public void disconnectFrom(IEgressObj other) {
        if (d_roomGeom.remove(other) != null) {
            changedEvt(true, false, false, false);
        }
    }

    /**
     * Connections are created by updateTopo; this call only checks the room is already present.
     */
    @Override
    public void connectTo(IEgressObj other) {
        assert d_roomGeom.containsKey(other);
    }

    /**
     * Writes the room-to-geometry map, the transient state readObject does not restore.
     */
    @Override
    public void writeTopology(ObjectOutputStream out) throws IOException {
        out.writeObject(d_roomGeom);
    }

    @Override
    public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // unchecked, be careful
        d_roomGeom = (Map) in.readObject();
    }

    /**
     * Without a domain nothing is searched and the update counts as done. Otherwise the map is
     * rebuilt from scratch on every call.
     */
    @Override
    public boolean updateTopo() {
        MerlinData domain = (MerlinData) getDomain();
        if (domain == null) {
            return true;
        }
        d_roomGeom.clear();
        // Candidate rooms are those whose bounds meet the search shape's bounding box within 1e-6
        // and that allow modifications.
        AABox searchAABox = getSearchGeom().getBoundingBox(new AABox());
        ITest test = new AABoxTest(searchAABox, 1e-6);
        Collection<EgressRoom> rooms = domain.geomLocation.getLocator().find(test, EgressRoom.class,
                e -> e.getModificationsAllowed(), 1);
        for (EgressRoom room : rooms) {
            EgressRoom.RoomBlockageInfo info = room.intersectBlockages(Collections.singletonList(this));
            // Null means the intersection gave this blockage no face in that room, so the room is
            // not connected.
            EgressModelGeom model = getModelGeom(room, info, 0);
            if (model == null) {
                continue;
            }

            List<IGeom> faces = new ArrayList<>();
            List<IGeom> edges = new ArrayList<>();
            model.getFaceGeom(faces::add);
            model.getEdgeGeom(edges::add);
            d_roomGeom.put(room, new Pair<>(thunderheadeng.geometry.objs.GeomUtil.group(faces),
                    thunderheadeng.geometry.objs.GeomUtil.group(edges)));
        }
        // Only the combined geometry is invalidated; flagging search data here would mark topology
        // dirty again from within the update.
        changedEvt(true, false, false, false);
        return true;
    }

    /**
     * Uses flag 1 for the model geometry and the same face properties as the room faces in
     * display; rooms where the blockage has no face emit nothing.
     */
    public void getInfernoGeom(Consumer<InfernoGeom> out, IMerlinDispProps props,
            EgressRoom room, EgressRoom.RoomBlockageInfo roomInfo) {
        EgressModelGeom modelGeom = getModelGeom(room, roomInfo, 1);
        if (modelGeom == null) {
            return;
        }
        out.accept(new InfernoGeom(this, InfernoType.REMOVABLE, modelGeom,
                getRoomFaceProps(props)));
    }

    /**
     * A face id of -1 means the blockage did not intersect this room's model.
     */
    protected EgressModelGeom getModelGeom(EgressRoom room, EgressRoom.RoomBlockageInfo roomInfo, int flags) {
        int face = roomInfo.getFaceId(this);
        if (face == -1) {
            return null;
        }
        Model nmtModel = roomInfo.model;

        Predicate<thunderheadeng.geometry.nmt.Face> faces = new Predicate<>() {
            @Override
            public boolean test(Face t) {
                return t.partOfGroup(face);
            }
        };
        Predicate<Edge> srcEdges = new Predicate<>() {
            @Override
            public boolean test(Edge e) {
                // Edges in group 1 are excluded outright.
                if (e.partOfGroup(1)) {
                    return false;
                }
                // boundary edge: exactly one adjacent face belongs to this blockage
                int hitCount = 0;
                for (Face f : e.faces) {
                    if (f.partOfGroup(face)) {
                        ++hitCount;
                    }
                }
                // Example: an edge between two faces of this blockage gives 2 and an edge between
                // a blockage face and a floor face gives 1, so only the outline is kept.
                return hitCount == 1;
            }
        };
        return new EgressModelGeom(nmtModel, room.getInUseEdgeFilter(), faces, srcEdges, flags);
    }

    /**
     * Projects onto every room face and keeps the nearest by squared distance; returns null when
     * no faces exist.
     */
    @Override
    public Point3d astarProject(IEgressObj to, Point3d from) {
        double closestDist = Double.MAX_VALUE;
        Point3d closestPt = null;

        for (Pair<IGeom, IGeom> geom : d_roomGeom.values()) {
            for (IFace tri : thunderheadeng.geometry.objs.GeomUtil.explode(geom.v1, IFace.class)) {
                Point3d s = tri.project(from);
                double d = s.distanceSquared(from);
                // Ties keep the earlier point because only strictly closer projections replace it.
                if (d >= closestDist) {
                    continue;
                }
                closestDist = d;
                closestPt = s;
            }
        }
        return closestPt;
    }

    /**
     * Returns any vertex of the first face in that room's geometry as a shared point.
     */
    @Override
    public Point3d astarGetSharedPt(IEgressObj obj) {
        Pair<IGeom, IGeom> pts = d_roomGeom.get(obj);
        assert pts != null;
        if (pts == null) {
            return new Point3d();
        }
        for (IFace tri : thunderheadeng.geometry.objs.GeomUtil.explode(pts.v1, IFace.class)) {
            if (tri instanceof IPolygon) {
                return ((IPolygon) tri).getPoint(0, 0);
            } else {
                // Non-polygon faces are triangulated to get a vertex; an empty mesh moves on to
                // the next face.
                thunderheadeng.geometry.objs.Mesh mesh = tri.triangulate(1e-6);
                if (mesh.vertices.length > 0) {
                    return mesh.vertices[0];
                }
            }
        }
        assert false;
        return new Point3d();
    }

    /**
     * Records the registered dependencies, such as material and tags, into deps.
     */
    public void takeDepSnapshot(DepList<MerlinData> deps) {
        PROPS.takeDepSnapshot(this, deps);
    }

    /**
     * Decides whether a transform applied to a calculated search shape can keep the transformed
     * shape instead of recomputing it from CAD.
     */
    private static final IDOF LINKED_SEARCH_GEOM_IDOF = new IDOF() {

        @Override
        public boolean accept(TransformInfo xform) {
            // Identity is accepted without testing its parts.
            if (xform.isIdentity()) {
                return true;
            }
            Predicate<ITransform> transX = Predicates.alwaysTrue();
            Predicate<RotateXform> rotX = r -> thunderheadeng.geometry.objs.GeomUtil.isZRotation(r, 1e-9);
            // Scales must keep x and y nonzero and z exactly 1, so the prism's vertical extent is
            // preserved.
            Predicate<ScaleXform> scaleX = (s) -> !theUtil.eq0(s.x, 1e-6) && !theUtil.eq0(s.y, 1e-6)
                    && theUtil.eq(s.z, 1, 1e-9);
            // Mirrors are accepted only when the plane's z component is zero, i.e. the plane is
            // vertical.
            Predicate<MirrorXform> mirrorX = (p) -> theUtil.eq0(p.plane.z, 1e-9);

            // The transform passes if its listed parts fit these predicates, or if its matrix
            // decomposes into translation, z-rotation and scale only.
            return thunderheadeng.geometry.objs.GeomUtil.testTransforms(
                    xform.xform, transX,
                    mirrorX, rotX, scaleX,
                    t -> t.isIdentity()) || thunderheadeng.geometry.objs.GeomUtil.testTransforms(
                            xform.getMatrix(), transX,
                            rotX, scaleX);
        }

        // No rule descriptions are reported.
        public void describeRules(Set<String> out) {
        }

        @Override
        public String toString() {
            return "EgressBlock.LINKED_SEARCH_GEOM_IDOF";
        }
    };

    /**
     * How the obstacle is displayed in Results.
     */
    public static enum DisplayType {
        NONE(Intl.intl("None"),
                Intl.intl("The obstacle will not be displayed in Results.")),
        SIMPLE(Intl.intl("Simple"),
                Intl.intl("The obstacle will be displayed in Results as a polygon extruded up from the nav mesh.")),
        CAD_GEOM(Intl.intl("Imported"),
                Intl.intl("The obstacle will display imported CAD geometry in Results."));

        public final String name;
        public final String desc;

        DisplayType(String name, String desc) {
            this.name = name;
            this.desc = desc;
        }
    }

    /**
     * A display property that notifies the blockage of value changes.
     */
    public static class BlkgProp<T> extends DisplayProp<T> {
        /**
         * Called by setProperty after the new value is stored, with the blockage, old value and
         * new value.
         */
        public final TriConsumer<EgressBlockage, T, T> markChanges;

        public BlkgProp(Object copyFrame, String grp, String name, String desc, Class<T> type,
                T defVal, IDisplayProp$ValEditorSupplier<T> valEditorSupplier,
                UnaryOperator<T> attrCloneValue, IFormatValue<ICompElement, T> formatValue,
                Set<Object> markers, TriConsumer<EgressBlockage, T, T> markChanges) {
            super(copyFrame, grp, name, desc, type, defVal, valEditorSupplier, attrCloneValue, formatValue, markers);
            this.markChanges = markChanges;
        }
    }

    static class BlkgPropBuilder<T>
            extends
            DisplayProps$TBuilder<T, BlkgProp<T>, BlkgPropBuilder<T>> {
        public TriConsumer<EgressBlockage, T, T> markChanges;

        /**
         * Stores the hook so attrToProp can pass it to the built property.
         */
        protected BlkgPropBuilder<T> init(Object copyFrame, Class<T> type, T defVal, String name, String desc,
                TriConsumer<EgressBlockage, T, T> markChanges) {
            super.init(copyFrame, type, defVal, name, desc);
            this.markChanges = markChanges;
            return this;
        }

        /**
         * Copies the builder's accumulated attributes into a BlkgProp, casting the generic builder
         * fields to this property's value type.
         */
        @Override
        public BlkgProp<T> attrToProp() {
            return new BlkgProp<>(key, groupName, name, desc, type, defVal,
                    (IDisplayProp$ValEditorSupplier<T>) valEditorSupplier, (UnaryOperator<T>) cloneValue,
                    (IFormatValue<ICompElement, T>) formatValue, markers, markChanges);
        }
    }

    /**
     * frameFrom becomes the property's key.
     */
    @SuppressWarnings("unchecked")
    private static <T> BlkgPropBuilder<T> build(Object frameFrom, Class<T> type, T defVal, String name, String desc,
            TriConsumer<EgressBlockage, T, T> markChanges) {
        return new BlkgPropBuilder<T>().init(frameFrom, type, defVal, name, desc, markChanges);
    }

    /**
     * Own geometry is empty; all content lives in the three children, always in the order room,
     * search, CAD.
     */
    public static class BlockageGeom extends AGeomNode {
        private static final long serialVersionUID = 1;

        public final IGeomNode room;
        public final IGeomNode search;
        public final IGeomNode cad;
        public final boolean searchGeomManipulatable;

        /**
         * All three children empty, not manipulatable.
         */
        public BlockageGeom() {
            this(GeomNodeUtil.EMPTY_NODE, GeomNodeUtil.EMPTY_NODE, GeomNodeUtil.EMPTY_NODE,
                    false);
        }

        public BlockageGeom(IGeomNode room, IGeomNode search, IGeomNode cad,
                boolean searchGeomManipulatable) {
            this(TransformUtil.IDENTITY, room, search, cad,
                    searchGeomManipulatable);
        }

        public BlockageGeom(ITransform localTransform, IGeomNode room, IGeomNode search,
                IGeomNode cad, boolean searchGeomManipulatable) {
            super(localTransform, EmptyGeom.INSTANCE, Elements.newElements());
            this.room = room;
            this.search = search;
            this.cad = cad;
            this.searchGeomManipulatable = searchGeomManipulatable;
        }

        /**
         * Rebuilds from exactly three children taken in getChildren order, keeping the
         * manipulatable flag.
         */
        public IGeomNode newNode(ITransform localTransform, IGeom geom, IPropertySet elements,
                Collection<? extends IGeomNode> children) {
            assert geom.getNumPrims(7) == 0;
            assert children.size() == 3;
            Iterator<? extends IGeomNode> itr = children.iterator();
            return new EgressBlockage.BlockageGeom(localTransform, itr.next(), itr.next(),
                    itr.next(), searchGeomManipulatable);
        }

        @Override
        public Collection<? extends IGeomNode> getChildren() {
            return Arrays.asList(room, search, cad);
        }

        /**
         * Only the search child gets handles, and only when manipulatable; each supported handle
         * is wrapped so edits come back as a whole BlockageGeom.
         */
        public void generateManipHandles(Consumer<? super IHandle> out) {
            if (!searchGeomManipulatable) {
                return;
            }
            IGeomNode.generateLocalHandles(search, h -> {
                if (h instanceof IGeomNode.Handle) {
                    out.accept(new EgressBlockage.BlockageGeom.SearchGeomHandle((IGeomNode.Handle) h));
                }
            });
        }

        /**
         * Forwards to the wrapped search handle and rewraps its results with the unchanged room
         * and CAD children and this node's transform.
         */
        public class SearchGeomHandle implements IHandle {
            public final IGeomNode.Handle base;

            public SearchGeomHandle(IGeomNode.Handle handle) {
                this.base = handle;
            }

            @Override
            public boolean equals(Object obj) {
                if (obj == this) {
                    return true;
                }
                // Handles of different classes are never equal, even when their bases are.
                if (obj == null || !obj.getClass().equals(getClass())) {
                    return false;
                }
                return ((EgressBlockage.BlockageGeom.SearchGeomHandle) obj).base.equals(base);
            }

            public IGeomNode getGeom() {
                return base.getGeom();
            }

            public Pair<SnapMode, IIsectFilter> getPickFilter() {
                return base.getPickFilter();
            }

            public ISnapConstraint getConstraint(Point3d selectHitPt) {
                return base.getConstraint(selectHitPt);
            }

            public void begin(Point3d pickLoc, ISnapConstraint constraint) {
                base.begin(pickLoc, constraint);
            }

            /**
             * Both intermediate and final results are rewrapped so setGeom always receives a
             * BlockageGeom.
             */
            @Override
            public Object modify(Point3d loc3D) throws ManipException {
                return modifySearch(base.modify(loc3D));
            }

            @Override
            public Object end() {
                return modifySearch(base.end());
            }

            private EgressBlockage.BlockageGeom modifySearch(IGeomNode search) {
                return new EgressBlockage.BlockageGeom(getLocalTransform(), room, search, cad,
                        searchGeomManipulatable);
            }
        }
    }
}
