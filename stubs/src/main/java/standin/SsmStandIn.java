package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for AWS SSM Parameter Store: the SDK's JSON 1.1 protocol over HTTP on loopback, with
 * GetParameters, GetParameter and PutParameter on parameters held in memory, seeded from the
 * seed's "ssm" names and values.
 */
public class SsmStandIn {

    private static final ObjectMapper MAPPER = StandIns.MAPPER;

    private final HttpServer server;
    private final Map<String, ObjectNode> parameters = new ConcurrentHashMap<>();

    public SsmStandIn(int port, JsonNode seed) throws IOException {
        seed.path("ssm").fields().forEachRemaining(entry -> put(entry.getKey(), entry.getValue().asText(), "SecureString"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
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
        // No AWS request signature is checked, unlike the real service.
        JsonNode request = MAPPER.readTree(exchange.getRequestBody());
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        String name = request.path("Name").asText();
        switch (target.substring(target.indexOf('.') + 1)) {
            case "GetParameters":
                ObjectNode result = MAPPER.createObjectNode();
                ArrayNode found = result.putArray("Parameters");
                ArrayNode invalid = result.putArray("InvalidParameters");
                request.path("Names").forEach(each -> {
                    // Names match literally, so a selector such as name:2 is not resolved, and the
                    // plain Value is returned whatever WithDecryption says; the real service
                    // encrypts SecureString values unless decryption is asked for.
                    ObjectNode parameter = parameters.get(each.asText());
                    if (parameter != null) {
                        found.add(parameter);
                    } else {
                        invalid.add(each.asText());
                    }
                });
                send(exchange, 200, result);
                break;
            case "GetParameter":
                if (parameters.containsKey(name)) {
                    send(exchange, 200, MAPPER.createObjectNode().set("Parameter", parameters.get(name)));
                } else {
                    sendError(exchange, "ParameterNotFound", "Parameter " + name + " not found.");
                }
                break;
            case "PutParameter":
                if (parameters.containsKey(name) && !request.path("Overwrite").asBoolean()) {
                    sendError(exchange, "ParameterAlreadyExists", "Parameter " + name + " already exists.");
                } else {
                    ObjectNode parameter = put(name, request.path("Value").asText(), request.path("Type").asText());
                    send(exchange, 200, MAPPER.createObjectNode().put("Version", parameter.path("Version").asLong()));
                }
                break;
            default:
                sendError(exchange, "InvalidAction", "Not served here: " + target);
        }
    }

    private ObjectNode put(String name, String value, String type) {
        long version = parameters.containsKey(name) ? parameters.get(name).path("Version").asLong() + 1 : 1;
        // Stored parameters lack fields the real service returns, such as ARN and
        // LastModifiedDate.
        ObjectNode parameter = MAPPER.createObjectNode().put("Name", name).put("Type", type).put("Value", value)
                .put("Version", version);
        parameters.put(name, parameter);
        return parameter;
    }

    private static void sendError(HttpExchange exchange, String type, String message) throws IOException {
        send(exchange, 400, MAPPER.createObjectNode().put("__type", type).put("message", message));
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        StandIns.send(exchange, status, body, "application/x-amz-json-1.1");
    }
}
