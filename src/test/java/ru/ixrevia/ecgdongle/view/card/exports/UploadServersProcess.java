/*
 * Starts the upload servers as a child JVM, learns the ports they bound from their startup output,
 * and keeps the process running until stop. Each port is asked for as 0 and the real number is
 * read from the banner, so start blocks until the server prints its ready line or exits.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The upload servers of stubs/ftp (README's server command, the same program) in their own JVM,
 * on free ports with a fresh data folder, as a user runs them beside the app. Their own JVM keeps
 * them on the plain JDK security providers (the test JVM has Robolectric's Android-like ones).
 */
final class UploadServersProcess {
    static final String USER = "ecg";
    static final String PASSWORD = "ecg-upload";

    final Path dataDir;
    final int ftpPort;
    final int implicitFtpsPort;
    final int sftpPort;
    private final Process process;

    private UploadServersProcess(Path dataDir, Process process, int ftp, int implicit, int sftp) {
        this.dataDir = dataDir;
        this.process = process;
        this.ftpPort = ftp;
        this.implicitFtpsPort = implicit;
        this.sftpPort = sftp;
    }

    static UploadServersProcess start() throws Exception {
        // Only the temp folder is created here; the data folder path is handed to the server.
        Path dir = Files.createTempDirectory("upload-servers").resolve("data");
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Under Maven Surefire the test classpath is in this property; otherwise the JVM's own
        // classpath is used.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The java launcher compiles and runs the single .java source file; stdin stays a pipe, so
        // stop can trigger --exit-on-stdin-eof.
        Process p = new ProcessBuilder(java, "-cp", classpath, "stubs/ftp/standin/ftp/UploadServers.java",
                "--dir", dir.toString(), "--user", USER, "--password", PASSWORD,
                "--ftp", "0", "--ftps-implicit", "0", "--sftp", "0", "--exit-on-stdin-eof")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        // Matches banner lines such as "  SFTP port 40123", giving "SFTP" as group 1 and 40123 as
        // group 2; the line must start with whitespace.
        Pattern port = Pattern.compile("^\\s+(.+?)\\s+port (\\d+)$");
        int ftp = 0, implicit = 0, sftp = 0;
        StringBuilder log = new StringBuilder();
        String line;
        // Reading stops at the ready line, or when the output ends because the process died.
        while ((line = out.readLine()) != null && !line.startsWith("Press Ctrl+C")) {
            log.append(line).append('\n');
            Matcher m = port.matcher(line);
            if (m.matches()) {
                int n = Integer.parseInt(m.group(2));
                if (m.group(1).startsWith("FTP and")) ftp = n;
                else if (m.group(1).startsWith("FTPS implicit")) implicit = n;
                else if (m.group(1).startsWith("SFTP")) sftp = n;
            }
        }
        // A null line means the output ended without the ready line; a 0 port means its banner
        // line never matched.
        if (line == null || ftp == 0 || implicit == 0 || sftp == 0) {
            p.destroy();
            throw new IllegalStateException("upload servers did not start:\n" + log);
        }
        // Keep draining its output so that it never blocks on a full pipe.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // ignored
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        return new UploadServersProcess(dir, p, ftp, implicit, sftp);
    }

    void stop() throws Exception {
        // Closing stdin makes the server exit by itself; it is killed only if it is still running
        // after 10 s.
        process.getOutputStream().close();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroy();
        }
    }

    Path uploaded(String name) {
        return dataDir.resolve("uploads").resolve(name);
    }

    /** Files the server holds, anywhere in the account's folder. */
    long fileCount() throws Exception {
        // Counts regular files at any depth; Files.walk throws NoSuchFileException while dataDir
        // does not exist yet.
        try (Stream<Path> files = Files.walk(dataDir)) {
            return files.filter(Files::isRegularFile).count();
        }
    }

    void empty() throws Exception {
        try (Stream<Path> files = Files.walk(dataDir)) {
            // Folders are kept, and a failed delete is ignored.
            files.filter(Files::isRegularFile).forEach(f -> f.toFile().delete());
        }
    }
}
