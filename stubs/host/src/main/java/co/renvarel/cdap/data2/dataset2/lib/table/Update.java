package co.renvarel.cdap.data2.dataset2.lib.table;

/**
 * Stand-in for the host platform's buffered column update.
 */
public interface Update {
  byte[] getBytes();
}
