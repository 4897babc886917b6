/*
 * Abstract base for wait actions that keeps every property value in one PropertySet and routes
 * both named and typed property access through it. Writes go through set, which stores and fires a
 * change event only when the value really differs. Cloning gives the copy its own property set,
 * and that clone is the restore snapshot that restoreFrom copies back, name first and then each
 * typed property. Equality for cyclic object graphs compares the two property sets over the typed
 * keys.
 */
package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/** Base class for {@link IWaitAction} implementations. */
public abstract class AWaitAction extends AMerlinObj implements IWaitAction, ICyclicSurrogate {
  private static final long serialVersionUID = 1L;

  /**
   * Extends the IWaitAction definitions; getPropTypes returns these for every category, so its
   * argument is ignored.
   */
  public static final PropertyDefs<AWaitAction> PROP_TYPES =
      new PropertyDefs<>(AWaitAction.class, IWaitAction.PROP_TYPES);

  private PropertySet d_props = new PropertySet();

  @Override
  public AWaitAction clone() {
    final AWaitAction rtn = (AWaitAction) super.clone();
    // Gives the clone its own property set, so a later set on either object, such as on a restore
    // snapshot, doesn't reach the other.
    rtn.d_props = d_props.clone();
    return rtn;
  }

  @Override
  public PropertyDefs<? extends AWaitAction> getAllLocalProperties() {
    return PROP_TYPES;
  }

  @Override
  public Set<Object> getPropTypes(int category) {
    return PROP_TYPES.props();
  }

  /**
   * Same instance is equal; null or a different runtime class is not, so two subclasses never
   * match even with equal values; otherwise the sets are compared over the typed keys, with
   * currentChecks passed along.
   */
  public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> currentChecks) {
    if (obj == this) {
      return true;
    } else if (obj == null || !obj.getClass().equals(getClass())) {
      return false;
    }
    final AWaitAction rtn = (AWaitAction) obj;
    return d_props.cyclicCompare(rtn.d_props, getAllTypedProps().stream(), currentChecks);
  }

  public Collection<? extends IPropertySet.Prop<?>> getAllTypedProps() {
    // Keeps only the keys that are Prop instances, so any other key in PROP_TYPES is left out of
    // comparison and restore.
    return theUtil.filter(getPropTypes(1), IPropertySet.Prop.class);
  }

  @Override
  public AWaitAction getRestoreObj() {
    return clone();
  }

  @Override
  public void restoreFrom(Object restore) {
    // Null or any other type is ignored without error.
    if (!(restore instanceof AWaitAction)) {
      return;
    }
    // The name and property copy runs between pauseUpdates and resumeUpdates, so resumeUpdates has
    // to be reached after every set.
    pauseUpdates();
    final AWaitAction cast = (AWaitAction) restore;
    setName(cast.getName());
    final Collection<? extends IPropertySet.Prop<?>> props = getAllTypedProps();
    for (final IPropertySet.Prop prop : props) {
      set(prop, cast.get(prop));
    }
    resumeUpdates();
  }

  @Override
  public <T> T get(IPropertySet.Prop<T> key) {
    return d_props.get(key);
  }

  @Override
  public <T> void set(IPropertySet.Prop<T> key, T val) {
    // Writing the value already stored is a no-op and raises no changedEvt.
    if (!Objects.equals(val, d_props.get(key))) {
      d_props.setIfNotDefault(key, val);
      changedEvt(key);
    }
  }

  @Override
  public Object getProperty(Object key) {
    // NAME is matched by identity, not equals.
    if (key == NamedMerlinObj.NAME) {
      return getName();
    } else if (key instanceof IPropertySet.Prop<?>) {
      return get((IPropertySet.Prop<?>) key);
    } else {
      return ICompElement.NOT_SUPPORTED;
    }
  }

  @Override
  public <T> void setProperty(Object key, T value) {
    // Keys that are neither NAME nor a Prop are silently ignored; a non-String value for NAME
    // fails the cast with ClassCastException.
    if (key == NamedMerlinObj.NAME) {
      setName((String) value);
    } else if (key instanceof IPropertySet.Prop<?>) {
      set((IPropertySet.Prop<T>) key, value);
    }
  }
}
