/*
 * Requests run one at a time, as handle is synchronized. Past the signature check, GET v1/kvs
 * returns, unpaged, the rows whose namespaceValue is the "tenant" parameter and whose key is among
 * the comma-separated "keys". A three-segment GET with kvs second, and GET v1/namespaces/tenants,
 * filter by a "field==value" ql and page; a five-segment PUT with kvs second sets a value only
 * when If-Match equals the row's eTag, else 404 for no row or 412. ETags come quoted from one
 * counter: seed rows get 1 up to their count, each update the next. The "after" cursor is a row
 * offset: five matching rows page as 0-1, 2-3 and 4, with cursors 2 and 4. Signatures are
 * recomputed from the header's access key id and region, x-amz-date, Host without port, path,
 * query, body and any session token.
 */
package standin;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.http.HttpMethodName;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Configuration Service, over HTTPS on loopback, holding the seed's key values and
 * tenants in memory. Every request must carry a SigV4 signature (service "execute-api") made with the
 * secret key this stand-in is given; others get 403. Lists are served a few rows a page.
 */
public class ConfigServiceStandIn {

    private static final ObjectMapper MAPPER = StandIns.MAPPER;
    private static final int PAGE_SIZE = 2;
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/[^/]+/([^/]+)/execute-api/aws4_request, SignedHeaders=[^,]+, Signature=(\\w+)");
    private static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    private final HttpsServer server;
    private final String secretKey;
    private final List<ObjectNode> keyValues = new ArrayList<>();
    private final List<ObjectNode> tenants = new ArrayList<>();
    private final AtomicInteger eTags = new AtomicInteger();

    public ConfigServiceStandIn(int port, JsonNode seed, SSLContext sslContext, String secretKey) throws IOException {
        this.secretKey = secretKey;
        seed.path("kvs").forEach(row -> keyValues.add(((ObjectNode) row.deepCopy()).put("eTag", newETag())));
        seed.path("tenants").forEach(row -> tenants.add(((ObjectNode) row.deepCopy()).put("namespace", "tenants")));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        Map<String, List<String>> query = query(exchange.getRequestURI());
        List<String> path = Arrays.asList(exchange.getRequestURI().getPath().substring(1).split("/"));
        if (!signedWithSecretKey(exchange, query, body)) {
            send(exchange, 403, MAPPER.createObjectNode().put("message", "The request signature does not match"));
        } else if ("GET".equals(method) && path.equals(List.of("v1", "health"))) {
            send(exchange, 200, MAPPER.createObjectNode().put("status", "UP"));
        } else if ("GET".equals(method) && path.equals(List.of("v1", "kvs"))) {
            List<String> keys = Arrays.asList(first(query, "keys").split(","));
            send(exchange, 200, MAPPER.valueToTree(keyValues.stream()
                    .filter(row -> row.path("namespaceValue").asText().equals(first(query, "tenant"))
                            && keys.contains(row.path("key").asText()))
                    .collect(Collectors.toList())));
        } else if ("GET".equals(method) && path.size() == 3 && path.get(1).equals("kvs")) {
            List<ObjectNode> values = keyValues.stream()
                    .filter(row -> row.path("key").asText().equals(path.get(2)))
                    .collect(Collectors.toList());
            send(exchange, 200, page(values, exchange.getRequestURI().getPath(), query));
        } else if ("GET".equals(method) && path.equals(List.of("v1", "namespaces", "tenants"))) {
            send(exchange, 200, page(tenants, exchange.getRequestURI().getPath(), query));
        } else if ("PUT".equals(method) && path.size() == 5 && path.get(1).equals("kvs")) {
            update(exchange, path, MAPPER.readTree(body).path("value").asText());
        } else {
            send(exchange, 404, MAPPER.createObjectNode().put("message", "Not found"));
        }
    }

    private void update(HttpExchange exchange, List<String> path, String value) throws IOException {
        ObjectNode row = keyValues.stream()
                .filter(kv -> kv.path("namespace").asText().equals(path.get(2))
                        && kv.path("namespaceValue").asText().equals(path.get(3))
                        && kv.path("key").asText().equals(path.get(4)))
                .findFirst().orElse(null);
        if (row == null) {
            send(exchange, 404, MAPPER.createObjectNode().put("message", "No such key value"));
        } else if (!row.path("eTag").asText().equals(exchange.getRequestHeaders().getFirst("If-Match"))) {
            send(exchange, 412, MAPPER.createObjectNode().put("message", "eTag does not match"));
        } else {
            send(exchange, 200, row.put("value", value).put("eTag", newETag()));
        }
    }

    /**
     * The rows that match the "field==value" query, from the "after" cursor on, one page of them.
     */
    private ObjectNode page(List<ObjectNode> rows, String path, Map<String, List<String>> query) {
        String[] ql = first(query, "ql").split("==", 2);
        List<ObjectNode> matching = rows.stream()
                .filter(row -> row.path(ql[0]).asText().equals(ql[1]))
                .collect(Collectors.toList());
        int from = query.containsKey("after") ? Integer.parseInt(first(query, "after")) : 0;
        int to = Math.min(matching.size(), from + PAGE_SIZE);
        ObjectNode page = MAPPER.createObjectNode();
        page.putArray("data").addAll(matching.subList(from, to));
        ObjectNode pagination = page.putObject("pagination");
        if (to < matching.size()) {
            pagination.put("next", path + "?ql=" + first(query, "ql") + "&after=" + to);
            pagination.putObject("cursors").put("after", String.valueOf(to));
        }
        return page;
    }

    /**
     * Signs the request again with the AWS SDK's signer, as its client signed it (host without port,
     * payload hash of the body received, path encoded once), and compares the signatures.
     */
    private boolean signedWithSecretKey(HttpExchange exchange, Map<String, List<String>> query, byte[] body) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String amzDate = exchange.getRequestHeaders().getFirst("x-amz-date");
        String token = exchange.getRequestHeaders().getFirst("X-Amz-Security-Token");
        Matcher received = AUTHORIZATION.matcher(authorization == null ? "" : authorization);
        if (!received.matches() || amzDate == null) {
            return false;
        }
        AWS4Signer signer = new AWS4Signer(false);
        signer.setServiceName("execute-api");
        signer.setRegionName(received.group(2));
        signer.setOverrideDate(Date.from(LocalDateTime.parse(amzDate, AMZ_DATE).toInstant(ZoneOffset.UTC)));
        DefaultRequest<Void> request = new DefaultRequest<>("execute-api");
        request.setHttpMethod(HttpMethodName.fromValue(exchange.getRequestMethod()));
        request.setEndpoint(URI.create("https://" + exchange.getRequestHeaders().getFirst("Host").split(":")[0]));
        request.setResourcePath(exchange.getRequestURI().getPath());
        request.setParameters(query);
        request.setContent(new ByteArrayInputStream(body));
        AWSCredentials credentials = token == null
                ? new BasicAWSCredentials(received.group(1), secretKey)
                : new BasicSessionCredentials(received.group(1), secretKey, token);
        signer.sign(request, credentials);
        Matcher expected = AUTHORIZATION.matcher(request.getHeaders().get("Authorization"));
        return expected.matches() && expected.group(3).equals(received.group(3));
    }

    private String newETag() {
        return "\"" + eTags.incrementAndGet() + "\"";
    }

    private static Map<String, List<String>> query(URI uri) {
        Map<String, List<String>> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.computeIfAbsent(decode(nameValue[0]), name -> new ArrayList<>())
                        .add(nameValue.length > 1 ? decode(nameValue[1]) : "");
            }
        }
        return query;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String first(Map<String, List<String>> query, String name) {
        return query.getOrDefault(name, List.of("")).get(0);
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        StandIns.send(exchange, status, body, "application/json");
    }
}
