/*
 * Holds the fixed strings and numbers the connector shares. These are the names of the application
 * attributes it reads, system property names and values, OIM attribute and criteria values, OIM
 * service keys, and suggestion texts attached to configuration and response errors.
 */
package branobex.integration.oim;

/**
 * Constants used across the project.
 */
public class OIMConstant {

    /**
     * Keys of the connector's application attributes. targetAppConfiguration, for instance, is
     * read by OIMConnectorFacadeV2.getResources as a map whose keys name the application instances
     * to list.
     */
    public static final String ATTR_NAME_HOST = "host";
    public static final String ATTR_NAME_PORT = "port";
    public static final String ATTR_NAME_USERNAME = "username";
    public static final String ATTR_NAME_PASSWORD = "password";
    public static final String ATTR_NAME_PAGE_SIZE = "pageSize";
    public static final String ATTR_NAME_PROTOCOL = "protocol";
    public static final String ATTR_NAME_AGG_TARGET_ACCOUNTS = "aggregateTargetAccounts";
    public static final String ATTR_NAME_AGG_INACTIVE_USERS = "aggregateInactiveOimUsers";
    public static final String ATTR_NAME_CONFIG_PATH = "path";
    public static final String ATTR_NAME_RETRY_EXCEPTIONS = "retryableErrors";
    public static final String ATTR_NAME_TARGET_IDENTITY = "identityAttribute";
    public static final String ATTR_NAME_TARGET_APP_CONFIG = "targetAppConfiguration";
    public static final String ATTR_NAME_IS_ENTITLEMENT = "isEntitlement";

    public static final String SYS_PROP_NAME_APPSERVER_TYPE = "APPSERVER_TYPE";
    public static final String SYS_PROP_VALUE_APPSERVER_TYPE = "wls";
    public static final String SYS_PROP_NAME_LOGIN_CONFIG = "java.security.auth.login.config";

    /**
     * Used as the appInstanceName value with the EQUAL operator when application instances are
     * listed.
     */
    public static final String CRITERIA_VALUE_ANY = "*";
    public static final String OBJECT_TYPE_RESOURCE = "Resource";
    public static final String OIM_GROUP_NAME = "Groups.Group Name";
    public static final String OIM_MANAGER_LOGIN = "Manager Login";
    public static final String OIM_ORG_KEY = "Organizations.Key";
    public static final String PASSWORD = "Password";
    public static final String SCHEMA_ATT_TYPE_STRING = "string";
    public static final int DEFAULT_PAGE_SIZE = 500;
    public static final String USER_STATUS_ACTIVE = "Active";
    /**
     * When a target application's identity attribute equals this value, getObject parses the
     * requested identity as a numeric account key instead of searching the user's accounts.
     */
    public static final String TARGET_ACCOUNT_IDENTITY_ATTRIBUTE = "OIU_KEY";
    /**
     * Keys passed to OIMService.getService; provisioning and applicationInstance are the ones
     * OIMConnectorFacadeV2 casts to OIM API services.
     */
    public static final String SERVICE_USER_MANAGER = "userManager";
    public static final String SERVICE_ROLE_MANAGER = "roleManager";
    public static final String SERVICE_ORG_MANAGER = "organizationManager";
    public static final String SERVICE_PROVISIONING = "provisioning";
    public static final String SERVICE_APPLICATION_INSTANCE = "applicationInstance";
    public static final String SERVICE_ENTITLEMENT = "entitlementService";


    /**
     * Suggestion texts that OIMExceptionHandler passes alongside the error message when it builds
     * InvalidConfigurationException and InvalidResponseException.
     */
    public static final String SUGG_MESSAGE_JAR_NOT_PRESENT = "Ensure that required jars are present in java class path.";
    public static final String SUGG_MESSAGE_WRONG_USERNAME_PASSWORD  = " Ensure that User Name or password is correct and User is active.";
    public static final String SUGG_MESSAGE_INVALID_REQUIRED_PARAMETERS = "A) Ensure that required parameters are provided. B) " +
            "Ensure that Page Size is within 1 to 1000.";
    public static final String SUGG_MESSAGE_FILE_NOT_PRESENT = "Ensure that File path is correct and reachable and read permission is provided ";
    public static final String SUGG_MESSAGE_NETWORK_UNREACHABLE = "Ensure that OIM server is up and  smooth connectivity is present " +
            " between IdentityIQ AND OIM Server";
    public static final String SUGG_MESSAGE_TARGET_ACCOUNT_CREATE_FAILED = "A) Ensure that mandatory parameters are provided. " +
            "B) Ensure that mandatory parameters are having correct value. C) For more details please check the OIM server logs";
}
