/*
 * Drives a table through a CdapMonarch Thrift server speaking the compact protocol over framed
 * transport, then checks two failure paths. One asks for a client when the configured address
 * refuses connections; the other fetches a row with a client whose transport was never opened. The
 * address test swaps the ampool.server.address.port system property and puts the live value back
 * in finally.
 */
package co.renvarel.cdap.ampool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import co.renvarel.cdap.HostSession;
import co.renvarel.cdap.StandInServers;
import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.common.conf.CConfiguration;

import io.ampool.monarch.cdap.thrift.CdapMonarch;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * 003's table and admin, with 002's module and 009's definition, on the CdapMonarch service
 * stand-in (compact protocol, framed).
 */
public class AmpoolTableTest {
  @ClassRule
  public static final ExternalResource SERVER = StandInServers.thrift(false);

  @Test
  public void tableJob() throws Exception {
    // The admin creates the table before the first put. A full scan prints one line per row, and
    // the rollback after the last commit takes r2's write back out, so r2 reads empty at the end.
    assertEquals(Arrays.asList("r1: a=1, b=2", "r1: b=2", "r1: a=1", "r1: b=2", "r1: a=1, b=2", "r2: a=3",
                               "r2: a=3", "r2: a=3", "r2: "),
                 HostSession.run(
                   "module co.renvarel.cdap.ampool.AmpoolTableModule", "create ampoolTable t", "admin t create",
                   "put t r1 a 1", "put t r1 b 2", "commit t", "put t r2 a 3", "commit t",
                   "get t r1", "get t r1 b", "range t r1 a z 1", "range t r1 b - 5", "scan t", "scan t r2 r3",
                   "get t r2", "rollback t", "get t r2"));
  }

  @Test
  public void clientIsNotHandedOutWithNoServerReachable() throws Exception {
    String live = System.getProperty("ampool.server.address.port");
    System.setProperty("ampool.server.address.port", StandInServers.closedAddress());
    // Running the call through a FutureTask on a new thread turns its exception into an
    // ExecutionException whose cause carries the message checked below.
    FutureTask<CdapMonarch.Client> task = new FutureTask<>(() -> AmpoolClient.getInstance(CConfiguration.create()));
    try {
      new Thread(task).start();
      task.get();
      fail("a client was handed out with no server reachable");
    } catch (ExecutionException e) {
      assertTrue(e.getCause().getMessage().startsWith("No Server reachable"));
    } finally {
      // Restores the live address for the class's other tests.
      System.setProperty("ampool.server.address.port", live);
    }
  }

  @Test
  public void scanFailsWithTheCauseWhenARowCannotBeFetched() {
    // The socket to port 0 is built but never opened, so the first call through it fails in the
    // transport.
    CdapMonarch.Client unopened =
      new CdapMonarch.Client(new TCompactProtocol(new TFramedTransport(new TSocket("127.0.0.1", 0))));
    try {
      // next fetches the listed row through the client, and the transport failure must come back
      // as the cause of a RuntimeException.
      new AmpoolTableScanner(Arrays.asList(ByteBuffer.wrap(Bytes.toBytes("r1"))), "t", unopened).next();
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getCause() instanceof TTransportException);
    }
  }
}
