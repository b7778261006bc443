package co.renvarel.cdap.api.dataset;

/**
 * Stand-in for the host platform's dataset exception: carries a storage failure out of a dataset
 * call that declares no checked exception.
 */
public class DataSetException extends RuntimeException {
  public DataSetException(String message, Throwable cause) {
    super(message, cause);
  }
}
