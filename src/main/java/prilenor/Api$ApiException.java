/*
 * Checked exception for command failures. The Api turns it into a -1 result whose text is the
 * exception's message, so messages reach the client.
 */
package prilenor;

public class Api$ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public Api$ApiException() {
        super();
    }

    public Api$ApiException(String message) {
        super(message);
    }

    public Api$ApiException(Throwable cause) {
        super(cause);
    }

    public Api$ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
