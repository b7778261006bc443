/*
 * Covers three parts against a compact-protocol framed Thrift server kept for the class. The first
 * is a table session that includes the admin's truncate, create, drop, upgrade and close commands.
 * The second is a stream consumer factory that records each event's claim state in a table, and
 * the third is client selection from a comma-separated address list. A temporary folder per test
 * holds the stream files, and states reads the recorded claims straight from the server through
 * AmpoolClient.
 */
package co.renvarel.cdap.ampool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import co.renvarel.cdap.HostSession;
import co.renvarel.cdap.StandInServers;
import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.flow.flowlet.StreamEvent;
import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data2.queue.ConsumerConfig;
import co.renvarel.cdap.data2.transaction.stream.AbstractStreamFileConsumerFactory;
import co.renvarel.cdap.data2.transaction.stream.StreamAdmin;
import co.renvarel.cdap.data2.transaction.stream.StreamConsumer;
import co.renvarel.cdap.data2.transaction.stream.StreamConsumerStateStoreFactory;
import co.renvarel.cdap.proto.Id;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import io.ampool.monarch.cdap.thrift.CdapMonarch;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

import org.apache.twill.filesystem.LocalLocationFactory;
import org.junit.Rule;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * 005's table, admin and stream consumer factory, with 002's module and 009's definition, on the
 * CdapMonarch service stand-in (compact protocol, framed).
 */
public class AmpoolTableTest {
  @ClassRule
  public static final ExternalResource SERVER = StandInServers.thrift(false);

  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void tableAndAdminJob() throws Exception {
    // Scans after truncate and after drop print nothing, so no line sits between "r3: " and "r4:
    // a=7". range r1 - a 5 gives only a=1, and the rollback after committing r3 leaves it with no
    // columns.
    assertEquals(Arrays.asList("r1: a=1, b=5", "r1: b=5", "r1: a=1", "r1: a=1", "r1: a=1, b=5", "r2: a=3",
                               "r2: a=3", "r3: ", "r4: a=7"),
                 HostSession.run(
                   "module co.renvarel.cdap.ampool.AmpoolTableModule", "create ampoolTable t",
                   "put t r1 a 1", "put t r1 b 2", "commit t", "put t r2 a 3", "commit t", "put t r1 b 5", "commit t",
                   "get t r1", "get t r1 b z", "range t r1 a z 1", "range t r1 - a 5", "scan t", "scan t r2 r3",
                   "put t r3 a 6", "commit t", "rollback t", "get t r3",
                   "admin t truncate", "scan t", "admin t create", "put t r4 a 7", "commit t", "scan t",
                   "admin t drop", "scan t", "admin t upgrade", "admin t close"));
  }

  @Test
  public void consumerClaimsEventsAndMarksThemProcessedOnCommit() throws Exception {
    // Three events, one per line, go under streams/default/s, where the consumer for stream s in
    // namespace default reads them.
    File events = new File(tmp.getRoot(), "streams/default/s/events.dat");
    Files.createParentDirs(events);
    Files.write("e1\ne2\ne3\n", events, Charsets.UTF_8);
    CConfiguration cConf = CConfiguration.create();
    // The stream admin is rooted at the streams directory of the temporary folder, matching the
    // event file's path.
    AbstractStreamFileConsumerFactory factory = new AmpoolStreamFileConsumerFactory(
      cConf, new StreamAdmin(new LocalLocationFactory(tmp.getRoot()).create("streams")),
      new StreamConsumerStateStoreFactory());
    // A consumer in group flow polls up to 10 events, and all three come back in file order.
    StreamConsumer consumer = factory.create(Id.Stream.from("default", "s"), "flow", new ConsumerConfig(0, 0));
    List<String> bodies = new ArrayList<>();
    for (StreamEvent event : consumer.poll(10)) {
      bodies.add(Bytes.toString(Bytes.toBytes(event.getBody())));
    }
    assertEquals(Arrays.asList("e1", "e2", "e3"), bodies);
    // Each polled event is recorded as claimed.0 before anything is committed.
    assertEquals(Arrays.asList("claimed.0", "claimed.0", "claimed.0"), states(cConf));
    // Another consumer of the group finds every event claimed.
    assertEquals(0, factory.create(Id.Stream.from("default", "s"), "flow", new ConsumerConfig(0, 1)).poll(10).size());
    // Committing the consumer's transaction turns every claimed state into processed.
    consumer.commitTx();
    assertEquals(Arrays.asList("processed", "processed", "processed"), states(cConf));
  }

  @Test
  public void clientTakesTheFirstReachableServerAndKeepsNoUnopenedOne() throws Exception {
    String live = System.getProperty("ampool.server.address.port");
    String closed = StandInServers.closedAddress();
    try {
      // The live server comes first in the comma-separated list, so the closed one after it is
      // never needed.
      System.setProperty("ampool.server.address.port", live + "," + closed);
      CdapMonarch.Client client = onNewThread(() -> AmpoolClient.getInstance(CConfiguration.create()));
      // An empty scan of table x shows the returned client talks to the live server.
      assertEquals(0, client.scanPersisted("x", null, null).size());
      System.setProperty("ampool.server.address.port", closed);
      // With only the closed address left, getInstance on another new thread must fail rather than
      // hand back an unopened client.
      onNewThread(() -> AmpoolClient.getInstance(CConfiguration.create()));
      fail("a client was handed out with no server reachable");
    } catch (ExecutionException e) {
      assertTrue(e.getCause().getMessage().startsWith("No Server reachable"));
    } finally {
      System.setProperty("ampool.server.address.port", live);
    }
  }

  @Test
  public void scanFailsWithTheCauseWhenARowCannotBeFetched() {
    // Port 0 is never connected, so the scanner's first fetch fails in the transport and must come
    // back as the cause of a RuntimeException.
    CdapMonarch.Client unopened =
      new CdapMonarch.Client(new TCompactProtocol(new TFramedTransport(new TSocket("127.0.0.1", 0))));
    try {
      new AmpoolTableScanner(Arrays.asList(ByteBuffer.wrap(Bytes.toBytes("r1"))), "t", unopened).next();
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getCause() instanceof TTransportException);
    }
  }

  /**
   * Runs the call on a new thread and waits; a thrown exception reaches the caller wrapped in
   * ExecutionException.
   */
  private static <T> T onNewThread(Callable<T> call) throws Exception {
    FutureTask<T> task = new FutureTask<>(call);
    new Thread(task).start();
    return task.get();
  }

  private static List<String> states(CConfiguration cConf) throws Exception {
    CdapMonarch.Client client = AmpoolClient.getInstance(cConf);
    // The claim states live in a table named for namespace default, stream s and consumer group
    // flow.
    String table = "cdap_default_stream.s.flow";
    List<String> states = new ArrayList<>();
    // Null start and stop rows list every row key of the state table, one per event.
    for (ByteBuffer row : client.scanPersisted(table, null, null)) {
      List<ByteBuffer> column = Arrays.asList(ByteBuffer.wrap(Bytes.toBytes("state.0")));
      // Only column state.0 is requested, so the returned map's first value is that state.
      states.add(Bytes.toString(Bytes.toBytes(client.getPersisted(table, row, column).values().iterator().next())));
    }
    return states;
  }
}
