/*
 * Implements the MetricsTable interface over a GemFire region of Ampool table entries. The
 * constructor obtains the region once, and the instance then holds it in a final field.
 */
package co.renvarel.cdap.ampool.metrics;

import co.renvarel.cdap.ampool.AmpoolTableUtils;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetSpecification;
import co.renvarel.cdap.api.dataset.table.Scanner;
import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data2.dataset2.lib.table.FuzzyRowFilter;
import co.renvarel.cdap.data2.dataset2.lib.table.MetricsTable;

import com.ampool.cdap.functions.AmpoolTableKey;
import com.gemstone.gemfire.cache.Region;

import java.io.IOException;
import java.util.Map;
import java.util.NavigableMap;

import javax.annotation.Nullable;

public class AmpoolMetricsTable implements MetricsTable {
  /**
   * Two-level layout: each AmpoolTableKey maps to a nested map from AmpoolTableKey to raw byte
   * arrays. The field is final, so it stays bound to the region obtained at construction.
   */
  private final Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> tableRegion;

  /**
   * The region comes entirely from AmpoolTableUtils.createOrGetTable, which receives the dataset
   * context, the specification and the configuration unchanged. Nothing else here looks up or
   * creates storage.
   */
  public AmpoolMetricsTable(DatasetContext datasetContext,
                            DatasetSpecification spec,
                            CConfiguration cConf) {
    this.tableRegion =
      AmpoolTableUtils.createOrGetTable(datasetContext, spec, cConf);
  }

  @Nullable
  @Override
  public byte[] get(byte[] row, byte[] column) {
    throw new RuntimeException("AmpoolMetricsTable::get");
  }

  @Override
  public void put(NavigableMap<byte[], NavigableMap<byte[], Long>> updates) {
    throw new RuntimeException("AmpoolMetricsTable::put");
  }

  @Override
  public boolean swap(byte[] row, byte[] column, byte[] oldValue, byte[] newValue) {
    throw new RuntimeException("AmpoolMetricsTable::swap");
  }

  @Override
  public void increment(byte[] row, Map<byte[], Long> increments) {
    throw new RuntimeException("AmpoolMetricsTable::increment");
  }

  @Override
  public void increment(NavigableMap<byte[], NavigableMap<byte[], Long>> updates) {
    throw new RuntimeException("AmpoolMetricsTable::increment 11");
  }

  @Override
  public long incrementAndGet(byte[] row, byte[] column, long delta) {
    throw new RuntimeException("AmpoolMetricsTable::incrementAndGet");
  }

  @Override
  public void delete(byte[] row, byte[][] columns) {
    throw new RuntimeException("AmpoolMetricsTable::delete");
  }

  @Override
  public Scanner scan(@Nullable byte[] start, @Nullable byte[] stop, @Nullable FuzzyRowFilter filter) {
    throw new RuntimeException("AmpoolMetricsTable::scan");
  }

  @Override
  public void close() throws IOException {
    throw new RuntimeException("AmpoolMetricsTable::close");
  }
}
