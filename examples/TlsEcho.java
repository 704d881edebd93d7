import com.ge.med.terra.tap.util.socket.SocketUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Opens an SSL server socket with SocketUtil on a free port, connects a client to it over loopback,
 * sends a line and prints the echo with the negotiated protocol and cipher suite. The TLS
 * configuration comes from the TLS_CONFIG_FILE_PATH and TLS_KEY_FILE_PATH system properties.
 */
public class TlsEcho {
  public static void main(String[] args) throws Exception {
    SocketUtil util = new SocketUtil();
    try (SSLServerSocket server = util.getSSLServerSocket(0)) {
      Thread echo = new Thread(() -> {
        try (Socket peer = server.accept()) {
          String line = new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
          new PrintWriter(peer.getOutputStream(), true).println(line);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      });
      echo.start();
      try (SSLSocket client = util.getSSLSocket("127.0.0.1", server.getLocalPort(), 10000)) {
        new PrintWriter(client.getOutputStream(), true).println("hello over TLS");
        String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
        System.out.println("echo: " + line);
        System.out.println("protocol: " + client.getSession().getProtocol());
        System.out.println("cipher suite: " + client.getSession().getCipherSuite());
      }
      echo.join();
    }
  }
}
