/*
 * Stand-in for the host's API: the connector's settings are wrong.
 */
package branobex.connector;

public class InvalidConfigurationException extends ConnectorException {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidConfigurationException(String message, String suggestion, Throwable cause) {
        super(message, suggestion, cause);
    }
}
