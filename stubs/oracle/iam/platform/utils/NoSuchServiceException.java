/*
 * Stand-in for OIM's Java client API, written from the connector's calls: the client serves no such service.
 */
package oracle.iam.platform.utils;

public class NoSuchServiceException extends RuntimeException {

    public NoSuchServiceException(String message) {
        super(message);
    }
}
