package co.renvarel.cdap.api.dataset.table;

import javax.annotation.Nullable;

/**
 * Stand-in for the host platform's row scanner.
 */
public interface Scanner {
  /**
   * @return the next row, or null when there is none
   */
  @Nullable
  Row next();

  void close();
}
