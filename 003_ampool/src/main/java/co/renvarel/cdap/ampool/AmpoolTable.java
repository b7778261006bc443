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
 * Table dataset that talks to one instance of Ampool.
 */
public class AmpoolTable extends BufferingTable {
  private String tableName;
  private CConfiguration cConf;
  private static final Logger LOG = LoggerFactory.getLogger(AmpoolTable.class);

  public AmpoolTable(DatasetContext datasetContext, DatasetSpecification spec,
                    CConfiguration cConf) throws IOException {
    // Conflict level defaults to ROW, readless increments are always off here, and a schema is
    // parsed only when the property is set.
    super(PrefixedNamespaces.namespace(cConf, datasetContext.getNamespaceId(), spec.getName()),
          ConflictDetection.valueOf(spec.getProperty("conflict.level", ConflictDetection.ROW.name())),
           false,
          spec.getProperty("schema") == null ? null : Schema.parseJson(spec.getProperty("schema")),
          spec.getProperty("schema.row.field"));
    // Same namespaced name as passed to super, and built the same way as in AmpoolTableAdmin, so
    // reads and writes reach the table that create() made.
    this.tableName = PrefixedNamespaces.namespace(cConf, datasetContext.getNamespaceId(), spec.getName());
    this.cConf = cConf;
  }

  @Override
  public void close() throws IOException {
    //TODO: Should we flush all pending requests here?
    super.close();
  }

  /**
   * These constructors set neither cConf nor tableName, which every persist, undo and read below
   * passes to the server.
   */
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

  /**
   * persists updates for multiple rows in this table.
   *
   * @param buff updates to persist, keyed by row and then by column
   */

  protected void persist(NavigableMap<byte[], NavigableMap<byte[], Update>> buff) throws Exception {
    // Turns row -> column -> Update into nested ByteBuffer maps. ByteBuffer equality compares
    // contents, so equal keys from different arrays collide as they would by value. wrap shares
    // the arrays, so buff must not change before the call returns.
    Map<ByteBuffer, Map<ByteBuffer, ByteBuffer>> input = new HashMap<>();
    // For each row
    for (Map.Entry<byte[], NavigableMap<byte[], Update>> eachRow : buff.entrySet()) {
      Map<ByteBuffer, ByteBuffer> geodeValue = new HashMap<>();
      //For Each key (column, val) pair in one row.
      for (Map.Entry<byte[], Update> column : eachRow.getValue().entrySet()) {
        ByteBuffer key = ByteBuffer.wrap(column.getKey());
        // Every column is sent as the bytes from Update.getBytes().
        ByteBuffer val = ByteBuffer.wrap(column.getValue().getBytes());
        geodeValue.put(key, val);
      }
      //Add to input
      LOG.info("PUT KEY "+ Arrays.toString(eachRow.getKey()));
      input.put(ByteBuffer.wrap(eachRow.getKey()), geodeValue);
    }
    //If code reaches here, all the values are converted to proper types. We are ready to do a putall call.
      AmpoolClient.getInstance(cConf).persist(tableName, input);
  }

  /**
   * Undoes the changes persisted for the multiple rows in this table.
   * @param persisted data that was persisted earlier by {@link #persist(NavigableMap)}
   */
  protected void undo(NavigableMap<byte[], NavigableMap<byte[], Update>> persisted) throws Exception {
    // Same row -> column -> bytes shape as persist, sent to the server's undo instead.
    Map<ByteBuffer, Map<ByteBuffer, ByteBuffer>> input = new HashMap<>();
    // For each row
    for (Map.Entry<byte[], NavigableMap<byte[], Update>> eachRow : persisted.entrySet()) {
      Map<ByteBuffer, ByteBuffer> geodeValue = new HashMap<>();
      // For Each key (column, val) pair in one row.
      for (Map.Entry<byte[], Update> column : eachRow.getValue().entrySet()) {
        ByteBuffer key = ByteBuffer.wrap(column.getKey());
        ByteBuffer val = ByteBuffer.wrap(column.getValue().getBytes());
        geodeValue.put(key, val);
      }
      //Add to input
      input.put(ByteBuffer.wrap(eachRow.getKey()), geodeValue);
    }
    AmpoolClient.getInstance(cConf).undo(tableName, input);
  }
  //remaining is the number of bytes that gets filled on calling the get(arrayofBytes). Their index will be 0th to remaining.
  private byte[] readBytes(ByteBuffer buf){
    // Copies from position to limit and advances position: position 2, limit 6 gives 4 bytes, and
    // a second read of the same buffer gives an empty array.
    byte[] result = new byte[buf.remaining()];
    buf.get(result);
    return result;
  }

  /**
   * Retrieves persisted data given row and columns.
   * @param row row to query
   * @param columns columns to return, if null - all possible columns should be returned
   * @return map of column values of the row that were persisted. Empty map if nothing was persisted.
   * @throws Exception
   */

  protected NavigableMap<byte[], byte[]> getPersisted(byte[] row, @Nullable byte[][] columns) throws Exception {
    // A null columns argument is passed on as null, meaning all columns as documented above.
    List<ByteBuffer> input = null;
    //Each ByteBuffer represents a key(column) inside the second dimension of the nested map.
    if(columns != null){
      input = new ArrayList<>();
      for(byte[] col: columns){
        input.add(ByteBuffer.wrap(col));
      }
    }

    Map<ByteBuffer, ByteBuffer> r = AmpoolClient.getInstance(cConf).getPersisted(tableName, ByteBuffer.wrap(row), input);
    // byte[] has no natural ordering, so the map needs Bytes.BYTES_COMPARATOR to sort columns by
    // content.
    NavigableMap<byte[], byte[]> result = Maps.newTreeMap(Bytes.BYTES_COMPARATOR);
    for(Map.Entry<ByteBuffer, ByteBuffer> column: r.entrySet()){
      result.put(readBytes(column.getKey()), readBytes(column.getValue()));
    }

    return result;
  }


  protected NavigableMap<byte[], byte[]> getPersisted(byte[] row, byte[] startColumn, byte[] stopColumn, int limit)
    throws Exception {
    // A missing startColumn or stopColumn is passed on as null, an open bound.
    Map<ByteBuffer, ByteBuffer> resultFromGeode = AmpoolClient.getInstance(cConf).getPersistedWithLimits
       (tableName, ByteBuffer.wrap(row), startColumn == null ? null : ByteBuffer.wrap(startColumn),
        stopColumn == null ? null : ByteBuffer.wrap(stopColumn), limit);
    NavigableMap<byte[], byte[]> result = Maps.newTreeMap(Bytes.BYTES_COMPARATOR);
    for(Map.Entry<ByteBuffer, ByteBuffer> column: resultFromGeode.entrySet()) {
      byte[] key = readBytes(column.getKey());
      byte[] val = readBytes(column.getValue());
      result.put(key, val);
    }
    return result;
  }

  /**
   * @return persisted scanner over this table
   */
  protected Scanner scanPersisted(Scan scan) throws Exception {
    // A missing start or stop row is passed on as null, an open bound.
    ByteBuffer startRow = scan.getStartRow() == null ? null : ByteBuffer.wrap(scan.getStartRow());
    ByteBuffer stopRow = scan.getStopRow() == null ? null : ByteBuffer.wrap(scan.getStopRow());
    //List of type ByteBuffer
    List<ByteBuffer> r = AmpoolClient.getInstance(cConf).scanPersisted(tableName, startRow, stopRow);
    // The scanner keeps this thread's client and uses it for every row it later fetches.
    return new AmpoolTableScanner(r, tableName, AmpoolClient.getInstance(cConf));
  }
}
