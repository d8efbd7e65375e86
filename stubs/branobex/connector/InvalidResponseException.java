/*
 * Stand-in for the host's API: the server answered with something unusable.
 */
package branobex.connector;

public class InvalidResponseException extends ConnectorException {

    public InvalidResponseException(String message) {
        super(message);
    }

    public InvalidResponseException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidResponseException(String message, String suggestion, Throwable cause) {
        super(message, suggestion, cause);
    }
}
