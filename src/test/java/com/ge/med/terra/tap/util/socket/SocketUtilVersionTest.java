/*
 * Points TLS_CONFIG_FILE_PATH at a config whose only setting is a client protocol version the JDK
 * does not know, and expects opening a TLS client socket to throw IOException. The plain server
 * only accepts the TCP connection and never handshakes.
 */
package com.ge.med.terra.tap.util.socket;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A configured client TLS version that the JDK does not support; a JVM of its own. */
public class SocketUtilVersionTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test(expected = IOException.class)
  public void unsupportedClientVersionIsAnIOException() throws Exception {
    File config = folder.newFile("tls_config.properties");
    Files.writeString(config.toPath(), "tls.client.versions=TLSv0.9\n");
    System.setProperty("TLS_CONFIG_FILE_PATH", config.getPath());
    SocketUtil util = new SocketUtil();
    try (ServerSocket server = util.getServerSocket(0)) {
      // The exception is expected from getSSLSocket itself, so close never runs.
      util.getSSLSocket("127.0.0.1", server.getLocalPort(), 10000).close();
    }
  }
}
