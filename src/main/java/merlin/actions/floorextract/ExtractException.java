/*
 * Checked exception for expected extraction failures; its message and type come from an
 * ExtractExceptionType constant.
 */
package merlin.actions.floorextract;

class ExtractException extends Exception {

    private static final long serialVersionUID = -920665007715600513L;

    public final ExtractExceptionType type;

    public ExtractException(ExtractExceptionType type) {
        super(type.msg);
        this.type = type;
    }
}
