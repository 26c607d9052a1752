/*
 * Sends the app's HTTP calls to local test servers by setting the JVM-wide http.proxyHost and
 * http.proxyPort properties. The constructor starts stubs/soap_service.py, which picks a free port
 * and reports it on its first output line. answering runs an in-process server that gives one
 * fixed result to any operation, and proxyToNothing points at a port just freed. close and noProxy
 * clear the properties.
 */
package cn.dalbenor.device;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs stubs/soap_service.py on a free port, with its own state folder, and points the JVM's
 * proxy setting at it.
 */
public class StubService implements AutoCloseable {
    final Process process;
    public final File state;

    public StubService() throws Exception {
        state = Files.createTempDirectory("stub-state").toFile();
        // Port 0 lets the script choose; its error output is thrown away.
        process = new ProcessBuilder("python3", "stubs/soap_service.py", "--port", "0", "--state", state.getPath())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks until the first line is printed; null means the process ended first.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening on "))
            throw new IllegalStateException("stand-in service did not start: " + line);
        proxyTo(Integer.parseInt(line.substring("listening on ".length())));
    }

    /** Points the app's calls at a port of this machine. */
    public static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** A service that answers every operation with the same text, as a faulty one might. */
    public static HttpServer answering(String text) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String action = exchange.getRequestHeaders().getFirst("SOAPAction").replace("\"", "");
            // The operation name follows the last '/' of the SOAPAction header, with its quotes
            // removed; the reply wraps the text in that name plus "Response" and "Result".
            String method = action.substring(action.lastIndexOf('/') + 1);
            byte[] body = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                    + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + text + "</"
                    + method + "Result></" + method + "Response></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        proxyTo(server.getAddress().getPort());
        return server;
    }

    /** Points the app's calls at a port where no service listens. */
    public static void proxyToNothing() throws Exception {
        // The socket closes as the block ends, leaving a port nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            proxyTo(socket.getLocalPort());
        }
    }

    public static void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public String read(String file) throws Exception {
        // Decoded with the platform's default charset.
        return new String(Files.readAllBytes(new File(state, file).toPath()));
    }

    @Override
    public void close() {
        process.destroy();
        noProxy();
    }
}
