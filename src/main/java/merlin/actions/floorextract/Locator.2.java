package merlin.actions.floorextract;

import java.util.Collection;
import java.util.function.Predicate;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

class Locator<T extends IDisplayableGeomSrc>
{

	@SuppressWarnings ( "unchecked" )
	public AABoxTest test = new AABoxTest( new AABox(), 1e-6 );

	public final CollResult<IDisplayableGeomSrc, T> result;

	public Locator( final Class<T> clazz, final Predicate<T> filter ) {
		this.result = new CollResult<>( clazz, filter );
	}

	/**
	 * Replaces the search box and clears earlier results, so each find starts empty; matches use a
	 * 1e-6 tolerance.
	 */
	final void reset( final AABox box )
	{
		test = new AABoxTest( box, 1e-6 );
		result.coll.clear();
	}

	public Collection<T> getResult()
	{
		return result.coll;
	}
}
