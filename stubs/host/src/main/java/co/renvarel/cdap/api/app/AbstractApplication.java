package co.renvarel.cdap.api.app;

import co.renvarel.cdap.api.data.stream.Stream;
import co.renvarel.cdap.api.dataset.DatasetProperties;
import co.renvarel.cdap.api.flow.AbstractFlow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's application base class: records the streams, datasets and
 * flows that configure() declares.
 */
public abstract class AbstractApplication {
  private String name;
  private String description;
  private final List<String> streams = new ArrayList<>();
  private final Map<String, Class<?>> datasetTypes = new LinkedHashMap<>();
  private final Map<String, DatasetProperties> datasetProperties = new LinkedHashMap<>();
  private final List<AbstractFlow> flows = new ArrayList<>();

  public abstract void configure();

  protected void setName(String name) {
    this.name = name;
  }

  protected void setDescription(String description) {
    this.description = description;
  }

  protected void addStream(Stream stream) {
    streams.add(stream.getName());
  }

  protected void createDataset(String datasetName, Class<?> type, DatasetProperties properties) {
    datasetTypes.put(datasetName, type);
    datasetProperties.put(datasetName, properties);
  }

  protected void addFlow(AbstractFlow flow) {
    flows.add(flow);
  }

  /**
   * The platform's application base class has no such getters and reads declarations through its
   * configurer; this runner reads these mutable collections directly after configure().
   */
  public List<String> getStreams() {
    return streams;
  }

  public Map<String, Class<?>> getDatasetTypes() {
    return datasetTypes;
  }

  public Map<String, DatasetProperties> getDatasetProperties() {
    return datasetProperties;
  }

  public List<AbstractFlow> getFlows() {
    return flows;
  }
}
