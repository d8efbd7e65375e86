/*
 * Stand-in for OIM's Java client API, written from the connector's calls: the application instance service.
 */
package oracle.iam.provisioning.api;

import java.util.List;
import java.util.Map;

import oracle.iam.platform.entitymgr.vo.SearchCriteria;
import oracle.iam.provisioning.vo.ApplicationInstance;

public interface ApplicationInstanceService {

    List<ApplicationInstance> findApplicationInstance(SearchCriteria criteria, Map<String, Object> configParams);

    /** Null when there is no instance of that name. */
    ApplicationInstance findApplicationInstanceByName(String name);
}
