/*
 * Action that sends occupants to help an AssistedEvacTeam, held as its TEAM property, and that
 * serves as its own destination. The static block builds TEAM, the property definitions and a
 * strong dependency on the team value, which takeDepSnapshot then reports through PROP_TYPES.
 * Values live in a PropertySet with a change-checked set, a clone used as the restore snapshot and
 * a restoreFrom that copies declared properties directly. getDestination wraps the action in a
 * Destination whose equality and hash follow the team, so two actions naming equal teams give
 * equal destinations.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/** Action that makes occupants assist an {@link AssistedEvacTeam}. */
public class AssistOccupants extends AMerlinObj
    implements IDestinationAction, IDirectDependent<MerlinData>, ICyclicSurrogate {
  private static final long serialVersionUID = 1L;

  /** the team on which occupants will assist. */
  public static final DisplayProp<AssistedEvacTeam> TEAM;

  public static final PropertyDefs<AssistOccupants> PROP_TYPES;
  public static final List<Prop<?>> ALL_PROPS;
  static {
    // TEAM has a null default and a string key; the constructor supplies the real team.
    TEAM =
        DisplayProps.build("AssistOccupants.TEAM", AssistedEvacTeam.class, null, Intl.intl("Team"), Intl.intl("The team on which the occupant will assist."))
            .attrMarkScenarioSupported()
            .attrToProp();

    PROP_TYPES =
        new PropertyDefs<>(AssistOccupants.class, List.of(), NamedMerlinObj.NAME, TEAM);

    // Runs after TEAM is assigned, so the lookup sees the field already set.
    ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(AssistOccupants.class);

    // register the attribute dependencies
    PROP_TYPES.registerDependency(
        TEAM, Dependencies.newDependencyAsValue(TEAM, DLink.STRONG, AssistedEvacTeam.class, Predicates.alwaysTrue()));
  }

  private PropertySet d_props = new PropertySet();

  /**
   * constructs an instance. This constructor is for use only when creating a new instance.
   *
   * @param team the team on which occupants will assist
   */
  public AssistOccupants(AssistedEvacTeam team) {
    // Writes into the set directly rather than through set, so construction calls no changedEvt.
    d_props.set(TEAM, team);
  }

  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    // needed for serialization
    in.defaultReadObject();
  }

  @Override
  public AssistOccupants clone() {
    final var rtn = (AssistOccupants) super.clone();
    // Separate property set so the restore snapshot and this action don't share values.
    rtn.d_props = d_props.clone();
    return rtn;
  }

  @Override
  public AssistOccupants getRestoreObj() {
    return clone();
  }

  @Override
  public void restoreFrom(Object restore) {
    if (!(restore instanceof AssistOccupants)) {
      return;
    }
    pauseUpdates();
    final AssistOccupants cast = (AssistOccupants) restore;
    // Copies into d_props directly, bypassing set, so no per-property change events fire during
    // restore.
    for (final Prop prop : ALL_PROPS) {
      d_props.setIfNotDefault(prop, cast.d_props.get(prop));
    }
    resumeUpdates();
  }

  @Override
  public boolean mustBeLast() {
    return false;
  }

  @Override
  public boolean isTerminal() {
    return false;
  }

  @Override
  public boolean isImmediate() {
    return false;
  }

  @Override
  public String getName() {
    // Name is built from the team, e.g. a team named "Team A" gives "Assist <Team A>"; a null TEAM
    // makes team.getName() throw NullPointerException.
    final var team = get(TEAM);
    return String.format(Intl.intl("Assist <%s>"), team.getName());
  }

  /**
   * Ignored because the name is always derived from the team.
   */
  @Override
  public void setName(String n) {}

  @Override
  public PropertyDefs<AssistOccupants> getAllLocalProperties() {
    return PROP_TYPES;
  }

  @Override
  public Set<Object> getPropTypes(int category) {
    return PROP_TYPES.props();
  }

  @Override
  public Object getProperty(Object key) {
    if (key == NamedMerlinObj.NAME) {
      return getName();
    } else if (key instanceof Prop<?>) {
      return get((Prop<?>) key);
    } else {
      return ICompElement.NOT_SUPPORTED;
    }
  }

  @Override
  public <T> void setProperty(Object key, T value) {
    if (key == NamedMerlinObj.NAME) {
      setName((String) value);
    } else if (key instanceof Prop<?>) {
      set((Prop<T>) key, value);
    }
  }

  public <T> T get(Prop<T> key) {
    return d_props.get(key);
  }

  public <T> void set(Prop<T> key, T val) {
    // Same-value writes are skipped without an event.
    if (!Objects.equals(val, d_props.get(key))) {
      d_props.setIfNotDefault(key, val);
      changedEvt(key);
    }
  }

  @Override
  public IDestination getDestination() {
    // A new wrapper is made on each call, so callers must compare destinations with equals, not
    // identity.
    return new Destination(this);
  }

  /**
   * Reports the dependencies registered in the static block, here the strong link to the TEAM
   * value.
   */
  public void takeDepSnapshot(DepList<MerlinData> snapshot) {
    // delegates to the prop-types instance
    PROP_TYPES.takeDepSnapshot(this, snapshot);
  }

  public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> currentChecks) {
    if (obj == this) {
      return true;
    } else if (obj == null || getClass() != obj.getClass()) {
      return false;
    } else {
      final AssistOccupants other = (AssistOccupants) obj;
      // Only the teams are compared, fetched through getProperty, with currentChecks passed to
      // theUtil.equal for the nested comparison.
      return theUtil.equal(getProperty(TEAM), other.getProperty(TEAM), currentChecks);
    }
  }

  /**
   * surrogate hash code; delegates to {@link #hashCode()}.
   *
   * @return surrogate hash code value
   */
  private int surrogateHashCode() {
    return hashCode();
  }

  /** {@link IDestination} identified by the team of the owning action. */
  public static class Destination implements IDestination {
    /**
     * Holds the action rather than a copy of its team, so equals and hashCode read TEAM at call
     * time and follow later changes to it.
     */
    final AssistOccupants occupants;

    public Destination(AssistOccupants occupants) {
      this.occupants = occupants;
    }

    @Override
    public IUnreachable getUnreachable(IEgressComp comp) {
      // Returns null for every component.
      return null;
    }

    /** destinations are equal when their actions have equal teams. */
    @Override
    public boolean equals(Object obj) {
      // Two wrappers match when their actions' teams are equal by equals, even if the actions
      // themselves differ.
      return obj == this
          || obj instanceof Destination
              && ((Destination) obj).getAction().get(TEAM).equals(occupants.get(TEAM));
    }

    @Override
    public int hashCode() {
      // Mixes a fixed constant with the team's hash, so destinations with equal teams get equal
      // hashes, matching equals.
      return 0xfa9832f ^ getAction().get(TEAM).hashCode();
    }

    protected AssistOccupants getAction() {
      return occupants;
    }

    @Override
    public Collection<? extends IEgressComp> getExitComponents() throws Exception {
      throw new Exception();
    }
  }
}
