/*
 * Stand-in for OIM's Java client API, written from the connector's calls: the outcome of a user operation.
 */
package oracle.iam.identity.usermgmt.vo;

import java.io.Serializable;
import java.util.HashMap;

public class UserManagerResult implements Serializable {

    private final String entityId;
    private final String status;

    public UserManagerResult(String entityId, String status) {
        this.entityId = entityId;
        this.status = status;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getStatus() {
        return status;
    }

    /** Nothing fails part-way in the stand-in. */
    public HashMap<String, Object> getFailedResults() {
        return new HashMap<>();
    }
}
