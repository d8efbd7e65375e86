/*
 * Stand-in for OIM's Java client API, written from the connector's calls: the service for target accounts and their
 * entitlements.
 */
package oracle.iam.provisioning.api;

import java.util.List;

import oracle.iam.provisioning.vo.Account;
import oracle.iam.provisioning.vo.EntitlementInstance;

public interface ProvisioningService {

    List<Account> getAccountsProvisionedToUser(String userKey);

    Account getAccountDetails(long accountId);

    /** Creates the account for the user and gives back its id. */
    long provision(String userKey, Account account);

    void modify(Account account);

    void enable(long accountId);

    void disable(long accountId);

    void revoke(long accountId);

    void grantEntitlement(EntitlementInstance instance);

    List<EntitlementInstance> getEntitlementsForUser(String userKey);

    void revokeEntitlement(EntitlementInstance instance);
}
