package mx.garnevan.pos;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Starts the stand-in web server (stubs/server/PosServer.java) once per test JVM, on a free port of
 * this machine, and points the app at it through the pos.server.url property that AppUtils reads.
 */
public final class TestServer {
    private TestServer() {
    }

    /**
     * testAdmin enables the server's test-only paths (block an account, read its rows and mails); the start
     * command runs without.
     * Robolectric loads this class once per sandbox, so the running server is found by the property.
     */
    public static synchronized String start(boolean testAdmin) throws Exception {
        if (System.getProperty("pos.server.url") != null) return pointAppAt(System.getProperty("pos.server.url"));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder builder = testAdmin
                ? new ProcessBuilder(java, "stubs/server/PosServer.java", String.valueOf(port), "--test-admin")
                : new ProcessBuilder(java, "stubs/server/PosServer.java", String.valueOf(port));
        Process server = builder.redirectErrorStream(true).redirectOutput(new File(System.getProperty("java.io.tmpdir"), "pos-server-" + port + ".log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String url = "https://localhost:" + port;
        for (int i = 0; i < 200; i++) {
            try {
                HttpsURLConnection health = (HttpsURLConnection) new URL(url + "/health").openConnection();
                if (health.getResponseCode() == 200) break;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        System.setProperty("pos.server.url", url);
        return pointAppAt(url);
    }

    /** AppUtils reads the property once, when a test before this one (StartTest) loaded it first. */
    private static String pointAppAt(String url) {
        app.util.AppUtils.request_url_release = url;
        return url;
    }

    /** Posts plain JSON to one of the server's test-only paths, for example /test/rows. */
    public static String admin(String path, String json) throws Exception {
        URL address = new URL(System.getProperty("pos.server.url") + path);
        HttpsURLConnection connection = (HttpsURLConnection) address.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
