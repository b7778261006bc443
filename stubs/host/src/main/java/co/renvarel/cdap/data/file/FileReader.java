package co.renvarel.cdap.data.file;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

/**
 * Stand-in for the host platform's file reader: reads events and tells its position.
 *
 * @param <T> event type
 * @param <P> position type
 */
public interface FileReader<T, P> extends Closeable {
  /**
   * Adds at most maxEvents events to the collection.
   *
   * @return the number of events added
   */
  int read(Collection<? super T> events, int maxEvents) throws IOException;

  P getPosition();
}
