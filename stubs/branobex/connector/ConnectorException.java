/*
 * Stand-in for the host's API: the connector's failure, with an optional suggestion for the user
 * that is shown in the message.
 */
package branobex.connector;

import branobex.tools.GeneralException;

public class ConnectorException extends GeneralException {

    private String suggestion;

    public ConnectorException() {
    }

    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(Throwable cause) {
        super(cause);
    }

    public ConnectorException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectorException(String message, String suggestion, Throwable cause) {
        super(message, cause);
        this.suggestion = suggestion;
    }

    public String getSuggestion() {
        return suggestion;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        return suggestion == null ? message : message + " Suggestion: " + suggestion;
    }
}
