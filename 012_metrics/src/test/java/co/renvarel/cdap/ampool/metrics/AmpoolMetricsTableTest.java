/*
 * Checks mput, mget, incrementAndGet and mdelete through the host session. It then checks that two
 * threads each adding 1 a thousand times to the same cell lose no update; that test opens the
 * table straight from a definition in namespace default.
 */
package co.renvarel.cdap.ampool.metrics;

import static org.junit.Assert.assertEquals;

import co.renvarel.cdap.HostSession;
import co.renvarel.cdap.StandInServers;
import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetProperties;
import co.renvarel.cdap.data2.dataset2.lib.table.MetricsTable;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * 012's metrics table through 011's module and definition, on the Geode region server stand-in.
 */
public class AmpoolMetricsTableTest {
  @ClassRule
  public static final ExternalResource SERVER = StandInServers.geode();

  @Test
  public void putGetIncrementAndGetDelete() throws Exception {
    // incrementAndGet on the absent r2 c returns 2, and on r1 a it returns 4 plus 3. After
    // mdelete, r1 a reads null while b keeps 5, and deleting the absent r9 a prints nothing.
    assertEquals(Arrays.asList("4", "5", "2", "7", "null", "5"),
                 HostSession.run("module co.renvarel.cdap.ampool.metrics.AmpoolMetricsTableModule",
                                 "create co.renvarel.cdap.data2.dataset2.lib.table.MetricsTable m",
                                 "mput m r1 a 4", "mput m r1 b 5", "mget m r1 a", "mget m r1 b",
                                 "incrementAndGet m r2 c 2", "incrementAndGet m r1 a 3",
                                 "mdelete m r1 a", "mget m r1 a", "mget m r1 b", "mdelete m r9 a"));
  }

  @Test
  public void concurrentIncrementAndGetsOfOneRowAllCount() throws Exception {
    AmpoolMetricsTableDefinition definition = new AmpoolMetricsTableDefinition("metricsTable");
    final MetricsTable table = definition.getDataset(
      DatasetContext.from("default"), definition.configure("shared", DatasetProperties.builder().build()), null, null);
    Runnable increments = () -> {
      for (int i = 0; i < 1000; i++) {
        table.incrementAndGet(Bytes.toBytes("r"), Bytes.toBytes("a"), 1);
      }
    };
    Thread other = new Thread(increments);
    other.start();
    // The calling thread runs the same loop while the other does, so the increments overlap.
    increments.run();
    other.join();
    // Two threads times 1000 increments of 1 give 2000; any lost update would leave less.
    assertEquals(2000, Bytes.toLong(table.get(Bytes.toBytes("r"), Bytes.toBytes("a"))));
  }
}
