/*
 * Represents a trigger that draws occupants, keeping its settings in a PropertySet keyed by the
 * static property definitions that are registered in PROPS. Values are read and written through
 * get and set, which fire change events inside pauseUpdates/resumeUpdates batches, while the
 * composite AWARENESS_CRITERIA is routed through PROPS instead of being stored. The transient link
 * to one containing room is filled by updateTopo or setLocation and is serialized separately
 * through writeTopology and readTopology. TYPE, AWARENESS and BEHAVIOR together decide whether a
 * location is needed and what geometry and display styling are produced. Registered dependencies
 * and takeDepSnapshot keep stored references to behaviors, rooms and tags in step with the rest of
 * the model.
 */
package merlin.data.egress.scripting.attractors;

import static merlin.data.MerlinData.ENABLED;
import static merlin.data.MerlinData.TAGS;
import static merlin.data.MerlinData.TOPOLOGY;
import static merlin.data.MerlinData.VISIBILITY;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.RoomLocationGeometry;
import merlin.data.property.CompositeProp;
import merlin.data.property.CompositeProps;
import merlin.data.property.CompositeValue;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.property.TypedProps;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.gui.MerlinValueFields;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.value.UDValEditor;
import thunderheadeng.gui.value.ValueFieldEditor;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/**
 * Equality for ICyclicSurrogate is supplied by cyclicEquals, which passes the priors set down into
 * every nested comparison.
 */
public class Attractor extends NamedMerlinObj
   implements IEgressObj, IDirectDependent<MerlinData>, ICyclicSurrogate
{
   private static final long serialVersionUID = 1L;

   /** Special behavior used to indicate Wait at Attractor. */
   public static final Behavior WAIT_AT_ATTRACTOR_BEHAVIOR = new Behavior(Intl.intl("<Wait at Trigger>"))
   {
      private static final long serialVersionUID = 1L;

      // Returns the single shared instance, so a deserialized copy is the same object and the
      // identity checks against WAIT_AT_ATTRACTOR_BEHAVIOR in requiresLocation, getGeom,
      // getDisplayGeom and the BEHAVIOR dependency still match.
      private Object readResolve() throws ObjectStreamException
      {
         return Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR;
      }

      @Override
      public boolean isPlaceholder()
      {
         return true;
      }
   };

   /**
    * Registry of this class's property definitions; each definition below joins it through
    * attrStoreIn or add, and getPropTypes, cyclicEquals and takeDepSnapshot walk its contents.
    */
   public static final PropertyDefs<Attractor> PROPS = new PropertyDefs<>(Attractor.class, List.of());

   static
   {
      // NAME, VISIBILITY and ENABLED are read and written by getProperty/setProperty through the
      // name and the d_visible/d_enabled fields rather than d_props, while TAGS is stored in
      // d_props like the rest.
      PROPS.add(NAME); PROPS.add(VISIBILITY); PROPS.add(ENABLED); PROPS.add(TAGS);
   }
   /**
    * Default PLACED; TEMPLATE makes requiresLocation return false and makes getGeom and
    * getDisplayGeom return empty results.
    */
   public static final TypedProp<Attractor.PlaceType> TYPE = TypedProps
         .build(1821138651, PlaceType.class, PlaceType.PLACED).attrStoreIn(PROPS);
   public static final DisplayProp<Integer> RANK = DisplayProps
         .build(133663026, 0, Intl.intl("Rank"),
               "<html>" + Intl.intl(
                     "Used to compare with other triggers if an occupant has multiple choices available<br>"
                           + "or has already started a trigger. Triggers with higher ranks are given priority<br>"
                           + "over those with lower and can interrupt a lower-rank trigger's behavior."))
         .attrMarkScenarioSupported().attrStoreIn(PROPS);
   public static final DisplayProp<Boolean> REQUIRES_COMPLETION = DisplayProps
         .build(306752291, false, Intl.intl("Resume if interrupted"),
               "<html>" + Intl.intl(
                     "If the selected trigger is interrupted by another higher rank trigger with a <br>"
                           + "<i>Resume Prior Behavior</i> action, this flag determines what happens when the <br>"
                           + "selected trigger's behavior is resumed: <br>"
                           + "If <b>checked</b>, the selected trigger's behavior resumes and is completed normally.<br>"
                           + "If <b>unchecked</b>, the remainder of the selected trigger's behavior is skipped, <br>"
                           + "replaced immediately with a <i>Resume Prior Behavior</i> action."))
         .attrMarkScenarioSupported().attrStoreIn(PROPS);
   /**
    * Selects how awareness works and, through the switches in requiresLocation, getGeom and
    * getDisplayGeom, whether a location is needed and what gets drawn; the displayed text is the
    * enum's name field.
    */
   public static final DisplayProp<Awareness> AWARENESS = DisplayProps
         .build(-2110148814, Awareness.class, Awareness.LINE_OF_SIGHT,
               Intl.intl("Awareness"), Intl.intl("Defines how an occupant becomes aware of the trigger."))
         .attrMarkScenarioSupported().attrFormatValue(awareness -> awareness.name).attrStoreIn(PROPS);
   public static final DisplayProp<Boolean> REMEMBER_OUTSIDE_AWARENESS = DisplayProps
         .build(141894139, false, Intl.intl("Remain aware"),
               "<html>" + Intl.intl(
                     "Allows the occupant to consider the trigger if they become aware of it and then leave<br>"
                           + "the awareness region before the <b>Decision Time</b>.<br>"
                           + "If <b>checked</b>, the occupant will consider the trigger when it's time, even if they're no longer in the awareness region.<br>"
                           + "If <b>unchecked</b>, the occupant ignores the trigger if they are no longer in the awareness region."))
         .attrMarkScenarioSupported().attrStoreIn(PROPS);
   /**
    * Declared as a TopologyProp, so writing it through set also fires a TOPOLOGY event;
    * setLocation writes it straight into d_props instead.
    */
   public static final TopologyProp<Point3d> LOCATION = PROPS.add(new TopologyProp<>(128448899,
         new Point3d(0, 0, 0)));
   /**
    * Default +Z; disconnectFrom resets it to GeomConstants.VEC3D_ZPOS and updateTopo takes it from
    * the face normal of the room that was hit.
    */
   public static final TypedProp<Vector3d> ROOM_NORMAL = TypedProps.build(92873722,
         Vector3d.class, new Vector3d(0, 0, 1)).attrStoreIn(PROPS);
   /**
    * Default 2 m; getLocGeom converts it to Geometry.LENGTH_UNIT for the line-of-sight geometry,
    * and setGeom writes the edited radius back in that unit.
    */
   public static final DisplayProp<UnitDouble> INFLUENCE_RADIUS = DisplayProps
         .build(10070259, new UnitDouble(2, SI.METER),
               Intl.intl("Awareness Radius"),
               Intl.intl("The maximum distance at which an occupant would be aware of this trigger."),
               0).attrMarkScenarioSupported().attrStoreIn(PROPS);
   /** @deprecated Use {@link #ATTR_INFLUENCE}. */
   @Deprecated
   private static final IPropertySet.Prop<UnitDouble> INFLUENCE = new IPropertySet.Prop<>(
         37024035, new UnitDouble(100, NonSI.PERCENT));
   /**
    * Variant form of the influence, defaulting to a constant 100%; readObject turns a legacy
    * INFLUENCE value into a ConstVariant stored here.
    */
   public static final DisplayProp<IVariant<UnitDouble>> ATTR_INFLUENCE = DisplayProps
         .<IVariant<UnitDouble>>buildGeneric(183743272, IVariant.class,
               new ConstVariant<>(new UnitDouble(100, NonSI.PERCENT)), Intl.intl("Influence"),
               "<html>" + Intl.intl(
                     "The influence of this trigger. This is multiplied by an<br>"
                           + "occupant's susceptibility to triggers to create a probability<br>"
                           + "that this trigger will influence the occupant."))
         .attrMarkScenarioSupported()
         .attrFormatValue(value -> VariantUtil.describeUDVariant(value, new ConstantUnitSrc(NonSI.PERCENT)))
         .attrStoreIn(PROPS);
   public static final DisplayProp<InfluenceFrom> ATTR_INFLUENCE_FROM = DisplayProps
         .build(83336126, InfluenceFrom.class,
               InfluenceFrom.ATTRACTOR_CREATION, Intl.intl("Influence Timeline"),
               Intl.intl("The timeline on which the trigger's influence times are based."))
         .attrMarkScenarioSupported().attrFormatValue(from -> from.name).attrStoreIn(PROPS);
   /**
    * Defaults to the shared wait marker; the dependency registered below puts the marker back when
    * the replacement value is null.
    */
   public static final DisplayProp<Behavior> BEHAVIOR = DisplayProps
         .build(266417039, Behavior.class, WAIT_AT_ATTRACTOR_BEHAVIOR,
               Intl.intl("Behavior"), Intl.intl("The behavior used by the occupant when influenced by this trigger."))
         .attrMarkScenarioSupported().attrStoreIn(PROPS);
   public static final DisplayProp<IDistributedVal<UnitDouble>> WAIT_TIME = DisplayProps
         .<IDistributedVal<UnitDouble>>buildGeneric(-1752198270, IDistributedVal.class,
               new ConstantCurve<>(new UnitDouble(5, SI.SECOND)), Intl.intl("Wait Time"),
               Intl.intl("The amount of time to wait at the trigger."))
         .attrMarkScenarioSupported().attrStoreIn(PROPS);
   public static final DisplayProp<UnitDouble> WAIT_RADIUS = DisplayProps
         .build(142645281, new UnitDouble(1, SI.METER),
               Intl.intl("Wait Area Radius"), Intl.intl("Defines the radius of the wait area for the trigger."),
               0).attrMarkScenarioSupported().attrStoreIn(PROPS);
   /**
    * cyclicEquals leaves this out of its general property pass and compares it as a surrogate set
    * instead.
    */
   public static final DisplayProp<Set<IEgressOccupiable>> ROOMS = DisplayProps
         .buildGeneric(6464059, IEgressOccupiable.class,
               DisplayProps.emptySet(IEgressOccupiable.class), Intl.intl("Rooms"),
               Intl.intl("The rooms in which an occupant is aware of the trigger."))
         .attrMarkScenarioSupported()
         .attrFormatValue(set -> MerlinUtil.formatNamedSet(set, Intl.intl("[none]"))).attrStoreIn(PROPS);
   public static final DisplayProp<IAttractorTime> OCC_REACT_TIME = DisplayProps
         .build(262705962, IAttractorTime.class, IAttractorTime$Auto.INSTANCE,
               Intl.intl("Decision Time"),
               Intl.intl("Specifies the time at which an occupant considers the trigger after becoming aware of it."))
         .attrMarkScenarioSupported().attrStoreIn(PROPS);
   public static final DisplayProp<Boolean> IGNORE_OCC_SUSC = DisplayProps
         .build(2029627442, false, Intl.intl("Ignore Occupant Susceptibility"),
               Intl.intl(
                     "If checked, ignores the occupant's susceptibility to triggers and uses only<br>"
                           + "the trigger's <b>Influence</b> to control the probability that an occupant<br>"
                           + "uses the trigger."))
         .attrMarkScenarioSupported().attrStoreIn(PROPS);
   /**
    * Its id is also used by getLegacyPre170OccTagFilter to read the same stored entry typed as a
    * String filter.
    */
   public static final DisplayProp<ObjsFilter<Tag>> OCC_TAG_FILTER = DisplayProps
         .buildGeneric(43792304946L, ObjsFilter.class,
               ObjsFilter.acceptAll(Tag.class), Intl.intl("Allowed Occupants"),
               Intl.intl(
                     "Defines which occupants can be affected by the trigger. Only occupants with\n"
                           + "the specified tags are affected."))
         .attrMarkScenarioSupported().attrFormatValue(filter -> filter.format(30)).attrStoreIn(PROPS);
   /**
    * The editor accepts only integers of at least 1.
    */
   public static final DisplayProp<Integer> AWARENESS_COUNT = DisplayProps
         .build(3473347916419L, 1, Intl.intl("Min. Awareness Count"),
               Intl.intl("The minimum number of times an occupant must become aware of the trigger or a\n"
                     + "trigger template's instances before the occupant will consider the trigger."))
         .attrValEditor((props, key) -> new ValueFieldEditor<>(Integer.class,
               ValueFields.intFld(IntVR.ge(1))))
         .attrMarkScenarioSupported().attrStoreIn(PROPS);
   /**
    * The editor accepts only values of at least 0, in seconds.
    */
   public static final DisplayProp<UnitDouble> AWARENESS_TIME = DisplayProps
         .build(547914007471L, UnitDouble.class, new UnitDouble(0, SI.SECOND),
               Intl.intl("Min. Awareness Time"),
               Intl.intl(
                     "The minimum amount of time an occupant must be aware of the trigger or a\n"
                           + "trigger template's instances before they will consider the trigger."))
         .attrValEditor((props, key) -> new UDValEditor(
               MerlinValueFields.udFld(DoubleVR.ge(0), SI.SECOND, 1)))
         .attrMarkScenarioSupported().attrStoreIn(PROPS);
   /**
    * Has no stored value of its own: get and set route it through PROPS, which assembles it from
    * AWARENESS_COUNT and AWARENESS_TIME, and formatAwarenessCriteria gives its summary text.
    */
   public static final CompositeProp AWARENESS_CRITERIA = CompositeProps
         .build(Intl.intl("Awareness Requirements"),
               Intl.intl(
                     "Specifies additional awareness requirements before an occupant will consider the trigger."),
               AWARENESS_COUNT, AWARENESS_TIME)
         .attrDefaultValEditor(Attractor::formatAwarenessCriteria).attrMarkScenarioSupported().attrStoreIn(PROPS);
   static
   {
      PROPS.registerCompositeScenarioProperty(AWARENESS, INFLUENCE_RADIUS, ROOMS);
      PROPS.markWrapperProps(LOCATION, AWARENESS_CRITERIA);

      // The extractor yields the behavior unless it is the wait marker, so the marker is never
      // tracked as a dependency; the update callback returns the new value, or the marker when the
      // new value is null, so BEHAVIOR does not end up null.
      PROPS.registerDependency(BEHAVIOR, Dependencies.newDependency(BEHAVIOR, DLink.WEAK, Behavior.class,
         (data, dependent, behavior) -> behavior != WAIT_AT_ATTRACTOR_BEHAVIOR ? Stream.of(behavior) : Stream.empty(),
         Predicates.alwaysTrue(),
         (data, dependent, behavior, newData, newValue) -> newValue != null ? newValue : WAIT_AT_ATTRACTOR_BEHAVIOR));
      PROPS.registerDependency(ROOMS,
         Dependencies.newDependencyInSet(ROOMS, DLink.WEAK, IEgressOccupiable.class, Predicates.alwaysTrue()));
      PROPS.registerDependency(OCC_TAG_FILTER, ObjsFilter.newDepCallback(OCC_TAG_FILTER, Tag.class));
      TagsUtil.registerTagsDependency(PROPS);
   }

   /**
    * "&ge;" is an HTML entity, so this text is meant for an HTML-capable renderer.
    */
   private static String formatAwarenessCriteria(CompositeValue critValue)
   {
      // For example, a count of 3 gives text starting "Count &ge; 3, Time &ge; ", followed by the
      // time as Global.format renders it with argument 1.
      return String.format("Count &ge; %d, Time &ge; %s", critValue.vals().get(AWARENESS_COUNT),
         Global.format((UnitDouble) critValue.vals().get(AWARENESS_TIME), 1));
   }

   /**
    * Orange is used for the face of line-of-sight triggers and for the vertex marker in the
    * point-style cases of getDisplayGeom.
    */
   private static final Color BASE_COLOR = Color.ORANGE;
   /** Room containing this attractor, if any. */
   private @SkipDep transient IEgressOccupiable d_room;
   /**
    * isVisible combines this flag with d_enabled, so a disabled attractor reads as not visible
    * whatever this flag holds.
    */
   private boolean d_visible = true;
   private boolean d_enabled = true;

   /**
    * Holds all stored property values other than name, visibility and enabled; clone gives the
    * copy its own clone of it, while restoreFrom takes the other object's instance directly.
    */
   private PropertySet d_props;

   /**
    * Starts with an empty PropertySet, so every property reads as its default until it is set.
    */
   public Attractor(String name)
   {
      super(name);
      d_props = new PropertySet();
   }

   /**
    * After default deserialization, moves a legacy INFLUENCE entry into ATTR_INFLUENCE and deletes
    * the old key; a stored 50% becomes a ConstVariant of 50%, and later reads only see
    * ATTR_INFLUENCE.
    */
   private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
   {
      in.defaultReadObject();

      /* Migrate the legacy INFLUENCE value to ATTR_INFLUENCE */
      if (d_props.isDefined(INFLUENCE))
      {
         UnitDouble val = d_props.get(INFLUENCE);
         d_props.setIfNotDefault(ATTR_INFLUENCE, new ConstVariant<>(val));
         d_props.remove(INFLUENCE);
      }
   }

   @Override
   public Attractor clone()
   {
      // super.clone copies fields shallowly, so the property set is cloned to keep edits on the
      // copy from reaching this object, and the room is cleared so the copy starts unlinked until
      // updateTopo or setLocation attaches it.
      Attractor other = (Attractor) super.clone();
      other.d_props = d_props.clone();
      other.d_room = null;
      return other;
   }

   /**
    * Requires the exact same class; rooms and tags are compared as surrogate sets with priors;
    * then every other registered property except composites, rooms, visibility, enabled and tags
    * is compared through getProperty, so the name counts, visibility and enabled do not, and
    * AWARENESS_CRITERIA is covered by its parts being compared.
    */
   @Override
   public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> priors)
   {
      if (obj == this) { return true; }
      if (obj == null || !getClass().equals(obj.getClass())) { return false; }
      Attractor other = (Attractor) obj;
      if (!theUtil.surrogateSetsEqual(get(ROOMS), other.get(ROOMS), priors)) { return false; }
      if (!theUtil.surrogateSetsEqual(get(TAGS), other.get(TAGS), priors)) { return false; }

      Predicate<Object> toCheck = new TypeFilter(CompositeProp.class).negate()
         .and(Filters.reject(ROOMS, VISIBILITY, ENABLED, TAGS));
      return PROPS.props().stream().filter(toCheck)
         .allMatch(prop -> theUtil.equal(getProperty(prop), other.getProperty(prop), priors));
   }

   public IEgressOccupiable getRoom()
   {
      return d_room;
   }

   /**
    * d_room is transient, so the room link is written here apart from default serialization;
    * readTopology must read it back in the same single-object format.
    */
   @Override
   public void writeTopology(ObjectOutputStream out) throws IOException
   {
      out.writeObject(d_room);
   }

   @Override
   public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      d_room = (IEgressOccupiable) in.readObject();
   }

   /**
    * The restore snapshot is a clone, so it carries no room link; restoreFrom does not touch
    * d_room either.
    */
   @Override
   public Object getRestoreObj()
   {
      return clone();
   }

   /**
    * Objects of any other type are ignored; for an Attractor, the name, the property set instance
    * and both flags are adopted, and the TOPOLOGY and general events fire together when updates
    * resume.
    */
   @Override
   public void restoreFrom(Object obj)
   {
      if (!(obj instanceof Attractor)) { return; }
      Attractor other = (Attractor) obj;
      pauseUpdates();
      setName(other.getName());
      d_props = other.d_props;
      d_enabled = other.d_enabled;
      d_visible = other.d_visible;
      changedEvt(TOPOLOGY);
      changedEvt();
      resumeUpdates();
   }

   @Override
   public PropertyDefs<Attractor> getAllLocalProperties()
   {
      return PROPS;
   }

   /**
    * The flags are ignored; every registered property is returned.
    */
   @Override
   public Set<Object> getPropTypes(int flags)
   {
      return PROPS.props();
   }

   /**
    * AWARENESS_CRITERIA is built from its parts by PROPS; every other key is read from d_props,
    * and the result is cast without a check to the requested type.
    */
   @SuppressWarnings("unchecked")
   public <T> T get(IPropertySet.Prop<T> prop)
   {
      if (prop == AWARENESS_CRITERIA)
      {
         return (T) PROPS.getCompositeValue(this, AWARENESS_CRITERIA);
      }
      return d_props.get(prop);
   }

   /**
    * A value equal to the current one, including a default written to an unset key, returns with
    * no event; otherwise the value is stored and the events are batched so that a TopologyProp's
    * TOPOLOGY event and the property event go out together on resume.
    */
   public <T> void set(IPropertySet.Prop<T> prop, T value)
   {
      if (prop == AWARENESS_CRITERIA)
      {
         PROPS.setCompositeValue(this, AWARENESS_CRITERIA, (CompositeValue) value);
         return;
      }
      if (Objects.equals(d_props.get(prop), value)) { return; }
      d_props.setIfNotDefault(prop, value);
      pauseUpdates();
      if (prop instanceof TopologyProp) { changedEvt(TOPOLOGY); }
      changedEvt(prop);
      resumeUpdates();
   }

   /**
    * Gets the attractor's legacy occupant tag filter.
    */
   @Deprecated
   public ObjsFilter<String> getLegacyPre170OccTagFilter()
   {
      /* The id here is hard-coded to match the legacy property. */
      IPropertySet.Prop<ObjsFilter<String>> tagProp =
         new IPropertySet.Prop<>(43792304946L, ObjsFilter.acceptAll());
      // Shares its id with OCC_TAG_FILTER, so it reads whatever is stored under that key, typed as
      // a String filter.
      return d_props.get(tagProp);
   }

   public boolean isEnabled()
   {
      return d_enabled;
   }

   /**
    * Also fires VISIBILITY because isVisible depends on d_enabled, along with general and TOPOLOGY
    * events.
    */
   public void setEnabled(boolean enabled)
   {
      if (enabled == d_enabled) { return; }
      d_enabled = enabled;
      changedEvt(VISIBILITY, ENABLED, EventChannel.EVT_GENERAL, TOPOLOGY);
   }

   /**
    * Dispatches by key: the three shared keys go to their setters, any other IPropertySet.Prop
    * goes to set, and keys of any other kind are ignored without an error.
    */
   @SuppressWarnings({ "rawtypes", "unchecked" })
   @Override
   public <T> void setProperty(Object key, T val)
   {
      if (key == VISIBILITY)
      {
         setVisible((Boolean) val);
      }
      else if (key == NAME)
      {
         setName((String) val);
      }
      else if (key == ENABLED)
      {
         setEnabled((Boolean) val);
      }
      else if (key instanceof IPropertySet.Prop<?>)
      {
         set((IPropertySet.Prop) key, val);
      }
   }

   /**
    * VISIBILITY reports isVisible, which already includes the enabled flag; keys that are neither
    * shared nor an IPropertySet.Prop give NOT_SUPPORTED.
    */
   @Override
   public Object getProperty(Object key)
   {
      if (key == VISIBILITY)
      {
         return isVisible();
      }
      else if (key == NAME)
      {
         return getName();
      }
      else if (key == ENABLED)
      {
         return isEnabled();
      }
      else if (key instanceof IPropertySet.Prop<?>)
      {
         return get((IPropertySet.Prop<?>) key);
      }
      return NOT_SUPPORTED;
   }

   /**
    * For example, visible true with enabled false yields false.
    */
   @Override
   public boolean isVisible()
   {
      return d_visible && d_enabled;
   }

   /**
    * Changes only the visible flag; while the attractor is disabled, isVisible stays false even
    * though the event still fires.
    */
   @Override
   public void setVisible(boolean visible)
   {
      if (d_visible == visible) { return; }
      d_visible = visible;
      changedEvt(VISIBILITY);
   }

   public boolean isTemplate()
   {
      return get(TYPE) == PlaceType.TEMPLATE;
   }

   /* IEgressObj methods */

   @Override
   public Class<? extends IEgressObj>[] getTopoTypes()
   {
      // Rooms are the only type this object links to in the topology.
      @SuppressWarnings("unchecked")
      Class<? extends IEgressObj>[] res = new Class[] { IEgressOccupiable.class };
      return res;
   }

   @Override
   public Collection<? extends IEgressObj> getConnections()
   {
      // Holds at most one connection, the containing room.
      return d_room != null ? Collections.singleton(d_room) : Collections.emptyList();
   }

   @Override
   public boolean hasOpenSpots(Class<? extends IEgressObj> type)
   {
      // The type is ignored; a spot is open only while no room is linked.
      return d_room == null;
   }

   @Override
   public void disconnectFrom(IEgressObj obj)
   {
      // Acts only when obj is the current room; it clears the link and resets the normal, but the
      // stored location is kept.
      if (obj == d_room)
      {
         d_room = null;

         /* Reset spatial aspects to defaults */
         pauseUpdates();
         set(ROOM_NORMAL, GeomConstants.VEC3D_ZPOS);
         changedEvt();
         resumeUpdates();
      }
   }

   @Override
   public void connectTo(IEgressObj obj)
   {
      /* Don't connect -- handled as part of updateTopo */
      if (obj instanceof IEgressOccupiable) { }
      /* Don't connect to any other object type */
   }

   @Override
   public boolean updateTopo()
   {

      /* See if we're in a room - check just above and below the location. */
      Point3d location = get(LOCATION);
      // Probes a short segment from 1e-6 above to 1e-6 below the location, so a point lying
      // exactly on a floor face is still found.
      GeomUtil.FindResult res = GeomUtil.findRoom((MerlinData) getDomain(),
         new Point3d(location.x, location.y, location.z + 1.e-6), new Point3d(location.x, location.y, location.z - 1.e-6),
         1);
      // On a hit, stores the room and its face normal in one batch; on a miss, the existing link
      // is left as it is, and the method returns true in both cases.
      if (res != null)
      {
         pauseUpdates();
         d_room = res.room;
         set(ROOM_NORMAL, res.faceNormal);
         location = res.p;
         changedEvt();
         resumeUpdates();
      }
      return true;
   }

   /**
    * Path search uses the fixed location whatever the other object or hint point may be.
    */
   @Override
   public Point3d astarProject(IEgressObj otherObj, Point3d use)
   {
      return get(LOCATION);
   }

   @Override
   public Point3d astarGetSharedPt(IEgressObj otherObj)
   {
      return get(LOCATION);
   }

   public void setLocation(IEgressOccupiable room, Vector3d roomNormal, Point3d location)
   {
      // Returns early when location, normal and room (compared by identity) are all unchanged;
      // location and roomNormal must be non-null because equals is called on them.
      if (location.equals(d_props.get(LOCATION)) && roomNormal.equals(d_props.get(ROOM_NORMAL)) && d_room == room) { return; }

      pauseUpdates();
      if (room != d_room)
      {
         // Both sides are detached from the old room and the new room is asked to connect only
         // while the attractor belongs to a domain; d_room itself is updated either way.
         if (getDomain() != null)
         {
            if (d_room != null) { d_room.disconnectFrom(this); disconnectFrom(d_room); }
            if (room != null) { room.connectTo(this); }
         }
         d_room = room;
      }
      // Writing into d_props directly skips set's per-property and TOPOLOGY events, so only the
      // single general event below fires.
      d_props.set(LOCATION, location);
      d_props.set(ROOM_NORMAL, roomNormal);

      changedEvt();
      resumeUpdates();
   }

   public boolean requiresLocation()
   {
      return Attractor.requiresLocation(d_props);
   }

   /**
    * Takes a property set so that it can be evaluated without an Attractor; TEMPLATE gives false,
    * LINE_OF_SIGHT and ROOM_ONLY give true, and ROOMS or GLOBAL give true only when the behavior
    * is the wait marker.
    */
   public static boolean requiresLocation(IPropertySet props)
   {
      if (props.get(Attractor.TYPE) == PlaceType.TEMPLATE) { return false; }
      switch (props.get(Attractor.AWARENESS))
      {
         case LINE_OF_SIGHT:
            return true;
         case ROOMS:
         case GLOBAL:
            return props.get(Attractor.BEHAVIOR) == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR;
         case ROOM_ONLY:
            return true;
         default:
            assert false;
            return false;
      }
   }

   /**
    * Follows the same cases as requiresLocation, so a non-empty node is returned exactly when a
    * location is required: a radius geometry for line of sight and a bare point otherwise.
    */
   @Override
   public IGeomNode getGeom()
   {
      if (get(TYPE) == PlaceType.TEMPLATE) { return GeomNodeUtil.EMPTY_NODE; }
      switch (get(AWARENESS))
      {
         case LINE_OF_SIGHT:
            return GeomNodeUtil.newNode(getLocGeom());
         case ROOM_ONLY:
            return GeomNodeUtil.newNode(getPointGeom());
         case ROOMS:
         case GLOBAL:
         {
            if (get(BEHAVIOR) == WAIT_AT_ATTRACTOR_BEHAVIOR) { return GeomNodeUtil.newNode(getPointGeom()); }
            return GeomNodeUtil.EMPTY_NODE;
         }
         default:
            assert false;
            return GeomNodeUtil.EMPTY_NODE;
      }
   }

   /**
    * The room may be null when no room is linked; the radius is converted to Geometry.LENGTH_UNIT.
    */
   private RoomLocationGeometry getLocGeom()
   {
      return new RoomLocationGeometry(d_room, get(ROOM_NORMAL), get(LOCATION),
         get(INFLUENCE_RADIUS).getValue(Geometry.LENGTH_UNIT));
   }

   private Point getPointGeom()
   {
      return new Point(get(LOCATION));
   }

   @Override
   public void setGeom(IGeomNode geomNode)
   {
      // Flattens the node and uses only its local geometry.
      setGeom(geomNode.flatten().getLocalGeom());
   }

   public void setGeom(IGeom geom)
   {
      // A room geometry updates the radius and then the room, normal and location in one batch of
      // events; a Point changes only LOCATION through set, keeping the room and normal; any other
      // geometry type is ignored.
      if (geom instanceof RoomLocationGeometry)
      {
         RoomLocationGeometry roomGeom = (RoomLocationGeometry) geom;
         pauseUpdates();
         set(INFLUENCE_RADIUS, new UnitDouble(roomGeom.radius, Geometry.LENGTH_UNIT));
         setLocation(roomGeom.room, roomGeom.normal, roomGeom.location);
         resumeUpdates();
      }
      else if (geom instanceof Point)
      {
         set(LOCATION, ((Point) geom).loc);
      }
   }

   @Override
   public DisplayGeom getDisplayGeom(IDisplayProps ignored)
   {
      // The display properties argument is ignored; styling follows the same awareness cases as
      // getGeom, and cases with no styling carry an empty node anyway.
      if (get(TYPE) == PlaceType.TEMPLATE) { return DisplayGeom.EMPTY; }
      IGeomNode node = getGeom();
      PropsBuilder props = new PropsBuilder();
      // Shared by the ROOM_ONLY and wait-marker branches: an orange vertex of size 12 (6 * 2).
      Runnable vertProp = () -> props.add(new IPrimProps.Vertex(BASE_COLOR, 6 * 2));
      switch (get(AWARENESS))
      {
         case LINE_OF_SIGHT:
            // Line of sight draws stippled black edges, an orange face and black vertices of size
            // 8 (4 * 2).
            props.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
            props.add(new IPrimProps.Face(BASE_COLOR, null, 0));
            props.add(new IPrimProps.Vertex(Color.BLACK, 4 * 2));
            break;
         case ROOMS:
         case GLOBAL:
            if (get(BEHAVIOR) == WAIT_AT_ATTRACTOR_BEHAVIOR) { vertProp.run(); }
            break;
         case ROOM_ONLY:
            vertProp.run();
            break;
      }
      return new DisplayGeom(node, props);
   }

   public enum PlaceType
   {
      /** This {@link Attractor} has a placed location. */
      PLACED,
      /** This {@link Attractor} doesn't have a location yet; it is only used as a template for cloning. */
      TEMPLATE
   }

   public enum Awareness
   {
      LINE_OF_SIGHT (Intl.intl("Line of Sight"), Intl.intl("The occupant must be within the influence radius and have\n"
         + "line-of-sight to the trigger.")),
      ROOM_ONLY(Intl.intl("Same Room"), Intl.intl("The occupant must be in the same room as the trigger.")),
      ROOMS(Intl.intl("Specified Rooms"), Intl.intl("The occupant must be in one of the specified rooms.")),
      GLOBAL(Intl.intl("Global"), Intl.intl("The occupant always knows about the trigger."));

      /**
       * This holds the localized label shown for AWARENESS and is separate from Enum.name(), which
       * still returns the constant's identifier.
       */
      public final String name;
      public final String desc;
      private Awareness(String name, String desc)
      {
         this.name = name;
         this.desc = desc;
      }
   }

   public enum InfluenceFrom
   {
      ATTRACTOR_CREATION (Intl.intl("Trigger"), Intl.intl("The trigger's influence value starts when it is created.")),
      SIMULATION_START (Intl.intl("Global"), Intl.intl("The trigger's influence value starts at the beginning of the simulation."));

      /**
       * This holds the localized label used when ATTR_INFLUENCE_FROM is formatted, separate from
       * Enum.name().
       */
      public final String name;
      public final String desc;
      private InfluenceFrom(String name, String desc)
      {
         this.name = name;
         this.desc = desc;
      }
   }

   /**
    * Marker type: set checks instanceof TopologyProp to decide whether to fire TOPOLOGY, and
    * LOCATION is the only property declared with it here.
    */
   public static class TopologyProp<T> extends IPropertySet.Prop<T>
   {
      public TopologyProp(Object id, T defaultVal)
      {
         super(id, defaultVal);
      }
   }

   @Override
   public void takeDepSnapshot(DepList<MerlinData> deps)
   {
      // The room link is recorded with ROOM_CALLBACK even when getRoom returns null, and then
      // every dependency registered in PROPS is added.
      deps.add(this, getRoom(), ROOM_CALLBACK);
      PROPS.takeDepSnapshot(this, deps);
   }

   static
   {
      // Assigning a static final that is declared further down is legal Java here; class
      // initialization runs this block before any instance can call takeDepSnapshot.
      ROOM_CALLBACK = Dependencies.newDependencyContainedBy(IEgressOccupiable.class);
   }
   private static final DepCallback<MerlinData, Attractor, IEgressOccupiable, IEgressOccupiable> ROOM_CALLBACK;
}
