package com.ampool.cdap.functions;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.Function;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.execute.RegionFunctionContext;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.google.common.primitives.UnsignedBytes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the table store's server function that scans row keys: run on a region with
 * [startRow, stopRow], each member answers its row keys from start (inclusive) to stop
 * (exclusive) in unsigned byte order, a null bound meaning open.
 */
public class AmpoolTableScanFunction implements Function {
  @Override
  @SuppressWarnings("unchecked")
  public void execute(FunctionContext context) {
    List<byte[]> args = (List<byte[]>) context.getArguments();
    byte[] start = args.get(0);
    byte[] stop = args.get(1);
    Comparator<byte[]> order = UnsignedBytes.lexicographicalComparator();
    Region<AmpoolTableKey, ?> local = PartitionRegionHelper.getLocalDataForContext((RegionFunctionContext) context);
    ArrayList<byte[]> keys = new ArrayList<>();
    for (AmpoolTableKey key : local.keySet()) {
      byte[] row = key.getKeyBytes();
      if ((start == null || order.compare(row, start) >= 0) && (stop == null || order.compare(row, stop) < 0)) {
        keys.add(row);
      }
    }
    context.getResultSender().lastResult(keys);
  }
}
