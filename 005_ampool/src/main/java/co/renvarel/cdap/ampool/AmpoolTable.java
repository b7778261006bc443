/*
 * Backs a buffered dataset table with a remote store. BufferingTable keeps pending writes in
 * memory and calls persist, undo, getPersisted and scanPersisted, which this class turns into
 * AmpoolClient calls on the namespaced table name. Byte arrays are wrapped into ByteBuffers for
 * the Thrift calls. Results are copied back into byte arrays held in TreeMaps ordered by
 * Bytes.BYTES_COMPARATOR. Every call fetches the calling thread's client, so one table instance
 * used from two threads goes through two connections.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.common.Bytes;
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

import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dataset client for Ampool.
 * Operations on data are the same as those provided by {@link BufferingTable};
 * persisted data is read and written through {@link AmpoolClient}.
 */
public class AmpoolTable extends BufferingTable {

  /**
   * Set, along with cConf, only by the DatasetContext constructor; the name-only constructors
   * leave both null, and the methods that call the remote store read both.
   */
  private String tableName;

  private CConfiguration cConf;
  private static final Logger LOG =
      LoggerFactory.getLogger(AmpoolTable.class);

  public AmpoolTable(DatasetContext datasetContext,
                     DatasetSpecification spec,
                     CConfiguration cConf)
      throws IOException {
    // The base class gets the namespaced name and the "conflict.level" property, which is ROW when
    // absent and makes valueOf throw when unknown. It also gets readless increments turned off and
    // a schema parsed from the "schema" JSON property when present.
    super(PrefixedNamespaces.namespace(cConf, datasetContext.getNamespaceId(),
        spec.getName()),
        ConflictDetection.valueOf(spec.getProperty("conflict.level",
            ConflictDetection.ROW.name())),
        false,
        spec.getProperty("schema") == null ? null : Schema.parseJson(spec
        .getProperty("schema")),
        spec.getProperty("schema.row.field"));
    // Holds the same value the base class received, kept here because the remote calls use it
    // directly.
    tableName = PrefixedNamespaces.namespace(cConf, datasetContext
        .getNamespaceId(), spec.getName());
    this.cConf = cConf;
  }

  @Override
  public void close() throws IOException {
    super.close();
  }

  public AmpoolTable(String name) {
    super(name);
  }

  public AmpoolTable(String name,
                     ConflictDetection level) {
    super(name, level);
  }

  public AmpoolTable(String name,
                     ConflictDetection level,
                     boolean enableReadlessIncrements,
                     @Nullable Schema schema,
                     @Nullable String rowFieldName) {
    super(name,
        level,
        enableReadlessIncrements,
        schema,
        rowFieldName);
  }

  @Override
  public String getTableName() {
    return super.getTableName();
  }

  /**
   * Turns one buffered row into column-to-value buffers, dropping columns whose Update has no
   * bytes; columns {a: [1], b: no bytes} become {a: [1]}. ByteBuffer.wrap does not copy, so the
   * buffers share the Update arrays.
   */
  private Map<ByteBuffer, ByteBuffer> constructGeodeValue(Map.Entry<byte[],
      NavigableMap<byte[], Update>> row) {
    // A HashMap works with ByteBuffer keys because their equals and hashCode depend on content,
    // not identity.
    Map<ByteBuffer, ByteBuffer> geodeValue = new HashMap<>();
    for (Map.Entry<byte[], Update> column : row.getValue().entrySet()) {

      ByteBuffer val = null;
      if (column.getValue().getBytes() != null) {
        ByteBuffer key = ByteBuffer.wrap(column.getKey());
        val = ByteBuffer.wrap(column.getValue().getBytes());
        geodeValue.put(key, val);
      }

    }
    return geodeValue;
  }

  protected void persist(NavigableMap<byte[], NavigableMap<byte[], Update>>
                             buff) throws Exception {

    // All buffered rows go to the server in a single call, keyed by row.
    Map<ByteBuffer, Map<ByteBuffer, ByteBuffer>> input = new HashMap<>();

    for (Map.Entry<byte[], NavigableMap<byte[], Update>> eachRow : buff
        .entrySet()) {
      Map<ByteBuffer, ByteBuffer> geodeValue = constructGeodeValue
          (eachRow);
      input.put(ByteBuffer.wrap(eachRow.getKey()), geodeValue);

    }
    AmpoolClient.getInstance(cConf).persist(tableName, input);

  }


  protected void undo(NavigableMap<byte[], NavigableMap<byte[], Update>>
                          persisted) throws Exception {

    // Built exactly as in persist, so the undo call receives the same row and column shape, with
    // byte-less columns dropped.
    Map<ByteBuffer, Map<ByteBuffer, ByteBuffer>> input = new HashMap<>();

    for (Map.Entry<byte[], NavigableMap<byte[], Update>> eachRow : persisted
        .entrySet()) {
      Map<ByteBuffer, ByteBuffer> geodeValue = constructGeodeValue
          (eachRow);
      input.put(ByteBuffer.wrap(eachRow.getKey()), geodeValue);

    }
    AmpoolClient.getInstance(cConf).undo(tableName, input);
  }


  /**
   * Copies the bytes between position and limit and advances the position, so reading the same
   * buffer here a second time yields an empty array.
   */
  private byte[] readBytes(ByteBuffer buf) {
    byte[] result = new byte[buf.remaining()];
    buf.get(result);
    return result;
  }

  protected NavigableMap<byte[], byte[]> getPersisted(byte[] row,
                                                      @Nullable
                                                      byte[][] columns) throws
      Exception {
    // Logs every point read at info level, including the raw row key.
    LOG.info("AmpoolTable::getPersisted KEY = " + Arrays.toString(
        row));
    List<ByteBuffer> input = null;
    // A null column array is passed on as a null list rather than an empty one.
    if (columns != null) {
      input = new ArrayList<>();
      for (byte[] col : columns) {
        input.add(ByteBuffer.wrap(col));
      }
    }
    Map<ByteBuffer, ByteBuffer> r = AmpoolClient.getInstance(cConf)
        .getPersisted(tableName, ByteBuffer.wrap(row), input);

    // byte[] compares by identity, so this comparator is what lets callers look up columns by
    // content and get them in byte order.
    NavigableMap<byte[], byte[]> result = Maps.newTreeMap(Bytes
        .BYTES_COMPARATOR);

    for (Map.Entry<ByteBuffer, ByteBuffer> column : r
        .entrySet()) {
      result.put(readBytes(column.getKey()), readBytes(column.getValue()));
    }

    return result;
  }


  protected NavigableMap<byte[], byte[]> getPersisted(byte[] row, byte[]
      startColumn,
                                                      byte[] stopColumn,
                                                      int limit) throws
      Exception {
    // A missing startColumn or stopColumn is passed on as null, an open bound.
    Map<ByteBuffer, ByteBuffer> resultFromGeode = AmpoolClient
        .getInstance
            (cConf).getPersistedWithLimits(tableName,
        ByteBuffer.wrap(row), startColumn == null ? null : ByteBuffer.wrap(startColumn),
        stopColumn == null ? null : ByteBuffer.wrap(stopColumn), limit);
    // Same copy into a content-ordered map as in the other getPersisted.
    NavigableMap<byte[], byte[]> result = Maps.newTreeMap(Bytes
        .BYTES_COMPARATOR);

    for (Map.Entry<ByteBuffer, ByteBuffer> column : resultFromGeode
        .entrySet()) {
      byte[] key = readBytes(column.getKey());
      byte[] val = readBytes(column.getValue());
      result.put(key, val);
    }
    return result;
  }


  /**
   * Only the row keys in the range come back from this call; the scanner then fetches each row's
   * columns, one call per next.
   */
  protected Scanner scanPersisted(Scan scan) throws Exception {
    ByteBuffer startRow = null;
    ByteBuffer stopRow = null;
    if (scan.getStartRow() != null) {
      startRow = ByteBuffer.wrap(scan.getStartRow());
    }
    if (scan.getStopRow() != null) {
      stopRow = ByteBuffer.wrap(scan.getStopRow());
    }
    List<ByteBuffer> r =
        AmpoolClient.getInstance(cConf).scanPersisted(
            tableName, startRow, stopRow);
    // The scanner keeps the client of the thread that opened the scan, so its later next calls use
    // that connection whichever thread makes them.
    return new AmpoolTableScanner(r, tableName, AmpoolClient.getInstance
        (cConf));
  }
}
