/*
 * Connects metrics dataset instances to AmpoolMetricsTable and to AmpoolTableAdmin. configure
 * stores the instance name, type name and properties. getAdmin passes the admin only the instance
 * name, while getDataset builds the table from the whole specification, each with a new
 * CConfiguration per call.
 */
package co.renvarel.cdap.ampool.metrics;

import co.renvarel.cdap.ampool.AmpoolTableAdmin;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetProperties;
import co.renvarel.cdap.api.dataset.DatasetSpecification;
import co.renvarel.cdap.api.dataset.lib.AbstractDatasetDefinition;
import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data2.dataset2.lib.table.MetricsTable;

import java.io.IOException;
import java.util.Map;

/**
 * Dataset definition for metrics tables backed by {@link AmpoolMetricsTable}. Its admin creates
 * the same namespaced region that the table opens.
 */
public class AmpoolMetricsTableDefinition extends AbstractDatasetDefinition<MetricsTable, AmpoolTableAdmin> {

  /**
   * Public, so the definition can be built directly under any type name.
   */
  public AmpoolMetricsTableDefinition(String name) {
    super(name);
  }

  @Override
  public DatasetSpecification configure(String instanceName, DatasetProperties properties) {
    return DatasetSpecification.builder(instanceName, getName()).properties(properties.getProperties()).build();
  }

  @Override
  public AmpoolTableAdmin getAdmin(DatasetContext datasetContext, DatasetSpecification spec,
                                   ClassLoader classLoader) throws IOException {
    // Creating instance m1 in namespace default through this admin yields a region named
    // cdap_default_m1.
    return new AmpoolTableAdmin(datasetContext, CConfiguration.create(), spec.getName());
  }

  @Override
  public MetricsTable getDataset(DatasetContext datasetContext, DatasetSpecification spec,
                                 Map<String, String> arguments, ClassLoader classLoader) throws IOException {
    // Runtime arguments and the class loader are not used.
    return new AmpoolMetricsTable(datasetContext, spec, CConfiguration.create());
  }
}
