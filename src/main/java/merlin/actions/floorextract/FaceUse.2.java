package merlin.actions.floorextract;

import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;

/**
 * Essentially an @{@link EdgeUse} but for faces, so it's a @{@link Face} and an orientation. This is because a @{@link Face} is bidirectional
 * and not directional like @{@link Edge}
 */
class FaceUse
{

	public final Face face;
	public final boolean positive;

	public FaceUse( final Face face, final boolean positive )
	{
		this.face = face;
		this.positive = positive;
	}

	/**
	 * For a negative use, returns a new EdgeUse running the opposite way so loop direction matches
	 * the flipped normal.
	 */
	public EdgeUse localEu( final EdgeUse eu )
	{
		if( positive )
		{
			return eu;
		}
		return new EdgeUse( eu.edge, !eu.orient );
	}
}
