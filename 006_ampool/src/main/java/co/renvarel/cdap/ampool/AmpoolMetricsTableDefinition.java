/*
 * Defines a dataset type under the name passed to its constructor, which hands that name to
 * AbstractDatasetDefinition. Its configure, getAdmin and getDataset methods each return null, so
 * it yields no specification, no admin and no MetricsTable instance.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.dataset.DatasetAdmin;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetProperties;
import co.renvarel.cdap.api.dataset.DatasetSpecification;
import co.renvarel.cdap.api.dataset.lib.AbstractDatasetDefinition;
import co.renvarel.cdap.data2.dataset2.lib.table.MetricsTable;

import java.io.IOException;
import java.util.Map;

public class AmpoolMetricsTableDefinition extends AbstractDatasetDefinition<MetricsTable, DatasetAdmin> {
  /**
   * The constructor is protected, so only code in this package, such as the module, or a subclass
   * can create a definition.
   */
  protected AmpoolMetricsTableDefinition(String name) {
    super(name);
  }

  @Override
  public DatasetSpecification configure(String instanceName, DatasetProperties properties) {
    return null;
  }

  @Override
  public DatasetAdmin getAdmin(DatasetContext datasetContext, DatasetSpecification spec, ClassLoader classLoader)
    throws IOException {
    return null;
  }

  @Override
  public MetricsTable getDataset(DatasetContext datasetContext, DatasetSpecification spec, Map<String, String> arguments,
                                 ClassLoader classLoader) throws IOException {
    return null;
  }
}
