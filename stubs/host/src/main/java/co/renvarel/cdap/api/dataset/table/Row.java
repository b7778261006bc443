package co.renvarel.cdap.api.dataset.table;

import java.util.Map;

/**
 * Stand-in for the host platform's table row: a row key and its columns.
 */
public interface Row {
  byte[] getRow();

  Map<byte[], byte[]> getColumns();
}
