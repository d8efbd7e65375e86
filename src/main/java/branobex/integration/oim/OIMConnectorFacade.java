/*
 * Declares the operations the connector hands to a version-specific implementation. There is one
 * method for each connector call that OIMConnector forwards, with the same arguments and results.
 */
package branobex.integration.oim;

import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

public interface OIMConnectorFacade {
	 void testConfiguration() throws ConnectorException;
	 ResourceObject getObject(String objectType, String identity,
			Map<String, Object> options) throws ConnectorException;
	 CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter,
			Map<String, Object> options) throws ConnectorException;
	 /**
	  * Only provision also declares GeneralException; OIMConnectorFacadeV2 narrows its override to
	  * ConnectorException alone.
	  */
	 ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException;
	 List<String> getResources() throws ConnectorException;
	 /**
	  * The explicit public modifier changes nothing here, since every interface method is already
	  * public and abstract.
	  */
	 public Application getProxiedApplication(String applicationName,
			Map<String, Object> options) throws ConnectorException;
}
