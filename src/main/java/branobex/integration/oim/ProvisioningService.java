package branobex.integration.oim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.iam.identity.orgmgmt.api.OrganizationManager;
import oracle.iam.identity.orgmgmt.vo.Organization;
import oracle.iam.identity.rolemgmt.api.RoleManager;
import oracle.iam.identity.rolemgmt.api.RoleManagerConstants;
import oracle.iam.identity.rolemgmt.vo.Role;
import oracle.iam.identity.usermgmt.api.UserManager;
import oracle.iam.identity.usermgmt.api.UserManagerConstants;
import oracle.iam.identity.usermgmt.vo.User;
import oracle.iam.identity.usermgmt.vo.UserManagerResult;
import oracle.iam.platform.entitymgr.vo.SearchCriteria;
import oracle.iam.provisioning.api.ApplicationInstanceService;
import oracle.iam.provisioning.api.EntitlementService;
import oracle.iam.provisioning.api.ProvisioningConstants;
import oracle.iam.provisioning.vo.Account;
import oracle.iam.provisioning.vo.AccountData;
import oracle.iam.provisioning.vo.ApplicationInstance;
import oracle.iam.provisioning.vo.Entitlement;
import oracle.iam.provisioning.vo.EntitlementInstance;
import oracle.iam.provisioning.vo.FormField;
import oracle.iam.provisioning.vo.FormInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidRequestException;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;

/**
 * Translates account requests into OIM API calls for users and their target accounts. Outcomes are
 * recorded on ProvisioningResult objects attached to the request or to each attribute request,
 * rather than returned.
 */
public class ProvisioningService {

    private static final Log log = LogFactory.getLog(ProvisioningService.class);
    private OIMService service;
    private OIMConnector connector;

    public ProvisioningService(OIMConnector connector) {
        this.connector = connector;
        this.service = new OIMService(this.connector);
    }

    /**
     * Handler function to create a user in oracle identity manager (OIM).
     *
     * @param accountRequest is the data structure that contains attributes and their respective values for a user.
     */
    public void createUser(AccountRequest accountRequest) {
        // The result is attached before any work so that an exception still leaves the request
        // carrying the recorded error.
        ProvisioningResult result = new ProvisioningResult();
        accountRequest.setResult(result);
        log.debug("Creating user");
        HashMap<String, Object> attributes = new HashMap<>();
        List<AttributeRequest> groupRequestList = new ArrayList<>();
        String organizationKey = null;

        List<AttributeRequest> attributeRequestList = accountRequest.getAttributeRequests();
        try {
            // Requests are split three ways. Group names are deferred, because a role grant needs
            // the entity id of the new user. The organization is resolved at once, and if it is
            // given more than once, the last one wins. All other attributes go through
            // handleUserAttributes.
            for (AttributeRequest attributeRequest : attributeRequestList) {
                String name = attributeRequest.getName();
                Object value = attributeRequest.getValue();
                if (name.equals("Groups.Group Name")) {
                    groupRequestList.add(attributeRequest);
                } else if (name.equals("Organizations.Key")) {
                    organizationKey = getOrganizationKey(value);
                } else {
                    handleUserAttributes(name, value, attributes);
                }
            }
            // No user is created without plain attributes and an organization. In that case the
            // result is left with neither a status nor an error.
            if (!attributes.isEmpty() && organizationKey != null) {
                String entityId = createUserAndGetEntityID(attributes, organizationKey);
                // The login is read back by entity id because service.getUser below looks users up
                // by login.
                String userLogin = getUserLoginFromID(entityId);
                // Roles are granted only after the user exists. addRole records each outcome on
                // its attribute request and does not throw, so a failed grant leaves the user
                // created and the request committed.
                for (AttributeRequest attributeRequest : groupRequestList) {
                    addRole(entityId, attributeRequest);
                }
                User user = service.getUser(userLogin);
                ResourceObject resourceObject = service.getResourceObject(user);
                result.setObject(resourceObject);
                result.setStatus(ProvisioningResult.STATUS_COMMITTED);
            }
        } catch (Exception e) {
            log.error("Exception occur while creating user : " + e.getMessage(), e);
            result.addError("Exception occur while creating user : " + e.getMessage());
            connector.shouldRetry(e, null, result);
        }
    }

    /**
     * Function to create user with the passed attribute values.
     *
     * @param attributes       contains all the user attributes and their value (except groups) to be created in oracle identity manager(OIM).
     * @param organizationKey  represents the Id value of the oracle identity manager(OIM) organization the user is assigned to.
     * @return the entity ID(user key) of the newly created user.
     * @throws ConnectorException if any error occurred while creating user in OIM.
     */

    private String createUserAndGetEntityID(HashMap<String, Object> attributes, String organizationKey) throws ConnectorException {
        // "Manager Login" is removed from the caller's map before the User is built. The manager
        // is then set by entity id, looked up from that login.
        String entityId = null;
        String managerKey = null;
        UserManagerResult userManagerResult;
        User user;
        try {
            UserManager userManager = (UserManager) service.getService("userManager");
            Object managerLogin = attributes.get("Manager Login");
            if (managerLogin != null) {
                attributes.remove("Manager Login");
                managerKey = service.getUser(managerLogin.toString()).getEntityId();
            }
            // A null id makes this a new user, so create assigns the key that is read back below.
            user = new User(null, attributes);
            user.setOrganizationKey(organizationKey);
            if (managerKey != null) {
                user.setManagerKey(managerKey);
            }
            userManagerResult = userManager.create(user);
            entityId = userManagerResult.getEntityId();
            log.debug("Response result: EntityId " + entityId + ", Result " + userManagerResult.getStatus());
        } catch (Exception e) {
            log.error("Exception while creating user " + e.getMessage(), e);
            OIMExceptionHandler.handleException(e);
        }
        return entityId;
    }

    /**
     * Function to find the user login of the user.
     *
     * @param entityId represents the OIM entity id of the user.
     * @return the user login value present in the OIM.
     */
    private String getUserLoginFromID(String entityId) throws ConnectorException {
        String userLogin = null;
        try {
            UserManager userManager = (UserManager) service.getService("userManager");
            Set<String> retAttrs = new HashSet<>();
            retAttrs.add(UserManagerConstants.AttributeName.USER_LOGIN.getId());
            // Only the login is requested. With false, the first argument is taken as the entity
            // id rather than a login.
            User userDetails = userManager.getDetails(entityId, retAttrs, false);
            userLogin = userDetails.getLogin();

            log.debug("Created user login name " + userLogin + ",Entity ID: " + entityId);
        } catch (Exception e) {
            log.error("Exception while getting user login " + e.getMessage(), e);
            OIMExceptionHandler.handleException(e);
        }
        return userLogin;
    }

    /**
     * Function to find the organization key required for assigning a user to an organization.
     *
     * @param value represents a organization , to which the user has to be moved.
     * @return the entity ID associated with the organization.
     */
    private String getOrganizationKey(Object value) throws ConnectorException {
        // A value that parses as an int is used as the organization key directly, without checking
        // that it exists, so "42" becomes key "42". Any other value is looked up as an
        // organization name, so "Finance" is resolved to its entity id. Digit strings beyond int
        // range, such as "3000000000", fail the parse and are treated as names. A null value, or a
        // name lookup that yields no key, ends in a ConnectorException, so this method never
        // returns null.
        String organizationKey = null;
        if (value != null) {
            try {
                //organization key is an integer, if this throws error then organization name is there
                Integer.parseInt(value.toString());
                organizationKey = value.toString();
            } catch (NumberFormatException e) {
                log.debug("organization value is not an integer" + e.getMessage());
            }
            if (organizationKey == null) {
                //do organization search with name
                try {
                    OrganizationManager organizationManager = (OrganizationManager) service.getService("organizationManager");
                    Organization organization = organizationManager.getDetails(value.toString(), null, true);
                    organizationKey = organization.getEntityId();
                } catch (Exception e) {
                    log.error("error while getting organization id from organization name" + e.getMessage());
                    throw new ConnectorException("error while getting organization id from organization name " + e.getMessage());
                }
            }
        }
        if (organizationKey == null) {
            throw new ConnectorException("organization key not found for " + value);
        }
        return organizationKey;
    }

    /**
     * Helper function to prepare the user attribute map.
     *
     * @param name is the name of the attribute.
     * @param value is the attribute value.
     * @param attributeMap is a map of user attribute names and their value.
     */
    private void handleUserAttributes(String name, Object value, Map<String, Object> attributeMap) {
        // Names containing "Users" lose their first six characters, so "Users.First Name" becomes
        // "First Name". The six characters cut are always the leading ones, wherever "Users"
        // occurs in the name. Names without it go into the map unchanged, such as "Manager Login"
        // and "Organizations.Key", which later steps pick out of the map by that exact key.
        if (name.contains("Users")) {
            name = name.substring(6);
            // Password values are kept out of the debug log.
            if (!name.equalsIgnoreCase("Password")) {
                log.debug("Final attribute Name: " + name + ", Value: " + value);
            }
            // The two date fields are stored under OIM column-style names. Every other stripped
            // name is stored as is.
            if (name.equals("Provisioning Date")) {
                attributeMap.put("usr_provisioning_date", value);
            } else if (name.equals("Deprovisioning Date")) {
                attributeMap.put("usr_deprovisioning_date", value);
            } else {
                attributeMap.put(name, value);
            }
        } else {
            attributeMap.put(name, value);
        }

    }

    /**
     * Handler function to update a user in oracle identity manager (OIM).
     *
     * @param accountRequest is the data structure that contains attributes and their respective values for a user.
     * @throws ConnectorException if any error occurred while updating user in OIM.
     */
    public void updateUser(AccountRequest accountRequest) throws ConnectorException {
        // Group Add and Remove requests are applied immediately, in request order. Set requests
        // are collected and applied together after the loop. Everything else goes into the profile
        // update. An unknown login makes getUserEntityId throw, so no change is attempted.
        ProvisioningResult result = new ProvisioningResult();
        accountRequest.setResult(result);
        String nativeIdentity = accountRequest.getNativeIdentity();
        log.debug("Updating user : " + nativeIdentity);
        List<AttributeRequest> newRolesRequest = new ArrayList<>();
        HashMap<String, Object> updatedAttributes = new HashMap<>();
        String userEntityId = null;

        try {
            userEntityId = getUserEntityId(nativeIdentity);
            if (userEntityId != null) {
                List<AttributeRequest> attributeRequestList = accountRequest.getAttributeRequests();
                for (AttributeRequest attributeRequest : attributeRequestList) {
                    Operation operation = attributeRequest.getOperation();
                    String name = attributeRequest.getName();
                    Object value = attributeRequest.getValue();
                    if ("Add".equalsIgnoreCase(operation.toString()) && name.equals("Groups.Group Name")) {
                        addRole(userEntityId, attributeRequest);
                    } else if ("Remove".equals(operation.toString()) && name.equals("Groups.Group Name")) {
                        removeRole(userEntityId, attributeRequest);
                    } else if ("Set".equalsIgnoreCase(operation.toString()) && name.equals("Groups.Group Name")) {
                        newRolesRequest.add(attributeRequest);
                    } else {
                        handleUserAttributes(name, value, updatedAttributes);
                    }
                }
                if (!newRolesRequest.isEmpty()) {
                    setRoles(userEntityId, newRolesRequest);
                }
                // Committed is set before the profile update, which marks this same result failed
                // if the modify call fails. Role outcomes are recorded on each attribute request's
                // own result, not here.
                result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                if (!updatedAttributes.isEmpty()) {
                    result = updateUserProfile(getUserEntityId(nativeIdentity), updatedAttributes, result);
                }
            }
        } catch (Exception e) {
            log.debug("exception while updating user " + nativeIdentity);
            connector.shouldRetry(e, null, result);
            // The exception is rethrown after shouldRetry sees it. The result attached at the
            // start still holds whatever was recorded.
            throw e;
        }
    }

    /**
     * Function to assign role(s) to a user, for a single role or multiple roles
     * (if passed as a list for a single attribute request).
     *
     * @param userEntityID       represents the unique user id.
     * @param attributeRequest The specific user attribute request that contains Group name with "Add" operation.
     *
     */
    private void addRole(String userEntityID, AttributeRequest attributeRequest) {
        // The value may be a list of role names or a single value. Roles are granted one by one,
        // and the first failure stops the rest and marks the whole attribute request failed.
        // Grants made before the failure stay in place. A null value fails in toString and is
        // recorded the same way.
        Object value = attributeRequest.getValue();
        ProvisioningResult result = new ProvisioningResult();
        attributeRequest.setResult(result);
        try {
            Set<String> userKeys = new HashSet<>();
            userKeys.add(userEntityID);
            if (value instanceof List) {
                List<String> roleList = (List) value;
                for (String roleName : roleList) {
                    assignRoleToUser(roleName, userKeys);
                }
            } else {
                //single value
                String roleName = value.toString();
                assignRoleToUser(roleName, userKeys);
            }
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        } catch (Exception e) {
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            result.addError(e);
        }
    }

    /**
     * The role is looked up by exact name, and the first match is granted. No match fails in
     * get(0) and is reported as a ConnectorException naming the role.
     */
    private void assignRoleToUser(String roleName, Set<String> userKeys) throws ConnectorException {
        try {
            RoleManager roleManager = (RoleManager) service.getService("roleManager");
            SearchCriteria criteria = new SearchCriteria(RoleManagerConstants.ROLE_NAME, roleName, SearchCriteria.Operator.EQUAL);
            List<Role> roles = roleManager.search(criteria, null, null);
            String roleEntityID = roles.get(0).getEntityId();
            log.debug("Assign role entity id " + roleEntityID);
            roleManager.grantRole(roleEntityID, userKeys);
        } catch (Exception e) {
            log.warn("Assignment of role " + roleName + " failed with error : " + e.getMessage(), e);
            throw new ConnectorException("Assignment of role " + roleName + " failed with error : " + e.getMessage(), e);
        }
    }

    /**
     * ALL USERS is never revoked. The request is marked failed with an error, and no exception is
     * thrown, so the caller goes on with the remaining roles. Each success sets committed on the
     * same shared result. When a list is processed, the status reflects the last role handled,
     * while errors pile up.
     */
    private void removeRoleFromUser(String roleName, Set<String> userKeys, ProvisioningResult result) throws ConnectorException {
        if (roleName.equals("ALL USERS")) {
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            result.addError(roleName + " is the default role and can not be removed");
        } else {
            try {
                RoleManager roleManager = (RoleManager) service.getService("roleManager");
                SearchCriteria criteria = new SearchCriteria(RoleManagerConstants.ROLE_NAME, roleName, SearchCriteria.Operator.EQUAL);
                List<Role> roles = roleManager.search(criteria, null, null);
                String roleEntityID = roles.get(0).getEntityId();
                log.debug("Removing role " + roleName + " with entity id " + roleEntityID);
                roleManager.revokeRoleGrant(roleEntityID, userKeys);
                result.setStatus(ProvisioningResult.STATUS_COMMITTED);
            } catch (Exception e) {
                log.error("Removing of role " + roleName + " failed with error " + e.getMessage(), e);
                OIMExceptionHandler.handleException(e);
            }
        }
    }

    /**
     * Function to remove role(s) from a user, for a single role or multiple roles
     * (if passed as a list for a single attribute request).
     *
     * @param userEntityId       represents the unique user id.
     * @param attributeRequest The specific user attribute request that contains Group name with "Remove" operation.
     *
     */
    private void removeRole(String userEntityId, AttributeRequest attributeRequest) {
        // The status is set only by removeRoleFromUser or by the catch below. A null value fails
        // in toString and is recorded as failed.
        Object value = attributeRequest.getValue();
        ProvisioningResult result = new ProvisioningResult();
        attributeRequest.setResult(result);
        try {
            Set<String> userKeys = new HashSet<>();
            userKeys.add(userEntityId);
            if (value instanceof List) {
                List<String> roleList = (List) value;
                for (String roleName : roleList) {
                    removeRoleFromUser(roleName, userKeys, result);

                }
            } else {
                //single value
                String roleName = value.toString();
                removeRoleFromUser(roleName, userKeys, result);
            }
        } catch (Exception e) {
            result.addError(e.getMessage());
            result.setStatus(ProvisioningResult.STATUS_FAILED);
        }
    }

    /**
     * Each Set request replaces the user's roles with its list by computing a difference against
     * current memberships. Roles found in both are left alone, roles held only now are revoked,
     * and roles only in the new list are granted. Example: the user holds ALL USERS, A and B, and
     * the request says [B, C]. The method revokes A and grants C. ALL USERS stays, because
     * removeRoleFromUser never revokes it.
     */
    private void setRoles(String userEntityId, List<AttributeRequest> newRolesRequests) {
        for (AttributeRequest roleRequest : newRolesRequests) {
            ProvisioningResult result = new ProvisioningResult();
            roleRequest.setResult(result);
            try {
                RoleManager roleManager = (RoleManager) service.getService("roleManager");
                Object value = roleRequest.getValue();
                List<String> newRoles = new ArrayList();
                if (value instanceof List) {
                    newRoles = new ArrayList((List) value);
                } else {
                    //single value
                    newRoles.add(value.toString());
                }
                Set<String> userKeys = new HashSet<>();
                userKeys.add(userEntityId);
                List<Role> rolesConnectedToUser = roleManager.getUserMemberships(userEntityId, true);
                for (Role userRole : rolesConnectedToUser) {
                    String roleName = userRole.getName();
                    boolean presentInNewList = newRoles.stream().anyMatch(roleName::equals);
                    if(presentInNewList) {
                        //present both in current list and new list ,no need to deprovision but no need to provision too
                        newRoles.remove(roleName);
                    } else {
                        removeRoleFromUser(roleName, userKeys,result);
                    }
                }
                for(String roleName:newRoles) {
                    assignRoleToUser(roleName, userKeys);
                }
                // Committed is set after all revokes and grants, so it replaces any failed status
                // that removeRoleFromUser set for ALL USERS. The error text stays on the result.
                result.setStatus(ProvisioningResult.STATUS_COMMITTED);
            } catch (Exception e) {
                log.warn("Set role operation failed with error " + e.getMessage(), e);
                result.addError("Set role operation failed with error " + e.getMessage());
                result.setStatus(ProvisioningResult.STATUS_FAILED);
            }
        }

    }

    /**
     * Function to find the actual user entity id of the user in OIM.
     *
     * @param nativeIdentity represents the OIM login of the user.
     * @return the OIM entity id of the user.
     */

    private String getUserEntityId(String nativeIdentity) throws ConnectorException {
        // The user is found by exact login, and the first match is used. An empty search fails in
        // get(0) and is rethrown as a ConnectorException, so no match never yields null.
        String userEntityId = null;
        try {
            SearchCriteria criteria = new SearchCriteria(UserManagerConstants.AttributeName.USER_LOGIN.getId(), nativeIdentity, SearchCriteria.Operator.EQUAL);
            UserManager userManager = (UserManager) service.getService("userManager");
            List<User> userList = userManager.search(criteria, null, null);
            userEntityId = userList.get(0).getId();
            log.debug("Users entity id " + userEntityId + " of login " + nativeIdentity);
        } catch (Exception e) {
            log.error("Getting user id failed with exception " + e.getMessage(), e);
            throw new ConnectorException("Getting user id failed with exception " + e.getMessage(), e);
        }
        return userEntityId;
    }

    /**
     * Function to update user attributes in OIM.
     *
     * @param updateAccountAttr contains user attribute name and there value that has to be updated for the given user.
     * @param result contains details about result of the update operation.
     * @return details of the update operation
     * @throws ConnectorException if any error occurred while updating the sepcific attribute of a user in OIM.
     */
    private ProvisioningResult updateUserProfile(String userKey, HashMap<String, Object> updateAccountAttr, ProvisioningResult result) throws ConnectorException {
        // An organization key takes precedence over an organization name. Only the entry that is
        // used is removed from the map before the User is built. A manager login is resolved to
        // that manager's id.
        String organizationKey = null;
        String managerKey = null;
        if (updateAccountAttr.containsKey("Organizations.Key")) {
            Object organization = updateAccountAttr.get("Organizations.Key");
            updateAccountAttr.remove("Organizations.Key");
            organizationKey = getOrganizationKey(organization);
        } else if (updateAccountAttr.containsKey("Organizations.Organization Name")) {
            Object organization = updateAccountAttr.get("Organizations.Organization Name");
            updateAccountAttr.remove("Organizations.Organization Name");
            organizationKey = getOrganizationKey(organization);
        }
        if (updateAccountAttr.containsKey("Manager Login")) {
            Object managerLogin = updateAccountAttr.get("Manager Login");
            updateAccountAttr.remove("Manager Login");
            User manager = service.getUser(managerLogin.toString());
            managerKey = manager.getId();
        }
        try {
            UserManager userManager = (UserManager) service.getService("userManager");
            // Building the User with the existing key makes modify change that user. Only
            // attributes present in the map are sent.
            User user = new User(userKey, updateAccountAttr);
            if (organizationKey != null) {
                user.setOrganizationKey(organizationKey);
            }
            if (managerKey != null) {
                user.setManagerKey(managerKey);
            }
            UserManagerResult userMResult = userManager.modify(user);
            log.debug("Response result: EntityId " + userMResult.getEntityId() + ", Result " + userMResult.getStatus());
        } catch (Exception e) {
            log.error("Update account failed with exception " + e.getMessage(), e);
            result.addError("Update account failed with exception " + e.getMessage());
            // The result is marked failed before the handler runs, so the attached result shows
            // the failure whatever the handler does.
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            OIMExceptionHandler.handleException(e);
        }
        return result;
    }


    /**
     * Handler function to either enable, disable, unlock or delete a specific user in OIM.
     *
     * @param operation operation to be performed - "Enable", "Disable","Unlock" or "Delete".
     * @param accountRequest is the data structure that contains attributes and their respective values of the user.
     */

    public void enableOrDisableOrUnlockOrDeleteUser(String operation, AccountRequest accountRequest) {
        // For Enable, Disable and Unlock, attribute changes are applied first through updateUser.
        // The result attached afterwards, or on failure, replaces the account-level result that
        // updateUser set.
        // Attribute-level results remain on their requests.
        String nativeIdentity = accountRequest.getNativeIdentity();
        ProvisioningResult result = new ProvisioningResult();
        List<AttributeRequest> attributeRequestList = accountRequest.getAttributeRequests();
        try {
            UserManagerResult userMResult = null;
            UserManager userManager = (UserManager) service.getService("userManager");
            switch (operation) {
                case "Enable":
                    if (attributeRequestList != null && !attributeRequestList.isEmpty()) {
                        updateUser(accountRequest);
                    }
                    // With true, nativeIdentity is passed as a login rather than an entity key.
                    userMResult = userManager.enable(nativeIdentity, true);
                    break;
                case "Disable":
                    if (attributeRequestList != null && !attributeRequestList.isEmpty()) {
                        updateUser(accountRequest);
                    }
                    userMResult = userManager.disable(nativeIdentity, true);
                    break;
                case "Unlock":
                    if (attributeRequestList != null && !attributeRequestList.isEmpty()) {
                        updateUser(accountRequest);
                    }
                    userMResult = userManager.unlock(nativeIdentity, true);
                    break;
                // Delete ignores attribute requests.
                case "Delete":
                    userMResult = userManager.delete(nativeIdentity, true);
                    break;
                // An unsupported operation leaves userMResult null, so nothing is marked
                // committed; it is only logged.
                default:
                    log.error("Unsupported operation : " + operation + " for Identity = " + nativeIdentity);
                    break;
            }
            accountRequest.setResult(result);
            // Committed is set whenever OIM returns a result. Failed results inside it are only
            // logged.
            if (userMResult != null) {
                log.debug(operation + " User manager result  " + userMResult.getStatus() + ", Result " + userMResult.getFailedResults());
                result.setStatus(ProvisioningResult.STATUS_COMMITTED);
            }
        } catch (Exception e) {
            log.error(operation + " user " + nativeIdentity + " failed with exception " + e.getMessage(), e);
            result.addError(operation + " user " + nativeIdentity + " failed with exception " + e.getMessage());
            accountRequest.setResult(result);
            connector.shouldRetry(e, null, result);
        }
    }

    /**
     * Handler function to create a target account of the given application for a user.
     *
     * @param accountRequest is the data structure that contains attributes and their respective values for the target account to be created.
     * @param userNativeIdentity represents the user having the target account in OIM.
     * @return a ResourceObject containing detail of the target account created in OIM.
     * @throws ConnectorException if any error occurred while creating target account or assigning entitlemnts to the created target account.
     */

    public ResourceObject createTargetAccount(AccountRequest accountRequest, String userNativeIdentity) throws ConnectorException {
        // An empty plan is rejected before any OIM call. Attribute requests with operation "Add"
        // (exact case) are treated as entitlements and granted after the account exists. All
        // others are sent as account form data only when their name exactly equals a form field
        // name. Names that match no field are dropped without an error.
        ResourceObject childResourceObject = null;
        String iiqApplicationName = accountRequest.getApplicationName();
        List<AttributeRequest> attributeRequests = accountRequest.getAttributeRequests();
        if (attributeRequests == null || attributeRequests.isEmpty()) {
            throw new InvalidRequestException("No attribute request found in the plan");
        }
        List<AttributeRequest> addEntitlementRequestList = new ArrayList<>();
        try {
            oracle.iam.provisioning.api.ProvisioningService provisioningService = (oracle.iam.provisioning.api.ProvisioningService) service.getService("provisioning");
            User user = service.getUser(userNativeIdentity);
            ApplicationInstanceService applicationInstanceService = (ApplicationInstanceService) service.getService("applicationInstance");
            ApplicationInstance oimAppInstance = applicationInstanceService.findApplicationInstanceByName(iiqApplicationName);
            if (oimAppInstance == null) {
                throw new ConnectorException("Unable to find application instance with name " + iiqApplicationName);
            }
            FormInfo formInfo = oimAppInstance.getAccountForm();
            List<FormField> formFields = formInfo.getFormFields();
            String formKey = String.valueOf(formInfo.getFormKey());

            Map<String, Object> parentData = new HashMap<>();
            for (AttributeRequest attributeRequest : attributeRequests) {
                if (attributeRequest.getOperation().toString().equals("Add")) {
                    addEntitlementRequestList.add(attributeRequest);
                } else {
                    String name = attributeRequest.getName();
                    Object value = attributeRequest.getValue();
                    if (formFields != null && !formFields.isEmpty()) {
                        for (FormField formField : formFields) {
                            if (formField.getName().equals(name)) {
                                parentData.put(name, value);
                                break;
                            }
                        }
                    }
                }
            }
            AccountData accountData = new AccountData(formKey, null, parentData);
            Account account = new Account(oimAppInstance, accountData);
            long accountID = provisioningService.provision(user.getId(), account);
            Account createdAccount = provisioningService.getAccountDetails(accountID);
            String accountStatus = createdAccount.getAccountStatus();
            // provision can return an account whose status is not "Provisioned". That case is
            // treated as a failure before any entitlement is granted.
            if (!accountStatus.equals("Provisioned")) {
                throw new ConnectorException("Unable to provisioned target account. Account status is  " + accountStatus, OIMConstant.SUGG_MESSAGE_TARGET_ACCOUNT_CREATE_FAILED, null);
            }
            // Each entitlement grant records its own result on its attribute request, so a failed
            // grant does not fail the account creation.
            if (!addEntitlementRequestList.isEmpty()) {
                //there may be entitlements also , handle it
                for (AttributeRequest attributeRequest : addEntitlementRequestList) {
                    log.debug("Assignment of the entitlement : " + attributeRequest.getName() + ", user = " + userNativeIdentity + ", application instance = " + iiqApplicationName);
                    addEntitlementToTargetAccount(attributeRequest, createdAccount);
                }
            }
            childResourceObject = service.getChildResourceObject(createdAccount);
        } catch (ConnectorException e) {
            log.error("Create operation failed for target account : user = " + userNativeIdentity + ", application = " + iiqApplicationName);
            throw e;
        } catch (Exception e) {
            log.error("Create operation failed for target account : user = " + userNativeIdentity + ", application = " + iiqApplicationName);
            OIMExceptionHandler.handleException(e);
        }
        return childResourceObject;

    }

    /**
     * The value's string form is used as the entitlement display name, and the first match is
     * granted to this account's key. No match is recorded as failed on this attribute request
     * only.
     */
    private void addEntitlementToTargetAccount(AttributeRequest attributeRequest, Account account) {
        ProvisioningResult result = new ProvisioningResult();
        attributeRequest.setResult(result);
        String entitlementName = attributeRequest.getValue().toString();
        log.debug("Handling add operation for entitlement : " + entitlementName);
        try {
            oracle.iam.provisioning.api.ProvisioningService provisioningService = (oracle.iam.provisioning.api.ProvisioningService) service.getService("provisioning");
            EntitlementService entitlementService = (EntitlementService) service.getService("entitlementService");
            SearchCriteria criteria = new SearchCriteria(ProvisioningConstants.EntitlementSearchAttribute.ENTITLEMENT_DISPLAYNAME.getId(),
                    entitlementName, SearchCriteria.Operator.EQUAL);
            List<Entitlement> entitlementList = entitlementService.findEntitlements(criteria, null);
            if (entitlementList == null || entitlementList.isEmpty()) {
                throw new ConnectorException("Unable to find entitlement with name = " + entitlementName);
            } else {
                EntitlementInstance grantEntInst = new EntitlementInstance();
                grantEntInst.setEntitlement(entitlementList.get(0));
                grantEntInst.setAccountKey(Long.parseLong(account.getAccountID()));
                provisioningService.grantEntitlement(grantEntInst);
            }
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        } catch (Exception e) {
            log.error("Assignment of entitlement = " + entitlementName + " failed due to error " + e.getMessage(), e);
            result.addError("Assignment of entitlement = " + entitlementName + " failed due to error " + e.getMessage());
            result.setStatus(ProvisioningResult.STATUS_FAILED);
        }
    }

    /**
     * The result starts as committed and is downgraded only on failure. The method matches by
     * display name among the entitlement instances of this account; if several match, the last
     * one found is revoked. No match is reported as failed on this attribute request only.
     */
    private void removeEntitlementFromTargetAccount(AttributeRequest attributeRequest, Account account) {
        ProvisioningResult result = new ProvisioningResult();
        attributeRequest.setResult(result);
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        String entitlementName = attributeRequest.getValue().toString();
        log.debug("Handling remove operation for entitlement : " + entitlementName);
        EntitlementInstance entitlementInstanceToRevoke = null;
        try {
            oracle.iam.provisioning.api.ProvisioningService provisioningService = (oracle.iam.provisioning.api.ProvisioningService) service.getService("provisioning");
            List<EntitlementInstance> userEntitlementList = provisioningService.getEntitlementsForUser(account.getUserKey());
            for (EntitlementInstance entitlementInstance : userEntitlementList) {
                String displayName = entitlementInstance.getEntitlement().getDisplayName();
                if (displayName.equals(entitlementName) && entitlementInstance.getAccountKey() == Long.parseLong(account.getAccountID())) {
                    entitlementInstanceToRevoke = entitlementInstance;
                }
            }
            if (entitlementInstanceToRevoke == null) {
                throw new ConnectorException("Entitlement " + entitlementName + " is not associated with given target account");
            } else {
                provisioningService.revokeEntitlement(entitlementInstanceToRevoke);
            }
        } catch (Exception e) {
            log.error("Revoking of entitlement = " + entitlementName + " failed due to error " + e.getMessage(), e);
            result.addError("Revoking of entitlement = " + entitlementName + " failed due to error " + e.getMessage());
            result.setStatus(ProvisioningResult.STATUS_FAILED);
        }
    }

    /**
     * Handler function to update a specific target account of the given application for a user.
     *
     * @param accountRequest is the data structure that contains attributes and their respective values for the target account to be updated.
     * @param userNativeIdentity represents the user having the target account to be updated.
     * @param identityAttribute represents the attribute which is used as the native identity for target accounts in OIM.
     * @throws ConnectorException if any error occurred while updating target account or assigning entitlemnts to the target account.
     */

    public void updateTargetAccount(AccountRequest accountRequest, String userNativeIdentity, String identityAttribute) throws ConnectorException {
        // Add and Remove, in any case, are entitlement changes. Every other operation overwrites
        // the account form field of the same name. Form data is sent in a single modify call
        // before any entitlement change. Each entitlement change then records its own result.
        Account targetAccount = getTargetAccount(accountRequest, userNativeIdentity, identityAttribute);
        List<AttributeRequest> entitlementRequestList = new ArrayList<>();
        List<AttributeRequest> accountRequestList = new ArrayList<>();
        List<AttributeRequest> attributeRequestList = accountRequest.getAttributeRequests();
        for (AttributeRequest attributeRequest : attributeRequestList) {
            String operation = attributeRequest.getOperation().toString();
            if (operation.equalsIgnoreCase("Add") || operation.equalsIgnoreCase("Remove")) {
                log.debug("Attribute request is for entitlement");
                entitlementRequestList.add(attributeRequest);
            } else {
                log.debug("Attribute request is for account attribute");
                accountRequestList.add(attributeRequest);
            }
        }
        try {
            if (!accountRequestList.isEmpty()) {
                Map<String, Object> data = targetAccount.getAccountData().getData();
                for (AttributeRequest attributeRequest : accountRequestList) {
                    String name = attributeRequest.getName();
                    Object value = attributeRequest.getValue();
                    data.put(name, value);
                }
                oracle.iam.provisioning.api.ProvisioningService provisioningService = (oracle.iam.provisioning.api.ProvisioningService) service.getService("provisioning");
                provisioningService.modify(targetAccount);
            }
            if (!entitlementRequestList.isEmpty()) {
                for (AttributeRequest attributeRequest : entitlementRequestList) {
                    String operation = attributeRequest.getOperation().toString();
                    if (operation.equalsIgnoreCase("Add")) {
                        addEntitlementToTargetAccount(attributeRequest, targetAccount);
                    } else if (operation.equalsIgnoreCase("Remove")) {
                        removeEntitlementFromTargetAccount(attributeRequest, targetAccount);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Modify operation failed due to error : " + e.getMessage(), e);
            OIMExceptionHandler.handleException(e);
        }
    }

    /**
     * Handler function to either enable, disable or delete a specific target account of the given application for a user.
     *
     * @param operation operation to be performed - "Enable", "Disable" or "Delete".
     * @param accountRequest is the data structure that contains attributes and their respective values for the target account to be updated.
     * @param userNativeIdentity represents the user having the target account to be updated.
     * @param identityAttribute represents the attribute which is used as the native identity for target accounts in OIM.
     * @throws ConnectorException if any error occurred while updating target account or assigning entitlemnts to the target account.
     */

    public void enableOrDisableOrDeleteTargetAccount(String operation, AccountRequest accountRequest, String userNativeIdentity, String identityAttribute) throws ConnectorException {
        // The account is resolved and its id parsed before any change, so an unknown account fails
        // before attribute updates. Attribute updates run before the status change, including for
        // Delete.
        Account targetAccount = getTargetAccount(accountRequest, userNativeIdentity, identityAttribute);
        long accountID = Long.parseLong(targetAccount.getAccountID());
        oracle.iam.provisioning.api.ProvisioningService provisioningService = (oracle.iam.provisioning.api.ProvisioningService) service.getService("provisioning");
        if (accountRequest.getAttributeRequests() != null && !accountRequest.getAttributeRequests().isEmpty()) {
            updateTargetAccount(accountRequest, userNativeIdentity, identityAttribute);
        }
        try {
            switch (operation) {
                case "Enable":
                    provisioningService.enable(accountID);
                    break;
                case "Disable":
                    provisioningService.disable(accountID);
                    break;
                case "Delete":
                    // Delete is carried out as a revoke of the account.
                    provisioningService.revoke(accountID);
                    break;
                // Any other operation is ignored after the attribute updates.
                default:
                    //do nothing
                    break;
            }
        } catch (Exception e) {
            log.error(operation + " operation failed due to error : " + e.getMessage(), e);
            throw new ConnectorException(operation + " operation failed due to error : " + e.getMessage(), e);
        }
    }

    /**
     * With identityAttribute "OIU_KEY", the native identity is the numeric account id and is
     * fetched directly; a non-numeric value fails in parseLong. Otherwise the method scans the
     * user's connected accounts and compares that form field's value, as a string, with the native
     * identity, and the first match wins. An account missing the field fails in toString. When
     * nothing matches, a ConnectorException names the attribute and the value.
     */
    private Account getTargetAccount(AccountRequest accountRequest, String userNativeIdentity, String identityAttribute) throws ConnectorException {
        Account accountToReturn = null;
        String accountNativeIdentity = accountRequest.getNativeIdentity();
        try {
            if (!identityAttribute.equals("OIU_KEY")) {
                User user = service.getUser(userNativeIdentity);
                List<Account> connectedAccountList = service.getConnectedAccounts(user.getEntityId());
                for (Account account : connectedAccountList) {
                    Map<String, Object> data = account.getAccountData().getData();
                    String id = data.get(identityAttribute).toString();
                    if (id.equals(accountNativeIdentity)) {
                        accountToReturn = account;
                        break;
                    }
                }
            } else {
                oracle.iam.provisioning.api.ProvisioningService provisioningService = (oracle.iam.provisioning.api.ProvisioningService) service.getService("provisioning");
                accountToReturn = provisioningService.getAccountDetails(Long.parseLong(accountNativeIdentity));
            }
        } catch (Exception e) {
            log.error("Exception while getting target account " + e.getMessage(), e);
            OIMExceptionHandler.handleException(e);
        }
        if (accountToReturn == null) {
            throw new ConnectorException("Unable to find target account with " + identityAttribute + " = " + accountNativeIdentity);
        }
        return accountToReturn;
    }
}
