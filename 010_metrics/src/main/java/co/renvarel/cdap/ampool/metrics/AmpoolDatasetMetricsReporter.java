/*
 * A dataset metrics reporter built on Guava's AbstractScheduledService, which asks scheduler()
 * when to run and calls runOneIteration() on each scheduled run.
 */
package co.renvarel.cdap.ampool.metrics;

import co.renvarel.cdap.data2.metrics.DatasetMetricsReporter;

import com.google.common.util.concurrent.AbstractScheduledService;

public class AmpoolDatasetMetricsReporter extends AbstractScheduledService implements DatasetMetricsReporter
{
  @Override
  protected void runOneIteration() throws Exception
  {
    throw new RuntimeException("AmpoolDatasetMetricsReporter::runOneIteration");
  }

  @Override
  protected Scheduler scheduler()
  {
    throw new RuntimeException("AmpoolDatasetMetricsReporter::scheduler");
  }
}
