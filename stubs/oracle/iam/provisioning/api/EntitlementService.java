/*
 * Stand-in for OIM's Java client API, written from the connector's calls: the entitlement service.
 */
package oracle.iam.provisioning.api;

import java.util.List;
import java.util.Map;

import oracle.iam.platform.entitymgr.vo.SearchCriteria;
import oracle.iam.provisioning.vo.Entitlement;

public interface EntitlementService {

    List<Entitlement> findEntitlements(SearchCriteria criteria, Map<String, Object> configParams);
}
