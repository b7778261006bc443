/*
 * Implements the MetricsTable contract over a table obtained through AmpoolTableUtils.
 * Construction builds a namespaced table name from the configuration, the context's namespace id
 * and the spec name, then creates or fetches that table. Every MetricsTable operation, close
 * included, throws a RuntimeException whose message names the method, so no data is read or
 * written through an instance after construction.
 */
package co.renvarel.cdap.ampool.metrics;

import co.renvarel.cdap.ampool.AmpoolTableUtils;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetSpecification;
import co.renvarel.cdap.api.dataset.table.Scanner;
import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data2.dataset2.lib.table.FuzzyRowFilter;
import co.renvarel.cdap.data2.dataset2.lib.table.MetricsTable;
import co.renvarel.cdap.data2.dataset2.lib.table.inmemory.PrefixedNamespaces;

import java.io.IOException;
import java.util.Map;
import java.util.NavigableMap;

import javax.annotation.Nullable;

public class AmpoolMetricsTable implements MetricsTable {
    /**
     * Namespaced table name, set once in the constructor; none of the methods below read it.
     */
    private final String name;

    public AmpoolMetricsTable(
            DatasetContext datasetContext, DatasetSpecification spec, CConfiguration cConf) {
        this.name = PrefixedNamespaces.namespace(cConf, datasetContext.getNamespaceId(), spec.getName());
        // Called only for its side effect; any returned value is dropped, so the instance keeps no
        // table handle.
        AmpoolTableUtils.createOrGetTable(cConf, name);
    }

    @Nullable
    @Override
    public byte[] get(byte[] row, byte[] column) {
        // Always throws, so the Nullable return is never actually produced.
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
        // The message differs from the other increment overload's, which tells the two apart in a
        // stack trace.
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
    public Scanner scan(@Nullable byte[] start, @Nullable byte[] stop,
            @Nullable FuzzyRowFilter filter) {
        throw new RuntimeException("AmpoolMetricsTable::scan");
    }

    @Override
    public void close() throws IOException {
        // In try-with-resources this exception is thrown on exit, or added as suppressed if the
        // body already threw.
        throw new RuntimeException("AmpoolMetricsTable::close");
    }
}
