/*
 * Holds the settings used to scatter a new group of occupants over regions: count, spacing,
 * profile and behavior distributions, and the group name. Each setter goes on only if lock()
 * succeeds, then stores the value, fires its own change key and releases, so a refused lock drops
 * the change. As an event observer it removes deleted profiles and behaviors from the two
 * distributions. create copies the chosen count into the occupancy spec and queues an operation
 * that adds the occupants and records the group name.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collection;
import java.util.Map;
import java.util.Random;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddOccupants;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.scripting.Behavior;
import merlin.mv.tools.NewAgentRegionTool;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

public class AgentRegionDropper extends MerlinProps implements IEventObserver, IPropertySet {
	public static final Object COUNT_CHANGED 		= "AgentRectDropper.COUNT_CHANGED";
	public static final Object SPACING_CHANGED 		= "AgentRectDropper.SPACING_CHANGED";
	public static final Object PROFILE_CHANGED		= "AgentRectDropper.PROFILE_CHANGED";
	public static final Object BEHAVIOR_CHANGED		= "AgentRectDropper.BEHAVIOR_CHANGED";
	public static final Object NAME_CHANGED			= "AgentRectDropper.NAME_CHANGED";
	
	private final MerlinData d_data;
	
	OccupancySpec d_occupancy;
	UnitDouble d_searchTimeout = new UnitDouble(0.125, SI.SECOND);
	int d_maxNumTries=200;
	IUrn<OccProfile> d_profileDist;
	IUrn<Behavior> d_behaviorDist;
	private IOccCount d_occType;

	// base used when generating occupant group names
	private String d_nameGenBase = Intl.intl("AddToRectTool") + "_";
	/**
	 * Field initializers and the instance block below run in textual order, so d_nameGenBase is
	 * set before the generator is built, and the generator exists before d_currentName is drawn
	 * from it.
	 */
	final NameGenerator d_nameGenerator = new NameGenerator(d_nameGenBase);
	// name given to the next group of added occupants; can be replaced through updateName
	String d_currentName; {
		d_currentName = d_nameGenerator.generateName();
	}
	
	public AgentRegionDropper(MerlinData data, NewAgentRegionTool newAgentRegionTool) {
		d_data = data;
		// The spec comes from the data and is changed in place here: its count is forced to a
		// constant 10 and its spacing to 1.
		d_occupancy = d_data.getDefaultOccupancySpec();
		
		// make sure to set these as a constant amounts.
		d_occupancy.setOccCount( new ConstOccCount(10) );
		d_occupancy.setSpacing(1);

		// The count chosen through setOccCount is kept here and reaches d_occupancy only when
		// fixOccSpec runs at the start of create.
		d_occType = new ConstOccCount( 10 );		
		
		// start with the first profile
		OccProfile defaultOccProfile = d_data.profiles.getMembers(OccProfile.class).iterator().next();
		d_profileDist = new Urn<OccProfile>(defaultOccProfile);
		
		// start with the first behavior
		Behavior defaultBehaviour = d_data.behaviors.getMembers( Behavior.class ).iterator().next();
		d_behaviorDist = new Urn<Behavior>( defaultBehaviour );
		
		d_data.getEvents().addObserver( this );
	}
	
	@Override
	public void update(Events events) {
		d_profileDist = updateDist( events, d_profileDist, OccProfile.class, d_data.profiles.getDeepMembers(OccProfile.class) );
		d_behaviorDist = updateDist( events, d_behaviorDist, Behavior.class, d_data.behaviors.getDeepMembers( Behavior.class ) );
	}

	private static <T> IUrn<T> updateDist( Events events, 
									IUrn<T> dist, 
									Class<T> klass, 
									Collection<T> reachableOnes) {
		Map<T,Double> weights = dist.getWeights();
		// removeAll returns true only when a removed object actually had a weight, so weight is
		// redistributed only in that case.
		if( weights.keySet().removeAll( events.getEvents( klass ).getRemovedObjs() ) ) {
			// if the weighting we have is no longer valid then we have to reassign the weights somehow
			// so just go ahead and give the missing weight to the first one
			double sum = sum(weights.values());
			// If the check of the remaining sum against 1 passes, the first reachable object gets
			// whatever brings the total back to 1. Example: with {A:0.5, B:0.5}, removing B leaves
			// a sum of 0.5, and if A is first, A becomes 1 - (0.5 - 0.5) = 1. If A was removed
			// instead and C, with no weight, is first, C gets 1 - (0.5 - 0) = 0.5.
			if( theUtil.lt( sum, 1, 0.000001 ) ) {
				assert !reachableOnes.isEmpty();
				T firstOne = reachableOnes.iterator().next();
				
				weights.put( firstOne, 1 - ( sum - (weights.containsKey( firstOne ) ? weights.get( firstOne ) : 0)));
			}
		}
		return UrnUtil.newUrn(weights);
	}

	private static double sum( Collection<Double> vals) {
		double d=0;
		for( Double val : vals) {
			d += val;
		}
		return d;
	}

	public IUrn<OccProfile> getProfileDist() {
		return d_profileDist;
	}

	public void setProfileDist(IUrn<OccProfile> profileDist) {
		// A failed lock returns without storing or firing, and release runs only after a
		// successful lock; the other setters follow the same pattern.
		if( !lock() ) {
			return;
		}
		d_profileDist = profileDist;
		firePropChanged( PROFILE_CHANGED );
		release();		
	}

	public IUrn<Behavior> getBehaviorDist() {
		return d_behaviorDist;
	}

	public void setBehaviorDist(IUrn<Behavior> behaviorDist) {
		if( !lock() ) {
			return;
		}
		d_behaviorDist = behaviorDist;
		firePropChanged( BEHAVIOR_CHANGED );
		release();
	}

	public IOccCount getOccCount() {
		return d_occType;
	}

	public void setOccCount( IOccCount occType ) {
		if( !lock() ) {
			return;
		}
		d_occType = occType;
		firePropChanged( COUNT_CHANGED );
		release();
	}
	
	public int getSpacing() {
		return d_occupancy.getSpacing();
	}
	
	public void setSpacing( int spacing ) {		
		if( !lock() ) {
			return;
		}
		// Unlike the count, spacing is written straight into d_occupancy.
		d_occupancy.setSpacing( spacing );
		firePropChanged( SPACING_CHANGED );
		release();						
	}
	
	public String getName() {
		// Returns a freshly generated name from the generator, not d_currentName.
		return d_nameGenerator.generateName();
	}
	
	public void updateName( String name ) {
		d_currentName = name;
	}

	private void fixOccSpec() {
		d_occupancy.setOccCount( d_occType );
	}

	public void create( Component c, Collection<Model> models ) {
		// Runs before the operation is queued so that d_occupancy carries the count last set
		// through setOccCount.
		fixOccSpec();
		
		UIHook.run( c, "AgentRectDropper.createRect", 
				new AMerlinOp() {
					public void run( MerlinApp app, MerlinData d ) {
						// A name the generator already has registered, whether generated or given
						// through updateName, is replaced by the one generateValidName derives
						// from it.
						if( d_nameGenerator.isRegistered( d_currentName ) ) {
							d_currentName = d_nameGenerator.generateValidName( d_currentName );							
						}
						Random random = new Random();
						try {
							AddOccupants.addOccupants( app, d, random, d_searchTimeout, d_maxNumTries, 
									models, 
									d_occupancy, 
									d_profileDist, 
									d_behaviorDist, 
									d_currentName );
							// Only a name equal to what generateName returns at this point is
							// registered; a custom name from updateName is used without being
							// registered.
							if( d_currentName.equals(d_nameGenerator.generateName() ) ) {
								d_nameGenerator.registerName( d_currentName );
							} 
						}
						catch( CancelledException CE ) {
							// A cancelled add leaves d_currentName unregistered and skips
							// NAME_CHANGED.
							return;
						}
						firePropChanged( NAME_CHANGED );
					}
					
				}, 
				4 );				
	}
}
