/*
 * The stand-in OIM server (not OIM itself): one process holding OIM's data in memory, loaded from
 * a JSON file. It answers OIMClient's login and service calls at /oim (V2) and serves the
 * integration service's REST resources at /iiq/resources (V1), both over the same data.
 *
 * Run: java -cp ... oimstub.OIMServer <data.json> <port>
 */
package oimstub;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OIMServer {

    private final OIMStore store;
    private final HttpServer http;

    private OIMServer(OIMStore store, int port) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/oim", this::call);
        http.createContext(IntegrationResources.CONTEXT, new IntegrationResources(store));
        http.start();
    }

    /** Starts the server on the data file; port 0 takes a free port. */
    public static OIMServer start(String dataFile, int port) throws IOException {
        return new OIMServer(OIMStore.load(dataFile), port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public OIMStore getStore() {
        return store;
    }

    public void stop() {
        http.stop(0);
    }

    /** Runs one OIMClient call: {service, method, parameter types, arguments} in, {result, thrown} out. */
    private void call(HttpExchange exchange) throws IOException {
        Object[] answer;
        try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
            Object[] request = (Object[]) in.readObject();
            Object[] args = (Object[]) request[3];
            synchronized (store) {
                if ("login".equals(request[0])) {
                    store.login((String) args[0], (String) args[1]);
                    answer = new Object[] {null, null};
                } else {
                    Class<?> service = Class.forName((String) request[0]);
                    Object result = service.getMethod((String) request[1], (Class<?>[]) request[2])
                            .invoke(store.service(service.getName()), args);
                    answer = new Object[] {result, null};
                }
            }
        } catch (InvocationTargetException e) {
            answer = new Object[] {null, e.getCause()};
        } catch (Exception e) {
            answer = new Object[] {null, e};
        }
        exchange.sendResponseHeaders(200, 0);
        try (ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
            out.writeObject(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: OIMServer <data.json> <port>");
            System.exit(2);
        }
        OIMServer server = start(args[0], Integer.parseInt(args[1]));
        System.out.println("Stand-in OIM server on port " + server.getPort() + " with " + args[0]);
    }
}
