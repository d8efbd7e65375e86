/*
 * Stand-in for the host's API (the identity-governance server that loads the connector): the
 * host's base checked exception.
 */
package branobex.tools;

public class GeneralException extends Exception {

    public GeneralException() {
    }

    public GeneralException(String message) {
        super(message);
    }

    public GeneralException(Throwable cause) {
        super(cause);
    }

    public GeneralException(String message, Throwable cause) {
        super(message, cause);
    }
}
