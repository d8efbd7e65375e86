/*
 * Stand-in for OIM's Java client API, written from the connector's calls: the user service.
 */
package oracle.iam.identity.usermgmt.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.iam.identity.usermgmt.vo.User;
import oracle.iam.identity.usermgmt.vo.UserManagerResult;
import oracle.iam.platform.entitymgr.vo.SearchCriteria;

public interface UserManager {

    List<User> search(SearchCriteria criteria, Set<String> retAttrs, Map<String, Object> configParams);

    UserManagerResult create(User user);

    /** With isUserLogin false, the first argument is the user's key. */
    User getDetails(String user, Set<String> retAttrs, boolean isUserLogin);

    UserManagerResult modify(User user);

    UserManagerResult enable(String user, boolean isUserLogin);

    UserManagerResult disable(String user, boolean isUserLogin);

    UserManagerResult unlock(String user, boolean isUserLogin);

    UserManagerResult delete(String user, boolean isUserLogin);
}
