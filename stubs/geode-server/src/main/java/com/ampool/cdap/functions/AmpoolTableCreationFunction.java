package com.ampool.cdap.functions;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.RegionShortcut;
import com.gemstone.gemfire.cache.execute.Function;
import com.gemstone.gemfire.cache.execute.FunctionContext;

/**
 * Stand-in for the table store's server function that creates a table: run on the servers with
 * the table name, it creates that partitioned region where it is absent and answers the name.
 */
public class AmpoolTableCreationFunction implements Function {
  @Override
  public void execute(FunctionContext context) {
    String tableName = (String) context.getArguments();
    Cache cache = CacheFactory.getAnyInstance();
    synchronized (AmpoolTableCreationFunction.class) {
      if (cache.getRegion(tableName) == null) {
        cache.createRegionFactory(RegionShortcut.PARTITION).create(tableName);
      }
    }
    context.getResultSender().lastResult(tableName);
  }
}
