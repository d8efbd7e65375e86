/*
 * Stand-in for OIM's Java client API, written from the connector's calls: an entitlement of an application instance.
 */
package oracle.iam.provisioning.vo;

import java.io.Serializable;

public class Entitlement implements Serializable {

    private final String displayName;

    public Entitlement(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
