/*
 * Holds a behavior action that sends an occupant toward one of a set of rooms, optionally screened
 * by a filter predicate. getDestination turns the action into a Destination that carries either
 * the explicit rooms or, when that set is empty and a non-trivial filter is present, every
 * occupiable element on the domain's floors that passes the filter. Destination then checks
 * connectivity from a source component and yields an IUnreachable that builds a critical or
 * moderate SimError. Property reads and writes go through PROP_TYPES and the
 * getProperty/setProperty switch, and a registered weak dependency swaps replaced rooms inside the
 * set.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * A set of possible destinations if each destination is a {@link merlin.data.egress.geom.IEgressOccupiable} object.
 */
public class GotoRooms extends NamedMerlinObj implements IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData> {
  static final long serialVersionUID = 2349523402345098738L;

  public static final DisplayProp<Set<IEgressOccupiable>> PROP_ROOMS = DisplayProps.buildGeneric(
              "GotoRooms.ROOMS", (Class<Set<IEgressOccupiable>>) (Object)Set.class,
              DisplayProps.emptySet(IEgressOccupiable.class), Intl.intl("Rooms"), "")
      .attrMarkScenarioSupported()
      .attrFormatValue((Function<Set<IEgressOccupiable>, String>)(set -> MerlinUtil.formatNamedSet(set, "[none]")))
      .attrToProp();
  /**
   * Defaults to the always-true predicate, which getAnyAllowed reads as having no filter.
   */
  public static final IPropertySet.Prop<Predicate<IEgressOccupiable>> PROP_FILTER = new IPropertySet.Prop<>("GotoRooms.FILTER", Predicates.alwaysTrue());
  public static final PropertyDefs<GotoRooms> PROP_TYPES = new PropertyDefs<>(GotoRooms.class, List.of(), NAME, PROP_ROOMS, PROP_FILTER);

  static {
    // Each room in the set is a weak dependency; when one is replaced, candidates are screened by
    // this object's filter and the old entry is swapped for the new one inside the set.
    PROP_TYPES.registerDependency(PROP_ROOMS, Dependencies.newDependency(
        PROP_ROOMS, DLink.WEAK, IEgressOccupiable.class,
        (data, rooms, set) -> set.stream(),
        (DepCallback.GetReplacementFilter<MerlinData, GotoRooms, IEgressOccupiable>)(data, rooms) -> rooms.getFilter(),
        (data, rooms, set, oldChild, newChild) -> Dependencies.replaceSetValue(set, oldChild, newChild)
    ));
  }

  /** 
   * The set of possible destinations to traverse to when departing a source room.
   */
  private Set<IEgressOccupiable> d_rooms;
  /**
   * used to filter a set of destinations from which one will be used
   */
  private Predicate<? super IEgressOccupiable> d_filter;

  /**
   * The name starts as null so getName generates one; the given set is stored as the field itself,
   * so later changes to it by the caller show up here.
   */
  public GotoRooms(Predicate<? super IEgressOccupiable> filter, Set<IEgressOccupiable> rooms) {
    super(null);
    d_rooms = rooms;
    d_filter = filter;
  }

  /**
   * Returns the negation of Predicates.alwaysTrue(filter), so only a filter not recognized as
   * always-true lets getDestination fall back to scanning the floors.
   */
  public static boolean getAnyAllowed(Predicate<? super IEgressOccupiable> filter) {
    return !Predicates.alwaysTrue(filter);
  }

  @Override
  public GotoRooms getRestoreObj() {
    return (GotoRooms)clone();
  }

  @Override
  public void restoreFrom(Object restoreObj) {
    // Restore objects of any other type are ignored without error.
    if (!(restoreObj instanceof GotoRooms cast)) return;

    // All three assignments sit between pauseUpdates and resumeUpdates; getSetName is copied
    // rather than getName so a generated name is not stored as an explicit one, and the filter is
    // assigned directly because it has no setter.
    pauseUpdates();
    setRooms(cast.d_rooms);
    setName(cast.getSetName());
    d_filter = cast.d_filter;
    resumeUpdates();
  }

  /**
   * A stream that carries no filter leaves d_filter null; it is reset to the always-true default
   * so later filter checks see a predicate.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    if (d_filter == null) d_filter = Predicates.alwaysTrue();
  }

  public boolean getAnyAllowed() {
    return getAnyAllowed(d_filter);
  }

  @Override
  public boolean mustBeLast() {
    // Plain predicates are never terminal; only an IFilter that reports itself terminal makes the
    // action last.
    return d_filter instanceof IFilter cast && cast.isTerminal();
  }

  @Override
  public boolean isTerminal() {
    return mustBeLast();
  }

  @Override
  public boolean isImmediate() {
    return false;
  }

  public Set<IEgressOccupiable> getRooms() {
    // Read-only view of the current set; setRooms can still swap the set underneath it.
    return Collections.unmodifiableSet(d_rooms);
  }

  public void setRooms(Set<IEgressOccupiable> d_rooms) {
    this.d_rooms = d_rooms;
    // Fires the change event after the field is replaced, so listeners see the new set.
    changedEvt();
  }

  public Predicate<? super IEgressOccupiable> getFilter() {
    return d_filter;
  }

  /**
   * Returns the set name if set; otherwise generates a name based on d_rooms and d_filter
   */
  @Override
  public String getName() {
    // Example: an IFilter named "Exit" with one room "Lobby" gives "Goto Exit <Lobby>", with zero
    // or several rooms "Goto Exit Rooms"; without an IFilter, one room gives "Goto Lobby" and any
    // other count gives "Goto Rooms". Patterns pass through Intl.intl first.
    String superName = super.getName();
    if (superName != null) return superName;

    if (d_filter instanceof IFilter cast) {
      String filterName = cast.getName();

      if (d_rooms.size() == 1) {
        return String.format(Intl.intl("Goto %1$s <%2$s>"), filterName, d_rooms.iterator().next().getName());
      } else {
        return String.format(Intl.intl("Goto %s Rooms"), filterName);
      }

    } else {
      if (d_rooms.size() == 1) {
        return String.format(Intl.intl("Goto %s"), d_rooms.iterator().next().getName());
      } else {
        return String.format(Intl.intl("Goto Rooms"));
      }
    }
  }

  @Override
  public String getSetName() {
    // Returns only an explicitly set name, or null when getName would generate one.
    return super.getName();
  }

  @Override
  public PropertyDefs<GotoRooms> getAllLocalProperties() {
    return PROP_TYPES;
  }

  @Override
  public Set<Object> getPropTypes(int level) {
    return PROP_TYPES.props();
  }

  @Override
  public Object getProperty(Object prop) {
    // Keys are compared by reference; any key not handled returns ICompElement.NOT_SUPPORTED.
    if (prop == NAME) {
      return getName();
    } else if (prop == PROP_ROOMS) {
      return getRooms();
    } else if (prop == PROP_FILTER) {
      return getFilter();
    } else {
      return ICompElement.NOT_SUPPORTED;
    }
  }

  @Override
  public <T> void setProperty(Object prop, T value) {
    // Only NAME and PROP_ROOMS are written; any other key does nothing.
    if (prop == NAME) {
      setName((String)value);
    } else if (prop == PROP_ROOMS) {
      setRooms((Set<IEgressOccupiable>)value);
    }
  }

  @Override
  public IDestination getDestination() {
    Collection<IEgressOccupiable> destinations = d_rooms;
    // Example: an empty room set with a non-trivial filter and a domain present makes destinations
    // the filtered floor contents; with no domain it stays the same empty set. Destination tells
    // the two modes apart by whether both arguments are the same reference.
    if (d_rooms.isEmpty() && getAnyAllowed()) {
      MerlinData domain = (MerlinData)getDomain();
      if (domain != null) {
        destinations = domain.floors.flatten(IEgressOccupiable.class, d_filter);
      }
    }

    return new Destination(this, d_rooms, destinations);
  }

  public void takeDepSnapshot(DepList<MerlinData> snapshot) {
    PROP_TYPES.takeDepSnapshot(this, snapshot);
  }

  private int surrogateHashCode() {
    // Folds each room's hash into the result in iteration order with the 31 multiplier, then the
    // filter's hash.
    int hash = 7;
    for (IEgressOccupiable room : getRooms()) {
      hash = 31 * hash + theUtil.hashCode(room);
    }

    hash = 31 * hash + theUtil.hashCode(getProperty(PROP_FILTER));

    return hash;
  }

  public boolean surrogateEquals(Object o) {
    if (o == this) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final GotoRooms other = (GotoRooms) o;

    // Equal when the explicit names, the filters and the room sets all match, the sets being
    // compared through surrogateSetsEqual.
    return Objects.equals(getSetName(), other.getSetName())
        && getProperty(PROP_FILTER).equals(other.getProperty(PROP_FILTER))
        && theUtil.surrogateSetsEqual(d_rooms, other.getRooms());
  }

  /**
   * Immutable pairing of the source action, its explicit rooms and the rooms actually offered as
   * exits.
   */
  public static class Destination implements IDestination {
    private final IMerlinObj d_sourceObj;
    private final Set<IEgressOccupiable> d_rooms;
    private final Collection<IEgressOccupiable> d_destRooms;

    public Destination(IMerlinObj sourceObj, Set<IEgressOccupiable> rooms, Collection<IEgressOccupiable> destRooms) {
      d_sourceObj = sourceObj;
      d_rooms = rooms;
      d_destRooms = destRooms;
    }

    @Override
    public boolean equals(Object obj) {
      // Equality uses only the explicit room set, and hashCode mixes the same set's hash with a
      // constant, keeping the two consistent.
      return (obj == this) || (obj instanceof Destination) && ((Destination)obj).getRooms().equals(d_rooms);
    }

    @Override
    public int hashCode() {
      return 0xfaafe324 ^ d_rooms.hashCode();
    }

    protected Set<IEgressOccupiable> getRooms() {
      return d_rooms;
    }

    @Override
    public IUnreachable getUnreachable(IEgressComp fromComp) {
      Collection<IEgressOccupiable> destRooms = d_destRooms;
      // Reference comparison: the two fields differ only when getDestination replaced the empty
      // explicit set with the filtered floor contents.
      if (d_rooms != d_destRooms) {
        // d_destRooms represents a filtered set from everything on the floor, in which case we want to know if the source
        // EgressComp is connected to any room in that filtered set; test this by checking if there is a path to the room
        if (MerlinUtil.isConnected(fromComp, destRooms)) {
          return null;
        } else {
          return allRoomsUnreachable(fromComp, d_destRooms);
        }

      } else {
        // d_destRooms represents a set of rooms which ordinarily is passed through a filter; in which case we want to know
        // if the source EgressComp cannot access any of the local rooms; test this by checking if there is a path to each
        // room, then generates an error out of all non-connected rooms if any are non-connected.
        List<IEgressOccupiable> unreachable = new ArrayList<>(d_rooms.size());
        for (IEgressOccupiable room : d_rooms) {
          if (!MerlinUtil.isConnected(fromComp, room)) unreachable.add(room);
        }

        // With an empty explicit set both sizes are 0, so this branch reports all rooms
        // unreachable. Example: 3 rooms with 1 unconnected gives a moderate error naming that
        // room; all 3 unconnected gives a critical one.
        if (unreachable.size() == d_rooms.size()) {
          // no connection to any room in this filter set, generate an error specific to the situation
          return allRoomsUnreachable(fromComp, d_rooms);
        } else if (!unreachable.isEmpty()) {
          // some rooms to which egress cannot be reached
          return someRoomsUnreachable(fromComp, unreachable);
        } else {
          // all rooms to which egress can be reached
          return null;
        }
      }
    }

    private IUnreachable allRoomsUnreachable(IEgressComp fromComp, Collection<? extends IEgressOccupiable> _destRooms) {
      // The error is built lazily, when the returned IUnreachable is given the destination whose
      // name appears in the message.
      return (destination) -> {
        String toEgressObjName = MerlinUtil.getName(destination);
        String fromEgressName = MerlinUtil.getName(fromComp);
        String sourceName = MerlinUtil.getName(d_sourceObj);

        return new SimError(SimError.Level.CRITICAL,
            String.format(Intl.intl("Error in \"%1$s\": \"%2$s\" is not connected to any rooms in \"%3$s\"."),
                toEgressObjName, fromEgressName, sourceName),
            String.format(Intl.intl("Connect \"%1$s\" to at least one room in \"%2$s\"."), fromEgressName, sourceName),
            collect(destination, fromComp, _destRooms)
        );
      };
    }

    private IUnreachable someRoomsUnreachable(IEgressComp fromComp, Collection<? extends IEgressOccupiable> _destRooms) {
      // The message reports how many rooms are unreachable, taken from the size of the passed
      // collection.
      return (destination) -> {
        String toEgressObjName = MerlinUtil.getName(destination);
        String fromEgressName = MerlinUtil.getName(fromComp);
        String sourceName = MerlinUtil.getName(d_sourceObj);

        return new SimError(SimError.Level.MODERATE,
            String.format(Intl.intl("Error in \"%1$s\": \"%2$s\" is not connected to %3$d rooms of \"%4$s\"."),
                toEgressObjName, fromEgressName, _destRooms.size(), sourceName),
            String.format(Intl.intl("Connect \"%1$s\" with the rooms specified in \"%2$s\"."), fromEgressName, sourceName),
            collect(destination, fromComp, _destRooms)
        );
      };
    }

    private List<IMerlinObj> collect(IMerlinObj destination, IEgressComp fromComp, Collection<? extends IEgressOccupiable> _destRooms) {
      // Lists the destination first, then the source component and source action only when they
      // are different references from it, then every room; the list grows past its initial
      // capacity if needed.
      List<IMerlinObj> objects = new ArrayList<>(1 + _destRooms.size());
      objects.add(destination);
      if (fromComp != destination) objects.add(fromComp);
      if (d_sourceObj != destination) objects.add(d_sourceObj);
      objects.addAll(_destRooms);
      return objects;
    }

    @Override
    public Collection<? extends IEgressComp> getExitComponents() {
      // In filter mode these are the floor-wide matches, not the explicit rooms.
      return d_destRooms;
    }
  }

  /**
   * Adds the display name that getName puts into generated names and the terminal flag that
   * mustBeLast reads.
   */
  public interface IFilter extends Predicate<IEgressOccupiable> {
    String getName();
    boolean isTerminal();
  }
}
