/*
 * Models a source that adds occupants to an egress simulation, placed either as an axis-aligned
 * box region or on an egress component, with the choice fixed by the constructor used. Property
 * values live in one map keyed by property key. Agent-profile properties are read and written
 * through AgentValue wrappers that record whether a local value overrides the profile default.
 * Writes that change a value raise change events, batched between pauseUpdates and resumeUpdates.
 * The class also builds the region's display geometry, defines the flow-rate property with a
 * step-function builder dialog, and provides a composite type that groups sources.
 */
package merlin.data;

import static merlin.data.egress.agents.EgressAgent.asAgentProfProp;
import static merlin.data.egress.agents.EgressAgent.initAgentProps;
import static merlin.data.egress.agents.ProfileProps.buildUnaryProp;
import static merlin.data.property.DisplayProps.buildGeneric;
import static merlin.data.tag.TagsUtil.registerTagsDependency;
import static org.jscience.physics.units.SI.RADIAN;
import static org.jscience.physics.units.SI.SECOND;
import static thunderheadeng.scene3d.geom.IPrimProps.DEF_STIPPLE;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.egress.agents.AgentProfProp;
import merlin.data.egress.agents.EgressAgent.AgentValue;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ProfileProps.DistProp;
import merlin.data.egress.agents.ProfileProps.Group;
import merlin.data.egress.agents.ProfileProps.UnaryProp;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.Function1dProp;
import merlin.data.property.Function1dProp$Integration;
import merlin.data.property.Function1dProp$PredefFunction;
import merlin.data.property.PropertyDefs;
import merlin.data.stat.AutoCurve;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d.Distribution;
import merlin.data.value.RandomizedImpulseFunction1d.Interval;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.MerlinUDF;
import merlin.gui.value.Function1dEditorFactory;
import merlin.io.MerlinIO$Version;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps.Edge;
import thunderheadeng.scene3d.geom.IPrimProps.Face;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;
import merlin.data.property.Function1dProp$Var;

/**
 * Property values are held in d_data, while visibility and enabled state are separate fields;
 * d_box is only read for the REGION type.
 */
public class OccSourceObj
	extends NamedMerlinObj
	implements Cloneable, ICompElement, IRestorable, IMerlinGeomSrc, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L;

	/** Occupants per second. */
	public static final Unit FLOWRATE_UNIT = Unit.ONE.alternate("pers").divide(SECOND);
	/**
	 * ConstFunction1d reads FLOWRATE_UNIT here, so FLOWRATE_UNIT must stay declared above this
	 * field; static fields initialize in textual order and a later declaration would still be null
	 * at this point.
	 */
	public static final Function1dProp PROP_FLOW_RATE = newFlowrateProp("OccSource.Flowrate",
		Intl.intl("Flow Rate"), Intl.intl("Modifies flow rate as a function of time."),
		new ConstFunction1d(new UnitDouble(1, FLOWRATE_UNIT)));
	/**
	 * The default is an empty Urn, and its display text lists the profiles by name through
	 * format2.
	 */
	public static final DisplayProp<IUrn<OccProfile>> PROP_PROFILE_DIST =
		DisplayProps.<IUrn<OccProfile>>buildGeneric("OccSource.PROFILE_DIST", IUrn.class, new Urn<>(), Intl.intl("Profile"), "")
			.attrMarkScenarioSupported()
			.attrFormatValue(urn -> urn.format2(OccProfile::getName))
			.attrToProp();
	public static final DisplayProp<IUrn<Behavior>> PROP_BEHAVIOR_DIST =
		DisplayProps.<IUrn<Behavior>>buildGeneric("OccSource.BEHAVIOR_DIST", IUrn.class, new Urn<>(), Intl.intl("Behavior"), "")
			.attrMarkScenarioSupported()
			.attrFormatValue(urn -> urn.format2(NamedMerlinObj::getName))
			.attrToProp();
	public static final DisplayProp<IUrn<OccGroupTypeObj>> PROP_GROUP_TEMPLATE_DIST =
		DisplayProps.<IUrn<OccGroupTypeObj>>buildGeneric("OccSource.GROUP_TEMPLATE_DIST", IUrn.class, new Urn<>(),
			Intl.intl("Movement Group Template"), "")
			.attrMarkScenarioSupported()
			.attrFormatValue(urn -> urn.format2(OccGroupObj::getName))
			.attrToProp();
	/**
	 * Held as a Urn of booleans so it can vary per occupant; the default urn holds only false.
	 */
	public static final UnaryProp<IUrn<Boolean>> PROP_ENFORCE_FLOWRATE =
		buildUnaryProp(Group.NONE, "OccSource.ENFORCE_FLOWRATE", OccProfile.urnType(Boolean.class), new Urn<>(false), Intl.intl("Enforce Flow Rate"),
			Intl.intl("If enabled, occupants will be created even if there is not enough free space."))
		.attrMarkScenarioSupported()
		.attrToProp();
	public static final UnaryProp<List<Point3d>> PROP_SPAWN_LOCS =
		buildUnaryProp(Group.NONE, "OccSource.SPAWN_LOCS", theUtil.makeGeneric(List.class, null), theUtil.emptyList(Point3d.class),
			Intl.intl("Occupant Locations"), Intl.intl("The locations of occupants generated by the source."))
		.attrMarkScenarioSupported()
		.attrToProp();
	/**
	 * Defaults to true for new sources, but readObject resets it to false for streams older than
	 * VER_0154.
	 */
	public static final UnaryProp<IUrn<Boolean>> PROP_EMIT_AT_MAX_VEL =
		buildUnaryProp(Group.NONE, "OccSource.EMIT_AT_MAX_VEL", OccProfile.urnType(Boolean.class),
			new Urn<>(true), Intl.intl("Emit at Max. Velocity"), "<html>" + Intl.intl("Whether occupants should be travelling at their maximum speed in the direction<br>" +
				"of their initial orientation when added to the simulation."))
		.attrMarkScenarioSupported()
		.attrToProp();
	/**
	 * A null default leaves a REGION source with no component; set only accepts null,
	 * IEgressOccupiable or EgressDoor values, which the assertion there checks.
	 */
	public static final UnaryProp<IEgressComp> PROP_COMPONENT =
		buildUnaryProp(Group.NONE, "OccSource.COMPONENT", IEgressComp.class, null,
			Intl.intl("Component"), "")
		.attrMarkScenarioSupported()
		.attrToProp();

	/**
	 * Not included in PROP_TYPES, so it is not reported by getPropTypes or getAllLocalProperties.
	 */
	@Deprecated
	public static final Prop<UnitDouble> PROP_GROUP_PROPORTION = new Prop<>("OccGroupObj.SLOWDOWN_TIME", new UnitDouble(0, NonSI.PERCENT));

	/**
	 * Shares its key with MerlinData.SEED, so the seed is stored in d_data under that key.
	 */
	public static final Prop<Long> PROP_SEED = MerlinData.SEED;
	/**
	 * Wraps the profile's orientation property so that get and set exchange AgentValue objects
	 * rather than raw curves.
	 */
	public static final AgentProfProp<UnitDouble, ICurve, DistProp<UnitDouble, ICurve>> PROP_INIT_ORIENT =
		asAgentProfProp(OccProfile.PROP_INIT_ORIENT);

	public static final PropertyDefs<OccSourceObj> PROP_TYPES;
	static
	{
		// The registry combines the plain properties with the agent-profile wrapper of the initial
		// orientation, so isOccProfilePropSupported relies on that wrapper being in this list.
		PROP_TYPES = new PropertyDefs<>(OccSourceObj.class, List.of(), Stream.of(
		NAME, PROP_FLOW_RATE, PROP_PROFILE_DIST, PROP_BEHAVIOR_DIST, PROP_GROUP_TEMPLATE_DIST, PROP_ENFORCE_FLOWRATE, PROP_EMIT_AT_MAX_VEL, PROP_SPAWN_LOCS, PROP_COMPONENT, PROP_SEED,
			MerlinData.VISIBILITY, MerlinData.ENABLED, MerlinData.TAGS
			), Stream.of(OccProfile.PROP_INIT_ORIENT).map(prop -> asAgentProfProp(prop)));
		PROP_TYPES.markWrapperProps(MerlinData.ENABLED, PROP_COMPONENT);
		initAgentProps(PROP_TYPES);
		// Profiles, behaviors and group templates inside the urns are registered with DLink.WEAK
		// links, while the component below uses DLink.STRONG and is filtered through
		// occsAllowedFilter.
		PROP_TYPES.registerDependency(PROP_PROFILE_DIST,
			Dependencies.newDependencyInUrn(PROP_PROFILE_DIST, DLink.WEAK, OccProfile.class, Predicates.alwaysTrue()));
		PROP_TYPES.registerDependency(PROP_BEHAVIOR_DIST,
			Dependencies.newDependencyInUrn(PROP_BEHAVIOR_DIST, DLink.WEAK, Behavior.class, Predicates.alwaysTrue()));
		PROP_TYPES.registerDependency(PROP_GROUP_TEMPLATE_DIST,
			Dependencies.newDependencyInUrn(PROP_GROUP_TEMPLATE_DIST, DLink.WEAK, OccGroupTypeObj.class, Predicates.alwaysTrue()));
		PROP_TYPES.registerDependency(PROP_COMPONENT,
			Dependencies.newDependencyAsValue(PROP_COMPONENT, DLink.STRONG, IEgressComp.class,
				occsAllowedFilter()));
		registerTagsDependency(PROP_TYPES);
	}

	/**
	 * Any EgressDoor passes; any other component passes only if it is IEgressOccupiable, allows
	 * occupants and is not an ElevatorRoom, so an elevator room that allows occupants is still
	 * rejected.
	 */
	public final static Predicate<IEgressComp> occsAllowedFilter()
	{
		return x -> x instanceof EgressDoor || (x instanceof IEgressOccupiable occ && occ.getOccupantsAllowed() && !(occ instanceof ElevatorRoom));
	}

	/**
	 * REGION draws and reports geometry from d_box; EGRESS_COMPONENT has no display geometry of
	 * its own and reports the component's geometry.
	 */
	static public enum OccSourceType
	{
		REGION,
		EGRESS_COMPONENT;
	}

	private boolean d_visible = true;
	private boolean d_enabled = true;

	private AABox d_box;
	private Map<Object, Object> d_data;
	/**
	 * Not final, because older streams may lack it and readObject then fills in REGION.
	 */
	private OccSourceType type;

	public OccSourceObj(String name, AABox box)
	{
		super(name);
		d_box = box;
		this.type = OccSourceType.REGION;
		init();
	}

	/**
	 * set must come after init, because init creates d_data and set writes into it; d_box stays
	 * null for this type.
	 */
	public OccSourceObj(String name, IEgressComp comp)
	{
		super(name);
		this.type = OccSourceType.EGRESS_COMPONENT;
		init();
		set(PROP_COMPONENT, comp);
	}

	/**
	 * d_enabled is set before defaultReadObject so that a stream without that field leaves it
	 * true; a field missing from the stream is otherwise left at false, since field initializers
	 * do not run during deserialization.
	 */
	private void readObject(ObjectInputStream ois)throws IOException, ClassNotFoundException
	{
		this.d_enabled = true;
		ois.defaultReadObject();
		if(type == null)
		{
			type = OccSourceType.REGION;
		}
		// Streams older than VER_0154 get EMIT_AT_MAX_VEL forced to false, and streams older than
		// VER_0155 take their seed from the stream helper instead of keeping a fresh random one.
		if(MerlinOIS.isPrior(ois, MerlinIO$Version.VER_0154))
		{
			set(PROP_EMIT_AT_MAX_VEL, new Urn<>(false));
		}
		if(MerlinOIS.isPrior(ois, MerlinIO$Version.VER_0155))
		{
			set(PROP_SEED, MerlinOIS.nextPre155OccSourceSeed(ois));
		}
	}

	/**
	 * Compares by identity against NO_GROUP_TYPE; an empty urn yields false, and one entry that is
	 * a real template is enough for true.
	 */
	public boolean isGrouped(MerlinData data)
	{
		return get(PROP_GROUP_TEMPLATE_DIST).stream().anyMatch(group -> group != data.occGroupTypes.NO_GROUP_TYPE);
	}
	
	/**
	 * Replaces d_data, which discards every stored property, then stores a new seed and a local
	 * AutoCurve orientation in radians; calling it again on a live object therefore resets its
	 * properties.
	 */
	public void init()
	{
		this.d_data = new ListMap<>();
		set(PROP_SEED, MerlinUtil.newSeed());
		set(PROP_INIT_ORIENT, new AgentValue<>(true, new AutoCurve(RADIAN)));
	}
	
	public long getSeed()
	{
		return get(PROP_SEED);
	}

	/**
	 * Fires a general change event after the name changes, because the superclass setter is not
	 * relied on to do so.
	 */
	public void setName(String name)
	{
		super.setName(name);
		changedEvt();
	}

	/**
	 * Expects the snapshot from getRestoreObj; only box, data, visibility and enabled state are
	 * copied back, so type is not restored. Both events are fired inside one pause and resume so
	 * listeners see a single update.
	 */
	public void restoreFrom(Object map)
	{
		var that = (OccSourceObj) map;
		pauseUpdates();

		this.d_box = that.d_box;
		// A copy of the snapshot's map keeps later edits from reaching back into the snapshot.
		this.d_data = new ListMap<>(that.d_data);
		this.d_visible = that.d_visible;
		this.d_enabled = that.d_enabled;

		changedEvt();
		changedEvt(MerlinData.TOPOLOGY);

		resumeUpdates();
	}

	public Object getRestoreObj()
	{
		return clone();
	}

	/**
	 * The clone gets its own ListMap built from this object's entries, so a set on either object
	 * does not change the other's map; the stored values themselves are the same objects.
	 */
	public OccSourceObj clone()
	{
		var that = (OccSourceObj)super.clone();
		that.d_data = new ListMap<>(d_data);
		return(that);
	}

	public PropertyDefs<OccSourceObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	/**
	 * The flags argument is ignored and every registered property is returned.
	 */
	public Set<Object> getPropTypes(int flags)
	{
		return PROP_TYPES.props();
	}

	/**
	 * Name, visibility and enabled go to their setters because they are not kept in d_data and
	 * need their own events; other Prop keys go to set, and keys that are not Props are ignored.
	 */
	public <T> void setProperty(Object key, T value)
	{
		if(key == NAME)
			setName((String)value);
		else if(key == MerlinData.VISIBILITY)
			setVisible((Boolean)value);
		else if(key == MerlinData.ENABLED)
			setEnabled((Boolean)value);
		else if(key instanceof Prop<?>)
			set((Prop<T>)key, value);
	}

	/**
	 * Mirrors setProperty, returning NOT_SUPPORTED for keys that are not Props.
	 */
	public Object getProperty(Object key)
	{
		if(key == NAME)
			return(getName());
		else if(key == MerlinData.VISIBILITY)
			return isVisible();
		else if(key == MerlinData.ENABLED)
			return isEnabled();
		else if(key instanceof Prop<?>)
			return(get((Prop<Object>)key));
		else
			return(NOT_SUPPORTED);
	}

	/**
	 * An unsupported property reports false without a lookup; a supported one is overridden only
	 * when d_data holds its base key.
	 */
	public <OccT, ProfT> boolean isOccProfilePropOverridden(IProfileProp<OccT, ProfT> prop)
	{
		return isOccProfilePropSupported(prop) ? get(asAgentProfProp(prop)).isLocal() : false;
	}

	public static <OccT, ProfT> boolean isOccProfilePropSupported(IProfileProp<OccT, ProfT> prop)
	{
		return PROP_TYPES.contains(asAgentProfProp(prop));
	}

	/**
	 * For an agent-profile property, whether the base key is present in d_data decides the local
	 * flag. The value is either the stored one or the base property's default, wrapped in a new
	 * AgentValue on each call. Other properties return the stored value, or the key's default when
	 * nothing is stored.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> propKey)
	{
		if(propKey instanceof AgentProfProp<?,?,?> prop)
		{
			boolean local = d_data.containsKey(prop.baseProp.getKey());
			Object value = local ? d_data.get(prop.baseProp.getKey()) : prop.baseProp.asProp().defVal;
			return (T) new AgentValue<>(local, value);
		}
		return (T) d_data.getOrDefault(propKey.key, propKey.defVal);
	}

	/**
	 * setProp only raises events when put returns a previous value not equal to the new one, so
	 * storing an equal value fires nothing. A component change also raises SELECTION_CHANGED, all
	 * inside one pause and resume.
	 */
	public <T> void set(Prop<T> propKey, T value)
	{
		BiConsumer<Object, Object> setProp = (key, newVal) ->
		{
			if(!Objects.equals(d_data.put(key, newVal), newVal))
			{

				pauseUpdates();
				if (propKey == PROP_COMPONENT)
				{
					assert newVal == null || newVal instanceof IEgressOccupiable || newVal instanceof EgressDoor;
					changedEvt(MerlinData.SELECTION_CHANGED);
				}
				changedEvt(propKey);
				resumeUpdates();
			}
		};
		// For agent-profile properties the value must be an AgentValue. A non-local value removes
		// the stored entry so get falls back to the profile default, with an event only if an
		// entry existed. A local value is stored under the base key.
		if (propKey instanceof AgentProfProp<?, ?, ?> prop)
		{
			if (!isOccProfilePropSupported(prop.baseProp))
			{
				assert false;
			}
			else
			{
				var agentVal = (AgentValue<?>) value;
				if (!agentVal.isLocal())
				{
					if (d_data.containsKey(prop.baseProp.getKey()))
					{
						d_data.remove(prop.baseProp.getKey());
						changedEvt(prop);
					}
				}
				else
				{
					setProp.accept(prop.baseProp.getKey(), agentVal.value());
				}
			}
		}
		else
		{
			setProp.accept(propKey.key, value);
		}
	}

	public boolean isEnabled()
	{
		return d_enabled;
	}

	/**
	 * Also raises VISIBILITY, because isVisible depends on the enabled flag.
	 */
	public void setEnabled(boolean enabled)
	{
		if(enabled != d_enabled)
		{
			d_enabled = enabled;
			changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
		}
	}

	public void setVisible(boolean visible)
	{
		if(visible == d_visible) return;
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}

	/**
	 * A disabled source reads as hidden even when d_visible is true.
	 */
	public boolean isVisible()
	{
		return d_visible && d_enabled;
	}

	public void takeDepSnapshot(DepList<MerlinData> tracker)
	{
		PROP_TYPES.takeDepSnapshot(this, tracker);
	}

	/**
	 * The REGION case adds twelve dashed black edge styles and six translucent green face styles,
	 * matching the twelve box edges and six box faces built below.
	 */
	public DisplayGeom getDisplayGeom(IDisplayProps projProps)
	{
		switch(type)
		{
			case REGION:
				PropsBuilder builder = new PropsBuilder();
				builder.add(new Edge(Color.BLACK, 2, DEF_STIPPLE, 0));
				builder.add(new Edge(Color.BLACK, 2, DEF_STIPPLE, 0));
				builder.add(new Edge(Color.BLACK, 2, DEF_STIPPLE, 0));
				builder.add(new Edge(Color.BLACK, 2, DEF_STIPPLE, 0));
				builder.add(new Edge(Color.BLACK, 2, DEF_STIPPLE, 0));
				builder.add(new Edge(Color.BLACK, 2, DEF_STIPPLE, 0));
				builder.add(new Edge(Color.BLACK, 2, DEF_STIPPLE, 0));
				builder.add(new Edge(Color.BLACK, 2, DEF_STIPPLE, 0));
				builder.add(new Edge(Color.BLACK, 2, DEF_STIPPLE, 0));
				builder.add(new Edge(Color.BLACK, 2, DEF_STIPPLE, 0));
				builder.add(new Edge(Color.BLACK, 2, DEF_STIPPLE, 0));
				builder.add(new Edge(Color.BLACK, 2, DEF_STIPPLE, 0));

				// An alpha of 120 out of 255 makes the faces roughly half transparent.
				Color color = new Color(0, 255, 0, 120);
				builder.add(new Face(color, null, 0));
				builder.add(new Face(color, null, 0));
				builder.add(new Face(color, null, 0));
				builder.add(new Face(color, null, 0));
				builder.add(new Face(color, null, 0));
				builder.add(new Face(color, null, 0));

				AABoxGeom boxGeom = getRegionAreaGeom();
				Point3d min = boxGeom.min;
				Point3d max = boxGeom.max;
				// c0 to c3 run around the z = min face and c4 to c7 around the z = max face; for a
				// box from (0,0,0) to (2,3,4), c2 is (2,3,0) and c7 is (0,3,4).
				Point3d c0 = boxGeom.min;
				Point3d c1 = new Point3d(max.x, min.y, min.z);
				Point3d c2 = new Point3d(max.x, max.y, min.z);
				Point3d c3 = new Point3d(min.x, max.y, min.z);
				Point3d c4 = new Point3d(min.x, min.y, max.z);
				Point3d c5 = new Point3d(max.x, min.y, max.z);
				Point3d c6 = boxGeom.max;
				Point3d c7 = new Point3d(min.x, max.y, max.z);

				List<LineSeg> edges = new ArrayList<>();
				// Four edges on the bottom face, four vertical edges joining ci to ci+4, then four
				// on the top face.
				edges.add(new LineSeg(c0, c1));
				edges.add(new LineSeg(c1, c2));
				edges.add(new LineSeg(c2, c3));
				edges.add(new LineSeg(c3, c0));
				edges.add(new LineSeg(c0, c4));
				edges.add(new LineSeg(c1, c5));
				edges.add(new LineSeg(c2, c6));
				edges.add(new LineSeg(c3, c7));
				edges.add(new LineSeg(c4, c5));
				edges.add(new LineSeg(c5, c6));
				edges.add(new LineSeg(c6, c7));
				edges.add(new LineSeg(c7, c4));

				List<IGeom> list = new ArrayList<>();
				list.addAll(edges);
				list.add(boxGeom);
				IGeom geom = GeomUtil.group(list);
				return new DisplayGeom(GeomNodeUtil.newNode(geom), builder);
			case EGRESS_COMPONENT:
				return DisplayGeom.EMPTY;
			default:
				assert false; // Should never run
		}
		// Reached only when an unexpected type slips past the assertion, and then the result is
		// null.
		return null;
	}

	/**
	 * Geometry that does not flatten to an AABoxGeom is ignored; otherwise d_box is replaced and
	 * one general change event is fired, with the type left unchanged.
	 */
	public void setGeom(IGeomNode revGeom)
	{
		IGeom geom = revGeom.flatten().getLocalGeom();
		if (!(geom instanceof AABoxGeom))
			return;
		Point3d min = ((AABoxGeom)geom).min;
		Point3d max = ((AABoxGeom)geom).max;
		d_box = new AABox(min, max);
		changedEvt();
	}

	/**
	 * The REGION case builds a new node from d_box on each call; the EGRESS_COMPONENT case returns
	 * an empty node when no component is set.
	 */
	public IGeomNode getGeom()
	{
		switch(type)
		{
			case REGION:
				return GeomNodeUtil.newNode(getRegionAreaGeom());
			case EGRESS_COMPONENT:
				if(Objects.equals(get(PROP_COMPONENT), null))
					return DisplayGeom.EMPTY.node;
				else
					return getComponent().getGeom();
			default:
				assert false; // Should never run
		}
		return null;
	}

	private AABoxGeom getRegionAreaGeom()
	{
		return new AABoxGeom(d_box);
	}

	/**
	 * Builds the flow-rate function property, offering a Step Function button that opens
	 * newStepFunctionDialog. The property labels its integral Total Occupants and bounds that
	 * integral by the simulation's maximum runtime. It limits both time and rate to values at or
	 * above zero.
	 */
	private static Function1dProp newFlowrateProp(String key, String funcLabel,
		String tooltip, IFunction1d defaultVal)
	{
		Function<Component, IFunction1d> openSet = c -> newStepFunctionDialog(c);
		Set<Object> tags = Set.of(MerlinData.SCENARIO_MARKER);
		Function1dProp$PredefFunction[] predefBtns = new Function1dProp$PredefFunction[]
		{
			new Function1dProp$PredefFunction(Intl.intl("Step Function"), Intl.intl("Step Function"), openSet),
		};
		// Recomputes the same unit as FLOWRATE_UNIT to get its unit-system type code for the rate
		// variable.
		int type = UnitSystem.getType(Unit.ONE.alternate("pers").divide(SECOND));
		return new Function1dProp(key, "", defaultVal, funcLabel, tooltip, funcLabel,
			new Function1dProp$Integration(Intl.intl("Total Occupants:"), data -> data.simParams.get(SimParams.RUNTIME_MAX)),
			new Function1dProp$Var(Intl.intl("Time"), Intl.intl("Duration"), 1, UnitDoubleVR.above(SIUS.newud(0, 1), true)),
			new Function1dProp$Var(Intl.intl("Flow Rate"), type, UnitDoubleVR.above(SIUS.newud(0, type), true)),
			new UnitDouble[] { SIUS.newud(0, 1), SIUS.newud(0, 9), null, null },
			Function1dEditorFactory.OCC_FLOWRATE_TYPES, tags, predefBtns);
	}
	
	/**
	 * Returns the widest shape among the profiles in the distribution, or null when it has none;
	 * with widths 0.45 m and 0.5 m the result is 0.5 m.
	 */
	public UnitDouble getMaxWidth()
	{
		UnitDouble largestWidth = null;
		for (var profile : get(PROP_PROFILE_DIST).getWeights().keySet())
		{
			UnitDouble curWidth = ((OccProfile.OccShape)profile.getProperty(OccProfile.PROP_SHAPE)).getWidth();
			if(largestWidth == null || curWidth.compareTo(largestWidth) > 0)
				largestWidth = curWidth;
		}

		return largestWidth;
	}

	/**
	 * A null owner returns null without opening a dialog; the function is only built when doModal
	 * returns 1, otherwise null is returned.
	 */
	private static IFunction1d newStepFunctionDialog(Component owner)
	{
		if(owner == null) return null;
		FlowrateStepFunctionDialog dialog = new FlowrateStepFunctionDialog(SwingUtilities.getWindowAncestor(owner),
			Intl.intl("Create Step Function"), 9);
		IFunction1d function = null;
		if(dialog.doModal() == 1)
		{
			dialog.validateData(true, false);
			function = dialog.createStepFunction();
		}
		return function;
	}

	public IEgressComp getComponent()
	{
		return get(PROP_COMPONENT);
	}

	public OccSourceType getType()
	{
		return type;
	}

	/**
	 * LinkedHashSet keeps each distinct profile once, in first-seen order; the raw cast converts
	 * the result to the declared element type.
	 */
	public Set<OccProfile> getAllProfiles()
	{
		return (Set) get(PROP_PROFILE_DIST).getUnique(LinkedHashSet.class);
	}

	public Set<Behavior> getAllBehaviors()
	{
		return (Set) get(PROP_BEHAVIOR_DIST).getUnique(LinkedHashSet.class);
	}

	public Set<OccGroupTypeObj> getAllGroupTemplates()
	{
		return (Set) get(PROP_GROUP_TEMPLATE_DIST).getUnique(LinkedHashSet.class);
	}

	/**
	 * Collects the flow rate, initial delay, on duration, off duration and cycle count for a
	 * repeating step function, with defaults of 1 pers/s, 0 s, 10 s, 20 s and 10 cycles.
	 */
	static class FlowrateStepFunctionDialog
		extends guiDialog
	{
		private static final long serialVersionUID = 1L;

		private MerlinUDF flowrateField, delayField, onField, offField;
		private guiIntField countField;

		public FlowrateStepFunctionDialog(Window parent, String title, int buttonmask)
		{
			super(parent, title, buttonmask);
			guiPanel panel = new guiPanel();
			GridBagHelper gbh = new GridBagHelper(panel);

			flowrateField = new MerlinUDF(1.0, DoubleVR.above(0, true), FLOWRATE_UNIT);
			// On duration and cycle count are bounded above 0 with the flag false, while the other
			// fields use true, which admits the default delay of 0.
			onField = new MerlinUDF(10.0, DoubleVR.above(0, false), SI.SECOND);
			delayField = new MerlinUDF(0.0, DoubleVR.above(0, true), SI.SECOND);
			offField = new MerlinUDF(20.0, DoubleVR.above(0, true), SI.SECOND);
			countField = new guiIntField(10, IntVR.above(0, false));

			gbh.addRow(new Object[] { Intl.intl("Flow Rate:"), flowrateField });
			gbh.addRow(new Object[] { Intl.intl("Initial Delay:"), delayField });
			gbh.addRow(new Object[] { Intl.intl("On Duration:"), onField });
			gbh.addRow(new Object[] { Intl.intl("Off Duration:"), offField });
			gbh.addRow(new Object[] { Intl.intl("Number of Cycles:"), countField });
			gbh.finalizeRows();

			setDialogComponent(panel);
		}

		public boolean validateData(boolean showErrors, boolean getSystemOfUnits)
		{
			if(!super.validateData(showErrors, getSystemOfUnits)) return false;
			return true;
		}

		/**
		 * Each Interval gets a start time, the on duration and the flow rate. With delay 0, on 10
		 * s, off 20 s and 10 cycles, the period is 30 s and intervals start at 0, 30, up to 270 s.
		 * When the off duration is 0, the period equals the on duration and a single interval of
		 * cycles times on duration (10 × 10 = 100 s) starts at the delay.
		 */
		public IFunction1d createStepFunction()
		{
			double initDelay = delayField.getValue().get(SECOND);
			double onDuration = onField.getValue().get(SECOND);
			double offDuration = offField.getValue().get(SECOND);
			double funcPeriod = onDuration + offDuration;
			int stepCount = countField.getValue();

			UnitDouble flowrate = flowrateField.getValue();
			ArrayList<Interval> impulses = new ArrayList<>();
			TriFunction<Double, UnitDouble, Double, Double> computeStep = (start, x, end) ->
			{
				impulses.add(new Interval(new UnitDouble(start, SECOND), new UnitDouble(end, SECOND), x));
				return start + end;
			};
			BiFunction<Double, Double, Double> addImpulse = (start, end) -> computeStep.apply(start, flowrate, end);
			BiFunction<Double, Double, Double> addDuration = (x, y) -> x + y;
			double time = 0;
			if(initDelay > 0)
			{
				time = addDuration.apply(0.0, initDelay);
			}
			if(theUtil.eq(onDuration, funcPeriod, 0))
			{
				time = addImpulse.apply(time, stepCount * onDuration);
			}
			else
			{
				// The loop covers all but the last cycle, and the last is added after it so no off
				// duration follows it.
				for(int i = 0; i < stepCount - 1; i++)
				{
					double impulseStart = initDelay + i * funcPeriod;
					time = addDuration.apply(addImpulse.apply(impulseStart, onDuration), offDuration);
				}
				double lastStart = initDelay + (stepCount - 1) * funcPeriod;
				time = addImpulse.apply(lastStart, onDuration);
			}
			impulses.trimToSize();
			return new RandomizedImpulseFunction1d(Distribution.UNIFORM, impulses);
		}
	}

	/**
	 * A composite holding occupant sources, whose newGroup creates nested groups of the same type.
	 */
	public static class OccSourceComp
		extends Composite<OccSourceObj>
	{
		static final long serialVersionUID = 1834487306479339241L;

		public OccSourceComp()
		{
			this(Intl.intl("Occupant Sources"));
		}

		public OccSourceComp(String name)
		{
			super(name);
		}

		public Composite<?> newGroup(String name)
		{
			return new OccSourceComp(name);
		}

		public String getNewGroupName()
		{
			return(Intl.intl("Occupant Source Group"));
		}
	}
}
