/*
 * Drives one host session through module registration, deployment, three stream sends, a flowlet
 * run and a table scan, then compares the session's result lines with the expected ones.
 */
package co.renvarel.cdap.examples.testdataset;

import static org.junit.Assert.assertEquals;

import co.renvarel.cdap.HostSession;
import co.renvarel.cdap.StandInServers;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * TestDataset deployed on the host with 005's table and stream consumer factory, on the
 * CdapMonarch service stand-in.
 */
public class TestDatasetTest {
  @ClassRule
  public static final ExternalResource SERVER = StandInServers.thrift(false);

  @BeforeClass
  public static void setConsumerFactory() {
    // Runs once before any test, under the same key the host's run command reads its consumer
    // factory class from; run fails while that key is unset.
    System.setProperty("stream.consumer.factory", "co.renvarel.cdap.ampool.AmpoolStreamFileConsumerFactory");
  }

  @Test
  public void nonEmptyEventsBecomeNumberedRows() throws Exception {
    // The second send has no body, so three events are processed but the scan shows only two rows,
    // numbered 1 and 2 in send order.
    assertEquals(Arrays.asList("3 events processed", "1: value=hello", "2: value=world"),
                 HostSession.run("module co.renvarel.cdap.ampool.AmpoolTableModule",
                                 "deploy co.renvarel.cdap.examples.testdataset.TestDataset",
                                 "send streamTestDataset hello", "send streamTestDataset",
                                 "send streamTestDataset world", "run", "scan dsTest"));
  }
}
