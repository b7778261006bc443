package co.renvarel.cdap.api.dataset.table;

import co.renvarel.cdap.data2.dataset2.lib.table.FuzzyRowFilter;

import javax.annotation.Nullable;

/**
 * Stand-in for the host platform's scan: a row range, start inclusive and stop exclusive, null
 * meaning open, and an optional filter.
 */
public class Scan {
  private final byte[] startRow;
  private final byte[] stopRow;
  private final FuzzyRowFilter filter;

  public Scan(@Nullable byte[] startRow, @Nullable byte[] stopRow, @Nullable FuzzyRowFilter filter) {
    this.startRow = startRow;
    this.stopRow = stopRow;
    this.filter = filter;
  }

  @Nullable
  public byte[] getStartRow() {
    return startRow;
  }

  @Nullable
  public byte[] getStopRow() {
    return stopRow;
  }

  @Nullable
  public FuzzyRowFilter getFilter() {
    return filter;
  }
}
