package co.renvarel.cdap.examples.testdataset;

import static org.junit.Assert.assertEquals;

import co.renvarel.cdap.HostSession;

import io.ampool.monarch.cdap.thrift.CdapMonarchServer;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TestDataset deployed on the host with 005's table and stream consumer factory, on the
 * CdapMonarch service stand-in.
 */
public class TestDatasetTest {
  private static CdapMonarchServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = CdapMonarchServer.start(0, false);
    System.setProperty("ampool.server.address.port", "127.0.0.1:" + server.getPort());
    System.setProperty("stream.consumer.factory", "co.renvarel.cdap.ampool.AmpoolStreamFileConsumerFactory");
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Test
  public void nonEmptyEventsBecomeNumberedRows() throws Exception {
    assertEquals(Arrays.asList("3 events processed", "1: value=hello", "2: value=world"),
                 HostSession.run("module co.renvarel.cdap.ampool.AmpoolTableModule",
                                 "deploy co.renvarel.cdap.examples.testdataset.TestDataset",
                                 "send streamTestDataset hello", "send streamTestDataset",
                                 "send streamTestDataset world", "run", "scan dsTest"));
  }
}
