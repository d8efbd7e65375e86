/*
 * Drives the V1 path of OIMConnector against a local server loaded with sample data, with a fresh
 * server and connector for each test from StandInServerTest. The tests cover the connection check,
 * reading users, target accounts and groups, iteration order, plans that mix OIM users and target
 * accounts, resource listing, schema building, and how missing objects, rejected changes and
 * outages turn into exceptions or request results. Identities, roles and attribute values expected
 * here all come from the sample data the base class starts the server with.
 */
package branobex.integration.oim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;

/** The V1 jobs through OIMConnector against the stand-in OIM server's REST resources. */
public class OIMConnectorV1Test extends StandInServerTest {

    @Override
    protected String definition() {
        // The base class loads this definition, so every expectation below depends on its settings
        // and schemas.
        return "example/oim-v1.json";
    }

    @Test
    public void testConnectionPingsWithCredentials() throws Exception {
        connector.testConfiguration();
        // Changing the password on the live application takes effect on the next call, so the same
        // connector now fails; V1 reports the HTTP status inside a ConnectorException.
        connector.getApplication().setAttribute("password", "wrong");
        try {
            connector.testConfiguration();
            fail();
        } catch (ConnectorException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Status 401"));
        }
    }

    @Test
    public void getObjectReadsUserWithAccountsAndTargetAccount() throws Exception {
        // includeAccounts adds the user's accounts as ResourceObjects under IIQChildObjects; flags
        // such as IIQDisabled and IIQLocked come back as the string true, not a Boolean.
        ResourceObject user = connector.getObject("account", "JDOE", Collections.singletonMap("includeAccounts", true));
        assertEquals("JDOE", user.getIdentity());
        assertEquals(Arrays.asList("ALL USERS", "Developers"), user.get("Roles"));
        List<ResourceObject> children = (List<ResourceObject>) user.get("IIQChildObjects");
        assertEquals(Arrays.asList("jdoe", "JDOE_DB"), identities(children));
        assertEquals("true", children.get(1).get("IIQDisabled"));
        assertEquals("true", connector.getObject("account", "ASMITH", null).get("IIQLocked"));

        // From here lookups go to the LDAP target on behalf of the owning OIM user, and the id is
        // the account's native identity there, not the OIM login.
        onBehalfOf("LDAP", "JDOE");
        ResourceObject ldap = connector.getObject("account", "jdoe", null);
        assertEquals("jdoe", ldap.getIdentity());
        assertEquals("john.doe@example.com", ldap.get("Email"));
        assertEquals(Collections.singletonList("LDAP Readers"), ldap.get("LDAP Groups"));
        // Without an identity attribute no account can be matched.
        connector.getTargetApplication().getAccountSchema().setIdentityAttribute(null);
        // The result is null rather than ObjectNotFoundException, unlike the missing OIM user in
        // errorsAreReported.
        assertNull(connector.getObject("account", "jdoe", null));
    }

    @Test
    public void getObjectReadsGroup() throws Exception {
        assertEquals("Engineering staff", connector.getObject("group", "Developers", null).get("Description"));
    }

    @Test
    public void iterateAccountsGivesEachUserThenItsAccounts() throws Exception {
        List<ResourceObject> objects = iterate("account");
        // Each OIM user is followed directly by its accounts, so index 5 is the third user's
        // Database account, tagged with its owner's login and source application.
        assertEquals(Arrays.asList("ASMITH", "asmith", "BJONES", "JDOE", "jdoe", "JDOE_DB", "MLEE", "XELSYSADM"),
                identities(objects));
        assertEquals("JDOE", objects.get(5).get("IIQMultiplexIdentity"));
        assertEquals("Database", objects.get(5).get("IIQSourceApplication"));

        // The users setting limits iteration to the listed logins in the listed order, here the
        // later user first, with the space after the comma ignored.
        connector.getApplication().setAttribute("users", "MLEE, JDOE");
        assertEquals(Arrays.asList("MLEE", "JDOE", "jdoe", "JDOE_DB"), identities(iterate("account")));
    }

    @Test
    public void iterateGroupsGivesEachRole() throws Exception {
        assertEquals(Arrays.asList("ALL USERS", "Auditors", "Developers", "SYSTEM ADMINISTRATORS"), identities(iterate("group")));
    }

    @Test
    public void provisionPostsPlanAndCopiesResults() throws Exception {
        // A Date given for a user field is sent as text in this pattern, as the store check below
        // shows.
        Date start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2027-03-04 15:06:07");
        AccountRequest user = request(Operation.Modify, "OIM Production", "MLEE",
                set("Users.Start Date", start), add(OIMConstant.OIM_GROUP_NAME, "Auditors"));
        AccountRequest account = request(Operation.Create, "LDAP", "mlee",
                set("UD_LDAP_USERID", "mlee"), add("UD_LDAP_GRP", "LDAP Admins"));
        ProvisioningPlan plan = plan("MLEE", user, account);
        // Both requests, one on the OIM user and one on its LDAP account, go in one call and each
        // gets its own committed result.
        ProvisioningResult result = connector.provision(plan);

        assertNotNull(result);
        assertEquals("OIM Production", user.getApplication());
        assertEquals(ProvisioningResult.STATUS_COMMITTED, user.getResult().getStatus());
        assertEquals(ProvisioningResult.STATUS_COMMITTED, account.getResult().getStatus());
        // Reads the server's store directly so the check sees the stored text form of the date
        // rather than the connector's mapping of it.
        Map<String, Object> mlee = server.getStore().users.stream().filter(u -> u.login.equals("MLEE")).findFirst().get().attributes;
        assertEquals("2027-03-04 15:06:07", mlee.get("Start Date"));
        assertEquals(Arrays.asList("ALL USERS", "Auditors", "Developers"), connector.getObject("account", "MLEE", null).get("Roles"));
        onBehalfOf("LDAP", "MLEE");
        assertEquals(Collections.singletonList("LDAP Admins"), connector.getObject("account", "mlee", null).get("LDAP Groups"));

        AccountRequest delete = request(Operation.Delete, "LDAP", "mlee");
        // A Delete needs no attribute requests; onBehalfOf from above still points lookups at
        // LDAP, so the read after it targets the deleted account.
        connector.provision(plan("MLEE", delete));
        assertEquals(ProvisioningResult.STATUS_COMMITTED, delete.getResult().getStatus());
        assertNull(connector.getObject("account", "mlee", null));
    }

    @Test
    public void getResourcesListsApplicationInstances() throws Exception {
        assertEquals(Arrays.asList("LDAP", "Database"), connector.getResources());
    }

    @Test
    public void getProxiedApplicationBuildsSchemaFromFields() throws Exception {
        Application database = connector.getProxiedApplication("Database", null);
        assertEquals("Login", database.getAccountSchema().getIdentityAttribute());
        assertEquals(Arrays.asList("Login", "Tablespace"), database.getAccountSchema().getAttributeNames());
        assertEquals("UD_DB_LOGIN", database.getAccountSchema().getAttributeDefinition("Login").getInternalName());
    }

    @Test
    public void errorsAreReported() throws Exception {
        try {
            // A missing OIM user throws ObjectNotFoundException, while a missing target account
            // gives null as shown above.
            connector.getObject("account", "NOBODY", null);
            fail();
        } catch (ObjectNotFoundException expected) {
        }

        AccountRequest failing = request(Operation.Modify, "OIM Production", "JDOE", add(OIMConstant.OIM_GROUP_NAME, "No Such Role"));
        // In V1 an unknown role fails the whole account request, with the server's message as its
        // single error.
        connector.provision(plan("JDOE", failing));
        assertEquals(ProvisioningResult.STATUS_FAILED, failing.getResult().getStatus());
        assertEquals(Collections.singletonList("No such role: No Such Role"), failing.getResult().getErrors());

        // With the server stopped the calls cannot connect, and both requests end with status
        // retry rather than failed.
        server.stop();
        AccountRequest user = request(Operation.Disable, "OIM Production", "JDOE");
        AccountRequest account = request(Operation.Disable, "LDAP", "jdoe");
        connector.provision(plan("JDOE", user, account));
        assertEquals("retry", user.getResult().getStatus());
        assertEquals("retry", account.getResult().getStatus());
    }
}
