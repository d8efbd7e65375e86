/*
 * The example: does the host's part, and no more. It reads an application definition file
 * (settings, schemas, and the host's saved applications and identities), creates OIMConnector,
 * sets the target application and system identity where asked, runs one operation and prints what
 * came back.
 *
 * Run: java -cp ... example.OIMExample <definition.json> <operation> [args]
 */
package example;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import branobex.connector.ConnectorServices;
import branobex.integration.oim.OIMConnector;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Identity;
import branobex.object.Link;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

public class OIMExample {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String USAGE = "Usage: OIMExample <definition.json> <operation> [args]\n"
            + "  test\n"
            + "  get account|group <id> [<target application> <system identity>]\n"
            + "  iterate account|group\n"
            + "  resources\n"
            + "  proxy <name>\n"
            + "  provision <plan.json>";

    /**
     * main parses nothing itself: load builds the connector and its object store from the
     * definition, run dispatches one operation, and load and plan are public so tests can reuse
     * them.
     */
    public static void main(String[] args) {
        // Only the definition path and operation are checked here; operation arguments are read
        // only when run indexes into args, so a missing one surfaces as
        // ArrayIndexOutOfBoundsException through the catch below.
        if (args.length < 2) {
            System.err.println(USAGE);
            System.exit(2);
        }
        try {
            run(load(args[0]), args);
        } catch (Exception e) {
            // Any failure, from reading JSON to the connector call, is printed to standard output
            // as class name and message and exits with status 1, keeping it apart from usage
            // errors, which exit with 2.
            System.out.println(e.getClass().getName() + ": " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Creates the connector for the definition, its store holding the application itself, the
     * target applications it proxies and the identities.
     */
    public static OIMConnector load(String file) throws IOException {
        // The top level must be a JSON object; name, type, settings and schemas describe the host
        // application, while the applications and identities arrays may be left out.
        Map<String, Object> definition = MAPPER.readValue(new File(file), Map.class);
        // A null proxy marks the host application itself; each entry under applications gets this
        // one as its proxy below.
        Application application = application(definition, null);
        OIMConnector connector = new OIMConnector(application);
        ConnectorServices store = connector.getConnectorServices();
        // Saved under its name so that getObject(Application.class, name) in run and in the tests
        // can find it.
        store.saveObject(application.getName(), application);
        // Name index used only to resolve the identities' links, including the host application;
        // it is filled before any identity is read, so a link may name any application in the
        // file.
        Map<String, Application> applications = new HashMap<>();
        applications.put(application.getName(), application);
        for (Map<String, Object> target : list(definition, "applications")) {
            Application proxied = application(target, application);
            store.saveObject(proxied.getName(), proxied);
            applications.put(proxied.getName(), proxied);
        }
        for (Map<String, Object> item : list(definition, "identities")) {
            Identity identity = identity(item);
            for (Map<String, Object> link : list(item, "links")) {
                // Each link pairs an application, found by name, with the account's native
                // identity on it.
                identity.getLinks().add(new Link(applications.get(link.get("application")), (String) link.get("nativeIdentity")));
            }
            store.saveObject(identity.getName(), identity);
        }
        return connector;
    }

    /**
     * A missing key yields an empty list, so loops over it run zero times; a value that is not a
     * JSON array throws ClassCastException here, while its elements are checked only when used as
     * maps.
     */
    private static List<Map<String, Object>> list(Map<String, Object> map, String key) {
        return (List<Map<String, Object>>) map.getOrDefault(key, Collections.emptyList());
    }

    /**
     * Only name and display name are taken; load adds the links afterwards.
     */
    private static Identity identity(Map<String, Object> map) {
        Identity identity = new Identity();
        identity.setName((String) map.get("name"));
        identity.setDisplayName((String) map.get("displayName"));
        return identity;
    }

    /**
     * One builder serves the host (proxy null) and each proxied target (proxy set to the host).
     */
    private static Application application(Map<String, Object> definition, Application proxy) {
        Application application = new Application();
        application.setName((String) definition.get("name"));
        application.setType((String) definition.get("type"));
        application.setProxy(proxy);
        ((Map<String, Object>) definition.getOrDefault("settings", Collections.emptyMap())).forEach(application::setAttribute);
        // Unlike settings, schemas has no default: a definition without it throws
        // NullPointerException at forEach.
        Map<String, Map<String, Object>> schemas = (Map<String, Map<String, Object>>) definition.get("schemas");
        schemas.forEach((objectType, item) -> {
            Schema schema = new Schema();
            // The map key is the object type, such as account or group as passed to get and
            // iterate.
            schema.setObjectType(objectType);
            schema.setIdentityAttribute((String) item.get("identityAttribute"));
            for (Map<String, Object> attribute : list(item, "attributes")) {
                AttributeDefinition definitionOfAttribute = new AttributeDefinition();
                definitionOfAttribute.setName((String) attribute.get("name"));
                definitionOfAttribute.setInternalName((String) attribute.get("internalName"));
                // Every attribute is typed string whatever the file holds; only name and internal
                // name come from the definition.
                definitionOfAttribute.setType("string");
                schema.getAttributes().add(definitionOfAttribute);
            }
            application.addSchema(schema);
        });
        return application;
    }

    /** Reads a plan: identity, native identity and account requests with their attribute requests. */
    public static ProvisioningPlan plan(String file) throws IOException {
        // identity is required, since identity(null) throws NullPointerException; accountRequests
        // may be absent, giving a plan with no requests.
        Map<String, Object> map = MAPPER.readValue(new File(file), Map.class);
        ProvisioningPlan plan = new ProvisioningPlan();
        plan.setIdentity(identity((Map<String, Object>) map.get("identity")));
        plan.setNativeIdentity((String) map.get("nativeIdentity"));
        for (Map<String, Object> account : list(map, "accountRequests")) {
            // Operation names must match the enum constants exactly, e.g. Modify; any other text
            // makes valueOf throw IllegalArgumentException, which main reports.
            AccountRequest request = new AccountRequest(Operation.valueOf((String) account.get("operation")),
                    (String) account.get("application"), (String) account.get("nativeIdentity"));
            for (Map<String, Object> attribute : list(account, "attributeRequests")) {
                // The value keeps its JSON type, so a list of roles arrives as a List and a single
                // value as a String.
                request.add(new AttributeRequest((String) attribute.get("name"),
                        Operation.valueOf((String) attribute.get("operation")), attribute.get("value")));
            }
            plan.add(request);
        }
        return plan;
    }

    private static void run(OIMConnector connector, String[] args) throws Exception {
        switch (args[1]) {
            case "test":
                connector.testConfiguration();
                System.out.println("Test connection succeeded");
                break;
            case "get":
                // Target application and system identity are applied together and only when args
                // has six entries; with fewer, neither is set.
                if (args.length > 5) {
                    connector.setTargetApplication((Application) connector.getConnectorServices().getObject(Application.class, args[4]));
                    connector.setSystemIdentity(args[5]);
                }
                Map<String, Object> options = new HashMap<>();
                // includeAccounts makes a user's result also carry its accounts, which the V1 test
                // reads under IIQChildObjects.
                options.put("includeAccounts", true);
                print(connector.getObject(args[2], args[3], options));
                break;
            case "iterate":
                CloseableIterator<ResourceObject> iterator = connector.iterateObjects(args[2], null, null);
                while (iterator.hasNext()) {
                    print(iterator.next());
                }
                iterator.close();
                break;
            case "resources":
                System.out.println(connector.getResources());
                break;
            case "proxy":
                // The connector builds this application with an account schema for the named
                // target; each line shows how a schema name maps to its internal name.
                Application proxied = connector.getProxiedApplication(args[2], null);
                Schema schema = proxied.getAccountSchema();
                System.out.println(proxied.getName() + " (" + proxied.getType() + "), identity attribute " + schema.getIdentityAttribute());
                for (AttributeDefinition attribute : schema.getAttributes()) {
                    System.out.println("  " + attribute.getName() + " <- " + attribute.getInternalName()
                            + (attribute.isEntitlement() ? " (entitlement)" : ""));
                }
                break;
            case "provision":
                ProvisioningPlan plan = plan(args[2]);
                // provision writes results into the plan and its account and attribute requests,
                // which the loop below reads back.
                ProvisioningResult result = connector.provision(plan);
                System.out.println("Result: " + result + ", plan result: " + plan.getResult());
                for (AccountRequest request : plan.getAccountRequests()) {
                    System.out.println(request.getApplication() + " " + request.getOperation() + " "
                            + request.getNativeIdentity() + ": " + request.getResult());
                    for (AttributeRequest attribute : request.getAttributeRequests()) {
                        System.out.println("  " + attribute.getName() + " " + attribute.getOperation() + " "
                                + attribute.getValue() + ": " + attribute.getResult());
                    }
                    // A request's result may carry the object as it stands afterwards, as a V2
                    // create returns the new user.
                    if (request.getResult() != null && request.getResult().getObject() != null) {
                        print(request.getResult().getObject());
                    }
                }
                break;
            default:
                // An unknown operation prints the usage and exits with status 2, the same code as
                // too few arguments.
                System.err.println(USAGE);
                System.exit(2);
        }
    }

    private static void print(ResourceObject object) {
        // A null object, as a V1 lookup of a missing target account returns, prints Nothing found;
        // otherwise the identity and the attribute map.
        System.out.println(object == null ? "Nothing found" : object.getIdentity() + " " + object.getAttributes());
    }
}
