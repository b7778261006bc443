package co.renvarel.cdap.api.dataset.table;

import java.util.Map;

/**
 * Stand-in for the host platform's row result.
 */
public class Result implements Row {
  private final byte[] row;
  private final Map<byte[], byte[]> columns;

  public Result(byte[] row, Map<byte[], byte[]> columns) {
    this.row = row;
    this.columns = columns;
  }

  @Override
  public byte[] getRow() {
    return row;
  }

  @Override
  public Map<byte[], byte[]> getColumns() {
    return columns;
  }
}
