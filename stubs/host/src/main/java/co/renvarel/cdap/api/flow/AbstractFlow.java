package co.renvarel.cdap.api.flow;

import co.renvarel.cdap.api.flow.flowlet.AbstractFlowlet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's flow base class: records the flowlets and the streams they
 * read when the host configures the flow.
 */
public abstract class AbstractFlow {
  private String name;
  private String description;
  private final Map<String, AbstractFlowlet> flowlets = new LinkedHashMap<>();
  private final Map<String, String> flowletStreams = new LinkedHashMap<>();

  protected abstract void configureFlow();

  public final void configure() {
    configureFlow();
  }

  protected void setName(String name) {
    this.name = name;
  }

  protected void setDescription(String description) {
    this.description = description;
  }

  protected void addFlowlet(String flowletName, AbstractFlowlet flowlet) {
    flowlets.put(flowletName, flowlet);
  }

  protected void connectStream(String stream, String flowletName) {
    flowletStreams.put(flowletName, stream);
  }

  public String getName() {
    return name;
  }

  public Map<String, AbstractFlowlet> getFlowlets() {
    return flowlets;
  }

  /**
   * @return the stream each connected flowlet reads, by flowlet name
   */
  public Map<String, String> getFlowletStreams() {
    return flowletStreams;
  }
}
