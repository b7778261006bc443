package com.ampool.cdap.functions;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.Function;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.execute.RegionFunctionContext;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the table store's server function that reads chosen columns: run on a region with
 * [row, col1, col2, ...], each member answers the values of those columns in that order for the
 * row it holds, or an empty list where it holds none.
 */
public class AmpoolTableMultiColumnGetFunction implements Function {
  @Override
  @SuppressWarnings("unchecked")
  public void execute(FunctionContext context) {
    List<byte[]> args = (List<byte[]>) context.getArguments();
    Region<AmpoolTableKey, Map<AmpoolTableKey, byte[]>> local =
      PartitionRegionHelper.getLocalDataForContext((RegionFunctionContext) context);
    Map<AmpoolTableKey, byte[]> row = local.get(new AmpoolTableKey(args.get(0)));
    ArrayList<byte[]> values = new ArrayList<>();
    if (row != null) {
      for (byte[] column : args.subList(1, args.size())) {
        values.add(row.get(new AmpoolTableKey(column)));
      }
    }
    context.getResultSender().lastResult(values);
  }
}
