/*
 * Registers the Ampool metrics table definition with the dataset framework under two type names.
 */
package co.renvarel.cdap.ampool.metrics;

import co.renvarel.cdap.api.dataset.module.DatasetDefinitionRegistry;
import co.renvarel.cdap.api.dataset.module.DatasetModule;
import co.renvarel.cdap.data2.dataset2.lib.table.MetricsTable;

public class AmpoolMetricsTableModule implements DatasetModule {
  @Override
  public void register(DatasetDefinitionRegistry registry) {
    // Each definition is built with the type name it is registered for. This one uses the concrete
    // class name.
    registry.add(new AmpoolMetricsTableDefinition(AmpoolMetricsTable.class.getName()));
    // A second definition, named after the MetricsTable interface, also makes the Ampool
    // definition reachable by that interface's name.
    registry.add(new AmpoolMetricsTableDefinition(MetricsTable.class.getName()));
  }
}
