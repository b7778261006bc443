package co.renvarel.cdap.api.dataset;

/**
 * Stand-in for the host platform's dataset context: the namespace a dataset lives in.
 */
public final class DatasetContext {
  private final String namespaceId;

  private DatasetContext(String namespaceId) {
    this.namespaceId = namespaceId;
  }

  public static DatasetContext from(String namespaceId) {
    return new DatasetContext(namespaceId);
  }

  public String getNamespaceId() {
    return namespaceId;
  }
}
