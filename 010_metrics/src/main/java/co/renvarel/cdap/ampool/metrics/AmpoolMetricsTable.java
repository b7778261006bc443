/*
 * Keeps metrics in a GemFire Region where each row key maps to a map of column keys to stored
 * bytes. Reads and batch writes go through AmpoolTableUtils; batch writes first turn each long
 * into a PutValue update. incrementAndGet instead reads a row's map from the region, changes one
 * column and puts the whole map back. put and incrementAndGet lock the same instance, so within
 * one object they never overlap.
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

public class AmpoolMetricsTable implements MetricsTable
{
  /**
   * Turns a counter into the bytes Bytes.toBytes gives for a long, wrapped as a PutValue, so
   * incrementAndGet can later read it back with Bytes.toLong.
   */
  private static final Function<Long, Update> LONG_TO_PUT_VALUE = new Function<Long, Update>() {
    @Override
    public Update apply(Long input)
    {
      return new PutValue(Bytes.toBytes(input));
    }
  };

  /**
   * Applies LONG_TO_PUT_VALUE to each column of one row; Maps.transformValues gives a lazy view,
   * so nothing is converted until the values are read.
   */
  private static final Function<NavigableMap<byte[], Long>, NavigableMap<byte[], Update>>
    TRANSFORM_MAP_LONG_TO_PUT_VALUE_ARRAY = new Function<NavigableMap<byte[], Long>, NavigableMap<byte[], Update>>() {
      @Override
      public NavigableMap<byte[], Update> apply(NavigableMap<byte[], Long> input)
      {
        return Maps.transformValues(input, LONG_TO_PUT_VALUE);
      }
    };

  /**
   * Row key to that row's column map; incrementAndGet reads and replaces whole rows here.
   */
  private final Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> tableRegion;

  public AmpoolMetricsTable(DatasetContext datasetContext, DatasetSpecification spec, CConfiguration cConf)
  {
    this.tableRegion = AmpoolTableUtils.createOrGetTable(datasetContext, spec, cConf);
  }

  @Override
  @Nullable
  public byte[] get(byte[] row, byte[] column)
  {
    // Stays null when the column is absent; a failed lookup throws.
    byte[] result = null;

    try {
      // Only the single requested column is asked for.
      NavigableMap<byte[], byte[]> existing = AmpoolTableUtils.getPersisted(tableRegion, row, new byte[][]{column});
      result = existing.get(column);
    } catch (Exception e) {
      throw new RuntimeException("AmpoolMetricsTable::get", e);
    }

    return result;
  }

  /**
   * Like incrementAndGet, it reads rows and writes them back while it holds this table's lock, so
   * the two do not run in between each other.
   */
  @Override
  public synchronized void put(NavigableMap<byte[], NavigableMap<byte[], Long>> updates)
  {
    // A lazy two-level view, e.g. {r1:{c1:5}} reads as {r1:{c1:PutValue(bytes of 5)}}; the longs
    // are converted while persists walks it.
    NavigableMap<byte[], NavigableMap<byte[], Update>> convertedUpdates =
      Maps.transformValues(updates, TRANSFORM_MAP_LONG_TO_PUT_VALUE_ARRAY);

    try {
      AmpoolTableUtils.persists(tableRegion, convertedUpdates);
    } catch (Exception e) {
      // Any failure is rethrown unchecked with its cause kept, since this method declares no
      // checked exceptions.
      throw new RuntimeException("AmpoolMetricsTable::put", e);
    }
  }

  @Override
  public boolean swap(byte[] row, byte[] column, byte[] oldValue, byte[] newValue)
  {
    throw new RuntimeException("AmpoolMetricsTable::swap");
  }

  @Override
  public void increment(byte[] row, Map<byte[], Long> increments)
  {
    throw new RuntimeException("AmpoolMetricsTable::increment");
  }

  @Override
  public void increment(NavigableMap<byte[], NavigableMap<byte[], Long>> updates)
  {
    throw new RuntimeException("AmpoolMetricsTable::increment11");
  }

  /**
   * Adds delta to one column and returns the new total; an absent row or column starts at 0.
   * Example: stored 7, delta 3 stores and returns 10.
   */
  @Override
  public synchronized long incrementAndGet(byte[] row, byte[] column, long delta) {
    Map<AmpoolTableKey, byte[]> existing = tableRegion.get(new AmpoolTableKey(row));
    long oldvalue = 0;

    if (existing != null) {
      // a column not yet present in the row counts as 0
      byte[] oldBytes = existing.get(new AmpoolTableKey(column));
      if (oldBytes != null) {
        oldvalue = Bytes.toLong(oldBytes);
      }
    } else {
      // A new row starts as an empty map that the put below stores.
      existing = new HashMap<>();
    }

    // Java long addition wraps, so Long.MAX_VALUE plus 1 stores Long.MIN_VALUE.
    long newvalue = oldvalue + delta;
    existing.put(new AmpoolTableKey(column), Bytes.toBytes(newvalue));
    // The whole row map replaces the stored one; the other columns survive only because they were
    // read in with it.
    tableRegion.put(new AmpoolTableKey(row), existing);
    return newvalue;
  }
  @Override
  public void delete(byte[] row, byte[][] columns)
  {
    throw new RuntimeException("AmpoolMetricsTable::delete");
  }

  @Override
  public Scanner scan(@Nullable byte[] start, @Nullable byte[] stop, @Nullable FuzzyRowFilter filter)
  {
    throw new RuntimeException("AmpoolMetricsTable::scan");
  }

  @Override
  public void close() throws IOException
  {
    throw new RuntimeException("AmpoolMetricsTable::close");
  }
}
