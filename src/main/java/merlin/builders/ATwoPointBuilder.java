package merlin.builders;

import java.awt.Component;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;

/**
 * This abstract class encapsulates a standard two point geometry builder. It manages setting of P1
 * and P2, which is the standard method for adding planar geometry (lines, bounding, recs, etc).
 */
public abstract class ATwoPointBuilder extends PlanarGeomBuilder
{
	/** create-type property; fires with new point values */
	public static final Object	P1_SET			= "ATwoPointBuilder.P1_SET";											//$NON-NLS-1$
	
	/** create-type property; fires with new point values */
	public static final Object	P2_SET			= "ATwoPointBuilder.P2_SET";											//$NON-NLS-1$
	
	/** absolute point 1 */
	private Point2d							d_p1				= null;
	
	/** absolute point 2 */
	private Point2d							d_p2				= null;
	
	/**
	 * A point can be set without being committed, for example while it is still moving. The
	 * committed flags decide whether the build can begin or complete.
	 */
	private boolean							d_p1Committed	= false;
	private boolean							d_p2Committed	= false;
	
	/**
	 * Creates a new two point builder
	 * 
	 * @param data
	 *          Data that the builder will use (used, for example, as context for snap targets).
	 * @param plane
	 *          WorkingPlane that all geometry will be constrained to
	 * @param parent
	 *          Other geometry builder necessary to place this object. Can be null.
	 */
	public ATwoPointBuilder( final MerlinData data, final WorkingPlane plane, final IGeomBuilder parent )
	{
		super( data, plane, parent );
		
		// Called from the constructor, so a subclass override runs before that subclass's own
		// field initializers.
		reset();
	}
	
	/**
	 * Sets the first point of the builder. The given point is deep copied, no modifications are made
	 * to it. The method is thread safe.
	 * <p>
	 * A p1 that is <i>committed</i> is considered stable. Other operations (such as the creation of
	 * sublines) may rely on a committed p1 to be stationary. Thus, committing p1 should be done with
	 * care.
	 * </p>
	 * 
	 * @param p1
	 *          Point 1
	 * @param commit
	 *          if true, then this point is "committed" in the builder
	 */
	public void setP1( final Point2d p1, final boolean commit )
	{
		if( !lock() )
		{
			return;
		}
		
		// The copy keeps later changes to the caller's point from moving the stored one.
		d_p1 = new Point2d( p1 );
		d_p1Committed = commit;
		
		firePropChanged( P1_SET );
		release();
	}
	
	/**
	 * Commits the current P1 point of the builder without changing its value.
	 * 
	 * @param commit
	 *          if true, then this point is "committed" in the builder
	 * @return true if p1 has a defined state, false otherwise
	 */
	public boolean commitP1( final boolean commit )
	{
		// With no point yet, nothing changes and no event fires.
		if( d_p1 == null )
		{
			return false;
		}
		d_p1Committed = commit;
		firePropChanged( P1_SET );
		return true;
	}
	
	public boolean isP1Committed()
	{
		return d_p1Committed;
	}
	
	public Point2d getP1()
	{
		return d_p1;
	}
	
	/**
	 * Sets the second point of the builder. The given point is deep copied, no modifications are made
	 * to it. The method is thread safe.
	 * <p>
	 * A p2 that is <i>committed</i> is considered stable. Other operations (such as the creation of
	 * sublines) may rely on a committed p2 to be stationary. Thus, committing p2 should be done with
	 * care.
	 * </p>
	 * 
	 * @param p2
	 *          Point 2
	 * @param commit
	 *          if true, then this point is "committed" in the builder
	 */
	public void setP2( final Point2d p2, final boolean commit )
	{
		if( !lock() )
		{
			return;
		}
		
		d_p2 = new Point2d( p2 );
		d_p2Committed = commit;
		
		firePropChanged( P2_SET );
		release();
	}
	
	/**
	 * Commits the current P2 point of the builder without changing its value.
	 * 
	 * @param commit
	 *          if true, then this point is "committed" in the builder
	 * @return true if p2 has a defined state, false otherwise
	 */
	public boolean commitP2( final boolean commit )
	{
		if( d_p2 == null )
		{
			return false;
		}
		d_p2Committed = commit;
		firePropChanged( P2_SET );
		return true;
	}
	
	public boolean isP2Committed()
	{
		return d_p2Committed;
	}
	
	public Point2d getP2()
	{
		return d_p2;
	}
	
	/* IMPLEMENTATION METHODS ---------------------------------------------------------------- */
	
	@Override
	public boolean isReadyToBegin()
	{
		// Ready to begin only while neither point is committed.
		return !d_p1Committed && !d_p2Committed;
	}
	
	public boolean isComplete()
	{
		return d_p1Committed && d_p2Committed;
	}
	
	/**
	 * The points must differ, so a zero-length segment cannot complete. Committed points are never
	 * null: both setters store a point, and commitP1/commitP2 refuse a null one.
	 */
	public boolean canComplete()
	{
		/* both points committed and distinct */
		return d_p1Committed && d_p2Committed && !d_p2.equals( d_p1 );
	}
	
	public boolean canCancel()
	{
		return !isComplete();
	}
	
	/**
	 * Adds the geometry described by this builder, resets the builder and fires {@link #COMPLETED}.
	 * 
	 * @param parent
	 *          Parent Component for modal dialogs
	 */
	public void complete( final Component parent )
	{
		// Reset runs before COMPLETED, so observers see an empty builder.
		assert canComplete();
		super.addGeom( parent );
		reset();
		firePropChanged( COMPLETED );
	}
	
	@Override
	public void reset()
	{
		// Fires no property change.
		d_p1 = null;
		d_p2 = null;
		d_p1Committed = false;
		d_p2Committed = false;
	}
}
