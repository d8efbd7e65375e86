/*
 * Stand-in for OIM's Java client API, written from the connector's calls: the organization service.
 */
package oracle.iam.identity.orgmgmt.api;

import java.util.Set;

import oracle.iam.identity.orgmgmt.vo.Organization;

public interface OrganizationManager {

    /** With isName true, the first argument is the organization's name. */
    Organization getDetails(String organization, Set<String> retAttrs, boolean isName);
}
