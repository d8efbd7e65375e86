/*
 * Part of the stand-in OIM server (not OIM itself): OIM's data held in memory, loaded from a JSON
 * file, and the services that OIMClient's calls reach, doing their work on that data. Changes stay
 * for the life of the process.
 */
package oimstub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.security.auth.login.LoginException;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.iam.identity.orgmgmt.api.OrganizationManager;
import oracle.iam.identity.orgmgmt.vo.Organization;
import oracle.iam.identity.rolemgmt.api.RoleManager;
import oracle.iam.identity.rolemgmt.vo.Role;
import oracle.iam.identity.usermgmt.api.UserManager;
import oracle.iam.identity.usermgmt.vo.User;
import oracle.iam.identity.usermgmt.vo.UserManagerResult;
import oracle.iam.platform.entitymgr.spi.entity.Searchable;
import oracle.iam.platform.entitymgr.vo.SearchCriteria;
import oracle.iam.provisioning.api.ApplicationInstanceService;
import oracle.iam.provisioning.api.EntitlementService;
import oracle.iam.provisioning.api.ProvisioningConstants;
import oracle.iam.provisioning.api.ProvisioningService;
import oracle.iam.provisioning.vo.Account;
import oracle.iam.provisioning.vo.AccountData;
import oracle.iam.provisioning.vo.ApplicationInstance;
import oracle.iam.provisioning.vo.Entitlement;
import oracle.iam.provisioning.vo.EntitlementInstance;
import oracle.iam.provisioning.vo.FormField;
import oracle.iam.provisioning.vo.FormInfo;

public class OIMStore {

    public static final String ALL_USERS = "ALL USERS";

    public List<Org> organizations = new ArrayList<>();
    public List<RoleRecord> roles = new ArrayList<>();
    public List<UserRecord> users = new ArrayList<>();
    public List<AppRecord> applicationInstances = new ArrayList<>();
    public List<EntitlementRecord> entitlements = new ArrayList<>();
    public List<AccountRecord> accounts = new ArrayList<>();

    public static class Org {
        public String key;
        public String name;
    }

    public static class RoleRecord {
        public String key;
        public String name;
        public String description;
        public List<String> members = new ArrayList<>();
    }

    public static class UserRecord {
        public String key;
        public String login;
        public String password;
        public Map<String, Object> attributes = new LinkedHashMap<>();
        public boolean locked;
        public String organization;
        public String manager;
    }

    public static class Form {
        public long formKey;
        public String name;
        public String description;
        public List<Field> fields = new ArrayList<>();
    }

    public static class Field {
        public String name;
        public String label;
    }

    public static class AppRecord {
        public String name;
        public Form accountForm;
        public List<Form> childForms = new ArrayList<>();
        /** The account form field that identifies an account. */
        public String identityField;
    }

    public static class EntitlementRecord {
        public String key;
        public String displayName;
        public String applicationInstance;
        public String childForm;
    }

    public static class AccountRecord {
        public String id;
        public String userKey;
        public String applicationInstance;
        public String status;
        public Map<String, Object> data = new LinkedHashMap<>();
        public List<String> entitlements = new ArrayList<>();
    }

    /** Reads the data file; every user holds ALL USERS. */
    public static OIMStore load(String file) throws IOException {
        OIMStore store = new ObjectMapper().readValue(new File(file), OIMStore.class);
        RoleRecord allUsers = store.allUsers();
        store.users.stream().filter(u -> !allUsers.members.contains(u.key)).forEach(u -> allUsers.members.add(u.key));
        return store;
    }

    final UserManager userManager = new Users();
    final RoleManager roleManager = new Roles();
    final OrganizationManager organizationManager = new Organizations();
    final ProvisioningService provisioningService = new Provisioning();
    final ApplicationInstanceService applicationInstanceService = new ApplicationInstances();
    final EntitlementService entitlementService = new Entitlements();

    /** The service implementing the named interface. */
    Object service(String name) {
        for (Object service : new Object[] {userManager, roleManager, organizationManager, provisioningService,
                applicationInstanceService, entitlementService}) {
            if (service.getClass().getInterfaces()[0].getName().equals(name)) {
                return service;
            }
        }
        throw new IllegalArgumentException("No such service: " + name);
    }

    void login(String login, String password) throws LoginException {
        UserRecord user = findUser(login, true);
        if (user == null || !password.equals(user.password)) {
            throw new LoginException("java.lang.SecurityException: User failed to be authenticated.");
        }
    }

    RoleRecord allUsers() {
        return roles.stream().filter(r -> r.name.equals(ALL_USERS)).findFirst()
                .orElseThrow(() -> new IllegalStateException("The data holds no role " + ALL_USERS));
    }

    UserRecord findUser(String user, boolean isLogin) {
        return users.stream().filter(u -> user.equals(isLogin ? u.login : u.key)).findFirst().orElse(null);
    }

    UserRecord user(String user, boolean isLogin) {
        UserRecord found = findUser(user, isLogin);
        if (found == null) {
            throw new IllegalArgumentException("No such user: " + user);
        }
        return found;
    }

    Org organization(String organization, boolean isName) {
        return organizations.stream().filter(o -> organization.equals(isName ? o.name : o.key)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No such organization: " + organization));
    }

    RoleRecord role(String key) {
        return roles.stream().filter(r -> r.key.equals(key)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No such role: " + key));
    }

    AppRecord application(String name) {
        return applicationInstances.stream().filter(a -> a.name.equals(name)).findFirst().orElse(null);
    }

    AccountRecord account(long id) {
        return accounts.stream().filter(a -> a.id.equals(String.valueOf(id))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No such account: " + id));
    }

    EntitlementRecord entitlement(String displayName) {
        return entitlements.stream().filter(e -> e.displayName.equals(displayName)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No such entitlement: " + displayName));
    }

    /** One more than the largest numeric key. */
    static String nextKey(List<String> keys) {
        return String.valueOf(keys.stream().mapToLong(Long::parseLong).max().orElse(0) + 1);
    }

    /**
     * The items whose attribute named in the criteria equals its value ("*" matches any), sorted
     * by SORTEDBY in SORTORDER and cut to the 1-based inclusive STARTROW..ENDROW window when given.
     */
    static <T> List<T> search(List<T> all, SearchCriteria criteria, Map<String, Object> params,
            BiFunction<T, String, Object> attribute) {
        // Only equality on one attribute is supported: the first argument is read as the attribute
        // name and the second as the value, with "*" matching any item. The criteria's operator is
        // ignored, unlike OIM's SearchCriteria, which also takes other operators and criteria
        // nested as arguments to combine them.
        Object value = criteria.getSecondArgument();
        List<T> found = new ArrayList<>();
        for (T item : all) {
            if ("*".equals(value) || value.equals(attribute.apply(item, (String) criteria.getFirstArgument()))) {
                found.add(item);
            }
        }
        if (params != null && params.get("SORTEDBY") != null) {
            Comparator<T> order = Comparator.comparing(t -> String.valueOf(attribute.apply(t, (String) params.get("SORTEDBY"))));
            found.sort(params.get("SORTORDER") == Searchable.SortOrder.DESCENDING ? order.reversed() : order);
        }
        if (params != null && params.get("STARTROW") != null) {
            int from = Math.min((Integer) params.get("STARTROW") - 1, found.size());
            int to = Math.min((Integer) params.get("ENDROW"), found.size());
            found = new ArrayList<>(found.subList(from, Math.max(from, to)));
        }
        return found;
    }

    /** The user as OIM gives it: its attributes with its login, lock, status, organization and manager. */
    User userValue(UserRecord user) {
        HashMap<String, Object> attributes = new HashMap<>(user.attributes);
        attributes.put("User Login", user.login);
        attributes.put("Lock User", user.locked ? "1" : "0");
        attributes.put("Disable User", "Disabled".equals(attributes.get("Status")) ? "1" : "0");
        attributes.put("act_key", user.organization);
        attributes.put("Organization Name", organization(user.organization, false).name);
        if (user.manager != null) {
            attributes.put("usr_manager_key", user.manager);
            attributes.put("Manager Login", user(user.manager, false).login);
        }
        return new User(user.key, attributes);
    }

    Role roleValue(RoleRecord role) {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("Role Key", role.key);
        attributes.put("Role Name", role.name);
        attributes.put("Role Description", role.description);
        return new Role(role.key, attributes);
    }

    ApplicationInstance applicationValue(AppRecord app) {
        List<FormInfo> childForms = new ArrayList<>();
        for (Form form : app.childForms) {
            childForms.add(new FormInfo(form.formKey, form.name, form.description, null));
        }
        List<FormField> fields = new ArrayList<>();
        for (Field field : app.accountForm.fields) {
            fields.add(new FormField(field.name, field.label));
        }
        FormInfo accountForm = new FormInfo(app.accountForm.formKey, app.accountForm.name,
                app.accountForm.description, fields);
        return new ApplicationInstance(app.name, accountForm, childForms);
    }

    Account accountValue(AccountRecord account) {
        List<EntitlementInstance> grants = new ArrayList<>();
        for (String name : account.entitlements) {
            grants.add(new EntitlementInstance(new Entitlement(name), Long.parseLong(account.id), "Provisioned",
                    entitlement(name).childForm));
        }
        AccountData data = new AccountData(String.valueOf(application(account.applicationInstance).accountForm.formKey),
                null, new HashMap<>(account.data));
        return new Account(account.id, account.userKey, account.status,
                applicationValue(application(account.applicationInstance)), data, grants);
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    class Users implements UserManager {

        /**
         * retAttrs is ignored, so each user comes back with all of its attributes; OIM's
         * UserManager returns the attributes it is asked for.
         */
        public List<User> search(SearchCriteria criteria, Set<String> retAttrs, Map<String, Object> configParams) {
            List<User> all = new ArrayList<>();
            users.forEach(u -> all.add(userValue(u)));
            return OIMStore.search(all, criteria, configParams, User::getAttribute);
        }

        /** A login and an organization are required; a new key is given. */
        public UserManagerResult create(User value) {
            String login = value.getLogin();
            if (login == null || findUser(login, true) != null) {
                throw new IllegalArgumentException("A new user needs a login that is not taken: " + login);
            }
            if (value.getAttribute("act_key") == null) {
                throw new IllegalArgumentException("A new user needs an organization");
            }
            UserRecord user = new UserRecord();
            user.key = nextKey(users.stream().map(u -> u.key).collect(Collectors.toList()));
            user.login = login;
            user.attributes.put("Status", "Active");
            users.add(user);
            try {
                apply(user, value);
            } catch (RuntimeException e) {
                users.remove(user);
                throw e;
            }
            allUsers().members.add(user.key);
            return new UserManagerResult(user.key, "COMPLETED");
        }

        /**
         * retAttrs is ignored here too, so the whole user value is returned whatever attributes
         * were asked for.
         */
        public User getDetails(String user, Set<String> retAttrs, boolean isUserLogin) {
            return userValue(user(user, isUserLogin));
        }

        /** Changes only the attributes sent, and the organization and manager. */
        public UserManagerResult modify(User value) {
            apply(user(value.getId(), false), value);
            return new UserManagerResult(value.getId(), "COMPLETED");
        }

        private void apply(UserRecord user, User value) {
            for (Map.Entry<String, Object> e : value.getAttributes().entrySet()) {
                switch (e.getKey()) {
                    case "act_key":
                        user.organization = organization(text(e.getValue()), false).key;
                        break;
                    case "usr_manager_key":
                        user.manager = user(text(e.getValue()), false).key;
                        break;
                    case "Password":
                        user.password = text(e.getValue());
                        break;
                    case "User Login":
                        user.login = text(e.getValue());
                        break;
                    default:
                        user.attributes.put(e.getKey(), e.getValue());
                }
            }
        }

        public UserManagerResult enable(String user, boolean isUserLogin) {
            return status(user, isUserLogin, "Active");
        }

        public UserManagerResult disable(String user, boolean isUserLogin) {
            return status(user, isUserLogin, "Disabled");
        }

        private UserManagerResult status(String login, boolean isUserLogin, String status) {
            UserRecord user = user(login, isUserLogin);
            user.attributes.put("Status", status);
            return new UserManagerResult(user.key, "COMPLETED");
        }

        public UserManagerResult unlock(String login, boolean isUserLogin) {
            UserRecord user = user(login, isUserLogin);
            user.locked = false;
            return new UserManagerResult(user.key, "COMPLETED");
        }

        public UserManagerResult delete(String login, boolean isUserLogin) {
            UserRecord user = user(login, isUserLogin);
            users.remove(user);
            roles.forEach(r -> r.members.remove(user.key));
            return new UserManagerResult(user.key, "COMPLETED");
        }
    }

    class Roles implements RoleManager {

        public List<Role> search(SearchCriteria criteria, Set<String> retAttrs, Map<String, Object> configParams) {
            List<Role> all = new ArrayList<>();
            roles.forEach(r -> all.add(roleValue(r)));
            return OIMStore.search(all, criteria, configParams, Role::getAttribute);
        }

        /**
         * The direct flag is ignored and only roles that list the user as a member are returned;
         * in OIM, passing false also returns the roles the user holds through the role hierarchy.
         */
        public List<Role> getUserMemberships(String userKey, boolean direct) {
            List<Role> found = new ArrayList<>();
            roles.stream().filter(r -> r.members.contains(userKey)).forEach(r -> found.add(roleValue(r)));
            return found;
        }

        public void grantRole(String roleKey, Set<String> userKeys) {
            RoleRecord role = role(roleKey);
            for (String userKey : userKeys) {
                if (!role.members.contains(user(userKey, false).key)) {
                    role.members.add(userKey);
                }
            }
        }

        public void revokeRoleGrant(String roleKey, Set<String> userKeys) {
            RoleRecord role = role(roleKey);
            if (!role.members.containsAll(userKeys)) {
                throw new IllegalArgumentException("Role " + role.name + " is not granted to " + userKeys);
            }
            role.members.removeAll(userKeys);
        }
    }

    class Organizations implements OrganizationManager {

        public Organization getDetails(String organization, Set<String> retAttrs, boolean isName) {
            return new Organization(organization(organization, isName).key);
        }
    }

    class Provisioning implements ProvisioningService {

        public List<Account> getAccountsProvisionedToUser(String userKey) {
            List<Account> found = new ArrayList<>();
            accounts.stream().filter(a -> a.userKey.equals(userKey)).forEach(a -> found.add(accountValue(a)));
            return found;
        }

        public Account getAccountDetails(long accountId) {
            return accountValue(account(accountId));
        }

        public long provision(String userKey, Account value) {
            String name = value.getAppInstance().getApplicationInstanceName();
            if (application(name) == null) {
                throw new IllegalArgumentException("No such application instance: " + name);
            }
            AccountRecord account = new AccountRecord();
            account.id = nextKey(accounts.stream().map(a -> a.id).collect(Collectors.toList()));
            account.userKey = user(userKey, false).key;
            account.applicationInstance = name;
            account.status = "Provisioned";
            account.data.putAll(value.getAccountData().getData());
            accounts.add(account);
            return Long.parseLong(account.id);
        }

        public void modify(Account value) {
            account(Long.parseLong(value.getAccountID())).data.putAll(value.getAccountData().getData());
        }

        public void enable(long accountId) {
            account(accountId).status = "Enabled";
        }

        public void disable(long accountId) {
            account(accountId).status = "Disabled";
        }

        public void revoke(long accountId) {
            account(accountId).status = "Revoked";
        }

        /** The entitlement must belong to the account's application instance. */
        public void grantEntitlement(EntitlementInstance instance) {
            AccountRecord account = account(instance.getAccountKey());
            EntitlementRecord entitlement = entitlement(instance.getEntitlement().getDisplayName());
            if (!entitlement.applicationInstance.equals(account.applicationInstance)) {
                throw new IllegalArgumentException("Entitlement " + entitlement.displayName + " is not of "
                        + account.applicationInstance);
            }
            if (!account.entitlements.contains(entitlement.displayName)) {
                account.entitlements.add(entitlement.displayName);
            }
        }

        public List<EntitlementInstance> getEntitlementsForUser(String userKey) {
            List<EntitlementInstance> found = new ArrayList<>();
            getAccountsProvisionedToUser(userKey).forEach(a -> found.addAll(a.getEntitlementGrants()));
            return found;
        }

        /** Matched by the grant's entitlement and account. */
        public void revokeEntitlement(EntitlementInstance instance) {
            if (!account(instance.getAccountKey()).entitlements.remove(instance.getEntitlement().getDisplayName())) {
                throw new IllegalArgumentException("No such grant: " + instance.getEntitlement().getDisplayName());
            }
        }
    }

    class ApplicationInstances implements ApplicationInstanceService {

        public List<ApplicationInstance> findApplicationInstance(SearchCriteria criteria, Map<String, Object> configParams) {
            List<ApplicationInstance> all = new ArrayList<>();
            applicationInstances.forEach(a -> all.add(applicationValue(a)));
            return search(all, criteria, configParams,
                    (a, name) -> "appInstanceName".equals(name) ? a.getApplicationInstanceName() : null);
        }

        public ApplicationInstance findApplicationInstanceByName(String name) {
            AppRecord app = application(name);
            return app == null ? null : applicationValue(app);
        }
    }

    class Entitlements implements EntitlementService {

        public List<Entitlement> findEntitlements(SearchCriteria criteria, Map<String, Object> configParams) {
            List<Entitlement> all = new ArrayList<>();
            entitlements.forEach(e -> all.add(new Entitlement(e.displayName)));
            return search(all, criteria, configParams,
                    (e, name) -> ProvisioningConstants.EntitlementSearchAttribute.ENTITLEMENT_DISPLAYNAME.getId().equals(name) ? e.getDisplayName() : null);
        }
    }
}
