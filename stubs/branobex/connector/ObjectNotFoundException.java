/*
 * Stand-in for the host's API: the object asked for does not exist.
 */
package branobex.connector;

public class ObjectNotFoundException extends ConnectorException {

    public ObjectNotFoundException() {
    }

    public ObjectNotFoundException(String message) {
        super(message);
    }

    public ObjectNotFoundException(String message, String suggestion, Throwable cause) {
        super(message, suggestion, cause);
    }
}
