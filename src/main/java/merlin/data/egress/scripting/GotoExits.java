/*
 * Defines the scripting action that sends an occupant to a set of exit doors, where an empty set
 * means any exit. The door set lives in a PropertySet under PROP_EXITS. It is read and written
 * through get and set, and set fires a change event only when the value differs. The action is
 * terminal and must come last. Its ExitDestination captures the door set when it is built, reports
 * no unreachable case and returns no exit components.
 */
package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.SimError.Level;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

public class GotoExits extends NamedMerlinObj implements IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData> {

	static final long serialVersionUID = 1L;

	/**
	 * Defaults to an empty set, which is displayed with the any label.
	 */
	public static final DisplayProp<Set<EgressDoor>> PROP_EXITS = DisplayProps
    		.buildGeneric(
    				"GotoExits.EXITS", 
    				Set.class, 
    				DisplayProps.emptySet(EgressDoor.class),
    				Intl.intl("Exits"), 
    				"")
    		.attrMarkScenarioSupported()
    		.attrFormatValue((Set<EgressDoor> v) -> MerlinUtil.formatNamedSet(v, Intl.intl("[any]")))
    		.attrToProp();
  

    public static final PropertyDefs<GotoExits> PROP_TYPES = new PropertyDefs<>(GotoExits.class, 
        List.of(),
        NAME, PROP_EXITS);
        

    static {
    	
    	// Weak dependency that accepts only doors for which isExit is true.
    	PROP_TYPES.registerDependency(PROP_EXITS, 
				Dependencies.newDependencyInSet(
						PROP_EXITS, 
						DLink.WEAK,
						EgressDoor.class, 
						EgressDoor::isExit));
    }
    
    private PropertySet d_props;
    
    public GotoExits() {
    	// Passing no doors makes the action mean any exit.
    	this(Collections.emptySet());
    }

    public GotoExits(Set<EgressDoor> set) {
        super(null);
        // The store has to exist before set runs, because set reads the current value through get.
        d_props = new PropertySet();
        set(PROP_EXITS, set);
    }

    @Override
    public GotoExits clone() {
    	GotoExits r =  (GotoExits) super.clone();
    	// Assigns the copy a clone of the property store rather than this object's own store.
    	r.d_props = d_props.clone();
    	return r;
    }

    @Override
    public GotoExits getRestoreObj() {
        return  clone();
    }

    @Override
    public void restoreFrom(Object obj) {
        if (!(obj instanceof GotoExits ee)) return;

        pauseUpdates();
        set(PROP_EXITS, ee.get(PROP_EXITS));
        setName(ee.getSetName());

        resumeUpdates();
    }

    @Override
    public boolean mustBeLast() { return true; }

    @Override
    public boolean isTerminal() { return true; }
    
    @Override
	public boolean isImmediate() { return false; }
    
    public boolean isGotoAny() {
    	// An empty exit set stands for any exit.
    	return get(PROP_EXITS).isEmpty(); 
    }

    
    @SuppressWarnings("unchecked")
    public <T> T get(Prop<T> key) { return (T) d_props.get(key); }
    

    public <T> void set(Prop<T> key, T value) { 
    	// Returns early when the value equals the current one, so a write that changes nothing
    	// fires no event.
    	if (Objects.equals(get(key), value))
    		return;
    	
    	d_props.setIfNotDefault(key, value); 
    	// The change event carries the key that changed.
    	changedEvt(key); 
    }
    
    @Override
    public PropertyDefs<GotoExits> getAllLocalProperties() { return PROP_TYPES; }

    @Override
    public Set<Object> getPropTypes(int category) { return PROP_TYPES.props(); }

    @SuppressWarnings("unchecked")
	@Override
    public <T> void setProperty(Object key, T value) {
        if (key == NAME) setName((String) value);
        else if (key instanceof Prop) set((Prop) key, value);
    }

    @Override
    public Object getProperty(Object key) {
        if (key == NAME) return getName();
        else if (key instanceof Prop) return get((Prop<?>) key);
        else return NOT_SUPPORTED;

    }
    
    @Override
    public String getName() {
    	String r = super.getName();
    	if (r == null) {
    		Set<EgressDoor> doors = get(PROP_EXITS);
    		// Without an explicit name, one door gives "Exit <name>", none gives "Exit <any>", and
    		// two or more give the door-set label.
    		if (doors.size() == 1)
       			r = String.format(Intl.intl("Exit <%s>"), (doors.iterator().next()).getName());
    		else if (doors.isEmpty())
    			r = Intl.intl("Exit <any>");
    		else
    			r = String.format(Intl.intl("Exit <door set>"));
       	}

        return r;
    }
    
    /**
	 * Gets the set name, which may not be the same as the displayed name,
	 * but is used when determining whether two elements are equal.
	 */
	@Override
	public String getSetName() { return super.getName(); }


    @Override
    public IDestination getDestination() { return new ExitDestination(this); }

    public boolean surrogateEquals(Object o) {
        if (o == this) return true;
        else if (!(o instanceof GotoExits)) return false;

        GotoExits ee = (GotoExits) o;
        return Objects.equals(getSetName(), ee.getSetName()) && theUtil.surrogateSetsEqual(get(PROP_EXITS), ee.get(PROP_EXITS));
    }
    
    private int surrogateHashCode() {
    	int hash = 7;
        // The hash depends on order: doors A then B give 31*(31*7+h(A))+h(B), where h is
        // theUtil.hashCode.
        for ( EgressDoor p : get(PROP_EXITS)) {
            hash = (31 * hash) + theUtil.hashCode(p);
        }
        return hash;
    }
    
    public void takeDepSnapshot(DepList<MerlinData> depList) {
    	PROP_TYPES.takeDepSnapshot(this, depList);
    }

	static class ExitDestination implements IDestination {

		/**
		 * Exit set captured when the destination is built, so a later set call that replaces the
		 * owner's set is not seen here.
		 */
		private final Set<EgressDoor> d_exits;
			
		
		ExitDestination(GotoExits behaviorSet) {
			d_exits = behaviorSet.get(PROP_EXITS);
		}
		
		@Override 
		public int hashCode() { return 0xf98af3ee ^ d_exits.hashCode(); }
		
		@Override
		public boolean equals(Object obj) {
			return obj == this || obj instanceof ExitDestination && ((ExitDestination) obj).getExits().equals(d_exits);
		}
		
		protected Set<EgressDoor> getExits() { return d_exits; }

		@Override
		public IUnreachable getUnreachable(IEgressComp startAt) {
			// Always null, so no start point is ever reported as unable to reach its exits.
			return null;
		}
		
		// Currently not used by getUnreachable
		@SuppressWarnings("unused")
		private IUnreachable allExitsUnreachable() {
			return new IUnreachable() {
				
				@Override
				public SimError getError(IMerlinObj obj) {
					String name = MerlinUtil.getName(obj);
					return new SimError(Level.MODERATE, 
							String.format(Intl.intl("\"%s\" cannot reach any exits."), name), 
							String.format(Intl.intl("Move \"%s,\" move the exits, or connect their rooms."), name),
							obj);
				}
			};
		}
		
		// Currently not used by getUnreachable
		@SuppressWarnings("unused")
		private IUnreachable someExitsUnreachable(List<? extends IEgressConnector> stuckDoors) {
			return new IUnreachable() {
				
				@Override
				public SimError getError(IMerlinObj obj) {
					// One slot per stuck door plus the object last: two stuck doors give an array
					// of length 3 with obj at index 2.
					IMerlinObj[] affected = new IMerlinObj[1 + stuckDoors.size()];
					for (int i = 0; i < stuckDoors.size(); i++)
						affected[i] = (IMerlinObj) stuckDoors.get(i);
					affected[affected.length - 1] = obj;
					
					String name = MerlinUtil.getName(obj);
					return new SimError(Level.MODERATE, 
							String.format(Intl.intl("\"%1$s\" cannot reach %2$d of its exits."), name, stuckDoors.size()), 
							String.format(Intl.intl("Move \"%1$s,\" move the unreachable exits, or connect their rooms."),
									name),
							affected);
				}
			};
		}

		@Override
		public Collection<? extends IEgressComp> getExitComponents() {
			// Always returns an empty list.
			return Collections.emptyList();
		}

	}
}
