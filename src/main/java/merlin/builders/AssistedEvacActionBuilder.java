package merlin.builders;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.WaitForAssistance;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.RProp;
import thunderheadeng.util.RWProp;

/**
 * Builder to set the correct parameters for the actions dealing with Assisted Evacuation.
 * 
 * There are three separate actions that are dealt with here, WaitFor Assistance, Assist Occupants,
 * and Detach Assistants.
 */
public class AssistedEvacActionBuilder extends ABehaviorActionBuilder implements IEventObserver {

	//keys to the different properties required to make the action correctly
    public static final RWProp<Type> TYPE = new RWProp<Type>("AssistedEvacActionBuilder.TYPE", Type.class, Type.ASSIST);
    /**
     * Read-only; get computes it from isValid instead of reading d_props.
     */
    public static final RProp<Boolean> VALID = new RProp<Boolean>("AssistedEvacActionBuilder.VALID", Boolean.class, false);
    /** list of teams to wait for - applies to WaitForAssistance action only */
    public static final Prop<Set<AssistedEvacTeam>> TEAMS = new Prop<Set<AssistedEvacTeam>>(Type.WAIT_FOR_ASSISTANCE, "AssistedEvacActionBuilder.TEAMS", (Class) Set.class, Collections.<merlin.data.AssistedEvacTeam> emptySet());
    /** team to assist - applies to the ASSIST action only */
    public static final Prop<AssistedEvacTeam> TEAM = new Prop<AssistedEvacTeam>(Type.ASSIST, "AssistedEvacActionBuilder.TEAM", AssistedEvacTeam.class);

    private PropertySet d_props = new PropertySet();

    /**
     * Constructor. Set the properties and then update everything to reflect these new properties.
     * @param data
     * @param type
     */
    public AssistedEvacActionBuilder(MerlinData data, Type type) {
        super(data);
        // Observes the application's data, not the data passed in.
        MerlinApp.getApp().getData().getEvents().addObserver(this);
        set(TYPE, type);
        // Runs after TYPE is set, so an ASSIST builder starts with the first team.
        reset();
    }
    
    /**
     * Set an RWProp. This calls the private version of this function which will do the actual work of calling set one this this
     * among other things. Locks the Action Builder and then releases the lock.
     * @param key RWProp key to set
     * @param val value to which to set si key
     */
	public <T> void set(RWProp<T> key, T val){

		// If the lock is not obtained, the set is silently skipped.
		if (!lock()) return;
		try {
			setLocked(key, val);
		}
		finally {
			release();
		}
	}
	
	/**
	 * The "worker" version of the set method which does the work of changing the actual properties that we need.
	 * @param key RWProp key to set
	 * @param val value to which to set si key
	 */
    private <T> void setLocked(RWProp<T> key, T val){

        // Paired with resume in the finally block, so the early return below still resumes.
        pause();
        try {
            // Setting a type-specific prop first switches TYPE to that prop's action type. TYPE
            // itself is not a Prop, so the recursion stops after one level.
            if (key instanceof Prop) {
                // apply filter if need be
                setLocked(TYPE, ((Prop<?>) key).type);
            }
            // An unchanged value fires no events.
            if (Objects.equals(get(key),val)) return;
            d_props.setIfNotDefault(key, val);
            
            // Any change can alter validity, so both validity notifications follow the key's own
            // event.
            firePropChanged(key);
            firePropChanged(VALID);	            
            firePropChanged(VALIDITY);
        }
        finally {
            resume();
        }
    }
    
    /** 
     * Simple getter for a property.  Can use properties of type VALID which will essentially call isValid.
     * Everything else just gets the property from the props map d_props which holds everything.
     */
    public <T> T get( RProp<T> key ) {
        // Compared by identity; VALID is never stored in d_props.
        if( key == VALID ) {
            return (T) Boolean.valueOf( isValid() );
        }
        
    	return (T) d_props.get(key);
    }

    /**
     * Check if the action we are trying to create is valid or not. This does not check if this behavior action comes in the
     * correct order within a behavior or if there are two of these actions of the same type in the same behavior.
     * We are only checking the basic validity of the things we have, not at higher levels.
     */
    @Override
    public boolean isValid() {
        switch( get( TYPE ) ) {
        case WAIT_FOR_ASSISTANCE:
        	return true;
        case DETACH_ASSISTANTS:
        	return true;
        case ASSIST:
        	return get ( TEAM ) != null;
        }
        // Reached only for a type that has no case above.
        return false;
    }
    
    /**
     * Create the correct type of action requested.
     */
    @Override
    protected IBehaviorAction create(MerlinData data) {
        switch( get( TYPE ) ) {
        case WAIT_FOR_ASSISTANCE:
        	return new WaitForAssistance(get( TEAMS ));
        case DETACH_ASSISTANTS:
        	return new DetachAssistants();
        case ASSIST:
        	return new AssistOccupants(get (TEAM));
        }
        // Reached only for a type that has no case above.
        return null;
    }

    /**
     * For the ASSIST action with no team chosen, select the first available team.
     */
    @Override
    public void reset() {
		// select first in-scope team
		if( get( TYPE ) == Type.ASSIST && get( TEAM ) == null ) {
			// Teams come from the application's data, not from the builder's data argument.
			Collection<AssistedEvacTeam> teams = MerlinApp.getApp().getData().assistedEvacTeams.flatten(AssistedEvacTeam.class);
			if( !teams.isEmpty() ) {
				set( TEAM, teams.iterator().next() );
			}
		}		
	}
    
    /**
     * Use the name of the action that would be created.
     */
    @Override
    protected String getName(MerlinData data) {
        // Builds a throwaway action on every call just to read its name.
        return create(data).getName();
    }

    /**
     * Simply call the action to check its property
     */
    @Override
    protected boolean mustBeLast(MerlinData data) {
        return create(data).mustBeLast();
    }

    /**
     * Update that is called when some event occurs in the data world to which we client which to respond to.
     * We call the Super's Update first, and this just makes sure that we are up to date and checks things as
     * necessary. This largely checks if we have any teams which are removed and we reset the team we try to assist in if
     * it is that team removed.
     */
	@Override
	public void update(Events events) {
		super.update(events);

		// This set is edited in place below; no TEAMS change event is fired for these removals.
		Set<AssistedEvacTeam> teamsToWaitFor = get (TEAMS); 
		
    	Iterator<EventChannel<?>> teamIt = events.getAffectedChannels( AssistedEvacTeam.class ).iterator();
    	while( teamIt.hasNext() ) {
    		EventChannel<?> ec = teamIt.next();
    		for (AssistedEvacTeam removedTeam : (Set<AssistedEvacTeam>)ec.getRemovedObjs()) {
    			// Compared by identity. Clearing TEAM first lets reset pick the first remaining
    			// team.
    			if (get( TEAM ) == removedTeam) {
    				Type type = get( TYPE );
    				set( TEAM, null );
    				set( TYPE, type );
    				//resets to first team
    				reset();
    			}
    			// Applied whatever the current TYPE is, so a later switch to WAIT_FOR_ASSISTANCE
    			// does not list deleted teams.
    			teamsToWaitFor.remove(removedTeam);
    		}
    	}				
	}

	/**
	 * The various types of operations that an Assisted Evac Action Builder can deal with
	 */
    public static enum Type { 
    	/**Wait for Assistance action*/
    	WAIT_FOR_ASSISTANCE,
    	/**Detach Assistants action*/
    	DETACH_ASSISTANTS,
    	/**Assist Occupants action*/
        ASSIST
    }
    
    /** Props factory for controlling which action set the data applies to. */
    public static class Prop<T> extends RWProp<T> {
        /**
         * Tells setLocked which TYPE to switch to when this prop is set.
         */
        public final Type type;
        public Prop(Type type, Object key, Class<T> klass, T defVal) {
            super(key, klass, defVal);
            this.type = type;
        }
        public Prop(Type type, Object key, Class<T> klass) {
            super(key, klass);
            this.type = type;
        }
    }
}
