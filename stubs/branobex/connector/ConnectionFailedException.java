/*
 * Stand-in for the host's API: the server could not be reached.
 */
package branobex.connector;

public class ConnectionFailedException extends ConnectorException {

    public ConnectionFailedException(String message, String suggestion, Throwable cause) {
        super(message, suggestion, cause);
    }
}
