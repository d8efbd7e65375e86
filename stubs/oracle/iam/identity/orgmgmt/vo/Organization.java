/*
 * Stand-in for OIM's Java client API, written from the connector's calls: an organization.
 */
package oracle.iam.identity.orgmgmt.vo;

import java.io.Serializable;

public class Organization implements Serializable {

    private final String entityId;

    public Organization(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
