/*
 * Stand-in for OIM's Java client API, written from the connector's calls: the client that logs in to OIM and hands out its
 * services. Each service is a proxy whose calls go, Java-serialized over HTTP POST, to the
 * stand-in OIM server (oimstub.OIMServer) at the host and port of PROVIDER_URL.
 */
package oracle.iam.platform;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.security.auth.login.LoginException;

import oracle.iam.identity.orgmgmt.api.OrganizationManager;
import oracle.iam.identity.rolemgmt.api.RoleManager;
import oracle.iam.identity.usermgmt.api.UserManager;
import oracle.iam.platform.utils.NoSuchServiceException;
import oracle.iam.provisioning.api.ApplicationInstanceService;
import oracle.iam.provisioning.api.EntitlementService;
import oracle.iam.provisioning.api.ProvisioningService;

public class OIMClient {

    private static final List<Class<?>> SERVICES = Arrays.asList(UserManager.class, RoleManager.class,
            OrganizationManager.class, ProvisioningService.class, ApplicationInstanceService.class,
            EntitlementService.class);

    private final String endpoint;

    /** Reads PROVIDER_URL, protocol://host:port. */
    public OIMClient(Hashtable<String, String> env) {
        String url = env.get(Context.PROVIDER_URL);
        endpoint = "http://" + url.substring(url.indexOf("://") + 3) + "/oim";
    }

    /** A wrong login or password fails with LoginException. */
    public void login(String username, char[] password) throws LoginException, IOException {
        try {
            call("login", "login", null, new Object[] {username, new String(password)});
        } catch (LoginException | IOException | RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    public <T> T getService(Class<T> service) {
        if (!SERVICES.contains(service)) {
            throw new NoSuchServiceException("No such service: " + service.getName());
        }
        return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
                (proxy, method, args) -> {
                    try {
                        return call(service.getName(), method.getName(), method.getParameterTypes(), args);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }));
    }

    /** Sends the call and gives back its result, or throws what the server threw. */
    private Object call(String service, String method, Class<?>[] types, Object[] args) throws Throwable {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        connection.setDoOutput(true);
        try (ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream())) {
            out.writeObject(new Object[] {service, method, types, args});
        }
        try (ObjectInputStream in = new ObjectInputStream(connection.getInputStream())) {
            Object[] answer = (Object[]) in.readObject();
            if (answer[1] != null) {
                throw (Throwable) answer[1];
            }
            return answer[0];
        }
    }
}
