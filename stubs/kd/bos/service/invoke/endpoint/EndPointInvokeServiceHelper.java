package kd.bos.service.invoke.endpoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the platform's RPC client: calls a method of a service on another instance,
 * over a socket to the EndPointInvokeServer on its RPC port, one JSON line each way.
 */
public class EndPointInvokeServiceHelper {

    static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int TIMEOUT_MILLIS = 3000;

    public static Object invoke(String ip, String port, String service, String method, Object[] args) throws IOException {
        if (RequestContext.get() == null) {
            throw new IllegalStateException("no request context on this thread");
        }
        Map<String, Object> request = new HashMap<>();
        request.put("service", service);
        request.put("method", method);
        request.put("args", args);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            writer.write(MAPPER.writeValueAsString(request) + "\n");
            writer.flush();
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null) {
                throw new IOException("no answer from " + ip + ":" + port);
            }
            JsonNode response = MAPPER.readTree(line);
            if (response.has("error")) {
                throw new IllegalStateException(response.get("error").asText());
            }
            return MAPPER.treeToValue(response.get("result"), Object.class);
        }
    }
}
