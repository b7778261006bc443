package co.renvarel.cdap.ampool.metrics;

import static org.junit.Assert.assertEquals;

import co.renvarel.cdap.HostSession;
import co.renvarel.cdap.StandInServers;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * 010's metrics table through 011's module and definition, on the Geode region server stand-in.
 */
public class AmpoolMetricsTableTest {
  @ClassRule
  public static final ExternalResource SERVER = StandInServers.geode();

  @Test
  public void putGetIncrementAndGet() throws Exception {
    assertEquals(Arrays.asList("4", "5", "null", "7", "7", "5", "2"),
                 HostSession.run("module co.renvarel.cdap.ampool.metrics.AmpoolMetricsTableModule",
                                 "create co.renvarel.cdap.data2.dataset2.lib.table.MetricsTable m",
                                 "mput m r1 a 4", "mput m r1 b 5", "mget m r1 a", "mget m r1 b", "mget m r1 z",
                                 "incrementAndGet m r1 a 3", "mget m r1 a", "mget m r1 b",
                                 "incrementAndGet m r2 a 2"));
  }
}
