package co.renvarel.cdap.api.dataset;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for the host platform's dataset admin: the operations a host runs on a dataset's
 * storage.
 */
public interface DatasetAdmin extends Closeable {
  boolean exists() throws IOException;

  void create() throws IOException;

  void drop() throws IOException;

  void truncate() throws IOException;

  void upgrade() throws IOException;
}
