package co.renvarel.cdap.api.dataset.lib;

import co.renvarel.cdap.api.dataset.DatasetAdmin;
import co.renvarel.cdap.api.dataset.DatasetDefinition;

/**
 * Stand-in for the host platform's base dataset definition: holds the type name.
 *
 * @param <D> dataset type
 * @param <A> admin type
 */
public abstract class AbstractDatasetDefinition<D, A extends DatasetAdmin> implements DatasetDefinition<D, A> {
  private final String name;

  protected AbstractDatasetDefinition(String name) {
    this.name = name;
  }

  @Override
  public final String getName() {
    return name;
  }
}
