/*
 * Implements the MetricsTable operations with fixed results and no stored state. get gives a
 * zero-length array, swap gives false, incrementAndGet gives zero and scan gives null, while put,
 * both increment forms, delete and close return without effect. With no fields, calls may come in
 * any order and none changes what another returns.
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
  @Nullable
  @Override
  public byte[] get(byte[] row, byte[] column) {
    // A new zero-length array is returned rather than null, even for a cell just passed to put.
    return new byte[0];
  }

  @Override
  public void put(NavigableMap<byte[], NavigableMap<byte[], Long>> updates) {

  }

  @Override
  public boolean swap(byte[] row, byte[] column, byte[] oldValue, byte[] newValue) {
    return false;
  }

  @Override
  public void increment(byte[] row, Map<byte[], Long> increments) {

  }

  @Override
  public void increment(NavigableMap<byte[], NavigableMap<byte[], Long>> updates) {

  }

  @Override
  public long incrementAndGet(byte[] row, byte[] column, long delta) {
    return 0;
  }

  @Override
  public void delete(byte[] row, byte[][] columns) {

  }

  @Override
  public Scanner scan(@Nullable byte[] start, @Nullable byte[] stop, @Nullable FuzzyRowFilter filter) {
    return null;
  }

  @Override
  public void close() throws IOException {

  }
}
