package cn.dalbenor.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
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
        process = new ProcessBuilder("python3", "stubs/soap_service.py", "--port", "0", "--state", state.getPath())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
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

    public static void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(state, file).toPath()));
    }

    @Override
    public void close() {
        process.destroy();
        noProxy();
    }
}
