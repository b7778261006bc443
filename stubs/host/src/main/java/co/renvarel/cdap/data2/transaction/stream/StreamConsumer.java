package co.renvarel.cdap.data2.transaction.stream;

import co.renvarel.cdap.api.flow.flowlet.StreamEvent;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the host platform's stream consumer: polls events and commits or rolls back what
 * it polled.
 */
public interface StreamConsumer extends Closeable {
  List<StreamEvent> poll(int maxEvents) throws IOException;

  void commitTx() throws IOException;

  void rollbackTx() throws IOException;
}
