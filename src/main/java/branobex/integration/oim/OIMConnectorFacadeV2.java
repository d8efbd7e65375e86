/*
 * Implements the connector operations against Oracle Identity Manager through the OIMService and
 * ProvisioningService helpers, both built from the owning connector. Each public operation logs in
 * through OIMService before doing any work, then reads OIM users, roles, accounts and application
 * instances or applies provisioning requests. Failures follow one pattern: a ConnectorException is
 * logged and rethrown as is, while any other exception is logged and handed to
 * OIMExceptionHandler, which turns it into a ConnectorException subtype. Proxy application
 * definitions are kept by name in a static map shared by every instance and thread.
 */
package branobex.integration.oim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.iam.identity.usermgmt.vo.User;
import oracle.iam.platform.entitymgr.vo.SearchCriteria;
import oracle.iam.provisioning.api.ApplicationInstanceService;
import oracle.iam.provisioning.vo.Account;
import oracle.iam.provisioning.vo.ApplicationInstance;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidRequestException;
import branobex.connector.InvalidResponseException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;

public class OIMConnectorFacadeV2 implements OIMConnectorFacade {

    /**
     * Supplies the target application, the system identity, the connector services and the retry
     * check, and the one-argument constructor passes it to both helpers.
     */
    private OIMConnector connector;
    private OIMService service;
    private ProvisioningService provisioningService;

    private static final Log log = LogFactory.getLog(OIMConnectorFacadeV2.class);

    /**
     * Keyed by application name and synchronized for single reads and writes;
     * getProxiedApplication adds its own class-wide lock so only one thread at a time builds a
     * definition. This class only adds entries, so a cached definition lasts as long as the class
     * is loaded.
     */
    private static Map<String, Application> applicationCache = Collections.synchronizedMap(new HashMap<String, Application>());

    public OIMConnectorFacadeV2(OIMConnector connector) {
        this.connector = connector;
        service = new OIMService(connector);
        provisioningService = new ProvisioningService(connector);
    }

    /**
     * Leaves connector, service and provisioningService null, so the operations below that use
     * them cannot run on an instance made this way.
     */
    public OIMConnectorFacadeV2() {

    }

    /**
     * A successful login is the whole test. OIMExceptionHandler.handleException always throws, so
     * neither catch branch lets the method return normally.
     */
    @Override
    public void testConfiguration() throws ConnectorException {
        try {
            log.debug("Thread number : " + Thread.currentThread().getId());
            service.login();
            log.debug("Test connection is Successful");
        } catch (ConnectorException e) {
            log.error("Test connection failed due to error : " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            log.error("Test connection failed due to error : " + e.getMessage(), e);
            OIMExceptionHandler.handleException(e);
        }

    }

    /**
     * Resolves the identity by objectType: "account" reads either the OIM user or, when the
     * connector has a target application, one of that user's target accounts, and "group" reads a
     * role. A null objectType raises a NullPointerException inside the try, which
     * OIMExceptionHandler reports as a ConnectorException.
     */
    @Override
    public ResourceObject getObject(String objectType, String identity,
                                    Map<String, Object> options) throws ConnectorException {
        // Checked before login, so a missing identity fails without contacting the server.
        if (identity == null) {
            throw new ConnectorException("Identity is missing ");
        }

        ResourceObject resourceObject = null;
        try {

            service.login();

            if (objectType.equals("account")) {
                Application targetApplication = connector.getTargetApplication();
                if (targetApplication == null) {
                    log.debug("Performing get object of OIM user : " + identity);
                    User user = service.getUser(identity);
                    resourceObject = service.getResourceObject(user);
                } else {

                    log.debug("Performing get object of target account with identity :" + identity);
                    Account accountToReturn = null;
                    String identityAttribute = targetApplication.getAccountSchema().getIdentityAttribute();
                    // An identity attribute equal to OIU_KEY means the identity is the account's
                    // numeric key and is read directly. For example, "1042" is fetched as account
                    // 1042, while a non-numeric identity throws NumberFormatException, which goes
                    // through OIMExceptionHandler.
                    if (identityAttribute.equals(OIMConstant.TARGET_ACCOUNT_IDENTITY_ATTRIBUTE)){
                        // This local provisioningService is the OIM API service returned by
                        // getService, not the field of the same name.
                        oracle.iam.provisioning.api.ProvisioningService provisioningService = (oracle.iam.provisioning.api.ProvisioningService) this.service.getService(OIMConstant.SERVICE_PROVISIONING);
                        accountToReturn = provisioningService.getAccountDetails(Long.parseLong(identity));

                    } else {

                        // Other identity attributes need the owning user, so the connector's
                        // system identity selects whose connected accounts are searched.
                        String systemIdentity = connector.getSystemIdentity();
                        if (systemIdentity == null) {
                            log.debug("System identity is null");
                            throw new InvalidRequestException("Unable to determine user identity for this target account : " + identity);
                        }
                        // Get associated accounts of user
                        User user = service.getUser(systemIdentity);
                        List<Account> connectedAccountList = service.getConnectedAccounts(user.getEntityId());

                        // Get target account of user based on its identity
                        for (Account account : connectedAccountList) {
                            Map<String, Object> data = account.getAccountData().getData();
                            // An account without the identity attribute gives null here, and the
                            // toString call then throws into the generic catch. Otherwise the
                            // first account whose value equals identity is used.
                            String id = data.get(identityAttribute).toString();
                            if (id.equals(identity)) {
                                accountToReturn = account;
                                break;
                            }
                        }
                    }

                    // Covers both lookups: no connected account matched, or the direct lookup
                    // returned null.
                    if (accountToReturn == null) {
                        throw new InvalidResponseException("Target account not found with " + identityAttribute + " = " + identity);
                    }

                    // Get resource object
                    resourceObject = service.getChildResourceObject(accountToReturn);
                }
            } else if (objectType.equals("group")) {

                resourceObject = service.getRole(identity);
            } else {
                log.error("Invalid object Type " + objectType);
                throw new InvalidRequestException("Invalid object Type " + objectType);
            }
        } catch (ConnectorException e) {
            log.error("Get object failed for identity " + identity + " due to error: " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            log.error("Get object failed for identity " + identity + " due to error: " + e.getMessage(), e);
            OIMExceptionHandler.handleException(e);
        }

        return resourceObject;
    }

    /**
     * Lists the names of OIM application instances that have an account form, narrowed to the keys
     * of the targetAppConfiguration attribute when that map is present and non-empty. For example,
     * instances A and B with forms and C without give [A] under the configuration {A}, and [A, B]
     * with no configuration.
     */
    @Override
    public List<String> getResources() throws ConnectorException {
        List<String> resources = new ArrayList<String>();

        try {

            service.login();
            ApplicationInstanceService applicationInstanceService = (ApplicationInstanceService) service.getService(OIMConstant.SERVICE_APPLICATION_INSTANCE);

            // search operation requires criteria
            SearchCriteria criteria = new SearchCriteria("appInstanceName", OIMConstant.CRITERIA_VALUE_ANY,
                    SearchCriteria.Operator.EQUAL);
            List<ApplicationInstance> response = applicationInstanceService.findApplicationInstance(criteria, null);

            // The attribute is cast to HashMap, so a map of another class fails with
            // ClassCastException, which is reported through OIMExceptionHandler.
            @SuppressWarnings("unchecked")
            Map<String, Object> targetAppConfigMap = (HashMap<String, Object>) connector.getApplication().
                    getAttributeValue(OIMConstant.ATTR_NAME_TARGET_APP_CONFIG);
            for (ApplicationInstance app : response) {

                String applicationInstanceName = app.getApplicationInstanceName();
                if (app.getAccountForm() != null) {
                    if (targetAppConfigMap != null && !targetAppConfigMap.isEmpty()) {
                        if (targetAppConfigMap.containsKey(applicationInstanceName)) {
                            resources.add(applicationInstanceName);
                        } else {
                            log.debug("Skipping target application : " + applicationInstanceName + ", as it is not specified in target app configuration");
                        }
                    } else {
                        resources.add(applicationInstanceName);
                    }
                }
            }
        } catch (ConnectorException e) {
            log.error("Exception while getting target applications name: " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            log.error("Exception while getting target applications name: " + e.getMessage(), e);
            OIMExceptionHandler.handleException(e);
        }
        // Reached only when the try completed. An empty list is raised as ObjectNotFoundException
        // here rather than through the catch blocks.
        if (resources.isEmpty()) {
            throw new ObjectNotFoundException("No application instance found in the Oracle Identity Manager");
        }

        return resources;
    }

    /**
     * Returns the cached proxy definition for appName, building and caching it under a class-wide
     * lock on the first request. A null name is only logged and yields null. When the build fails
     * nothing is cached and the error is thrown, so the next request tries again.
     */
    @Override
    public Application getProxiedApplication(String appName, Map<String, Object> options) throws ConnectorException {
        Application application = null;
        if (appName == null) {
            log.error("Application name is missing");
        } else {
            // The first read happens without the lock, so requests for an already cached name do
            // not wait on builds of other names.
            application = applicationCache.get(appName);
            if (application == null) {
                synchronized (OIMConnectorFacadeV2.class) {
                    // Another thread may have built it while this one waited for the lock.
                    application = applicationCache.get(appName);
                    if (application != null) return application;
                    try {
                        service.login();
                        application = service.createProxyApplication(appName, connector);
                        applicationCache.put(appName, application);
                    } catch (ConnectorException e) {
                        log.error("Exception while getting proxy application: " + e.getMessage(), e);
                        throw e;
                    } catch (Exception e) {
                        log.error("Exception while getting proxy application: " + e.getMessage(), e);
                        OIMExceptionHandler.handleException(e);
                    }
                }
            }
        }
        return application;
    }

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
                                                            Map<String, Object> options) throws ConnectorException {
        CloseableIterator<ResourceObject> iterator = null;

        try {
            // Only the login and the choice of iterator class happen here; each iterator is given
            // the connector, not this facade's service.
            service.login();
            if (objectType.equals("account")) {

                // create iterator for OIM user
                iterator = new OIMUserIterator(connector);
            } else if (objectType.equals("group")) {

                // create iterator for OIM role
                iterator = new OIMGroupIterator(connector);

            } else {
                log.error("Invalid Object Type " + objectType);
                throw new InvalidRequestException("Invalid Object Type: " + objectType);
            }

        } catch (ConnectorException e) {
            log.error("Exception while creating iterator: " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            log.error("Exception while creating iterator: " + e.getMessage(), e);
            OIMExceptionHandler.handleException(e);
        }

        return iterator;
    }

    /**
     * Applies each account request of the plan in order, and a null request list does nothing
     * after the login. A failure stops the loop and is thrown: requests before it have already
     * been applied, and later ones are not attempted. On success the method returns null, and
     * per-request outcomes exist only on target-account requests, through the result that
     * provisionTargetAccount attaches.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException {

        // Both checks run before login. The plan's native identity is passed to every
        // target-account request.
        if (plan == null) {
            throw new ConnectorException("Missing provisioning plan");
        }
        String userNativeIdentity = plan.getNativeIdentity();
        if (userNativeIdentity == null) {
            throw new ConnectorException("Missing native identity in the provisioning plan");
        }

        @SuppressWarnings("unchecked")
        List<ProvisioningPlan.AccountRequest> accountRequestList = plan.getAccountRequests();
        try {
            service.login();

            if (accountRequestList != null) {
                for (ProvisioningPlan.AccountRequest accountRequest : accountRequestList) {
                    String appName = accountRequest.getApplication();
                    Application application = (Application) connector.getConnectorServices().getObject(Application.class, appName);
                    // A request whose application is found and has no proxy targets the OIM user
                    // itself. An unknown application fails the plan. Every other request takes the
                    // target-account path with that application's identity attribute.
                    if (application != null && application.getProxy() == null) {
                        provisionUser(accountRequest);
                    } else if (application == null) {
                        throw new ConnectorException("Application [" + appName + "] not found");
                    } else {
                        String identityAttribute = application.getAccountSchema().getIdentityAttribute();
                        provisionTargetAccount(accountRequest, userNativeIdentity, identityAttribute);
                    }
                }
            }
        } catch (ConnectorException e) {
            log.error("Provisioning failed due to error : " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            log.error("Provisioning failed due to error : " + e.getMessage(), e);
            OIMExceptionHandler.handleException(e);
        }

        return null;
    }

    /**
     * Dispatches on the operation's string form to the matching ProvisioningService call; Enable,
     * Disable, Unlock and Delete share one method that receives the operation name. Nothing is
     * recorded on the request's result here. Any other operation throws
     * UnsupportedOperationException, which the generic catch in provision passes to
     * OIMExceptionHandler.
     */
    private void provisionUser(ProvisioningPlan.AccountRequest accountRequest) throws ConnectorException {

        String nativeIdentity = accountRequest.getNativeIdentity();
        String operation = accountRequest.getOperation().toString();
        log.debug("Provisioning user = " + nativeIdentity + ", operation = " + operation);

        switch (operation) {
            case "Create":
                provisioningService.createUser(accountRequest);
                break;
            case "Modify":
                provisioningService.updateUser(accountRequest);
                break;
            case "Enable":
                provisioningService.enableOrDisableOrUnlockOrDeleteUser("Enable", accountRequest);
                break;
            case "Disable":
                provisioningService.enableOrDisableOrUnlockOrDeleteUser("Disable", accountRequest);
                break;
            case "Unlock":
                provisioningService.enableOrDisableOrUnlockOrDeleteUser("Unlock", accountRequest);
                break;
            case "Delete":
                provisioningService.enableOrDisableOrUnlockOrDeleteUser("Delete", accountRequest);
                break;
            default:
                log.debug("Unsupported operation : " + operation);
                throw new UnsupportedOperationException("Operation is not supported : " + operation);
        }
    }

    /**
     * Attaches a new ProvisioningResult to the request before any work, so the request carries it
     * whether the operation succeeds or fails. There is no Unlock case, so an Unlock request for a
     * target account is unsupported.
     */
    private void provisionTargetAccount(ProvisioningPlan.AccountRequest accountRequest, String userNativeIdentity, String identityAttribute)
            throws ConnectorException {
        ProvisioningResult result = new ProvisioningResult();
        accountRequest.setResult(result);
        String operation = accountRequest.getOperation().toString();
        log.debug("Provisioning target account : user = " + userNativeIdentity + " operation = " + operation);

        try {
            switch (operation) {
                case "Create":
                    ResourceObject childResourceObject = provisioningService.createTargetAccount(accountRequest, userNativeIdentity);
                    // Only Create stores an object on the result: the resource object built for
                    // the new account.
                    result.setObject(childResourceObject);
                    break;
                case "Modify":
                    provisioningService.updateTargetAccount(accountRequest, userNativeIdentity, identityAttribute);
                    break;
                case "Enable":
                    provisioningService.enableOrDisableOrDeleteTargetAccount("Enable", accountRequest, userNativeIdentity, identityAttribute);
                    break;
                case "Disable":
                    provisioningService.enableOrDisableOrDeleteTargetAccount("Disable", accountRequest, userNativeIdentity, identityAttribute);
                    break;
                case "Delete":
                    provisioningService.enableOrDisableOrDeleteTargetAccount("Delete", accountRequest, userNativeIdentity, identityAttribute);
                    break;
                default:
                    log.debug("Unsupported operation " + operation);
                    throw new UnsupportedOperationException("Operation is not supported " + operation);
            }
            result.setStatus("committed");
        } catch (ConnectorException e) {
            log.error("Provisioning target account failed due to error : " + e.getMessage(), e);
            // Every failure, including an unsupported operation, is passed with this request's
            // result to connector.shouldRetry before it is thrown on.
            connector.shouldRetry(e, null, result);
            throw e;
        } catch (Exception e) {
            log.error("Provisioning target account failed due to error : " + e.getMessage(), e);
            connector.shouldRetry(e, null, result);
            // Turns the failure into a ConnectorException, which the first catch in provision then
            // logs and rethrows.
            OIMExceptionHandler.handleException(e);
        }
    }
}
