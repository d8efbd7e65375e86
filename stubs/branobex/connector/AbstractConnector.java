/*
 * Stand-in for the host's API: the base class of every connector. The host creates the connector
 * with its application, sets the target application and system identity for a call on behalf of a
 * target application, and calls the six operations.
 */
package branobex.connector;

import java.util.List;
import java.util.Map;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

public abstract class AbstractConnector {

    private final Application application;
    private final ConnectorServices connectorServices = new ConnectorServices();
    private String systemIdentity;
    private Application targetApplication;
    private String targetInstance;

    public AbstractConnector(Application application) {
        this(application, null);
    }

    public AbstractConnector(Application application, String instance) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    /** The application's setting of that name. */
    public Object getAttribute(String name) {
        return application == null ? null : application.getAttributeValue(name);
    }

    public String getSystemIdentity() {
        return systemIdentity;
    }

    public void setSystemIdentity(String systemIdentity) {
        this.systemIdentity = systemIdentity;
    }

    public Application getTargetApplication() {
        return targetApplication;
    }

    public void setTargetApplication(Application targetApplication) {
        this.targetApplication = targetApplication;
    }

    public String getTargetInstance() {
        return targetInstance;
    }

    public void setTargetInstance(String targetInstance) {
        this.targetInstance = targetInstance;
    }

    public ConnectorServices getConnectorServices() {
        return connectorServices;
    }

    /**
     * A resource object of the schema's type holding, for each schema attribute, the map's value
     * under its internal name (its name where it has none), stored under the attribute's name.
     */
    public ResourceObject buildResourceObjectFromMap(Schema schema, Map<String, Object> map) {
        ResourceObject obj = new ResourceObject();
        obj.setObjectType(schema.getObjectType());
        for (AttributeDefinition def : schema.getAttributes()) {
            Object value = map.get(internalName(def));
            if (value != null) {
                obj.setAttribute(def.getName(), value);
            }
        }
        String identity = schema.getIdentityAttribute();
        if (identity != null) {
            AttributeDefinition def = schema.getAttributeDefinition(identity);
            for (AttributeDefinition d : schema.getAttributes()) {
                if (def == null && identity.equals(d.getInternalName())) {
                    def = d;
                }
            }
            Object value = map.get(def == null ? identity : internalName(def));
            obj.setIdentity(value == null ? null : value.toString());
        }
        return obj;
    }

    private static String internalName(AttributeDefinition def) {
        return def.getInternalName() == null ? def.getName() : def.getInternalName();
    }

    /**
     * Marks the result "retry" and returns true when the exception's text contains one of the
     * application's retryableErrors; otherwise marks it "failed" and returns false.
     */
    public boolean shouldRetry(Exception e, String operation, ProvisioningResult result) {
        List<String> retryable = (List<String>) getAttribute("retryableErrors");
        boolean retry = retryable != null && retryable.stream().anyMatch(e.toString()::contains);
        if (result != null) {
            result.setStatus(retry ? "retry" : ProvisioningResult.STATUS_FAILED);
        }
        return retry;
    }

    public abstract void testConfiguration() throws ConnectorException;

    public abstract ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
            throws ConnectorException;

    public abstract CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
            Map<String, Object> options) throws ConnectorException;

    public abstract ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException;

    public abstract List<String> getResources() throws ConnectorException;

    public abstract Application getProxiedApplication(String applicationName, Map<String, Object> options)
            throws ConnectorException;
}
