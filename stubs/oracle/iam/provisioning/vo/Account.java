/*
 * Stand-in for OIM's Java client API, written from the connector's calls: a target account of a user on an application
 * instance.
 */
package oracle.iam.provisioning.vo;

import java.io.Serializable;
import java.util.List;

/**
 * Carries a user's account on an application instance; the two-argument constructor leaves the id,
 * user key, status and grants null.
 */
public class Account implements Serializable {

    private String accountID;
    private String userKey;
    private String accountStatus;
    private final ApplicationInstance appInstance;
    private final AccountData accountData;
    private List<EntitlementInstance> entitlementGrants;

    public Account(ApplicationInstance appInstance, AccountData accountData) {
        this.appInstance = appInstance;
        this.accountData = accountData;
    }

    public Account(String accountID, String userKey, String accountStatus, ApplicationInstance appInstance,
            AccountData accountData, List<EntitlementInstance> entitlementGrants) {
        this(appInstance, accountData);
        this.accountID = accountID;
        this.userKey = userKey;
        this.accountStatus = accountStatus;
        this.entitlementGrants = entitlementGrants;
    }

    public String getAccountID() {
        return accountID;
    }

    public String getUserKey() {
        return userKey;
    }

    /** "Provisioned", "Enabled", "Disabled" or "Revoked". */
    public String getAccountStatus() {
        return accountStatus;
    }

    public ApplicationInstance getAppInstance() {
        return appInstance;
    }

    public AccountData getAccountData() {
        return accountData;
    }

    public List<EntitlementInstance> getEntitlementGrants() {
        return entitlementGrants;
    }
}
