// Stand-in of the Baidu TSDB service for SDS's local runs and tests: answers the HTTP calls the bce SDK's TsdbClient makes for SDS from datapoints kept in memory.
package standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TSDB HTTP API as TsdbClient calls it (any credentials are accepted):
 * <ul>
 * <li>POST /v1/datapoint (writeDatapoints, gzip or plain JSON): 204, or 400 PartialWrite /
 * InvalidArgument on field type conflicts;</li>
 * <li>PUT /v1/datapoint?query (queryDatapoints): 200 {"results":[…]};</li>
 * <li>PUT /v1/row?sql (getRowsWithSql, SQL text as the body): 200 {"columns":[…],"rows":[[…]]},
 * for SELECT COUNT statements.</li>
 * </ul>
 * Errors answer {"requestId","code","message"} as the BCE services do.
 */
public class TsdbStandIn {

    private static final Logger logger = LoggerFactory.getLogger(TsdbStandIn.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;

    private final ExecutorService executor;

    private final TsdbStore store = new TsdbStore();

    private TsdbStandIn(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /**
     * Starts the service on the given port of every local address, with an empty database.
     */
    public static TsdbStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "tsdb-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        TsdbStandIn standIn = new TsdbStandIn(server, executor);
        server.createContext("/", standIn::handle);
        server.setExecutor(executor);
        server.start();
        logger.info("TSDB stand-in listening on port {}", port);
        return standIn;
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String requestId = UUID.randomUUID().toString();
        try {
            // No header other than Content-Encoding is ever read here, so the Authorization
            // signature of a request is never checked, whereas the BCE service refuses requests
            // whose signature does not verify.
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Set<String> parameters = parameterNames(exchange.getRequestURI().getRawQuery());
            byte[] body = readBody(exchange);
            if ("POST".equals(method) && "/v1/datapoint".equals(path)) {
                store.write(MAPPER.readTree(body));
                send(exchange, requestId, 204, null);
            } else if ("PUT".equals(method) && "/v1/datapoint".equals(path) && parameters.contains("query")) {
                send(exchange, requestId, 200, store.query(MAPPER.readTree(body)));
            } else if ("PUT".equals(method) && "/v1/row".equals(path) && parameters.contains("sql")) {
                send(exchange, requestId, 200, store.sql(new String(body, StandardCharsets.UTF_8)));
            } else {
                sendError(exchange, requestId, 404, "NotImplemented",
                        method + " " + exchange.getRequestURI() + " is not answered by this stand-in");
            }
        } catch (TsdbStore.TsdbException e) {
            logger.info("TSDB stand-in refused a request: {} {}", e.code, e.getMessage());
            sendError(exchange, requestId, e.status, e.code, e.getMessage());
        } catch (JsonProcessingException e) {
            sendError(exchange, requestId, 400, "InvalidArgument", "malformed JSON: " + e.getOriginalMessage());
        } catch (RuntimeException e) {
            logger.error("TSDB stand-in failed on {} {}", exchange.getRequestMethod(), exchange.getRequestURI(), e);
            sendError(exchange, requestId, 500, "InternalError", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static Set<String> parameterNames(String rawQuery) {
        Set<String> names = new HashSet<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                names.add(eq < 0 ? pair : pair.substring(0, eq));
            }
        }
        return names;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        try (InputStream body = in) {
            return body.readAllBytes();
        }
    }

    private static void sendError(HttpExchange exchange, String requestId, int status, String code, String message)
            throws IOException {
        send(exchange, requestId, status, MAPPER.createObjectNode()
                .put("requestId", requestId).put("code", code).put("message", message));
    }

    private static void send(HttpExchange exchange, String requestId, int status, JsonNode answer) throws IOException {
        exchange.getResponseHeaders().set("x-bce-request-id", requestId);
        if (answer == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
