/*
 * Defines a MetricsTable dataset type paired with a DatasetAdmin. The configure method returns
 * null rather than a specification, and getAdmin and getDataset each throw a checked IOException
 * naming the class and method.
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
   * Protected, so only subclasses or classes in this package can create it; the name is handed to
   * AbstractDatasetDefinition.
   */
  protected AmpoolMetricsTableDefinition(String name) {
    super(name);
  }

  @Override
  public DatasetSpecification configure(String instanceName, DatasetProperties properties) {
    return null;
  }

  @Override
  public DatasetAdmin getAdmin(DatasetContext datasetContext, DatasetSpecification spec, ClassLoader classLoader) throws IOException {
    // A checked IOException, unlike the table's RuntimeExceptions, so callers must handle or
    // declare it.
    throw new IOException("AmpoolMetricsTableDefinition::getAdmin");
  }

  @Override
  public MetricsTable getDataset(DatasetContext datasetContext, DatasetSpecification spec,
                          Map<String, String> arguments, ClassLoader classLoader) throws IOException {
    throw new IOException("AmpoolMetricsTableDefinition::getDataset");
  }


}
