package co.renvarel.cdap.api.dataset.module;

import co.renvarel.cdap.api.dataset.DatasetDefinition;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's registry of dataset definitions, kept in memory by type name.
 */
public class DatasetDefinitionRegistry {
  private final Map<String, DatasetDefinition<?, ?>> definitions = new HashMap<>();

  public void add(DatasetDefinition<?, ?> definition) {
    definitions.put(definition.getName(), definition);
  }

  public DatasetDefinition<?, ?> get(String typeName) {
    DatasetDefinition<?, ?> definition = definitions.get(typeName);
    if (definition == null) {
      throw new IllegalArgumentException("No dataset type registered under " + typeName);
    }
    return definition;
  }
}
