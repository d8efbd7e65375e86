package branobex.integration.oim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import branobex.connector.InvalidConfigurationException;
import branobex.object.Application;

/** The version choice, which runs without a server. */
public class OIMConnectorTest {

    private static void assertTestFails(String version, String message) throws Exception {
        Application application = new Application();
        application.setAttribute("version", version);
        try {
            new OIMConnector(application).testConfiguration();
            fail();
        } catch (InvalidConfigurationException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void versionChoosesFacade() throws Exception {
        assertTestFails("V3", "Ensure that version is valid");
        // V2 in any case; its test connection checks the host first.
        assertTestFails("v2", "Ensure that host is valid");
    }
}
