/*
 * Runs a separate Java process that answers the app's network calls during tests, and keeps its
 * state in static fields shared by every test in the JVM. The first start() fixes the port, from
 * the build's property or a free local port, and removes old data folders. It launches the server
 * program, waits for its ready line and copies the rest of its output to server.log. stop() closes
 * the server's stdin and waits until the port refuses connections. A later start() reuses the same
 * port and folder, so stored requests survive a restart.
 */
package app.network;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Starts the stand-in server (stubs/server/StubServer.java) with the README's command, on the
 * address that the app's server setting (system property ecgdongle.server.url, set by the Maven
 * build) names, with a fresh data folder. One server per test run; stop/start keep the data.
 */
public final class StandInServer {
    private static Process process;
    private static Path dataDir;
    private static int port;

    private StandInServer() {
    }

    /** Starts the server if it is not running and returns its data folder. */
    public static synchronized Path start() throws Exception {
        // A live process is returned as is, so every test can call start() in its setup.
        if (process != null && process.isAlive()) {
            return dataDir;
        }
        // dataDir is set only once per JVM, so the port choice and the cleanup happen on the first
        // call only, not on a restart after stop().
        if (dataDir == null) {
            String url = System.getProperty("ecgdongle.server.url");
            if (url == null) {
                // Outside the Maven build: pick a free port before the app reads its settings.
                try (ServerSocket s = new ServerSocket(0)) {
                    port = s.getLocalPort();
                }
                // Set before the app reads its settings, so server and geo lookups both go to this
                // local server.
                System.setProperty("ecgdongle.server.url", "http://127.0.0.1:" + port + "/");
                System.setProperty("ecgdongle.geo.url", "http://127.0.0.1:" + port + "/geoip/");
            } else {
                port = java.net.URI.create(url).getPort();
            }
            dataDir = Paths.get("target", "stub-server-" + port).toAbsolutePath();
            // The data of earlier runs goes.
            try (Stream<Path> old = Files.list(Paths.get("target"))) {
                // Every stub-server- folder under target is removed, including one left for this
                // same port, so the server starts with an empty data folder.
                for (Path p : (Iterable<Path>) old::iterator) {
                    if (p.getFileName().toString().startsWith("stub-server-")) {
                        deleteTree(p);
                    }
                }
            }
        }
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The flag ties the server's life to its stdin pipe, which is how stop() ends it and why
        // the pipe must stay open while it runs.
        ProcessBuilder pb = new ProcessBuilder(java, "stubs/server/StubServer.java", String.valueOf(port),
                dataDir.toString(), "--exit-on-stdin-eof")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.PIPE);
        process = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // readLine blocks until the server prints its first line or exits; null means it ended
        // before listening, and any other first line counts as a failed start.
        String first = out.readLine();
        if (first == null || !first.startsWith("StubServer listening")) {
            process.destroy();
            throw new IllegalStateException("stand-in server did not start: " + first);
        }
        // The shutdown hook keeps this process object, not the field, which stop() nulls and a
        // later start() replaces.
        Process started = process;
        // Reading the output keeps the pipe from filling up and blocking the server; lines are
        // appended, so the log covers every restart.
        Thread drain = new Thread(() -> {
            try {
                File log = dataDir.resolve("server.log").toFile();
                try (java.io.FileWriter w = new java.io.FileWriter(log, true)) {
                    String line;
                    while ((line = out.readLine()) != null) {
                        w.write(line + "\n");
                        w.flush();
                    }
                }
            } catch (IOException ignored) {
            }
        }, "stand-in server log");
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        return dataDir;
    }

    /** Stops the server (the app's calls then fail to connect); start() brings it back with its data. */
    public static synchronized void stop() throws Exception {
        if (process != null) {
            process.getOutputStream().close();
            // The server gets 10 s to exit on its own after stdin closes, then is destroyed and
            // given another 10 s.
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroy();
                process.waitFor(10, TimeUnit.SECONDS);
            }
            process = null;
        }
        // Wait until the port no longer takes connections.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // A connection that succeeds means something still listens, so the loop tries again
            // every 50 ms; the first refusal returns, and after 10 s it gives up waiting.
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 200);
                Thread.sleep(50);
            } catch (IOException refused) {
                return;
            }
        }
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when its own delete runs.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
