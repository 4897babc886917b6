package merlin;

/**
 * Unchecked and carries no message, so callers need not declare it.
 */
class EntryPointFactory$CannotTraceException extends RuntimeException {
    private static final long serialVersionUID = 1;
}
