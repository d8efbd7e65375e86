/*
 * Stand-in for OIM's Java client API, written from the connector's calls: the role service.
 */
package oracle.iam.identity.rolemgmt.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.iam.identity.rolemgmt.vo.Role;
import oracle.iam.platform.entitymgr.vo.SearchCriteria;

public interface RoleManager {

    List<Role> search(SearchCriteria criteria, Set<String> retAttrs, Map<String, Object> configParams);

    List<Role> getUserMemberships(String userKey, boolean direct);

    void grantRole(String roleKey, Set<String> userKeys);

    void revokeRoleGrant(String roleKey, Set<String> userKeys);
}
