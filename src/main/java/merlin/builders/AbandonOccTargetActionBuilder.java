/*
 * Builds abandon-occupant-targets behavior actions by copying this builder's WHICH property into a
 * fresh action; it is always valid, has nothing to reset, and reads its name and last-position
 * rule off a throwaway action.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.AbandonOccTargets;

public class AbandonOccTargetActionBuilder extends ABehaviorActionBuilder
{

	public AbandonOccTargetActionBuilder( final MerlinData data )
	{
		super( data );
	}

	@Override
	protected AbandonOccTargets create( MerlinData data )
	{
		AbandonOccTargets action = new AbandonOccTargets();
		action.set( AbandonOccTargets.WHICH, this.get( AbandonOccTargets.WHICH) );

		return action;
	}


	@Override
	protected void reset()
	{
	}

	@Override
	public boolean isValid()
	{
		return true;
	}

	@Override
	protected String getName( MerlinData data )
	{
		// The action built here only answers the query and is never committed.
		return create( data ).getName();
	}

	@Override
	protected boolean mustBeLast( MerlinData data )
	{
		return create( data ).mustBeLast();
	}
	
}
