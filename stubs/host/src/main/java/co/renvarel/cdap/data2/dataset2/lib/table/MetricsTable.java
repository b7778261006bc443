package co.renvarel.cdap.data2.dataset2.lib.table;

import co.renvarel.cdap.api.dataset.table.Scanner;

import java.io.Closeable;
import java.util.Map;
import java.util.NavigableMap;

import javax.annotation.Nullable;

/**
 * Stand-in for the host platform's metrics table type: counters kept as longs per row and column.
 */
public interface MetricsTable extends Closeable {
  @Nullable
  byte[] get(byte[] row, byte[] column);

  void put(NavigableMap<byte[], NavigableMap<byte[], Long>> updates);

  boolean swap(byte[] row, byte[] column, byte[] oldValue, byte[] newValue);

  void increment(byte[] row, Map<byte[], Long> increments);

  void increment(NavigableMap<byte[], NavigableMap<byte[], Long>> updates);

  long incrementAndGet(byte[] row, byte[] column, long delta);

  void delete(byte[] row, byte[][] columns);

  Scanner scan(@Nullable byte[] start, @Nullable byte[] stop, @Nullable FuzzyRowFilter filter);
}
