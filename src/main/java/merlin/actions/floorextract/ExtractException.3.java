package merlin.actions.floorextract;

/** Exception type for problem with extraction. */
class ExtractException extends Exception {
	private static final long serialVersionUID = 7371118916953033117L;
	public final ExtractExceptionType type;
	/**
	 * The message comes from the type, so each type always gives the same text.
	 */
	public ExtractException(final ExtractExceptionType type) {
		super(type.msg);
		this.type = type;
	}
}
