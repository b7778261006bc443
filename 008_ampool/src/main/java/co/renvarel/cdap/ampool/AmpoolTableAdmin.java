package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.dataset.DatasetAdmin;
import co.renvarel.cdap.api.dataset.DatasetSpecification;

import java.io.IOException;

/**
 * Admin for the Ampool table dataset type. All administrative operations are no-ops.
 */
public class AmpoolTableAdmin implements DatasetAdmin {


  @Override
  public boolean exists() throws IOException {
    // Always reports false, whatever has been created or dropped, since no state is kept.
    return false;
  }

  @Override
  public void create() throws IOException {

  }

  @Override
  public void drop() throws IOException {

  }

  @Override
  public void truncate() throws IOException {

  }

  @Override
  public void upgrade() throws IOException {

  }

  @Override
  public void close() throws IOException {

  }


  /**
   * Determines whether readless increment operations are supported for a dataset instance based on its specification.
   *
   * @param spec the {@link DatasetSpecification} for the table
   * @return {@code true} if readless increments are supported; {@code false} otherwise
   */
  public static boolean supportsReadlessIncrements(DatasetSpecification spec) {
    // Only a value equal to "true", ignoring case, enables this; a missing property yields false.
    return Boolean.valueOf(spec.getProperty("dataset.table.readless.increment"));
  }
}
