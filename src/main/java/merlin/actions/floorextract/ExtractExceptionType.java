/*
 * Kinds of room-extraction failure. Each constant holds a user-facing message, passed through
 * Intl.intl when the enum loads, which ExtractException uses as its exception message.
 */
package merlin.actions.floorextract;

import merlin.Intl;

public enum ExtractExceptionType {
    INVALIDSLOPE(Intl.intl("The slope of the chosen face exceeds the maximum allowable slope.")),

    NOT_ENOUGH_HEAD_ROOM(Intl.intl("There is insufficient head room at the chosen location.")),

    FAILED(Intl.intl("A room cannot be extracted from the chosen location.")),

    NO_VALID_FACES(Intl.intl("There was no geometry matching the specified criteria."));

    public final String msg;

    private ExtractExceptionType(String msg) {
        this.msg = msg;
    }
}
