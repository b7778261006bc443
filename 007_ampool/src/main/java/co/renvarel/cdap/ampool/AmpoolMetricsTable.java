/*
 * Implements the MetricsTable interface for a metrics store, but every operation, reads, writes,
 * increments, swap, delete, scan and close, throws an unchecked RuntimeException whose message
 * joins the class name and method name with two colons. The class holds no state, and no call
 * returns normally, so no call order matters.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.dataset.table.Scanner;
import co.renvarel.cdap.data2.dataset2.lib.table.FuzzyRowFilter;
import co.renvarel.cdap.data2.dataset2.lib.table.MetricsTable;

import java.io.IOException;
import java.util.Map;
import java.util.NavigableMap;

import javax.annotation.Nullable;

public class AmpoolMetricsTable implements MetricsTable {

  /**
   * The Nullable return allows null, but the body never returns.
   */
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
    // The trailing " 11" is the only thing that sets this overload's message apart from the
    // single-row increment above.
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
    // The exception thrown here is unchecked, so callers that catch only the declared IOException
    // will not catch it.
    throw new RuntimeException("AmpoolMetricsTable::close");
  }
}
