package branobex.integration.oim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.naming.Context;

import oracle.iam.identity.orgmgmt.api.OrganizationManager;
import oracle.iam.identity.rolemgmt.api.RoleManager;
import oracle.iam.identity.rolemgmt.api.RoleManagerConstants;
import oracle.iam.identity.rolemgmt.vo.Role;
import oracle.iam.identity.usermgmt.api.UserManager;
import oracle.iam.identity.usermgmt.api.UserManagerConstants;
import oracle.iam.identity.usermgmt.vo.User;
import oracle.iam.platform.OIMClient;
import oracle.iam.platform.entitymgr.vo.SearchCriteria;
import oracle.iam.provisioning.api.ApplicationInstanceService;
import oracle.iam.provisioning.api.EntitlementService;
import oracle.iam.provisioning.vo.Account;
import oracle.iam.provisioning.vo.ApplicationInstance;
import oracle.iam.provisioning.vo.EntitlementInstance;
import oracle.iam.provisioning.vo.FormField;
import oracle.iam.provisioning.vo.FormInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.InvalidResponseException;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class OIMService {
	/**
	 * Instance of OIMClient. 
	 */
	private OIMClient oimClient;

	/**
	 * Application object for the connector
	 */
	private Application application;

	/**
	 * Instance of the connector
	 */
	private OIMConnector connector;
	
	/**
	 * Used to store number of retries
	 */
	private int retryCount;
	
	
	/**
	 * Instance of RoleManager. 
	 */
	private RoleManager roleManager;
	
	/**
	 * Instance of UserManager. 
	 */
	private UserManager userManager;
	
	/**
	 * Instance of OrganizationManager. 
	 */
	private OrganizationManager  organizationManager ;
	
	/**
	 * Instance of ProvisioningService. 
	 */
	private oracle.iam.provisioning.api.ProvisioningService provisioningService ; 
	
	/**
	 * Instance of ApplicationInstanceService. 
	 */
	private ApplicationInstanceService applicationInstanceService ; 
	
	/**
	 * Instance of EntitlementService. 
	 */
	private EntitlementService entitlementService ; 

	/**
	 * Logging for the class
	 */
	private static final Log log = LogFactory.getLog(OIMService.class);
	
	/**
	 * Constructor for OIMService Object
	 * @param connector Instance of the connector
	 */
	public OIMService(OIMConnector connector) {
		this.connector = connector;
		this.application = connector.getApplication();
	}
	
	/**
	 * This method is used to login into the weblogic server.
	 * @param Nothing
	 * @return Nothing
	 * @throws ConnectorException if unable to login
	 */
	public void login() throws ConnectorException {
		
		log.debug("Thread number : " +  Thread.currentThread().getId());
		
		if (application != null) {
			String host = (String) application.getAttributeValue("host");
			String port = (String) application.getAttributeValue("port");
			String username = (String) application.getAttributeValue("username");
			String password = (String) application.getAttributeValue("password");
			String configPath = (String) application.getAttributeValue("path");
			// Page size defaults to 500 and protocol to t3 when unset.
			int pageSize = application.getAttributeValue("pageSize") == null ? OIMConstant.DEFAULT_PAGE_SIZE : Integer.parseInt(application.getAttributeValue("pageSize").toString());
			String protocol = application.getAttributeValue("protocol") == null ? "t3" : (String) application.getAttributeValue("protocol") ;
			// Validation runs first, so a missing setting fails with InvalidConfigurationException
			// rather than a connection error.
			validateConfigParameters(host, port, username, password, configPath, pageSize);
			String url = protocol + "://" + host + ":" + port;
			Hashtable<String,String> env = new Hashtable<String,String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY,"weblogic.jndi.WLInitialContextFactory");
			env.put(Context.PROVIDER_URL,url);
			// The password is kept out of this log line.
			log.debug("Attribute Values : "+host+", "+port+", "+username+", "+configPath+", "+url);
			try {
				// The properties must be set before the client is created. They are JVM-wide, so
				// every connector in the process sees the last configPath set.
				setSystemProperties(configPath);
				oimClient = new OIMClient(env);
				// Services looked up from an earlier client are dropped, so getService asks the new one.
				userManager = null; provisioningService = null; applicationInstanceService = null;
				roleManager = null; organizationManager = null; entitlementService = null;
				log.debug("login into the OIM using OIM client");
				oimClient.login(username, password.toCharArray());
			}catch (Exception e) {
				log.error("Failed to login into the OIM using OIM client: "+e.getMessage(),e);
				OIMExceptionHandler.handleException(e);
			}
		}
	}

	/**
	 * This method is used to validate the config parameters
	 * @param host Instance of the host
	 * @param port Instance of the port
	 * @param username Instance of the username
	 * @param password Instance of the password
	 * @param configPath Instance of the path
	 * @param pageSize Instance of the page size
	 * @return Nothing
	 * @throws InvalidConfigurationException if the value of any parameter is invalid
	*/
	private void validateConfigParameters(String host, String port, String username, String password, String configPath, int pageSize) throws InvalidConfigurationException {
		// Only null is rejected; empty strings pass through to the connection attempt.
		if(host==null) {
			throw new InvalidConfigurationException("Ensure that host is valid", null, null);
		}
		if(port == null) {
			throw new InvalidConfigurationException("Ensure that port is valid", null, null);
		}
		if(username == null) {
			throw new InvalidConfigurationException("Ensure that username is valid", null, null);
		}
		if(password == null) {
			throw new InvalidConfigurationException("Ensure that password is valid", null, null);
		}
		if(configPath == null) {
			throw new InvalidConfigurationException("Ensure that authentication config file path is valid", null, null);
		}
		// The accepted page size is 1 to 1000 inclusive.
		if(pageSize > 1000 || pageSize < 1) {
			throw new InvalidConfigurationException("Ensure that Page Size is within 1 to 1000", null, null);
		}
	}
	
	/**
	 * This method is used to set the system properties
	 * @param configPath Instance of the config path
	 * @return Nothing
	*/
	private void setSystemProperties(String configPath) {
		log.debug("Setting system properties");
		System.setProperty("APPSERVER_TYPE", "wls");
		System.setProperty("java.security.auth.login.config",configPath);
	}
	
	/**
	 * This method is used to get the required instance of the service
	 * @param service Instance of the service
	 * @return response : returns the instance of the service
	 * @throws ConnectorException if the login into OIM fails
	*/
	public Object getService(String service) throws ConnectorException {
		Object response = null;
		
		// Logs in on first use. Each manager below is then looked up once and kept until the next
		// login.
		if(oimClient == null) {
			login();
		}
		
		switch(service) {
		
			case "userManager" : 
				if(userManager == null)
				{
					userManager = oimClient.getService(UserManager.class);
				}
				response = userManager;
				break; 
				
			case "provisioning":
				if(provisioningService == null)
				{
					provisioningService = oimClient.getService(oracle.iam.provisioning.api.ProvisioningService.class);
				}
				response = provisioningService;
				break; 
				
			case "applicationInstance" : 
				if(applicationInstanceService == null)
				{
					applicationInstanceService = oimClient.getService(ApplicationInstanceService.class);
				}
				response = applicationInstanceService;
				break; 
				
			case "roleManager" : 
				if(roleManager == null)
				{
					roleManager = oimClient.getService(RoleManager.class);
				}
				response = roleManager;
				break;
			
			case "organizationManager" :
				if(organizationManager == null)
				{
					organizationManager = oimClient.getService(OrganizationManager.class);
				}
				response = organizationManager;
				break;
			
			case "entitlementService" :
				if(entitlementService == null)
				{
					entitlementService = oimClient.getService(EntitlementService.class);
				}
				response = entitlementService;
				break;

		}
		
		// An unrecognised service name returns null.
		return response;
	}
	
	
	/**
	 * This method is to create proxy application when user has connected accounts.
	 * @param appName Instance of the app name
	 * @param connector Instance of the connector
	 * @return the proxy application
	 * @throws ConnectorException if the application instance is not found
	*/
	public Application createProxyApplication(String appName, OIMConnector connector) throws ConnectorException {
		
		Application proxyApplication = null;
		
		try {
			ApplicationInstanceService appInstanceService = (ApplicationInstanceService)getService("applicationInstance");
			SearchCriteria criteria = new SearchCriteria("appInstanceName", appName, SearchCriteria.Operator.EQUAL);
			List<ApplicationInstance> results = appInstanceService.findApplicationInstance(criteria, null);
			log.debug("application result object : " + results);
			// An unknown instance name raises ConnectorException, which is passed to the exception
			// handler below.
			if (results.isEmpty()) {
				throw new ConnectorException("No application instance found with name: " + appName);
			}
			// Only the first matching application instance is used.
			FormInfo accountForm = results.get(0).getAccountForm();
			List<FormInfo> childForms = results.get(0).getChildForms();
			Application proxy = connector.getApplication();
			// Without a connector application no proxy is built and null is returned.
			if (proxy != null) {
				proxyApplication = new Application();
				proxyApplication.setName(appName);
				proxyApplication.setType(proxy.getType());
				proxyApplication.setOwner(proxy.getOwner());
				Schema schema = new Schema();
				schema.setObjectType("account");
				// The proxy carries only an account schema built from the instance's account form
				// and child forms.
				schema.setNativeObjectType("Resource");
				prepareSchema(appName, schema, accountForm, childForms);
				proxyApplication.addSchema(schema);
			}
		}catch(Exception e) {
			log.error("Exception while creating proxy application: "+e.getMessage(),e);
			OIMExceptionHandler.handleException(e);
		}
		
		return proxyApplication;
	}
	
	/**
	 * This method is to create the schema for proxy application
	 * @param appName Instance of the application name
	 * @param schema Instance of the schema
	 * @param accountForm Instance of the account form
	 * @param childForms Instance of the Child forms
	 * @return Nothing
	 * @throws ConnectorException if the values of config parameters are invalid
	*/
	private void prepareSchema(String appName, Schema schema, FormInfo accountForm, List<FormInfo> childForms) throws ConnectorException {
		
		String identity = null;
		List<String> childFormNames = null;
		boolean isEntitlement = false;
		boolean globalIsEntitlement = false;
		
		List<AttributeDefinition> definitions = new ArrayList<AttributeDefinition>();
		List<FormField> accountFormFields = accountForm.getFormFields();
		
		// Expected layout: an optional top-level isEntitlement flag, plus one entry per
		// application instance name holding identityAttribute and childForms (names,
		// isEntitlement).
		Map<String,Object> targetAppConfiguration = (HashMap<String,Object>) connector.getApplication().getAttributeValue("targetAppConfiguration");
		
		// A wrong type in that map, such as a non-boolean flag, raises ClassCastException. It is
		// reported as InvalidConfigurationException.
		try {
			if(targetAppConfiguration != null && !targetAppConfiguration.isEmpty()) {
				
				if(targetAppConfiguration.get("isEntitlement") != null) {
					globalIsEntitlement = (boolean) targetAppConfiguration.get("isEntitlement");
				}
				
				Object singleAppConfig = targetAppConfiguration.get(appName);
				if(singleAppConfig != null) {
					Map targetAppConfigMap = (Map)singleAppConfig;
					
					Object objectIdentity = targetAppConfigMap.get("identityAttribute");
					if(objectIdentity != null) { 
						identity = objectIdentity.toString();
						schema.setIdentityAttribute(identity);
					}
					
					Object childFormsConfig = targetAppConfigMap.get("childForms");
					if(childFormsConfig != null) {
						Map childFormsConfigMap = (Map)childFormsConfig;
						if(!childFormsConfigMap.isEmpty()) {
							if(childFormsConfigMap.get("names") != null) {
								childFormNames = (List<String>) childFormsConfigMap.get("names");
							}
							if(childFormsConfigMap.get("isEntitlement") != null) {
								isEntitlement = (boolean) childFormsConfigMap.get("isEntitlement");
							}
						}
					}
					
				}
				
			}
		}catch(Exception e) {
			log.error("Target application configuration is not defined properly : " + e.getMessage(),e);
			throw new InvalidConfigurationException("Target application configuration is not defined properly : " + e.getMessage(),e);
		}
		
		if (accountFormFields != null && !accountFormFields.isEmpty()) {
			// Each field's label becomes the display name and its form field name the internal
			// name; every attribute is typed as string.
			for (FormField formField : accountFormFields) {
				AttributeDefinition definition = new AttributeDefinition();
				definition.setName(formField.getLabel());
				definition.setInternalName(formField.getName());
				definition.setType("string");
				definitions.add(definition);
			}
		}
		
		if (childForms != null && !childForms.isEmpty()) {
			for (FormInfo childForm : childForms) {
				AttributeDefinition definition = new AttributeDefinition();
				definition.setName(childForm.getDescription());
				definition.setInternalName(childForm.getName());
				definition.setType("string");
				
				// With a configuration present, child forms are filtered by the configured names
				// list, and no list keeps them all. They are marked multi-valued managed
				// entitlements if either flag is set. Without a configuration every child form is
				// added as a plain attribute.
				if(targetAppConfiguration != null && !targetAppConfiguration.isEmpty()) {
					
					if(childFormNames != null && !childFormNames.contains(childForm.getName())) {
						continue;
					}else if(isEntitlement || globalIsEntitlement) {
						definition.setManaged(true);
						definition.setMultiValued(true);
						definition.setEntitlement(true);
					}
					
					definitions.add(definition);
				}else {
					definitions.add(definition);
				}
			}
		}
		
		// When no identity attribute is configured, OIU_KEY becomes the identity.
		// prepareAttributeMap fills it from the account id.
		if(identity == null) {
			AttributeDefinition oiuKeyDefinition = new AttributeDefinition();
			oiuKeyDefinition.setName("OIU_KEY");
			oiuKeyDefinition.setInternalName("OIU_KEY");
			oiuKeyDefinition.setType("string");
			definitions.add(oiuKeyDefinition);
			schema.setIdentityAttribute("OIU_KEY");
		}
		
		schema.setAttributes(definitions);
	}
	
	/**
	 * This method is use to prepare the resource object for aggregation
	 * @param user Instance of the user
	 * @return Instance of the resource object for aggregation
	 * @throws ConnectorException if there is a problem while preparing resource object
	*/
	public ResourceObject getResourceObject(User user) throws ConnectorException {
		Map<String, Object> userAttributes = new HashMap<String, Object>();
		Schema schema = application.getSchema("account");
		List<String> attributeInternalNames = schema.getAttributeInternalNames();
		
		for (String attributeName : attributeInternalNames) {
			Object value = null;
			// Internal names carry a source prefix that is cut off before lookup. Users. is 6
			// characters and Organizations. is 14, so Users.User ID reads User ID.
			if (attributeName.contains("Users.")) {
				value = user.getAttribute(attributeName.substring(6));
				// When the lookup yields nothing, these three fall back to the login and the usr_
				// column names.
				if (value == null) {
					if (attributeName.equals("Users.User ID")) {
						value = user.getLogin();
					} else if (attributeName.equals("Users.Provisioning Date")) {
						value = user.getAttribute("usr_provisioning_date");
					} else if (attributeName.equals("Users.Deprovisioning Date")) {
						value = user.getAttribute("usr_deprovisioning_date");
					}
				}
			} else if (attributeName.contains("Organizations.")) {
				value = user.getAttribute(attributeName.substring(14));
			} else if (attributeName.contains("Groups.")) {
				// Any Groups. attribute receives the full list of the user's role names.
				value = getUserRoles(user.getEntityId());
			} else {
				log.debug("Attribute internal name is not mentioned properly : " + attributeName);
			}
			// Null values are left out of the map rather than stored as null.
			if (value != null) {
				userAttributes.put(attributeName, value);
			} else {
				log.debug("No value found for attribute : " + attributeName + " for user " + user.getLogin());
			}
		}
		ResourceObject resourceObject = connector.buildResourceObjectFromMap(schema, userAttributes);

		// An account status of 1 marks the object locked; a status of Disabled marks it disabled.
		if (user.getAccountStatus().equals("1")) {
			resourceObject.put("IIQLocked", "true");
		}
		if (user.getStatus().equals("Disabled")) {
			resourceObject.put("IIQDisabled", "true");
		}
		
		return resourceObject;
	}
	
	/**
	 * This method is to prepare the resource object for role manager of oim
	 * @param role Instance of the role
	 * @return Instance of the resource object
	*/
	public ResourceObject getResourceObject(Role role) {
		Map<String, Object> roleAttributes = new HashMap<String, Object>();
		Schema schema = application.getSchema("group");
		List<String> attributeNames = schema.getAttributeNames();
		// Each value is read from the role under "Role " plus the schema attribute name and stored
		// under the internal name; for example, Name reads Role Name. Nulls are kept.
		for (String attributeName : attributeNames) {
			roleAttributes.put(schema.getAttributeDefinition(attributeName).getInternalName(), role.getAttribute("Role " + attributeName));
		}
		return connector.buildResourceObjectFromMap(schema, roleAttributes);
	}
	
	
	/**
	 * This method is to get the instance of the user object
	 * @param userLogin	user login 
	 * @return Instance of the user
	 * @throws ConnectorException if there is a problem while getting the user object
	*/
	public User getUser(String userLogin) throws ConnectorException {

		User user = null;
		try {
			userManager = (UserManager) getService("userManager");
			SearchCriteria criteria = new SearchCriteria(UserManagerConstants.AttributeName.USER_LOGIN.getId(),
                    userLogin, SearchCriteria.Operator.EQUAL);
            List<User> users = userManager.search(criteria, null, null);
            // The first user whose login matches is used. When none matches,
            // InvalidResponseException is handed to the exception handler.
            if (users == null || users.isEmpty()) {
                throw new InvalidResponseException("User not found with id " + userLogin);
            }
            user = users.get(0);
		}catch(Exception e) {
			log.error("Exception while fetching user : "+e.getMessage(),e);
			OIMExceptionHandler.handleException(e);
		}
		return user;
	}

	
	/**
	 * This method is to get the instance of the role object
	 * @param roleName	role name 
	 * @return Instance of the role
	 * @throws ConnectorException if there is a problem while getting the role object
	*/
	public ResourceObject getRole(String roleName) throws ConnectorException {

		ResourceObject resourceObject = null;
		try {
			roleManager = (RoleManager) getService("roleManager");
			SearchCriteria criteria = new SearchCriteria(RoleManagerConstants.RoleAttributeName.NAME.getId(),
                    roleName, SearchCriteria.Operator.EQUAL);
            List<Role> roles = roleManager.search(criteria, null, null);
            // When no role matches, InvalidResponseException is handed to the exception handler.
            if (roles == null || roles.isEmpty()) {
                throw new InvalidResponseException("Role not found with name : " + roleName);
            }
            resourceObject = getResourceObject(roles.get(0));
		}catch(Exception e) {
			log.error("Exception while fetching role details : "+e.getMessage(),e);
			OIMExceptionHandler.handleException(e);
		}
		return resourceObject;
	}
	
	/**
	 * Returns the role names of a user.
	 * @param userId User Id
	 * @return list of role names
	 * @throws ConnectorException
	 */
	private List<String> getUserRoles(String userId) throws ConnectorException {

		// getService assigns the roleManager field as a side effect, so its return value is not
		// needed here.
		if (roleManager == null) {
			getService("roleManager");
		}
		List<String> names = null;
		try {
			List<Role> roles = roleManager.getUserMemberships(userId, true);
			names = roles.stream().map(Role::getName).collect(Collectors.toList());
		}catch(Exception e) {
			log.error("Exception while getting roles : "+e.getMessage(),e);
			OIMExceptionHandler.handleException(e);
		}
		return names;
	}
	
	/**
	 * This method is used to prepare the resource Object for the child accounts.
	 * @param account Instance of the account
	 * @return Instance of the resource object
	*/
	public ResourceObject getChildResourceObject(Account account) throws ConnectorException {
		ResourceObject resourceObject = null;
		Application proxyApplication = null;
		String applicationInstanceName = account.getAppInstance().getApplicationInstanceName();
		try {
			// An application already stored under the instance name is reused. Otherwise a proxy
			// is built in memory from the instance's forms.
			proxyApplication = (Application) connector.getConnectorServices().getObject(Application.class, applicationInstanceName);
			if (proxyApplication == null) {
				proxyApplication = createProxyApplication(applicationInstanceName, connector);
			}
			Schema schema = proxyApplication.getAccountSchema();
			Map<String, Object> accountAttributes = prepareAttributeMap(schema, account);
			resourceObject = connector.buildResourceObjectFromMap(schema, accountAttributes);
			if (resourceObject != null) {
				// Tags the object with the application instance it came from.
				resourceObject.setAttribute("IIQSourceApplication", applicationInstanceName);
				if (account.getAccountStatus().equals("Disabled")) {
					resourceObject.put("IIQDisabled", "true");
				}
			}
		}catch(Exception e) {
			log.error("Exception while getting child resource object : "+e.getMessage(),e);
			OIMExceptionHandler.handleException(e);
		}
		return resourceObject;
	}
	
	/**
	 * This method is used to prepare the attribute map of a resource object
	 * @param account Instance of the account
	 * @param schema Instance of the schema
	 * @return map containing the data of the resource object
	*/
	private Map<String, Object> prepareAttributeMap(Schema schema, Account account) {
		List<String> schemaAttributes = schema.getAttributeInternalNames();
		Map<String, Object> accountsData = account.getAccountData().getData();
		Map<String, List<String>> childData = new HashMap<String, List<String>>();

		List<EntitlementInstance> entitlementGrants = account.getEntitlementGrants();
		if (entitlementGrants != null && !entitlementGrants.isEmpty()) {
			for (EntitlementInstance entitlementGrant : entitlementGrants) {
				// Only grants in Provisioned state count. Display names are grouped per child
				// form; for example, two grants on form F give F -> [A, B].
				if (entitlementGrant.getStatus().equals("Provisioned")) {
					if (childData.containsKey(entitlementGrant.getChildFormName())) {
						List<String> list = childData.get(entitlementGrant.getChildFormName());
						list.add(entitlementGrant.getEntitlement().getDisplayName());
					} else {
						List<String> list = new ArrayList<String>();
						list.add(entitlementGrant.getEntitlement().getDisplayName());
						childData.put(entitlementGrant.getChildFormName(), list);
					}
				}
			}
			// The grouped lists go into the account data map and replace any entry under the same
			// child form name.
			accountsData.putAll(childData);
		}
		Map<String, Object> attributeMap = new HashMap<String, Object>();
		if (!schemaAttributes.isEmpty()) {
			// Only attributes named in the schema are copied, and null values are skipped.
			for (String attributeName : schemaAttributes) {
				Object value = accountsData.get(attributeName);
				if (value != null) {
					attributeMap.put(attributeName, value);
				}
			}
			// OIU_KEY is set whenever the schema has attributes, matching the default identity
			// from prepareSchema.
			attributeMap.put("OIU_KEY", account.getAccountID());
		}

		return attributeMap;
	}	
	
	/**
	 * This method is used to return the list of connected accounts of a user
	 * @param id User Id
	 * @return list of connected accounts of a user
	*/
	public List<Account> getConnectedAccounts(String id) {
		List<Account> accountsWithForm = new ArrayList<Account>();
		Account accountWithForm;
		List<String> accountStatusFilterList = null;
		try {
			provisioningService = (oracle.iam.provisioning.api.ProvisioningService) getService("provisioning");
			List<Account> allAccounts = provisioningService.getAccountsProvisionedToUser(id);
			Map targetAppConf = (Map) connector.getApplication().getAttributeValue("targetAppConfiguration");
			List<Account> accountsNeeded = new ArrayList<Account>();
			// With a target configuration, only accounts whose application instance name is a key
			// in it are kept. Otherwise all provisioned accounts are used.
			if (targetAppConf != null && !targetAppConf.isEmpty()) {
				for (Account account : allAccounts) {
					if (targetAppConf.containsKey(account.getAppInstance().getApplicationInstanceName())) {
						accountsNeeded.add(account);
					}
				}
			} else {
				accountsNeeded = allAccounts;
			}

			for (Account accountWithoutForm : accountsNeeded) {

				Object object = connector.getAttribute("accountStatus");
				if (object instanceof List) {
					accountStatusFilterList = (List<String>) object;
				}

				log.debug("Account status filter list " + accountStatusFilterList);

				// Accounts whose status appears in the accountStatus attribute list are skipped.
				if (accountStatusFilterList != null && accountStatusFilterList.contains(accountWithoutForm.getAccountStatus())) {
					log.debug("Skipping account " + accountWithoutForm.getAccountID() + " User Id " + id);
					continue;
				}
				// Each remaining account is reloaded by its id. A non-numeric id raises
				// NumberFormatException, which goes to handleRetry.
				accountWithForm = provisioningService.getAccountDetails(Long.parseLong(accountWithoutForm.getAccountID()));
				accountsWithForm.add(accountWithForm);
			}

		} catch (Exception e) {
			log.error("Error while getting connected accounts for userID = " + id + " with error :" + e.getMessage(), e);
			// If handleRetry logs in again and returns, the whole call is repeated.
			handleRetry(e);
			return getConnectedAccounts(id);
		}

		return accountsWithForm;
	}
	
	/**
	 * This method is used to check if the exception is retryable or not
	 * @param e Instance of the exception
	 * @return nothing
	*/
	public void handleRetry(Exception e) {
		
			String exceptionString = e.toString();
			// An exception counts as retryable when its toString contains any configured
			// retryableErrors entry.
			List<String> retryExceptions = (List<String>) connector.getAttribute("retryableErrors");
			if(retryExceptions != null && !retryExceptions.isEmpty()) {
				boolean stringContainsException = retryExceptions.stream().anyMatch(exceptionString::contains);
				// retryCount is never reset, so this instance logs in again at most twice over its
				// lifetime. Later failures throw.
				if (stringContainsException && retryCount < 2) {
					try {
						log.debug("Retrying due to: " + exceptionString);
						login();
						retryCount++;
					}
					catch(Exception ex) {
						log.error("Unable to login while handling retry : " + e.getMessage(), ex);
						throw new RuntimeException("Exception in aggregation : " + ex.getMessage(), ex);
					}
				} else {
					log.debug("Exception is not retry able or retry limit has been reached");
					throw new RuntimeException("Exception in aggregation : " + e.getMessage(), e);				
				}
			}else {
				// With no retryable errors configured, every failure is rethrown.
				throw new RuntimeException(e);
			}

	}	
}
