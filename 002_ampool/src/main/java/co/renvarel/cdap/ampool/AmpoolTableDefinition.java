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
 * DatasetDefinition for tables backed by {@link AmpoolTable}.
 */
public class AmpoolTableDefinition  extends AbstractDatasetDefinition<Table, AmpoolTableAdmin> {

  /**
   * Construct definition.
   * @param name dataset type name
   */
  protected AmpoolTableDefinition(String name) {
    super(name);
  }

    @Override
  public DatasetSpecification configure(String instanceName, DatasetProperties properties) {
    // The specification holds the instance name, this type name and the given properties.
      return DatasetSpecification.builder(instanceName, getName()).properties(properties.getProperties()).build();
  }

  @Override
  public AmpoolTableAdmin getAdmin(DatasetContext datasetContext, DatasetSpecification spec,
                                   ClassLoader classLoader) throws IOException {
    // The admin keeps no state, so a fresh instance per call is enough and the context, spec and
    // class loader are not needed.
    return new AmpoolTableAdmin();
  }

  @Override
  public Table getDataset(DatasetContext datasetContext, DatasetSpecification spec, Map<String, String> arguments,
                          ClassLoader classLoader) throws IOException {
    // Runtime arguments are not forwarded; the table gets the host configuration.
    return new AmpoolTable(datasetContext,spec,CConfiguration.create());
  }


}
