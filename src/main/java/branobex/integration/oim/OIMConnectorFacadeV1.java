/*
 * Connects the platform to an Oracle Identity Manager server through a REST client, building the
 * server URL and credentials from the connector's application configuration. It reads single users
 * and groups, iterates all of them for aggregation, and turns each returned map into a
 * ResourceObject. The schema for that object comes either from the connector's application or from
 * a schema built out of the server's description of a proxied resource. User iteration returns
 * each user followed by its child accounts, tagging each child with the parent id and its source
 * resource. Provisioning formats dates, renames requests for the non-proxied OIM application to
 * "OIM", posts the plan, copies the per-request results back and then restores the original names.
 */
package branobex.integration.oim;

import java.net.ConnectException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SchemaNotDefinedException;
import branobex.integration.RequestResult;
import branobex.integration.RestClient;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Identity;
import branobex.object.Link;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * An instance holds a lazily built client, a per-instance map and the remembered OIM application
 * name, so it carries state between calls; only the proxied application cache is static and shared
 * by every instance.
 */
public class OIMConnectorFacadeV1 implements OIMConnectorFacade {

    //Static & Constants
    // This constant is the friendly name of the connector type.
    public static final String CONNECTOR_TYPE = "Oracle Identity Manager";

     /**
     * Names of the configuration attributes.
     */
    public static final String ATT_INTEGRATION = "integration";
    /**
     * Config attribute holding a comma-separated list of user ids; when set, account iteration
     * fetches only these users and skips the request for the full list.
     */
    public static final String ATT_USERS = "users";
    /**
     * Same as ATT_USERS but for group iteration.
     */
    public static final String ATT_GROUPS = "groups";
    /**
     * getClient reads the credentials using the same attribute names, written as literals.
     */
    public static final String ATT_USERNAME = "username";
    public static final String ATT_PASSWORD = "password";
    public static final String CONFIG_AGGREGATE_ALL = "aggregateAll";
    public static final String CONFIG_AGGREGATE_EXCLUDE = "aggregateExclude";

    /**
     * Resource names used in calls to the integration server.
     */
    public static final String RESOURCE_USER = "user";
    /**
     * Resource paths passed to RestClient.get: the plural names return the list of every id, and
     * the singular names fetch one object by id.
     */
    public static final String RESOURCE_USERS = "users";
    public static final String RESOURCE_GROUP = "group";
    public static final String RESOURCE_GROUPS = "groups";
    /**
     * Appended after host and port to form the base URL in getOIMurl.
     */
    public static final String OIM_CONTEXT_URL = "/iiq/resources";
    /**
     * Both keys are read as required, so a missing host or port fails every call that needs the
     * client.
     */
    public static final String CONFIG_HOST = "host";
    public static final String CONFIG_PORT = "port";


    private static Log log = LogFactory.getLog(OIMConnectorFacadeV1.class);

    List<String> _restrictions;

    /**
     * Rest client used by all operations.
     */
    RestClient _client;

    /**
     * Cache of identity attribute names per resource.
     */
    Map<String,String> _identityAttributes;

    Map<String,Boolean> _resourceFilters;

    /**
     * The last child account object returned by the user iterator.
     */
    ResourceObject _lastObject;

    /**
     * Cache of proxied application definitions.
     */
	private static Map<String, Application> _appCache = Collections.synchronizedMap(new HashMap<String, Application>());

    /**
     * Name of the OIM application.
     */
    public String OIM_APP_NAME;

    /**
     * Supplies the application configuration, the target application and instance when proxying,
     * the system identity, connector services for lookups, and the schema-driven map-to-object
     * builder.
     */
    OIMConnector connector;

    /**
     * Names of attributes in the account maps returned by the server.
     */
    public static final String ATT_ACCOUNT_ID = "accountId";
    /**
     * Key in a user map whose value is the list of that user's account maps; getResourceObject
     * removes it from the map before building the user object.
     */
    public static final String ATT_ACCOUNTS = "accounts";
    /**
     * Key in each account map naming the resource the account belongs to; it picks the resource
     * application whose account schema builds the child object.
     */
    public static final String ATT_RESOURCE = "resource";
    public static final String ATT_PROCESS_DATE = "processDate";
    public static final String ATT_INSTANCE_STATUS = "instanceStatus";
    /**
     * An objectStatus of Disabled, in any letter case, marks a child account disabled.
     */
    public static final String ATT_OBJECT_STATUS = "objectStatus";
    public static final String ATT_PROCESS_STATUS = "processStatus";
    public static final String ATT_OBJECT_FORM = "objectForm";
    public static final String ATT_PROCESS_FORM = "processForm";
    /**
     * Keys for the disable and lock flags. User maps set a flag only with the exact string 1,
     * while child accounts are read through Util.getBoolean.
     */
    public static final String ATT_DISABLED = "Users.Disable User";
    public static final String ATT_LOCKED = "Users.Lock User";
    
    /**
     * Constructor.
     */
    public OIMConnectorFacadeV1(Application application, OIMConnector connector)
    {  
    	// Only the connector is kept, and the application is read from it on each call, so
    	// configuration changes there are seen everywhere except in the client that was already
    	// built.
    	this.connector = connector;
    }
    
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    // Return a list of features this connector supports.
    public List<Application.Feature> getSupportedFeatures() {
        // A new list is built on each call, so callers may change it without affecting later
        // results.
        List<Application.Feature> features = new ArrayList<Application.Feature>();
        features.add(Application.Feature.PROXY);
        features.add(Application.Feature.PROVISIONING);
        features.add(Application.Feature.ENABLE);
        features.add(Application.Feature.UNLOCK);
        return features;
    }

    public List<AttributeDefinition> getDefaultAttributes() {
        // Return a list of attribute definitions that are required for this
        // connector.
        List<AttributeDefinition> atts = new ArrayList<AttributeDefinition>();        
        // Host has no default and must be filled in; port falls back to 14000.
        atts.add(new AttributeDefinition(CONFIG_HOST, "string", "Oracle Identity Manager Host", true));
        atts.add(new AttributeDefinition(CONFIG_PORT, "string", "Oracle Identity Manager Port", true, "14000"));
 
        return atts;
    }

    /**
     * Returns null rather than an empty list, so callers must handle null.
     */
    public List<Schema> getDefaultSchemas() {
        // No default schemas are defined by this connector.
        return null;
    }
  
    /*****************************************************************
     *
     * Configuration
     *
     *****************************************************************/

    public Object getConfigAttribute(String name, boolean required) throws ConnectorException {

        // Reads the raw value from the connector's current application. When required is set, a
        // missing value throws ConnectorException; otherwise null comes back. Nothing is cached,
        // so each call sees the application as it is now.
        Object value = null;
        Application app = connector.getApplication();
        if (app == null)
            throw new ConnectorException("Missing Application");

        value = app.getAttributeValue(name);
        if ((value == null) && required) {
            throw new ConnectorException("Missing requred attribute: " + name);
        }

        return value;
    }

    public String getConfigString(String name, boolean required) throws ConnectorException {

        // Any value is converted with toString, so a number comes back as its text form; null
        // passes through unchanged.
        Object value = getConfigAttribute(name, required);
        return (value != null) ? value.toString() : null;
    }

    /**
     * Build and return the URL to the OIM server.
     */
    protected String getOIMurl() throws ConnectorException {

        // Host and port are both read as required, so a null value throws in getConfigString
        // before the checks below. The final else therefore covers values that are present but
        // that Util.isNullOrEmpty treats as empty. isHttpsEnabled only selects the scheme.
        String url = null;
        Application app = connector.getApplication();
        if (app == null)
            throw new ConnectorException("Missing Application");

        boolean isHttpsEnabled = app.getBooleanAttributeValue("isHttpsEnabled");
        String host = getConfigString(CONFIG_HOST, true);
        String port = getConfigString(CONFIG_PORT, true);

        if (isHttpsEnabled && (!Util.isNullOrEmpty(host)) && (!Util.isNullOrEmpty(port))) {
            // The URL is the scheme, then the host, a colon, the port and OIM_CONTEXT_URL; for
            // example, with HTTPS on and port 14000 it is https, the host, :14000 and
            // /iiq/resources.
            url = "https://" + host + ":" + port + OIM_CONTEXT_URL;
        } else if (!Util.isNullOrEmpty(host) && !Util.isNullOrEmpty(port)){
        	url = "http://" + host + ":" + port + OIM_CONTEXT_URL;
        } else {
            throw new ConnectorException("Oracle Identity Manager Host or Port undefined");
        }
        return url;
    }

    /**
     * Lazily create and return the RestClient.
     */
    private RestClient getClient() throws Exception {

        // The client is built once per facade. Later changes to the url or credentials are not
        // picked up by this instance.
        // The field is set only once the client is configured, so a failed build is tried again.
        if(_client == null) {
            // The config map is filled and passed to configure before the client is stored in the
            // field, so a failure in getOIMurl or configure leaves the field null.
            RestClient client = new RestClient();
            Map config = new HashMap();
            config.put("url", getOIMurl());
                         
            //For username & password 
            String username = connector.getApplication().getStringAttributeValue("username");
    		String password = connector.getApplication().getStringAttributeValue("password");
    		
    		// Credentials are added only when both are non-empty; otherwise the client is
    		// configured with the url alone.
    		if ((Util.isNotNullOrEmpty(username) && (Util.isNotNullOrEmpty(password)))){
    			config.put("username", username);
        		config.put("password", password);
    		}
        	
    		client.configure(config);
    		_client = client;
        }
        return _client;
    }

    /**
     * Check the configuration of the application.
     *
     */
    @Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException  {

        // Sends a GET on ping. Any exception, including one from building the client, is wrapped
        // in ConnectorException, and a null response also fails the test; the content of the
        // response is not examined.
        String result = null;
        try {
            RestClient client = getClient();
            Object response = client.get("ping");
            if(response != null) result = response.toString();
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        if(result == null) throw new ConnectorException("No response from OIM");
    }

    @SuppressWarnings("unchecked")
	@Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {

        ResourceObject obj = null;

        // A null objectType is handled the same as account.
        if ((objectType == null) || objectType.equals("account")) {

            if(identity == null)
                throw new ConnectorException("Missing identity");

            // see if we have a system identity configured
            String oimUserId = connector.getSystemIdentity();
            // When a system identity is configured, every account lookup fetches that one OIM
            // user, and the requested identity is then used only to pick the matching child
            // account.
            if(oimUserId == null) {
                // normal mode of operation, use the imported user ID
                oimUserId = identity;
            }

            Object response = null;
            try {
                RestClient client = getClient();
                response = client.get(RESOURCE_USER, oimUserId);
            } catch (Exception e) {
                throw new ConnectorException(e);
            }

            // A null response is read as the user not existing on the server.
            if (response == null)
                throw new ObjectNotFoundException();

            // Only a Map reply can be turned into an object; any other type is an error rather
            // than a not-found.
            if (response instanceof Map == false)
                throw new ConnectorException("Invalid getObject response: " + response);
            Map user = (Map)response;

            // A target application means this connector is proxying for another application, so
            // the result is one child account of the fetched user rather than the user itself.
            Application target = connector.getTargetApplication();
            if (target != null) {
                // we're proxying so we return the specific resource object
                // for this application.
                String instance = connector.getTargetInstance();

                // Note that we use the external/IIQ identity
                // since this is being used on the IIQ side
                Map child = getManagedAccount(user, target.getName(), instance, identity);

                // When no child matches, the method logs and returns null instead of throwing
                // ObjectNotFoundException.
                if (child != null) {
                    obj = getChildResourceObject(child);
                }
                else {
                    // missing account for that resource
                    if (log.isErrorEnabled())
                        log.error("No account information for resource: " + target.getName());
                }

            } else {
                // Not proxying, return the normal account
                boolean includeAccounts = Util.getBoolean(options, "includeAccounts");
                // The includeAccounts option decides whether the user's child accounts are built
                // and attached as IIQChildObjects.
                obj = getResourceObject(objectType, user, includeAccounts);
            }
        }
        else if (objectType.equals("group")) {
            Object response = null;
            try {
                RestClient client = getClient();
                // Groups are fetched directly by the given identity; the system identity does not
                // apply to them.
                response = client.get(RESOURCE_GROUP, identity);
            } catch (Exception e) {
                throw new ConnectorException(e);
            }

            if (response == null)
                throw new ObjectNotFoundException();

            if (response instanceof Map == false)
                throw new ConnectorException("Invalid getObject response: " + response);
            Map group = (Map)response;
            obj = getResourceObject(objectType, group, false);
        }
        else {
            throw new ConnectorException("Unsupported object type: " + objectType);
        }

        return obj;
    }
  
     /*****************************************************************
     *
     * Aggregation
     *
     *****************************************************************/
    /**
     * Iterate over the set of objects on the server.
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
    		Map<String, Object> options)
                throws ConnectorException {

        // The filter is logged and ignored, so every configured or listed object is returned. The
        // method can return null when the list request yields null or something other than a List.
        CloseableIterator<ResourceObject> iterator = null;

        if (filter != null) {
            // not supported
            if (log.isWarnEnabled())
                log.warn("Ignoring iterateObjects filter");
        }

        String attName = null;
        // The name of the REST resource
        String resources = null;
        if (objectType.equals("account")) {
            attName = ATT_USERS;
            resources = RESOURCE_USERS;

            try {
                List<String> ids = null;
                // a list of user ids may be passed through configuration,
                // otherwise the full list is requested from the server
                Object value = getConfigAttribute(attName, false);
                // An explicitly configured id list takes priority and skips the list request; each
                // id still costs one GET during iteration.
                if (value != null)
                    ids = Util.csvToList(value.toString());

                if (ids != null) {
                    // we got a list of user ids from the config
                    iterator = new OIMUserIterator(ids);
                }
                else {
                    // Otherwise the users resource returns all ids; only a List reply produces an
                    // iterator, and a non-list reply is only logged.
                    RestClient client = getClient();
                    Object response = client.get(resources);
                    if (response instanceof List) {
                        iterator = new OIMUserIterator((List) response);
                    } else if (response != null) {
                        if (log.isErrorEnabled())
                            log.error("Invalid reaponse from OIM server");
                    }
                }
            } catch (Exception e) {
                // Exceptions from reading configuration, building the client or the list request
                // are all wrapped in ConnectorException.
                throw new ConnectorException(e);
            }
        }
        else if (objectType.equals("group")) {
            attName = ATT_GROUPS;
            resources = RESOURCE_GROUPS;

            try {
            	List<String> ids = null;
                // a list of group ids may be passed through configuration,
                // otherwise the full list is requested from the server
                Object value = getConfigAttribute(attName, false);
                if (value != null)
                    ids = Util.csvToList(value.toString());

                // Configured group ids work the same way as configured user ids.
                if (ids != null) {
                    // we got a list of group ids from the config
                    iterator = new OIMGroupIterator(ids);
                }
            	else {
            		RestClient client = getClient();
            		Object response = client.get(resources);

            		if (response instanceof List) {
            			iterator = new OIMGroupIterator((List)response);
            		}
            		else if (response != null) {
            			if (log.isErrorEnabled())
            				log.error("Invalid reaponse from OIM server");
            		}
            	}
            }
            catch (Exception e) {
            	throw new ConnectorException(e);
            }
        }
        else {
            throw new ConnectorException("Unsupported object type: " + objectType);
        }

        return iterator;
    }

    
    /**
     * Walks a list of ids by position and fetches each object only when it is needed. hasNext
     * prefetches into _next, so hasNext and next can be called in either order. The position, the
     * prefetched object and, in the user subclass, the pending children all live in the instance,
     * so one iterator covers a single pass.
     */
    private abstract class OIMIterator implements CloseableIterator<ResourceObject> {

        /**
         * List of user or group IDs to iterate over.
         */
        List _ids;

        /**
         * Position in _ids that we are working on.
         */
        int _psn;

        /**
         * Next object to return, prefetched by hasNext().
         */
        ResourceObject _next;

        /**
         * Object type passed to getResourceObject and resource path for the per-id GET; the
         * subclasses set both in their constructors.
         */
        String _objType;
        String _resource;
        
        /**
         * Constructor taking the list of ids to iterate.
         */
        OIMIterator(List ids) {
            _ids = ids;
        }

        /**
         * Returns the next object, or null once nothing remains; the subclasses skip ids that fail
         * or are missing rather than returning null for them.
         */
        public abstract ResourceObject advance();
        
        /**
         * Repeated calls are harmless because advance runs only while nothing is prefetched.
         */
        public boolean hasNext() {
            if(_next == null)
                 _next = advance();
             return (_next != null);
         }

        @Override
        public ResourceObject next() {
            
        	// Uses the prefetched object if hasNext ran, otherwise advances directly; past the end
        	// it returns null rather than throwing NoSuchElementException.
        	ResourceObject obj = _next;
            if(obj == null) obj = advance();
             _next = null;
             return obj;
        }

        /**
         * Nothing to release: the id list is held in memory and each fetch is a separate request.
         */
        public void close() {}
    }
    
    /**
     * Returns each user followed by all of that user's child accounts before moving to the next
     * id. For ids u1 and u2, where u1 has accounts a and b, the order is u1, a, b, u2.
     */
    private class OIMUserIterator extends OIMIterator {

        /**
         * Accounts for the last user returned.
         * If this is null we need to fetch the next user.
         */
        List _accounts;

        /**
         * Iterator index for _accounts, just keep it simpler
         * than dealing with an actual iterator.
         */
        int _accountPsn;

        /**
         * ID of the parent user, returned in the multiplex attribute.
         */
        String _multiplexId;

        /**
         * The path user has the same value as RESOURCE_USER.
         */
        OIMUserIterator(List ids) {
            super(ids);
            _objType="account";
            _resource="user";
        }

         @SuppressWarnings("unchecked")
         @Override
		 public ResourceObject advance() {

             ResourceObject obj = null;

             // first return the remaining child accounts of the
             // last user
             if(_accounts != null) {
                 // Pending children are drained first. A child with no resource name, or whose
                 // build fails or returns null, is skipped, and the loop tries the next one.
                 while ((obj == null) && (_accountPsn < _accounts.size())) {
                     Map account = (Map)_accounts.get(_accountPsn);
                     _accountPsn++;
                     if(account != null) {
                         // sets IIQSourceApplication to the resource name
                         // and IIQMultiplexIdentity to the identity
                         // of the parent user
                         String resource = Util.getString(account, ATT_RESOURCE);
                         if (resource == null) {
                             if (log.isErrorEnabled())
                                 log.error("Missing resource name in account object");
                         }
                         else {
                             try {
                            	 obj = getChildResourceObject(account);
                             }
                             catch (Exception e) {
                                 if (log.isErrorEnabled())
                                     log.error(e.getMessage(), e);
                             }

                             if (obj != null) {
                                 // Each child carries its parent's id and its own resource name,
                                 // so the caller can hand it to the right application and relate
                                 // it to its parent.
                                 obj.setAttribute("IIQMultiplexIdentity", _multiplexId);
                                 obj.setAttribute("IIQSourceApplication", resource);
                                // Remember the most recent object.
                                _lastObject = obj;
                             }
                         }
                     }
                 }

                 // Once the list is used up it is cleared so the next call fetches another user.
                 // This also runs right after the last child has been returned.
                 if(_accountPsn >= _accounts.size()) {
                     // need another user
                     _accounts = null;
                     _accountPsn = 0;
                 }
             }

             // The code moves on to the next id only when no child was returned; failed or missing
             // ids are skipped inside this loop until an object is built or the ids run out.
             if (obj == null) {
                 // OK, didn't find another child or there were none, processs another user
                 while ((obj == null) && (_ids != null) && (_psn < _ids.size())) {
                     String id = (String)_ids.get(_psn);
                     _psn++;
                     Object response = null;
                     try {
                         RestClient client = getClient();
                         response = client.get(_resource, id);
                     } catch (RestClient.ConnectionProblemException cpe) {
                         // A status of 500 for one id is logged and the id is skipped. Because
                         // response stays null, the deleted-user warning below is logged as well.
                         // Any other status ends the iteration with a RuntimeException, since
                         // advance cannot throw checked exceptions.
                         if (cpe.getStatus() == 500) {
                             if (log.isWarnEnabled())
                                 log.warn("Received response status 500 on OIM request for an id.  "
                                              + "Could not get account [" + id + "].  Attempting to continue.");
                         } else {
                             if (log.isErrorEnabled())
                                 log.error(cpe.getMessage(), cpe);
                             throw new RuntimeException("There was a problem connecting to OIM while requesting id ["+id+"].  "
                                                        + "Status " + cpe.getStatus() + ".  error: " + cpe.getError(), cpe);
                         }
                     } catch (Exception e) {
                         if (log.isErrorEnabled())
                             log.error(e.getMessage(), e);
                         throw new RuntimeException("There were problems getting a response from OIM while requesting id ["+id+"].", e);
                     }

                     // A null reply means the user went away between listing and fetching; the
                     // loop just moves to the next id.
                     if (response == null) {
                         // account was deleted out from under us
                         if (log.isWarnEnabled())
                             log.warn("User deleted during iteration: " + id);
                     }
                     else if (response instanceof Map == false) {
                         if (log.isErrorEnabled())
                             log.error("Invalid getUser response: " + response);
                     } else {
                         Map user = (Map) response;
                         // keep the child accounts to return after the user
                         Object o = user.get(ATT_ACCOUNTS);
                         // The accounts list is captured before getResourceObject removes that key
                         // from the map, so the children are kept even though the user object is
                         // built without them.
                         if (o instanceof List) {
                             _accounts = (List) o;
                             _accountPsn = 0;
                         }

                         try {
                             obj = getResourceObject(_objType, user, false);
                             // The multiplex id is the requested id, not a value from the
                             // response, and it is kept for the children returned on later calls.
                             _multiplexId = id;
                             obj.setAttribute("IIQMultiplexIdentity", _multiplexId);
                         }
                         catch (Exception e) {
                             if (log.isErrorEnabled())
                                 log.error(e.getMessage(), e);
                             // skip this user and its accounts
                             _accounts = null;
                             _accountPsn = 0;
                         }
                     }
                 }
             }

             return obj;
         }   
    }

    /**
     * Fetches one group per id with the same skip rules as the user iterator, but with no child
     * objects or multiplex attributes.
     */
    private class OIMGroupIterator extends OIMIterator {

        OIMGroupIterator(List ids) {
            super(ids);
            _objType="group";
            _resource = "group";
        }

        @SuppressWarnings("rawtypes")
        @Override
		public ResourceObject advance() {
        	 ResourceObject obj = null;
             // process the next group
             while ((obj == null) && (_ids != null) && (_psn < _ids.size())) {
                 String id = (String)_ids.get(_psn);
                 _psn++;
                 Object response = null;
                 try {
                     RestClient client = getClient();
                     response = client.get(_resource, id);
                 } catch (RestClient.ConnectionProblemException cpe) {
                     // As with users, a 500 skips the group and any other failure ends the
                     // iteration with a RuntimeException.
                     if (cpe.getStatus() == 500) {
                         if (log.isWarnEnabled())
                             log.warn("Received response status 500 on OIM request for a group.  "
                                          + "Could not get group [" + id + "].  Attempting to continue.");
                     } else {
                         if (log.isErrorEnabled())
                             log.error(cpe.getMessage(), cpe);
                         throw new RuntimeException("There was a problem connecting to OIM while requesting group ["+id+"].  "
                                                    + "Status " + cpe.getStatus() + ".  error: " + cpe.getError(), cpe);
                     }
                 } catch (Exception e) {
                     if (log.isErrorEnabled())
                         log.error(e.getMessage(), e);
                     throw new RuntimeException("There were problems getting a response from OIM while requesting group ["+id+"].", e);
                 }

                 if (response == null) {
                     // group was deleted out from under us
                     if (log.isWarnEnabled())
                         log.warn("Group deleted during iteration: " + id);
                 }
                 else if (response instanceof Map == false) {
                     if (log.isErrorEnabled())
                         log.error("Invalid getGroup response: " + response);
                 } else {
                     Map group = (Map) response;
                     try {
                         // A group whose build throws is logged and skipped, and the loop goes on
                         // to the next id.
                         obj = getResourceObject(_objType, group, false);
                         
                     }
                     catch (Exception e) {
                         if (log.isErrorEnabled())
                             log.error(e.getMessage(), e);
                     }
                 }
             }

             return obj;
		}        
    }

    /**
     * Build a resource object for the given Map using the schema
     * of the given object type.
     */
    public ResourceObject buildResourceObjectFromMap(String objectType, Map src)
    {
    	// The schema is the one on the connector's own application for objectType; child accounts
    	// use their resource application's account schema instead, in getChildResourceObject.
    	Schema schema = connector.getApplication().getSchema(objectType);
    	 
    	return connector.buildResourceObjectFromMap(schema, src);
    }

    /**
     * Return a ResourceObject from the Map.
     * Children must only be included for top level accounts.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	private ResourceObject getResourceObject(String objectType, Map src, boolean includeChildren)
            throws ConnectorException {
    	
    	List children = null;
    	// For accounts, the accounts key is always removed from src, which changes the caller's
    	// map, whether or not children are wanted.
    	if (objectType.equals("account")) {

            Object o = src.get(ATT_ACCOUNTS);
            src.remove(ATT_ACCOUNTS);

            // Elements that are not maps are ignored, and a child that builds to null is left out
            // of IIQChildObjects.
            if (includeChildren && (o instanceof List)) {
                children = new ArrayList();
                List list = (List)o;
                for (Object el : list) {
                    if (el instanceof Map) {
                        Map account = (Map)el;
                        ResourceObject child = getChildResourceObject(account);
                        if (child != null) children.add(child);
                    }
                }
            }
        }

    	ResourceObject obj = buildResourceObjectFromMap(objectType, src);
        if (children != null) obj.setAttribute("IIQChildObjects", children);
        
    	// Only the exact string 1 sets a flag: a lock value of 1 sets IIQLocked to true, while 0,
    	// true or Y leave it unset.
    	if (objectType.equals("account")) {

	        // propagate the lock and disable flags
    		if(src != null && src.get(ATT_LOCKED) != null
    				&& "1".compareTo(src.get(ATT_LOCKED).toString()) == 0) {
    			obj.put("IIQLocked", "true");
    		}
    		if(src != null && src.get(ATT_DISABLED) != null
    				&& "1".compareTo(src.get(ATT_DISABLED).toString()) == 0) {
    			obj.put("IIQDisabled", "true");
    		}
    	}

        return obj;
    }

    /**
     * Get the map for the account on a specific target resource
     * whose identity attribute matches the given account id.
     */
    @SuppressWarnings({ "rawtypes"})
	private Map getManagedAccount(Map user, String resource, String instance, String accountId)
            throws ConnectorException {

        Map found = null;
        // Scans the user's accounts in order and returns the first whose resource name equals the
        // given one exactly and whose identity value equals accountId. It returns null when there
        // is no accounts list or no match.
        Object o = user.get(ATT_ACCOUNTS);
        if (o instanceof List) {
            List accounts = (List)o;
            for (Object el : accounts) {
                if (el instanceof Map) {
                    Map account = (Map)el;
                    String ares = Util.getString(account, ATT_RESOURCE);
                    if (resource.equals(ares) ) {
                        // multiple instances are not supported, so the
                        // instance is ignored; match on the identity attribute
                        String internalName = getIdentityAttribute(resource);
                        // Without an identity attribute name, no account of this resource can
                        // match.
                        if (internalName != null) {
                            String id = Util.getString(account, internalName);
                            // equals is called on accountId, so an account with no value under
                            // that attribute never matches.
                            if (accountId.equals(id)) {
                                found = account;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Find a resource application by name.
     */
    private Application getResourceApplication(String resource) throws ConnectorException {

        Application app=null;
        try {
             // Looks the name up among stored applications; any lookup exception becomes
             // ConnectorException, and the callers test the result for null before falling back to
             // the server definition.
             app = (Application) connector.getConnectorServices().getObject(Application.class,resource);
        }
        catch ( Exception ge ) {
            throw new ConnectorException(ge);
        }

        return app;
    }

	/**
	 * The seven values equal ATT_RESOURCE, ATT_PROCESS_DATE, ATT_INSTANCE_STATUS,
	 * ATT_OBJECT_STATUS, ATT_PROCESS_STATUS, ATT_OBJECT_FORM and ATT_PROCESS_FORM.
	 */
	public static final String[] FIXED_ACCOUNT_ATTTRIBUTES = {"resource", "processDate", "instanceStatus", "objectStatus", "processStatus", "objectForm", "processForm"};

    /**
     * Date format used to send dates to OIM through the API.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Build a resource object from an account Map.
     *
     * The application is looked up by the name stored in the "resource"
     * attribute: first in the proxy cache, then as a stored application,
     * and finally by fetching the proxied application definition.
     */
    @SuppressWarnings({ "rawtypes"})
	private ResourceObject getChildResourceObject(Map src) throws ConnectorException {
        ResourceObject obj = null;
         // A missing resource name logs and returns null, which both callers treat as a skipped
         // child.
         String resource = Util.getString(src, ATT_RESOURCE);
         if (resource == null) {
             if (log.isErrorEnabled())
                 log.error("Missing resource nane in account object");
         }
         else {
             // The static cache holds only proxied definitions built by getProxiedApplication;
             // stored applications are looked up again on each call.
             Application resApp = _appCache.get(resource);

             if (resApp == null)
                 resApp = getResourceApplication(resource);

             // Falling back to the server's resource definition also fills the cache, so later
             // children of the same resource hit the first lookup; an unknown resource throws
             // ObjectNotFoundException from here.
             if (resApp == null)
                 resApp = getProxiedApplication(resource, new HashMap());

             Schema schema = resApp.getAccountSchema();
             
             obj = connector.buildResourceObjectFromMap(schema, src);

             // Three independent checks can each mark the account: objectStatus Disabled, the
             // disable flag and the lock flag.
             if ( (null != src.get(ATT_OBJECT_STATUS))
            		 && (src.get(ATT_OBJECT_STATUS).toString().equalsIgnoreCase("Disabled"))) {
            	 obj.put("IIQDisabled", "true");
             }
             
             if(Util.getBoolean(src, ATT_DISABLED)) {
            	 obj.put("IIQDisabled", "true");
             }

             if(Util.getBoolean(src, ATT_LOCKED)) {
            	 obj.put("IIQLocked", "true");
             }
         }
        return obj;
    }

    /**
     * Return the internal name of the identity attribute for a resource,
     * taken from the account schema of the resource application.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	private String getIdentityAttribute(String resource)
            throws ConnectorException {

        if(_identityAttributes == null)
            _identityAttributes = new HashMap();

        // On a miss, the resource is looked up as a stored application first, then built from the
        // server's resource definition.
        String name = _identityAttributes.get(resource);
        if(name == null) {
            Application app = null;

            try {
                app = (Application) connector.getConnectorServices().getObject(Application.class,resource);
            }
            catch (Exception ge ) {
                throw new ConnectorException(ge);
            }

            // getProxiedApplication can throw ObjectNotFoundException when the server has no such
            // resource; it passes straight to the caller.
            if(app==null)
                 app = getProxiedApplication(resource,null);
           
            Schema schema = app.getAccountSchema();
            if(schema != null) {
                name = schema.getIdentityAttribute();
                List<AttributeDefinition> defs = schema.getAttributes();
                if (name != null && Util.size(defs) > 0) {
                    for(AttributeDefinition def: defs) {
                        String label = def.getName();
                        // Matches on the attribute name, meaning its label, and returns the
                        // internal name the server uses as the map key. Returns null when there is
                        // no account schema, no identity attribute or no label matches.
                        if (name.compareTo(label) == 0) {
                            return def.getInternalName();
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Return the Application object for a proxied resource name.
     * If it is not cached, the resource definition is fetched from
     * the server and a transient application with an account schema
     * is built from its fields and cached.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
	public Application getProxiedApplication(String name, 
			Map<String, Object> options)
            throws ConnectorException
    {
        Application app = null;

        // A null name only logs and returns null.
        if (name == null)  {
            if (log.isErrorEnabled())
                log.error("Missing name");
        }
        else {
            // Double-checked lookup: the first read needs no lock because the map is synchronized.
            // The class-wide lock ensures only one thread builds and stores a given definition,
            // though it also serialises building for different names across all instances.
            app = _appCache.get(name);
            if (app == null) {
                synchronized (OIMConnectorFacadeV1.class) {
                    // Another thread may have built it while this one waited for the lock.
                    app = _appCache.get(name);
                    if (app != null) return app;

                    // make up a resource map
                    Map dummyAccount = new HashMap();
                    dummyAccount.put(ATT_RESOURCE, name);
                    
                    Object response = null;
                    try {
                        RestClient client = getClient();
                        // The resource GET returns the server's definition, read below for its
                        // name, an optional identityAttribute and a fields list.
                        response = client.get("resource", name);
                    } catch (Exception e) {
                        throw new ConnectorException(e);
                    }

                    // A null reply throws ObjectNotFoundException out of the lock, so nothing is
                    // cached and the next call asks the server again.
                    if (response == null)
                        throw new ObjectNotFoundException();

                    if (response instanceof Map == false)
                        throw new ConnectorException("Invalid getObject response: " + response);
                    Map resource = (Map)response;

                    Application proxy = connector.getApplication();
                    // The built application copies type and owner from the connector's own
                    // application and lives only in the cache.
                    app = new Application();
                    app.setName(resource.get("name").toString());
                    app.setType(proxy.getType());
                    
                    app.setOwner( connector.getApplication().getOwner());
                    Schema schema = new Schema();
                    schema.setObjectType("account");
                    schema.setNativeObjectType("Resource");
                    if(null != resource.get("identityAttribute"))
                    	schema.setIdentityAttribute(resource.get("identityAttribute").toString());
                    
                    List defs = new ArrayList();
                    List fields = (List)resource.get("fields");
                    // Each field becomes an attribute named by the field label, with the field
                    // name as internal name and the type lower-cased. For example, label Email,
                    // name MAIL_ID and type String give name Email, internal name MAIL_ID and type
                    // string. getIdentityAttribute later maps a label back to the internal name.
                    for(int i=0; i<fields.size(); i++){
                    	Map atts = (Map)fields.get(i);
                    	AttributeDefinition def = new AttributeDefinition();
                    	def.setName(atts.get("label").toString());
                    	def.setInternalName(atts.get("name").toString());
                    	def.setType(atts.get("type").toString().toLowerCase());
                    	defs.add(def);                    	
                    }
                    
                    schema.setAttributes(defs);
                    app.addSchema(schema);

                    // Stored under the requested name, which can differ from the name the server
                    // returned and set on the application.
                    _appCache.put(name, app);
                    
                }
            }
        }

        return app;
    }

    /**
     * Return the list of resources returned by the server.
     */
    @SuppressWarnings({ "rawtypes" })
    @Override
	public List<String> getResources() throws ConnectorException
    {
        // Only a List reply is accepted: null throws ObjectNotFoundException and anything else
        // throws ConnectorException.
        Object response = null;
        try {
            RestClient client = getClient();
            response = client.get("resources");
        } catch (Exception e) {
            throw new ConnectorException(e);
        }

        if (response == null)
            throw new ObjectNotFoundException();

        if (response instanceof List == false)
            throw new ConnectorException("Invalid getObject response: " + response);
        return (List)response;
    }
    
    /**
     * @return a date in the format for OIM requests.
     */
     private static String renderDate(Date d) {

         // A new SimpleDateFormat is made on each call because instances are not thread-safe. The
         // pattern gives a four-digit year, two-digit month and day, then a 24-hour time with
         // seconds, in the JVM default time zone.
         DateFormat df = new SimpleDateFormat(DATE_FORMAT);
         df.setTimeZone(TimeZone.getDefault());
         return df.format(d);
     }
     
     /**
      * Return a OIM user name found in a provisioning plan, or
      * from the identity's non-proxied OIM link.
      */
     private String findOIMUser(ProvisioningPlan plan) throws GeneralException, ConnectorException, Exception {
         
    	 // The plan's native identity is used only to load the Identity for the link fallback.
    	 String identity = plan.getNativeIdentity();
    	 
         try {
             //OIM application may be assigned in the request,
             // if so pull it out.
             List<ProvisioningPlan.AccountRequest> accts = plan.getAccountRequests();
             // First pass: the first account request whose application is named OIM and that has a
             // native identity wins. By this point provision has already renamed the non-proxied
             // OIM application's requests to OIM.
             if(accts != null && accts.size() > 0) {
                 for (int i=0;i<accts.size();i++) {
                     ProvisioningPlan.AccountRequest acctReq = accts.get(i);
                     // return the native identity of the first OIM request that has one
                     if (acctReq.getApplication().equalsIgnoreCase("OIM")) {
                    	 String oimUserNativeID = acctReq.getNativeIdentity();
                    	 if(oimUserNativeID!=null) return oimUserNativeID;
                     }
                 }
             }
             // otherwise look for the first non-proxied OIM link of the identity
             Identity user = (Identity) 
             connector.getConnectorServices().getObject(Identity.class,identity);
             // An unknown identity returns null, and handleRequest then falls back to the display
             // name.
             if ( user == null) return null;

            List accounts = user.getLinks();
            for (ListIterator iterator = accounts.listIterator(); iterator.hasNext(); ) {
                Link acc = (Link)iterator.next();
                Application app = acc.getApplication();
                // A link counts when its application has the connector type name and no proxy,
                // meaning the OIM application itself rather than a resource it proxies.
                if (app.getType().equalsIgnoreCase("Oracle Identity Manager") && app.getProxy() == null) return acc.getNativeIdentity();
            }
            return null;
         }
         catch (Exception e)
         {
             if (log.isErrorEnabled())
                 log.error(e.getMessage(), e);
             // The plan's application names are restored before rethrowing, so the caller gets the
             // plan back with its own names.
             updatingActApp(plan);
             throw e;
         }

     }

    /*****************************************************************
     *
     * Provisioning
     *
     *****************************************************************/
    /**
     * Implement provisioning.
     * Requests for the non-proxied OIM application are renamed to "OIM"
     * before the plan is sent, and renamed back afterwards.
     */
    @SuppressWarnings({ "rawtypes" })
    @Override
	public ProvisioningResult provision(ProvisioningPlan plan)
        throws GeneralException
    {
         Application app = null;
       
        // _result carries errors only when handleRequest throws; on normal completion the
        // per-request results are on the plan's account requests instead.
        ProvisioningResult _result = new ProvisioningResult();

        if( plan != null ) {
	    		if (log.isDebugEnabled()) {
	            log.debug("Provisioning plan: " + plan.toXml());
	        }
             // Each account request is prepared before posting: Date attribute values are replaced
             // by formatted strings, and the non-proxied OIM application's name is swapped for
             // OIM.
             List _accts = plan.getAccountRequests();
    	        if(_accts !=null && _accts.size() > 0){
    	    		
    	    		for(int i=0; i<_accts.size(); i++){
    	    			ProvisioningPlan.AccountRequest acctReq = (ProvisioningPlan.AccountRequest)_accts.get(i);
    	    			
    	    			List attrRequestList = acctReq.getAttributeRequests();

    	    			if (attrRequestList!=null && attrRequestList.size() > 0) {
                            for(ListIterator iterator = attrRequestList.listIterator(); iterator.hasNext(); ) {
                                ProvisioningPlan.AttributeRequest attrReq = (ProvisioningPlan.AttributeRequest)iterator.next();

                                // dates are sent as formatted strings
                                if(attrReq.getValue() instanceof Date) {
                                  attrReq.setValue(renderDate((Date)attrReq.getValue()));
                                }
                            }
                        }
                        
                        //Finding application
    	        	String appName = acctReq.getApplication();
                        
			  // Requests already naming OIM need no lookup.
			  if(null != appName && appName.equalsIgnoreCase("OIM")) {
				  if (log.isInfoEnabled()) {
			         log.info("Application name is OIM ");
    	    		  }
    	      	   }
                        else {//need to replace this name with "OIM" to call rest api
                           try {
                            // Other names are looked up. A lookup failure or a missing application
                            // restores the names swapped so far and aborts with GeneralException
                            // before anything is posted.
                            app = (Application) connector.getConnectorServices().getObject(Application.class,appName);
                            }
                            catch ( Exception ge ) {
                        	    updatingActApp(plan);
                        	    throw new GeneralException("Unable to find application named[" + appName + "]");
                            }
			    if ( app == null) {
                            updatingActApp(plan);
                            throw new GeneralException("Application [" + appName + "] not found");
                        }
                        // Only an application of the connector type with no proxy is renamed;
                        // requests for proxied resources keep their names. With two such
                        // applications in one plan, OIM_APP_NAME keeps only the last name, and
                        // updatingActApp gives that name to every request renamed to OIM.
                        if(app.getType().equalsIgnoreCase("Oracle Identity Manager") && app.getProxy() == null){
                        	//remember the application name so it can be restored in the plan
                        	OIM_APP_NAME = appName;
                        	acctReq.setApplication("OIM");
                        	}
                    }        
    	    		}
    	    	} 
                
            try {
                // Exceptions that handleRequest lets through, such as those from findOIMUser or
                // from building the client, mark the whole plan failed with their message.
                handleRequest(plan);
            }
            catch (Exception e) {
                updatingActApp(plan);
                _result.addError(e.getMessage());
				_result.setStatus("failed");
                plan.setResult(_result);
            }
	}

	return _result;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	private void handleRequest(ProvisioningPlan plan)
        throws Exception
    {
        // A null native identity is only logged; findOIMUser still runs and may find the user
        // through an OIM account request.
        if (plan.getNativeIdentity() ==null){
	        if (log.isErrorEnabled()) {
	            log.error("Identity in the plan is null ");    
            }
        }
        String oimUser = findOIMUser(plan);
        
        // With no user found, the identity's display name is posted as the user, so the server
        // still receives the request.
        if (Util.isNullOrEmpty(oimUser))

        {
            if (log.isWarnEnabled())    
    		{
            	log.warn("OIM User link not found for Identity" +plan.getIdentity().getDisplayName());
    		}
            oimUser= plan.getIdentity().getDisplayName();    //forcing it to call anyway 
        }

        // The client is built here if no earlier call did; on failure the names are restored and
        // the exception goes on to provision.
        if (_client == null) {
            try {
                _client = getClient();
            } catch (Exception e) {
                if (log.isErrorEnabled())    
                	log.error("RemoteClient not initialized" + e.getMessage(), e);
                updatingActApp(plan);
                throw e;
            }
        }
        Object response = null;


        try {
            // The plan is posted as a map to the provision resource together with the OIM user
            // name; setProvPlan then copies the returned results onto the local plan.
            response = _client.post("provision", oimUser, plan.toMap());
            setProvPlan(response, plan);

        } catch (ConnectException ex){
            // Connection-level failures mark every account request that has no result yet as
            // retry, with the message. Results already set are left untouched, and the plan-level
            // result is not set.
            String message = "There was a problem posting to the REST client.  Will attempt to retry.  Error: " + ex.getMessage();
            if (log.isErrorEnabled()) log.error(message);
            ProvisioningResult prov_result = new ProvisioningResult();
            prov_result.setStatus("retry");
            prov_result.addError(message);
            List _accts = plan.getAccountRequests();
            if(_accts !=null && _accts.size()> 0){
                    for (int i=0;i<_accts.size();i++){
                        ProvisioningPlan.AccountRequest acctReq = (ProvisioningPlan.AccountRequest)_accts.get(i);
                        if (acctReq.getResult() == null) acctReq.setResult(prov_result);
                    }
            }
            return; 
        } catch (ConnectorException ce){
            // Connector errors get the same retry handling.
            String message = "There was a problem posting to the REST client.  Will attempt to retry.  Error: " + ce.getMessage();
            if (log.isErrorEnabled()) log.error(message);
            ProvisioningResult prov_result = new ProvisioningResult();
            prov_result.setStatus("retry");
            prov_result.addError(message);
            List _accts = plan.getAccountRequests();
            if(_accts !=null && _accts.size()> 0){
                    for (int i=0;i<_accts.size();i++){
                        ProvisioningPlan.AccountRequest acctReq = (ProvisioningPlan.AccountRequest)_accts.get(i);
                        if (acctReq.getResult() == null) acctReq.setResult(prov_result);
                    }
            }
            return; 
        } catch (RestClient.ConnectionProblemException cpe) {
            
            // REST connection problems, whatever their status, also become retry results.
            String message = "There was a problem posting to the REST client.  Will attempt to retry.  Error: " + cpe.getMessage();
            if (log.isErrorEnabled()) log.error(message);
            ProvisioningResult prov_result = new ProvisioningResult();
            prov_result.setStatus("retry");
            prov_result.addError(message);
            List _accts = plan.getAccountRequests();
            if(_accts !=null && _accts.size()> 0){
                    for (int i=0;i<_accts.size();i++){
                        ProvisioningPlan.AccountRequest acctReq = (ProvisioningPlan.AccountRequest)_accts.get(i);
                        if (acctReq.getResult() == null) acctReq.setResult(prov_result);
                    }
            }
            return;
        } catch (TimeoutException te) {
             
            // Timeouts also become retry results.
            String message = "There was a problem posting to the REST client.  Will attempt to retry.  Error: " + te.getMessage();
            if (log.isErrorEnabled()) log.error(message);
            ProvisioningResult prov_result = new ProvisioningResult();
            prov_result.setStatus("retry");
            prov_result.addError(message);
            List _accts = plan.getAccountRequests();
            if(_accts !=null && _accts.size()> 0){
                    for (int i=0;i<_accts.size();i++){
                        ProvisioningPlan.AccountRequest acctReq = (ProvisioningPlan.AccountRequest)_accts.get(i);
                        if (acctReq.getResult() == null) acctReq.setResult(prov_result);
                    }
            }
            return;
        } catch (Exception e) {
            // Any other failure, including an invalid reply rejected by setProvPlan, marks
            // requests without a result as failed and also sets the plan result.
            if (log.isErrorEnabled())
                log.error("Exception in provision:" + e.getMessage(), e);
               
                List errors = new ArrayList();
                 errors.add(e.getMessage());
                ProvisioningResult prov_result = new ProvisioningResult();
                prov_result.setStatus("failed"); 
                prov_result.setErrors(errors);            
                List _accts = plan.getAccountRequests();
                if(_accts !=null && _accts.size()> 0){
                        for (int i=0;i<_accts.size();i++){
                            ProvisioningPlan.AccountRequest acctReq = (ProvisioningPlan.AccountRequest)_accts.get(i);
                            if (acctReq.getResult() == null) acctReq.setResult(prov_result);
                        }
                }
                plan.setResult(prov_result);
                return;
        } finally { 
            // Runs after every path, including the early returns above, so the plan always leaves
            // with its original application names.
            updatingActApp(plan);
           }
      
    }

    @SuppressWarnings({ "rawtypes" })
	private void updatingActApp(ProvisioningPlan plan)
    {
    	try {       		
    		// Does nothing until provision has remembered a name; after that, every request whose
    		// application is OIM, in any letter case, gets that name back.
    		if(null != plan && null != OIM_APP_NAME){
    			List _accts = plan.getAccountRequests();
    			if(_accts !=null && _accts.size() > 0){
    				for(int i=0; i<_accts.size(); i++){
    					ProvisioningPlan.AccountRequest acctReq = (ProvisioningPlan.AccountRequest)_accts.get(i);
    					if(null != acctReq && null != acctReq.getApplication() && acctReq.getApplication().equalsIgnoreCase("OIM"))
    						acctReq.setApplication(OIM_APP_NAME);    					
    				}
    			}
    		}    		
    	}
    	catch (Exception e) {
            String conErr = "Error found during updating OIM Application name in the plan:" +
            e.getMessage();
            if (log.isErrorEnabled()) log.error(conErr, e);
            // The method declares no checked exceptions, so whatever is rethrown here is
            // unchecked.
            throw e;
        }
    }
    
    @SuppressWarnings({ "rawtypes" })
	private void setProvPlan(Object response, ProvisioningPlan plan)
            throws Exception {
    	    branobex.integration.ProvisioningPlan oldServerPlan = null;
            // A Map reply is parsed into the integration plan type. A null reply leaves the local
            // results unchanged, and any other type throws.
            if (response instanceof Map) {
                oldServerPlan = new branobex.integration.ProvisioningPlan((Map)response);
                List account = oldServerPlan.getAccountRequests();
                if (account != null && account.size() > 0) {
                    for (int i=0;i<account.size(); i++) {
                        branobex.integration.ProvisioningPlan.AccountRequest acctReq = (branobex.integration.ProvisioningPlan.AccountRequest)account.get(i);
                        // Server requests are matched to local ones by position, so both lists
                        // must be in the same order and the local list must be at least as long.
                        if (acctReq != null && acctReq.getResult() != null) {
                            ProvisioningResult provResult = new ProvisioningResult(acctReq.getResult());
                            // For any operation other than Create, queued counts as done: a Modify
                            // result of queued is stored as committed, while a queued Create stays
                            // queued.
                            if (!acctReq.getOperation().equalsIgnoreCase("Create") && 
                            		provResult != null && 
                            			provResult.getStatus() != null &&
                            				provResult.getStatus().equals("queued")) 
                            {
                            	provResult.setStatus("committed");
                            }
                            
                            plan.getAccountRequests().get(i).setResult(provResult);  
                        }
                        List attributes = acctReq.getAttributeRequests();
                        for (int j = 0; attributes != null && j < attributes.size(); j++) {
                            branobex.integration.ProvisioningPlan.AttributeRequest attReq = (branobex.integration.ProvisioningPlan.AttributeRequest)attributes.get(j);
                            if (attReq != null && attReq.getResult() != null) {
                            	ProvisioningResult provResult = new ProvisioningResult(attReq.getResult());
                            	// Attribute results are copied only where the local request has an
                            	// attribute at the same index; extra server entries are dropped.
                            	if (j < plan.getAccountRequests().get(i).getAttributeRequests().size()) {
                            		if (!acctReq.getOperation().equalsIgnoreCase("Create") && 
                            				provResult != null && 
                            					provResult.getStatus() != null &&
                            						provResult.getStatus().equals("queued"))
                            		{                            			
                            			provResult.setStatus("committed");
                            		}
                            		plan.getAccountRequests().get(i).getAttributeRequests().get(j).setResult(provResult);
                            	}
                            }
                        }
                    }
                }
            }
            else if (response != null) {
                throw new Exception("Invalid result: " + response);
            }       	
	}

    @SuppressWarnings({ "rawtypes" })
	private RequestResult getRequestResult(Object response)
            throws Exception {
        RequestResult result = null;
        // A List reply is taken as the error list of a failed request and a Map is parsed into a
        // RequestResult; null returns null, and anything else throws.
        if (response instanceof List) {
            List errors = (List)response;
            result = new RequestResult();
            result.setStatus("failure");
            result.setErrors(errors);
        }
        else if (response instanceof Map) {
            result = new RequestResult((Map)response);
        }
        else if (response != null) {
            throw new Exception("Invalid result: " + response);
        }
        return result;
    }
    
}
