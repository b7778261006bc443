/*
 * Nests states by group, then instance; saving replaces one, removeGroup drops a whole group.
 */
package co.renvarel.cdap.data2.transaction.stream;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Stand-in for the host platform's consumer state store, kept in memory by group and instance.
 */
public class StreamConsumerStateStore {
  private final Map<Long, Map<Integer, StreamConsumerState>> states = new HashMap<>();

  @Nullable
  public synchronized StreamConsumerState get(long groupId, int instanceId) {
    Map<Integer, StreamConsumerState> group = states.get(groupId);
    return group == null ? null : group.get(instanceId);
  }

  public synchronized void save(StreamConsumerState state) {
    Map<Integer, StreamConsumerState> group = states.get(state.getGroupId());
    if (group == null) {
      group = new HashMap<>();
      states.put(state.getGroupId(), group);
    }
    group.put(state.getInstanceId(), state);
  }

  public synchronized void removeGroup(long groupId) {
    states.remove(groupId);
  }
}
