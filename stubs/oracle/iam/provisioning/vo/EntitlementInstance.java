/*
 * Stand-in for OIM's Java client API, written from the connector's calls: an entitlement granted to an account.
 */
package oracle.iam.provisioning.vo;

import java.io.Serializable;

/**
 * Carries one entitlement grant; after the empty constructor, only the entitlement and account key
 * can be set.
 */
public class EntitlementInstance implements Serializable {

    private Entitlement entitlement;
    private long accountKey;
    private String status;
    private String childFormName;

    public EntitlementInstance() {
    }

    public EntitlementInstance(Entitlement entitlement, long accountKey, String status, String childFormName) {
        this.entitlement = entitlement;
        this.accountKey = accountKey;
        this.status = status;
        this.childFormName = childFormName;
    }

    public Entitlement getEntitlement() {
        return entitlement;
    }

    public void setEntitlement(Entitlement entitlement) {
        this.entitlement = entitlement;
    }

    public long getAccountKey() {
        return accountKey;
    }

    public void setAccountKey(long accountKey) {
        this.accountKey = accountKey;
    }

    /** "Provisioned" once granted. */
    public String getStatus() {
        return status;
    }

    public String getChildFormName() {
        return childFormName;
    }
}
