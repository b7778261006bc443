/*
 * Runs a longer metrics session covering put, get, increment, incrementAndGet, swap and
 * multi-column delete. It then checks three cases on tables opened straight from a definition:
 * increment over a stored value that is not a long, concurrent incrementAndGet on one cell, and
 * put after the region is destroyed. open builds a table for any instance name in namespace
 * default, and cell builds the one-row, one-column map that put and increment take.
 */
package co.renvarel.cdap.ampool.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import co.renvarel.cdap.HostSession;
import co.renvarel.cdap.StandInServers;
import co.renvarel.cdap.ampool.AmpoolClientCache;
import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetProperties;
import co.renvarel.cdap.data2.dataset2.lib.table.MetricsTable;

import com.gemstone.gemfire.cache.RegionDestroyedException;

import java.io.IOException;
import java.util.Arrays;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * 013's metrics table through 011's module and definition, on the Geode region server stand-in.
 */
public class AmpoolMetricsTableTest {
  @ClassRule
  public static final ExternalResource SERVER = StandInServers.geode();

  @Test
  public void metricsJob() throws Exception {
    // increment prints nothing, unlike incrementAndGet. swap prints whether it applied, so 11 to
    // 20 succeeds and the second swap from 11 fails against 20. A dash acts as an absent cell:
    // swapping 3 for a dash leaves r2 a null, and swapping a dash for 9 fills the absent z.
    assertEquals(Arrays.asList("1", "2", "3", "5", "11", "2", "7", "3",
                               "true", "false", "20", "true", "null", "true", "9", "null", "null", "20"),
                 HostSession.run("module co.renvarel.cdap.ampool.metrics.AmpoolMetricsTableModule",
                                 "create co.renvarel.cdap.data2.dataset2.lib.table.MetricsTable m",
                                 "mput m r1 a 1", "mput m r1 b 2", "mput m r2 a 3",
                                 "mget m r1 a", "mget m r1 b", "mget m r2 a",
                                 "increment m r3 a 5", "increment m r1 a 10", "mget m r3 a", "mget m r1 a", "mget m r1 b",
                                 "incrementAndGet m r4 c 7", "incrementAndGet m r1 b 1",
                                 "swap m r1 a 11 20", "swap m r1 a 11 30", "mget m r1 a",
                                 "swap m r2 a 3 -", "mget m r2 a", "swap m r1 z - 9", "mget m r1 z",
                                 "mdelete m r1 b z", "mget m r1 b", "mget m r1 z", "mget m r1 a"));
  }

  @Test(expected = NumberFormatException.class)
  public void incrementRefusesAValueThatIsNotALong() throws Exception {
    MetricsTable table = open("counters");
    // A null expected value matches the absent cell, so the swap stores these two bytes, too short
    // to read as a long.
    table.swap(Bytes.toBytes("r"), Bytes.toBytes("c"), null, new byte[] {1, 2});
    table.increment(cell("r", "c", 1L));
  }

  @Test
  public void concurrentIncrementAndGetsOfOneRowAllCount() throws Exception {
    final MetricsTable table = open("shared");
    Runnable increments = () -> {
      for (int i = 0; i < 1000; i++) {
        table.incrementAndGet(Bytes.toBytes("r"), Bytes.toBytes("a"), 1);
      }
    };
    Thread other = new Thread(increments);
    other.start();
    increments.run();
    other.join();
    // Two threads times 1000 increments of 1 give 2000; any lost update would leave less.
    assertEquals(2000, Bytes.toLong(table.get(Bytes.toBytes("r"), Bytes.toBytes("a"))));
  }

  @Test
  public void putOnAnUnavailableRegionFails() throws Exception {
    MetricsTable table = open("gone");
    // localDestroyRegion removes the region from this client's cache. The table's next write to it
    // therefore fails, and the failure must surface as the cause of a RuntimeException.
    AmpoolClientCache.getInstance(null).getRegion("cdap_default_gone").localDestroyRegion();
    try {
      table.put(cell("r", "a", 1L));
      fail("put reported no failure");
    } catch (RuntimeException e) {
      assertTrue(e.getCause() instanceof RegionDestroyedException);
    }
  }

  private static MetricsTable open(String name) throws IOException {
    AmpoolMetricsTableDefinition definition = new AmpoolMetricsTableDefinition("metricsTable");
    return definition.getDataset(
      DatasetContext.from("default"), definition.configure(name, DatasetProperties.builder().build()), null, null);
  }

  private static NavigableMap<byte[], NavigableMap<byte[], Long>> cell(String row, String column, long value) {
    // Byte array keys have no natural order, so both maps sort with BYTES_COMPARATOR.
    NavigableMap<byte[], Long> columns = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    columns.put(Bytes.toBytes(column), value);
    NavigableMap<byte[], NavigableMap<byte[], Long>> rows = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    rows.put(Bytes.toBytes(row), columns);
    return rows;
  }
}
