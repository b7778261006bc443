package co.renvarel.cdap.api.dataset;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the host platform's dataset definition: configures, administers and opens the
 * datasets of one type.
 *
 * @param <D> dataset type
 * @param <A> admin type
 */
public interface DatasetDefinition<D, A extends DatasetAdmin> {
  String getName();

  DatasetSpecification configure(String instanceName, DatasetProperties properties);

  A getAdmin(DatasetContext datasetContext, DatasetSpecification spec, ClassLoader classLoader) throws IOException;

  D getDataset(DatasetContext datasetContext, DatasetSpecification spec, Map<String, String> arguments,
               ClassLoader classLoader) throws IOException;
}
