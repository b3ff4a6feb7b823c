package kd.bos.service.invoke.endpoint;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the RPC server that the platform runs on each instance's RPC port: it creates the
 * named service class, calls the named method with the arguments and sends back the result.
 */
public class EndPointInvokeServer implements Closeable {

    private static final ObjectMapper MAPPER = EndPointInvokeServiceHelper.MAPPER;

    private final ServerSocket serverSocket;

    public EndPointInvokeServer(String ip, int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(ip));
        Thread acceptThread = new Thread(this::acceptLoop, "EndPointInvokeServer-" + getPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread callThread = new Thread(() -> serve(socket), "EndPointInvokeServer-call");
                callThread.setDaemon(true);
                callThread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket closing = socket) {
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // a connection closed without a request only tests that the port is open
            if (line != null) {
                Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(MAPPER.writeValueAsString(answer(MAPPER.readTree(line))) + "\n");
                writer.flush();
            }
        } catch (IOException e) {
            // the caller went away
        }
    }

    private Object answer(JsonNode request) {
        try {
            Class<?> serviceClass = Class.forName(request.get("service").asText());
            JsonNode args = request.get("args");
            for (Method method : serviceClass.getMethods()) {
                if (method.getName().equals(request.get("method").asText()) && method.getParameterCount() == args.size()) {
                    Type[] parameterTypes = method.getGenericParameterTypes();
                    Object[] params = new Object[parameterTypes.length];
                    for (int i = 0; i < params.length; i++) {
                        params[i] = MAPPER.readerFor(MAPPER.constructType(parameterTypes[i])).readValue(args.get(i));
                    }
                    Object result = method.invoke(serviceClass.getDeclaredConstructor().newInstance(), params);
                    return Collections.singletonMap("result", result);
                }
            }
            return Collections.singletonMap("error", "no method " + request.get("method").asText() + " in " + serviceClass.getName());
        } catch (Exception e) {
            return Collections.singletonMap("error", e.toString());
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
