/*
 * Part of the stand-in OIM server (not OIM itself): the REST resources of the integration service
 * that V1 calls at /iiq/resources, over the same in-memory data and services as OIMClient's calls.
 */
package oimstub;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.security.auth.login.LoginException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import oracle.iam.identity.usermgmt.api.UserManager;
import oracle.iam.identity.usermgmt.vo.User;
import oracle.iam.provisioning.api.ProvisioningService;
import oracle.iam.provisioning.vo.Account;
import oracle.iam.provisioning.vo.AccountData;
import oracle.iam.provisioning.vo.Entitlement;
import oracle.iam.provisioning.vo.EntitlementInstance;

class IntegrationResources implements HttpHandler {

    static final String CONTEXT = "/iiq/resources";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final OIMStore store;

    IntegrationResources(OIMStore store) {
        this.store = store;
    }

    /**
     * GET resource[/id] or POST provision/user; 401 without credentials that the store accepts, 404
     * for what is not there, 500 with the error's text.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(CONTEXT.length() + 1).split("/", 2);
        String id = path.length > 1 ? path[1] : null;
        int status = 200;
        Object answer;
        synchronized (store) {
            try {
                if (!authenticated(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                    answer = "User failed to be authenticated.";
                } else if ("POST".equals(exchange.getRequestMethod()) && "provision".equals(path[0])) {
                    answer = provision(id, MAPPER.readValue(exchange.getRequestBody(), Map.class));
                } else {
                    answer = get(path[0], id);
                }
                if (answer == null) {
                    status = 404;
                    answer = "Not found: " + path[0] + (id == null ? "" : "/" + id);
                }
            } catch (Exception e) {
                status = 500;
                answer = e.toString();
            }
        }
        byte[] body = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Basic authentication with a login and password that OIMClient's login would accept. */
    private boolean authenticated(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        try {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())),
                    StandardCharsets.UTF_8).split(":", 2);
            store.login(credentials[0], credentials.length > 1 ? credentials[1] : "");
            return true;
        } catch (LoginException | IllegalArgumentException e) {
            return false;
        }
    }

    private Object get(String resource, String id) {
        switch (resource) {
            case "ping":
                return "OK";
            case "users":
                return store.users.stream().map(u -> u.login).sorted().collect(Collectors.toList());
            case "user":
                OIMStore.UserRecord user = store.findUser(id, true);
                return user == null ? null : userMap(user);
            case "groups":
                return store.roles.stream().map(r -> r.name).sorted().collect(Collectors.toList());
            case "group":
                OIMStore.RoleRecord role = roleNamed(id);
                return role == null ? null : prefixed("Groups.", store.roleValue(role)::getAttribute,
                        new String[] {"Role Key", "Role Name", "Role Description"});
            case "resources":
                return store.applicationInstances.stream().map(a -> a.name).collect(Collectors.toList());
            case "resource":
                OIMStore.AppRecord app = store.application(id);
                return app == null ? null : resourceMap(app);
            default:
                return null;
        }
    }

    private static Map<String, Object> prefixed(String prefix, Function<String, Object> value, String[] names) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String name : names) {
            map.put(prefix + name, value.apply(name));
        }
        return map;
    }

    /**
     * Keyed as the OIM application's account schema reads it, with the user's target accounts that
     * are not revoked, each with its granted entitlements listed under their child form's name.
     */
    private Map<String, Object> userMap(OIMStore.UserRecord user) {
        User value = store.userValue(user);
        Map<String, Object> map = prefixed("Users.", value::getAttribute, value.getAttributes().keySet().toArray(new String[0]));
        map.put("Users.User ID", user.login);
        map.put("Organizations.Organization Name", value.getAttribute("Organization Name"));
        map.put("Groups.Group Name", store.roleManager.getUserMemberships(user.key, true).stream()
                .map(r -> r.getName()).collect(Collectors.toList()));
        List<Object> accounts = new ArrayList<>();
        for (OIMStore.AccountRecord account : store.accounts) {
            if (account.userKey.equals(user.key) && !"Revoked".equals(account.status)) {
                Map<String, Object> accountMap = new LinkedHashMap<>(account.data);
                for (String name : account.entitlements) {
                    ((List<Object>) accountMap.computeIfAbsent(store.entitlement(name).childForm, form -> new ArrayList<>())).add(name);
                }
                accountMap.put("accountId", account.id);
                accountMap.put("resource", account.applicationInstance);
                accountMap.put("objectStatus", account.status);
                accounts.add(accountMap);
            }
        }
        map.put("accounts", accounts);
        return map;
    }

    private static Map<String, Object> resourceMap(OIMStore.AppRecord app) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", app.name);
        List<Object> fields = new ArrayList<>();
        for (OIMStore.Field field : app.accountForm.fields) {
            if (field.name.equals(app.identityField)) {
                map.put("identityAttribute", field.label);
            }
            Map<String, Object> fieldMap = new LinkedHashMap<>();
            fieldMap.put("label", field.label);
            fieldMap.put("name", field.name);
            fieldMap.put("type", "String");
            fields.add(fieldMap);
        }
        map.put("fields", fields);
        return map;
    }

    private OIMStore.RoleRecord roleNamed(String name) {
        return store.roles.stream().filter(r -> r.name.equals(name)).findFirst().orElse(null);
    }

    /**
     * Applies each account request of the plan: application "OIM" to the OIM user, any other to
     * the user's account on the application instance of that name. Each request gets a result.
     */
    private Map provision(String login, Map plan) {
        for (Object item : (List) plan.get("accountRequests")) {
            Map request = (Map) item;
            Map<String, Object> result = new LinkedHashMap<>();
            try {
                if ("OIM".equals(request.get("application"))) {
                    provisionUser(request);
                } else {
                    provisionAccount(login, request);
                }
                result.put("status", "committed");
            } catch (RuntimeException e) {
                result.put("status", "failed");
                result.put("errors", Collections.singletonList(e.getMessage()));
            }
            request.put("result", result);
        }
        return plan;
    }

    private static List<Map> attributeRequests(Map request) {
        Object list = request.get("attributeRequests");
        return list == null ? new ArrayList<>() : (List<Map>) list;
    }

    private static List<Object> values(Map attributeRequest) {
        Object value = attributeRequest.get("value");
        return value instanceof List ? (List<Object>) value : Collections.singletonList(value);
    }

    private void provisionUser(Map request) {
        String operation = (String) request.get("operation");
        String login = (String) request.get("nativeIdentity");
        HashMap<String, Object> attributes = new HashMap<>();
        List<Map> groups = new ArrayList<>();
        for (Map attribute : attributeRequests(request)) {
            String name = (String) attribute.get("name");
            Object value = attribute.get("value");
            if (name.equals("Groups.Group Name")) {
                groups.add(attribute);
            } else if (name.startsWith("Organizations.")) {
                attributes.put("act_key", store.organizations.stream().filter(o -> value.equals(o.key) || value.equals(o.name))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("No such organization: " + value)).key);
            } else if (name.startsWith("Users.")) {
                attributes.put(name.substring("Users.".length()), value);
            }
        }
        UserManager users = store.userManager;
        switch (operation) {
            case "Create":
                attributes.put("User Login", login);
                users.create(new User(null, attributes));
                break;
            case "Modify":
                users.modify(new User(store.user(login, true).key, attributes));
                break;
            case "Enable":
                users.enable(login, true);
                break;
            case "Disable":
                users.disable(login, true);
                break;
            case "Unlock":
                users.unlock(login, true);
                break;
            case "Delete":
                users.delete(login, true);
                break;
            default:
                throw new IllegalArgumentException("Unsupported operation " + operation);
        }
        for (Map group : groups) {
            for (Object name : values(group)) {
                OIMStore.RoleRecord role = roleNamed(String.valueOf(name));
                if (role == null) {
                    throw new IllegalArgumentException("No such role: " + name);
                }
                Set<String> keys = Collections.singleton(store.user(login, true).key);
                if ("Remove".equals(group.get("operation"))) {
                    store.roleManager.revokeRoleGrant(role.key, keys);
                } else {
                    store.roleManager.grantRole(role.key, keys);
                }
            }
        }
    }

    private void provisionAccount(String login, Map request) {
        String operation = (String) request.get("operation");
        String nativeIdentity = (String) request.get("nativeIdentity");
        OIMStore.AppRecord app = store.application((String) request.get("application"));
        if (app == null) {
            throw new IllegalArgumentException("No such application instance: " + request.get("application"));
        }
        OIMStore.UserRecord user = store.user(login, true);
        Map<String, Object> data = new HashMap<>();
        List<Map> grants = new ArrayList<>();
        for (Map attribute : attributeRequests(request)) {
            Object operationName = attribute.get("operation");
            if ("Add".equals(operationName) || "Remove".equals(operationName)) {
                grants.add(attribute);
            } else {
                data.put((String) attribute.get("name"), attribute.get("value"));
            }
        }
        ProvisioningService service = store.provisioningService;
        long id;
        if ("Create".equals(operation)) {
            id = service.provision(user.key, new Account(store.applicationValue(app), new AccountData(null, null, data)));
        } else {
            id = store.accounts.stream()
                    .filter(a -> a.userKey.equals(user.key) && a.applicationInstance.equals(app.name)
                            && (a.id.equals(nativeIdentity) || String.valueOf(a.data.get(app.identityField)).equals(nativeIdentity)))
                    .map(a -> Long.parseLong(a.id)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No account " + nativeIdentity + " of " + login + " on " + app.name));
            if (!data.isEmpty()) {
                service.modify(new Account(String.valueOf(id), user.key, null, null, new AccountData(null, null, data), null));
            }
            if ("Enable".equals(operation)) {
                service.enable(id);
            } else if ("Disable".equals(operation)) {
                service.disable(id);
            } else if ("Delete".equals(operation)) {
                service.revoke(id);
            } else if (!"Modify".equals(operation)) {
                throw new IllegalArgumentException("Unsupported operation " + operation);
            }
        }
        for (Map grant : grants) {
            for (Object name : values(grant)) {
                EntitlementInstance instance = new EntitlementInstance(new Entitlement(String.valueOf(name)), id, null, null);
                if ("Add".equals(grant.get("operation"))) {
                    service.grantEntitlement(instance);
                } else {
                    service.revokeEntitlement(instance);
                }
            }
        }
    }
}
