package co.renvarel.cdap.api.dataset;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's dataset properties: the key-value pairs given when a dataset
 * is created.
 */
public final class DatasetProperties {
  private final Map<String, String> properties;

  private DatasetProperties(Map<String, String> properties) {
    this.properties = Collections.unmodifiableMap(properties);
  }

  public static Builder builder() {
    return new Builder();
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  /**
   * Collects properties in the order they are added.
   */
  public static final class Builder {
    private final Map<String, String> properties = new LinkedHashMap<>();

    public Builder add(String key, String value) {
      properties.put(key, value);
      return this;
    }

    public DatasetProperties build() {
      return new DatasetProperties(new LinkedHashMap<>(properties));
    }
  }
}
