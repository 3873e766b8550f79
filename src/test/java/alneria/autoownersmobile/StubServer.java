package alneria.autoownersmobile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Starts the stand-in customer-center server (stubs/server/customer_center.py) when nothing
 * listens on 127.0.0.1:443, and reads or replaces its state through its /_stub/ paths. Relies on
 * the test JVM's hosts-file and trust-store flags set in the pom.
 */
public final class StubServer {
    public static final String ORIGIN = "https://customercenter.example";

    private StubServer() {
    }

    public static synchronized void ensureRunning() throws IOException, InterruptedException {
        if (listening()) {
            return;
        }
        File dir = new File(System.getProperty("stub.dir", "stubs/server")).getAbsoluteFile();
        File target = new File(dir.getParentFile().getParentFile(), "target");
        File keystore = new File(System.getProperty("javax.net.ssl.trustStore", new File(target, "stub-server.p12").getPath()));
        File log = new File(target, "stub-server.log");
        target.mkdirs();
        Process process = new ProcessBuilder("python3", new File(dir, "customer_center.py").getPath(), "--keystore", keystore.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        // python3 may be a wrapper that runs the interpreter as its child, so that goes too.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
        }));
        long deadline = System.currentTimeMillis() + 30_000;
        while (!(keystore.exists() && listening())) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IOException("stub server did not start; see " + log);
            }
            Thread.sleep(100);
        }
    }

    /** GET /_stub/state: outbox, checkpoints, agreements, requests and data, as JSON text. */
    public static String state() throws IOException {
        return call("GET", "/_stub/state", null);
    }

    /** POST /_stub/reset: reloads data.json and forgets tokens, resets, mail and logs. */
    public static void reset() throws IOException {
        call("POST", "/_stub/reset", "");
    }

    /** POST /_stub/data: replaces the data (same layout as data.json) and keeps the rest. */
    public static void replaceData(String json) throws IOException {
        call("POST", "/_stub/data", json);
    }

    /** Sends one request to the server and returns the body; fails on any non-2xx status. */
    public static String call(String method, String path, String body) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status / 100 != 2) {
                throw new IOException(method + " " + path + " -> " + status + " " + text);
            }
            return text;
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
