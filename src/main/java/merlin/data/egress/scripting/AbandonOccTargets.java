/*
 * Behavior action that abandons either all occupant targets or only the most recent one, chosen by
 * its single WHICH property. The display name is derived from that choice, and setName does
 * nothing, so the name can't be edited. Values live in a PropertySet: set fires a change event
 * only on a real change, clone copies the set to make the restore snapshot, and restoreFrom writes
 * each declared property straight back into the set. The action reports itself as immediate, not
 * terminal and not required to come last.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;

/** Action that abandons occupant targets. */
public class AbandonOccTargets extends AMerlinObj implements IBehaviorAction {
  private static final long serialVersionUID = 1L;

  /** the occupant target(s) to abandon. */
  public static final DisplayProp<Which> WHICH =
      DisplayProps.build(
              Integer.valueOf(-1289179601),
              Which.class,
              Which.ALL,
              Intl.intl("Locations"),
              Intl.intl("Defines which location(s) will be abandoned."))
          .attrMarkScenarioSupported()
          .attrFormatValue(which -> which.shortDesc)
          .attrToProp();

  /**
   * restoreFrom walks this list; PROP_TYPES exposes it together with NAME to the property
   * framework.
   */
  public static final List<Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(AbandonOccTargets.class);
  public static final PropertyDefs<AbandonOccTargets> PROP_TYPES = new PropertyDefs<>(AbandonOccTargets.class, List.of(), ALL_PROPS, NamedMerlinObj.NAME);

  private PropertySet d_props = new PropertySet();

  @Override
  public AbandonOccTargets clone() {
    final var rtn = (AbandonOccTargets) super.clone();
    // The clone needs its own property set so edits to the snapshot don't reach this action.
    rtn.d_props = d_props.clone();
    return rtn;
  }

  @Override
  public AbandonOccTargets getRestoreObj() {
    return clone();
  }

  @Override
  public void restoreFrom(Object restore) {
    if (!(restore instanceof AbandonOccTargets)) {
      return;
    }
    pauseUpdates();
    final var cast = (AbandonOccTargets) restore;
    // Writes into d_props directly rather than through set, so no per-property changedEvt is fired
    // and equal values aren't filtered out.
    for (final Prop prop : ALL_PROPS) {
      d_props.setIfNotDefault(prop, cast.d_props.get(prop));
    }
    resumeUpdates();
  }

  @Override
  public boolean isTerminal() {
    return false;
  }

  @Override
  public boolean mustBeLast() {
    return false;
  }

  @Override
  public boolean isImmediate() {
    return true;
  }

  @Override
  public String getName() {
    // The name follows WHICH, e.g. MOST_RECENT gives "Abandon Most Recent Occ Target" after
    // translation by Intl.intl; a null value would make the switch throw NullPointerException.
    final var which = get(WHICH);
    switch (which) {
      case ALL:
        return Intl.intl("Abandon All Occ Targets");
      case MOST_RECENT:
        return Intl.intl("Abandon Most Recent Occ Target");
    }
    // Reached only for a Which constant with no case above: with assertions on this fails,
    // otherwise an empty name is returned.
    assert false : "Which New value is not handled";
    return "";
  }

  /** ignored since name cannot be set. */
  @Override
  public void setName(String n) {}

  @Override
  public PropertyDefs<AbandonOccTargets> getAllLocalProperties() {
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

  /** sets a property. */
  public <T> void set(Prop<T> key, T val) {
    // Setting the value already stored does nothing and fires no event.
    if (!Objects.equals(val, d_props.get(key))) {
      d_props.setIfNotDefault(key, val);
      changedEvt(key);
    }
  }

  /**
   * Equal when the runtime classes match and both hold the same WHICH constant; no other state is
   * compared.
   */
  public boolean surrogateEquals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj == null || !getClass().equals(obj.getClass())) {
      return false;
    }
    final var other = (AbandonOccTargets) obj;
    // Enum constants are singletons, so identity comparison suffices.
    return get(WHICH) == other.get(WHICH);
  }

  /** which occupant target to abandon. */
  public enum Which {
    MOST_RECENT(
        Intl.intl("Most Recent"), Intl.intl("Abandons the most recently used occupant target.")),
    ALL(Intl.intl("All"), Intl.intl("Abandons all reserved occupant targets."));

    final public String shortDesc;
    final public String longDesc;

    Which(String shortDesc, String longDesc) {
      this.shortDesc = shortDesc;
      this.longDesc = longDesc;
    }
  }
}
