package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the server stand-ins on loopback from a seed JSON (default stubs/seed.json) and runs until
 * stopped: the Configuration Service on https://localhost:8443, AWS SSM on http://localhost:4583 and
 * GCP Secret Manager on localhost:8444 (gRPC over TLS).
 * The Configuration Service checks signatures against the secret key of the aws.secretKey system
 * property. TLS uses the self-signed localhost certificate stubs/localhost.p12.
 */
public final class StandIns {

    static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String KEY_STORE = "stubs/localhost.p12";
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        JsonNode seed = seed(args.length > 0 ? args[0] : "stubs/seed.json");
        new ConfigServiceStandIn(8443, seed, sslContext(), System.getProperty("aws.secretKey"));
        new SsmStandIn(4583, seed);
        new SecretManagerStandIn(8444, seed, keyManagers());
        System.out.println("Configuration Service on https://localhost:8443, AWS SSM on http://localhost:4583,"
                + " GCP Secret Manager on localhost:8444; Ctrl-C stops them.");
    }

    public static JsonNode seed(String path) throws IOException {
        return MAPPER.readTree(Paths.get(path).toFile());
    }

    public static KeyManagerFactory keyManagers() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(KEY_STORE))) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        return keyManagers;
    }

    public static SSLContext sslContext() throws IOException, GeneralSecurityException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers().getKeyManagers(), null, null);
        return sslContext;
    }

    static void send(HttpExchange exchange, int status, JsonNode body, String contentType) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
