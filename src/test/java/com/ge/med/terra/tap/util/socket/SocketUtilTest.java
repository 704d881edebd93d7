/*
 * Before any test runs, keytool makes the stores in a class-wide temporary folder, a config and a
 * key file are written there, and SocketUtil is pointed at them through two system properties.
 * roundTrip runs a one-line echo server on its own thread and a client on the test thread, and
 * reports what was negotiated. The tests check the default handshake, cipher suite filtering and
 * changes made at run time, and plain sockets.
 */
package com.ge.med.terra.tap.util.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SocketUtil over loopback, configured with a PKCS12 key store whose password is AES-encrypted,
 * a JKS trust store, TLS 1.3 suites and one unsupported suite name.
 */
public class SocketUtilTest {
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  /**
   * The unknown name sits between two real suites, so the expected enabled list shows it is
   * dropped and the order of the rest is kept.
   */
  private static final String SUITES = "TLS_AES_128_GCM_SHA256,TLS_NO_SUCH_SUITE,TLS_AES_256_GCM_SHA384";

  /**
   * Runs the keytool of the running Java installation inside the temporary folder, so relative
   * store names land there; a nonzero exit code fails the setup.
   */
  private static void keytool(String... args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = System.getProperty("java.home") + "/bin/keytool";
    System.arraycopy(args, 0, command, 1, args.length);
    Process process = new ProcessBuilder(command).directory(folder.getRoot()).inheritIO().start();
    assertEquals(0, process.waitFor());
  }

  static File write(String name, String text) throws Exception {
    File file = new File(folder.getRoot(), name);
    Files.writeString(file.toPath(), text);
    return file;
  }

  @BeforeClass
  public static void configure() throws Exception {
    // A self-signed RSA pair for CN=localhost; its certificate is exported and imported into the
    // JKS trust store so the client trusts the server.
    keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", "server.p12", "-storepass", "secret123");
    keytool("-exportcert", "-alias", "server", "-keystore", "server.p12", "-storepass", "secret123", "-file", "server.cer");
    keytool("-importcert", "-noprompt", "-alias", "server", "-file", "server.cer",
        "-storetype", "JKS", "-keystore", "trust.jks", "-storepass", "trustpass");

    // The store password is encrypted with AES in ECB mode with PKCS5 padding under this hex key
    // and then Base64-encoded, which SocketUtil has to reverse using the key file.
    String hexKey = "00112233445566778899aabbccddeeff";
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(javax.xml.bind.DatatypeConverter.parseHexBinary(hexKey), "AES"));
    String password = Base64.getEncoder().encodeToString(cipher.doFinal("secret123".getBytes(StandardCharsets.UTF_8)));
    // The key file holds the Base64 of the hex key's text, not of the key bytes it spells.
    File key = write(".key.properties", "key=" + Base64.getEncoder().encodeToString(hexKey.getBytes(StandardCharsets.UTF_8)) + "\n");
    // Both sides get the same suite list, the client versions keep a space after the comma, and
    // the trailing empty string ends the file with a newline.
    File config = write("tls_config.properties", String.join("\n",
        "tls.keystore=" + new File(folder.getRoot(), "server.p12"),
        "tls.truststore=" + new File(folder.getRoot(), "trust.jks"),
        "tls.keystore.password=" + password,
        "tls.server.ciphersuites=" + SUITES,
        "tls.client.ciphersuites=" + SUITES,
        "tls.client.versions=TLSv1.3, TLSv1.2", ""));
    // System properties are JVM-wide, so they must be set before any SocketUtil is built and stay
    // set for every later test in this JVM.
    System.setProperty("TLS_CONFIG_FILE_PATH", config.getPath());
    System.setProperty("TLS_KEY_FILE_PATH", key.getPath());
  }

  /** Sends a line over TLS and returns the echo, the protocol and the suite, joined by spaces. */
  private static String roundTrip(SocketUtil util) throws Exception {
    // Port 0 lets the system pick a free port, read back with getLocalPort for the client.
    try (SSLServerSocket server = util.getSSLServerSocket(0)) {
      Thread echo = new Thread(() -> {
        try (Socket peer = server.accept()) {
          String line = new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
          new PrintWriter(peer.getOutputStream(), true).println(line);
        } catch (Exception ignored) {
          // the client's assertion fails instead
        }
      });
      echo.start();
      try (SSLSocket client = util.getSSLSocket("127.0.0.1", server.getLocalPort(), 10000)) {
        // A 10-second read timeout keeps a failed echo from hanging the test.
        client.setSoTimeout(10000);
        new PrintWriter(client.getOutputStream(), true).println("hello");
        String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
        return line + " " + client.getSession().getProtocol() + " " + client.getSession().getCipherSuite();
      } finally {
        // The bounded join in finally waits for the server thread even when the client fails,
        // before try-with-resources closes the server socket.
        echo.join(10000);
      }
    }
  }

  @Test
  public void tlsRoundTripWithEncryptedKeyStorePassword() throws Exception {
    // The expected result is TLSv1.3 and the first suite listed for both sides.
    assertEquals("hello TLSv1.3 TLS_AES_128_GCM_SHA256", roundTrip(new SocketUtil()));
  }

  @Test
  public void cipherSuitesAreFilteredAndChangedAtRunTime() throws Exception {
    // Even with two nulls, the server socket's enabled suites are the configured list without the
    // unknown name, in configured order.
    SocketUtil util = new SocketUtil(null, null);
    try (SSLServerSocket server = util.getSSLServerSocket(0)) {
      assertArrayEquals(new String[] {"TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384"}, server.getEnabledCipherSuites());
    }
    // Only the client is narrowed to the 256-bit suite; the server still enables both, so the
    // handshake picks the one they share.
    util.setSSLClientCipherSuites(new String[] {"TLS_AES_256_GCM_SHA384"});
    assertEquals("hello TLSv1.3 TLS_AES_256_GCM_SHA384", roundTrip(util));

    // With null, the server socket falls back to the default factory's default cipher suites.
    util.setSSLServerCipherSuites(null);
    try (SSLServerSocket server = util.getSSLServerSocket(0)) {
      assertArrayEquals(((SSLServerSocketFactory) SSLServerSocketFactory.getDefault()).getDefaultCipherSuites(),
          server.getEnabledCipherSuites());
    }
  }

  @Test
  public void plainSocketConnects() throws Exception {
    SocketUtil util = new SocketUtil();
    // connect succeeds before accept because the connection waits in the backlog; the resources
    // close in reverse order, peer first.
    try (ServerSocket server = util.getServerSocket(0);
        Socket client = util.getSocket("127.0.0.1", server.getLocalPort());
        Socket peer = server.accept()) {
      // write(int) sends the low byte, so the peer reads back 7.
      client.getOutputStream().write(7);
      assertEquals(7, peer.getInputStream().read());
    }
  }
}
