/*
 * Starts an Apache FtpServer with a plain and an explicit-TLS listener and a MINA SSHD SFTP
 * server, all on loopback, each with its own home directory under the class temp directory. Hosts,
 * ports and credentials go to env.* system properties before two gateways are built: the example
 * store and a configuration of failing routes. Tests post bytes through a gateway, then check the
 * files that appear or must not appear in the home directories, and read uploads back through
 * download routes. Each test is limited to 60 seconds.
 */
package com.fenlefen.circuit.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fenlefen.dwe.Gateway;

import java.io.File;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * FTP, FTPS and SFTP upload and download through the example store, against an Apache FtpServer
 * (plain and explicit TLS listeners) and an Apache MINA SSHD SFTP server on loopback.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class FtpTest {
  /**
   * Static, so one directory is created for the whole class and shared by both servers.
   */
  @TempDir
  static Path dir;
  private static Path ftpHome;
  private static Path sftpHome;
  private static FtpServer ftp;
  private static SshServer sftp;
  private static Gateway gw;
  private static Gateway failures;

  @BeforeAll
  static void start() throws Exception {
    ftpHome = Files.createDirectory(dir.resolve("ftp"));
    sftpHome = Files.createDirectory(dir.resolve("sftp"));
    startFtp();
    sftp = SshServer.setUpDefaultServer();
    sftp.setHost("127.0.0.1");
    sftp.setPort(0);
    // The SFTP host key is generated and kept in the temp directory.
    sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
    // Only this exact user and password pair is accepted, which the wrong-password test relies on.
    sftp.setPasswordAuthenticator((user, password, session) -> "sftpuser".equals(user) && "sftp-secret".equals(password));
    sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    // Every SFTP session is rooted at sftpHome, so an uploaded name lands directly in it.
    sftp.setFileSystemFactory(new VirtualFileSystemFactory(sftpHome));
    sftp.start();
    System.setProperty("env.sftp.host", "127.0.0.1");
    System.setProperty("env.sftp.port", String.valueOf(sftp.getPort()));
    System.setProperty("env.sftp.user", "sftpuser");
    System.setProperty("env.sftp.password", "sftp-secret");
    gw = new Gateway("conf/gateway.xml");
    failures = new Gateway("src/test/resources/ftp-failures.xml");
  }

  /**
   * One FTP server with a plain listener and an explicit TLS one, its key made by keytool.
   */
  private static void startFtp() throws Exception {
    File keyStore = dir.resolve("ftps.p12").toFile();
    // The running JDK's keytool creates a self-signed 2048-bit RSA key valid for two days in a
    // PKCS12 store; inheritIO shows its output.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftps",
        "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", keyStore.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
    // A nonzero keytool exit fails setup before any server starts.
    assertEquals(0, keytool.waitFor());
    SslConfigurationFactory ssl = new SslConfigurationFactory();
    ssl.setKeystoreFile(keyStore);
    ssl.setKeystoreType("PKCS12");
    ssl.setKeystorePassword("changeit");
    ssl.setKeyPassword("changeit");

    UserManager users = new PropertiesUserManagerFactory().createUserManager();
    BaseUser user = new BaseUser();
    user.setName("ftpuser");
    user.setPassword("ftp-secret");
    user.setHomeDirectory(ftpHome.toString());
    // WritePermission lets the FTP user store files, which the upload tests need.
    user.setAuthorities(List.of(new WritePermission()));
    users.save(user);

    FtpServerFactory server = new FtpServerFactory();
    server.setUserManager(users);
    DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
    // Passive and active data connections both use loopback, matching the control listeners.
    data.setPassiveAddress("127.0.0.1");
    data.setActiveLocalAddress("127.0.0.1");
    // The ports are chosen up front because they are set on the listeners and published before the
    // server starts.
    int ftpPort = Gateway.freePort();
    int ftpsPort = Gateway.freePort();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(ftpPort);
    listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
    // The factory is reused: this listener is created before any SSL settings, so it stays plain
    // FTP.
    server.addListener("default", listener.createListener());
    // SSL is added to the data configuration only now, so only the second listener's data
    // connections get it.
    data.setSslConfiguration(ssl.createSslConfiguration());
    listener.setPort(ftpsPort);
    listener.setSslConfiguration(ssl.createSslConfiguration());
    // Explicit TLS: clients connect in plain text and upgrade the session, rather than starting
    // with TLS.
    listener.setImplicitSsl(false);
    listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
    server.addListener("ftps", listener.createListener());
    ftp = server.createServer();
    ftp.start();
    System.setProperty("env.ftp.host", "127.0.0.1");
    System.setProperty("env.ftp.port", String.valueOf(ftpPort));
    System.setProperty("env.ftps.host", "127.0.0.1");
    System.setProperty("env.ftps.port", String.valueOf(ftpsPort));
    System.setProperty("env.ftp.user", "ftpuser");
    System.setProperty("env.ftp.password", "ftp-secret");
  }

  @AfterAll
  static void stop() throws Exception {
    failures.service.stop();
    gw.service.stop();
    sftp.stop(true);
    ftp.stop();
  }

  /**
   * Posts the bytes as application/octet-stream and keeps the response body as bytes.
   */
  private static HttpResponse<byte[]> send(Gateway g, String path, byte[] body) throws Exception {
    return Gateway.CLIENT.send(g.request(path).POST(BodyPublishers.ofByteArray(body)).header("Content-Type", "application/octet-stream").build(),
        BodyHandlers.ofByteArray());
  }

  @ParameterizedTest
  @ValueSource(strings = { "ftp", "ftps", "sftp" })
  void uploadsThenDownloadsTheSameBytes(String protocol) throws Exception {
    // 70000 bytes exceeds 65536; i*31 + i/256 cast to byte breaks the 256-byte period, e.g. i =
    // 256 gives 7937, whose low byte is 1 instead of 0.
    byte[] data = new byte[70000];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) (i * 31 + i / 256);
    }
    String name = protocol + "-data.txt";
    assertEquals(200, send(gw, "/files/" + protocol + "/upload?name=" + name, data).statusCode());
    // SFTP uploads land in sftpHome, while FTP and FTPS share ftpHome.
    assertArrayEquals(data, Files.readAllBytes((protocol.equals("sftp") ? sftpHome : ftpHome).resolve(name)));

    HttpResponse<byte[]> down = Gateway.CLIENT.send(gw.request("/files/" + protocol + "/download?name=" + name).build(), BodyHandlers.ofByteArray());
    assertEquals(200, down.statusCode());
    assertArrayEquals(data, down.body());
    // The download route is expected to answer with Content-Type text/plain.
    assertEquals("text/plain", down.headers().firstValue("Content-Type").get());
  }

  @Test
  void uploadsWithoutAUseTmpNameKey() throws Exception {
    // A route of the failure configuration without a temporary name must still write the file
    // directly under its final name.
    assertEquals(200, send(failures, "/no-temp-name?name=direct.txt", "x".getBytes()).statusCode());
    assertEquals("x", Files.readString(ftpHome.resolve("direct.txt")));
  }

  @Test
  void failedDownloadClosesItsSession() throws Exception {
    // Asking to download a directory must fail, since it holds a file rather than being one.
    Files.writeString(Files.createDirectory(ftpHome.resolve("folder")).resolve("x.txt"), "x");
    assertEquals(500, Gateway.CLIENT.send(gw.request("/files/ftp/download?name=folder").build(), BodyHandlers.ofByteArray()).statusCode());
    // The cast reaches the server's statistics; the loop polls up to 50 times at 100 ms for the
    // open connection count to drop to zero.
    FtpStatistics stats = ((DefaultFtpServer) ftp).getServerContext().getFtpStatistics();
    for (int i = 0; i < 50 && stats.getCurrentConnectionNumber() > 0; i++) {
      Thread.sleep(100);
    }
    assertEquals(0, stats.getCurrentConnectionNumber());
  }

  @Test
  void missingRemoteDirectoryFailsTheUpload() throws Exception {
    // The upload fails with 500 and leaves no file in the FTP home.
    assertEquals(500, send(failures, "/missing-directory?name=lost.txt", "x".getBytes()).statusCode());
    assertFalse(Files.exists(ftpHome.resolve("lost.txt")));
  }

  @Test
  void wrongPasswordFailsTheUpload() throws Exception {
    // The wrong password fails with 500, so nothing reaches the SFTP home.
    assertEquals(500, send(failures, "/bad-password?name=refused.txt", "x".getBytes()).statusCode());
    assertFalse(Files.exists(sftpHome.resolve("refused.txt")));
  }
}
