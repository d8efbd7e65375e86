/*
 * Converts any throwable raised while working with OIM into a ConnectorException subtype. The
 * subtype is chosen by substrings of the throwable's toString, and the suggestion text by its
 * class. handleException never returns normally: configuration matches are checked first and their
 * handler always throws, so a throwable matching both lists becomes an
 * InvalidConfigurationException. Response matches come next, and anything else becomes a plain
 * ConnectorException wrapping the original.
 */
package branobex.integration.oim;

import java.util.Arrays;
import java.util.List;

import javax.security.auth.login.LoginException;

import oracle.iam.platform.utils.NoSuchServiceException;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.InvalidResponseException;

public class OIMExceptionHandler {

    /**
     * Each entry is matched with contains against the full toString, class name included, so an
     * entry may be any fragment of that text.
     */
    private static final List<String> invalidConfigurationExceptionList =
            Arrays.asList("oracle/iam/platform/utils/NoSuchServiceException"
            , "No LoginModule found for weblogic.security.auth.login.UsernamePasswordLoginModule"
            , "oracle.iam.platform.utils.NoSuchServiceException: java.lang.reflect.InvocationTargetException"
            , "java.lang.NoClassDefFoundError: org/springframework/jndi/JndiTemplate"
                    , "java.lang.NoClassDefFoundError: org/apache/commons/logging/LogFactory"
                    , "java.lang.NoClassDefFoundError: oracle/jrf/PortabilityLayerException"
                    , "java.lang.NoClassDefFoundError: oracle/idm/diagnostics/common/util/Env"
                    , "java.lang.NoClassDefFoundError: oracle/idm/diagnostics/client/ContextSensitiveLogger"
                    , "java.lang.NoClassDefFoundError: oracle/idm/diagnostics/client/ContextSensitiveLogger"
                    , "(No such file or directory)"
                    , "javax.security.auth.login.LoginException: java.lang.SecurityException: User failed to be authenticated."
                    , "config parameters are invalid"
                    , "The value of the attribute usr_deprovisioning_date is not of the required type Date."
                    , "oracle.iam.identity.exception.ValidationFailedException:"
            , "oracle.iam.identity.exception.UserCreateException"
            , "oracle.iam.identity.exception.AccessDeniedException"
            );

    private static final List<String> invalidResponseExceptionList = Arrays.asList("No available router to destination");

    public static void handleException(Throwable e) throws ConnectorException {
        String exceptionMessage = e.toString();

        boolean stringContainsItemFromList = invalidConfigurationExceptionList.stream().anyMatch(
                exceptionMessage::contains);

        if(stringContainsItemFromList) {
            handleInvalidConfigurationException(e, exceptionMessage);
        }


        stringContainsItemFromList = invalidResponseExceptionList.stream().anyMatch(
                exceptionMessage::contains);

        if(stringContainsItemFromList) {
            handleInvalidResponseException(e, exceptionMessage);
        }

        throw new ConnectorException(exceptionMessage, e);
    }

    /**
     * The tests run in order and the first match throws. For example, a LoginException whose
     * message is "java.lang.SecurityException: User failed to be authenticated." matches the list
     * and gets the user name and password suggestion. A file error containing "(No such file or
     * directory)" fits no instanceof test and gets no suggestion.
     */
    private static void handleInvalidConfigurationException(Throwable e, String exceptionMessage) throws ConnectorException {

        if(e instanceof NoClassDefFoundError || e instanceof NoSuchServiceException) {
            throw new InvalidConfigurationException(exceptionMessage, OIMConstant.SUGG_MESSAGE_JAR_NOT_PRESENT, e);
        }

        if(e instanceof LoginException) {
            throw new InvalidConfigurationException(exceptionMessage, OIMConstant.SUGG_MESSAGE_WRONG_USERNAME_PASSWORD, e);
        }

        // Reached only by a SecurityException or a subclass of it, not by a LoginException whose
        // message names one, since LoginException was tested first.
        if (e instanceof SecurityException) {
            throw new InvalidConfigurationException(exceptionMessage, OIMConstant.SUGG_MESSAGE_FILE_NOT_PRESENT, e);
        }

        if (e instanceof InvalidConfigurationException) {
            throw new InvalidConfigurationException(exceptionMessage, OIMConstant.SUGG_MESSAGE_INVALID_REQUIRED_PARAMETERS, e);
        }
        throw new InvalidConfigurationException(exceptionMessage, e);
    }

    /**
     * A LoginException whose text contains the router message gets the network suggestion; any
     * other match carries only the message.
     */
    private static void handleInvalidResponseException(Throwable e, String exceptionMessage) throws ConnectorException {

        if(e instanceof LoginException) {
            throw new InvalidResponseException(exceptionMessage, OIMConstant.SUGG_MESSAGE_NETWORK_UNREACHABLE, e);
        }
        throw new InvalidResponseException(exceptionMessage, e);
    }
}
