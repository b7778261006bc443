/*
 * Keeps metric counters in a GemFire client region whose key is a row and whose value is a map
 * from column key to a Long. The constructor resolves that region once. It first looks the region
 * up in the shared client cache. If the region is absent, it runs a creation function on the
 * servers under a static lock and then creates a caching-proxy client region with the same name.
 * Get, put, incrementAndGet and delete each fetch a row's whole column map, change it locally, and
 * those that write put the whole map back under the row key. Swap, both increment overloads, scan
 * and close throw a RuntimeException.
 */
package co.renvarel.cdap.ampool.metrics;

import co.renvarel.cdap.ampool.AmpoolClientCache;
import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetSpecification;
import co.renvarel.cdap.api.dataset.table.Scanner;
import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data2.dataset2.lib.table.FuzzyRowFilter;
import co.renvarel.cdap.data2.dataset2.lib.table.MetricsTable;
import co.renvarel.cdap.data2.dataset2.lib.table.inmemory.PrefixedNamespaces;

import com.ampool.cdap.functions.AmpoolTableCreationFunction;
import com.ampool.cdap.functions.AmpoolTableKey;
import com.gemstone.gemfire.GemFireException;
import com.gemstone.gemfire.LogWriter;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionExistsException;
import com.gemstone.gemfire.cache.client.ClientRegionFactory;
import com.gemstone.gemfire.cache.client.ClientRegionShortcut;
import com.gemstone.gemfire.cache.execute.Execution;
import com.gemstone.gemfire.cache.execute.Function;
import com.gemstone.gemfire.cache.execute.FunctionService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;

import javax.annotation.Nullable;

public class AmpoolMetricsTable implements MetricsTable {
  /**
   * Static, so one lock is shared by every instance in the JVM; it serializes server-side creation
   * together with client region creation.
   */
  public static final Object TABLELOCKM = new Object();
  /**
   * Assigned once by the constructor; every operation reads and writes rows only through this
   * region.
   */
  private final Region<AmpoolTableKey, Map<AmpoolTableKey, Long>> tableRegion;

  public AmpoolMetricsTable(final DatasetContext datasetContext,
                            final DatasetSpecification spec, final CConfiguration cConf) {
    tableRegion = createOrGetTable(datasetContext, spec, cConf);
  }

  private Region<AmpoolTableKey, Map<AmpoolTableKey, Long>> createOrGetTable(final DatasetContext datasetContext,
                                                                             final DatasetSpecification spec,
                                                                             final CConfiguration cConf) {

    final LogWriter logWriter = AmpoolClientCache.getInstance(cConf).getLogger();
    // The namespaced name is passed both to the server function and to the client region factory,
    // so both sides address the same region.
    final String tableName = PrefixedNamespaces.namespace(cConf, datasetContext.getNamespaceId(), spec.getName());

    logWriter.config("AmpoolMetricsTable::createOrGetTable");

    Region<AmpoolTableKey, Map<AmpoolTableKey, Long>> table = AmpoolClientCache.getInstance(null).getRegion(tableName);

    if (table == null) {
      try {

        // Function that creates the table on the servers
        final Function atcf = new AmpoolTableCreationFunction();
        // The function is registered before execution so that executing it by its id below can
        // find it.
        FunctionService.registerFunction(atcf);

        // The null check sits outside this lock, so two threads can both get here; the second
        // one's create then raises RegionExistsException, which is handled below.
        synchronized (TABLELOCKM) {
          // Run the table creation from the client on the servers
          final Execution members = FunctionService.onServers(AmpoolClientCache.getInstance(null).getDefaultPool())
                                                                            .withArgs(tableName);

          // Wait for the creation to finish
          members.execute(atcf.getId()).getResult();

          // Create a client region for the table
          final ClientRegionFactory<AmpoolTableKey, Map<AmpoolTableKey, Long>> crf =
                  AmpoolClientCache.getInstance(null)
                  .createClientRegionFactory(ClientRegionShortcut.CACHING_PROXY);
          // CACHING_PROXY keeps local copies of entries and forwards operations to the servers.
          table = crf.create(tableName);
        }

      } catch (RegionExistsException re) {
        // Reached when the region was created after the first lookup, for example by another
        // thread, so it is fetched again by name.
        logWriter.config("AmpoolMetricsTable::createOrGetTable Region Already Exists");
        table = AmpoolClientCache.getInstance(null).getRegion(tableName);

      } catch (GemFireException ge) {
        logWriter.config("AmpoolMetricsTable::createOrGetTable GemFireException Occured");
        logWriter.error(ge.getStackTrace().toString());
        // Rethrown after logging, so construction fails and no instance is made.
        throw ge;
      } catch (Exception e) {
        logWriter.config("AmpoolMetricsTable::createOrGetTable Exception Occured");
        logWriter.error(e.getStackTrace().toString());
        throw e;
      }
    }

    return table;
  }

  @Nullable
  @Override
  public byte[] get(final byte[] row, final byte[] column) {
    // A missing row or value gives null; a failed lookup throws.
    byte[] result = null;
    try {
      // For a missing row, r is null and r.get throws NullPointerException, which the catch below
      // turns into a null result.
      final Map<AmpoolTableKey, Long> r = tableRegion.get(new AmpoolTableKey(row));
      result = Bytes.toBytes(r.get(new AmpoolTableKey(column)));
    } catch (NullPointerException e) {
      // missing row or value yields null
    }

    return result;
  }

  /**
   * Each row's columns are set on the stored column map: a stored {a=1, b=2} updated with {a=5}
   * becomes {a=5, b=2}. Like incrementAndGet and delete, it holds this table's lock while it reads
   * rows and writes them back, so none of them runs in between another.
   */
  @Override
  public synchronized void put(final NavigableMap<byte[], NavigableMap<byte[], Long>> updates) {
    final Iterator<Map.Entry<byte[], NavigableMap<byte[], Long>>> rows = updates.entrySet().iterator();
    while (rows.hasNext()) {
      final Map.Entry<byte[], NavigableMap<byte[], Long>> eachRow = rows.next();
      final byte[] geodeKey = eachRow.getKey();
      // Read-modify-write: a new row starts from an empty map.
      Map<AmpoolTableKey, Long> geodeValue = tableRegion.get(new AmpoolTableKey(geodeKey));
      if (geodeValue == null) {
        geodeValue = new HashMap<>();
      }
      final Iterator<Map.Entry<byte[], Long>> column = eachRow.getValue().entrySet().iterator();
      while (column.hasNext()) {
        final Map.Entry<byte[], Long> v = column.next();
        geodeValue.put(new AmpoolTableKey(v.getKey()), v.getValue());
      }
      // Writing the whole merged map replaces the stored value, so columns not in the update
      // survive only because they were copied from the fetched map.
      tableRegion.put(new AmpoolTableKey(geodeKey), geodeValue);
    }
  }

  @Override
  public boolean swap(final byte[] row, final byte[] column, final byte[] oldValue, final byte[] newValue) {
    // Swap is not supported and throws whatever the arguments.
    throw new RuntimeException("AmpoolMetricsTable::swap");
  }

  @Override
  public void increment(final byte[] row, final Map<byte[], Long> increments) {
    // Throws without touching the region.
    throw new RuntimeException("AmpoolMetricsTable::increment");
  }

  @Override
  public void increment(final NavigableMap<byte[], NavigableMap<byte[], Long>> updates) {
    throw new RuntimeException("AmpoolMetricsTable::increment11");
  }

  /**
   * A missing row or column counts as 0. Example: stored 5 with delta 3 stores and returns 8.
   */
  @Override
  public synchronized long incrementAndGet(final byte[] row, final byte[] column, final long delta) {
    Map<AmpoolTableKey, Long> r = tableRegion.get(new AmpoolTableKey(row));
    if (r == null) {
      r = new HashMap<>();
    }
    final Long oldvalue = r.get(new AmpoolTableKey(column));
    // A missing column gives 0 + delta, so the first increment of 4 stores and returns 4.
    final long newvalue = (oldvalue == null ? 0 : oldvalue) + delta;
    r.put(new AmpoolTableKey(column), newvalue);
    // The entire row map is put back, because the change made to r is only local until this put.
    tableRegion.put(new AmpoolTableKey(row), r);
    return newvalue;
  }

  @Override
  public synchronized void delete(final byte[] row, final byte[][] columns) {
    // A missing row is left alone; columns not present are skipped.
    final Map<AmpoolTableKey, Long> currentValue = tableRegion.get(new AmpoolTableKey(row));
    if (currentValue == null) {
      return;
    }
    for (byte[] col : columns) {
      // Each column is wrapped as an AmpoolTableKey again for the lookup and the removal; a
      // duplicate column in the array is skipped the second time because it is already gone.
      if (currentValue.containsKey(new AmpoolTableKey(col))) {
        currentValue.remove(new AmpoolTableKey(col));
      }
    }
    // The row is written back even when no column was removed; a row with every column removed
    // stays as an empty map rather than being deleted.
    tableRegion.put(new AmpoolTableKey(row), currentValue);
  }

  @Override
  public Scanner scan(@Nullable final byte[] start, @Nullable final byte[] stop,
                      @Nullable final FuzzyRowFilter filter) {
    // Scanning is not supported; start, stop and filter are ignored.
    throw new RuntimeException("AmpoolMetricsTable::scan");
  }

  @Override
  public void close() throws IOException {
    // Throws instead of releasing anything.
    throw new RuntimeException("AmpoolMetricsTable::close");
  }
}
