/*
 * Drives the V2 path of OIMConnector against a local server loaded with sample data, with a fresh
 * server and connector per test from StandInServerTest and two helpers for reading a user and
 * provisioning a single request. Beyond the cases V1 shares, it covers paging, the flags that
 * choose inactive users and target accounts, retrying failed lookups, full user and target account
 * life cycles, and resource lists narrowed by configuration. Several outcomes differ from V1 and
 * are checked as such: a missing user throws ConnectorException with the server's text, and an
 * unknown role fails only its attribute request while the account request commits.
 */
package branobex.integration.oim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.InvalidRequestException;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import oimstub.OIMStore;

/** The V2 jobs through OIMConnector against the stand-in OIM server's OIMClient services. */
public class OIMConnectorV2Test extends StandInServerTest {

    @Override
    protected String definition() {
        return "example/oim-v2.json";
    }

    /**
     * Reads the OIM user by login with no options.
     */
    private ResourceObject user(String login) throws Exception {
        return connector.getObject("account", login, null);
    }

    /**
     * Sends the request alone in a plan owned by the given user and returns it, because provision
     * writes its results into the request object.
     */
    private AccountRequest provision(AccountRequest request, String user) throws Exception {
        connector.provision(plan(user, request));
        return request;
    }

    @Test
    public void testConnectionLogsIn() throws Exception {
        connector.testConfiguration();
        // The test logs in, so a wrong password surfaces as InvalidConfigurationException carrying
        // the wrong username or password suggestion, unlike V1's ConnectorException.
        connector.getApplication().setAttribute("password", "wrong");
        try {
            connector.testConfiguration();
            fail();
        } catch (InvalidConfigurationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("User failed to be authenticated"));
            assertEquals(OIMConstant.SUGG_MESSAGE_WRONG_USERNAME_PASSWORD, e.getSuggestion());
        }
    }

    @Test
    public void getObjectReadsUserAndTargetAccounts() throws Exception {
        ResourceObject user = user("JDOE");
        assertEquals("JDOE", user.getIdentity());
        // Organization and Manager come back as names, the manager as its login.
        assertEquals("Engineering", user.get("Organization"));
        assertEquals("MLEE", user.get("Manager"));
        assertEquals(Arrays.asList("ALL USERS", "Developers"), user.get("Roles"));
        assertEquals("true", user("ASMITH").get("IIQLocked"));

        onBehalfOf("LDAP", "JDOE");
        ResourceObject ldap = connector.getObject("account", "jdoe", null);
        assertEquals("jdoe", ldap.getIdentity());
        assertEquals(Collections.singletonList("LDAP Readers"), ldap.get("LDAP Groups"));
        onBehalfOf("Database", "JDOE");
        // On the Database target the account is looked up by 102, not by its login, which appears
        // as the Login attribute.
        ResourceObject database = connector.getObject("account", "102", null);
        assertEquals("JDOE_DB", database.get("Login"));
        assertEquals("true", database.get("IIQDisabled"));
    }

    @Test
    public void getObjectReadsGroup() throws Exception {
        ResourceObject group = connector.getObject("group", "Auditors", null);
        assertEquals("Auditors", group.getIdentity());
        assertEquals("Read access to audit data", group.get("Description"));
    }

    @Test
    public void iterateAccountsPagesUsersThenTheirAccounts() throws Exception {
        List<ResourceObject> objects = iterate("account");
        // With the definition's settings, target accounts follow their owners and the user kept
        // out by the inactive-user flag is missing; index 4 is the owner's Database account.
        assertEquals(Arrays.asList("ASMITH", "asmith", "JDOE", "jdoe", "102", "MLEE", "XELSYSADM"), identities(objects));
        assertEquals("JDOE", objects.get(4).get("IIQMultiplexIdentity"));
        assertEquals("Database", objects.get(4).get("IIQSourceApplication"));

        // Flipping both flags brings the inactive user in and drops every target account.
        connector.getApplication().setAttribute("aggregateInactiveOimUsers", true);
        connector.getApplication().setAttribute("aggregateTargetAccounts", false);
        assertEquals(Arrays.asList("ASMITH", "BJONES", "JDOE", "MLEE", "XELSYSADM"), identities(iterate("account")));

        // Without the two flags: active users only, no target accounts.
        connector.getApplication().setAttribute("aggregateInactiveOimUsers", null);
        connector.getApplication().setAttribute("aggregateTargetAccounts", null);
        // Since the first iteration included target accounts while unset flags give none, that
        // setting must come from the definition.
        assertEquals(Arrays.asList("ASMITH", "JDOE", "MLEE", "XELSYSADM"), identities(iterate("account")));

        // An account lookup that keeps failing with a retryable error is retried, then reported.
        OIMStore.AccountRecord bad = new OIMStore.AccountRecord();
        // The id X1 is not a number, so parsing it throws NumberFormatException on every attempt;
        // userKey and the Provisioned status make the account iteration reach the record.
        bad.id = "X1";
        bad.userKey = "5";
        bad.applicationInstance = "LDAP";
        bad.status = "Provisioned";
        server.getStore().accounts.add(bad);
        connector.getApplication().setAttribute("aggregateTargetAccounts", true);
        // retryableErrors matches the exception by its class name; the error finally reaches the
        // caller as a RuntimeException whose message includes the parse text.
        connector.getApplication().setAttribute("retryableErrors", Collections.singletonList("NumberFormatException"));
        try {
            iterate("account");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("For input string: \"X1\""));
        }
        // The retry's new login drops the services of the old client.
        OIMService service = new OIMService(connector);
        Object before = service.getService("userManager");
        service.handleRetry(new NumberFormatException());
        assertNotSame(before, service.getService("userManager"));
    }

    @Test
    public void iterateGroupsPagesRoles() throws Exception {
        // With four roles, a page size of 3 needs a second page; each role still appears once, in
        // order.
        connector.getApplication().setAttribute("pageSize", 3);
        assertEquals(Arrays.asList("ALL USERS", "Auditors", "Developers", "SYSTEM ADMINISTRATORS"), identities(iterate("group")));
    }

    @Test
    public void provisionCreatesChangesAndDeletesUser() throws Exception {
        // Organization is set by name and the manager by login, and the role is added as a List
        // value.
        AccountRequest create = provision(request(Operation.Create, "OIM Production", "PPARKER",
                set("Users.User Login", "PPARKER"), set("Users.First Name", "Peter"),
                set("Organizations.Key", "Engineering"), add(OIMConstant.OIM_GROUP_NAME, Arrays.asList("Developers")),
                set(OIMConstant.OIM_MANAGER_LOGIN, "MLEE")), "PPARKER");
        assertEquals(ProvisioningResult.STATUS_COMMITTED, create.getResult().getStatus());
        assertEquals("PPARKER", create.getResult().getObject().getIdentity());
        // The returned object reflects the server afterwards: ALL USERS is present though only
        // Developers was requested.
        assertEquals(Arrays.asList("ALL USERS", "Developers"), create.getResult().getObject().get("Roles"));
        assertEquals("MLEE", create.getResult().getObject().get("Manager"));

        // Organization is now given by key, reading back as Finance, and Set on the role name
        // replaces Developers with Auditors while ALL USERS stays.
        AccountRequest modify = provision(request(Operation.Modify, "OIM Production", "PPARKER",
                set("Users.Last Name", "Parker"), set("Organizations.Key", "2"),
                new ProvisioningPlan.AttributeRequest(OIMConstant.OIM_GROUP_NAME, Operation.Set, Arrays.asList("Auditors"))), "PPARKER");
        // Index 2 is the role request, which gets its own result.
        assertEquals(ProvisioningResult.STATUS_COMMITTED, modify.getAttributeRequests().get(2).getResult().getStatus());
        ResourceObject user = user("PPARKER");
        assertEquals("Parker", user.get("Last Name"));
        assertEquals("Finance", user.get("Organization"));
        assertEquals(Arrays.asList("ALL USERS", "Auditors"), user.get("Roles"));

        provision(request(Operation.Disable, "OIM Production", "PPARKER"), "PPARKER");
        // Disable sets IIQDisabled to the string true; Enable removes it, so it reads null rather
        // than false.
        assertEquals("true", user("PPARKER").get("IIQDisabled"));
        provision(request(Operation.Enable, "OIM Production", "PPARKER"), "PPARKER");
        assertNull(user("PPARKER").get("IIQDisabled"));
        // Unlock clears IIQLocked on the user that the sample data has locked.
        provision(request(Operation.Unlock, "OIM Production", "ASMITH"), "ASMITH");
        assertNull(user("ASMITH").get("IIQLocked"));
        assertEquals(ProvisioningResult.STATUS_COMMITTED,
                provision(request(Operation.Delete, "OIM Production", "PPARKER"), "PPARKER").getResult().getStatus());
        // After Delete the user is gone, so the lookup throws with the server's not-found text.
        try {
            user("PPARKER");
            fail();
        } catch (ConnectorException e) {
            assertTrue(e.getMessage().contains("User not found with id PPARKER"));
        }
    }

    @Test
    public void provisionCreatesChangesAndDeletesTargetAccount() throws Exception {
        // Creates an LDAP account for an existing OIM user; the third attribute request, the group
        // add, is checked on its own below.
        AccountRequest create = provision(request(Operation.Create, "LDAP", "mlee",
                set("UD_LDAP_USERID", "mlee"), set("UD_LDAP_EMAIL", "mia.lee@example.com"),
                add("UD_LDAP_GRP", "LDAP Admins")), "MLEE");
        assertEquals(ProvisioningResult.STATUS_COMMITTED, create.getResult().getStatus());
        assertEquals("mlee", create.getResult().getObject().getIdentity());
        assertEquals(ProvisioningResult.STATUS_COMMITTED, create.getAttributeRequests().get(2).getResult().getStatus());
        onBehalfOf("LDAP", "MLEE");
        assertEquals(Collections.singletonList("LDAP Admins"), connector.getObject("account", "mlee", null).get("LDAP Groups"));

        AccountRequest modify = provision(request(Operation.Modify, "LDAP", "mlee",
                set("UD_LDAP_EMAIL", "mlee@example.com"), remove("UD_LDAP_GRP", "LDAP Admins")), "MLEE");
        assertEquals(ProvisioningResult.STATUS_COMMITTED, modify.getAttributeRequests().get(1).getResult().getStatus());
        ResourceObject account = connector.getObject("account", "mlee", null);
        assertEquals("mlee@example.com", account.get("Email"));
        // Removing the only group leaves LDAP Groups null, not an empty list.
        assertNull(account.get("LDAP Groups"));

        provision(request(Operation.Disable, "LDAP", "mlee"), "MLEE");
        assertEquals("true", connector.getObject("account", "mlee", null).get("IIQDisabled"));
        provision(request(Operation.Delete, "LDAP", "mlee"), "MLEE");
        // Delete keeps the record in the server with status Revoked, so the check reads the store
        // instead of asking the connector.
        assertTrue(server.getStore().accounts.stream().anyMatch(a -> "mlee".equals(a.data.get("UD_LDAP_USERID")) && a.status.equals("Revoked")));
    }

    @Test
    public void getResourcesListsConfiguredApplicationInstances() throws Exception {
        assertEquals(Arrays.asList("LDAP", "Database"), connector.getResources());
        HashMap<String, Object> configuration = new HashMap<>();
        configuration.put("Database", new HashMap<>());
        // A targetAppConfiguration map limits the resources to its keys, here Database alone; the
        // value map can be empty.
        connector.getApplication().setAttribute("targetAppConfiguration", configuration);
        assertEquals(Collections.singletonList("Database"), connector.getResources());
    }

    @Test
    public void getProxiedApplicationBuildsSchemaFromForms() throws Exception {
        Application ldap = connector.getProxiedApplication("LDAP", null);
        // The identity attribute is given by its internal name, while the attribute names are the
        // display names, in form order.
        assertEquals("UD_LDAP_USERID", ldap.getAccountSchema().getIdentityAttribute());
        assertEquals(Arrays.asList("User ID", "First Name", "Email", "LDAP Groups"), ldap.getAccountSchema().getAttributeNames());
        AttributeDefinition groups = ldap.getAccountSchema().getAttributeDefinition("LDAP Groups");
        // The group field is marked entitlement, multi-valued and managed, while Email is not an
        // entitlement.
        assertTrue(groups.isEntitlement() && groups.isMultiValued() && groups.isManaged());
        assertFalse(ldap.getAccountSchema().getAttributeDefinition("Email").isEntitlement());
    }

    @Test
    public void errorsAreReported() throws Exception {
        try {
            user("NOBODY");
            fail();
        } catch (ConnectorException e) {
            assertTrue(e.getMessage().contains("User not found with id NOBODY"));
        }
        try {
            // An unknown object type is rejected with InvalidRequestException and this exact
            // message.
            connector.getObject("printer", "JDOE", null);
            fail();
        } catch (InvalidRequestException e) {
            assertEquals("Invalid object Type printer", e.getMessage());
        }

        AccountRequest role = provision(request(Operation.Modify, "OIM Production", "JDOE",
                add(OIMConstant.OIM_GROUP_NAME, "No Such Role")), "JDOE");
        // Unlike V1, an unknown role fails only its attribute request while the account request
        // commits.
        assertEquals(ProvisioningResult.STATUS_COMMITTED, role.getResult().getStatus());
        assertEquals(ProvisioningResult.STATUS_FAILED, role.getAttributeRequests().get(0).getResult().getStatus());
        assertTrue(role.getAttributeRequests().get(0).getResult().getErrors().toString().contains("No Such Role"));

        // Disabling a user that does not exist fails the account request itself.
        AccountRequest disable = provision(request(Operation.Disable, "OIM Production", "NOBODY"), "NOBODY");
        assertEquals(ProvisioningResult.STATUS_FAILED, disable.getResult().getStatus());

        AccountRequest entitlement = provision(request(Operation.Modify, "LDAP", "jdoe",
                add("UD_LDAP_GRP", "No Such Group")), "JDOE");
        // An unknown entitlement fails its attribute request, with the server's lookup message
        // among its errors.
        assertEquals(ProvisioningResult.STATUS_FAILED, entitlement.getAttributeRequests().get(0).getResult().getStatus());
        assertTrue(entitlement.getAttributeRequests().get(0).getResult().getErrors().toString()
                .contains("Unable to find entitlement with name = No Such Group"));
    }
}
