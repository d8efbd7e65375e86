/*
 * Base for the server-backed connector tests: each subclass names a definition file, and before
 * every test a new server starts and a connector is built through OIMExample.load, so tests see
 * the same store contents as the example. The port is written onto the application after load,
 * because a server started on port 0 knows its port only once it runs. The helpers switch to a
 * target application, drain an iteration and build plans and requests in a few calls.
 */
package branobex.integration.oim;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import branobex.object.Application;
import branobex.object.Identity;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import example.OIMExample;
import oimstub.OIMServer;

/**
 * Starts the stand-in OIM server on the sample data and a free port for each test, and creates the
 * connector as the host does, from the example's definition pointed at that port.
 */
public abstract class StandInServerTest {

    protected OIMServer server;
    protected OIMConnector connector;

    protected abstract String definition();

    @Before
    public void start() throws Exception {
        // Port 0 asks for any free port; getPort then reports the one taken.
        server = OIMServer.start("stubs/oim-data.json", 0);
        connector = OIMExample.load(definition());
        // Overrides the definition's port with the live one, written as a string.
        connector.getApplication().setAttribute("port", String.valueOf(server.getPort()));
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Calls on behalf of the target application, for the OIM user that owns the account. */
    protected void onBehalfOf(String targetApplication, String systemIdentity) throws Exception {
        // Resolves the target by name from the store that load filled; the tests always set both
        // values together before a target account lookup.
        connector.setTargetApplication((Application) connector.getConnectorServices().getObject(Application.class, targetApplication));
        connector.setSystemIdentity(systemIdentity);
    }

    protected List<ResourceObject> iterate(String objectType) throws Exception {
        List<ResourceObject> objects = new ArrayList<>();
        // Drains the iteration into a list in server order, closing the iterator after the last
        // item.
        CloseableIterator<ResourceObject> iterator = connector.iterateObjects(objectType, null, null);
        while (iterator.hasNext()) {
            objects.add(iterator.next());
        }
        iterator.close();
        return objects;
    }

    protected static List<String> identities(List<ResourceObject> objects) {
        List<String> identities = new ArrayList<>();
        objects.forEach(o -> identities.add(o.getIdentity()));
        return identities;
    }

    /**
     * Identity name, display name and native identity all get the same login, matching how the
     * tests pass an OIM user's login.
     */
    protected static ProvisioningPlan plan(String user, AccountRequest... requests) {
        ProvisioningPlan plan = new ProvisioningPlan();
        Identity identity = new Identity();
        identity.setName(user);
        identity.setDisplayName(user);
        plan.setIdentity(identity);
        plan.setNativeIdentity(user);
        for (AccountRequest request : requests) {
            plan.add(request);
        }
        return plan;
    }

    /**
     * Attribute requests are added in argument order, so tests can read results with
     * getAttributeRequests().get(i).
     */
    protected static AccountRequest request(Operation operation, String application, String nativeIdentity,
            AttributeRequest... attributes) {
        AccountRequest request = new AccountRequest(operation, application, nativeIdentity);
        for (AttributeRequest attribute : attributes) {
            request.add(attribute);
        }
        return request;
    }

    protected static AttributeRequest set(String name, Object value) {
        return new AttributeRequest(name, Operation.Set, value);
    }

    protected static AttributeRequest add(String name, Object value) {
        return new AttributeRequest(name, Operation.Add, value);
    }

    protected static AttributeRequest remove(String name, Object value) {
        return new AttributeRequest(name, Operation.Remove, value);
    }
}
