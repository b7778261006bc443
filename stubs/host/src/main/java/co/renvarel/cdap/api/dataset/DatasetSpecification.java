package co.renvarel.cdap.api.dataset;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's dataset specification: instance name, type name and
 * properties of one dataset.
 */
public final class DatasetSpecification {
  private final String name;
  private final String type;
  private final Map<String, String> properties;

  private DatasetSpecification(String name, String type, Map<String, String> properties) {
    this.name = name;
    this.type = type;
    this.properties = Collections.unmodifiableMap(properties);
  }

  public static Builder builder(String name, String typeName) {
    return new Builder(name, typeName);
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getProperty(String key) {
    return properties.get(key);
  }

  public String getProperty(String key, String defaultValue) {
    String value = properties.get(key);
    return value == null ? defaultValue : value;
  }

  /**
   * Builds a specification from a name, a type name and properties.
   */
  public static final class Builder {
    private final String name;
    private final String type;
    private final Map<String, String> properties = new LinkedHashMap<>();

    private Builder(String name, String type) {
      this.name = name;
      this.type = type;
    }

    public Builder properties(Map<String, String> props) {
      properties.putAll(props);
      return this;
    }

    public DatasetSpecification build() {
      return new DatasetSpecification(name, type, new LinkedHashMap<>(properties));
    }
  }
}
