package co.renvarel.cdap.api.dataset.module;

/**
 * Stand-in for the host platform's dataset module: a plug-in that registers dataset definitions.
 */
public interface DatasetModule {
  void register(DatasetDefinitionRegistry registry);
}
