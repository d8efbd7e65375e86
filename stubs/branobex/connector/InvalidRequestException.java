/*
 * Stand-in for the host's API: the request cannot be carried out.
 */
package branobex.connector;

public class InvalidRequestException extends ConnectorException {

    public InvalidRequestException(String message) {
        super(message);
    }

    public InvalidRequestException(String message, String suggestion, Throwable cause) {
        super(message, suggestion, cause);
    }
}
