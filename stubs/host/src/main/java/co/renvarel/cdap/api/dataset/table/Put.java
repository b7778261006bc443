package co.renvarel.cdap.api.dataset.table;

import co.renvarel.cdap.api.common.Bytes;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the host platform's put: column values to write into one row.
 */
public class Put {
  private final byte[] row;
  private final Map<byte[], byte[]> values = new TreeMap<>(Bytes.BYTES_COMPARATOR);

  public Put(byte[] row) {
    this.row = row;
  }

  public Put(String row) {
    this(Bytes.toBytes(row));
  }

  public Put add(String column, byte[] value) {
    values.put(Bytes.toBytes(column), value);
    return this;
  }

  public byte[] getRow() {
    return row;
  }

  public Map<byte[], byte[]> getValues() {
    return values;
  }
}
