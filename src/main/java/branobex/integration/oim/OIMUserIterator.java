/*
 * Walks the system's users one page at a time, sorted by login, and turns each user into a
 * resource object, optionally followed by one resource object per connected account of that user.
 * getNext first drains the current user's pending accounts, then takes the next user from the
 * loaded page, calling getUserList to fetch a new page when the page is used up. Child objects
 * carry the parent's login in IIQMultiplexIdentity. Any caught error passes through
 * shouldContinue, which either rethrows it or lets iteration skip the failed item.
 */
package branobex.integration.oim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.iam.identity.usermgmt.api.UserManager;
import oracle.iam.identity.usermgmt.api.UserManagerConstants;
import oracle.iam.identity.usermgmt.vo.User;
import oracle.iam.platform.entitymgr.spi.entity.Searchable;
import oracle.iam.platform.entitymgr.vo.SearchCriteria;
import oracle.iam.provisioning.vo.Account;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.ResourceObject;

public class OIMUserIterator extends OIMIterator {

    private static final Log log = LogFactory.getLog(OIMUserIterator.class);

    private OIMService service;
    /**
     * Current page of users, consumed from the head as each user is returned.
     */
    private List<User> users;
    private User user;
    private List<Account> accounts;
    /**
     * Running total of users fetched so far; after each page it becomes the new value of start.
     */
    private int index;

    /**
     * Last row number of the most recently requested page, with rows numbered from one.
     */
    private int start;

    private int pageSize;
    /**
     * Cleared once a page comes back smaller than pageSize, after which no further page is
     * requested.
     */
    private boolean hasMoreUsers;

    /**
     * Login of the user most recently returned, so that its child accounts can be tagged with it
     * on later calls.
     */
    private String multiplexId;

    private boolean aggregateTargetAccounts;

    private boolean aggregateInactiveUsers;

    OIMUserIterator(OIMConnector connector) {
        super(connector);
        service = new OIMService(connector);
        this.objectType = "account";
        this.start = 0;
        this.hasMoreUsers = true;
        accounts = null;
        // pageSize defaults to 500 and the two flags to false when the attribute is absent.
        pageSize = connector.getAttribute("pageSize") == null? OIMConstant.DEFAULT_PAGE_SIZE : Integer.parseInt(connector.getAttribute("pageSize").toString());
        // Only a Boolean true enables these flags; a String value of "true" leaves them false.
        aggregateTargetAccounts = Boolean.TRUE.equals(connector.getAttribute("aggregateTargetAccounts"));
        aggregateInactiveUsers = Boolean.TRUE.equals(connector.getAttribute("aggregateInactiveOimUsers"));
    }

    @Override
    public ResourceObject getNext() {
        ResourceObject resourceObject = null;
        // Accounts are tried in order until one yields a non-null object; each account visited,
        // failed or not, is dropped, and any after the break wait for the next call.
        if (accounts != null && !accounts.isEmpty()) {
            List<Account> processedAccounts = new ArrayList<>();
            for (Account account : accounts) {
                log.debug("Iterating over the child account of user = " + user.getLogin() + " App instance = " + account.getAppInstance().getApplicationInstanceName());
                processedAccounts.add(account);

                try {
                    resourceObject = service.getChildResourceObject(account);
                }catch(Exception e){
                    shouldContinue(e);
                    log.warn("Skipping account of user " + user.getLogin() + " due to error : "  + e.getMessage());
                    continue;
                }
                if(resourceObject != null) {
                    resourceObject.setAttribute("IIQMultiplexIdentity", multiplexId);
                    break;
                }
            }
            accounts.removeAll(processedAccounts);
        }

        if (resourceObject == null) {
            // When the page is empty and no more pages exist, or an ignored fetch error leaves
            // users empty, null is returned, which ends the iteration.
            if ((users == null || users.isEmpty()) && hasMoreUsers) {
                try {
                    getUserList();
                } catch (Exception e) {
                    shouldContinue(e);
                }
            }

            if (users != null && !users.isEmpty()) {
                user = users.get(0);
                log.debug("Iterating over the user = " + user.getLogin());
                users.remove(0);
                try {
                    resourceObject = service.getResourceObject(user);
                    multiplexId = user.getLogin();
                    resourceObject.setAttribute("IIQMultiplexIdentity", multiplexId);
                } catch (Exception e) {
                    log.error("Exception while getting resource object for user = " + user.getLogin() + ", due to error : "  + e.getMessage(), e);
                    shouldContinue(e);
                    // The user and its accounts are skipped, and aggregation goes on with the next user.
                    return getNext();
                }

                // Loaded only after the user's own object, so the next calls return that user's
                // accounts before moving to the following user.
                if (aggregateTargetAccounts) {
                    accounts = service.getConnectedAccounts(user.getEntityId());
                }
            }
        }

        log.debug("Returning the resource object " + resourceObject);
        return resourceObject;
    }

    private void getUserList() {
        HashMap<String, Object> configParams = new HashMap<>();
        // Example with pageSize 500: start goes from 0 to 500, asking for rows 1 to 500; after 500
        // users come back, index and start are 500, so the next call asks for rows 501 to 1000.
        start = start + pageSize;
        configParams.put("SORTORDER", Searchable.SortOrder.ASCENDING);
        configParams.put("SORTEDBY", UserManagerConstants.AttributeName.USER_LOGIN.getId());

        configParams.put("STARTROW", start - (pageSize - 1));
        configParams.put("ENDROW", start);

        try {
            final UserManager userManager = (UserManager) service.getService("userManager");
            String userStatus = this.aggregateInactiveUsers ? "*" : "Active";
            SearchCriteria criteria = new SearchCriteria(UserManagerConstants.AttributeName.STATUS.getId(), userStatus,
                                                        SearchCriteria.Operator.EQUAL);
            users = userManager.search(criteria, null, configParams);
        } catch (Exception e) {
            log.error("Exception during getting user list : " + e.getMessage(), e);
            service.handleRetry(e);
            // handleRetry returned after logging in again, so the same page is asked for once more.
            start = start - pageSize;
            getUserList();
            return;
        }
        int size = users.size();
        index = index + size;
        start = index;
        // A short page marks the last one, so the page is still returned but no further search
        // follows.
        if (size == 0 || size < pageSize) {
            hasMoreUsers = false;
        }
    }

    private void shouldContinue(Exception e) {
        List<String> continueAggrErrorList = (List<String>) this.connector.getAttribute("ignoreErrorList");
        String exceptionString = e.toString();
        // An error is ignored when any entry of ignoreErrorList is a substring of its toString
        // text, which includes the exception class name as well as the message; with no list,
        // every error is rethrown wrapped in a RuntimeException.
        if(continueAggrErrorList == null ||
                !continueAggrErrorList.stream().anyMatch(exceptionString::contains)) {
            throw new RuntimeException("Exception in aggregation : "  + e.getMessage(), e);
        } else {
            log.warn("Ignoring exception and continue aggregation : "  + e.getMessage());
        }
    }
}
