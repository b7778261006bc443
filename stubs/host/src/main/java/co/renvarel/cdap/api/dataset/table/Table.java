package co.renvarel.cdap.api.dataset.table;

import java.io.Closeable;

import javax.annotation.Nullable;

/**
 * Stand-in for the host platform's table dataset type.
 */
public interface Table extends Closeable {
  void put(Put put);

  void put(byte[] row, byte[] column, byte[] value);

  Row get(byte[] row);

  Row get(byte[] row, byte[][] columns);

  Row get(byte[] row, byte[] startColumn, byte[] stopColumn, int limit);

  Scanner scan(@Nullable byte[] startRow, @Nullable byte[] stopRow);
}
