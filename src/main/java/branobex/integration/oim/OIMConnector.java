/*
 * Adapts the connector framework's operations to Oracle Identity Manager by handing each one to a
 * facade chosen from the application's "version" attribute. Every public operation first calls
 * initFacade, which builds a new facade, and then forwards its arguments and result unchanged, so
 * per-instance facade state does not carry over between calls on the same connector. A missing
 * version selects the V1 facade. An unknown version fails the operation with an
 * InvalidConfigurationException before any facade work starts.
 */
package branobex.integration.oim;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

public class OIMConnector extends AbstractConnector {
    private static Log log = LogFactory.getLog(OIMConnector.class);

    private OIMConnectorFacade oimConnectorFacade;
    /**
     * Set by an instance initializer, which Java runs after the super constructor, so it holds
     * whatever getApplication returns once AbstractConnector has been built from the constructor's
     * argument.
     */
    Application application = getApplication();

    public OIMConnector(Application application) {
        super(application);
    }

    public OIMConnector(Application application, String instance) {
        super(application, instance);
    }

    /**
     * The match ignores case: "v2" becomes "V2", and a null or "v1" becomes "V1". The V1 facade
     * gets the application and this connector; the V2 facade gets only this connector.
     */
    protected void initFacade() throws InvalidConfigurationException {
        String version = (String)application.getAttributeValue("version");

        if (version == null || version.equalsIgnoreCase("V1")) {
            version = "V1";
        } else if (version.equalsIgnoreCase("V2")) {
            version = "V2";
        }  else {
            throw new InvalidConfigurationException("Ensure that version is valid"
                    , null, null);
        }
        log.debug("Connector Version : " + version);
        log.debug("thread number : " + Thread.currentThread().getId());
        //facade - unified endpoint which will decide to call v1 or v2
        this.oimConnectorFacade = "V1".equals(version) ? new OIMConnectorFacadeV1(application, this) : new OIMConnectorFacadeV2(this);
    }

    /**
     * Each override follows the same order: initFacade must run first because oimConnectorFacade
     * is only assigned there.
     */
    @Override
    public void testConfiguration() throws ConnectorException {
        initFacade();
        oimConnectorFacade.testConfiguration();
    }

    @Override
    public ResourceObject getObject(String objectType, String identity,
                                    Map<String, Object> options) throws ConnectorException {
        initFacade();
        return oimConnectorFacade.getObject(objectType, identity, options);
    }


    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
                                                            Map<String, Object> options) throws ConnectorException {
        initFacade();
        return oimConnectorFacade.iterateObjects(objectType, filter, options);
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        initFacade();
        return oimConnectorFacade.provision(plan);
    }

    @Override
    public List<String> getResources() throws ConnectorException {
        initFacade();
        return oimConnectorFacade.getResources();
    }

    @Override
    public Application getProxiedApplication(String applicationName,
                                             Map<String, Object> options) throws ConnectorException {
        initFacade();
        return oimConnectorFacade.getProxiedApplication(applicationName, options);
    }

}
