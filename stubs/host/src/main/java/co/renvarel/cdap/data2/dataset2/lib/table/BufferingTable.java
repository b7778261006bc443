package co.renvarel.cdap.data2.dataset2.lib.table;

import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.data.schema.Schema;
import co.renvarel.cdap.api.dataset.DataSetException;
import co.renvarel.cdap.api.dataset.table.ConflictDetection;
import co.renvarel.cdap.api.dataset.table.Put;
import co.renvarel.cdap.api.dataset.table.Result;
import co.renvarel.cdap.api.dataset.table.Row;
import co.renvarel.cdap.api.dataset.table.Scan;
import co.renvarel.cdap.api.dataset.table.Scanner;
import co.renvarel.cdap.api.dataset.table.Table;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.annotation.Nullable;

/**
 * Stand-in for the host platform's buffering table: writes are buffered until commitTx() hands
 * them to persist(); rollbackTx() hands what the last commit persisted to undo(). Reads overlay
 * the buffer on the persisted columns.
 */
public abstract class BufferingTable implements Table {
  private final String name;
  /**
   * The conflict level and the three fields after it are only stored in this stub, whereas the
   * host table uses the conflict level to choose the row or column keys a transaction reports for
   * conflict checks.
   */
  private final ConflictDetection conflictLevel;
  private final boolean enableReadlessIncrements;
  private final Schema schema;
  private final String rowFieldName;
  private NavigableMap<byte[], NavigableMap<byte[], Update>> buff = newBuffer();
  private NavigableMap<byte[], NavigableMap<byte[], Update>> toUndo;

  public BufferingTable(String name) {
    this(name, ConflictDetection.ROW);
  }

  public BufferingTable(String name, ConflictDetection level) {
    this(name, level, false, null, null);
  }

  public BufferingTable(String name, ConflictDetection level, boolean enableReadlessIncrements,
                        @Nullable Schema schema, @Nullable String rowFieldName) {
    this.name = name;
    this.conflictLevel = level;
    this.enableReadlessIncrements = enableReadlessIncrements;
    this.schema = schema;
    this.rowFieldName = rowFieldName;
  }

  public String getTableName() {
    return name;
  }

  protected abstract void persist(NavigableMap<byte[], NavigableMap<byte[], Update>> buff) throws Exception;

  protected abstract void undo(NavigableMap<byte[], NavigableMap<byte[], Update>> persisted) throws Exception;

  protected abstract NavigableMap<byte[], byte[]> getPersisted(byte[] row, @Nullable byte[][] columns)
    throws Exception;

  protected abstract NavigableMap<byte[], byte[]> getPersisted(byte[] row, byte[] startColumn, byte[] stopColumn,
                                                               int limit) throws Exception;

  protected abstract Scanner scanPersisted(Scan scan) throws Exception;

  @Override
  public void put(Put put) {
    for (Map.Entry<byte[], byte[]> column : put.getValues().entrySet()) {
      put(put.getRow(), column.getKey(), column.getValue());
    }
  }

  @Override
  public void put(byte[] row, byte[] column, byte[] value) {
    NavigableMap<byte[], Update> columns = buff.get(row);
    if (columns == null) {
      columns = new TreeMap<>(Bytes.BYTES_COMPARATOR);
      buff.put(row, columns);
    }
    columns.put(column, new PutValue(value));
  }

  @Override
  public Row get(byte[] row) {
    return get(row, (byte[][]) null);
  }

  /**
   * Persisted columns overlaid by the buffered ones; columns without a value are left out.
   */
  @Override
  public Row get(byte[] row, @Nullable byte[][] columns) {
    NavigableMap<byte[], byte[]> result = new TreeMap<>(Bytes.BYTES_COMPARATOR);
    try {
      for (Map.Entry<byte[], byte[]> column : getPersisted(row, columns).entrySet()) {
        if (column.getValue() != null) {
          result.put(column.getKey(), column.getValue());
        }
      }
    } catch (Exception e) {
      throw new DataSetException("get failed on " + name, e);
    }
    NavigableMap<byte[], Update> buffered = buff.get(row);
    if (buffered != null) {
      for (byte[] column : columns == null ? buffered.keySet() : Arrays.asList(columns)) {
        Update update = buffered.get(column);
        if (update != null) {
          result.put(column, update.getBytes());
        }
      }
    }
    return new Result(row, result);
  }

  @Override
  public Row get(byte[] row, byte[] startColumn, byte[] stopColumn, int limit) {
    // Unlike the host table, which merges buffered writes into column-range reads, this stub
    // returns persisted columns only, so an uncommitted put is not seen here.
    try {
      return new Result(row, getPersisted(row, startColumn, stopColumn, limit));
    } catch (Exception e) {
      throw new DataSetException("get failed on " + name, e);
    }
  }

  @Override
  public Scanner scan(@Nullable byte[] startRow, @Nullable byte[] stopRow) {
    // Scans likewise see persisted rows only, whereas the host table overlays the transaction's
    // buffered writes on the rows it scans.
    try {
      return scanPersisted(new Scan(startRow, stopRow, null));
    } catch (Exception e) {
      throw new DataSetException("scan failed on " + name, e);
    }
  }

  /**
   * Persists the buffer and keeps it as what a rollback undoes.
   */
  public void commitTx() throws Exception {
    persist(buff);
    toUndo = buff;
    buff = newBuffer();
  }

  /**
   * Drops the buffer and undoes what the last commit persisted.
   */
  public void rollbackTx() throws Exception {
    buff = newBuffer();
    if (toUndo != null) {
      undo(toUndo);
      toUndo = null;
    }
  }

  @Override
  public void close() throws IOException {
    buff = newBuffer();
  }

  private static NavigableMap<byte[], NavigableMap<byte[], Update>> newBuffer() {
    return new TreeMap<>(Bytes.BYTES_COMPARATOR);
  }
}
