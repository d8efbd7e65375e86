/*
 * Stand-in for the host's API: the host's HTTP client for integration services. JSON both ways,
 * with basic authentication when both credentials are configured.
 */
package branobex.integration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

public class RestClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private String url;
    private String authorization;

    /** Takes "url", and optionally "username" and "password". */
    public void configure(Map config) {
        url = (String) config.get("url");
        Object username = config.get("username");
        Object password = config.get("password");
        if (username != null && password != null) {
            authorization = "Basic " + Base64.getEncoder()
                    .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
    }

    public Object get(String resource) throws Exception {
        return call("GET", resource, null, null);
    }

    public Object get(String resource, String id) throws Exception {
        return call("GET", resource, id, null);
    }

    public Object post(String resource, String id, Map body) throws Exception {
        return call("POST", resource, id, body);
    }

    /**
     * The parsed body (Map, List or String); null on 404. Any other error status throws
     * ConnectionProblemException; a refused connection throws java.net.ConnectException.
     */
    private Object call(String method, String resource, String id, Map body) throws Exception {
        String target = url + "/" + resource;
        if (id != null) {
            target += "/" + URLEncoder.encode(id, "UTF-8").replace("+", "%20");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                MAPPER.writeValue(out, body);
            }
        }
        int status = connection.getResponseCode();
        if (status == 404) {
            return null;
        }
        if (status >= 400) {
            String error;
            try (InputStream in = connection.getErrorStream()) {
                error = in == null ? null : new String(readAll(in), StandardCharsets.UTF_8);
            }
            throw new ConnectionProblemException(status, error);
        }
        try (InputStream in = connection.getInputStream()) {
            byte[] data = readAll(in);
            return data.length == 0 ? null : MAPPER.readValue(data, Object.class);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** An error status other than 404 from the integration service. */
    public static class ConnectionProblemException extends Exception {

        private final int status;
        private final String error;

        public ConnectionProblemException(int status, String error) {
            super("Status " + status + ": " + error);
            this.status = status;
            this.error = error;
        }

        public int getStatus() {
            return status;
        }

        public String getError() {
            return error;
        }
    }
}
