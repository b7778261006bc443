/*
 * Exercises the metrics table through the host session, then checks that a put fails after the
 * region behind an instance is destroyed. That second test opens the table straight from a
 * definition in namespace default, with no admin call.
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

import java.util.Arrays;
import java.util.NavigableMap;
import java.util.TreeMap;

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
    // mget of the absent z prints null. incrementAndGet adds 3 to the stored 4 and returns 7,
    // while on the absent r2 it starts from zero and returns 2.
    assertEquals(Arrays.asList("4", "5", "null", "7", "7", "5", "2"),
                 HostSession.run("module co.renvarel.cdap.ampool.metrics.AmpoolMetricsTableModule",
                                 "create co.renvarel.cdap.data2.dataset2.lib.table.MetricsTable m",
                                 "mput m r1 a 4", "mput m r1 b 5", "mget m r1 a", "mget m r1 b", "mget m r1 z",
                                 "incrementAndGet m r1 a 3", "mget m r1 a", "mget m r1 b",
                                 "incrementAndGet m r2 a 2"));
  }

  @Test
  public void putOnAnUnavailableRegionFails() throws Exception {
    AmpoolMetricsTableDefinition definition = new AmpoolMetricsTableDefinition("metricsTable");
    MetricsTable table = definition.getDataset(
      DatasetContext.from("default"), definition.configure("gone", DatasetProperties.builder().build()), null, null);
    // Byte array keys have no natural order, so both maps sort with BYTES_COMPARATOR as put's
    // NavigableMap argument needs.
    NavigableMap<byte[], Long> columns = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    columns.put(Bytes.toBytes("a"), 1L);
    NavigableMap<byte[], NavigableMap<byte[], Long>> rows = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    rows.put(Bytes.toBytes("r"), columns);
    // localDestroyRegion removes the region from this client's cache, so the table's next write to
    // it fails.
    AmpoolClientCache.getInstance(null).getRegion("cdap_default_gone").localDestroyRegion();
    try {
      table.put(rows);
      fail("put reported no failure");
    } catch (RuntimeException e) {
      // The table must wrap the region failure in a RuntimeException, keeping it as cause.
      assertTrue(e.getCause() instanceof RegionDestroyedException);
    }
  }
}
