package merlin.actions.floorextract;

import merlin.Intl;

/**
 * Kinds of extraction failure. Each carries the localized text used as the exception message.
 */
public enum ExtractExceptionType {
	NO_VALID_FACES(Intl.intl("There was no geometry matching the specified criteria."));

	public final String msg;
	
	private ExtractExceptionType(String msg) {
		this.msg = msg;
	}
}
