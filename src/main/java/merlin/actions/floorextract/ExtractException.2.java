package merlin.actions.floorextract;

class ExtractException extends Exception
{
	private static final long serialVersionUID = -3400828575517731920L;

	public final ExtractExceptionType type;

	/**
	 * The message is the type's localized text, shown to the user as is.
	 */
	public ExtractException( final ExtractExceptionType type )
	{
		super( type.msg );
		this.type = type;
	}
}
