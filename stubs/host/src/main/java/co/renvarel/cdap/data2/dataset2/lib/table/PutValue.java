package co.renvarel.cdap.data2.dataset2.lib.table;

/**
 * Stand-in for the host platform's update that sets a column to a value.
 */
public class PutValue implements Update {
  private final byte[] bytes;

  public PutValue(byte[] bytes) {
    this.bytes = bytes;
  }

  @Override
  public byte[] getBytes() {
    return bytes;
  }
}
