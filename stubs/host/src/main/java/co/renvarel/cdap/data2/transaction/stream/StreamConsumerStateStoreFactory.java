package co.renvarel.cdap.data2.transaction.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's state store factory: one in-memory store per stream.
 */
public class StreamConsumerStateStoreFactory {
  private final Map<String, StreamConsumerStateStore> stores = new HashMap<>();

  public synchronized StreamConsumerStateStore create(StreamConfig streamConfig) {
    String key = streamConfig.getStreamId().getNamespace().getId() + "." + streamConfig.getStreamId().getId();
    StreamConsumerStateStore store = stores.get(key);
    if (store == null) {
      store = new StreamConsumerStateStore();
      stores.put(key, store);
    }
    return store;
  }
}
