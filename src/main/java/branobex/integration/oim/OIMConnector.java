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

/**
 * Connector entry point. Every operation builds a version-specific facade first and then delegates
 * to it.
 */
public class OIMConnector extends AbstractConnector {
    private static Log log = LogFactory.getLog(OIMConnector.class);

    private OIMConnectorFacade OIMConnectorFacade;
    /**
     * Field initializers run after the superclass constructor, so this holds whatever
     * getApplication() returns once super(application) has completed.
     */
    Application application = getApplication();

    public OIMConnector(Application application) {
        super(application);
    }

    public OIMConnector(Application application, String instance) {
        super(application, instance);
    }

    /**
     * Chooses the facade from the "version" attribute. A missing value or "V1" in any case gives
     * V1, and "V2" in any case gives V2. Any other value fails with InvalidConfigurationException.
     */
    protected void initFacade() throws InvalidConfigurationException {
        String versionToLog = (String)application.getAttributeValue("version");

        if (versionToLog == null || versionToLog.equalsIgnoreCase("V1")) {
            versionToLog = "V1";
        } else if (versionToLog.equalsIgnoreCase("V2")) {
            versionToLog = "V2";
        }  else {
            throw new InvalidConfigurationException("Ensure that version is valid"
                    , null, null);
        }
        log.debug("Connector Version : " + versionToLog);
        log.debug("thread number : " + Thread.currentThread().getId());
        //facade - unified endpoint which will decide to call v1 or v2
        this.OIMConnectorFacade = "V1".equals(versionToLog) ? new OIMConnectorFacadeV1(application, this) : new OIMConnectorFacadeV2(this);
    }

    @Override
    public void testConfiguration() throws ConnectorException {
        // Runs on every call, so each operation gets a new facade and a changed version attribute
        // takes effect on the next operation.
        initFacade();
        OIMConnectorFacade.testConfiguration();
    }

    @Override
    public ResourceObject getObject(String objectType, String identity,
                                    Map<String, Object> options) throws ConnectorException {
        initFacade();
        return OIMConnectorFacade.getObject(objectType, identity, options);
    }


    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
                                                            Map<String, Object> options) throws ConnectorException {
        initFacade();
        return OIMConnectorFacade.iterateObjects(objectType, filter, options);
    }

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        initFacade();
        return OIMConnectorFacade.provision(plan);
    }

    @Override
    public List<String> getResources() throws ConnectorException {
        initFacade();
        return OIMConnectorFacade.getResources();
    }

    @Override
    public Application getProxiedApplication(String applicationName,
                                             Map<String, Object> options) throws ConnectorException {
        initFacade();
        return OIMConnectorFacade.getProxiedApplication(applicationName, options);
    }

}
