/*
 * Upload servers for this machine: real FTP, FTPS and SFTP servers from served packages (Apache
 * FtpServer, Apache SSHD) on localhost, with one made account, for the app's export upload
 * (ru.ixrevia.ecgdongle.transport.ftp). Started by stubs/ftp/serve.sh (the README's command) and,
 * in process, by the upload tests.
 *   FTP and explicit FTPS (AUTH TLS) on one port, implicit FTPS on another, SFTP on a third.
 *   The account's home folder (FTP) and root (SFTP) is the data folder; it holds an "uploads"
 *   folder. FTPS uses a self-signed certificate for localhost / 127.0.0.1 (made with the JDK's
 *   keytool, kept in the key folder); SFTP an EC host key kept there too, so the key the app stores
 *   in its known_hosts stays valid across restarts.
 *
 * Run:  bash stubs/ftp/serve.sh [--dir DATA] [--user NAME] [--password PW] [--ftp PORT]
 *       [--ftps-implicit PORT] [--sftp PORT]      (defaults: target/ftp-data, ecg, ecg-upload,
 *       2121, 2990, 2222; port 0 = any free port) [--exit-on-stdin-eof]. It prints the ports once
 *       all accept calls.
 */
package standin.ftp;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class UploadServers {
    private static final String KEY_PASSWORD = "upload-servers";

    public final Path dataDir;
    public final String user;
    public final String password;
    private final FtpServer ftp;
    private final SshServer sftp;

    private UploadServers(Path dataDir, String user, String password, FtpServer ftp, SshServer sftp) {
        this.dataDir = dataDir;
        this.user = user;
        this.password = password;
        this.ftp = ftp;
        this.sftp = sftp;
    }

    /** Starts the three servers on 127.0.0.1; the keys go in keyDir (made when missing). */
    public static UploadServers start(Path dataDir, Path keyDir, String user, String password,
                                      int ftpPort, int implicitPort, int sftpPort) throws Exception {
        Files.createDirectories(dataDir.resolve("uploads"));
        Files.createDirectories(keyDir);
        File keystore = keyDir.resolve("ftps-localhost.p12").toFile();
        if (!keystore.exists()) {
            makeCertificate(keystore);
        }
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword(KEY_PASSWORD);
        ssl.setKeyPassword(KEY_PASSWORD);
        SslConfiguration sslConfig = ssl.createSslConfiguration();

        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener(ftpPort, sslConfig, false));
        factory.addListener("implicit", listener(implicitPort, sslConfig, true));
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(dataDir.toAbsolutePath().toString());
        account.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        userManager.save(account);
        factory.setUserManager(userManager);
        FtpServer ftp = factory.createServer();
        ftp.start();

        SshServer sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(sftpPort);
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(keyDir.resolve("sftp-host-key.ser"));
        hostKey.setAlgorithm("EC");
        hostKey.setKeySize(256);
        sftp.setKeyPairProvider(hostKey);
        sftp.setPasswordAuthenticator((name, pw, session) -> user.equals(name) && password.equals(pw));
        sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(dataDir.toAbsolutePath()));
        try {
            sftp.start();
        } catch (Exception e) {
            ftp.stop();
            throw e;
        }
        return new UploadServers(dataDir, user, password, ftp, sftp);
    }

    private static org.apache.ftpserver.listener.Listener listener(int port, SslConfiguration ssl, boolean implicit) {
        ListenerFactory factory = new ListenerFactory();
        factory.setServerAddress("127.0.0.1");
        factory.setPort(port);
        factory.setSslConfiguration(ssl);
        factory.setImplicitSsl(implicit);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        factory.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        return factory.createListener();
    }

    /** A self-signed certificate for localhost and 127.0.0.1, valid for ten years, by keytool. */
    private static void makeCertificate(File keystore) throws Exception {
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "ftps", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + out);
        }
    }

    public int ftpPort() {
        return ((org.apache.ftpserver.impl.DefaultFtpServer) ftp).getListener("default").getPort();
    }

    public int implicitFtpsPort() {
        return ((org.apache.ftpserver.impl.DefaultFtpServer) ftp).getListener("implicit").getPort();
    }

    public int sftpPort() {
        return sftp.getPort();
    }

    public void stop() throws Exception {
        ftp.stop();
        sftp.stop(true);
    }

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get("target", "ftp-data");
        String user = "ecg";
        String password = "ecg-upload";
        int ftpPort = 2121;
        int implicitPort = 2990;
        int sftpPort = 2222;
        boolean exitOnStdinEof = false;
        List<String> a = List.of(args);
        for (int i = 0; i < a.size(); i += 2) {
            if (a.get(i).equals("--exit-on-stdin-eof")) {
                exitOnStdinEof = true;
                i--;
                continue;
            }
            String v = a.get(i + 1);
            switch (a.get(i)) {
                case "--dir": dir = Paths.get(v); break;
                case "--user": user = v; break;
                case "--password": password = v; break;
                case "--ftp": ftpPort = Integer.parseInt(v); break;
                case "--ftps-implicit": implicitPort = Integer.parseInt(v); break;
                case "--sftp": sftpPort = Integer.parseInt(v); break;
                default: throw new IllegalArgumentException("unknown option " + a.get(i));
            }
        }
        Path keyDir = dir.resolveSibling(dir.getFileName() + "-keys");
        UploadServers s = start(dir, keyDir, user, password, ftpPort, implicitPort, sftpPort);
        System.out.println("Upload servers on localhost, user " + user + ", password " + password
                + ", files in " + dir.toAbsolutePath() + " (folder uploads inside):");
        System.out.println("  FTP and FTPS explicit  port " + s.ftpPort());
        System.out.println("  FTPS implicit          port " + s.implicitFtpsPort());
        System.out.println("  SFTP                   port " + s.sftpPort());
        System.out.println("Press Ctrl+C to stop.");
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                s.stop();
            } catch (Exception ignored) {
            }
        }));
        if (exitOnStdinEof) {
            // Started by a test: it ends with the test's JVM, which holds the other end of stdin.
            while (System.in.read() >= 0) {
                // nothing to read
            }
            s.stop();
            System.exit(0);
        }
        Thread.currentThread().join();
    }
}
