package co.renvarel.cdap;

import com.ampool.cdap.server.AmpoolServer;

import io.ampool.monarch.cdap.thrift.CdapMonarchServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.rules.ExternalResource;

/**
 * Test helper: class rules that start a store stand-in on a free port before a test class, point
 * ampool.server.address.port at it, and stop it afterwards.
 */
public final class StandInServers {
  private StandInServers() {
  }

  /**
   * The Geode region server, in a child JVM.
   */
  public static ExternalResource geode() {
    return new ExternalResource() {
      private Process server;

      @Override
      protected void before() throws Throwable {
        server = AmpoolServer.startChild();
      }

      @Override
      protected void after() {
        server.destroy();
      }
    };
  }

  /**
   * A 127.0.0.1 address on which nothing listens.
   */
  public static String closedAddress() throws IOException {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      return "127.0.0.1:" + socket.getLocalPort();
    }
  }

  /**
   * The CdapMonarch service in this JVM: binary protocol, or compact over framed transport.
   */
  public static ExternalResource thrift(final boolean binary) {
    return new ExternalResource() {
      private CdapMonarchServer server;

      @Override
      protected void before() throws Throwable {
        server = CdapMonarchServer.start(0, binary);
        System.setProperty("ampool.server.address.port", "127.0.0.1:" + server.getPort());
      }

      @Override
      protected void after() {
        server.stop();
      }
    };
  }
}
