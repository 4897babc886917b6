package merlin.builders;

import java.awt.Component;
import java.util.Collections;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

/**
 * This class creates an agent. This class functions as a utility to mediate between an occupied
 * location drop and a call to {@link EgressAgent#EgressAgent(OccProfile, Behavior, long)}. It also
 * enforces the awareness of compartment shapes. Methods on this class whould be called in the
 * following order:
 * <ol>
 * <li>Set the {@link OccProfile} selection using a combobox</li>
 * <li>Set the {@link Behavior} selection using a combobox</li>
 * <li>After a location has been selected, call {@link #setLocation(UnitPoint3D)} and then
 * {@link #createAndAddAgent(Component)}</li>
 * </ol>
 * 
 */
public class AgentDropper extends MerlinProps implements IEventObserver
{
	public static final Object		NAME_CHANGED			= "AgentDropper.NAME_CHANGED";						//$NON-NLS-1$
	public static final Object		LOC_CHANGED				= "AgentDropper.LOC_CHANGED";						//$NON-NLS-1$
	public static final Object		CREATE_AGENT			= "AgentDropper.CREATE_AGENT";						//$NON-NLS-1$
	public static final Object		PROFILE_CHANGED		= "AgentDropper.PROFILE_CHANGED";					//$NON-NLS-1$
	public static final Object		BEHAVIOR_CHANGED	= "AgentDropper.BEHAVIOR_CHANGED";						//$NON-NLS-1$

	final MerlinData							d_data;
	private String								d_name;
	/**
	 * Stays at the origin, in meters, until a location is set.
	 */
	private UnitPoint3D						d_location						= new UnitPoint3D( 0, 0, 0,
																																SI.METER );
	private IEgressOccupiable			d_room								= null;
	private OccProfile						d_parentProfile;								// prototype profile for the current profile
	private OccProfile						d_currentProfile;								// specific profile used for the current agent
	private Behavior							d_behavior;
	/**
	 * Seeds the sampling of the current profile's values, such as orientation. It is replaced
	 * after each agent is created.
	 */
	private long									d_profileSeed					= MerlinUtil.newSeed();

	/** create a new dropper */
	@SuppressWarnings( "unchecked" )
	public AgentDropper( final MerlinData data )
	{
		// The data must hold at least one profile and one behavior, because next() on an empty
		// collection throws NoSuchElementException.
		d_data = data;

		// initialize profile
		d_parentProfile = (OccProfile) d_data.profiles.getMembers().iterator().next();
		// Per-agent settings go on this child profile, so the prototype is never modified.
		d_currentProfile = new OccProfile( d_parentProfile );

		// initialize behavior
		d_behavior = (Behavior) d_data.behaviors.getMembers().iterator().next();

		d_name = null;
		
		// Observes all data events so a removed profile or behavior can be replaced.
		d_data.getEvents().addObserver( this );
	}

	public MerlinData getData()
	{
		return d_data;
	}

	/**
	 * Sets the parent profile of the profile used for the current agent. The parent prototype is not
	 * modified. Fires {@value #PROFILE_CHANGED}.
	 */
	public void setProfile( OccProfile profile )
	{
		if( !lock() )
		{
			return;
		}

		d_parentProfile = profile;

		// reset current profile
		d_currentProfile.setProfParent( d_parentProfile );

		firePropChanged( PROFILE_CHANGED );
		release();
	}

	/** @return profile that will be used and modified for the current agent */
	public OccProfile getProfile()
	{
		return d_currentProfile;
	}

	/** @return profile prototype */
	public OccProfile getParentProfile()
	{
		return d_parentProfile;
	}

	/**
	 * Sets the behavior model for this agent dropper. Fires {@value #BEHAVIOR_CHANGED}.
	 */
	public void setBehavior( Behavior behavior )
	{
		if( !lock() )
		{
			return;
		}
		d_behavior = behavior;
		firePropChanged( BEHAVIOR_CHANGED );
		release();
	}

	/** @return behavior that will be used for the current agent */
	public Behavior getBehavior()
	{
		return d_behavior;
	}

	/** Replaces the parent profile or behavior when it has been removed from the data. */
	@SuppressWarnings( "unchecked" )
	@Override
	public void update( final Events events )
	{
		// A removed prototype is replaced by the first remaining profile. At least one must
		// remain.
		if( events.getEvents( OccProfile.class ).getRemovedObjs().contains( d_parentProfile ) )
		{
			setProfile( d_data.profiles.getDeepMembers( OccProfile.class ).iterator().next() );

		}

		if( events.getEvents( Behavior.class ).getRemovedObjs().contains( d_behavior ) )
		{
			setBehavior( d_data.behaviors.getDeepMembers( Behavior.class ).iterator().next() );

		}
	}

	public long getProfileSeed()
	{
		return d_profileSeed;
	}

	/** @return if this agent dropper has been set up for valid placement */
	public boolean canCreate()
	{
		return d_room != null;
	}

	/** Sets the name of this dropper. Fires {@value #NAME_CHANGED}. */
	public void setName( final String name )
	{
		if( !lock() )
		{
			return;
		}

		d_name = name;

		firePropChanged( NAME_CHANGED );
		release();
	}

	public String getName()
	{
		return d_name;
	}

	public Pair<IEgressOccupiable, UnitPoint3D> findRoom( final UnitPoint3D p )
	{
		// The shoulder width is the profile's maximum diameter, in geometry length units.
		return findRoom( p, getShoulderWidth().get( Geometry.LENGTH_UNIT ) );
	}

	public Pair<IEgressOccupiable, UnitPoint3D> findRoom( final UnitPoint3D p, double shoulder )
	{
		final int startVertex = 8;

		double orientation = getOrientation().getValue( SI.RADIAN );
		Predicate roomFilter = EgressAgent.getRoomFilter( d_currentProfile );
		OccLocation loc = d_data.findValidOccLocation( d_currentProfile.getProperty( OccProfile.PROP_SHAPE ),
				p.getPoint3dValue( Geometry.LENGTH_UNIT ), getShoulderWidth(), shoulder, orientation,
				startVertex, roomFilter, Predicates.alwaysFalse() );

		// Null when there is no room, the spot overlaps agents or walls, or the room filter fails.
		if( loc.room == null || loc.isOverlappingAgents() || loc.overlapsWalls || loc.failsFilter )
		{
			return null;
		}

		// The found point is converted back to the unit of the caller's point.
		return new Pair<IEgressOccupiable, UnitPoint3D>( loc.room, UnitPoint3D.convert( loc.point,
				Geometry.LENGTH_UNIT, p.getUnit() ) );

	}

	/** Sets the exact location the new agent will be placed at. Fires {@value #LOC_CHANGED}. */
	public void setLocation( final IEgressOccupiable room, final UnitPoint3D p )
	{
		// Takes no lock itself. setLocation(UnitPoint3D) calls it while holding the lock.
		d_location = p;
		d_room = room;
		firePropChanged( LOC_CHANGED );
	}

	/**
	 * Sets the location from a single point, and then finds the occ region that contains the drop
	 * location.
	 */
	public void setLocation( final UnitPoint3D p )
	{
		if( !lock() )
		{
			return;
		}

		try
		{
			final Pair<IEgressOccupiable, UnitPoint3D> roomPoint = findRoom( p );
			if( roomPoint == null )
			{
				// Keeps the raw point but clears the room, so canCreate() and createAgent() refuse
				// it.
				setLocation( null, p );
			}
			else
			{
				setLocation( roomPoint.v1, roomPoint.v2 );
			}
		}
		finally
		{
			release();
		}
	}

	/**
	 * Sets the initial orientation value for the pedestrian that will be created. Fires
	 * {@value #PROFILE_CHANGED}
	 */
	public void setOrientation( final UnitDouble orient )
	{
		if( !lock() )
		{
			return;
		}

		// current profile is guarenteed to be non-null
		d_currentProfile.setProp( OccProfile.PROP_INIT_ORIENT, new ConstantCurve( orient ) );
		firePropChanged( PROFILE_CHANGED );
		release();
	}

	/** Removes the orientation property on the current profile, causing it to inherit the orientation
	 * value from the parent profile. Fires {@value #PROFILE_CHANGED} */
	public void removeOrientation()
	{
		if( !lock() )
		{
			return;
		}

		// current profile is guarenteed to be non-null
		d_currentProfile.remove( OccProfile.PROP_INIT_ORIENT );
		firePropChanged( PROFILE_CHANGED );
		release();
	}

	/** @return exact location of desired placement */
	public UnitPoint3D getLocation()
	{
		return d_location;
	}

	/**
	 * @return room that contains the drop location, or null if none was found
	 */
	public IEgressOccupiable getRoom()
	{
		return d_room;
	}

	/** @return the occ location this agent dropper is targeting */
	public OccLocation getOccLocation()
	{
		// Empty overlap list and false flags; the point is in geometry length units.
		return new OccLocation( d_room, Collections.EMPTY_LIST, false, false,
				d_location.getPoint3dValue( Geometry.LENGTH_UNIT ) );
	}

	/** @return the shoulder width of this dropper, the maximum of the profile's diameter curve. */
	public UnitDouble getShoulderWidth()
	{
		// Assumes the diameter property holds an ICurve.
		return d_currentProfile.getProperty( OccProfile.PROP_DIAMETER ).getMax();
	}

	/** @return the orientation of this agent as specified by the current profile */
	public UnitDouble getOrientation()
	{
		// Both seed arguments use the same seed, so the orientation stays the same until the seed
		// is replaced.
		return d_currentProfile.toOccValue( OccProfile.PROP_INIT_ORIENT, d_profileSeed, d_profileSeed );
	}

	/** @return the geometric sholder width associated with this dropper */
	public UnitDouble getGeomShoulderWidth()
	{
		return getProfile().getProperty( OccProfile.PROP_GEOM_DIAMETER );
	}

	/** Reset the contents of this dropper */
	public void reset()
	{
		// Only the local orientation is cleared. Name, location, room, profile and behavior are
		// kept.
		removeOrientation();
	}

	/**
	 * @param prop
	 * @return true if the property has been defined locally on this occ.
	 */
	public boolean isDefinedLocally( Prop<?> prop )
	{
		return d_currentProfile.isDefinedLocally( prop );
	}

	/**
	 * Creates and returns an agent based on the current input profile and drop location. This method
	 * does not perform demand checks, but rather creates a new agent.
	 * 
	 * @return agent as described above, or null if the current drop state is invalid.
	 */
	public EgressAgent createAgent()
	{
		// With no room, no agent is created.
		if( d_room == null )
		{
			return null;
		}

		/* create new agent */
		EgressAgent occ = new EgressAgent( d_currentProfile, d_behavior, d_profileSeed );
		occ.setName( d_data.occNameGen.nextName( false ) );
		occ.setLocation( getOccLocation() );
		return occ;
	}

	/**
	 * Creates an agent and adds it to the data as an undoable operation, selecting it, then prepares
	 * a fresh profile for the next agent.
	 * 
	 * @param parent
	 *          component used to instantiate any necessary dialogs
	 */
	public void createAndAddAgent( final Component parent )
	{
		final EgressAgent agent = createAgent();
		if( agent == null )
		{
			return;
		}

		// backup orientation property
		final boolean hasOrientation = isDefinedLocally( OccProfile.PROP_INIT_ORIENT );
		// Read before the seed and profile are replaced, because the value is sampled with the
		// current seed and the override lives on the old profile.
		final UnitDouble orientation = getOrientation();

		// reset the profile seed
		d_profileSeed = MerlinUtil.newSeed();
		// The new agent was built with the old profile object. Each agent gets its own profile and
		// seed.
		d_currentProfile = new OccProfile( d_parentProfile );

		// add orientation to reset profile if necessary
		if( hasOrientation )
		{
			// Re-applied as a constant, so the next agent starts with the same orientation.
			setOrientation( orientation );
		}

		UIHook.run( parent, "AgentDropper.createAndAddAgent", new AMerlinOp() //$NON-NLS-1$
		{
			@Override
			public void run( final MerlinApp app, final MerlinData data )
			{
				try( final WriteLock lock = data.lockWrite() )
				{
					/* setup undo */
					Undo.begin( Intl.intl( "New Occupant" ) ); //$NON-NLS-1$
					// The undo entry that deletes the agent is recorded before the add, and the
					// selection is saved before it is changed.
					Undo.insertUndoEntry_delete( d_data, d_data.agents, agent );

					d_data.agents.add( agent );

					Undo.insertUndoEntry_restoreSelection( d_data );
					d_data.selection.set( agent );
					
					Undo.end(data);
				}
			}
		}, 4 );


		// Pausing wraps CREATE_AGENT in its own batch for observers.
		pause();
		firePropChanged( CREATE_AGENT );
		resume();
	}
}
