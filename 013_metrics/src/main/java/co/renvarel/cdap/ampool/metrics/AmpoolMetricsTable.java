/*
 * Stores metric cells in a region that maps a wrapped row key to a map of wrapped column keys to
 * byte values, with counters kept as 8-byte longs. Plain puts turn each long into a PutValue
 * through two chained transform functions and hand the batch to AmpoolTableUtils.persists, and
 * single-cell reads go through AmpoolTableUtils.getPersisted. Swap, increments and deletes instead
 * read the whole row map from the region, change it in memory and put the full row back. These
 * read-modify-write methods are synchronized on the instance, so on one table object they do not
 * interleave.
 */
package co.renvarel.cdap.ampool.metrics;

import co.renvarel.cdap.ampool.AmpoolTableUtils;
import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetSpecification;
import co.renvarel.cdap.api.dataset.table.Scanner;
import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data2.dataset2.lib.table.FuzzyRowFilter;
import co.renvarel.cdap.data2.dataset2.lib.table.MetricsTable;
import co.renvarel.cdap.data2.dataset2.lib.table.PutValue;
import co.renvarel.cdap.data2.dataset2.lib.table.Update;

import com.ampool.cdap.functions.AmpoolTableKey;
import com.gemstone.gemfire.cache.Region;
import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;

import javax.annotation.Nullable;

public class AmpoolMetricsTable implements MetricsTable {

  /**
   * Wraps one long as a PutValue holding its 8-byte encoding, the same length getResultMap later
   * requires when it reads the value back.
   */
  private static final Function<Long, Update> LONG_TO_PUT_VALUE = new Function<Long, Update>() {
    @Override
    public Update apply(Long input) {
      return new PutValue(Bytes.toBytes(input));
    }
  };

  /**
   * Applies LONG_TO_PUT_VALUE to every column of one row; Maps.transformValues returns a view, so
   * each value is converted only when it is read.
   */
  private static final Function<NavigableMap<byte[], Long>, NavigableMap<byte[], Update>>
    TRANSFORM_MAP_LONG_TO_PUT_VALUE_ARRAY =
    new Function<NavigableMap<byte[], Long>, NavigableMap<byte[], Update>>() {
      @Override
      public NavigableMap<byte[], Update> apply(NavigableMap<byte[], Long> input) {
        return Maps.transformValues(input, LONG_TO_PUT_VALUE);
      }
    };

  /**
   * One entry per row, with byte arrays wrapped in AmpoolTableKey so they can serve as map keys.
   */
  private final Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> tableRegion;

  public AmpoolMetricsTable(DatasetContext datasetContext, DatasetSpecification spec, CConfiguration cConf) {
    tableRegion = AmpoolTableUtils.createOrGetTable(datasetContext, spec, cConf);
  }

  @Nullable
  @Override
  public byte[] get(byte[] row, byte[] column) {
    byte[] result = null;
    try {
      // Only the requested column is fetched; result stays null when the returned map has no entry
      // for it.
      NavigableMap<byte[], byte[]> existing = AmpoolTableUtils.getPersisted(tableRegion, row, new byte[][]{column});
      result = existing.get(column);
    } catch (Exception ex) {
      // Any failure, checked or not, is rethrown unchecked with the method name as its message.
      throw new RuntimeException("AmpoolMetricsTable::get", ex);
    }
    return result;
  }

  /**
   * Like every method below that reads a row and writes it back, it holds this table's lock, so
   * no other such call on the table runs in between.
   */
  @Override
  public synchronized void put(NavigableMap<byte[], NavigableMap<byte[], Long>> updates) {
    // Both levels are views, so no converted copy of the updates is built before persisting.
    NavigableMap<byte[], NavigableMap<byte[], Update>> convertedUpdates =
      Maps.transformValues(updates, TRANSFORM_MAP_LONG_TO_PUT_VALUE_ARRAY);
    try {
      AmpoolTableUtils.persists(tableRegion, convertedUpdates);
    } catch (Exception e) {
      throw new RuntimeException("AmpoolMetricsTable::put", e);
    }
  }

  @Override
  public synchronized boolean swap(byte[] row, byte[] column, byte[] oldValue, byte[] newValue) {
    byte[] existing = get(row, column);
    // A null oldValue means the column must be absent; for example, swap(r, c, null, v) succeeds
    // only when c holds no value yet.
    if (oldValue == null && existing != null) {
      return false;
    }

    if (oldValue != null) {
      if (existing == null) {
        return false;
      }
      // Compared by content, so equal bytes held in different arrays match.
      if (!Bytes.equals(oldValue, existing)) {
        return false;
      }
    }
    Map<AmpoolTableKey, byte[]> existingRow = tableRegion.get(new AmpoolTableKey(row));
    // A null newValue removes the column, and the row is written back even if that leaves it
    // empty.
    if (newValue == null) {
      if (existingRow != null) {
        existingRow.remove(new AmpoolTableKey(column));
        tableRegion.put(new AmpoolTableKey(row), existingRow);
      }
    } else {
      // Writing to a row that is not stored yet starts a new row map.
      if (existingRow == null) {
        existingRow = new HashMap<>();
      }
      existingRow.put(new AmpoolTableKey(column), newValue);
      tableRegion.put(new AmpoolTableKey(row), existingRow);
    }
    return true;

  }

  @Override
  public void increment(byte[] row, Map<byte[], Long> increments) {
    throw new RuntimeException("AmpoolMetricsTable::increment");
  }

  @Override
  public synchronized void increment(NavigableMap<byte[], NavigableMap<byte[], Long>> updates) {
    try {
      for (Map.Entry<byte[], NavigableMap<byte[], Long>> row : updates.entrySet()) {
        // first, get existing values for row's columns
        NavigableMap<byte[], Long> increments = row.getValue();
        // The stored row is read once; the sums are set on it, so its other columns stay.
        Map<AmpoolTableKey, byte[]> replacing = tableRegion.get(new AmpoolTableKey(row.getKey()));
        if (replacing == null) {
          replacing = new HashMap<>();
        }
        Map<byte[], Long> result = getResultMap(row.getKey(), replacing, increments);
        // An empty increments map yields an empty result, and then the row is not rewritten.
        if (result.size() != 0) {
          for (Map.Entry<byte[], Long> entry : result.entrySet()) {
            // Sums are stored as 8-byte longs so a later increment reads them back as numbers.
            replacing.put(new AmpoolTableKey(entry.getKey()), Bytes.toBytes(entry.getValue()));
          }
          tableRegion.put(new AmpoolTableKey(row.getKey()), replacing);
        }
      }
    } catch (IOException e) {
    }
  }

  /**
   * Returns the summed value for each incremented column of the row, sorted by byte content, since
   * byte[] keys have no content equality. existing is the stored row, empty if none is stored yet.
   */
  private Map<byte[], Long> getResultMap(byte[] row, Map<AmpoolTableKey, byte[]> existing,
                                         Map<byte[], Long> increments) throws IOException {
    Map<byte[], Long> result = Maps.newTreeMap(Bytes.BYTES_COMPARATOR);
    for (Map.Entry<byte[], Long> increment : increments.entrySet()) {
      // An absent column counts as 0; for example, stored 5 plus increment 3 gives 8, and absent
      // plus 3 gives 3.
      long existingValue = 0;
      byte[] existingBytes = existing.get(new AmpoolTableKey(increment.getKey()));
      if (existingBytes != null) {
        // Only an exact 8-byte value is read as a long; any other length throws
        // NumberFormatException, which is unchecked and passes through increment's catch, while
        // rows written earlier in the batch keep their sums.
        if (existingBytes.length == Bytes.SIZEOF_LONG) {
          existingValue = Bytes.toLong(existingBytes);
        } else {
          throw new NumberFormatException("Attempted to increment a value that is not" +
            " convertible to long, row: " + Bytes.toStringBinary(row) +
            " column: " + Bytes.toStringBinary(increment.getKey()));
        }
      }
      // Long addition wraps on overflow without raising an error.
      long newValue = existingValue + increment.getValue();
      result.put(increment.getKey(), newValue);
    }
    return result;
  }

  @Override
  public synchronized long incrementAndGet(byte[] row, byte[] column, long delta) {
    Map<AmpoolTableKey, byte[]> existing = tableRegion.get(new AmpoolTableKey(row));
    // A missing row or column starts from 0; for example, delta 4 on an absent column stores and
    // returns 4.
    long oldvalue = 0;
    if (existing != null) {
      byte[] oldBytes = existing.get(new AmpoolTableKey(column));
      if (oldBytes != null) {
        oldvalue = Bytes.toLong(oldBytes);
      }
    } else {
      existing = new HashMap<>();
    }
    long newvalue = oldvalue + delta;
    existing.put(new AmpoolTableKey(column), Bytes.toBytes(newvalue));
    // The whole row map is written back, so the row's other columns are kept.
    tableRegion.put(new AmpoolTableKey(row), existing);
    return newvalue;
  }

  @Override
  public synchronized void delete(byte[] row, byte[][] columns) {
    Map<AmpoolTableKey, byte[]> currentValue = tableRegion.get(new AmpoolTableKey(row));
    if (currentValue != null) {
      // Columns that are not stored are skipped without error.
      for (byte[] col : columns) {
        if (currentValue.containsKey(new AmpoolTableKey(col))) {
          currentValue.remove(new AmpoolTableKey(col));
        }
      }
      // Runs only when the row exists, and writes the row back even if every column was removed.
      tableRegion.put(new AmpoolTableKey(row), currentValue);
    }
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
