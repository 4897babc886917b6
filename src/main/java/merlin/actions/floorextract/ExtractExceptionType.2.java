package merlin.actions.floorextract;

import merlin.Intl;

/**
 * Messages are localized once, when the enum is initialized.
 */
public enum ExtractExceptionType
{

	INVALIDSLOPE( Intl.intl( "The slope of the chosen face exceeds the maximum allowable slope." ) ),

	NOT_ENOUGH_HEAD_ROOM( Intl.intl( "There is insufficient head room at the chosen location." ) ),

	FAILED( Intl.intl( "A room cannot be extracted from the chosen location." ) );

	public final String msg;

	private ExtractExceptionType( final String m )
	{
		msg = m;
	}
}
