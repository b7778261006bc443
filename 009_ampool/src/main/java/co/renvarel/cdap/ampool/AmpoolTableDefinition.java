/*
 * Builds Ampool-backed Table datasets and their admins for one dataset type name. configure stores
 * the instance name, this type name and the given properties in a specification. getAdmin and
 * getDataset each build a new object from that whole specification with a newly created
 * CConfiguration.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetProperties;
import co.renvarel.cdap.api.dataset.DatasetSpecification;
import co.renvarel.cdap.api.dataset.lib.AbstractDatasetDefinition;
import co.renvarel.cdap.api.dataset.table.Table;
import co.renvarel.cdap.common.conf.CConfiguration;

import java.io.IOException;
import java.util.Map;

/**
 * DatasetDefinition for tables backed by {@link AmpoolTable}, administered by the {@link AmpoolTableAdmin}
 * built from the spec.
 */
public class AmpoolTableDefinition extends AbstractDatasetDefinition<Table, AmpoolTableAdmin> {

  protected AmpoolTableDefinition(String name) {
    super(name);
  }

  @Override
  public DatasetSpecification configure(String instanceName, DatasetProperties properties) {
    return DatasetSpecification.builder(instanceName, getName()).properties(properties.getProperties()).build();
  }

  @Override
  public AmpoolTableAdmin getAdmin(DatasetContext datasetContext, DatasetSpecification spec,
                                   ClassLoader classLoader) throws IOException {
    // The admin gets the whole specification rather than only its name, so its properties reach
    // the admin too.
    return new AmpoolTableAdmin(datasetContext, CConfiguration.create(), spec);
  }

  @Override
  public Table getDataset(DatasetContext datasetContext, DatasetSpecification spec, Map<String, String> arguments,
                          ClassLoader classLoader) throws IOException {
    // Runtime arguments and the class loader are not used.
    return new AmpoolTable(datasetContext, spec, CConfiguration.create());
  }
}
