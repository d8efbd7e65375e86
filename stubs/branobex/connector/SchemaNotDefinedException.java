/*
 * Stand-in for the host's API: the application has no schema for the object type.
 */
package branobex.connector;

public class SchemaNotDefinedException extends ConnectorException {

    public SchemaNotDefinedException(String message, String suggestion, Throwable cause) {
        super(message, suggestion, cause);
    }
}
