/*
 * A table dataset that buffers writes in memory and stores them in a Gemfire region, where each
 * row key maps to a map of column keys to byte values. The base class does the buffering and calls
 * persist, undo, getPersisted and scanPersisted, which pass the region to AmpoolTableUtils.
 * persist keeps a copy of each touched row as it was stored before the write, and undo uses that
 * copy, so undo rolls back only this instance's most recent persist.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.data.schema.Schema;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetSpecification;
import co.renvarel.cdap.api.dataset.table.ConflictDetection;
import co.renvarel.cdap.api.dataset.table.Scan;
import co.renvarel.cdap.api.dataset.table.Scanner;
import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data2.dataset2.lib.table.BufferingTable;
import co.renvarel.cdap.data2.dataset2.lib.table.Update;
import co.renvarel.cdap.data2.dataset2.lib.table.inmemory.PrefixedNamespaces;

import com.ampool.cdap.functions.AmpoolTableKey;
import com.gemstone.gemfire.cache.Region;

import java.io.IOException;
import java.util.Map;
import java.util.NavigableMap;

import javax.annotation.Nullable;

/**
 * Class to implement AmpoolTable DataSet
 */
public class AmpoolTable extends BufferingTable {

  /**
   * Stays null unless the dataset constructor opens it; the name-only constructors below never
   * assign it.
   */
  private Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> tableRegion = null;

  /**
   * The rows of the last persist as they were stored before it, for undo to restore.
   */
  private Map<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> rowsBeforePersist = null;

  /**
   * Conflict detection defaults to ROW when the spec has no "conflict.level", and the schema is
   * parsed only when the "schema" property is present.
   */
  public AmpoolTable(DatasetContext datasetContext, DatasetSpecification spec,
                     CConfiguration cConf) throws IOException {
    super(PrefixedNamespaces.namespace(cConf, datasetContext.getNamespaceId(), spec.getName()),
        ConflictDetection.valueOf(spec.getProperty("conflict.level", ConflictDetection.ROW.name())),
        AmpoolTableAdmin.supportsReadlessIncrements(spec),
        spec.getProperty("schema") == null ? null : Schema.parseJson(spec.getProperty("schema")),
        spec.getProperty("schema.row.field"));

    // Opens the region under the buffered table name, the namespaced name that AmpoolTableAdmin
    // creates.
    this.tableRegion = AmpoolTableUtils.createOrGetTable(cConf, getTableName());
  }

  public AmpoolTable(String name) {
    super(name);
  }

  public AmpoolTable(String name, ConflictDetection level) {
    super(name, level);
  }

  public AmpoolTable(String name, ConflictDetection level, boolean enableReadlessIncrements, @Nullable Schema schema,
                        @Nullable String rowFieldName) {
    super(name, level, enableReadlessIncrements, schema, rowFieldName);
  }

  @Override
  public String getTableName() {
    return super.getTableName();
  }

  @Override
  protected void persist(NavigableMap<byte[], NavigableMap<byte[], Update>> buff) throws Exception {
    // Overwrites the previous snapshot, so a second persist before undo loses the state from the
    // first.
    this.rowsBeforePersist = AmpoolTableUtils.persists(this.tableRegion, buff);
  }

  /**
   * Receives changes already persisted and gives those columns of the stored rows their earlier
   * values back, removing the columns that had none.
   */
  @Override
  protected void undo(NavigableMap<byte[], NavigableMap<byte[], Update>> persisted) throws Exception {
    // Reads the snapshot from the latest persist to find each column's earlier value.
    AmpoolTableUtils.undo(this.tableRegion, persisted, this.rowsBeforePersist);
  }

  /**
   * With null columns every non-null stored column is returned; a requested column that is absent
   * maps to null.
   */
  protected NavigableMap<byte[], byte[]> getPersisted(byte[] row, @Nullable byte[][] columns) throws Exception {
    return AmpoolTableUtils.getPersisted(this.tableRegion, row, columns);
  }

  /**
   * Both bounds are inclusive and a null bound is open; for columns a, b, c, d with start b, stop
   * d and limit 2, the result is b and c.
   */
  protected NavigableMap<byte[], byte[]> getPersisted(byte[] row, byte[] startColumn, byte[] stopColumn, int limit)
      throws Exception {
    return AmpoolTableUtils.getPersisted(this.tableRegion, row, startColumn, stopColumn, limit);
  }

  /**
   * Row keys in range are gathered from the servers and sorted before the scanner is built over
   * them.
   */
  protected Scanner scanPersisted(Scan scan) throws Exception {
    return AmpoolTableUtils.scanPersisted(this.tableRegion, scan);
  }
}
